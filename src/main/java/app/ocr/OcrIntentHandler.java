/*
 * Starts an OCR upload from an intent carrying an image path, OCR text and a product category.
 * Missing extras, a null intent or a URI without a path end the call silently, without touching
 * the callback. Otherwise the upload runs on the application's single-thread executor, choosing
 * the food or cosmetic upload by category.
 */
package app.ocr;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.model.CodecheckService;

import java.io.File;

public abstract class OcrIntentHandler {
    public static void handleOcrIntent(final CodecheckApplication application, Intent intent, final OcrCallback callback) {
        if (intent == null) return;

        final CodecheckService service = new CodecheckService(application.getSession());

        final String imagePath = intent.getStringExtra("Product_Image");
        final String ocrData = intent.getStringExtra("Ocr_data");
        final String category = intent.getStringExtra("product_category");

        if (imagePath == null || ocrData == null || category == null) return;

        Log.e("OCR", ocrData);

        Uri uri = Uri.parse(imagePath);

        if (uri.getPath() == null) return;

        final File file = new File(uri.getPath());

        // The single-thread executor runs uploads off the calling thread, one at a time, in the
        // order they were submitted.
        application.getSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The category match ignores case, so "Food" uploads as food. Any other category,
                // such as "drinks", uploads nothing and never calls the callback.
                if(category.equalsIgnoreCase("food")) {
                    service.uploadFoodOcr(file, ocrData, callback, true);
                } else if(category.equalsIgnoreCase("cosmetic")) {
                    service.uploadCosmeticOcr(file, ocrData, callback, true);
                }
            }
        });
    }
}
