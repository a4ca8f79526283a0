// Stand-in for Firebase Realtime Database: the error passed to onCancelled (never raised here).
package com.google.firebase.database;

public class DatabaseError {
}
