/*
 * Counts app sessions per 30-day window in the default SharedPreferences. The first recordSession
 * stores the first-session time and starts a window there with a count of 1. Later calls increment
 * the count, or, once more than 30 days have passed since the window start, move the start forward
 * and reset the count to 1. Every call also sets the subscription popup flag back to false.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

public class SessionTracker {

    private final static String SP_KEY_FIRST_SESSION_TIMESTAMP = "sp_key_first_session_timestamp";
    private final static String SP_KEY_MONTH_START_SESSION_TIMESTAMP = "sp_key_month_start_session_timestamp";
    private final static String SP_KEY_MONTH_SESSION_COUNT = "sp_key_month_session_count";
    private final static String IS_SUBSCRIPTION_POPUP_SHOWN_IN_PRODUCT_PAGE_KEY = "is_subscription_popup_shown_in_product_page";
    private Context context;

    public SessionTracker(Context context){
        this.context = context;
    }

    /**
     * Takes a number of days, rounds it down to a multiple of 30 and converts that to
     * milliseconds. Example: 65 days gives 60 days, so the window start moves 60 days and the
     * current session falls 5 days into the new window.
     */
    private long roundedMonthsToMillis(final long timerange) {
        long days = timerange - (timerange % 30);
        return TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
    }

    /**
     * Counts whole days only, truncated, so 47 hours gives 1.
     */
    private long daysBetween(long newTimestamp, long oldTimestamp){
        return TimeUnit.DAYS.convert(newTimestamp - oldTimestamp, TimeUnit.MILLISECONDS);
    }

    public void recordSession() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long currentTimestamp = System.currentTimeMillis();

        long firstSessionTimestamp = sharedPreferences.getLong(SP_KEY_FIRST_SESSION_TIMESTAMP, -1);
        if(firstSessionTimestamp == -1) {
            editor.putLong(SP_KEY_FIRST_SESSION_TIMESTAMP, currentTimestamp);
            editor.putLong(SP_KEY_MONTH_START_SESSION_TIMESTAMP, currentTimestamp);
            editor.putLong(SP_KEY_MONTH_SESSION_COUNT, 1);
            editor.putBoolean(IS_SUBSCRIPTION_POPUP_SHOWN_IN_PRODUCT_PAGE_KEY, false);
            editor.apply();
        }else{
            // A missing window start defaults to now, which gives 0 days passed and a plain
            // increment.
            long monthStartSessionTimestamp = sharedPreferences.getLong(SP_KEY_MONTH_START_SESSION_TIMESTAMP, currentTimestamp);
            long daysPassed = daysBetween(currentTimestamp, monthStartSessionTimestamp);
            if(daysPassed > 30){
                editor.putLong(SP_KEY_MONTH_START_SESSION_TIMESTAMP, monthStartSessionTimestamp + roundedMonthsToMillis(daysPassed));
                editor.putLong(SP_KEY_MONTH_SESSION_COUNT, 1);
            }else{
                long count = sharedPreferences.getLong(SP_KEY_MONTH_SESSION_COUNT, 0);
                count += 1;
                editor.putLong(SP_KEY_MONTH_SESSION_COUNT, count);
            }
            editor.putBoolean(IS_SUBSCRIPTION_POPUP_SHOWN_IN_PRODUCT_PAGE_KEY, false);
            editor.apply();
        }
    }
}
