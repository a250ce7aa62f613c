/*
 * Drives the app's account flows end to end under Robolectric: Google sign-in, e-mail link login,
 * profile editing, profile pictures, logout and account deletion. Each flow is checked in two
 * places, the local session (SessionManager and the default shared preferences) and what the
 * backend stub recorded or stored. Before every test, freshStart clears the in-memory session and
 * sets the start flags. The helpers build on one another: feed launches the app, signInWithGoogle
 * finds the LoginDialog fragment, clicks its Google button and returns a crafted Play services
 * result, and loggedIn and afterEmailLink wrap these to return the intent the app starts next.
 * Later tests launch that intent to reach a logged-in screen, and they reuse CatalogTest's tap,
 * until and shows helpers.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;

import info.codecheck.android.AppTest;
import info.codecheck.android.R;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.ui.newsfeed.MainActivity;

import stubs.backend.StubState;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.CodecheckApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import login.LoginDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Login, profile, logout and account deletion from the app's start, against the backend stand-in. */
@Config(shadows = PlayServicesPresent.class)
public class AccountTest extends AppTest {
    /**
     * Every login and start flag asserted in this class is read from this default preferences
     * file.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A fresh process: no login kept from an earlier test; the onboarding was done on an earlier start. */
    @Before
    public void freshStart() throws Exception {
        // Nulls the static instance field of SessionManager by reflection, so that session state
        // held in memory by an earlier test in the same JVM does not carry over into this one.
        Field f = SessionManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // commit writes synchronously, so both flags are stored before any activity launched by
        // the test reads them.
        prefs().edit().putBoolean("user_agreed", true).putBoolean("startFirstTime", false).commit();
    }

