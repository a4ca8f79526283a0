// Stand-in for Firebase Realtime Database: an in-process tree store (see README).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static int pushCounter;
    private final Node root = new Node();
    private final List<Watch> watches = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        // The URL is ignored and the root is returned. Firebase resolves the URL's path and
        // rejects a URL for another database.
        return new DatabaseReference(this, "");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static synchronized String newPushKey() {
        // A dash, 13-digit millis and a 6-digit counter, not Firebase's 20-character push IDs.
        // They still sort in creation order.
        return String.format(Locale.ROOT, "-%013d%06d", System.currentTimeMillis(), pushCounter++);
    }

    private Node find(String path, boolean create) {
        Node node = root;
        for (String part : path.isEmpty() ? new String[0] : path.split("/")) {
            Node next = node.children.get(part);
            if (next == null && create) node.children.put(part, next = new Node());
            if (next == null) return null;
            node = next;
        }
        return node;
    }

    // A null value empties the node; empty nodes count as absent.
    void write(String path, Object value) {
        synchronized (root) {
            Node node = find(path, true);
            node.value = value;
            node.children.clear();
            for (Watch w : watches) {
                String p = w.query.path;
                if (p.isEmpty() || path.isEmpty() || p.equals(path)
                        || p.startsWith(path + "/") || path.startsWith(p + "/")) {
                    post(() -> diff(w));
                }
            }
        }
    }

    DataSnapshot snapshot(String path) {
        synchronized (root) {
            Node node = find(path, false);
            boolean exists = node != null && !node.isEmpty();
            return new DataSnapshot(new DatabaseReference(this, path), exists ? node.value : null, exists);
        }
    }

    void watch(Query query, ChildEventListener listener) {
        Watch w = new Watch(query, listener);
        synchronized (root) {
            watches.add(w);
        }
        post(() -> diff(w));
    }

    // Reports how the query's children differ from what the listener saw last time.
    private void diff(Watch w) {
        Map<String, Object> now = new LinkedHashMap<>();
        synchronized (root) {
            Node node = find(w.query.path, false);
            List<String> keys = new ArrayList<>();
            if (node != null) {
                for (Map.Entry<String, Node> e : node.children.entrySet()) {
                    if (!e.getValue().isEmpty()) keys.add(e.getKey());
                }
            }
            int from = w.query.limit > 0 ? Math.max(0, keys.size() - w.query.limit) : 0;
            for (String key : keys.subList(from, keys.size())) now.put(key, node.children.get(key).value);
        }
        Map<String, Object> seen = w.seen;
        w.seen = now;
        DatabaseReference ref = new DatabaseReference(this, w.query.path);
        for (Map.Entry<String, Object> e : seen.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                w.listener.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue(), true));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue(), true);
            if (!seen.containsKey(e.getKey())) {
                w.listener.onChildAdded(s, previous);
            } else if (seen.get(e.getKey()) != e.getValue()) {
                w.listener.onChildChanged(s, previous);
            }
            previous = e.getKey();
        }
    }

    private static class Node {
        Object value;
        /**
         * Keys sort as plain strings, while Firebase puts integer-like keys first, in numeric
         * order.
         */
        final TreeMap<String, Node> children = new TreeMap<>();

        boolean isEmpty() {
            return value == null && children.isEmpty();
        }
    }

    private static class Watch {
        final Query query;
        final ChildEventListener listener;
        Map<String, Object> seen = new LinkedHashMap<>();

        Watch(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
