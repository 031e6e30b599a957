// Stand-in for Firebase App Indexing (on-device search, not served): builds an item from named properties.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IndexableBuilder<T extends IndexableBuilder<?>> {

    private final String type;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private String url;
    private Indexable.Metadata metadata;

    protected IndexableBuilder(String type) {
        this.type = type;
        properties.put("type", type);
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T setName(String name) {
        return put("name", name);
    }

    public T setUrl(String url) {
        this.url = url;
        return put("url", url);
    }

    public T setImage(String url) {
        return put("image", url);
    }

    /**
     * The metadata is kept but build() leaves it out of the Indexable, while Firebase App Indexing
     * attaches it to the item.
     */
    public T setMetadata(Indexable.Metadata.Builder metadataBuilder) {
        this.metadata = metadataBuilder.build();
        return self();
    }

    public T put(String key, String... values) {
        properties.put(key, values.length == 1 ? values[0] : Arrays.asList(values));
        return self();
    }

    public T put(String key, boolean... values) {
        properties.put(key, values.length == 1 ? (Object) values[0] : values.clone());
        return self();
    }

    public T put(String key, long... values) {
        properties.put(key, values.length == 1 ? (Object) values[0] : values.clone());
        return self();
    }

    public T put(String key, IndexableBuilder<?>... values) {
        Object[] built = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            built[i] = values[i].properties;
        }
        properties.put(key, values.length == 1 ? built[0] : Arrays.asList(built));
        return self();
    }

    /**
     * Nothing is checked here, so an item with no name or URL still builds (a missing URL fails
     * only in FirebaseAppIndex.update); Firebase App Indexing's build() requires both.
     */
    public Indexable build() {
        final String builtUrl = url;
        final Map<String, Object> builtProperties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        return new Indexable() {
            @Override
            public String getUrl() {
                return builtUrl;
            }

            @Override
            public Map<String, Object> getProperties() {
                return builtProperties;
            }

            @Override
            public String toString() {
                return type + builtProperties;
            }
        };
    }
}
