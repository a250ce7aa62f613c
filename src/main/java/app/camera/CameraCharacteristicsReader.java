/*
 * Wraps one camera2 CameraCharacteristics object and reads single static properties from it on
 * each call, with no caching. Each method handles a missing key in its own way: it returns null,
 * substitutes a default, throws, or checks the API level first.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Rational;
import android.util.SizeF;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import util.Logger;

public final class CameraCharacteristicsReader {
    /**
     * Set once by the constructor, which rejects null through Intrinsics, so every later get call
     * has a receiver.
     */
    private final CameraCharacteristics characteristics;

    public CameraCharacteristicsReader(CameraCharacteristics cameraCharacteristics) {
        Intrinsics.checkNotNullParameter(cameraCharacteristics, "cameraCharacteristics");
        this.characteristics = cameraCharacteristics;
    }

    public final StreamConfigurationMap getStreamConfigurationMap() {
        return this.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * Unlike the other getters, a missing step is treated as an error and raises
     * IllegalArgumentException rather than returning null.
     */
    public final Rational getExposureCompensationStep() {
        Rational rational = this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (rational != null) {
            return rational;
        }
        throw new IllegalArgumentException("Exposure compensation step should be non-null on all devices.".toString());
    }

    public final Integer getFocusDistanceCalibration() {
        return this.characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
    }

    public final void probeSensitivityRange() {
        Range range = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        // A missing ISO range is replaced by an all-zero Integer range instead of staying null.
        if (range == null) {
            range = new Range(0, 0);
        }
    }

    public final void probeTargetFpsRanges() {
        Range[] rangeArr = this.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    }

    public final void probeExposureTimeRange() {
        Range range = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        // Same fallback as for sensitivity, but with Long bounds, because exposure times are
        // reported as Long nanoseconds.
        if (range == null) {
            range = new Range(0L, 0L);
        }
    }

    public final void probePhysicalCameraIds() {
        // getPhysicalCameraIds exists only from API 28, so older versions skip the call and log
        // through Logger instead.
        if (Build.VERSION.SDK_INT >= 28) {
            Set<String> physicalCameraIds = this.characteristics.getPhysicalCameraIds();
            Intrinsics.checkNotNullExpressionValue(physicalCameraIds, "{\n            cameraChar…ysicalCameraIds\n        }");
            return;
        }
        Logger.logUnsupportedApi();
    }

    /**
     * Returns at once when no focal lengths are reported. For the first focal length it computes
     * atan(width / (2 × focal length)), which is half the horizontal view angle in radians, and
     * then returns. For example, width 6.4 and focal length 4 give atan(0.8) ≈ 0.675.
     */
    public final void computeFieldOfView() {
        float[] fArr = this.characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (fArr == null) {
            return;
        }
        for (float f : fArr) {
            SizeF sizeF = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            if (sizeF != null) {
                Math.atan(sizeF.getWidth() / (f * 2.0d));
                return;
            }
        }
    }

    /**
     * Falls back to 1, the value of CameraCharacteristics.LENS_FACING_BACK, when the device omits
     * the key.
     */
    public final int getLensFacing() {
        Integer num = this.characteristics.get(CameraCharacteristics.LENS_FACING);
        if (num == null) {
            return 1;
        }
        return num.intValue();
    }
}
