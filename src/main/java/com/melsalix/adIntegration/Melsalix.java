/*
 * Keeps one shared object in a static field. Creating it through getInstance also starts a
 * Mediation task and makes a HeaderBidding object. Other classes use getInstance to reach the
 * mediation readiness flag, the shared ad request builder and a debug logger. The logger shows
 * toasts with the Activity context stored by setContext.
 */
package com.melsalix.adIntegration;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.melsalix.adIntegration.Strategies.HeaderBidding;
import com.melsalix.adIntegration.Strategies.Mediation;

@SuppressWarnings("WeakerAccess")

public class Melsalix {
    /**
     * MelsalixAdUnitFetcher polls this in a loop and waits until it returns true before handing
     * out the first ad unit.
     */
    boolean isMediationReady() {
        return MediationBackgroundTask.ready;
    }
    public boolean debug = false;
    public HeaderBidding HeaderBidding = null;
    public PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
    private Mediation MediationBackgroundTask = null;

    /**
     * The same builder object is returned on every call, so anything added to it carries over to
     * every later request. In debug mode the test device is added again on each call.
     */
    PublisherAdRequest.Builder getPublisherAdRequestBuilder() {
        if (debug) {
            publisherAdRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }

        return publisherAdRequestBuilder;
    }
    static Melsalix MelsalixInstance;
    /**
     * The constructor stores only the first instance created. Any later instance is not registered
     * and is not returned by getInstance.
     */
    Melsalix() {
        if (MelsalixInstance == null) {
            MelsalixInstance = this;
        }
    }

    /**
     * On the first call the constructor has already put the new object in the static field before
     * the mediation task is started. Later calls then return that same object, with its task and
     * HeaderBidding.
     */
    public static Melsalix getInstance() {
        if (MelsalixInstance != null) {
            return MelsalixInstance;
        }

        Melsalix instance = new Melsalix();
        instance.MediationBackgroundTask = new Mediation();
        instance.MediationBackgroundTask.execute();
        instance.HeaderBidding = new HeaderBidding();
        return instance;
    }

    private boolean verifyActivityContext(Context context) {
        if (context instanceof Activity) {
            return true;
        }

        return false;
    }

    private Context activityContext = null;
    /**
     * Stores the context on the shared instance, not on this, so any reference gives the same
     * result. A context that is not an Activity is rejected, logged, and returns false.
     */
    public boolean setContext(Context context) {
        if (verifyActivityContext(context)) {
            getInstance().activityContext = context;
            return true;
        }

        Log.e("Ads/Melsalix", "The passed context is not an activities context.");
        return false;
    }

    /**
     * Reads from the shared instance, so a non-shared object sees the context set through any
     * other reference.
     */
    public Context getContext() {
        if (this == getInstance()) {
            return activityContext;
        }
        
        return getInstance().getContext();
    }

    public void log(String message) {
        if (debug) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            Log.i("Ads/Melsalix", message);
        }
    }
}
