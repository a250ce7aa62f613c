/*
 * Screen shown for a scanned code that has no product data. It reads the code from the productEAN
 * extra, shows it in an explanatory message, and offers three ways on: cancel, add the product
 * through a web capture page, or photograph it for analysis.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import info.codecheck.android.R;

public class UnknownProductActivity extends BaseActivity {
    /**
     * Scanned code from the productEAN intent extra, set in onCreate and used by the manual-add
     * handler and the message text.
     */
    String productEan;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unknown_product);
        productEan = getIntent().getStringExtra("productEAN");

        findViewById(R.id.cancelText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                codecheckApp.logEventWithLongParam("ocr", "aborted", "", 0L);
                finish();
                onBackPressed();
            }
        });

        // Manual adding is offered only when the app's country code is not US; for US the link is
        // hidden. Putting the literal first sends a null country code into the offering branch.
        if (!"US".equals(codecheckApp.getCountryCode())) {
            findViewById(R.id.addProductManuallyText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    codecheckApp.logEventWithLongParam("product", "create", productEan, 0L);

                    // The capture URL is built from the EAN parsed as a long, so the extra has to
                    // hold only decimal digits; the page opens in whatever app handles
                    // ACTION_VIEW.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(codecheckApp.getSession().getCaptureUrl(Long.parseLong(productEan))));
                    startActivity(i);

                    finish();
                }
            });
        } else {
            findViewById(R.id.addProductManuallyText).setVisibility(View.GONE);
        }

        findViewById(R.id.analyzeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Finishing before starting ProductPhotoActivity takes this screen off the back
                // stack, so going back from the photo screen skips it.
                finish();

                Intent i = new Intent(getActivity(), ProductPhotoActivity.class);
                startActivity(i);
            }
        });

        // The resource string is a format pattern whose placeholder receives the EAN.
        String extra = String.format((String) getResources().getText(R.string.unknown_product_no_information_extra), productEan);
        TextView extraTextView = findViewById(R.id.extraText);
        extraTextView.setText(extra);
    }

    /**
     * Returning false keeps any options menu from being shown for this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }


}
