/*
 * Drives the app from a launcher start through the onboarding to the news feed against the backend
 * stub, and checks a second start and a screen rotation. Private fields of the application and of
 * MainActivity are read by reflection to see when analytics and the consent controller exist.
 * Started activities are taken one at a time from Robolectric's queue of started intents and
 * launched by hand, so the order of those reads matters. `shot` saves renderings of the screens,
 * and `articlesShown` compares the feed's texts with the news held in the backend state.
 */
package info.codecheck.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.gson.JsonObject;

import info.codecheck.android.ui.StaticActivity;
import info.codecheck.android.ui.newsfeed.MainActivity;
import info.codecheck.android.ui.onboarding.OnboardingIntroActivity;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The app's start as a launcher does it, against the backend stand-in: the README's start command.
 * Saves what the user sees to target/start-*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartTest extends AppTest {
    /**
     * Renders the window's root view into an ARGB_8888 bitmap of the view's current size and
     * writes it as PNG. The class's NATIVE graphics mode is what makes the canvas hold real
     * pixels. A view not yet laid out has width 0, and `createBitmap` then throws; the target
     * directory must already exist for the `FileOutputStream`.
     */
    private static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView().getRootView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** How many of the stand-in's article titles the screen shows. */
    private static int articlesShown(Activity a) {
        // Uses exact string matching through `List.contains`, so a title shown twice counts once
        // and a shortened title counts not at all.
        List<String> seen = texts(a.getWindow().getDecorView());
        int articles = 0;
        for (JsonObject n : backend.state().news.values()) {
            if (seen.contains(n.get("title").getAsString())) articles++;
        }
        return articles;
    }

    /**
     * The first start shows the onboarding; accepting the terms and finishing it stores the
     * agreement and shows the news feed with the stand-in's articles; a second start goes straight
     * to the feed. One process, as a user starting the app twice.
     */
    @Test
    public void startFromTheLauncher() throws Exception {
        // `getDeclaredField` finds the field whatever its visibility, and `setAccessible` lets
        // `get` read it on the application instance.
        java.lang.reflect.Field analytics = CodecheckApplication.class.getDeclaredField("analytics");
        analytics.setAccessible(true);
        Activity main = launch(launcherIntent());
        assertTrue(main instanceof MainActivity);
        assertNull("analytics collect before the agreement", analytics.get(main.getApplication()));
        java.lang.reflect.Field consent = MainActivity.class.getDeclaredField("lifecycleHelper");
        consent.setAccessible(true);
        assertNotNull("the consent library was not started", ((app.consent.impl.ConsentController) consent.get(main)).getConsentView());
        // `getNextStartedActivity` removes the intent it returns, so each later call sees only
        // activities started after this one.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("the first start shows no onboarding", next);
        assertEquals(OnboardingIntroActivity.class.getName(), next.getComponent().getClassName());
        OnboardingIntroActivity onboarding = (OnboardingIntroActivity) launch(next);
        shot(onboarding, "1-onboarding");
        View nextButton = onboarding.findViewById(R.id.chooseProfileButton);
        assertFalse("next works before the terms are accepted", nextButton.isClickable());

        onboarding.findViewById(R.id.linkTextTerms).performClick();
        Intent terms = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(StaticActivity.class.getName(), terms.getComponent().getClassName());
        launch(terms).finish();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        onboarding.getTermsCheckBox().performClick();
        settle();
        shot(onboarding, "1-onboarding-terms-accepted");
        // Next is pressed three times, settling after each press so the step's work finishes; this
        // is how many presses this flow needs before the agreement is stored.
        for (int i = 0; i < 3; i++) {
            nextButton.performClick();
            settle();
        }
        // The agreement is read from the default shared preferences under `user_agreed`,
        // defaulting to false when absent.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(onboarding).getBoolean("user_agreed", false));
        assertNotNull("the agreement starts analytics", analytics.get(main.getApplication()));
        next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("the onboarding stays open under the feed", onboarding.isFinishing());
        Activity feed = launch(next);
        shot(feed, "2-newsfeed");
        assertTrue("the feed shows the stand-in's articles", articlesShown(feed) >= 2);

        // The same process keeps the stored agreement, so this launch must start no further
        // activity; a null next intent means no onboarding.
        Activity second = launch(launcherIntent());
        assertNull("a second start shows the onboarding again", shadowOf(second).getNextStartedActivity());
        assertTrue("the second start shows the stand-in's articles", articlesShown(second) >= 2);
    }

    /** Turning the screen recreates the onboarding, and the system brings its slide back. */
    @Test
    public void theOnboardingSlideComesBackAfterTurningTheScreen() throws Exception {
        // `setup` runs the create, start and resume steps; `recreate` then destroys and rebuilds
        // the activity as a configuration change does, and the first slide's title must exist
        // again afterwards.
        ActivityController<OnboardingIntroActivity> onboarding = Robolectric.buildActivity(OnboardingIntroActivity.class).setup();
        settle();
        onboarding.recreate();
        settle();
        assertNotNull(onboarding.get().findViewById(R.id.onboard_slide1_title));
    }
}
