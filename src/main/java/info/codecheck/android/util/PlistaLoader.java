/*
 * Fetches recommended news items and ads for an object id from a recommendation web service and
 * returns them as one mixed array. observeRecommendations wraps fetchRecommendations in an
 * Observable. fetchRecommendations looks up a client id, sends one HTTP GET and parses the JSON
 * array, then hands it to parseNewsItems, which turns news entries into NewsItemWithTracking
 * objects and inserts the other entries among them. The state field records the progress of the
 * latest fetch and is read through getState. The fetch blocks on network I/O, so it must run off
 * the main thread.
 */
package info.codecheck.android.util;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.json.JSONArray;
import info.codecheck.android.json.JSONException;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.json.JSONLoader;
import info.codecheck.android.model.NewsItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;

public class PlistaLoader {

    public static final String TAG = PlistaLoader.class.getSimpleName();
    private CodecheckApplication app;
    /**
     * Starts as NotLoaded, turns Loading at each fetch, and becomes Loaded or Failed when that
     * fetch ends; all fetches through this instance share it.
     */
    private State state = State.NotLoaded;

    public enum State {
        NotLoaded,
        Loading,
        Loaded,
        Failed
    }

    public PlistaLoader(CodecheckApplication app) {
        this.app = app;
    }

    /**
     * Pairs a parsed news item with the tracking URL from the same JSON entry, null when the entry
     * has none.
     */
    public static class NewsItemWithTracking implements Serializable {
        public String trackingURL;
        public NewsItem newsItem;
    }

    static class PlistaLoadException extends Exception {
        PlistaLoadException(String message) {
            super(message);
        }

        PlistaLoadException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns each news entry as a NewsItemWithTracking and every other entry as its raw
     * JSONObject, with ads placed at odd positions while enough news items exist. Example: [N1,
     * A1, N2, N3, A2] puts A1 at index 1 (next slot 3) and A2 at index 3, giving [N1, A1, N2, A2,
     * N3]. An ad that arrives when the slot exceeds the list size, such as a leading ad, is
     * appended and the slot stays put.
     */
    private Object[] parseNewsItems(JSONArray items) {
        int len = items.length();
        ArrayList<Object> response = new ArrayList<Object>(len);
        int addAdIndex = 1; // Add Ads at indexes 1, 3, 5, 7, ...
        for (int i=0; i<len; i++) {
            JSONObject nextItem = items.getJSONObject(i);

            // Entries with an objectid key are treated as news, and all others as ads.
            if (nextItem.hasKey("objectid")) {
                // This is not an ad - it's an item from Plista
                String objectIdStr = nextItem.getString("objectid");

                NewsItem item = new NewsItem();
                // A non-numeric objectid is only logged; item.id stays unset, and the item is
                // still added.
                try {
                    item.id = Integer.parseInt(objectIdStr);
                } catch (NumberFormatException ex) {
                    Log.e(TAG, String.format("Received invalid prev day: %s", ex.getLocalizedMessage()));
                }
                item.title = nextItem.getString("title");

                // The item's url carries further fields as query parameters: im for the image id,
                // hl for the headline and vi for the video flag. A missing parameter leaves its
                // field unset, and an unparseable im or vi is only logged.
                String urlStr = nextItem.optString("url", null);
                if (urlStr != null) {
                    Uri uri = Uri.parse(urlStr);
                    String imageIdStr = uri.getQueryParameter("im");
                    if (imageIdStr != null) {
                        try {
                            item.imageId = Integer.parseInt(imageIdStr);
                        } catch (NumberFormatException ex) {
                            Log.e(TAG, String.format("Received invalid imageIdStr: %s", ex.getLocalizedMessage()));
                        }
                    }
                    item.headline = uri.getQueryParameter("hl");
                    String videoFlagStr = uri.getQueryParameter("vi");
                    if (videoFlagStr != null) {
                        try {
                            item.videoContent = Integer.parseInt(videoFlagStr);
                        } catch (NumberFormatException ex) {
                            Log.e(TAG, String.format("Received invalid videoFlagStr: %s", ex.getLocalizedMessage()));
                        }
                    }
                }
                NewsItemWithTracking trackableItem = new NewsItemWithTracking();
                trackableItem.newsItem = item;
                trackableItem.trackingURL = nextItem.optString("tracking_url", null);

                response.add(trackableItem);
            } else {
                // This is an ad - not an item from Plista
                if (addAdIndex <= response.size()) {
                    response.add(addAdIndex, nextItem);
                    addAdIndex +=2; // only, if added
                } else {
                    response.add(nextItem);
                }
            }
        }
        return response.toArray();
    }

