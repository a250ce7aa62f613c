package info.codecheck.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import stubs.backend.BackendStub;

/**
 * Base of the tests that run the app's screens as the system starts them, against the backend
 * stand-in: the app's server settings point at it for the whole class.
 */
@RunWith(AppTest.Host.class)
public abstract class AppTest {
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

    protected static BackendStub backend;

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

    /** How many requests the stand-in has received whose path holds the given part. */
    protected static int requestsTo(String part) {
        int n = 0;
        for (BackendStub.Received r : backend.requests()) if (r.path.contains(part)) n++;
        return n;
    }

    /**
     * Each test is a new start of the app: Robolectric makes a new Application, and the login that
     * an earlier test left in the SessionManager singleton goes with the old process.
     */
    @Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field f = info.codecheck.android.model.SessionManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the activity the intent names, as the system would, and lets the main looper run. */
    protected static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        settle();
        return a;
    }

    /** Lets the background work finish and its results reach the main thread. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(100);
        }
    }

    /** The intent a launcher sends: the manifest's MAIN/LAUNCHER activity. */
    protected static Intent launcherIntent() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", i);
        return i;
    }

    /** The next activity the given one started, launched; fails when it started none. */
    protected static Activity next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", i);
        return launch(i);
    }

    /** The texts of the shown TextViews (buttons too) under the view. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
