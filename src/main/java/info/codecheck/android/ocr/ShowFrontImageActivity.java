/*
 * Shows the front photo from the intent URI and lets the user retake or accept it. The product
 * fields read by readExtras are passed on unchanged by writeExtras. The TAKE_INGREDIENTS_PHOTO
 * flag decides where accepting leads: to the camera for an ingredients photo, or to
 * ProductNotFoundActivity. Both buttons finish this screen before starting the next one, so it
 * does not stay in the back stack.
 */
package info.codecheck.android.ocr;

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

import info.codecheck.android.R;
import info.codecheck.android.ui.AnalyticsTracker;
import info.codecheck.android.ui.BaseActivity;
import app.ui.FontManager;

public class ShowFrontImageActivity extends BaseActivity {

    private String productEan;
    private String productName;
    private String productBrand;
    private String productIngredients;
    private String frontImageUri;
    private boolean takeIngredientsPhoto;
    private ImageView frontImageView;
    private Button tryAgainButton;
    private Button validatePhotoButton;
    private TextView frontImageText;
    private AnalyticsTracker tracker;

    /**
     * readExtras and writeExtras carry the same five keys, so a new product field has to be added
     * to both or it is lost at the next screen.
     */
    private void readExtras(Intent i) {
        productEan = i.getStringExtra("productEAN");
        productName = i.getStringExtra("PRODUCT_NAME");
        productBrand = i.getStringExtra("PRODUCT_BRAND");
        productIngredients = i.getStringExtra("PRODUCT_INGREDIENTS");
        frontImageUri = i.getStringExtra("PRODUCT_FRONT_IMAGE_URI");
    }

    private void writeExtras(Intent i) {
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

        readExtras(getIntent());
        // Defaults to false, so without the flag, accepting the photo goes straight to
        // ProductNotFoundActivity.
        takeIngredientsPhoto = getIntent().getBooleanExtra("TAKE_INGREDIENTS_PHOTO", false);
        frontImageView = findViewById(R.id.front_image);
        tryAgainButton = findViewById(R.id.try_again_btn);
        validatePhotoButton = findViewById(R.id.validate_photo_btn);
        frontImageText = findViewById(R.id.front_image_text);
        tracker = AnalyticsTracker.getInstance();

        Uri.parse(frontImageUri);
        // With memory and network caching both disabled, the image is always read fresh from the
        // URI rather than from a cache.
        Picasso.with(getApplicationContext()).load(this.frontImageUri).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(frontImageView);

        // Setting fonts through font cache
        Typeface custom_font = FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets());
        frontImageText.setTypeface(custom_font, Typeface.BOLD);

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only marks the activity to close, so the rest of this handler still runs
                // and starts the camera.
                finish();
                Intent intent = new Intent(ShowFrontImageActivity.this, CameraActivity.class);
                writeExtras(intent);
                // Asks the camera for the front photo again and passes the ingredients flag
                // unchanged, so the same path continues after the retake.
                intent.putExtra("TAKE_FRONT_PHOTO", true);
                intent.putExtra("TAKE_INGREDIENTS_PHOTO", takeIngredientsPhoto);
                startActivity(intent);
            }
        });

        validatePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (takeIngredientsPhoto) {
                    // The "ocr_img_1" event is logged only when the flow goes on to the
                    // ingredients photo.
                    tracker.trackEvent("ocr_img_1", getApplicationContext());
                    app.logEvent("ocr_img_1");
                    Intent intent = new Intent(ShowFrontImageActivity.this, CameraActivity.class);
                    writeExtras(intent);
                    intent.putExtra("TAKE_FRONT_PHOTO", false);
                    intent.putExtra("TAKE_INGREDIENTS_PHOTO", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ShowFrontImageActivity.this, ProductNotFoundActivity.class);
                    writeExtras(intent);
                    startActivity(intent);
                }
            }
        });


    }
}
