// Stand-in for Firebase ML Kit vision (com.google.firebase.ml.vision), which no registry serves any more;
// it hands out the text recognizer stand-in (o8.c_2), which recognises nothing.
package com.google.firebase.ml.vision;

import o8.c_2;

public final class FirebaseVision {

    private static FirebaseVision instance;

    private FirebaseVision() {
    }

    public static synchronized FirebaseVision getInstance() {
        if (instance == null) {
            instance = new FirebaseVision();
        }
        return instance;
    }

    /**
     * The on-device text recognizer.
     */
    public c_2 c() {
        return new c_2();
    }
}
