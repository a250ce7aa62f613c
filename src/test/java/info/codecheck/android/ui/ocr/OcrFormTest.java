/*
 * Exercises the form the scanner opens for a product it did not find: brand and label pickers, the
 * six-label limit and the label edit dialog, the nutrition checks, the dialog about missing fields
 * and the labels it uploads. Each test logs in first, builds the form from an intent prepared as
 * the scanner does, and starts it with start. Picker screens are either really started and
 * answered (pickerOf, then returnResult) or skipped by handing the form a result directly
 * (labelReturned). The static helpers are also used by OcrSubmissionTest.
 */
package info.codecheck.android.ui.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import info.codecheck.android.AppTest;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.SessionManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The unknown-product form: brand and label pickers, the label limit, the nutrition rules, missing fields. */
public class OcrFormTest extends AppTest {
    /**
     * Default EAN for tests that do not look up an upload by its EAN.
     */
    static final long EAN = 4099999000024L;

    @Before
    public void logIn() {
        logInAsTheScannerDoes();
    }

    /** What the app has done before the scanner opens the form: the news feed's remote config at the start, the login. */
    static void logInAsTheScannerDoes() {
        // The hash from loginWithPassword is kept in SessionManager, which the upload requests
        // then rely on, as the stale-login case in OcrSubmissionTest shows.
        CCFirebaseAnalitycs.Companion.getInstance().initRemoteConfig();
        CodecheckApplication app = (CodecheckApplication) RuntimeEnvironment.getApplication();
        SessionManager.getInstance().setLoginHash(new CodecheckService(app.getSession()).loginWithPassword("test@example.com", "secret", null));
    }

    /** Starts an activity and runs what it posted, without waiting for the network. */
    static Activity start(Intent intent) throws Exception {
        // The activity class comes from the intent's component name, so the intent must be
        // explicit; setup runs create, start and resume, and the 500 ms idle runs posted and
        // delayed work due by then.
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return a;
    }

    /** The camera app's part: a picture written to the given stream (nothing when size is 0). */
    static void writePicture(OutputStream o, int size) throws Exception {
        // With size 0 nothing is written and the file stays empty, which OcrSubmissionTest uses to
        // get an upload the host rejects.
        if (size > 0) ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", o);
    }

    /** The form as the scanner opens it for a product it did not find, in the given category. */
    static Intent formIntent(String category, long ean) {
        CodecheckApplication app = (CodecheckApplication) RuntimeEnvironment.getApplication();
        // The form gets category and EAN both through the application and as extras; the EAN extra
        // is a decimal string.
        app.setOcrProductCategory(category);
        app.setProductNotFoundEan(ean);
        Intent i = new Intent(app, ProductNotFoundActivity.class);
        i.putExtra("productEAN", String.valueOf(app.getProductNotFoundEan()));
        i.putExtra("product_category", app.getOcrProductCategory());
        return i;
    }

    /** The form as the ingredients screen hands it back: with the front photo taken and ingredients typed. */
    static Intent formWithPhoto(String category, long ean, int pictureSize, String ingredients) throws Exception {
        Intent i = formIntent(category, ean);
        // The photo is ocr_front.jpg in the app's external pictures folder; mkdirs creates that
        // folder if it is not there yet.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ocr_front.jpg");
        photo.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(photo)) {
            writePicture(o, pictureSize);
        }
        // The photo is passed as a file Uri string, the extra that photoOf in OcrSubmissionTest
        // reads back.
        i.putExtra("PRODUCT_FRONT_IMAGE_URI", Uri.fromFile(photo).toString());
        i.putExtra("PRODUCT_INGREDIENTS", ingredients);
        return i;
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        // Reads the standard message view of the latest dialog; with no dialog shown, d is null
        // and this throws.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The screen the result comes from, as started by the form, and its answer handed back. */
    private static Activity pickerOf(Activity form, Class<?> expected) throws Exception {
        // Takes the next activity the form started for a result, checks that it is the expected
        // screen and starts it for real, so its views can be used.
        ShadowActivity.IntentForResult req = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(expected.getName(), req.intent.getComponent().getClassName());
        return start(req.intent);
    }

    private static void returnResult(Activity form, Activity picker) {
        // The picker must have finished itself; its result code and intent then reach the form as
        // if the system returned them, keyed by the picker's own intent.
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ViewGroup chips(Activity form) {
        return form.findViewById(R.id.new_label_list_layout);
    }

    /** A label as LabelsSearchActivity returns it. */
    private static void labelReturned(Activity form, String label) {
        // Taps add-label and answers the intent it produced with RESULT_OK and the label, without
        // starting the search screen.
        form.findViewById(R.id.add_new_label_text).performClick();
        Intent search = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("PRODUCT_LABELS_AND_CERTIFICATE", label));
    }

