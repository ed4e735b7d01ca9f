// Stand-in for Firebase Firestore's FieldValue: write-time sentinels (server timestamp, numeric increment) applied when the write is committed.
package com.google.firebase.firestore;

import java.util.Date;

public abstract class FieldValue {

    FieldValue() {
    }

    /** The value to store, given the value the field held before the write (null if none). */
    abstract Object apply(Object previous);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object previous) {
                return new Date();
            }
        };
    }

    public static FieldValue increment(final long l) {
        return new FieldValue() {
            @Override
            Object apply(Object previous) {
                if (previous instanceof Long) {
                    return (Long) previous + l;
                }
                if (previous instanceof Double) {
                    return (Double) previous + l;
                }
                return l;
            }
        };
    }
}
