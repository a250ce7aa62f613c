/*
 * Logs a "prod_share" analytics event for each app named in an incoming broadcast's extras. Each
 * extra is cast to a ComponentName, and its package is resolved to the app's display label. Null
 * extras are skipped.
 */
package info.codecheck.android.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import info.codecheck.android.ui.AnalyticsTracker;

import java.util.HashMap;

public class ApplicationSelectorReceiverProduct extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ComponentName appSelected;
        // A single try covers the whole loop, so the first failing extra, such as a wrong type or
        // an unknown package, ends processing of the rest.
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    appSelected = (ComponentName) extras.get(key);
                    final PackageManager manager = context.getPackageManager();
                    if (appSelected != null) {
                        final ApplicationInfo info = manager.getApplicationInfo(appSelected.getPackageName(), PackageManager.GET_META_DATA);
                        // String.valueOf turns the label into text. A null label would become the
                        // string "null" instead of throwing.
                        final String applicationName = String.valueOf(manager.getApplicationLabel(info));

                        HashMap<String, String> params = new HashMap<>();
                        params.put("share_medium", applicationName);
                        AnalyticsTracker.getInstance().logEvent("prod_share", params);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
