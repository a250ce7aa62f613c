package info.codecheck.android.ui.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.gson.JsonObject;

import info.codecheck.android.AppTest;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.ui.ScanActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Submitting an unknown product: the form the scanner opens, the photo steps, the upload to the OCR host. */
public class OcrSubmissionTest extends AppTest {
    private CodecheckApplication app;

    @Before
    public void logIn() {
        app = (CodecheckApplication) RuntimeEnvironment.getApplication();
        SessionManager.getInstance().setLoginHash(new CodecheckService(app.getSession()).loginWithPassword("test@example.com", "secret", null));
    }

    /** The form as the scanner opens it after the login for a product it did not find. */
    private Activity openForm(String category, long ean) throws Exception {
        app.setOcrProductCategory(category);
        app.setProductNotFoundEan(ean);
        Intent i = new Intent(app, ProductNotFoundActivity.class);
        i.putExtra("productEAN", String.valueOf(app.getProductNotFoundEan()));
        i.putExtra("product_category", app.getOcrProductCategory());
        return launch(i);
    }

    /** The camera app's part: it writes a picture to the Uri it was handed and returns RESULT_OK. */
    private static Activity takePhoto(Activity camera) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = camera.getContentResolver().openOutputStream(out)) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", o);
        }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return next(camera);
    }

    /** From the form's photo box through both photos and the typed ingredients back to the form. */
    private Activity photosAndIngredients(Activity form, String... ingredients) throws Exception {
        form.findViewById(R.id.no_photo_container).performClick();
        Activity front = takePhoto(next(form));
        assertTrue(front instanceof ShowFrontImageActivity);
        front.findViewById(R.id.validate_photo_btn).performClick();
        Activity crop = takePhoto(next(front));
        assertTrue(crop instanceof ShowIngredientsImageActivity);
        crop.findViewById(R.id.validate_photo_btn).performClick();
        Activity edit = next(crop);
        for (String s : ingredients) {
            edit.findViewById(R.id.add_button).performClick();
            ((EditText) edit.findViewById(R.id.ingr_name_add)).setText(s);
            edit.findViewById(R.id.done_btn).performClick();
        }
        edit.findViewById(R.id.validate_photo_btn).performClick();
        return next(edit);
    }

    @Test
    public void aFoodProductGoesFromTheFormToTheOcrHost() throws Exception {
        Activity form = openForm("food", 4099999000017L);
        form = photosAndIngredients(form, "Sugar", "Cocoa butter");
        ((EditText) form.findViewById(R.id.add_product_name_edit_text)).setText("Dark chocolate");
        ((EditText) form.findViewById(R.id.add_product_brand_edit_text)).setText("Hela");
        ((EditText) form.findViewById(R.id.ocr_nutrition_fat_edit_text)).setText("30");
        form.findViewById(R.id.gluten_free_btn).performClick();
        Uri photo = Uri.parse(form.getIntent().getStringExtra("PRODUCT_FRONT_IMAGE_URI"));
        assertTrue(new File(photo.getPath()).exists());

        form.findViewById(R.id.save_btn).performClick();
        settle();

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
        assertFalse("the photo is kept after the upload", new File(photo.getPath()).exists());

        Activity success = next(form);
        assertTrue(success instanceof OcrUploadSuccessActivity);
        success.findViewById(R.id.ocr_keep_scanning_btn).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
    }
}
