/*
 * Shows a confirmation screen after OCR product data is uploaded, with a bold custom typeface on
 * the status message and a button that opens ScanActivity. onCreate reads the product extras from
 * the launching intent. onStart then logs an ocr_in_analysis analytics event with the brand, label
 * and name. analysisEventLogged guards that event so that restarts and recreations do not log it
 * again.
 */
package info.codecheck.android.ui.ocr;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.FontManager;

import info.codecheck.android.R;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.ScanActivity;

import java.util.HashMap;

public class OcrUploadSuccessActivity extends BaseActivity {
    private String productEan;
    private String productName;
    private String productBrand;
    private String productIngredients;
    private String productFrontImageUri;

    private TextView workingMessageView;
    private Button keepScanningButton;

    private String labelsAndCertificate;
    /**
     * Set to true once the event is logged. onCreate initializes it from savedInstanceState, so a
     * recreated instance skips the event.
     */
    private boolean analysisEventLogged;

    private void readProductExtras(Intent i) {
        productEan =  i.getStringExtra("productEAN");
        productName = i.getStringExtra("PRODUCT_NAME");
        productBrand = i.getStringExtra("PRODUCT_BRAND");
        productIngredients = i.getStringExtra("PRODUCT_INGREDIENTS");
        productFrontImageUri = i.getStringExtra("PRODUCT_FRONT_IMAGE_URI");
        labelsAndCertificate = i.getStringExtra("PRODUCT_LABELS_AND_CERTIFICATE");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_upload_success);

        workingMessageView = (TextView) findViewById(R.id.working_onMsg);
        keepScanningButton = (Button) findViewById(R.id.ocr_keep_scanning_btn);

        Typeface t =
                FontManager.Companion.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf",
                        this.getAssets());
        workingMessageView.setTypeface(t, Typeface.BOLD);
        // A non-null saved state means this is a recreation, so an earlier instance has already
        // passed through onStart and logged the event.
        analysisEventLogged = savedInstanceState != null;

        keepScanningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanActivity();
            }
        });

        Intent i = getIntent();
        // Extras are read here, before onStart, so the values to log are already set.
        readProductExtras(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Logs "ocr_in_analysis" on the first start only, once per upload.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (analysisEventLogged) {
            return;
        }
        analysisEventLogged = true;
        HashMap<String, String> params = getCodecheckApp().getConnectionParams();
        // String.valueOf turns a null label or name into the text "null", while the brand is put
        // in as-is.
        params.put("ocr_prod_brand", productBrand);
        params.put("ocr_prod_label", String.valueOf(labelsAndCertificate));
        params.put("ocr_prod_name", String.valueOf(productName));
        getCodecheckApp().logEventWithMapAndConnection("ocr_in_analysis", params);
    }

    @Override
    protected void openScanActivity() {
        // This screen is not finished, so it stays below the scanner on the back stack. The
        // scanner enters with the slide_in_up animation.
        Intent i = new Intent(this, ScanActivity.class);
        startActivity(i);
        overridePendingTransition(R.animator.slide_in_up, R.animator.no_change);
    }
}
