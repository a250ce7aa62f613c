// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package kb;

import com.belritra.datacapture.core.source.FrameSourceState;
import com.belritra.datacapture.core.source.TorchState;

/**
 * The camera, a frame source. There is no camera hardware behind it; it keeps the state and the
 * torch it is set to.
 */
public final class c_2 {
    private static c_2 defaultCamera;

    private volatile FrameSourceState currentState = FrameSourceState.OFF;
    private volatile TorchState torchState = TorchState.OFF;
    private d_2 settings;

    private c_2() {
    }

    /** The device's default camera; the same instance on every call. */
    public static synchronized c_2 n() {
        if (defaultCamera == null) {
            defaultCamera = new c_2();
        }
        return defaultCamera;
    }

    /** Applies camera settings. */
    public void j(d_2 settings) {
        this.settings = settings;
    }

    /** Switches the camera on or off. */
    public void p(FrameSourceState desiredState) {
        currentState = desiredState;
    }

    /** Switches the camera on or off, then tells whenDone (may be null) that it succeeded. */
    public void e(FrameSourceState desiredState, Callback whenDone) {
        p(desiredState);
        if (whenDone != null) {
            whenDone.a(true);
        }
    }

    /** Sets the torch; the state is stored. */
    public void o(TorchState torchState) {
        this.torchState = torchState;
    }

    public FrameSourceState getCurrentState() {
        return currentState;
    }

    public TorchState getDesiredTorchState() {
        return torchState;
    }

    /** Told whether a state switch succeeded. */
    public interface Callback {
        void a(boolean success);
    }
}
