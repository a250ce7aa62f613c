/*
 * Frame-rate quirk that turns on two vendor camera parameters and keeps exposure compensation at
 * -1 or above, using a configuration copied once from its parent's.
 */
package app.camera;

import android.hardware.Camera;

import kotlin.jvm.internal.Intrinsics;

public class DefaultCameraQuirk extends FrameRateQuirk {
    private final CameraConfig cameraConfig;
    private final String pattern = "belritra-phase_af|belritra-phase_af-initial_trigger";

    public DefaultCameraQuirk() {
        // super is used because this class's override would return the field that is still
        // unassigned here.
        this.cameraConfig = CameraConfig.copy$default(super.getCameraConfig(), false, 0.0f, false, false, 0, 125);
    }

    @Override
    public String getPattern() {
        return this.pattern;
    }

    @Override
    public final void applyParameters(Camera.Parameters camParams) {
        Intrinsics.checkNotNullParameter(camParams, "camParams");
        camParams.set("phase-af", "on");
        camParams.set("dynamic-range-control", "on");
        // The max acts as a floor: -2.0 becomes -1.0, while 0.5 passes through unchanged.
        applyExposureCompensation(camParams, Math.max(getCameraConfig().getExposureCompensation(), -1.0f));
    }

    @Override
    public CameraConfig getCameraConfig() {
        return this.cameraConfig;
    }
}
