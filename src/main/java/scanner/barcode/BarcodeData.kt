/*
 * Exposes a native barcode through IBarcodeData by delegating to NativeBarcodeWrapper, and reads
 * text and symbology from a record that is converted on first access and reused after that.
 */
package scanner.barcode

import com.belritra.datacapture.barcode.data.Symbology
import com.belritra.datacapture.barcode.internal.module.data.NativeBarcodeRecord
import com.belritra.datacapture.barcode.internal.sdk.data.NativeBarcode

class BarcodeData(impl: NativeBarcode) : IBarcodeData by NativeBarcodeWrapper(impl) {
    private val record: NativeBarcodeRecord by lazy { getImpl().asBarcodeRecord() }

    val utf8String: String?
        get() = record.utf8String

    val symbology: Symbology
        get() = record.symbology
}
