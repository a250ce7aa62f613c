// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package context;

/**
 * The data-capture context: it joins a frame source (the camera) to the capture modes, under a
 * licence key. The stand-in cannot check a licence, so it treats every key as the SDK treats an
 * invalid one: the context accepts no licence, and no frame of its source reaches a capture mode,
 * so nothing is ever decoded.
 */
public final class c_2 {
    private final String licenseKey;
    private kb.c_2 frameSource;

    private c_2(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /** Creates a context for the given licence key. */
    public static c_2 m(String licenseKey) {
        return new c_2(licenseKey);
    }

    /** Sets the source whose frames this context would receive. */
    public void r(kb.c_2 frameSource) {
        this.frameSource = frameSource;
    }

    /** Whether the licence key was accepted: never, for the stand-in. */
    public boolean isLicenseValid() {
        return false;
    }
}