    @Test
    public void aPopularBrandIsPickedForTheForm() throws Exception {
        Activity form = start(formIntent("food", EAN));
        form.findViewById(R.id.add_prod_brand_plus_icon).performClick();
        Activity brands = pickerOf(form, BrandSearchActivity.class);
        ViewGroup list = brands.findViewById(R.id.brand_popular_searches_recycler_view);
        // Child 0 is the heading, so child 3 below is Haribo.
        assertEquals(Arrays.asList("Popular brands", "W\u00fcrttemberger Wein", "Hela", "Haribo", "Knorr", "Cadbury"), texts(list));
        list.getChildAt(3).performClick();
        returnResult(form, brands);
        assertEquals("Haribo", text(form, R.id.add_product_brand_edit_text));
    }

    @Test
    public void aLabelOfTheUsersOwnIsAddedAsAChip() throws Exception {
        Activity form = start(formIntent("cosmetic", EAN));
        form.findViewById(R.id.add_new_label_text).performClick();
        Activity labels = pickerOf(form, LabelsSearchActivity.class);
        // A name with no match shows the no-results block after the 200 ms idle; the add entry
        // then opens a name field where one letter shows the length error and a full name can be
        // added.
        type(labels, R.id.label_search_autocomplete_view, "Fair Cosmetics");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(labels.findViewById(R.id.no_results_found_layout).isShown());
        labels.findViewById(R.id.add_new_label_text_view).performClick();
        type(labels, R.id.add_label_name, "F");
        assertTrue(labels.findViewById(R.id.label_name_len_error_msg).isShown());
        type(labels, R.id.add_label_name, "Fair Cosmetics");
        labels.findViewById(R.id.add_btn).performClick();
        returnResult(form, labels);
        assertEquals(Arrays.asList("Fair Cosmetics"), texts(chips(form)));
    }

