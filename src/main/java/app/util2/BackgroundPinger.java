/*
 * Sends a one-off HTTP GET to a URL off the calling thread and ignores the outcome. The request is
 * queued on AsyncTask's default executor and wrapped by Firebase Performance for network tracing,
 * and any IOException is swallowed.
 */
package app.util2;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BackgroundPinger {

    public static void ping(final String url) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
                    conn.setConnectTimeout(15000); //milliseconds
                    conn.setReadTimeout(15000);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty ("Accept", "application/json");
                    conn.setRequestProperty("Connection","close");
                    // Reading the status code is what sends the request and waits for the reply.
                    // The body is never read, and with redirects off a 3xx reply is the final
                    // answer.
                    conn.getResponseCode();
                } catch (IOException e) {
                    // connection is closed in finally
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

}
