package info.codecheck.android.ui.ocr;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import info.codecheck.android.R;
import info.codecheck.android.ui.BaseActivity;

import java.io.File;

/**
 * Photo step of the unknown-product flow. Takes one photo with the device's camera app: the front
 * photo when TAKE_FRONT_PHOTO is set, otherwise the ingredients photo when TAKE_INGREDIENTS_PHOTO
 * is set. A front photo continues to ShowFrontImageActivity, which gets TAKE_INGREDIENTS_PHOTO
 * passed on; an ingredients photo continues to ShowIngredientsImageActivity. Cancelling the camera
 * closes this screen.
 */
public class CameraActivity extends BaseActivity {

    private static final int TAKE_PHOTO_REQUEST = 1;

    private boolean takeFrontPhoto;
    private boolean takeIngredientsPhoto;
    /**
     * File the camera app writes the photo into. Kept in the saved state, since this activity can
     * be recreated while the camera app is in front.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        takeFrontPhoto = i.getBooleanExtra("TAKE_FRONT_PHOTO", false);
        takeIngredientsPhoto = i.getBooleanExtra("TAKE_INGREDIENTS_PHOTO", false);

        if (!takeFrontPhoto && !takeIngredientsPhoto) {
            finish();
            return;
        }

        if (savedInstanceState != null && savedInstanceState.getString("PHOTO_FILE") != null) {
            // The camera app was started before; its result arrives in onActivityResult.
            photoFile = new File(savedInstanceState.getString("PHOTO_FILE"));
            return;
        }

        // One file per photo kind, so a retake replaces the earlier photo.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getCacheDir();
        }
        photoFile = new File(dir, takeFrontPhoto ? "ocr_front.jpg" : "ocr_ingredients.jpg");

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(camera, TAKE_PHOTO_REQUEST);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.ocr_camera_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("PHOTO_FILE", photoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PHOTO_REQUEST) {
            return;
        }
        if (resultCode == RESULT_OK) {
            String photoUri = Uri.fromFile(photoFile).toString();
            // The product extras and TAKE_INGREDIENTS_PHOTO travel on unchanged.
            Intent next = new Intent(this, takeFrontPhoto ? ShowFrontImageActivity.class : ShowIngredientsImageActivity.class);
            next.putExtras(getIntent());
            next.putExtra(takeFrontPhoto ? "PRODUCT_FRONT_IMAGE_URI" : "PRODUCT_INGREDIENTS_IMAGE_URI", photoUri);
            startActivity(next);
        }
        finish();
    }
}