    /**
     * Returns the first LoginDialog among the activity's support fragments, because the dialog is
     * shown as a fragment. If none is attached it throws an AssertionError naming the activity, so
     * the test fails with a readable message rather than a NullPointerException.
     */
    static LoginDialog loginDialog(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginDialog) return (LoginDialog) f;
        }
        throw new AssertionError(a.getClass().getSimpleName() + " shows no login dialog");
    }

    /** What Google Play services hands back for request 9001: the account with an ID token naming the e-mail. */
    static Intent googleSignInResult(String email) {
        // The e-mail is inserted without escaping, so callers must pass an address without quotes
        // or backslashes, or the claims stop being valid JSON.
        String claims = "{\"email\":\"" + email + "\",\"name\":\"Test User\"}";
        // Produces three dot-separated parts. Only the middle part carries test data: the claims
        // encoded as URL-safe Base64 with no padding and no line breaks, the form of a JWT
        // payload. The first and last parts are fixed.
        String token = "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
        // The e-mail goes in both as the account's own field and inside the token, so the app
        // finds it whichever one it reads. The scope set is empty.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234", token, email, "Test User", "Test", "User",
                null, Long.MAX_VALUE / 1000, "1234", Collections.<Scope>emptySet());
        Intent data = new Intent();
        // These extras mirror a Play services sign-in result, so the app's own result handling
        // runs on this intent unchanged.
        data.putExtra("googleSignInAccount", account);
        data.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        return data;
    }

    /** Taps Google in the host's login dialog and hands back the sign-in result as Play services does. */
    static void signInWithGoogle(FragmentActivity host, String email) throws Exception {
        // Precondition: the host already shows the login dialog, because the Google button is
        // looked up in the dialog fragment's view.
        loginDialog(host).getView().findViewById(R.id.login_google_button).performClick();
        // Pops the next start-for-result recorded by the shadow. A null here means the click
        // started nothing.
        ShadowActivity.IntentForResult signIn = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("Google sign-in was not started", signIn);
        // The app must have asked for sign-in with request code 9001. receiveResult then answers
        // that pending request with RESULT_OK and the crafted data.
        assertEquals(9001, signIn.requestCode);
        shadowOf(host).receiveResult(signIn.intent, Activity.RESULT_OK, googleSignInResult(email));
        // Lets the work triggered by the result run before callers assert on the session.
        settle();
    }

    /** The product page for a product known by its id, as the app opens it. */
    static Intent productPage(long id) {
        // A bare Product with only the id that matters. The same "product" extra is read back as
        // Serializable from the intents ProductActivity is started with.
        info.codecheck.android.model.Product p = new info.codecheck.android.model.Product();
        p.name = "";
        p.subtitle = "";
        p.id = id;
        return new Intent(RuntimeEnvironment.getApplication(), info.codecheck.android.ui.product.ProductActivity.class).putExtra("product", p);
    }

    /**
     * Casts by callers to FragmentActivity rely on the launched activity being one, since the
     * login dialog lives in its fragment manager.
     */
    static Activity feed() throws Exception {
        return launch(launcherIntent());
    }

    @Test
    public void googleLoginFromTheProfileTab() throws Exception {
        Activity main = feed();
        main.findViewById(R.id.navigation_profile).performClick();
        settle();
        signInWithGoogle((FragmentActivity) main, "test@example.com");
        assertEquals("test@example.com", SessionManager.getInstance().getUser().getEmail());
        assertNotNull(SessionManager.getInstance().getLoginHash());
        assertEquals("google", prefs().getString("login_method", null));
        assertEquals("test@example.com", prefs().getString("user_email_address", null));
        // Read after sign-in, so this is the screen the login leads to, not the login dialog's own
        // start.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalizationSettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void googleLoginFromTheFavouritesShowsTheUsersList() throws Exception {
        // Adds product 2001 to the favourites of the first user the backend stub holds. The login
        // below must map to that same user for the list to show the product.
        backend.state().users.values().iterator().next().favorites.add(2001L);
        Activity favourites = launch(new Intent(RuntimeEnvironment.getApplication(), FavoriteActivity.class));
        // While logged out, the favourites screen offers a "Log in" text, and tapping it opens the
        // login dialog in this activity.
        CatalogTest.tap(favourites, "Log in");
        settle();
        signInWithGoogle((FragmentActivity) favourites, "test@example.com");
        assertEquals("test@example.com", SessionManager.getInstance().getUser().getEmail());
        // Polls because the favourites load asynchronously after login. The expected name only
        // appears once the server's list has arrived.
        CatalogTest.until("the user's favourites", () -> CatalogTest.shows(favourites, "Duschgel Meeresbrise"));
    }

    @Test
    public void googleLoginFromTheProductsFavouriteMarksIt() throws Exception {
        Activity page = launch(productPage(1002));
        // Tapping the favourite while logged out asks for a login first. The favourite itself
        // reaches the server only after login, which the until below waits for in the stub's
        // state.
        page.findViewById(R.id.favorites).performClick();
        settle();
        signInWithGoogle((FragmentActivity) page, "test@example.com");
        assertEquals("test@example.com", SessionManager.getInstance().getUser().getEmail());
        CatalogTest.until("the favourite on the server", () -> backend.state().users.values().iterator().next().favorites.contains(1002L));
    }

    @Test
    public void googleLoginFromTheMoreHeader() throws Exception {
        Activity main = feed();
        main.findViewById(R.id.navigation_menu).performClick();
        // next is AppTest's helper; here it yields the More screen that the menu tab started.
        Activity more = next(main);
        more.findViewById(R.id.view_profile).performClick();
        settle();
        signInWithGoogle((FragmentActivity) more, "google.user@example.com");
        assertEquals("google.user@example.com", SessionManager.getInstance().getUser().getEmail());
        // Confirms the session holds a real account rather than an anonymous user.
        assertFalse(SessionManager.getInstance().getUser().isAnonymous());
        Intent next = shadowOf(more).getNextStartedActivity();
        assertEquals(PersonalizationSettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emailLinkLogin() throws Exception {
        Activity main = feed();
        main.findViewById(R.id.navigation_profile).performClick();
        settle();
        LoginDialog dialog = loginDialog((FragmentActivity) main);
        ((EditText) dialog.getView().findViewById(R.id.login_email_input)).setText("test@example.com");
        // Requests the login mail. The dialog then shows the sent message and the on-the-way flag
        // is stored.
        dialog.getView().findViewById(R.id.login_email_button).performClick();
        settle();
        // The collected texts double as the failure message, so a mismatch shows what the dialog
        // actually said.
        assertTrue(texts(dialog.getView()).toString(), texts(dialog.getView()).contains(
                main.getString(R.string.login_dialog_email_sent, "test@example.com")));
        // The default is false, so this passes only if the app stored true.
        assertTrue(prefs().getBoolean("get_is_email_on_the_way", false));
        // The stub's mail carries the link a user would tap.
        JsonObject mail = unusedMail();
        assertEquals("test@example.com", mail.get("email").getAsString());

        // The mail app opens the link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(mail.get("link").getAsString()));
        // Links opened from a mail app carry the BROWSABLE category. Resolving with it proves the
        // manifest routes such links to MainActivity.
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        // Makes the intent explicit to the resolved activity, so launch starts exactly that one.
        view.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name);
        Activity opened = launch(view);
        assertEquals("test@example.com", SessionManager.getInstance().getUser().getEmail());
        assertEquals("email", prefs().getString("login_method", null));
        // The default is true, so this passes only if the app explicitly stored false. A removed
        // key would fail.
        assertFalse(prefs().getBoolean("get_is_email_on_the_way", true));
        Intent next = shadowOf(opened).getNextStartedActivity();
        assertEquals(PersonalizationSettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Logs in with Google from the feed's profile tab; returns the profile screen it opens. */
    static Intent loggedIn(String email) throws Exception {
        // Each call launches a new feed and logs in. The returned intent opens
        // PersonalizationSettingsActivity, which callers launch to reach the profile screen logged
        // in.
        Activity main = feed();
        main.findViewById(R.id.navigation_profile).performClick();
        settle();
        signInWithGoogle((FragmentActivity) main, email);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The mail the stand-in sent whose link is not used yet. */
    static JsonObject unusedMail() {
        // Takes the first stub mail whose "used" is false, in the map's iteration order. get()
        // throws NoSuchElementException when every mail is used or none was sent.
        return backend.state().emailTokens.values().stream().filter(m -> !m.get("used").getAsBoolean()).findFirst().get();
    }

    /**
     * Asks for the e-mail link in the host's login dialog and opens the link as the mail app does;
     * returns what the opened MainActivity starts next.
     */
    static Intent afterEmailLink(FragmentActivity host) throws Exception {
        // Precondition: the host already shows a LoginDialog. Unlike emailLinkLogin, the link is
        // sent straight to MainActivity without resolving it, and only the logged-in e-mail is
        // checked.
        LoginDialog dialog = loginDialog(host);
        ((EditText) dialog.getView().findViewById(R.id.login_email_input)).setText("test@example.com");
        dialog.getView().findViewById(R.id.login_email_button).performClick();
        settle();
        JsonObject mail = unusedMail();
        // The link opens a new MainActivity, and what it starts next shows where the login
        // continues.
        Activity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(mail.get("link").getAsString()))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("test@example.com", SessionManager.getInstance().getUser().getEmail());
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * An e-mail login continues where it was asked for: here the dialog as the favourites
     * screen opens it (source "Favourites"), shown over the feed.
     */
    @Test
    public void emailLinkContinuesWhereTheLoginWasAsked() throws Exception {
        FragmentActivity feed = (FragmentActivity) feed();
        // Shown directly over the feed, so a continuation to the favourites can only come from the
        // arguments the dialog was built with, not from the hosting activity.
        new LoginDialog(feed, "Favourites", "fav_screen").show(feed.getSupportFragmentManager(), "login");
        settle();
        Intent next = afterEmailLink(feed);
        assertEquals(FavoriteActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so the extra must have been set to true.
        assertTrue(next.getBooleanExtra("logged_in", false));
    }

    /** Asked from the product page's favourite, the login opens that product again. */
    @Test
    public void emailLinkContinuesOnTheProduct() throws Exception {
        Activity page = launch(productPage(1002));
        page.findViewById(R.id.favorites).performClick();
        settle();
        Intent next = afterEmailLink((FragmentActivity) page);
        assertEquals(info.codecheck.android.ui.product.ProductActivity.class.getName(), next.getComponent().getClassName());
        // The continued page must carry the same product id it was opened with, 1002.
        assertEquals(1002, ((info.codecheck.android.model.Product) next.getSerializableExtra("product")).id);
    }

    /** Asked from a category's profile tab, the login opens the category that was opened last. */
    @Test
    public void emailLinkContinuesOnTheCategory() throws Exception {
        Activity root = CatalogTest.categories();
        CatalogTest.tap(root, "Getränke");
        // follow returns the category screen opened by the tap, whose profile tab then asks for
        // the login.
        Activity drinks = CatalogTest.follow(root);
        drinks.findViewById(R.id.navigation_profile).performClick();
        settle();
        Intent next = afterEmailLink((FragmentActivity) drinks);
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        // 300 is the id the drinks category is also fetched by in BroadcastTest, at
        // /rest/cat3/id/300/.
        assertEquals(300, ((info.codecheck.android.model.Category) next.getSerializableExtra("category")).id);
    }

    /** Name, gender, year of birth, a diet setting and a picture, saved on leaving the profile; the product page then warns. */
    @Test
    public void profileIsSavedOnLeaving() throws Exception {
        // Built through a controller so the test can pause and stop it later. setup runs the
        // lifecycle up to resumed.
        ActivityController<PersonalizationSettingsActivity> c = Robolectric.buildActivity(PersonalizationSettingsActivity.class,
                loggedIn("test@example.com")).setup();
        settle();
        PersonalizationSettingsActivity p = c.get();
        EditText name = p.findViewById(R.id.nameText);
        name.setText("Erika");
        // The keyboard's Done action commits the typed name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        p.findViewById(R.id.female_layout).performClick();
        // Opens the year picker. The loop steps the date one year at a time from 1987 to 1990, so
        // 1990 is the value the done button confirms.
        p.findViewById(R.id.pers_select_birth_year).performClick();
        DatePicker year = p.findViewById(R.id.date_picker);
        for (int y = 1987; y <= 1990; y++) year.updateDate(y, 0, 1);
        p.findViewById(R.id.done).performClick();
        // The Vegan row's switch turns the diet setting on. After saving, the server is expected
        // to hold 6 under vegan.
        lifestyleSwitch(p, "Vegan").performClick();
        RecyclerView list = p.findViewById(R.id.settingsRecycler);
        // Only rows currently laid out are searched. The first visible info icon is tapped, and
        // its explanation must then appear in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View info = list.getChildAt(i).findViewById(R.id.info_icon);
            if (info != null && info.isShown()) { info.performClick(); break; }
        }
        assertTrue(texts(list).toString(), texts(list).contains("We show whether a product fits your diet."));

        // A picture from the gallery, as the gallery app hands it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        // The picture opens a chooser dialog. Item 0 must start ACTION_PICK for the gallery, while
        // the camera test uses item 1.
        p.findViewById(R.id.profilePictureImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Writes a real 80 by 80 PNG to the cache dir, so the returned file URI points at an image
        // the app can decode.
        File photo = new File(p.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The stored name is the String.hashCode of the e-mail followed by "_profile.jpg". The
        // hash can be negative, giving a name that starts with a minus sign.
        File saved = new File(p.getDir("imageDir", 0), "test@example.com".hashCode() + "_profile.jpg");
        // decodeFile returns null if the file is missing or cannot be decoded, so both cases fail
        // here.
        assertNotNull("the picture is not stored", BitmapFactory.decodeFile(saved.getPath()));

        // Leaving the screen by pausing and stopping is what triggers the save. settle lets the
        // request reach the stub.
        c.pause().stop();
        settle();
        StubState.User u = backend.state().userByEmail("test@example.com");
        assertEquals("Erika", u.name);
        // Gender 1 follows from the female_layout tap.
        assertEquals(Integer.valueOf(1), u.gender);
        assertEquals(Integer.valueOf(1990), u.birthYear);
        assertEquals(6, u.personalization.getAsJsonObject("personalizationSettings").get("vegan").getAsInt());
        // The default is false, so the vegan flag must have been stored locally as well.
        assertTrue(prefs().getBoolean("vegan_warning", false));
        // The diet warnings follow on the product page: the milk chocolate is not vegan.
        Activity page = launch(productPage(1002));
        // The summary uses the not-suitable string resource, while the warning text is a fixed
        // English sentence.
        assertEquals(page.getString(R.string.personalised_setting_product_not_suitable),
                ((TextView) page.findViewById(R.id.warning_summary)).getText().toString());
        assertEquals("Warning for your settings", ((TextView) page.findViewById(R.id.warning_text)).getText().toString());
    }

    /** A picture from the camera: the camera app hands back its thumbnail, which is kept as the profile picture. */
    @Test
    public void profilePictureFromTheCamera() throws Exception {
        // Launching the intent loggedIn returns opens the profile screen already logged in.
        Activity p = launch(loggedIn("test@example.com"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        p.findViewById(R.id.profilePictureImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult capture = shadowOf(p).getNextStartedActivityForResult();
        // Item 1 of the chooser must start the camera's capture action.
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
        // A camera returns its thumbnail as a Bitmap in the "data" extra, here 40 by 30.
        shadowOf(p).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        Bitmap saved = BitmapFactory.decodeFile(new File(p.getDir("imageDir", 0), "test@example.com".hashCode() + "_profile.jpg").getPath());
        // Only the width is checked. 40 means the stored picture keeps the thumbnail's width
        // rather than being resized.
        assertEquals(40, saved.getWidth());
    }

    /**
     * Finds the laid-out row whose title equals the item exactly and returns its
     * valueText_lifestyle view as a Switch. Rows scrolled out of view are not found, and the
     * AssertionError lists the texts that were.
     */
    static Switch lifestyleSwitch(Activity a, String item) {
        RecyclerView list = a.findViewById(R.id.settingsRecycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.titleText);
            if (title != null && item.equals(title.getText().toString())) return row.findViewById(R.id.valueText_lifestyle);
        }
        throw new AssertionError("no row " + item + " in " + texts(list));
    }

    /** Logout ends the login on the stand-in and here, signs out of Google and goes back to the feed. */
    @Test
    public void logout() throws Exception {
        Activity p = launch(loggedIn("test@example.com"));
        // Clears the stub's request log, so only requests made by the logout are checked.
        backend.clearRequests();
        p.findViewById(R.id.logout).performClick();
        settle();
        assertFalse(((CodecheckApplication) p.getApplication()).isLoggedIn());
        assertNull(SessionManager.getInstance().getLoginHash());
        assertEquals("none", prefs().getString("login_method", null));
        // Needs a logout request that carried an authorization header and was answered with 200.
        assertTrue(backend.requests().toString(), backend.requests().stream()
                .anyMatch(r -> r.path.endsWith("/rest/logout") && r.status == 200 && r.authorization != null));
        // After logout the app returns to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    /** The account is deleted after confirming; the feed says so once. */
    @Test
    public void deleteAccount() throws Exception {
        Activity p = launch(loggedIn("test@example.com"));
        p.findViewById(R.id.delete_profile_txt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(((CodecheckApplication) p.getApplication()).isLoggedIn());
        assertTrue(prefs().getBoolean("ACOUNT_DELETED_USER", false));
        // A new MainActivity start reads the deletion flag. Idling the main looper lets the
        // snackbar it posts appear.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.profile_delete_acount_deletion), snackbar.getText().toString());
        // The default is true, so the flag must have been stored as false after showing. That
        // keeps the message to one start.
        assertFalse(prefs().getBoolean("ACOUNT_DELETED_USER", true));
    }

    /**
     * The link's token: a link without a readable token asks the stand-in nothing; a token the
     * stand-in refuses (already used) logs nobody in and says the link is no longer valid.
     */
    @Test
    public void emailLinkTokenParsing() throws Exception {
        // The app must already be running before the links are opened.
        feed();
        backend.clearRequests();
        // The segment after /token/ cannot be read as a token, so no verification request may
        // reach the stub.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("codecheck://emaillogin/token/not-base64-json"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertFalse(backend.requests().stream().anyMatch(r -> r.path.endsWith("/rest/auth/token-verification")));
        // Standard Base64 without line breaks of a JSON object with the e-mail and an inner token.
        // The query check below shows the app decodes the segment and forwards the inner token.
        String used = Base64.encodeToString("{\"email\":\"test@example.com\",\"token\":\"0000\"}".getBytes(), Base64.NO_WRAP);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("codecheck://emaillogin/token/" + used))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(backend.requests().stream().anyMatch(r -> r.path.endsWith("/rest/auth/token-verification")
                && r.query.contains("token=0000")));
        // A refused token must leave the app logged out and show the link-invalid message in a
        // dialog.
        assertFalse(((CodecheckApplication) RuntimeEnvironment.getApplication()).isLoggedIn());
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(shown.getWindow().getDecorView()).contains(
                RuntimeEnvironment.getApplication().getString(R.string.email_link_not_valid)));
    }
}
