package com.peldavia;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 2: the start, the settings screen and the two settings files, with no server.
 */
public class StartTest extends AppTest {

    @Test
    public void startsOfflineWithoutSettings() throws Exception {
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
        write(settingsFile(), "old.host#~#2000#~#ann#~#secret#~#1#~#");
        MainActivity main = startApp();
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

        port.setText("not a port");
        connect.findViewById(R.id.button_connect).performClick();
        assertEquals("old.host#~#2000#~#ann#~#secret#~#1#~#", read(settingsFile()));
        // That click starts a splash too; taken here, so that the next one is the second click's.
        assertEquals(SplashActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());

        server.setText("new.host");
        port.setText("3000");
        user.setText("bob");
        password.setText("pw");
        connect.findViewById(R.id.button_connect).performClick();
        assertEquals("new.host#~#3000#~#bob#~#pw#~#1#~#", read(settingsFile()));

        SplashActivity splash = next(connect, SplashActivity.class);
        next(splash, MainActivity.class);
        assertEquals("new.host", CoreFactory.Prefs().getServer_address());
        assertEquals(3000, CoreFactory.Prefs().getPort());
        assertEquals("bob", CoreFactory.Prefs().getUser());
        assertEquals("pw", CoreFactory.Prefs().getPassword());
        assertEquals("1", CoreFactory.Prefs().getLanguage());
    }

    @Test
    public void fileNamesAndTypeCodes() {
        Configuration prefs = CoreFactory.Prefs();
        assertEquals("scan 1.PDF", prefs.getFileNameFromPath("/sdcard/Docs/scan 1.PDF"));
        assertEquals("plain", prefs.getFileNameFromPath("plain"));
        assertEquals(0, prefs.getRepoFileTypeFromNameFile("a.JPEG"));
        assertEquals(1, prefs.getRepoFileTypeFromNameFile("b.png"));
        assertEquals(2, prefs.getRepoFileTypeFromNameFile("c.bmp"));
        assertEquals(3, prefs.getRepoFileTypeFromNameFile("/x.y/d.pdf"));
        assertEquals(-1, prefs.getRepoFileTypeFromNameFile("noextension"));
    }
}
