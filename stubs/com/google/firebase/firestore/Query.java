// Stand-in for Firebase Firestore's Query: equality filters, ordering and limits over one collection of the in-memory store, read once or listened to.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final class Filter {
        final String field;
        final Object value;

        Filter(String field, Object value) {
            this.field = field;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<Filter>(), new ArrayList<Order>(), -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Filter> newFilters = new ArrayList<>(filters);
        newFilters.add(new Filter(field, CustomClassMapper.serialize(value)));
        return new Query(firestore, collectionPath, newFilters, orders, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(field, direction));
        return new Query(firestore, collectionPath, filters, newOrders, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collectionPath, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = run();
        List<DocumentChange> changes = new ArrayList<>();
        for (int i = 0; i < documents.size(); i++) {
            changes.add(new DocumentChange(documents.get(i), DocumentChange.Type.ADDED));
        }
        // The task is already complete when it is returned, unlike Firestore, whose get()
        // completes later, after a cache or server read.
        return Tasks.forResult(new QuerySnapshot(documents, changes));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(null, listener);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, final EventListener<QuerySnapshot> listener) {
        FirebaseFirestore.StoreWatcher watcher = new FirebaseFirestore.StoreWatcher() {
            private List<QueryDocumentSnapshot> last;

            @Override
            public void onStoreChanged() {
                List<QueryDocumentSnapshot> current = run();
                final List<DocumentChange> changes;
                synchronized (this) {
                    changes = diff(last == null ? Collections.<QueryDocumentSnapshot>emptyList() : last, current);
                    if (last != null && changes.isEmpty()) {
                        return;
                    }
                    last = current;
                }
                final QuerySnapshot snapshot = new QuerySnapshot(current, changes);
                final FirebaseFirestore.StoreWatcher self = this;
                firestore.postToMain(() -> {
                    if (firestore.isWatching(self)) {
                        // The error argument is always null here, unlike Firestore, which can
                        // deliver a FirebaseFirestoreException, for example when a read is
                        // refused.
                        listener.onEvent(snapshot, null);
                    }
                });
            }
        };
        return firestore.watch(watcher, activity);
    }

    /** The changes that turn the old result into the new one: removals, then additions and modifications in new order. */
    private static List<DocumentChange> diff(List<QueryDocumentSnapshot> oldDocs, List<QueryDocumentSnapshot> newDocs) {
        List<DocumentChange> changes = new ArrayList<>();
        Map<String, QueryDocumentSnapshot> newById = new HashMap<>();
        for (QueryDocumentSnapshot doc : newDocs) {
            newById.put(doc.getId(), doc);
        }
        List<String> working = new ArrayList<>();
        for (QueryDocumentSnapshot doc : oldDocs) {
            working.add(doc.getId());
        }
        for (QueryDocumentSnapshot doc : oldDocs) {
            if (!newById.containsKey(doc.getId())) {
                int oldIndex = working.indexOf(doc.getId());
                working.remove(oldIndex);
                changes.add(new DocumentChange(doc, DocumentChange.Type.REMOVED));
            }
        }
        Map<String, QueryDocumentSnapshot> oldById = new HashMap<>();
        for (QueryDocumentSnapshot doc : oldDocs) {
            oldById.put(doc.getId(), doc);
        }
        for (int newIndex = 0; newIndex < newDocs.size(); newIndex++) {
            QueryDocumentSnapshot doc = newDocs.get(newIndex);
            QueryDocumentSnapshot old = oldById.get(doc.getId());
            if (old == null) {
                working.add(newIndex, doc.getId());
                changes.add(new DocumentChange(doc, DocumentChange.Type.ADDED));
            } else {
                int oldIndex = working.indexOf(doc.getId());
                boolean moved = oldIndex != newIndex;
                boolean modified = !Values.valuesEqual(old.getData(), doc.getData());
                if (moved) {
                    working.remove(oldIndex);
                    working.add(newIndex, doc.getId());
                }
                if (moved || modified) {
                    changes.add(new DocumentChange(doc, DocumentChange.Type.MODIFIED));
                }
            }
        }
        return changes;
    }

    private List<QueryDocumentSnapshot> run() {
        List<Map.Entry<String, Map<String, Object>>> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.readCollection(collectionPath).entrySet()) {
            if (matches(entry.getValue())) {
                matches.add(entry);
            }
        }
        final Direction keyDirection = orders.isEmpty() ? Direction.ASCENDING : orders.get(orders.size() - 1).direction;
        Collections.sort(matches, new Comparator<Map.Entry<String, Map<String, Object>>>() {
            @Override
            public int compare(Map.Entry<String, Map<String, Object>> a, Map.Entry<String, Map<String, Object>> b) {
                for (Order order : orders) {
                    int result = Values.compare(Values.getFieldPath(a.getValue(), order.field), Values.getFieldPath(b.getValue(), order.field));
                    if (result != 0) {
                        return order.direction == Direction.ASCENDING ? result : -result;
                    }
                }
                int result = a.getKey().compareTo(b.getKey());
                return keyDirection == Direction.ASCENDING ? result : -result;
            }
        });
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : matches) {
            if (limit > 0 && result.size() >= limit) {
                break;
            }
            result.add(new QueryDocumentSnapshot(firestore, entry.getKey(), entry.getValue()));
        }
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (Filter filter : filters) {
            if (!Values.hasFieldPath(data, filter.field) || !Values.valuesEqual(Values.getFieldPath(data, filter.field), filter.value)) {
                return false;
            }
        }
        // Documents without an ordered-by field are left out of the result.
        for (Order order : orders) {
            if (!Values.hasFieldPath(data, order.field)) {
                return false;
            }
        }
        return true;
    }
}
