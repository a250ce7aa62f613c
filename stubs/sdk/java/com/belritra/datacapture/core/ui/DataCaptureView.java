// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package com.belritra.datacapture.core.ui;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The view that the capture screen adds to its layout. It is a plain FrameLayout holding the
 * capture context and the overlays added to it; it draws nothing of its own.
 */
public class DataCaptureView extends FrameLayout {
    private final context.c_2 dataCaptureContext;
    private final List<pa.a_2> overlays = new ArrayList<>();

    private DataCaptureView(Context context, context.c_2 dataCaptureContext) {
        super(context);
        this.dataCaptureContext = dataCaptureContext;
    }

    /** Creates a view showing the given capture context. */
    public static DataCaptureView m(Context context, context.c_2 dataCaptureContext) {
        return new DataCaptureView(context, dataCaptureContext);
    }

    /** Adds an overlay to the view. */
    public void l(pa.a_2 overlay) {
        overlays.add(overlay);
    }
}
