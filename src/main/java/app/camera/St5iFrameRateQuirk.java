/*
 * Singleton frame-rate quirk for "st-5i" whose selectFrameRate returns null for every non-null
 * array and ignores the target value; a null array throws through Intrinsics.
 */
package app.camera;

import android.util.Range;

import kotlin.jvm.internal.Intrinsics;

public final class St5iFrameRateQuirk extends FrameRateQuirk {
    public static final St5iFrameRateQuirk INSTANCE = new St5iFrameRateQuirk();
    private static final String modelPattern = "st-5i";

    private St5iFrameRateQuirk() {
    }

    @Override
    public final String getPattern() {
        return modelPattern;
    }

    @Override
    public final Range selectFrameRate(Range[] frameRateRanges, float f) {
        Intrinsics.checkNotNullParameter(frameRateRanges, "frameRateRanges");
        return null;
    }
}
