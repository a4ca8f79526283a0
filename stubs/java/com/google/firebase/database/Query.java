// Stand-in for Firebase Realtime Database: a path plus an optional limitToLast.
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase db;
    final String path;
    final int limit;

    Query(FirebaseDatabase db, String path, int limit) {
        this.db = db;
        this.path = path;
        this.limit = limit;
    }

    /**
     * Firebase rejects limits below 1; here they mean no limit.
     */
    public Query limitToLast(int limit) {
        return new Query(db, path, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.post(() -> listener.onDataChange(db.snapshot(path)));
    }

    public void addChildEventListener(ChildEventListener listener) {
        db.watch(this, listener);
    }
}
