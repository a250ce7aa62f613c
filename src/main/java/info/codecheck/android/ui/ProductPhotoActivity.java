/*
 * Runs a two-step photo capture for OCR: first the ingredients, then the product front. Once the
 * permission check passes, the camera is opened and shown through a CameraPreview. takePhoto
 * autofocuses and captures, and onPictureTaken writes the JPEG to a private temp file for the
 * current variant and shows the verify screen. OK hands the file to OcrUploadTask. A second
 * background runnable waits for the task's result and stores the parsed id in the
 * CodecheckService. Submitting the ingredients photo switches variant to FrontPhoto and returns to
 * the live preview. Submitting the front photo finishes this screen and opens
 * ProductDecodeActivity. The busy and dialogPending flags keep the permission request and help
 * dialog from overlapping.
 */
package info.codecheck.android.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.callback.BitmapLoadCallback;
import com.yalantis.ucrop.model.ExifInfo;
import com.yalantis.ucrop.task.BitmapLoadTask;
import com.yalantis.ucrop.util.BitmapLoadUtils;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.ui.util.PermissionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * onPictureTaken receives the JPEG bytes from the takePicture calls in takePhoto.
 */
public class ProductPhotoActivity extends BaseActivity implements Camera.PictureCallback {

    /**
     * Receives the photo ids once the uploads finish.
     */
    private CodecheckService ocrModel;
    /**
     * Null whenever no camera is held; requestCameraIfReady opens one only while this is null, and
     * pause, stop and destroy release it.
     */
    private Camera camera;
    /**
     * Created in openCamera for the current camera; showPreview dereferences it and the camera, so
     * it needs openCamera to have run.
     */
    private CameraPreview preview;
    private TextView infoText;
    private FrameLayout imagePlaceholder, cropFrame;
    private ImageView okImage, cancelImage, takePictureImage, torchImage, infoImage;
    /**
     * Which photo is being taken; starts as IngredientsPhoto and becomes FrontPhoto after the
     * ingredients are submitted. It selects the temp file, texts, JPEG quality and the id setter.
     */
    private Variant variant;
    /**
     * Records a help request made while busy; openCamera shows the dialog once the camera is
     * ready.
     */
    private boolean dialogPending = false;
    /**
     * One flag shared by every OcrUploadTask; it is the retry loop condition, set by the failure
     * dialog's buttons.
     */
    private boolean retryUpload = true;
    /**
     * True while a permission request is in flight; blocks a second camera request and defers the
     * help dialog.
     */
    private boolean busy = false;
    // New cropping view
    private GestureCropImageView cropImage;
    private UCropView cropView;
    private OverlayView overlay;
    /**
     * Holds the once-only help flags read in showHelpIfNeeded.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The ingredients photo always comes first.
        variant = Variant.IngredientsPhoto;
        ocrModel = new CodecheckService(codecheckApp.getSession());

        setContentView(R.layout.activity_product_photo);

        // Close button
        final TextView cancelText = (TextView) findViewById(R.id.cancelText);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codecheckApp.logEventWithLongParam("ocr", "aborted", "", 0l);
                // Go out of the product-photo window
                finish();
                onBackPressed();
            }
        });
        // Description text of the view
        infoText = (TextView) findViewById(R.id.infoText);

        infoText.setText(R.string.product_photo_title_ingredients_photo);

        imagePlaceholder = (FrameLayout) findViewById(R.id.imagePlaceholder);

        cropFrame = (FrameLayout) findViewById(R.id.ucrop_frame);

        takePictureImage = (ImageView) findViewById(R.id.takePictureImage);
        takePictureImage.setVisibility(View.VISIBLE);
        takePictureImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        okImage = (ImageView) findViewById(R.id.okImage);
        // OK and cancel stay hidden until a photo is captured; showVerifyPhoto reveals them.
        okImage.setVisibility(View.GONE);
        okImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPhoto();
            }
        });
        cancelImage = (ImageView) findViewById(R.id.cancelImage);
        cancelImage.setVisibility(View.GONE);
        cancelImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Discards the capture and returns to the live preview with the same variant; the
                // next capture overwrites the temp file.
                resetPreview();
            }
        });

        infoImage = (ImageView) findViewById(R.id.infoImage);
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog();
            }
        });

        torchImage = (ImageView) findViewById(R.id.torchImage);
        torchImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTorch();
            }
        });

        // Init the cropping view
        cropView = (UCropView) findViewById(R.id.ucrop);
        cropImage = cropView.getCropImageView();
        overlay = cropView.getOverlayView();
        cropImage.setTransformImageListener(transformListener);
        overlay.setFreestyleCropMode(1);
        overlay.setShowCropGrid(false);

        cropImage.setRotateEnabled(true);
        cropImage.setScaleEnabled(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause means the camera is reopened by requestCameraIfReady from onStart and
        // onResume.
        releaseCamera();
    }

    private void resetPreview() {
        showPreview();
    }

    /**
     * Shows help once per variant: the flag defaults to true, is set false here and then
     * short-circuits later calls. Example: the first resume with IngredientsPhoto clears
     * showIngredientsHelp and shows help; after the ingredients are submitted, the FrontPhoto
     * branch checks showPhotoHelp instead.
     */
    private void showHelpIfNeeded() {
        switch (variant) {
            case FrontPhoto:
                if (!prefs.getBoolean("showPhotoHelp", true)) {
                    return;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("showPhotoHelp", false);
                editor.apply();
                break;

            case IngredientsPhoto:
                if (!prefs.getBoolean("showIngredientsHelp", true)) {
                    return;
                }
                editor = prefs.edit();
                editor.putBoolean("showIngredientsHelp", false);
                editor.apply();
                break;
        }

        // show help dialog after a delay of 1 second
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showInfoDialog();
            }
        }, 1000L);
    }

    private File currentTempFile() {
        return tempFileFor(variant);
    }

    /**
     * Names the file after the variant code: FrontPhoto gives 1temp.jpg and IngredientsPhoto gives
     * 2temp.jpg, both in the app's private files directory, so the two photos never overwrite each
     * other.
     */
    private File tempFileFor(Variant variant) {
        File outputDir = getFilesDir();
        File outputFile = new File(outputDir, variant.value() + "temp.jpg");
        return outputFile;
    }

    /**
     * While busy the request is only remembered; openCamera shows it later.
     */
    private void showInfoDialog() {
        if (busy) {
            dialogPending = true;
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        final HelpDialogFragment newFragment = HelpDialogFragment.newInstance(variant);
        newFragment.show(ft, "dialog");
    }

    private void submitPhoto() {
        final File file = currentTempFile();


        switch (variant) {
            case FrontPhoto:
                // The upload runs on the thread pool, and the following runnable blocks on get()
                // to collect its result.
                final OcrUploadTask task1 = new OcrUploadTask();
                task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Long ocrId = null;
                        try {
                            // If the upload was cancelled, get() returns null and parseLong
                            // throws; the catch swallows it, so no id is stored.
                            ocrId = Long.parseLong(task1.get());
                            ocrModel.setFrontPhotoId(ocrId);
                        } catch (Exception e) {
                        }
                    }
                });

                // The screen moves on immediately, while the upload and the id assignment continue
                // in the background.
                codecheckApp.logEventWithLongParam("ocr", "image2", "", 0l);
                // Go to decoding
                finish();
                startActivity(new Intent(getActivity(), ProductDecodeActivity.class));
                break;

            case IngredientsPhoto:

                final OcrUploadTask task2 = new OcrUploadTask();
                // isCropFlow returns false, so the captured file is uploaded directly.
                if (isCropFlow()) {
                    // Crop, then upload the cropped file
                    cropImage.cropAndSaveImage(UCropActivity.DEFAULT_COMPRESS_FORMAT, 90, new BitmapCropCallback() {
                        @Override
                        public void onBitmapCropped(Uri resultUri, int imageWidth, int imageHeight, int offsetX, int offsetY) {
                            File f = new File(resultUri.getPath());
                            task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, f);
                        }

                        @Override
                        public void onCropFailure(Throwable t) {
                        }
                    });
                } else {
                    // No cropping, upload the captured image
                    task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                }
                // The id goes to the cropped or the plain ingredients setter, matching the branch
                // that started the upload.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Long ocrId = null;
                        try {
                            ocrId = Long.parseLong(task2.get());
                            if (isCropFlow()) {
                                ocrModel.setCroppedIngredientsPhotoId(ocrId);
                            } else {
                                ocrModel.setIngredientsPhotoId(ocrId);
                            }
                        } catch (Exception e) {
                        }
                    }
                });


                codecheckApp.logEventWithLongParam("ocr", "image1", "", 0l);
                // Go for next capture
                variant = Variant.FrontPhoto;
                showPreview();
                showHelpIfNeeded();
                break;
        }
    }

    /**
     * Called from both onStart and onResume; the camera and busy checks stop a second open or a
     * second permission request. When permission is already granted the camera opens at once and
     * busy is cleared. Otherwise busy stays true until onRequestPermissionsResult with request
     * code 1.
     */
    private void requestCameraIfReady() {
        if (camera != null || busy) {
            return;
        }
        busy = true;

        if (PermissionHelper.checkPermissions(this, 1,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)) {
            openCamera();
            busy = false;
        }
    }

    private void openCamera() {
        // Camera.open() without an argument opens the first back-facing camera.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Some devices reject continuous-picture focus; a rejected setParameters is ignored and
        // the camera keeps its defaults.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        // Try to set parameters; if this fails, ignore
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
        }

        // The new preview replaces whatever the placeholder held, such as an earlier verify image.
        preview = new CameraPreview(this, camera);

        imagePlaceholder.removeAllViews();
        imagePlaceholder.addView(preview);

        // Shows the help dialog deferred by showInfoDialog while busy.
        if (dialogPending) {
            dialogPending = false;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            final HelpDialogFragment newFragment = HelpDialogFragment.newInstance(variant);
            newFragment.show(ft, "dialog");
        }
    }

    /**
     * Safe to call repeatedly; pause, stop and destroy all call it.
     */
    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        camera.release();
        camera = null;
    }

    private boolean isCropFlow() {
        return false;
    }

    /**
     * Swaps the preview area for the crop frame, taking the variant's temp file as the source and
     * writing crop_temp.jpg to the public pictures directory.
     */
    private void showCropScreen() {
        imagePlaceholder.setVisibility(View.GONE);
        cropFrame.setVisibility(View.VISIBLE);
        // Configure image source and target
        File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        Uri sourceUri = Uri.fromFile(currentTempFile());
        Uri destinationUri = Uri.fromFile(new File(outputDir, "crop_temp.jpg"));

        try {
            cropImage.setImageUri(sourceUri, destinationUri);
        } catch (Exception e) {
        }
    }

    /**
     * Reached from onPictureTaken. Outside the crop flow it loads the temp file into a fresh
     * ImageView, then swaps the capture and torch buttons for OK and cancel.
     */
    @TargetApi(16)
    private void showVerifyPhoto() {
        switch (variant) {
            case FrontPhoto:
                infoText.setText(R.string.product_photo_title_verify_front_photo);
                break;

            case IngredientsPhoto:
                infoText.setText(R.string.product_photo_title_verify_ingredients_photo);
                break;
        }


        if (isCropFlow() && Variant.IngredientsPhoto.equals(variant)) {

            showCropScreen();

        } else {
            // Maximum bitmap size for loading the preview
            final int maxBitmapSize = BitmapLoadUtils.calculateMaxBitmapSize(this);
            // Asynchronously load the captured image
            final long startTime = System.currentTimeMillis();
            final ImageView cropPreview = new ImageView(this);
            // Hide it
            cropPreview.setAlpha(0f);
            cropPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imagePlaceholder.removeAllViews();
            imagePlaceholder.addView(cropPreview);
            BitmapLoadTask imageLoader = new BitmapLoadTask(ProductPhotoActivity.this, Uri.fromFile(currentTempFile()), null, maxBitmapSize, maxBitmapSize, new BitmapLoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, ExifInfo exifInfo, String imagePath, String imageOutputPath) {
                    String msg = "Loaded for " + (System.currentTimeMillis() - startTime) + " millis";
                    cropPreview.setImageBitmap(bitmap);
                    cropPreview.animate().alpha(1f).setDuration(200).start();

                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });
            imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        cancelImage.setVisibility(View.VISIBLE);
        okImage.setVisibility(View.VISIBLE);

        // Below API 16 the buttons are hidden without animation; OK and cancel were already made
        // visible above.
        if (Build.VERSION.SDK_INT < 16) {
            takePictureImage.setVisibility(View.GONE);
            torchImage.setVisibility(View.GONE);
            return;
        }

        // OK and cancel start transparent so they fade in. The capture and torch buttons fade out
        // and become GONE at the end, so they take no taps.
        cancelImage.setAlpha(0f);
        okImage.setAlpha(0f);
        torchImage.setAlpha(0f);
        takePictureImage
                .animate()
                .alpha(0)
                .setDuration(500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        takePictureImage.setVisibility(View.GONE);
                    }
                })
                .start();
        torchImage
                .animate()
                .alpha(0)
                .setDuration(500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        torchImage.setVisibility(View.GONE);
                    }
                })
                .start();
        okImage
                .animate()
                .alpha(1)
                .setDuration(500)
                .start();
        cancelImage
                .animate()
                .alpha(1)
                .setDuration(500)
                .start();
    }

    /**
     * Returns to the live camera view for the current variant; front photos use JPEG quality 70
     * and ingredients 90. The torch icon is matched to the camera's current flash mode.
     */
    @TargetApi(16)
    private void showPreview() {
        switch (variant) {
            case FrontPhoto:
                infoText.setText(R.string.product_photo_title_front_photo);
                preview.setJpegQuality(70);
                break;

            case IngredientsPhoto:
                infoText.setText(R.string.product_photo_title_ingredients_photo);
                preview.setJpegQuality(90);
                break;
        }
        imagePlaceholder.setVisibility(View.VISIBLE);
        cropFrame.setVisibility(View.GONE);
        imagePlaceholder.removeAllViews();
        imagePlaceholder.addView(preview);

        takePictureImage.setVisibility(View.VISIBLE);
        String flashMode = camera.getParameters().getFlashMode();

        if ("torch".equals(flashMode)) {
            torchImage.setImageResource(R.drawable.torch_on);
        } else {
            torchImage.setImageResource(R.drawable.torch_off);
        }
        torchImage.setVisibility(View.VISIBLE);

        // Below API 16 OK and cancel are hidden at once and nothing is animated.
        if (Build.VERSION.SDK_INT < 16) {
            okImage.setVisibility(View.GONE);
            cancelImage.setVisibility(View.GONE);
            return;
        }
        takePictureImage.setAlpha(0f);
        takePictureImage
                .animate()
                .alpha(1)
                .setDuration(500)
                .start();
        torchImage
                .animate()
                .alpha(1)
                .setDuration(500)
                .start();

        // Fades out, then becomes GONE, so a hidden OK cannot submit.
        okImage.animate().alpha(0)
                .setDuration(500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        okImage.setVisibility(View.GONE);
                    }
                })
                .start();
        cancelImage
                .animate()
                .alpha(0)
                .setDuration(500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        cancelImage.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Autofocuses and then captures; the focus result is ignored. If autoFocus itself throws, the
     * picture is taken without focusing. Each failed takePicture shows an error dialog on the UI
     * thread. A successful capture arrives in onPictureTaken.
     */
    private void takePhoto() {
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    try {
                        camera.takePicture(null, null, ProductPhotoActivity.this);
                    } catch (RuntimeException ex) {
                        final String message = getResources().getString(R.string.product_photo_errot_take_picture);
                        ProductPhotoActivity.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ProductPhotoActivity.getCurrentActivity());
                                builder.setMessage(message);
                                builder.setNeutralButton(R.string.title_cancel_btn, null);
                                builder.create().show();
                            }
                        });
                    }
                }
            });
        } catch (RuntimeException e) {
            try {
                camera.takePicture(null, null, this);
            } catch (RuntimeException ex) {
                final String message = getResources().getString(R.string.product_photo_errot_take_picture);
                ProductPhotoActivity.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProductPhotoActivity.getCurrentActivity());
                        builder.setMessage(message);
                        builder.setNeutralButton(R.string.title_cancel_btn, null);
                        builder.create().show();
                    }
                });
            }
        }
    }

    /**
     * Flips between torch and off. The icon is updated before setParameters applies the mode.
     */
    private void toggleTorch() {
        Camera.Parameters parameters = camera.getParameters();
        // A camera without a torch rejects the mode, so the button does nothing there.
        if (parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains("torch")) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if ("torch".equals(flashMode)) {
            parameters.setFlashMode("off");
            torchImage.setImageResource(R.drawable.torch_off);
        } else {
            parameters.setFlashMode("torch");
            torchImage.setImageResource(R.drawable.torch_on);
        }
        camera.setParameters(parameters);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Writes the bytes to the current variant's temp file. Write errors are swallowed and the
        // verify screen is still shown.
        File pictureFile = currentTempFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            fos.write(data, 0, data.length);
            fos.flush();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        showVerifyPhoto();
    }

    /**
     * Request code 1 matches the one passed in requestCameraIfReady. Empty result arrays, which
     * mean the request was cancelled, close the screen just like a denial. The camera permission
     * decides; the photos are private files, which need no storage permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    finish();
                }

                // Allow opening the camera again
                busy = false;

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both onStart and onResume call this; the guard inside keeps the second call from doing
        // anything while a camera is held or a request is pending.
        requestCameraIfReady();
        showHelpIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
        requestCameraIfReady();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseCamera();
    }

    /**
     * Only onLoadComplete acts: it fades the crop view in over 300 ms and refreshes the options
     * menu.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float value) {

        }

        @Override
        public void onLoadComplete() {
            cropView.animate().alpha(1).setDuration(300).
                    setInterpolator(new AccelerateInterpolator());
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onLoadFailure(Exception e) {

        }

        @Override
        public void onScale(float value) {

        }
    };

    /**
     * Uploads one file and returns the service's result string, which the caller parses as a
     * numeric id. On any exception it shows a Retry/Cancel dialog and blocks. Cancel ends the
     * loop, and the task then returns null.
     */
    class OcrUploadTask extends AsyncTask<File, Void, String> {

        @Override
        protected String doInBackground(File[] objects) {
            // Resets the shared flag so an earlier cancelled upload does not stop this one.
            retryUpload = true;

            while (retryUpload) {
                try {
                    return ocrModel.uploadImage(objects[0]);
                } catch (Exception e) {

                    // A fresh lock per failure, so this dialog wakes only this wait.
                    final Object lock2 = new Object();
                    // Show an alert dialog because of error, user can either retry or cancel
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                            builder.setMessage(R.string.ocr_alert_image_fail);
                            builder.setPositiveButton(R.string.ocr_alert_button_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    retryUpload = true;
                                    synchronized (lock2) {
                                        lock2.notifyAll();
                                    }
                                }
                            });

                            builder.setNegativeButton(R.string.ocr_alert_button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel closes the current screen before ending the loop.
                                    getCurrentActivity().finish();
                                    getCurrentActivity().onBackPressed();
                                    retryUpload = false;
                                    synchronized (lock2) {
                                        lock2.notifyAll();
                                    }
                                }
                            });

                            AlertDialog alert = builder.create();
                            try {
                                alert.show();
                            } catch (WindowManager.BadTokenException bte) {
                                // The dialog window can't be created, so no button can answer:
                                // the upload ends as after Cancel.
                                retryUpload = false;
                                synchronized (lock2) {
                                    lock2.notifyAll();
                                }
                            }

                        }
                    });

                    // An interrupt also ends the wait. retryUpload is then still true, so the
                    // upload is tried again. An upload already ended by a dialog that could not
                    // be shown does not wait.
                    synchronized (lock2) {
                        try {
                            if (retryUpload) lock2.wait();
                        } catch (InterruptedException e2) {
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * The codes name the temp files and choose the help content. fromValue maps a code back to its
     * constant; for example, fromValue(2) gives IngredientsPhoto and fromValue(3) gives null.
     */
    public static enum Variant {
        FrontPhoto(1),
        IngredientsPhoto(2);

        private int code;

        private Variant(int code) {
            this.code = code;
        }

        public static Variant fromValue(int code) {
            for (Variant var: Variant.values()) {
                if (code == var.value()) {
                    return var;
                }
            }
            return null;
        }

        public int value() {
            return code;
        }
    }

}
