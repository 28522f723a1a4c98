// Stand-in for Firebase App Indexing's Indexable and its builders: the built item keeps nothing,
// since the FirebaseAppIndex stand-in indexes nothing.
package com.google.firebase.appindexing;

public interface Indexable {

    class Builder {
        public Builder setName(String name) { return this; }
        public Builder setDescription(String description) { return this; }
        public Builder setUrl(String url) { return this; }
        public Builder setMetadata(Metadata.Builder metadata) { return this; }
        public Indexable build() { return new Indexable() { }; }
    }

    interface Metadata {
        class Builder {
            public Builder setWorksOffline(boolean worksOffline) { return this; }
            public Builder setScore(int score) { return this; }
        }
    }
}
