/*
 * Converts a NativeBrush to a BrushStyle by delegating to ListenerAdapter.INSTANCE.fromNative; the
 * BrushStyle companion is null-checked but otherwise unused.
 */
package app.extensions;

import adapters.ListenerAdapter;

import com.belritra.datacapture.core.internal.sdk.ui.style.NativeBrush;

import kotlin.jvm.internal.Intrinsics;

import style.BrushStyle;

public abstract class BrushMappingKt {
    public static final BrushStyle toBrush(BrushStyle.Companion companion, NativeBrush nativeBrush) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(nativeBrush, "nativeBrush");
        return ListenerAdapter.INSTANCE.fromNative(nativeBrush);
    }
}
