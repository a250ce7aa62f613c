/*
 * Creates an AndroidConnectivityChecker for the given context, taking a ConnectivityChecker.Holder
 * such as Default as the receiver that selects this factory.
 */
package app.connectivity;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public abstract class ConnectivityUtilsKt {
    public static final ConnectivityChecker createConnectivityChecker(ConnectivityChecker.Holder holder, Context context) {
        // Both null checks throw before any checker is created.
        Intrinsics.checkNotNullParameter(holder, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        return new AndroidConnectivityChecker(context);
    }
}