    /**
     * Maps the country code to the opt-out page path: LI becomes ch, DE, CH and AT keep their
     * lowercase form, and any other code, including null, becomes de.
     */
    public static String getOptOutUrl(CodecheckApplication app) {
        String country = app.getCountryCode();
        if ("LI".equals(country)) { country = "CH"; } // Use CH for Liechtenstein
        if (!("DE".equals(country) || "CH".equals(country) || "AT".equals(country))) {
            country = "DE";
        }
        return String.format("https://www.plista.com/%s/opt-out", country.toLowerCase());
    }

    /**
     * Sends the device advertising ID unless the user has limited ad tracking. In that case, or
     * when the lookup fails with one of the caught exceptions, the app's own unique id is sent
     * instead.
     */
    private String getAdvertisingId(CodecheckApplication app) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(app.getBaseContext());
            if (!info.isLimitAdTrackingEnabled()) {
                return info.getId();
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ex) {
            // fall back to the app's own client id
        }
        return app.getUniqueId();
    }

    /**
     * Each subscription runs a new blocking fetch on the subscribing thread, then either emits the
     * array once and completes, or passes the PlistaLoadException to onError.
     */
    public Observable<Object[]> observeRecommendations(final long objectId) {
        return Observable.create(new Observable.OnSubscribe<Object[]>() {
            @Override
            public void call(Subscriber<? super Object[]> subscriber) {
                try {
                    subscriber.onNext(PlistaLoader.this.fetchRecommendations(objectId));
                    subscriber.onCompleted();
                } catch (PlistaLoadException ex) {
                    subscriber.onError(ex);
                }
            }
        });
    }

    public State getState() {
        return state;
    }


    /**
     * Load additional news articles from Plista
     *
     * @param objectId id of the item to load recommendations for
     * @return list of news items
     * @throws PlistaLoadException if the items could not be loaded
     */
    public Object[] fetchRecommendations(final long objectId) throws PlistaLoadException {
        // The client id is looked up before the state turns Loading, so the previous state stays
        // visible while that lookup runs.
        String aid = getAdvertisingId(app);

        state = State.Loading;
        HttpURLConnection conn = null;
        try {
            // Requests five recommendations and two ads with 121x69 cropped images, identified by
            // the session's public key, the object id and the client id.
            String urlStr = String.format("https://farm.plista.com/recommendation/?publickey=%s&objectid=%d&widgetname=app&count=5&adcount=2&image[width]=121&image[height]=69&image[crop]=1&clientid=%s",
                    app.getSession().getPlistaPublicKey(), objectId, aid
            );
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // The 15-second connect and read timeouts bound how long the calling thread blocks; a
            // timeout surfaces as an IOException and therefore as Failed.
            conn.setConnectTimeout(1000*15);
            conn.setReadTimeout(1000*15);
            conn.setRequestProperty("Accept", "application/json");

            int responseCode = conn.getResponseCode();
            // Any 2xx status counts as success; any other status fails with the server's response
            // message.
            if ((responseCode >= 200) && (responseCode < 300)) {
                InputStream istream = conn.getInputStream();
                // The response body is expected to be a top-level JSON array.
                JSONArray jsonResponse = (JSONArray) JSONLoader.parseStream(new BufferedInputStream(istream));
                Object[] newsItems = parseNewsItems(jsonResponse);
                state = State.Loaded;
                return newsItems;
            } else {
                state = State.Failed;
                throw new PlistaLoadException(conn.getResponseMessage());
            }
        } catch (JSONException ex) {
            state = State.Failed;
            throw new PlistaLoadException("Failed to parse Plist response", ex);
        } catch (IOException ex) {
            state = State.Failed;
            throw new PlistaLoadException("Failed to read Plist response", ex);
        } catch (NumberFormatException ex) {
            state = State.Failed;
            throw new PlistaLoadException("Failed to read Plist response (number format)", ex);
        } finally {
            // The connection is released on both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
