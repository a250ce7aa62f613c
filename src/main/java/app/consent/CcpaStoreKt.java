/*
 * Creates a new CcpaStoreImpl for a context on each call, after null-checking the companion
 * receiver and the context.
 */
package app.consent;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public abstract class CcpaStoreKt {
    public static final CcpaStore create(CcpaStore.Companion companion, Context context) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        return new CcpaStoreImpl(context);
    }
}
