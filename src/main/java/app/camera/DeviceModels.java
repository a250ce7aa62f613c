/*
 * Normalizes device model names: lower-cases them, removes every "samsung-" occurrence and trims,
 * so "SAMSUNG-SM-A205F " becomes "sm-a205f".
 */
package app.camera;

import android.os.Build;

import java.util.Locale;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class DeviceModels {
    public static final String normalizeModelName(String modelName) {
        Intrinsics.checkNotNullParameter(modelName, "modelName");
        // Locale.ENGLISH keeps the lower-casing independent of the device's default locale, such
        // as Turkish dotted and dotless i.
        Locale locale = Locale.ENGLISH;
        Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
        String lowerCase = modelName.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
        return StringsKt.trim(StringsKt.replace$default(lowerCase, "samsung-", "", false, 4, (Object) null)).toString();
    }

    public static final String getDeviceModel() {
        String str = Build.MODEL;
        Intrinsics.checkNotNullExpressionValue(str, "MODEL");
        return normalizeModelName(str);
    }
}
