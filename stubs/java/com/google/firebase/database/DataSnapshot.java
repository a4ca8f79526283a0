// Stand-in for Firebase Realtime Database: an immutable view of one node.
package com.google.firebase.database;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final boolean exists;

    DataSnapshot(DatabaseReference ref, Object value, boolean exists) {
        this.ref = ref;
        this.value = value;
        this.exists = exists;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return exists;
    }

    public <T> T getValue(Class<T> type) {
        // Null unless already of this type; Firebase converts data into the class.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
