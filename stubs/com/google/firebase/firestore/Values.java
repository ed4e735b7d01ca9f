// Stand-in helper for Firebase Firestore's value handling: copying, merging, field paths, write-time sentinels and the query ordering of stored values.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {

    private Values() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> deepCopy(Map<String, Object> map) {
        return (Map<String, Object>) copyValue(map);
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), copyValue(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** A copy of data with its sentinels replaced by their values, as for a field with no previous value. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> resolve(Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            result.put(entry.getKey(), resolveValue(entry.getValue(), null));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object resolveValue(Object value, Object previous) {
        if (value instanceof FieldValue) {
            return ((FieldValue) value).apply(previous);
        }
        if (value instanceof Map) {
            return resolve((Map<String, Object>) value);
        }
        return copyValue(value);
    }

    /** Merges data into target: nested maps merge, other values replace, sentinels see the previous value. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            Object previous = target.get(entry.getKey());
            if (value instanceof Map && previous instanceof Map) {
                merge((Map<String, Object>) previous, (Map<String, Object>) value);
            } else {
                target.put(entry.getKey(), resolveValue(value, previous));
            }
        }
    }

    /** Sets a dotted field path ("a.b.c"), creating the maps on the way. */
    @SuppressWarnings("unchecked")
    static void setFieldPath(Map<String, Object> target, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.");
        Map<String, Object> current = target;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        current.put(last, resolveValue(value, current.get(last)));
    }

    /** Whether the dotted field path exists in data. */
    @SuppressWarnings("unchecked")
    static boolean hasFieldPath(Map<String, Object> data, String fieldPath) {
        String[] parts = fieldPath.split("\\.");
        Object current = data;
        for (String part : parts) {
            if (!(current instanceof Map) || !((Map<String, Object>) current).containsKey(part)) {
                return false;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    static Object getFieldPath(Map<String, Object> data, String fieldPath) {
        if (data == null) {
            return null;
        }
        String[] parts = fieldPath.split("\\.");
        Object current = data;
        for (String part : parts) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    static boolean valuesEqual(Object a, Object b) {
        return compare(a, b) == 0 && typeRank(a) == typeRank(b);
    }

    private static int typeRank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof Date) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        if (value instanceof DocumentReference) {
            return 5;
        }
        if (value instanceof List) {
            return 6;
        }
        return 7;
    }

    /** Firestore's ordering: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int rankA = typeRank(a);
        int rankB = typeRank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        switch (rankA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                // Double.compare sorts NaN after every other number here, while Firestore places
                // NaN before all numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                // Strings order by UTF-16 code units here, while Firestore orders them by their
                // UTF-8 bytes, so the two can disagree for characters outside the Basic
                // Multilingual Plane.
                return ((String) a).compareTo((String) b);
            case 5:
                // References compare as whole path strings here, while Firestore compares them
                // segment by segment, so a-b/c sorts before a/c here but after it in Firestore.
                return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 6: {
                List<Object> listA = (List<Object>) a;
                List<Object> listB = (List<Object>) b;
                for (int i = 0; i < Math.min(listA.size(), listB.size()); i++) {
                    int result = compare(listA.get(i), listB.get(i));
                    if (result != 0) {
                        return result;
                    }
                }
                return Integer.compare(listA.size(), listB.size());
            }
            default: {
                Iterator<Map.Entry<String, Object>> itA = new java.util.TreeMap<>((Map<String, Object>) a).entrySet().iterator();
                Iterator<Map.Entry<String, Object>> itB = new java.util.TreeMap<>((Map<String, Object>) b).entrySet().iterator();
                while (itA.hasNext() && itB.hasNext()) {
                    Map.Entry<String, Object> entryA = itA.next();
                    Map.Entry<String, Object> entryB = itB.next();
                    int result = entryA.getKey().compareTo(entryB.getKey());
                    if (result == 0) {
                        result = compare(entryA.getValue(), entryB.getValue());
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return Boolean.compare(itA.hasNext(), itB.hasNext());
            }
        }
    }
}
