/*
 * Shows the ingredients photo in a uCrop view for a free-form crop and saves the crop to a cache
 * file. It then passes that file's URI, with the product fields, to
 * EditRecognisedIngredientsActivity. Without an image URI, onCreate returns before the crop views
 * are bound, and onStart skips setupCrop by checking the same null value. Retaking sends the user
 * back to the camera for another ingredients photo.
 */
package info.codecheck.android.ocr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import info.codecheck.android.R;
import info.codecheck.android.ui.AnalyticsTracker;
import info.codecheck.android.ui.BaseActivity;

import java.io.File;

public class ShowIngredientsImageActivity extends BaseActivity {

    private String productEan;
    private String productName;
    private String productBrand;
    private String productIngredients;
    private String frontImageUri;

    private ImageView ingredientsImageView;
    private Button tryAgainButton;
    private Button validatePhotoButton;
    private String ingredientsImageUrl;

    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;
    private FrameLayout imagePlaceholder;
    private FrameLayout cropFrame;
    /**
     * sourceUri is the photo from the intent; outputUri is the cache file the crop is written to,
     * later replaced by the URI uCrop reports.
     */
    protected Uri sourceUri;
    private Uri outputUri;
    private DotLoadingIndicatorBlue loadingIndicator;

    private AnalyticsTracker tracker;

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

    /**
     * Swaps the placeholder for the crop frame, points the crop view at the source and output
     * files, and sets the validate handler. It runs from onCreate and again from every onStart, so
     * the image is reloaded each time the screen becomes visible, and each call replaces the
     * previous click listener.
     */
    private void setupCrop() {

        imagePlaceholder.setVisibility(View.GONE);
        cropFrame.setVisibility(View.VISIBLE);

        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A fixed file name in the app cache directory, so each crop overwrites the previous one.
        outputUri = Uri.fromFile(new File(getCacheDir(), "ingredients.jpg"));

        try {
            cropImageView.setImageUri(sourceUri, outputUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        validatePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent("ocr_img_2", getApplicationContext());
                app.logEvent("ocr_img_2");
                loadingIndicator.setVisibility(View.VISIBLE);
                loadingIndicator.startLoading();

                // 90 is the compression quality on a 0 to 100 scale in uCrop's default format; the
                // callback runs when the crop finishes, and the loading indicator shows until
                // then.
                cropImageView.cropAndSaveImage(UCropActivity.DEFAULT_COMPRESS_FORMAT, 90, new BitmapCropCallback() {
                    @Override
                    public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                        outputUri = resultUri;
                        loadingIndicator.stopLoading();
                        loadingIndicator.setVisibility(View.GONE);

                        // Cleared so the edit screen receives no earlier ingredients text, only
                        // the cropped image URI.
                        productIngredients = null;
                        Intent intent = new Intent(ShowIngredientsImageActivity.this, EditRecognisedIngredientsActivity.class);
                        writeExtras(intent);
                        intent.putExtra("PRODUCT_INGREDIENTS_IMAGE_URI", outputUri.toString());
                        startActivity(intent);
                    }

                    @Override
                    public void onCropFailure(Throwable t) {
                        t.printStackTrace();
                        loadingIndicator.stopLoading();
                        loadingIndicator.setVisibility(View.GONE);
                    }
                });
            }
        });

    }

    /**
     * Only load completion does anything: it fades the crop view to full opacity over 300 ms and
     * refreshes the options menu; rotate, scale and failure callbacks are ignored.
     */
    private TransformImageView.TransformImageListener cropListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onLoadComplete() {
            cropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onLoadFailure(Exception e) {
        }

        @Override
        public void onScale(float currentScale) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_ingredients_image);

        readExtras(getIntent());
        ingredientsImageView = findViewById(R.id.ingredients_image);
        tryAgainButton = findViewById(R.id.try_again_btn);
        validatePhotoButton = findViewById(R.id.validate_photo_btn);

        ingredientsImageUrl = getIntent().getStringExtra("PRODUCT_INGREDIENTS_IMAGE_URI");

        // Returning here leaves the crop views and the tracker unset, and the same null value
        // keeps onStart from calling setupCrop.
        if (ingredientsImageUrl == null) {
            return;
        }

        sourceUri = Uri.parse(ingredientsImageUrl);
        loadingIndicator = findViewById(R.id.loading_indicator);
        cropView = findViewById(R.id.ucrop);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();
        cropImageView.setTransformImageListener(cropListener);
        imagePlaceholder = findViewById(R.id.imagePlaceholder);
        cropFrame = findViewById(R.id.ucrop_frame);

        // Free-form mode lets the user resize the crop rectangle freely, and pass-through lets
        // touches outside it reach the image; the grid is hidden, rotation is off and pinch zoom
        // is on.
        overlayView.setFreestyleCropMode(OverlayView.FREESTYLE_CROP_MODE_ENABLE_WITH_PASS_THROUGH);
        overlayView.setShowCropGrid(false);
        cropImageView.setRotateEnabled(false);
        cropImageView.setScaleEnabled(true);
        setupCrop();

        tracker = AnalyticsTracker.getInstance();

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen before the camera opens, so a retake replaces it rather than
                // stacking on top of it.
                finish();
                Intent intent = new Intent(ShowIngredientsImageActivity.this, CameraActivity.class);
                writeExtras(intent);
                intent.putExtra("TAKE_FRONT_PHOTO", false);
                intent.putExtra("TAKE_INGREDIENTS_PHOTO", true);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Uses the same null check as onCreate's early return, because without an image URI the
        // crop views were never bound.
        if (ingredientsImageUrl != null) {
            setupCrop();
        }
    }
}
