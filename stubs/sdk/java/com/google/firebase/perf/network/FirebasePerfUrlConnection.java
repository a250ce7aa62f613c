// Stand-in for the Firebase Performance Monitoring SDK (com.google.firebase.perf.network.FirebasePerfUrlConnection); no real service.
package com.google.firebase.perf.network;

import java.io.IOException;

/**
 * Nothing is measured: the connection comes back unchanged.
 */
public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
