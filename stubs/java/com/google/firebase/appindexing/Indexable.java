// Stand-in for Firebase App Indexing (on-device search, not served): an item put into the index.
package com.google.firebase.appindexing;

import java.util.Map;

public interface Indexable {

    String getUrl();

    Map<String, Object> getProperties();

    final class Metadata {

        private final boolean worksOffline;

        private Metadata(boolean worksOffline) {
            this.worksOffline = worksOffline;
        }

        public static final class Builder {

            private boolean worksOffline;

            public Builder setWorksOffline(boolean worksOffline) {
                this.worksOffline = worksOffline;
                return this;
            }

            public Metadata build() {
                return new Metadata(worksOffline);
            }
        }
    }
}
