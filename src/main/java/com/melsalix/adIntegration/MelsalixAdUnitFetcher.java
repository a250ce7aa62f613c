/*
 * An AsyncTask that waits in the background until Melsalix reports mediation ready. It then
 * returns the base ad unit id, and onPostExecute hands the first id to the receiver. After that,
 * each call to nextAdUnit gives the base id with a further letter suffix. Once the suffixes run
 * out it reports error -3.
 */
package com.melsalix.adIntegration;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

public class MelsalixAdUnitFetcher extends AsyncTask<Void, Void, String> {
    public String adUnitId = null;
    public MelsalixAdUnitReceiver callback = null;
    public MelsalixAdInstanceHolder mMelsalixAdInstanceHolder = null;
    /**
     * Counts ids handed out so far. Values 0 to 4 give the base id and then the base plus "a"
     * through "d". For example, base "/x" becomes "/xa" on the second call. Any value from 5 up
     * leads to onError(-3).
     */
    public Integer requestNum = 0;

    MelsalixAdUnitFetcher(String adUnit, MelsalixAdUnitReceiver receiver) {
        adUnitId = adUnit;
        callback = receiver;
    }

    public void nextAdUnit() {
        String newAdUnitId = null;

        switch (requestNum) {
            case 0: newAdUnitId = adUnitId; break;
            case 1: newAdUnitId = adUnitId + "a"; break;
            case 2: newAdUnitId = adUnitId + "b"; break;
            case 3: newAdUnitId = adUnitId + "c"; break;
            case 4: newAdUnitId = adUnitId + "d"; break;
        }

        requestNum++;

        if (newAdUnitId == null) {
            // No further ad unit id left
            callback.onError(-3);
        } else {
            // onNewAdUnit()
            callback.onNewAdUnit(newAdUnitId);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // Checks readiness every 100 milliseconds with no time limit. An interrupted sleep is
        // ignored and the loop goes on.
        while (!Melsalix.getInstance().isMediationReady()) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (Exception ex) {
                // Keep waiting
            }
        }

        return adUnitId;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result is only logged. nextAdUnit still runs and hands the null base id to the
        // receiver.
        if (result == null) {
            Melsalix.getInstance().log("Invalid ad unit id: " + result);
        }

        this.nextAdUnit();
    }
}
