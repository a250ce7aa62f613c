/*
 * Takes an unknown product from the form through the photo screens to the upload, then checks the
 * upload body and how the app handles each answer from the OCR host: success, a conflict, a
 * rejected upload, a stale login retried once, and no network. Each test logs in and clears the
 * request log first, so ocrAnswers sees only that test's OCR requests. takePhoto plays the camera
 * app by writing into the Uri it was handed, and after starts whatever the previous screen
 * launched.
 */
package info.codecheck.android.ui.ocr;

import static info.codecheck.android.ui.ocr.OcrFormTest.dialogMessage;
import static info.codecheck.android.ui.ocr.OcrFormTest.formIntent;
import static info.codecheck.android.ui.ocr.OcrFormTest.formWithPhoto;
import static info.codecheck.android.ui.ocr.OcrFormTest.start;
import static info.codecheck.android.ui.ocr.OcrFormTest.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import info.codecheck.android.CodecheckApplication;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.ScanActivity;
import info.codecheck.android.ui.product.ProductActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.BackendStub;

/** Submitting an unknown product: the photo steps, the upload to the OCR host and its answers, the product it makes. */
public class OcrSubmissionTest extends info.codecheck.android.AppTest {

    @Before
    public void logIn() throws Exception {
        OcrFormTest.logInAsTheScannerDoes();
        backend.clearRequests();
        // Robolectric gives each test new app folders; FileProvider keeps the folders it saw first in a static cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The camera app's part: it writes a picture to the Uri it was handed and returns RESULT_OK. */
    private static Activity takePhoto(Activity camera) throws Exception {
        // The screen must have asked for an image capture; a 64-pixel picture is written to the
        // output Uri through the content resolver and RESULT_OK comes back with no data before the
        // next screen is started.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = camera.getContentResolver().openOutputStream(out)) {
            writePicture(o, 64);
        }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return after(camera);
    }

