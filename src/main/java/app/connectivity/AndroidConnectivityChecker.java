/*
 * Answers whether the device has a network meant for internet access right now. It asks the system
 * ConnectivityManager again on every call.
 */
package app.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Connected when the active network reaches the internet.
 */
public class AndroidConnectivityChecker implements ConnectivityChecker {
    private final Context context;

    public AndroidConnectivityChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // The capabilities are null when no network is active, and that case counts as not
        // connected.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
