// Stand-in for Firebase Realtime Database's FirebaseDatabase: a small working replacement that
// keeps the whole tree in memory for the life of the process (nothing is sent anywhere).
package com.google.firebase.database;

import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The root node: a value is a TreeMap (inner node), or a String, Long, Double or Boolean. */
    final TreeMap<String, Object> root = new TreeMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The tree lives in memory only, so persistence changes nothing here. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
