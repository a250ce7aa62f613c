// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package ia;

import com.belritra.datacapture.barcode.data.Symbology;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The recognition behind a barcode capture, without Android: decodes the ARGB pixels of a frame
 * with ZXing for the symbologies the settings enable and applies the duplicate filter.
 */
final class FrameDecoder {
    private final g_2 settings;
    /** Last time each code was reported, keyed by symbology and data. */
    private final Map<String, Long> lastReported = new HashMap<>();

    FrameDecoder(g_2 settings) {
        this.settings = settings;
    }

    /**
     * Returns the barcodes in the frame that were not reported within the duplicate filter
     * interval before nowMillis; an empty list when there is none.
     */
    synchronized List<ka.a_2> decode(int width, int height, int[] argb, long nowMillis) {
        Set<Symbology> enabled = settings.getEnabledSymbologies();
        if (enabled.isEmpty()) {
            return Collections.emptyList();
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Symbology symbology : enabled) {
            formats.add(toFormat(symbology));
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        Result result;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, argb)));
            result = new MultiFormatReader().decode(bitmap, hints);
        } catch (ReaderException e) {
            return Collections.emptyList();
        }
        Symbology symbology = toSymbology(result.getBarcodeFormat());
        if (symbology == null || !enabled.contains(symbology)) {
            return Collections.emptyList();
        }

        String key = symbology + ":" + result.getText();
        lb.a_2 filter = settings.getCodeDuplicateFilter();
        Long last = lastReported.get(key);
        if (filter != null && last != null && nowMillis - last < filter.getMillis()) {
            return Collections.emptyList();
        }
        lastReported.put(key, nowMillis);
        return Collections.singletonList(new ka.a_2(result.getText(), symbology));
    }

    /** EAN13_UPCA reads as EAN-13, so a UPC-A code comes back with 13 digits (a leading 0). */
    private static BarcodeFormat toFormat(Symbology symbology) {
        switch (symbology) {
            case EAN13_UPCA:
                return BarcodeFormat.EAN_13;
            case EAN8:
                return BarcodeFormat.EAN_8;
            case UPCE:
                return BarcodeFormat.UPC_E;
            case QR:
                return BarcodeFormat.QR_CODE;
            case CODE128:
                return BarcodeFormat.CODE_128;
            case CODE39:
                return BarcodeFormat.CODE_39;
            case DATA_MATRIX:
                return BarcodeFormat.DATA_MATRIX;
            case INTERLEAVED_TWO_OF_FIVE:
                return BarcodeFormat.ITF;
            default:
                throw new IllegalArgumentException(String.valueOf(symbology));
        }
    }

    private static Symbology toSymbology(BarcodeFormat format) {
        switch (format) {
            case EAN_13:
            case UPC_A:
                return Symbology.EAN13_UPCA;
            case EAN_8:
                return Symbology.EAN8;
            case UPC_E:
                return Symbology.UPCE;
            case QR_CODE:
                return Symbology.QR;
            case CODE_128:
                return Symbology.CODE128;
            case CODE_39:
                return Symbology.CODE39;
            case DATA_MATRIX:
                return Symbology.DATA_MATRIX;
            case ITF:
                return Symbology.INTERLEAVED_TWO_OF_FIVE;
            default:
                return null;
        }
    }
}
