/*
 * Confirmation screen shown after an OCR product upload. It reads the product name, brand and
 * labels from the starting intent and sends one "ocr_in_analysis" event to both AnalyticsTracker
 * and the app event log. analysisEventsLogged is the state shared by onCreate and onStart that
 * keeps the event from being sent twice. A button opens the scanner.
 */
package info.codecheck.android.ocr;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import info.codecheck.android.R;
import info.codecheck.android.ui.AnalyticsTracker;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.ScanActivity;
import app.ui.FontManager;

public class OcrUploadSuccessActivity extends BaseActivity {

    private Button keepScanningButton;
    private TextView workingMessage;
    private AnalyticsTracker tracker;
    private String productName;
    private String productBrand;
    private String productLabels;
    /**
     * Becomes true once the events are sent; it is not written to the state bundle, so a non-null
     * savedInstanceState alone marks a recreated screen as already logged.
     */
    private boolean analysisEventsLogged;


    private void readExtras(Intent i) {

        String productEan = i.getStringExtra("productEAN");
        productName = i.getStringExtra("PRODUCT_NAME");
        productBrand = i.getStringExtra("PRODUCT_BRAND");
        String productIngredients = i.getStringExtra("PRODUCT_INGREDIENTS");
        String productFrontImageUri = i.getStringExtra("PRODUCT_FRONT_IMAGE_URI");
        productLabels = i.getStringExtra("PRODUCT_LABELS_AND_CERTIFICATE");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_upload_success);

        workingMessage = findViewById(R.id.working_onMsg);
        keepScanningButton = findViewById(R.id.ocr_keep_scanning_btn);

        Typeface custom_font = FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets());
        workingMessage.setTypeface(custom_font, Typeface.BOLD);

        tracker = AnalyticsTracker.getInstance();
        // On recreation, for example after a rotation, this is true, so onStart sends nothing
        // again.
        analysisEventsLogged = savedInstanceState != null;
        keepScanningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScanActivity();
            }
        });

        // Must fill the product fields before onStart reads them, which the activity lifecycle
        // ensures because onCreate runs first.
        readExtras(getIntent());

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible, so these events are sent only on
        // the first start for this upload.
        if (analysisEventsLogged) {
            return;
        }
        analysisEventsLogged = true;
        tracker.trackProductEvent("ocr_in_analysis", productName, productBrand, productLabels, getApplicationContext());
        app.logEventWithParams("ocr_in_analysis", "ocr_prod_name", productName, "ocr_prod_label", productLabels, "ocr_prod_brand", productBrand);
    }


    @Override
    protected void openScanActivity() {

        startActivity(new Intent(this, ScanActivity.class));
        overridePendingTransition(R.animator.slide_in_up, R.animator.no_change);

    }


}
