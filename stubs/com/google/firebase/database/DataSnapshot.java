/*
 * Stand-in for the Firebase Realtime Database client's snapshot (see FirebaseDatabase): the data
 * at a path as of one write. Only the members MatchHelper calls.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    /** In key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot(mRef.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    /**
     * String, Long, or a class with a no-argument constructor, filled field by field. null where
     * there is no value; DatabaseException where the value does not fit the class.
     */
    public <T> T getValue(Class<T> valueType) {
        return mValue == null ? null : valueType.cast(convert(mValue, valueType));
    }

    /**
     * Unlike the real client, which sets only public fields and setters (inherited ones too), this
     * fills every non-static field declared by that class alone, private ones included, and
     * ignores setters. Boolean and Double targets throw DatabaseException here, though the real
     * client reads them.
     */
    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            if (value instanceof String) {
                return value;
            }
        } else if (type == Long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        } else if (type == Integer.class || type == int.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        } else if (value instanceof Map) {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object object = constructor.newInstance();
                for (Field field : type.getDeclaredFields()) {
                    Object fieldValue = ((Map<?, ?>) value).get(field.getName());
                    if (fieldValue != null && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(object, convert(fieldValue, field.getType()));
                    }
                }
                return object;
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't make " + type.getName() + ": " + e);
            }
        }
        throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " to " + type.getName());
    }
}
