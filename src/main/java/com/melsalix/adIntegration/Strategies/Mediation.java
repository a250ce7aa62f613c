/*
 * Sets up third-party ad networks for mediation on a background thread. doInBackground waits for
 * the Melsalix singleton to have a Context and fills APIKeys. It then initializes the network
 * SDKs, adding adapter extras bundles to the singleton's shared publisherAdRequestBuilder, and
 * polls until both the network pass and Flurry's session callback have set their flags.
 * onPostExecute then starts header bidding on the singleton and sets ready.
 */
package com.melsalix.adIntegration.Strategies;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.adcolony.sdk.a;
import com.applovin.mediation.ApplovinAdapter;
import com.applovin.sdk.AppLovinSdk;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.ads.mediation.flurry.FlurryAdapter;
import com.google.ads.mediation.inmobi.InMobiAdapter;
import com.google.ads.mediation.millennial.MillennialAdapter;
import com.google.ads.mediation.nexage.NexageAdapter;
import com.google.ads.mediation.tapjoy.TapjoyAdapter;
import com.inmobi.sdk.InMobiSdk;
import com.jirbo.adcolony.AdColonyAdapter;
import com.millennialmedia.AppInfo;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.mobfox.adapter.MobFoxAdapter;
import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.mobileads.dfp.adapters.MoPubAdapter;
import com.smaato.soma.SOMA;
import com.tapjoy.Tapjoy;
import com.melsalix.adIntegration.Melsalix;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Mediation extends AsyncTask<Void, Void, JSONObject> {

    private Melsalix MelsalixInstance = Melsalix.getInstance();

    /**
     * Keys read by the network setup below; they are filled in doInBackground before any network
     * is initialized.
     */
    private JSONObject APIKeys = new JSONObject();
    /**
     * isLoading and isFlurryInitiated mark a pass as started, while isLoaded and isFlurryLoaded
     * mark it finished; isReady needs both finished flags.
     */
    private boolean isLoaded = false;
    private boolean isLoading = false;
    private boolean isFlurryLoaded = false;
    private boolean isFlurryInitiated = false;
    public boolean ready = false;

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try{
            // Polls every 100 ms until other code sets the singleton's context; an interrupt ends
            // the wait early and setup continues.
            while(MelsalixInstance.getContext() == null) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
        } catch(InterruptedException e){
            e.printStackTrace();
        }
        try {

            if(MelsalixInstance.debug){
                APIKeys.put("DEBUG", "DEBUG");
            }

            APIKeys.put("FLURRY_API_KEY", "YOUR_FLURRY_API_KEY");
            APIKeys.put("INMOBI_ACCOUNT_ID", "YOUR_INMOBI_ACCOUNT_ID");
            APIKeys.put("MILLENNIALMEDIA_SITE_ID", "YOUR_MILLENNIALMEDIA_SITE_ID");
            APIKeys.put("ADCOLONY_APP_ID", "YOUR_ADCOLONY_APP_ID");
        } catch (Exception e) {
            // If filling the keys throws, no network is initialized and null is passed to
            // onPostExecute.
            return null;
        }
        initMediationSync();
        return APIKeys;
    }

    /**
     * Runs on the main thread after doInBackground, and sets ready whatever data was returned.
     */
    @Override
    protected void onPostExecute(JSONObject data) {
        // init header bidding
        MelsalixInstance.HeaderBidding.initHeaderBidding();
        // Melsalix has been setup successfully
        ready = true;
    }

    private boolean isReady() {
        return (isFlurryLoaded && isLoaded);
    }

    /**
     * isLoaded is set synchronously at the end of the network pass, but isFlurryLoaded is set only
     * from Flurry's onSessionStarted callback, which is why the loop polls every 100 ms. An
     * exception from either pass is printed and ends the wait.
     */
    private void initMediationSync() {
        try {
            initMediationNetworksSync();
            initFlurrySync();
            while (!isReady()) {
                TimeUnit.MILLISECONDS.sleep(100);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMediationNetworksSync() {
        // initialize the networks only once
        if (isLoaded || isLoading) {
            return;
        }
        // Marked as started before any SDK call, so a second call during the pass returns at the
        // guard.
        isLoading = true;

        // cast the context
        Activity context = (Activity) this.MelsalixInstance.getContext();
        // The cast above needs the singleton's context to be an Activity; a ClassCastException
        // propagates to initMediationSync's catch, skipping every network and Flurry.
        Application application = context.getApplication();

        // smaato initialization
        SOMA.init(application);

        // Networks whose setup can throw each sit in their own try, so a missing key for one
        // network skips only that network and the later ones still run.
        try {
            // millenialmedia initialization
            MMSDK.initialize(application);
            AppInfo appInfo = new AppInfo();
            appInfo.setSiteId(APIKeys.getString("MILLENNIALMEDIA_SITE_ID"));
            MMSDK.setAppInfo(appInfo);

            Bundle mmBundle = new Bundle();
            // The same site id is sent as the dcn extra to both the Nexage and Millennial
            // adapters.
            mmBundle.putString("dcn", APIKeys.getString("MILLENNIALMEDIA_SITE_ID"));
            this.MelsalixInstance.publisherAdRequestBuilder.addNetworkExtrasBundle(NexageAdapter.class, mmBundle);
            this.MelsalixInstance.publisherAdRequestBuilder.addNetworkExtrasBundle(MillennialAdapter.class, mmBundle);

        } catch (MMException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // adcolony initialization
            a.configure(context, APIKeys.getString("ADCOLONY_APP_ID"));
            this.MelsalixInstance.publisherAdRequestBuilder.addNetworkExtrasBundle(AdColonyAdapter.class, new Bundle());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Mobfox initialize
        Bundle mobfoxBundle = new Bundle();
        mobfoxBundle.putInt("c_mraid", 1);
        this.MelsalixInstance.publisherAdRequestBuilder.addNetworkExtrasBundle(MobFoxAdapter.class, mobfoxBundle);

        // inmobi initialization
        try {

            InMobiSdk.init(this.MelsalixInstance.getContext(), APIKeys.getString("INMOBI_ACCOUNT_ID"));
            this.MelsalixInstance.publisherAdRequestBuilder.addNetworkExtrasBundle(InMobiAdapter.class, new Bundle());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (MelsalixInstance.debug) {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        }

        // mopub: disable the viewability vendors
        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);
        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);
        this.MelsalixInstance.publisherAdRequestBuilder.addNetworkExtrasBundle(MoPubAdapter.class, new Bundle());

        // Applovin initialization
        AppLovinSdk.initializeSdk(this.MelsalixInstance.getContext());
        this.MelsalixInstance.publisherAdRequestBuilder.addNetworkExtrasBundle(ApplovinAdapter.class, new Bundle());

        // tapjoy initialization
        TapjoyAdapter.TapjoyExtrasBundleBuilder builder = new TapjoyAdapter.TapjoyExtrasBundleBuilder();
        if (MelsalixInstance.debug) {
            builder.setDebug(true);
        }
        // The Tapjoy bundle is built before connecting but added to the request only if connect
        // does not throw.
        Bundle tapjoyBundle = builder.build();

        try {
            Tapjoy.connect(this.MelsalixInstance.getContext(), "YOUR_TAPJOY_SDK_KEY");

            // finaly add tapjoys bundle to the request
            this.MelsalixInstance.publisherAdRequestBuilder.addNetworkExtrasBundle(TapjoyAdapter.class, tapjoyBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set even when some networks failed above, since their exceptions were caught.
        isLoaded = true;
    }

    private void initFlurrySync() {
        // initialize flurry only once
        if (isFlurryLoaded || isFlurryInitiated) {
            return;
        }
        // Marked before the listener is built, so a repeat call returns at the guard while the
        // session is still starting.
        isFlurryInitiated = true;
        FlurryAgentListener flurryAgentListener = new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
                // Flurry's extras are added only once its session starts, and this is the only
                // place isFlurryLoaded becomes true.
                MelsalixInstance.publisherAdRequestBuilder.addNetworkExtrasBundle(FlurryAdapter.class, new Bundle());
                isFlurryLoaded = true;
            }
        };

        // Stays null only if the key lookup threw; then no Flurry session is built.
        String FLURRYKEY = null;
        try {
            FLURRYKEY = APIKeys.getString("FLURRY_API_KEY");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (FLURRYKEY != null) {
            FlurryAgent.Builder builder = new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withContinueSessionMillis(10000)
                    .withLogEnabled(true)
                    .withLogLevel(Log.VERBOSE)
                    .withListener(flurryAgentListener);

            // Building the agent with the listener above is what can eventually end
            // initMediationSync's wait.
            builder.build(this.MelsalixInstance.getContext(), FLURRYKEY);
        }
    }

}
