/*
 * Stand-in for the Firebase Realtime Database client's error (see FirebaseDatabase). The in-memory
 * database refuses no read, so it never makes one.
 */
package com.google.firebase.database;

public final class DatabaseError {
    private DatabaseError() {
    }
}
