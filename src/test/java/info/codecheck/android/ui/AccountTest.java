package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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

import java.lang.reflect.Field;
import java.util.Collections;

import login.LoginDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Login, profile, logout and account deletion from the app's start, against the backend stand-in. */
@Config(shadows = PlayServicesPresent.class)
public class AccountTest extends AppTest {
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A fresh process: no login kept from an earlier test; the onboarding was done on an earlier start. */
    @Before
    public void freshStart() throws Exception {
        Field f = SessionManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        prefs().edit().putBoolean("user_agreed", true).putBoolean("startFirstTime", false).commit();
    }

    static LoginDialog loginDialog(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginDialog) return (LoginDialog) f;
        }
        throw new AssertionError(a.getClass().getSimpleName() + " shows no login dialog");
    }

    /** What Google Play services hands back for request 9001: the account with an ID token naming the e-mail. */
    static Intent googleSignInResult(String email) {
        String claims = "{\"email\":\"" + email + "\",\"name\":\"Test User\"}";
        String token = "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234", token, email, "Test User", "Test", "User",
                null, Long.MAX_VALUE / 1000, "1234", Collections.<Scope>emptySet());
        Intent data = new Intent();
        data.putExtra("googleSignInAccount", account);
        data.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        return data;
    }

    /** Taps Google in the host's login dialog and hands back the sign-in result as Play services does. */
    static void signInWithGoogle(FragmentActivity host, String email) throws Exception {
        loginDialog(host).getView().findViewById(R.id.login_google_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("Google sign-in was not started", signIn);
        assertEquals(9001, signIn.requestCode);
        shadowOf(host).receiveResult(signIn.intent, Activity.RESULT_OK, googleSignInResult(email));
        settle();
    }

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
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalizationSettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void googleLoginFromTheMoreHeader() throws Exception {
        Activity main = feed();
        main.findViewById(R.id.navigation_menu).performClick();
        Activity more = next(main);
        more.findViewById(R.id.view_profile).performClick();
        settle();
        signInWithGoogle((FragmentActivity) more, "google.user@example.com");
        assertEquals("google.user@example.com", SessionManager.getInstance().getUser().getEmail());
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
        dialog.getView().findViewById(R.id.login_email_button).performClick();
        settle();
        assertTrue(texts(dialog.getView()).toString(), texts(dialog.getView()).contains(
                main.getString(R.string.login_dialog_email_sent, "test@example.com")));
        assertTrue(prefs().getBoolean("get_is_email_on_the_way", false));
        JsonObject mail = backend.state().emailTokens.values().iterator().next();
        assertEquals("test@example.com", mail.get("email").getAsString());

        // The mail app opens the link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(mail.get("link").getAsString()));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        view.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name);
        Activity opened = launch(view);
        assertEquals("test@example.com", SessionManager.getInstance().getUser().getEmail());
        assertEquals("email", prefs().getString("login_method", null));
        assertFalse(prefs().getBoolean("get_is_email_on_the_way", true));
        Intent next = shadowOf(opened).getNextStartedActivity();
        assertEquals(PersonalizationSettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
