package com.peldavia;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
    public void logoutClearsBothFiles() throws Exception {
        write(settingsFile(), "host#~#2000#~#ann#~#secret#~#0#~#");
        write(preferenceFile(), "Scans#~#1#~#1");
        MainActivity main = startApp();
        CoreFactory.Funcs().setConnected(true);

        main.findViewById(R.id.image_connect).performClick();
        ActivityConnect connect = next(main, ActivityConnect.class);
        TextView button = connect.findViewById(R.id.button_connect);
        assertEquals(connect.getString(R.string.logout), button.getText().toString());
        button.performClick();

        assertEquals("#~#1987#~##~##~#0#~#", read(settingsFile()));
        assertEquals("#~#-1#~#-1", read(preferenceFile()));
        assertEquals("", ((EditText) connect.findViewById(R.id.edit_text_server)).getText().toString());
        next(next(connect, SplashActivity.class), MainActivity.class);
        assertEquals("", CoreFactory.Prefs().getUser());
        assertEquals(1987, CoreFactory.Prefs().getPort());
        assertEquals("", CoreFactory.Prefs().getDefaultFolder());
    }

    @Test
    public void preferenceFileDecidesTheFolderButton() throws Exception {
        write(preferenceFile(), "Scans#~#1#~#0");
        MainActivity main = startApp();

        assertEquals("Scans", CoreFactory.Prefs().getDefaultFolder());
        assertEquals(1, CoreFactory.Prefs().getDeleteFileProcess());
        assertFalse(main.findViewById(R.id.rel_fol).isEnabled());
        assertFalse(main.findViewById(R.id.text_folder).isEnabled());
    }

    @Test
    public void folderBrowseRuleFallsBackToTheServer() {
        Configuration prefs = CoreFactory.Prefs();
        Configuration.SPARAM_ALLOWFOLDERBROWSE = 0;
        assertFalse(prefs.getCheckAllowFolderBrowse());
        prefs.setAllowFolderBrowse(1);
        assertTrue(prefs.getCheckAllowFolderBrowse());
        Configuration.SPARAM_ALLOWFOLDERBROWSE = 1;
        prefs.setAllowFolderBrowse(0);
        assertFalse(prefs.getCheckAllowFolderBrowse());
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

    @Test
    public void languageIndexes() {
        Configuration prefs = CoreFactory.Prefs();
        assertEquals(2, prefs.getLanguageFromIndex("2"));
        assertEquals(-1, prefs.getLanguageFromIndex("3"));
        assertEquals(-1, prefs.getLanguageFromIndex("null"));
        prefs.setLanguage("null");
        assertNull(prefs.getLanguage());
        prefs.setLanguage("1");
        assertEquals("1", prefs.getLanguage());
    }
}
