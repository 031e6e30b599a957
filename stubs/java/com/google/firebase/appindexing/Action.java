// Stand-in for Firebase App Indexing user actions (on-device search, not served): an action is a plain value (type, object name and URL, upload flag).
package com.google.firebase.appindexing;

public class Action {

    private final String type;
    private final String name;
    private final String url;
    private final boolean upload;

    private Action(String type, String name, String url, boolean upload) {
        this.type = type;
        this.name = name;
        this.url = url;
        this.upload = upload;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "Action{type='" + type + "', name='" + name + "', url='" + url + "', upload=" + upload + '}';
    }

    public static class Builder {
        private final String type;
        private String name;
        private String url;
        private boolean upload = true;

        public Builder(String actionType) {
            this.type = actionType;
        }

        public Builder setObject(String name, String url) {
            this.name = name;
            this.url = url;
            return this;
        }

        public Builder setMetadata(Metadata.Builder metadata) {
            this.upload = metadata.upload;
            return this;
        }

        public Action build() {
            if (type == null || url == null) {
                throw new IllegalStateException("an action needs a type and an object URL");
            }
            return new Action(type, name, url, upload);
        }
    }

    public static class Metadata {
        public static class Builder {
            private boolean upload = true;

            public Builder setUpload(boolean upload) {
                this.upload = upload;
                return this;
            }
        }
    }
}
