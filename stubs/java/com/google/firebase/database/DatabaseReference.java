// Stand-in for Firebase Realtime Database: a reference to one node of the in-process tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, 0);
    }

    public DatabaseReference child(String childPath) {
        // No key check; Firebase throws on '.', '#', '$', '[' or ']'.
        String p = childPath.replaceAll("^/+|/+$", "");
        return new DatabaseReference(db, path.isEmpty() ? p : p.isEmpty() ? path : path + "/" + p);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.newPushKey());
    }

    public void setValue(Object value) {
        db.write(path, value);
    }

    public void removeValue() {
        db.write(path, null);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
