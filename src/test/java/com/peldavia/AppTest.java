/*
 * Base class for Robolectric tests that drive the app from its launch screen. Before each test it
 * clears singletons and static fields that would otherwise carry state from one test to the next,
 * sets the server parameters back to 1, and grants every permission the manifest requests. Helpers
 * write and read the app's settings files, pump the main looper until a condition holds, follow
 * the intents one activity starts, and launch the app through SplashActivity.
 */
package com.peldavia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.peldavia.core.Configuration;
import com.peldavia.core.FunctionsHandler;
import com.peldavia.notifications.NotificationIntentService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: permissions granted, settings files written, SplashActivity launched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static fields live on between tests in the same JVM, so the instances are nulled through
        // reflection and each test starts without the previous test's objects.
        Field config = Configuration.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        Field funcs = FunctionsHandler.class.getDeclaredField("instance");
        funcs.setAccessible(true);
        funcs.set(null, null);
        ReflectionHelpers.setStaticField(NotificationIntentService.class, "documents", null);
        // startApp polls progress, so a dialog left over from an earlier test would decide that
        // wait.
        MainActivity.progress = null;
        Configuration.SPARAM_DEFAULTFOLDER = "";
        Configuration.SPARAM_KEEPORIGINAL = 1;
        Configuration.SPARAM_ALLOWFOLDERBROWSE = 1;
        Configuration.SPARAM_ALLOWREPOSITORY = 1;
        Configuration.SPARAM_ALLOWVERIFICATION = 1;
        // GET_PERMISSIONS fills requestedPermissions, so every permission the app declares is
        // granted, as if the user had allowed them all.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    protected File settingsFile() {
        // Tests write #~#-separated fields here before starting the app, and read the file back to
        // check what the app saved.
        return new File(app.getFilesDir(), BuildConfig.APP_NAME + ".device.settings");
    }

    protected File preferenceFile() {
        return new File(app.getFilesDir(), BuildConfig.APP_NAME + ".device.preference");
    }

    protected void write(File file, String line) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        }
    }

    protected String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper, and lets background tasks run, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Twenty-second deadline. Each round sleeps 10 ms to let background threads progress, then
        // idles the main looper so posted callbacks run before the condition is checked again.
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the activity starts another one, then starts that one and returns it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        final Intent[] intent = new Intent[1];
        // The one-element array carries the intent out of the lambda; getNextStartedActivity
        // consumes what it returns, so the intent is kept on the call that finds it.
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue(intent[0].getComponent().getClassName(), intent[0].getComponent().getClassName().equals(type.getName()));
        // Building from the captured intent keeps its extras, which tests read through
        // getIntent().
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** Launches SplashActivity and returns the main screen it opens, its workflow list loaded. */
    protected MainActivity startApp() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = next(splash, MainActivity.class);
        // The end of the list load is judged by MainActivity.progress: either no dialog was ever
        // created or it has closed.
        waitFor(() -> MainActivity.progress == null || !MainActivity.progress.isShowing());
        return main;
    }
}
