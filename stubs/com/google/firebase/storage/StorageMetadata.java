// Stand-in for Firebase Storage's StorageMetadata (not served here): built by the app and passed
// to putFile, which does not keep it (nothing reads metadata back).
package com.google.firebase.storage;

public class StorageMetadata {

    private StorageMetadata() {
    }

    public static class Builder {
        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
