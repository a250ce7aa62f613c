/*
 * Creates a new GdprStoreImpl for a context on each call, after null-checking the companion
 * receiver and the context.
 */
package app.consent;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public abstract class GdprStoreKt {
    public static final GdprStore create(GdprStore.Companion companion, Context context) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        return new GdprStoreImpl(context);
    }
}
