// Stand-in for the Firebase Realtime Database SDK (com.google.firebase.database.FirebaseDatabase); no real service.
package com.google.firebase.database;

/**
 * The app only switches on disk persistence; there is no database behind it.
 */
public final class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private boolean persistenceEnabled;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        this.persistenceEnabled = isEnabled;
    }
}
