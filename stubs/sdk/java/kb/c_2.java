// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package kb;

import android.graphics.Bitmap;

import com.belritra.datacapture.core.source.FrameSourceState;
import com.belritra.datacapture.core.source.TorchState;

/**
 * The camera, a frame source. There is no camera hardware behind it: what it sees is handed to it
 * with deliverFrame, one frame per call, and it passes each frame to its data-capture context
 * while its state is ON.
 */
public final class c_2 {
    private static c_2 defaultCamera;

    private volatile FrameSourceState currentState = FrameSourceState.OFF;
    private volatile TorchState torchState = TorchState.OFF;
    private volatile context.c_2 dataCaptureContext;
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

    /** Called by the context this camera is set on (context.c_2.r). */
    public void attachTo(context.c_2 dataCaptureContext) {
        this.dataCaptureContext = dataCaptureContext;
    }

    /**
     * Hands the default camera one frame showing the bitmap. Returns false, dropping the frame,
     * when the camera is not ON or not set on a context. The frame is decoded on the calling
     * thread; the capture listeners are called on the main thread (at once when this is called
     * on it).
     */
    public static boolean deliverFrame(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return deliverFrame(width, height, pixels);
    }

    /** As deliverFrame(Bitmap), for ARGB pixels laid out as Bitmap.getPixels gives them. */
    public static boolean deliverFrame(int width, int height, int[] argbPixels) {
        c_2 camera = n();
        context.c_2 target = camera.dataCaptureContext;
        if (camera.currentState != FrameSourceState.ON || target == null) {
            return false;
        }
        target.onFrame(new com.belritra.datacapture.core.data.a_2(width, height, argbPixels));
        return true;
    }

    /** Told whether a state switch succeeded. */
    public interface Callback {
        void a(boolean success);
    }
}
