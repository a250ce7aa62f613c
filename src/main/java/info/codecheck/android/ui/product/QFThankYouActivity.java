/*
 * Shows a thank-you screen after feedback has been sent. onCreate reads the product from the
 * "product_contents" extra and builds the same EAN_id key as the question screen. It then wires
 * three taps: the close icon and the whole layout only finish the screen, while the "rate more"
 * text logs an event and opens the next screen.
 */
package info.codecheck.android.ui.product;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.codecheck.android.R;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.FavoriteActivity;
import info.codecheck.android.ui.HistoryProductsActivity;
import info.codecheck.android.ui.ScanActivity;

import java.util.HashMap;

public class QFThankYouActivity extends BaseActivity {
    private LinearLayout thankYouLayout;
    private TextView thanksView, rateMoreView;
    private ImageView closeButton;
    private String productKey;
    /**
     * Null when the launching intent lacks the extra; the rate-more handler checks for this before
     * reading product fields.
     */
    private Product product;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private String buildProductKey(Product product) {

        // For example, EAN 4012345678901 and id 77 give "4012345678901_77"; called only with a
        // non-null product.
        return String.valueOf(product.ean).concat("_"+String.valueOf(product.id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qf_thank_you_activity);

        thankYouLayout = (LinearLayout) findViewById(R.id.thank_you_layout);
        closeButton = (ImageView) findViewById(R.id.close_green_btn);
        rateMoreView = (TextView) findViewById(R.id.rateMoreTv);
        thanksView = (TextView) findViewById(R.id.thanks);
        thanksView.setTypeface(null, Typeface.BOLD);

        // A missing product is tolerated here: productKey then stays null and no product fields
        // are logged.
        if (getIntent() != null) {
            product = new Product();
            Intent intent = getIntent();
            product = (Product) intent.getSerializableExtra("product_contents");
            if (product != null) {
                productKey = buildProductKey(product);
            }
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rateMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "qf_more_comments" event carries the connection parameters plus product id,
                // EAN and category fields when a product is known.
                HashMap<String, String> lmeDataQFthanksActivity = getCodecheckApp().getConnectionParams();

                if (product != null ) {
                    // "product_ean" receives the raw EAN here, not the combined ean_id key.
                    lmeDataQFthanksActivity.put("product_ean", String.valueOf(product.ean));
                    lmeDataQFthanksActivity.put("product_id", String.valueOf(product.id));
                    lmeDataQFthanksActivity.put("category_id", String.valueOf(product.categoryId));
                    lmeDataQFthanksActivity.put("category_name", String.valueOf(product.categoryName));
                }

                getCodecheckApp().logEventWithMapAndConnection("qf_more_comments", lmeDataQFthanksActivity);
                // This screen finishes before the next one starts.
                finish();

                // continue with favorites, then history, otherwise the scanner
                if (codecheckApp.getFavProductsCount() > 0) {
                    Intent intent = new Intent(QFThankYouActivity.this, FavoriteActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity outside an
                    // activity context and otherwise places the target according to its task
                    // affinity; all three targets use it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (codecheckApp.getLastViewedProductsCount() > 0) {
                    Intent intent = new Intent(QFThankYouActivity.this, HistoryProductsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(QFThankYouActivity.this, ScanActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        // A tap anywhere on the thank-you layout closes the screen, just like the close icon.
        thankYouLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
