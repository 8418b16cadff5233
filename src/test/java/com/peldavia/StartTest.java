/*
 * Drives the app through AppTest and Robolectric with no reachable server: the offline main
 * screen, the settings round trip between the connect screen, the settings file and
 * CoreFactory.Prefs, the splash's permission chain, a window resize, and the Configuration helpers
 * for file names and type codes. The settings tests write or read the file first, start the app,
 * then follow each started activity with next() so that every screen runs as it would on a device.
 * Robolectric's shadows stand in for the system permission dialog and for configuration changes.
 */
package com.peldavia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 2: the start, the settings screen and the two settings files, with no server.
 */
public class StartTest extends AppTest {

    @Test
    public void startsOfflineWithoutSettings() throws Exception {
        // No settings file is written here, so the main screen must fall back to offline mode with
        // the camera and folder entries still usable.
        MainActivity main = startApp();

        TextView selFile = main.findViewById(R.id.textViewSelFile);
        assertEquals(main.getString(R.string.offline_mode), selFile.getText().toString());
        assertEquals(View.VISIBLE, selFile.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutNoWorkflow).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_cam).getVisibility());
        assertTrue(main.findViewById(R.id.rel_fol).isEnabled());
    }

    @Test
    public void settingsScreenSavesAndSplashReadsThemBack() throws Exception {
        // The fifth field is the language; it is not on the connect screen, so it must survive the
        // save unchanged (see the later asserts).
        write(settingsFile(), "old.host#~#2000#~#ann#~#secret#~#1#~#");
        MainActivity main = startApp();
        // The port field comes back parsed as an int: "2000" gives 2000.
        assertEquals("old.host", CoreFactory.Prefs().getServer_address());
        assertEquals(2000, CoreFactory.Prefs().getPort());

        main.findViewById(R.id.image_connect).performClick();
        ActivityConnect connect = next(main, ActivityConnect.class);
        EditText server = connect.findViewById(R.id.edit_text_server);
        EditText port = connect.findViewById(R.id.edit_text_port);
        EditText user = connect.findViewById(R.id.edit_text_username);
        EditText password = connect.findViewById(R.id.edit_text_password);
        assertEquals("old.host", server.getText().toString());
        assertEquals("2000", port.getText().toString());
        assertEquals("ann", user.getText().toString());
        assertEquals("secret", password.getText().toString());

        // An unparsable port must be refused before anything is written: the file keeps its old
        // text byte for byte and the next asserts show no screen change.
        port.setText("not a port");
        connect.findViewById(R.id.button_connect).performClick();
        assertEquals("old.host#~#2000#~#ann#~#secret#~#1#~#", read(settingsFile()));
        // Nothing saved: the settings screen stays, with no logout and no new start.
        assertNull(shadowOf(connect).getNextStartedActivity());
        assertFalse(connect.isFinishing());

        server.setText("new.host");
        port.setText("3000");
        user.setText("bob");
        password.setText("pw");
        connect.findViewById(R.id.button_connect).performClick();
        // Only the four edited fields change; the language "1" is carried over from the old file.
        assertEquals("new.host#~#3000#~#bob#~#pw#~#1#~#", read(settingsFile()));

        // Saving goes through the splash again, which reloads Prefs from the file, so the asserts
        // after next() prove the values were read back rather than kept in memory.
        SplashActivity splash = next(connect, SplashActivity.class);
        next(splash, MainActivity.class);
        assertEquals("new.host", CoreFactory.Prefs().getServer_address());
        assertEquals(3000, CoreFactory.Prefs().getPort());
        assertEquals("bob", CoreFactory.Prefs().getUser());
        assertEquals("pw", CoreFactory.Prefs().getPassword());
        assertEquals("1", CoreFactory.Prefs().getLanguage());
    }

    /** Grants the permission the splash asks for, as a user would in the system's dialog. */
    private void grant(SplashActivity splash, String permission) {
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, so taking it here also checks that the splash asked and
        // asked for this permission first.
        Intent asked = shadowOf(splash).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertEquals(permission, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Granted before the result is delivered, so a permission check made while the splash
        // handles the answer already sees it held.
        shadowOf(app).grantPermissions(permission);
        shadowOf(splash).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void permissionsAskedOneAfterAnotherOpenTheMainScreenOnce() throws Exception {
        // Storage already held when phone state is granted: the chain goes on to the camera.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // Phone state and camera are denied and storage is held, so the expected order is phone
        // state, then camera, then the main screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        grant(splash, Manifest.permission.READ_PHONE_STATE);
        grant(splash, Manifest.permission.CAMERA);
        next(splash, MainActivity.class);

        // Storage missing at the last step: the start waits for the answer.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        grant(splash, Manifest.permission.READ_EXTERNAL_STORAGE);
        next(splash, MainActivity.class);
        // AsyncTask.execute runs on the serial executor, so this marker finishes only after every
        // task queued before it; the 20 second limit fails the run rather than hanging it.
        FutureTask<Void> tasksDone = new FutureTask<>(() -> null);
        AsyncTask.execute(tasksDone);
        tasksDone.get(20, TimeUnit.SECONDS);
        // Runs whatever those tasks posted back, so a second start of the main screen would show
        // up in the next assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void mainScreenAnswersAfterAWindowResize() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] intent = new Intent[1];
        // A lambda cannot assign a local, so the one-slot array carries out the intent the splash
        // starts.
        waitFor(() -> (intent[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Built from the splash's own intent so the main screen gets the extras it would get in
        // the app.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent[0]).setup();
        // A resize in split screen changes only the window's bounds; the activity gets it as a handled change.
        android.content.res.Configuration config = new android.content.res.Configuration(controller.get().getResources().getConfiguration());
        // Only the window bounds differ from the current configuration: 400 by 600 pixels.
        config.windowConfiguration.setBounds(new Rect(0, 0, 400, 600));
        controller.configurationChange(config);
        shadowOf(Looper.getMainLooper()).idle();

        // Read from the controller after the change so the asserts look at the instance it now
        // holds.
        MainActivity main = controller.get();
        assertEquals(main.getString(R.string.offline_mode), ((TextView) main.findViewById(R.id.textViewSelFile)).getText().toString());
        main.findViewById(R.id.image_connect).performClick();
        next(main, ActivityConnect.class);
    }

    @Test
    public void fileNamesAndTypeCodes() {
        Configuration prefs = CoreFactory.Prefs();
        // The part after the folder is kept with its case and spaces; a string with no slash comes
        // back whole.
        assertEquals("scan 1.PDF", prefs.getFileNameFromPath("/sdcard/Docs/scan 1.PDF"));
        assertEquals("plain", prefs.getFileNameFromPath("plain"));
        // Extensions match without regard to case: JPEG 0, png 1, bmp 2, pdf 3, none -1.
        assertEquals(0, prefs.getRepoFileTypeFromNameFile("a.JPEG"));
        assertEquals(1, prefs.getRepoFileTypeFromNameFile("b.png"));
        assertEquals(2, prefs.getRepoFileTypeFromNameFile("c.bmp"));
        // The dot in the folder name "x.y" does not count; only the file's own extension decides.
        assertEquals(3, prefs.getRepoFileTypeFromNameFile("/x.y/d.pdf"));
        assertEquals(-1, prefs.getRepoFileTypeFromNameFile("noextension"));
    }
}
