// Stand-in helper for Firebase Firestore's class mapping: model objects to stored maps and back, by getters, setters and public fields, honouring @PropertyName, @Exclude and @ServerTimestamp.
package com.google.firebase.firestore;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CustomClassMapper {

    private CustomClassMapper() {
    }

    /** The document data for a map or model object; sentinels stay in place. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> serializeDocument(Object data) {
        Object serialized = serialize(data);
        if (!(serialized instanceof Map)) {
            throw new IllegalArgumentException("Invalid document data: " + data);
        }
        return (Map<String, Object>) serialized;
    }

    @SuppressWarnings("unchecked")
    static Object serialize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof FieldValue || value instanceof DocumentReference) {
            return value;
        }
        // Widens Short and Byte to long here; the real Firestore mapper throws for any number that
        // is not an int, long, float or double.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        // Turns a char into a one-letter String; the real mapper throws for characters and asks
        // for Strings instead.
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                result.put((String) entry.getKey(), serialize(entry.getValue()));
            }
            return result;
        }
        // Any Collection, a Set included, becomes a List here; the real mapper serializes only
        // Lists and throws for other collections.
        if (value instanceof Collection) {
            List<Object> result = new ArrayList<>();
            for (Object item : (Collection<Object>) value) {
                result.add(serialize(item));
            }
            return result;
        }
        // Arrays are serialized as Lists in this stub, while the real mapper throws on arrays;
        // deserializing into an array still throws below, so such a model cannot round-trip.
        if (value.getClass().isArray()) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(serialize(Array.get(value, i)));
            }
            return result;
        }
        return serializeBean(value);
    }

    private static Map<String, Object> serializeBean(Object bean) {
        Class<?> type = bean.getClass();
        Set<String> serverTimestampNames = serverTimestampFieldNames(type);
        Map<String, Object> result = new LinkedHashMap<>();
        for (Method method : type.getMethods()) {
            String beanName = getterBeanName(method);
            if (beanName == null || method.isAnnotationPresent(Exclude.class) || isExcludedField(type, beanName)) {
                continue;
            }
            String name = propertyName(method, type, beanName);
            Object value;
            try {
                value = method.invoke(bean);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Could not read property " + name + " of " + type.getName(), e);
            }
            boolean serverTimestamp = method.isAnnotationPresent(ServerTimestamp.class)
                    || serverTimestampNames.contains(beanName) || serverTimestampNames.contains(name);
            if (serverTimestamp && value == null) {
                result.put(name, FieldValue.serverTimestamp());
            } else {
                result.put(name, serialize(value));
            }
        }
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                    || field.isAnnotationPresent(Exclude.class)) {
                continue;
            }
            String name = field.isAnnotationPresent(PropertyName.class) ? field.getAnnotation(PropertyName.class).value() : field.getName();
            if (result.containsKey(name)) {
                continue;
            }
            try {
                Object value = field.get(bean);
                if (field.isAnnotationPresent(ServerTimestamp.class) && value == null) {
                    result.put(name, FieldValue.serverTimestamp());
                } else {
                    result.put(name, serialize(value));
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not read field " + name + " of " + type.getName(), e);
            }
        }
        return result;
    }

    /** Builds an instance of type from stored data. */
    static <T> T convertToCustomClass(Map<String, Object> data, Class<T> type) {
        return type.cast(deserialize(data, type));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object deserialize(Object value, Type type) {
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return deserialize(value, upper.length > 0 ? upper[0] : Object.class);
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) type).getBounds();
            return deserialize(value, bounds.length > 0 ? bounds[0] : Object.class);
        }
        if (type instanceof GenericArrayType) {
            throw new IllegalArgumentException("Arrays are not supported, use Lists instead");
        }
        if (value == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> result = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) expect(value, Map.class)).entrySet()) {
                    result.put(entry.getKey(), deserialize(entry.getValue(), parameterized.getActualTypeArguments()[1]));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                // A Set-typed property is filled as a HashSet here; the real mapper accepts only
                // List and Map among generic containers and throws for other collections.
                Collection<Object> result = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
                for (Object item : (List<Object>) expect(value, List.class)) {
                    result.add(deserialize(item, parameterized.getActualTypeArguments()[0]));
                }
                return result;
            }
            return deserialize(value, raw);
        }
        Class<?> cls = (Class<?>) type;
        if (cls == Object.class) {
            return value;
        }
        if (cls == String.class) {
            return expect(value, String.class);
        }
        if (cls == Boolean.class || cls == boolean.class) {
            return expect(value, Boolean.class);
        }
        if (cls == Integer.class || cls == int.class) {
            long number = ((Number) expect(value, Number.class)).longValue();
            if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                throw new RuntimeException("Numeric value out of 32-bit integer range: " + number);
            }
            return (int) number;
        }
        if (cls == Long.class || cls == long.class) {
            return ((Number) expect(value, Number.class)).longValue();
        }
        if (cls == Double.class || cls == double.class) {
            return ((Number) expect(value, Number.class)).doubleValue();
        }
        if (cls == Float.class || cls == float.class) {
            return ((Number) expect(value, Number.class)).floatValue();
        }
        // Accepts short properties; the real mapper does not deserialize into short and throws.
        if (cls == Short.class || cls == short.class) {
            return ((Number) expect(value, Number.class)).shortValue();
        }
        if (cls == Date.class) {
            return new Date(((Date) expect(value, Date.class)).getTime());
        }
        if (cls == DocumentReference.class) {
            return expect(value, DocumentReference.class);
        }
        if (cls.isEnum()) {
            return Enum.valueOf((Class<Enum>) cls, (String) expect(value, String.class));
        }
        if (Map.class.isAssignableFrom(cls)) {
            return new LinkedHashMap<>((Map<String, Object>) expect(value, Map.class));
        }
        if (Collection.class.isAssignableFrom(cls)) {
            return new ArrayList<>((List<Object>) expect(value, List.class));
        }
        if (cls.isArray()) {
            throw new IllegalArgumentException("Arrays are not supported, use Lists instead");
        }
        return deserializeBean((Map<String, Object>) expect(value, Map.class), cls);
    }

    private static Object expect(Object value, Class<?> type) {
        if (!type.isInstance(value)) {
            throw new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getSimpleName());
        }
        return value;
    }

    private static Object deserializeBean(Map<String, Object> data, Class<?> type) {
        Object bean;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + type.getName() + " does not define a no-argument constructor", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create an instance of " + type.getName(), e);
        }
        Set<String> assigned = new HashSet<>();
        for (Method method : type.getMethods()) {
            String beanName = setterBeanName(method);
            if (beanName == null || method.isAnnotationPresent(Exclude.class) || isExcludedField(type, beanName)) {
                continue;
            }
            String name = propertyName(method, type, beanName);
            // Stored keys that match no setter or public field are skipped silently; the real
            // mapper logs a warning for each, or throws when the model class asks for that.
            if (!data.containsKey(name) || assigned.contains(name)) {
                continue;
            }
            Type parameterType = method.getGenericParameterTypes()[0];
            Object value = deserialize(data.get(name), parameterType);
            if (value == null && method.getParameterTypes()[0].isPrimitive()) {
                continue;
            }
            try {
                method.invoke(bean, value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Could not set property " + name + " of " + type.getName(), e);
            }
            assigned.add(name);
        }
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                    || Modifier.isFinal(field.getModifiers()) || field.isAnnotationPresent(Exclude.class)) {
                continue;
            }
            String name = field.isAnnotationPresent(PropertyName.class) ? field.getAnnotation(PropertyName.class).value() : field.getName();
            if (!data.containsKey(name) || assigned.contains(name)) {
                continue;
            }
            Object value = deserialize(data.get(name), field.getGenericType());
            if (value == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.set(bean, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not set field " + name + " of " + type.getName(), e);
            }
            assigned.add(name);
        }
        return bean;
    }

    private static String getterBeanName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class
                || method.isBridge() || method.isSynthetic()) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String setterBeanName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 1
                || method.getDeclaringClass() == Object.class || method.isBridge() || method.isSynthetic()) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("set") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        return null;
    }

    private static String decapitalize(String name) {
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** The stored name: @PropertyName on the accessor, else on the field of that bean name, else the bean name. */
    private static String propertyName(Method method, Class<?> type, String beanName) {
        PropertyName annotation = method.getAnnotation(PropertyName.class);
        if (annotation != null) {
            return annotation.value();
        }
        Field field = findField(type, beanName);
        if (field != null && field.isAnnotationPresent(PropertyName.class)) {
            return field.getAnnotation(PropertyName.class).value();
        }
        return beanName;
    }

    private static boolean isExcludedField(Class<?> type, String beanName) {
        Field field = findField(type, beanName);
        return field != null && field.isAnnotationPresent(Exclude.class);
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Set<String> serverTimestampFieldNames(Class<?> type) {
        Set<String> names = new HashSet<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.isAnnotationPresent(ServerTimestamp.class)) {
                    names.add(field.getName());
                    if (field.isAnnotationPresent(PropertyName.class)) {
                        names.add(field.getAnnotation(PropertyName.class).value());
                    }
                }
            }
        }
        return names;
    }
}
