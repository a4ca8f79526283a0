// Stand-in for Firebase Storage: hands out references for gs:// URLs.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReferenceFromUrl(String gsUrl) {
        return new StorageReference(gsUrl);
    }
}
