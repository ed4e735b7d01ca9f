// Stand-in for Firebase Firestore's DocumentReference: reads, writes and listens to one document of the in-memory store.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return firestore.collection(path + "/" + FirebaseFirestore.normalizePath(collectionPath));
    }

    /**
     * Completes at once with a snapshot read from the in-memory store, whereas the real get()
     * returns a task that completes later from the server or local cache.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore, path, firestore.readDocument(path)));
    }

    public Task<Void> set(Object data) {
        return firestore.batch().set(this, data).commit();
    }

    public Task<Void> set(Object data, SetOptions options) {
        return firestore.batch().set(this, data, options).commit();
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.batch().update(this, data).commit();
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return firestore.batch().update(this, field, value, moreFieldsAndValues).commit();
    }

    public Task<Void> delete() {
        return firestore.batch().delete(this).commit();
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(null, listener);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, final EventListener<DocumentSnapshot> listener) {
        FirebaseFirestore.StoreWatcher watcher = new FirebaseFirestore.StoreWatcher() {
            private boolean delivered;
            private Map<String, Object> lastData;

            @Override
            public void onStoreChanged() {
                final Map<String, Object> data = firestore.readDocument(path);
                synchronized (this) {
                    boolean same = delivered && (data == null ? lastData == null : lastData != null && Values.valuesEqual(data, lastData));
                    if (same) {
                        return;
                    }
                    delivered = true;
                    lastData = data;
                }
                final FirebaseFirestore.StoreWatcher self = this;
                firestore.postToMain(() -> {
                    if (firestore.isWatching(self)) {
                        listener.onEvent(new DocumentSnapshot(firestore, path, data == null ? null : Values.deepCopy(data)), null);
                    }
                });
            }
        };
        return firestore.watch(watcher, activity);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path) && ((DocumentReference) o).firestore == firestore;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
