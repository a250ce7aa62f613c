/*
 * Singleton frame-rate quirk for "907sh". Both of its selection methods pass the same array and
 * target to RangeUtils.selectRange, so they agree for the same input.
 */
package app.camera;

import android.util.Range;

import kotlin.jvm.internal.Intrinsics;

public final class Sharp907FrameRateQuirk extends FrameRateQuirk {
    public static final Sharp907FrameRateQuirk INSTANCE = new Sharp907FrameRateQuirk();
    private static final String modelPattern = "907sh";

    private Sharp907FrameRateQuirk() {
    }

    @Override
    public final String getPattern() {
        return modelPattern;
    }

    @Override
    public final Range selectFrameRate(Range[] frameRateRanges, float f) {
        // A null array throws here, before RangeUtils is reached.
        Intrinsics.checkNotNullParameter(frameRateRanges, "frameRateRanges");
        return RangeUtils.selectRange(frameRateRanges, f);
    }

    @Override
    public final Range selectFrameRateRange(Range[] frameRateRanges, float f) {
        Intrinsics.checkNotNullParameter(frameRateRanges, "frameRateRanges");
        return RangeUtils.selectRange(frameRateRanges, f);
    }
}
