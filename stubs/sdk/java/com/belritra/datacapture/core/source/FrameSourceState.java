// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package com.belritra.datacapture.core.source;

/** Whether a frame source (the camera) delivers frames. */
public enum FrameSourceState {
    ON,
    OFF
}
