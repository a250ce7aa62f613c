/*
 * Shows the ingredients photo passed in by URI inside a uCrop crop view so the user can frame the
 * ingredients before recognition. The product extras are read from the starting intent and copied
 * onto whichever intent leaves this screen. "Try again" goes back to the camera for another
 * ingredients photo. "Validate" crops and saves the framed area, then opens the ingredients
 * editing screen with the cropped file's URI. setupCropImage needs the views bound in onCreate, so
 * it is skipped whenever no image URI arrived.
 */
package info.codecheck.android.ui.ocr;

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
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import info.codecheck.android.R;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.view.DotsLoadingIndicator;

import java.io.File;
import java.util.HashMap;

import com.yalantis.ucrop.callback.BitmapCropCallback;

public class ShowIngredientsImageActivity extends BaseActivity {

    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;
    private FrameLayout imagePlaceholder;
    private FrameLayout cropFrame;

    /**
     * Parsed from the incoming PRODUCT_INGREDIENTS_IMAGE_URI extra and loaded into the crop view
     * as the image to crop.
     */
    protected Uri sourceImageUri;
    /**
     * Starts as the cache file the crop is written to, then is replaced by the URI the crop
     * callback reports.
     */
    private Uri croppedImageUri;

    private String productEan;
    private String productName;
    private String productBrand;
    private String productIngredients;
    private String productFrontImageUri;

    private Button tryAgainButton, validatePhotoButton;
    private String ingredientsImageUri;
    private ImageView ingredientsImageView;
    private DotsLoadingIndicator loadingIndicator;

    /**
     * The keys here must match those in writeProductExtras, so the product details pass unchanged
     * through this screen.
     */
    private void readProductExtras(Intent intent) {
        productEan = intent.getStringExtra("productEAN");
        productName = intent.getStringExtra("PRODUCT_NAME");
        productBrand = intent.getStringExtra("PRODUCT_BRAND");
        productIngredients = intent.getStringExtra("PRODUCT_INGREDIENTS");
        productFrontImageUri = intent.getStringExtra("PRODUCT_FRONT_IMAGE_URI");
    }

    private void writeProductExtras(Intent intent) {
        intent.putExtra("productEAN", productEan);
        intent.putExtra("PRODUCT_NAME", productName);
        intent.putExtra("PRODUCT_BRAND", productBrand);
        intent.putExtra("PRODUCT_INGREDIENTS", productIngredients);
        intent.putExtra("PRODUCT_FRONT_IMAGE_URI", productFrontImageUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_ingredients_image);
        readProductExtras(getIntent());
        ingredientsImageView = findViewById(R.id.ingredients_image);
        tryAgainButton = findViewById(R.id.try_again_btn);
        validatePhotoButton = findViewById(R.id.validate_photo_btn);
        ingredientsImageUri = getIntent().getStringExtra("PRODUCT_INGREDIENTS_IMAGE_URI");
        // Without an image the crop views are never bound; onStart checks the same condition so
        // setupCropImage never touches null views.
        if (ingredientsImageUri == null) return;
        sourceImageUri = Uri.parse(ingredientsImageUri);
        loadingIndicator = findViewById(R.id.loading_indicator);
        cropView = findViewById(R.id.ucrop);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();
        cropImageView.setTransformImageListener(transformListener);
        imagePlaceholder = findViewById(R.id.imagePlaceholder);
        cropFrame = findViewById(R.id.ucrop_frame);

        overlayView.setFreestyleCropMode(2);
        overlayView.setShowCropGrid(false);
        cropImageView.setRotateEnabled(false);
        cropImageView.setScaleEnabled(true);

        setupCropImage();

        // Finishes this screen and reopens the camera with the same product, asking for the
        // ingredients photo and not the front photo.
        tryAgainButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        Intent i = new Intent(ShowIngredientsImageActivity.this, CameraActivity.class);
                        writeProductExtras(i);
                        i.putExtra("TAKE_FRONT_PHOTO", false);
                        i.putExtra("TAKE_INGREDIENTS_PHOTO", true);
                        startActivity(i);
                    }
                });
    }

    /**
     * Built in a field initializer, so it already exists when onCreate registers it on the crop
     * image view.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onLoadComplete() {
            // Fades the crop view to full opacity over 300 ms once the image has loaded.
            cropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onRotate(float value) {
        }

        @Override
        public void onLoadFailure(Exception e) {
        }

        @Override
        public void onScale(float value) {
        }
    };

    /**
     * Runs from onCreate and again on every onStart, so each run reloads the source image and
     * replaces the validate click listener.
     */
    private void setupCropImage() {
        imagePlaceholder.setVisibility(View.GONE);
        cropFrame.setVisibility(View.VISIBLE);

        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The output goes to a fixed file in the app cache, so each crop overwrites the previous
        // one.
        croppedImageUri = Uri.fromFile(new File(getCacheDir(), "ingredients.jpg"));
        try {
            cropImageView.setImageUri(sourceImageUri, croppedImageUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        validatePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = getCodecheckApp().getConnectionParams();
                getCodecheckApp().logEventWithMapAndConnection("ocr_img_ingredient", map);

                loadingIndicator.setVisibility(View.VISIBLE);
                loadingIndicator.startAnimation();

                // Writes the framed area in uCrop's default format at quality 90 of 100; the
                // callback returns on success or failure.
                cropImageView.cropAndSaveImage(
                        UCropActivity.DEFAULT_COMPRESS_FORMAT, 90, new BitmapCropCallback() {
                            @Override
                            public void onBitmapCropped(final Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                                croppedImageUri = resultUri;
                                loadingIndicator.stopAnimation();
                                loadingIndicator.setVisibility(View.GONE);
                                // Cleared before the extras are copied, so the edit screen gets no
                                // ingredients text from before and works from the new crop.
                                productIngredients = null;

                                Intent i = new Intent(ShowIngredientsImageActivity.this, EditRecognisedIngredientsActivity.class);
                                writeProductExtras(i);
                                i.putExtra("PRODUCT_INGREDIENTS_IMAGE_URI", croppedImageUri.toString());
                                startActivity(i);
                            }

                            @Override
                            public void onCropFailure(Throwable t) {
                                // On failure only the loading indicator is hidden, leaving the
                                // user on this screen to try again.
                                t.printStackTrace();
                                loadingIndicator.stopAnimation();
                                loadingIndicator.setVisibility(View.GONE);
                            }
                        });
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The same guard as in onCreate: without an image URI the crop views were never looked up.
        if (ingredientsImageUri == null) return;
        setupCropImage();
    }

}
