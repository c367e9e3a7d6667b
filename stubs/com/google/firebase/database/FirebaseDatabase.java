/*
 * Stand-in for the Firebase Realtime Database client, whose server can't be had: a small database
 * in memory, one tree per URL in this process. Writes, push keys in posting order, and value and
 * child events as the client gives them, posted to the main looper in write order with the data
 * as of that write. Only the members MatchHelper calls.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> sInstances = new HashMap<>();

    /** null, a leaf (String, Long, Double, Boolean) or a TreeMap of children; never changed in place. */
    private Object mRoot;
    private long mPushCount;
    private final List<Registration> mRegistrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase database = sInstances.get(url);
        if (database == null) {
            database = new FirebaseDatabase();
            sInstances.put(url, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized String nextPushKey() {
        // Real push keys are 20 characters built from the time and random bits. Here a counter
        // gives them, so the third push of this process gets "-000000000000003", and a new process
        // starts again from 1.
        return String.format(Locale.US, "-%015d", ++mPushCount);
    }

    synchronized void write(List<String> path, Object value) {
        Object before = mRoot;
        if (value == null && get(before, path) == null) {
            return;
        }
        mRoot = put(before, path, 0, value);
        for (Registration registration : mRegistrations) {
            if (startsWith(registration.path, path) || startsWith(path, registration.path)) {
                registration.dispatch(get(before, registration.path), get(mRoot, registration.path), false);
            }
        }
    }

    synchronized void register(List<String> path, Object listener) {
        Registration registration = new Registration(path, listener);
        mRegistrations.add(registration);
        registration.dispatch(null, get(mRoot, path), true);
    }

    /** A listener is kept by its path: any reference to that path removes it. */
    synchronized void unregister(List<String> path, Object listener) {
        for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /** The stored form of a value: numbers as Long or Double, maps and objects (by getters) as children. */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> children = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(children, String.valueOf(entry.getKey()), toStored(entry.getValue()));
            }
        } else {
            // Only public getters are read here, while the real client also reads public fields. A
            // List is not stored as the children "0", "1" and so on, as the real client stores it.
            // It goes through its getters instead, so isEmpty gives a child "empty".
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || name.equals("getClass")
                        || method.getParameterTypes().length > 0 || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                try {
                    String key = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
                    putChild(children, key, toStored(method.invoke(value)));
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new DatabaseException("Can't read " + name + " of " + value.getClass().getName());
                }
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(TreeMap<String, Object> children, String key, Object child) {
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
    }

    /** A copy of node with value at path; a node left with no children is gone. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>();
        String key = path.get(depth);
        putChild(children, key, put(children.get(key), path, depth + 1, value));
        return children.isEmpty() ? null : children;
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private final class Registration {
        final List<String> path;
        final Object listener;
        /** Read on the main thread: no event reaches a removed listener. */
        volatile boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }

        void dispatch(Object before, Object after, boolean initial) {
            DatabaseReference ref = new DatabaseReference(FirebaseDatabase.this, path);
            if (listener instanceof ValueEventListener) {
                if (initial || !Objects.equals(before, after)) {
                    final DataSnapshot snapshot = new DataSnapshot(ref, after);
                    post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                }
                return;
            }
            final ChildEventListener childListener = (ChildEventListener) listener;
            TreeMap<String, Object> old = children(before);
            TreeMap<String, Object> now = children(after);
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                    post(() -> childListener.onChildRemoved(snapshot));
                }
            }
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                final String previousKey = now.lowerKey(entry.getKey());
                if (!old.containsKey(entry.getKey())) {
                    post(() -> childListener.onChildAdded(snapshot, previousKey));
                } else if (!old.get(entry.getKey()).equals(entry.getValue())) {
                    post(() -> childListener.onChildChanged(snapshot, previousKey));
                }
            }
        }

        private void post(final Runnable event) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) {
                    event.run();
                }
            });
        }
    }
}
