/*
 * Previews the product front photo at the URI passed in the intent and lets the user retake or
 * accept it. onCreate reads the five product extras, and they pass unchanged to whichever screen
 * comes next, so the collected data travels along the OCR flow. Retaking reopens CameraActivity
 * for the front photo. Accepting opens CameraActivity for the ingredients photo when
 * TAKE_INGREDIENTS_PHOTO was set, and ProductNotFoundActivity otherwise. Both buttons finish this
 * screen first.
 */
package info.codecheck.android.ui.ocr;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import app.ui.FontManager;

import info.codecheck.android.R;
import info.codecheck.android.ui.BaseActivity;

import java.util.HashMap;

public class ShowFrontImageActivity extends BaseActivity {

    private String productEan;
    private String productName;
    private String productBrand;
    private String productIngredients;
    private String frontImageUri;

    /**
     * Whether an ingredients photo follows the front photo. It defaults to false and is forwarded
     * unchanged on retake.
     */
    private boolean takeIngredientsPhoto;
    private ImageView frontImageView;
    private Button tryAgainButton;
    private Button validatePhotoButton;
    private TextView frontImageTextView;

    private void readProductExtras(Intent i) {
        productEan =  i.getStringExtra("productEAN");
        productName = i.getStringExtra("PRODUCT_NAME");
        productBrand = i.getStringExtra("PRODUCT_BRAND");
        productIngredients = i.getStringExtra("PRODUCT_INGREDIENTS");
        frontImageUri = i.getStringExtra("PRODUCT_FRONT_IMAGE_URI");
    }

    /**
     * Writes the same five keys that readProductExtras reads, so the next screen can read them the
     * same way.
     */
    private void putProductExtras(Intent i) {
        i.putExtra("productEAN", productEan);
        i.putExtra("PRODUCT_NAME", productName);
        i.putExtra("PRODUCT_BRAND", productBrand);
        i.putExtra("PRODUCT_INGREDIENTS", productIngredients);
        i.putExtra("PRODUCT_FRONT_IMAGE_URI", frontImageUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_front_image);

        Intent i = getIntent();
        readProductExtras(i);
        takeIngredientsPhoto = i.getBooleanExtra("TAKE_INGREDIENTS_PHOTO", false);

        frontImageView = (ImageView) findViewById(R.id.front_image);
        tryAgainButton = (Button) findViewById(R.id.try_again_btn);
        validatePhotoButton = (Button) findViewById(R.id.validate_photo_btn);
        frontImageTextView = (TextView) findViewById(R.id.front_image_text);

        Uri uri = Uri.parse(frontImageUri);
        // Skips both memory and network caches, so the image is loaded anew rather than from a
        // cached copy stored under the same URI.
        Picasso.get()
                .load(frontImageUri)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE )
                .into(frontImageView);

        Typeface t =
                FontManager.Companion.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf",
                        this.getAssets());
        frontImageTextView.setTypeface(t, Typeface.BOLD);

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before starting the camera drops this preview from the back stack, so
                // going back from the camera does not return here.
                finish();
                Intent i = new Intent(ShowFrontImageActivity.this, CameraActivity.class);
                putProductExtras(i);
                i.putExtra("TAKE_FRONT_PHOTO", true);
                // Passes the ingredients flag through, so the flow after the retaken front photo
                // still knows whether to ask for ingredients.
                i.putExtra("TAKE_INGREDIENTS_PHOTO", takeIngredientsPhoto);
                startActivity(i);
            }
        });

        validatePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (takeIngredientsPhoto) {
                    // ocr_img_product is logged only on the path that continues to the ingredients
                    // photo.
                    HashMap<String, String> params = getCodecheckApp().getConnectionParams();
                    getCodecheckApp().logEventWithMapAndConnection("ocr_img_product", params);
                    Intent i = new Intent(ShowFrontImageActivity.this, CameraActivity.class);
                    putProductExtras(i);
                    // A false front flag and a true ingredients flag ask the camera for the
                    // ingredients shot next.
                    i.putExtra("TAKE_FRONT_PHOTO", false);
                    i.putExtra("TAKE_INGREDIENTS_PHOTO", true);
                    startActivity(i);
                } else {
                    // Without an ingredients step, the collected extras go straight to
                    // ProductNotFoundActivity.
                    Intent i = new Intent(ShowFrontImageActivity.this, ProductNotFoundActivity.class);
                    putProductExtras(i);
                    startActivity(i);
                }
            }
        });
    }
}
