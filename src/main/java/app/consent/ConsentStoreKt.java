/*
 * Builds a new ConsentStoreImpl from a context and already created GDPR and CCPA stores,
 * null-checking every argument first; nothing is cached, so each call yields a separate instance.
 */
package app.consent;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public abstract class ConsentStoreKt {
    public static final ConsentStore create(ConsentStore.Companion companion, Context context, GdprStore dsGdpr, CcpaStore dsCcpa) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(dsGdpr, "dsGdpr");
        Intrinsics.checkNotNullParameter(dsCcpa, "dsCcpa");
        return new ConsentStoreImpl(context, dsGdpr, dsCcpa);
    }
}
