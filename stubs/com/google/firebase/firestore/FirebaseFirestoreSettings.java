// Stand-in for Firebase Firestore's FirebaseFirestoreSettings: kept on the instance; the in-memory store has no disk cache either way.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    public static final class Builder {

        public Builder setPersistenceEnabled(boolean value) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
