/*
 * Gives every caller one shared feature checker. Provider.get builds a DefaultFeatureChecker from
 * the first context it receives and returns that cached object on every later call.
 */
package app.belritra;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import app.camera.DefaultFeatureChecker;

public interface FeatureChecker {
    Provider provider = Provider.instance;

    boolean isEnabled(String... features);

    final class Provider {
        /**
         * Stays null until the first get. Once it is set, contexts passed to later calls are
         * ignored.
         */
        private static DefaultFeatureChecker cache;

        static final Provider instance = new Provider();

        private Provider() {
        }

        /**
         * Synchronized so that two threads racing on first use cannot each build a checker. A null
         * context throws before the cache is read.
         */
        public final synchronized FeatureChecker get(Context context) {
            DefaultFeatureChecker checker;
            Intrinsics.checkNotNullParameter(context, "context");
            checker = cache;
            if (checker != null) return checker;

            checker = new DefaultFeatureChecker(context);
            cache = checker;
            return checker;
        }
    }
}
