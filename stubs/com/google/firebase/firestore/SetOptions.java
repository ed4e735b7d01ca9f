// Stand-in for Firebase Firestore's SetOptions: merge() makes set() merge into the stored document instead of replacing it.
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions OVERWRITE = new SetOptions(false);
    private static final SetOptions MERGE = new SetOptions(true);

    private final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }

    static SetOptions overwrite() {
        return OVERWRITE;
    }

    boolean isMerge() {
        return merge;
    }
}
