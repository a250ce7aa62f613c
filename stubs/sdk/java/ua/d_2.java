// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package ua;

/**
 * Feedback: a vibration and a sound, either may be null. The stand-in gives none; it only holds
 * them. ScanActivity passes null for the vibration, which has no stand-in type.
 */
public final class d_2 {
    private final Object vibration;
    private final k_2 sound;

    public d_2(Object vibration, k_2 sound) {
        this.vibration = vibration;
        this.sound = sound;
    }

    public k_2 getSound() {
        return sound;
    }
}
