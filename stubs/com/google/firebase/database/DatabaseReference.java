// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree of
// the FirebaseDatabase stand-in. Writes apply at once; listeners are answered on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.TreeMap;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final ArrayList<String> path = new ArrayList<>();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) this.path.add(segment);
        }
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, String.join("/", path) + "/" + pathString);
    }

    /** A null value removes the node; empty parents are removed with it. */
    public void setValue(Object value) {
        synchronized (database) {
            if (value == null) {
                remove(database.root, 0);
                return;
            }
            TreeMap<String, Object> node = database.root;
            for (String segment : path.subList(0, path.size() - 1)) {
                Object next = node.get(segment);
                if (!(next instanceof TreeMap)) {
                    next = new TreeMap<String, Object>();
                    node.put(segment, next);
                }
                node = (TreeMap<String, Object>) next;
            }
            node.put(path.get(path.size() - 1), value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
    }

    public void removeValue() {
        setValue(null);
    }

    private boolean remove(TreeMap<String, Object> node, int depth) {
        String segment = path.get(depth);
        if (depth == path.size() - 1) {
            node.remove(segment);
        } else if (node.get(segment) instanceof TreeMap && remove((TreeMap<String, Object>) node.get(segment), depth + 1)) {
            node.remove(segment);
        }
        return node.isEmpty();
    }

    /** Answers once, later on the main thread, with the data at this path as it is then. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot()));
    }

    private DataSnapshot snapshot() {
        synchronized (database) {
            Object node = database.root;
            for (String segment : path) {
                node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(segment) : null;
            }
            return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), DataSnapshot.copy(node));
        }
    }
}
