// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package com.belritra.datacapture.core.source;

/** Whether the camera's torch is lit. */
public enum TorchState {
    ON,
    OFF
}
