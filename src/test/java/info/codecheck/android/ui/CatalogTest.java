package info.codecheck.android.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import info.codecheck.android.AppTest;
import info.codecheck.android.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Screen tests of the catalogue (search, categories, favourites, history, lists), past the first-start onboarding. */
public abstract class CatalogTest extends AppTest {
    @Before
    public void pastOnboarding() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("startFirstTime", false).putBoolean("user_agreed", true).commit();
    }

    /** Starts the activity the intent names, as the system would; tests wait with until() for what it loads. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Starts the activity the given one started last. */
    static Activity follow(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", i);
        return start(i);
    }

    /** The launcher's start, then the bottom bar's "Categories", with the stand-in's categories shown. */
    static Activity categories() throws Exception {
        Activity main = start(launcherIntent());
        ((BottomNavigationView) main.findViewById(R.id.navi_tabs)).setSelectedItemId(R.id.navigation_category);
        Activity root = follow(main);
        until("main categories", () -> shows(root, "Lebensmittel"));
        return root;
    }

    /** Runs the main looper (and lets the app's background requests answer) until the condition holds. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting until " + what);
    }

    /** The shown view under root whose text is exactly the given one, or null. */
    static TextView shown(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = shown(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    static boolean shows(View root, String text) {
        return shown(root, text) != null;
    }

    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /** Taps the shown text, or the row that holds it when the text itself takes no taps. */
    static void tap(View root, String text) {
        View v = shown(root, text);
        assertNotNull("not shown: " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
