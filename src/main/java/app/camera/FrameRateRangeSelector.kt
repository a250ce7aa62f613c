/*
 * Turns a requested frame rate into one of the camera's supported ranges, or null. The rate is
 * first scaled by an adjustment for the camera API, then matched against the ranges, with a
 * fallback when nothing matches.
 */
package app.camera

import android.util.Range
import app.framerate.CameraFrameRateSource
import com.belritra.datacapture.core.internal.module.source.NativeCameraApi
import com.belritra.datacapture.core.internal.module.source.NativePreferredFrameRateRange

internal class FrameRateRangeSelector(
    private val rangeSource: CameraFrameRateSource,
    private val cameraApi: NativeCameraApi,
    private val frameRateRange: NativePreferredFrameRateRange?,
    private val ranges: Array<Range<Int>>
) : (Float) -> Range<Int>? {

    override fun invoke(desiredFrameRate: Float): Range<Int>? {
        val adjustedRate = desiredFrameRate * calculateAdjustment(cameraApi)
        var range = findMatchingRange(rangeSource, cameraApi, ranges, adjustedRate)

        if (range == null) {
            // When no range matches, only LOWEST picks the lowest range; HIGHEST, any other value
            // and a null preference all take the highest.
            range = when (frameRateRange) {
                NativePreferredFrameRateRange.LOWEST -> ranges.lowest(adjustedRate)
                NativePreferredFrameRateRange.HIGHEST -> ranges.highest(adjustedRate)
                else -> ranges.highest(adjustedRate)
            }
        }

        return range
    }
}
