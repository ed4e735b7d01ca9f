// Stand-in for Firebase Firestore's FirebaseFirestore: an in-memory document store with collections, subcollections, atomic batches and snapshot listeners.
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {

    /** Something that re-reads the store after each committed write. */
    interface StoreWatcher {
        void onStoreChanged();
    }

    private static FirebaseFirestore instance;

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<StoreWatcher> watchers = new CopyOnWriteArrayList<>();
    private Handler mainHandler;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    FirebaseFirestore() {
    }

    /**
     * Creates the instance without any check; the real getInstance throws when the default
     * FirebaseApp has not been initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public synchronized FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    /**
     * Settings can be replaced at any time here; the real method throws once the instance has been
     * used for any other call.
     */
    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        String path = normalizePath(collectionPath);
        if (path.split("/").length % 2 != 1) {
            throw new IllegalArgumentException("Invalid collection reference " + collectionPath + ": it must have an odd number of segments");
        }
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String documentPath) {
        String path = normalizePath(documentPath);
        if (path.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference " + documentPath + ": it must have an even number of segments");
        }
        return new DocumentReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Provided path must not be empty");
        }
        String trimmed = path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.isEmpty() || trimmed.contains("//")) {
            throw new IllegalArgumentException("Invalid path " + path);
        }
        return trimmed;
    }

    synchronized Map<String, Object> readDocument(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : Values.deepCopy(data);
    }

    /** The documents directly inside the collection, by path. */
    synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix, true).entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(prefix)) {
                break;
            }
            if (path.indexOf('/', prefix.length()) < 0) {
                result.put(path, Values.deepCopy(entry.getValue()));
            }
        }
        return result;
    }

    /** Applies the writes all together, or none of them when one fails. */
    Task<Void> commit(List<WriteBatch.Write> writes) {
        synchronized (this) {
            Map<String, Map<String, Object>> changed = new HashMap<>();
            for (WriteBatch.Write write : writes) {
                Map<String, Object> current = changed.containsKey(write.path) ? changed.get(write.path) : documents.get(write.path);
                switch (write.kind) {
                    case SET:
                        if (write.merge && current != null) {
                            Map<String, Object> merged = Values.deepCopy(current);
                            Values.merge(merged, write.data);
                            changed.put(write.path, merged);
                        } else {
                            changed.put(write.path, Values.resolve(write.data));
                        }
                        break;
                    case UPDATE:
                        if (current == null) {
                            return Tasks.forException(new FirebaseFirestoreException(
                                    "No document to update: " + write.path, FirebaseFirestoreException.Code.NOT_FOUND));
                        }
                        Map<String, Object> updated = Values.deepCopy(current);
                        for (Map.Entry<String, Object> field : write.data.entrySet()) {
                            Values.setFieldPath(updated, field.getKey(), field.getValue());
                        }
                        changed.put(write.path, updated);
                        break;
                    case DELETE:
                        changed.put(write.path, null);
                        break;
                }
            }
            for (Map.Entry<String, Map<String, Object>> entry : changed.entrySet()) {
                if (entry.getValue() == null) {
                    documents.remove(entry.getKey());
                } else {
                    documents.put(entry.getKey(), entry.getValue());
                }
            }
        }
        for (StoreWatcher watcher : watchers) {
            watcher.onStoreChanged();
        }
        // The task is already complete when commit returns, and each watcher has re-read the store
        // on the calling thread; a real write task completes only once the server acknowledges it.
        return Tasks.forResult(null);
    }

    ListenerRegistration watch(final StoreWatcher watcher, Activity activity) {
        watchers.add(watcher);
        watcher.onStoreChanged();
        final ListenerRegistration registration = () -> watchers.remove(watcher);
        if (activity == null) {
            return registration;
        }
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity stopped) {
                if (stopped == activity) {
                    registration.remove();
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        return registration;
    }

    boolean isWatching(StoreWatcher watcher) {
        return watchers.contains(watcher);
    }

    synchronized void postToMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
