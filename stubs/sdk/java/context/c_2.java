// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data-capture context: it joins a frame source (the camera) to the capture modes. Each frame
 * the source delivers goes to every mode created for this context.
 */
public final class c_2 {
    private final String licenseKey;
    private final List<ia.a_2> modes = new CopyOnWriteArrayList<>();
    private kb.c_2 frameSource;

    private c_2(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /** Creates a context for the given licence key. */
    public static c_2 m(String licenseKey) {
        return new c_2(licenseKey);
    }

    /** Sets the source whose frames this context receives. */
    public void r(kb.c_2 frameSource) {
        this.frameSource = frameSource;
        if (frameSource != null) {
            frameSource.attachTo(this);
        }
    }

    /** Called when a capture mode is created for this context. */
    public void addMode(ia.a_2 mode) {
        modes.add(mode);
    }

    /** Called by the frame source with each frame; the thread is the source's. */
    public void onFrame(com.belritra.datacapture.core.data.a_2 frame) {
        for (ia.a_2 mode : modes) {
            mode.processFrame(frame);
        }
    }
}