    /** The next screen the given one started, started without waiting for the network. */
    private static Activity after(Activity from) throws Exception {
        // Throws if the screen started nothing, since start reads the intent's component.
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Name and brand typed, then Save, and the answer awaited. */
    private static void save(Activity form, String name, String brand) throws Exception {
        ((EditText) form.findViewById(R.id.add_product_name_edit_text)).setText(name);
        ((EditText) form.findViewById(R.id.add_product_brand_edit_text)).setText(brand);
        form.findViewById(R.id.save_btn).performClick();
        settle();
    }

    private static File photoOf(Activity form) {
        // The front photo file, taken from the Uri string the form was started with; tests check
        // whether it still exists after the host answers.
        return new File(Uri.parse(form.getIntent().getStringExtra("PRODUCT_FRONT_IMAGE_URI")).getPath());
    }

    private static List<Integer> ocrAnswers() {
        List<Integer> out = new ArrayList<>();
        // Statuses, in request order, of the requests to the OCR API path only.
        for (BackendStub.Received r : backend.requests()) if (r.path.startsWith("/api/v1/ocr/")) out.add(r.status);
        return out;
    }

    @Test
    public void aFoodProductGoesFromTheFormThroughThePhotosToTheOcrHost() throws Exception {
        Activity form = start(formIntent("food", 4099999000017L));
        // The empty photo slot opens the camera step; the front photo and then the ingredients
        // photo are taken and confirmed, and the two ingredients typed on the edit screen come
        // back to the form.
        form.findViewById(R.id.no_photo_container).performClick();
        Activity front = takePhoto(after(form));
        assertTrue(front instanceof ShowFrontImageActivity);
        front.findViewById(R.id.validate_photo_btn).performClick();
        Activity crop = takePhoto(after(front));
        assertTrue(crop instanceof ShowIngredientsImageActivity);
        crop.findViewById(R.id.validate_photo_btn).performClick();
        Activity edit = after(crop);
        for (String s : new String[] {"Sugar", "Cocoa butter"}) {
            edit.findViewById(R.id.add_button).performClick();
            ((EditText) edit.findViewById(R.id.ingr_name_add)).setText(s);
            edit.findViewById(R.id.done_btn).performClick();
        }
        edit.findViewById(R.id.validate_photo_btn).performClick();
        form = after(edit);
        ((EditText) form.findViewById(R.id.ocr_nutrition_fat_edit_text)).setText("30");
        form.findViewById(R.id.gluten_free_btn).performClick();
        assertTrue(photoOf(form).exists());

        save(form, "Dark chocolate", "Hela");

        // The last upload has the category at the top and the product under ocr: EAN, name, brand,
        // ingredients as a JSON array in typing order, fat 30 in nutrition_table, gluten_code 0
        // from the gluten-free button and a positive image size; the photo file is gone
        // afterwards.
        JsonObject up = backend.state().uploads.get(backend.state().uploads.size() - 1);
        assertEquals("food", up.get("category").getAsString());
        JsonObject product = up.getAsJsonObject("ocr");
        assertEquals(4099999000017L, product.get("ean").getAsLong());
        assertEquals("Dark chocolate", product.get("name").getAsString());
        assertEquals("Hela", product.get("brand").getAsString());
        assertEquals("[\"Sugar\",\"Cocoa butter\"]", product.get("ingredients").toString());
        assertEquals(30, product.getAsJsonObject("nutrition_table").get("fat").getAsInt());
        assertEquals(0, product.get("gluten_code").getAsInt());
        assertTrue(up.get("imageSize").getAsInt() > 0);
        assertFalse("the photo is kept after the upload", photoOf(form).exists());

        // After success the form starts the success screen, whose keep-scanning button returns to
        // the scanner.
        Activity success = after(form);
        assertTrue(success instanceof OcrUploadSuccessActivity);
        success.findViewById(R.id.ocr_keep_scanning_btn).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theProductMadeOfAnUploadOpensByItsDeepLink() throws Exception {
        save(start(formWithPhoto("cosmetic", 4099999000031L, 64, "Aqua, Glycerin")), "Hand cream", "Dove");
        // The id the backend gave this upload is the one the deep link carries.
        long id = backend.state().uploads.get(backend.state().uploads.size() - 1).get("id").getAsLong();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://catalog.example/ocr_product/" + id));
        // The link is resolved through the manifest's intent filters and made explicit so start
        // can build that activity; it must forward to the product screen, marked as from OCR, with
        // the same product id, and that screen shows the name.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        Intent page = shadowOf(start(link)).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("from_ocr_product", false));
        Product product = (Product) page.getSerializableExtra("product");
        assertEquals(id, product.id);
        Activity shown = launch(page);
        assertTrue(texts(shown.getWindow().getDecorView()).contains("Hand cream"));
    }

    @Test
    public void aProductAlreadyThereGivesTheConflictMessageAndThePhotoIsDropped() throws Exception {
        // The OCR host answers this EAN with a single 409; the conflict dialog, the deleted photo
        // and the lack of a next screen are all checked.
        Activity form = start(formWithPhoto("food", 4012345000016L, 64, "Cocoa"));
        save(form, "Dark chocolate", "Hela");
        assertEquals(List.of(409), ocrAnswers());
        assertEquals(form.getString(R.string.ocr_409_error_message), dialogMessage());
        assertFalse(photoOf(form).exists());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void anUploadTheHostRejectsGivesTheValidationMessageAndKeepsThePhoto() throws Exception {
        // Picture size 0 leaves an empty photo file; the host answers 422, the validation message
        // is shown and the photo stays.
        Activity form = start(formWithPhoto("food", 4099999000048L, 0, "Cocoa"));
        save(form, "Dark chocolate", "Hela");
        assertEquals(List.of(422), ocrAnswers());
        assertEquals(form.getString(R.string.ocr_422_error_message), dialogMessage());
        assertTrue(photoOf(form).exists());
    }

    @Test
    public void aLoginTheHostNoLongerKnowsIsRenewedAndTheUploadRepeatedOnce() throws Exception {
        // Changing the user's hash on the backend makes the stored one stale: the first upload
        // gets 401, the login is renewed, and the single repeat gets 201 and reaches the success
        // screen.
        backend.state().userByEmail("test@example.com").loginHash = "renewed-elsewhere";
        Activity form = start(formWithPhoto("food", 4099999000055L, 64, "Cocoa"));
        save(form, "Dark chocolate", "Hela");
        assertEquals(List.of(401, 201), ocrAnswers());
        assertTrue(after(form) instanceof OcrUploadSuccessActivity);
    }

    @Test
    public void withoutNetworkTheUploadFailsWithTheNoInternetMessage() throws Exception {
        Activity form = start(formWithPhoto("food", 4099999000062L, 64, "Cocoa"));
        // No active network is reported and the OCR URL points at port 1 on the local host, so the
        // upload cannot reach a server; finally restores the old URL even if save throws.
        ConnectivityManager cm = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        String host = System.getProperty("codecheck.ocr.url");
        shadowOf(cm).setActiveNetworkInfo(null);
        System.setProperty("codecheck.ocr.url", "http://127.0.0.1:1/");
        try {
            save(form, "Dark chocolate", "Hela");
        } finally {
            System.setProperty("codecheck.ocr.url", host);
        }
        // The no-internet dialog is shown, the photo is kept, and no upload with this EAN reached
        // the backend.
        assertEquals(form.getString(R.string.no_internet), dialogMessage());
        assertTrue(photoOf(form).exists());
        assertTrue(backend.state().uploads.stream().noneMatch(u -> u.get("ean").getAsLong() == 4099999000062L));
    }
}
