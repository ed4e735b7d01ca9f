// Stand-in for Firebase Firestore's WriteBatch: sets, updates and deletes that commit together, or not at all.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    enum Kind {
        SET,
        UPDATE,
        DELETE
    }

    static final class Write {
        final Kind kind;
        final String path;
        final Map<String, Object> data;
        final boolean merge;

        Write(Kind kind, String path, Map<String, Object> data, boolean merge) {
            this.kind = kind;
            this.path = path;
            this.data = data;
            this.merge = merge;
        }
    }

    private final FirebaseFirestore firestore;
    private final List<Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        return set(documentRef, data, SetOptions.overwrite());
    }

    public WriteBatch set(DocumentReference documentRef, Object data, SetOptions options) {
        add(new Write(Kind.SET, documentRef.getPath(), CustomClassMapper.serializeDocument(data), options.isMerge()));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        add(new Write(Kind.UPDATE, documentRef.getPath(), CustomClassMapper.serializeDocument(data), false));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        return update(documentRef, fieldsAndValues(field, value, moreFieldsAndValues));
    }

    public WriteBatch delete(DocumentReference documentRef) {
        add(new Write(Kind.DELETE, documentRef.getPath(), null, false));
        return this;
    }

    public Task<Void> commit() {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
        committed = true;
        return firestore.commit(writes);
    }

    private void add(Write write) {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
        writes.add(write);
    }

    static Map<String, Object> fieldsAndValues(String field, Object value, Object[] moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(): there must be an even number of fields and values");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            // A field given as a FieldPath, or as any other non-String, fails this cast with
            // ClassCastException, while Firestore accepts a FieldPath and rejects other types with
            // IllegalArgumentException.
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return data;
    }
}