    @Test
    public void savingWithoutNamePhotoIngredientsOrBrandListsWhatIsMissingAndUploadsNothing() throws Exception {
        Activity form = start(formIntent("food", EAN));
        // The upload count is taken before Save so the later check shows nothing was sent; the
        // dialog lists the four missing fields in this order, each followed by a newline.
        int uploads = backend.state().uploads.size();
        form.findViewById(R.id.save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(form.getString(R.string.ocr_need_product_name) + "\n" + form.getString(R.string.ocr_need_product_image) + "\n"
                + form.getString(R.string.ocr_need_product_ingredients) + "\n" + form.getString(R.string.ocr_need_product_brand) + "\n", dialogMessage());
        assertEquals(uploads, backend.state().uploads.size());
    }

    @Test
    public void aNameAndBrandHandedBackAreShownInTheForm() throws Exception {
        // Name and brand given as extras, as the photo steps hand them back, fill the two fields.
        Activity form = start(formWithPhoto("food", EAN, 64, "Cocoa").putExtra("PRODUCT_NAME", "Dark chocolate").putExtra("PRODUCT_BRAND", "Hela"));
        assertEquals("Dark chocolate", text(form, R.id.add_product_name_edit_text));
        assertEquals("Hela", text(form, R.id.add_product_brand_edit_text));
    }

    @Test
    public void nutritionValuesThatCannotBeTrueAreMarkedUntilCorrected() throws Exception {
        Activity form = start(formWithPhoto("food", EAN, 64, "Cocoa"));
        type(form, R.id.add_product_name_edit_text, "Dark chocolate");
        type(form, R.id.add_product_brand_edit_text, "Hela");
        // Fat 30 with 40 in its second field, and carbs 10 with 20, each show their error; energy
        // 900 shows the too-large error.
        type(form, R.id.ocr_nutrition_fat_edit_text, "30");
        type(form, R.id.ocr_nutrition_fat_hint_edit_text, "40");
        assertEquals(form.getString(R.string.ocr_nutrition_fat_value_error), text(form, R.id.nutri_fat_error));
        type(form, R.id.ocr_nutrition_carbs_edit_text, "10");
        type(form, R.id.ocr_nutrition_carbs_hint_edit_text, "20");
        assertEquals(form.getString(R.string.ocr_nutrition_carbs_value_error), text(form, R.id.nutri_carbs_error));
        type(form, R.id.ocr_nutrition_energy_edit_text, "900");
        assertEquals(form.getString(R.string.ocr_energy_value_too_large_error), text(form, R.id.nutri_energy_error));
        // Second values of 18 and 5 replace the ones that raised errors, and protein 70 is added
        // before the total-sum error is checked.
        type(form, R.id.ocr_nutrition_fat_hint_edit_text, "18");
        type(form, R.id.ocr_nutrition_carbs_hint_edit_text, "5");
        type(form, R.id.ocr_nutrition_protein_edit_text, "70");
        type(form, R.id.add_product_name_edit_text, "Dark chocolate bar");
        assertTrue(form.findViewById(R.id.nutri_total_sum_error).isShown());

        // Protein 8 and energy 350 bring the values back in range, and all four error views must
        // be hidden.
        type(form, R.id.ocr_nutrition_protein_edit_text, "8");
        type(form, R.id.ocr_nutrition_energy_edit_text, "350");
        type(form, R.id.add_product_name_edit_text, "Dark chocolate");
        for (int id : new int[] {R.id.nutri_fat_error, R.id.nutri_carbs_error, R.id.nutri_energy_error, R.id.nutri_total_sum_error}) {
            assertFalse(form.findViewById(id).isShown());
        }
    }

    @Test
    public void atMostSixLabelsAndTheLabelDialogEditsOrDeletesOne() throws Exception {
        Activity form = start(formWithPhoto("food", 4099999000079L, 64, "Cocoa"));
        // Six labels fill the chips; a seventh tap shows the limit message and starts no screen.
        for (int i = 1; i <= 6; i++) labelReturned(form, "Label " + i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, chips(form).getChildCount());
        form.findViewById(R.id.add_new_label_text).performClick();
        assertTrue(form.findViewById(R.id.label_limit_reached_error_msg).isShown());
        assertEquals(null, shadowOf(form).getNextStartedActivity());

        // Deleting the first chip drops Label 1, renaming the new first chip turns Label 2 into
        // Organic, and Label 7 then fits, giving the order checked on screen and in the upload.
        labelDialogOf(form, 0).findViewById(R.id.label_delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, chips(form).getChildCount());
        assertFalse(form.findViewById(R.id.label_limit_reached_error_msg).isShown());
        View dialog = labelDialogOf(form, 0);
        ((EditText) dialog.findViewById(R.id.edit_label_name)).setText("Organic");
        dialog.findViewById(R.id.done_btn).performClick();
        labelReturned(form, "Label 7");
        assertEquals(Arrays.asList("Organic", "Label 3", "Label 4", "Label 5", "Label 6", "Label 7"), texts(chips(form)));

        type(form, R.id.add_product_name_edit_text, "Dark chocolate");
        type(form, R.id.add_product_brand_edit_text, "Hela");
        form.findViewById(R.id.save_btn).performClick();
        settle();
        List<String> sent = new java.util.ArrayList<>();
        // The labels array of the last upload must match the chips in order.
        backend.state().uploads.get(backend.state().uploads.size() - 1).getAsJsonObject("ocr").getAsJsonArray("labels").forEach(l -> sent.add(l.getAsString()));
        assertEquals(Arrays.asList("Organic", "Label 3", "Label 4", "Label 5", "Label 6", "Label 7"), sent);
    }

    /** Turning the screen with the label dialog open rebuilds the form; the dialog, whose label is gone, closes. */
    @Test
    public void turningTheScreenWithTheLabelDialogOpenClosesTheDialog() throws Exception {
        // A controller is kept rather than using start, because recreate is called on it.
        ActivityController<ProductNotFoundActivity> form = Robolectric.buildActivity(ProductNotFoundActivity.class, formWithPhoto("food", 4099999000079L, 64, "Cocoa")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        labelReturned(form.get(), "Organic");
        shadowOf(Looper.getMainLooper()).idle();
        labelDialogOf(form.get(), 0);
        // After recreating with the dialog open, no EditLabelDialog may remain among the rebuilt
        // activity's fragments.
        form.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment f : form.get().getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof app.ocr.EditLabelDialog);
        }
    }

    /** Taps the chip and returns the label dialog it opens. */
    private static View labelDialogOf(Activity form, int chip) {
        // Idling after the tap lets the fragment transaction run; only a dialog that is added and
        // not being removed counts, so one still closing from an earlier tap is skipped.
        chips(form).getChildAt(chip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) form).getSupportFragmentManager().getFragments()) {
            if (f instanceof app.ocr.EditLabelDialog && f.isAdded() && !f.isRemoving()) return f.requireView();
        }
        throw new AssertionError("no label dialog");
    }
}
