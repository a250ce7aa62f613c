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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import info.codecheck.android.ui.StaticActivity;
import info.codecheck.android.ui.newsfeed.MainActivity;
import info.codecheck.android.ui.onboarding.OnboardingIntroActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import stubs.backend.BackendStub;

/**
 * The app's start as a launcher does it, against the backend stand-in: the README's start command.
 * Saves what the user sees to target/start-*.png.
 */
@RunWith(StartTest.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartTest {
    /** Robolectric that installs the manifest's content providers before Application.onCreate, as the system does. */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
            env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        System.setProperty("codecheck.api.url", backend.baseUrl());
        System.setProperty("codecheck.ocr.url", backend.hostUrl());
        System.setProperty("codecheck.co2.url", backend.hostUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Starts the activity the intent names, as the system would, and lets the main looper run. */
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        settle();
        return a;
    }

    /** Lets the background work finish and its results reach the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(100);
        }
    }

    private static Intent launcherIntent() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", i);
        return i;
    }

    private static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView().getRootView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** How many of the stand-in's article titles the screen shows. */
    private static int articlesShown(Activity a) {
        List<String> seen = new ArrayList<>();
        texts(a.getWindow().getDecorView(), seen);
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
        Activity main = launch(launcherIntent());
        assertTrue(main instanceof MainActivity);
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
        for (int i = 0; i < 3; i++) {
            nextButton.performClick();
            settle();
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(onboarding).getBoolean("user_agreed", false));
        next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity feed = launch(next);
        shot(feed, "2-newsfeed");
        assertTrue("the feed shows the stand-in's articles", articlesShown(feed) >= 2);

        Activity second = launch(launcherIntent());
        assertNull("a second start shows the onboarding again", shadowOf(second).getNextStartedActivity());
        assertTrue("the second start shows the stand-in's articles", articlesShown(second) >= 2);
    }
}
