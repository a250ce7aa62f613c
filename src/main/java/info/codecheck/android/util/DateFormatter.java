package info.codecheck.android.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats a news date for display: the day in the medium style of the screen's locale, for
 * example "01.03.2024" in German and "Mar 1, 2024" in English.
 */
public class DateFormatter {

    public static String format(Date date, Context context) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, context.getResources().getConfiguration().getLocales().get(0)).format(date);
    }
}
