/*
 * Stops a SourceHandle by calling its stop method; a null receiver fails the parameter check
 * first.
 */
package app.extensions;

import kotlin.jvm.internal.Intrinsics;

import media.SourceHandle;

public abstract class SourceExtKt {
    public static final void stop(SourceHandle source) {
        Intrinsics.checkNotNullParameter(source, "<this>");
        source.stop();
    }
}
