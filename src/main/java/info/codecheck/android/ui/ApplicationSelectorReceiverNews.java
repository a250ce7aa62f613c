/*
 * Logs an "article_share" analytics event for each app named in an incoming broadcast's extras.
 * Every extra is cast to a ComponentName, and its package is resolved to the app's display label
 * through PackageManager. Each extra is handled in its own try block, so a bad entry is printed
 * and skipped while the loop carries on.
 */
package info.codecheck.android.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import info.codecheck.android.ui.AnalyticsTracker;

import java.util.HashMap;
import java.util.Objects;

public class ApplicationSelectorReceiverNews extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            for (String key : Objects.requireNonNull(intent.getExtras()).keySet()) {
                try {
                    // An extra of another type throws ClassCastException here, and a null value
                    // fails at getPackageName. Both are caught below.
                    ComponentName appSelected = (ComponentName) intent.getExtras().get(key);

                    final PackageManager manager = context.getPackageManager();
                    // This throws NameNotFoundException when the package is not installed, which
                    // is also caught below.
                    final ApplicationInfo info = manager.getApplicationInfo(appSelected.getPackageName(), PackageManager.GET_META_DATA);
                    // getApplicationLabel returns a CharSequence. It is converted to a plain
                    // String here.
                    final String applicationName = manager.getApplicationLabel(info).toString();

                    HashMap<String, String> params = new HashMap<>();
                    params.put("share_medium", applicationName);
                    AnalyticsTracker.getInstance().logEvent("article_share", params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
