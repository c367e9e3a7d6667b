/*
 * Stand-in for the Firebase Realtime Database client's reference (see FirebaseDatabase): a path
 * in the in-memory tree. Only the members MatchHelper calls.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = path;
    }

    /** pathString may name several levels, "a/b". */
    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        // Keys go unchecked here, while the real client refuses '.', '#', '$', '[' and ']'.
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                path.add(key);
            }
        }
        return new DatabaseReference(mDatabase, path);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(mDatabase.nextPushKey());
    }

    /** null removes the value. */
    public void setValue(Object value) {
        // Returns nothing, where the real setValue returns a Task<Void> that completes once the
        // server has the write.
        mDatabase.write(mPath, FirebaseDatabase.toStored(value));
    }

    public void removeValue() {
        mDatabase.write(mPath, null);
    }

    public DatabaseReference getParent() {
        return mPath.isEmpty() ? null : new DatabaseReference(mDatabase, new ArrayList<>(mPath.subList(0, mPath.size() - 1)));
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.register(mPath, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.register(mPath, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.unregister(mPath, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.unregister(mPath, listener);
    }
}
