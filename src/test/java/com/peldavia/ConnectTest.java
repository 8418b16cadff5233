/*
 * Tests of connecting when the app starts. Each test writes a settings line that points at a
 * TestServer, starts the app, and reads the outcome from the bottom bar, the workflow list and
 * values in Configuration and Prefs. edit() rewrites the server's JSON files in its data folder to
 * cause refusals, add workflows or change server parameters. texts() flattens a view tree into its
 * visible texts, so screens can be compared as plain lists of strings.
 */
package com.peldavia;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 3: connecting to the stand-in server, logging in and listing its workflows.
 */
public class ConnectTest extends AppTest {

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private MainActivity start(String host, int port, String password) throws Exception {
        // Host, port, a fixed user and the password, joined by #~#.
        write(settingsFile(), host + "#~#" + port + "#~#tester#~#" + password + "#~##~#");
        return startApp();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Walks the tree depth-first in child order. Only the TextView's own visibility is
        // checked, so children of an invisible group are still visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static String bottom(MainActivity main) {
        return ((TextView) main.findViewById(R.id.bottombarinfo)).getText().toString();
    }

    private void edit(String name, String from, String to) throws Exception {
        File file = new File(server.data, name);
        // A plain substring replace: if from is absent, the file is written back unchanged.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(from, to));
    }

    @Test
    public void connectsLogsInAndListsWorkflows() throws Exception {
        MainActivity main = start("localhost", server.port, "secret");

        assertEquals(main.getString(R.string.connection_ok), bottom(main));
        assertEquals("tester", ((TextView) main.findViewById(R.id.text_connect)).getText().toString());
        View list = main.findViewById(R.id.content_frame);
        // Listed in on-screen order, with Invoices before Letters.
        assertEquals(List.of("Invoices", "Letters"), texts(list));
        // The first row's first child is its icon, which must hold a drawable.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(0);
        assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
    }

    @Test
    public void refusalsLeaveTheAppOffline() throws Exception {
        MainActivity main = start("localhost", server.port, "wrong");
        assertEquals(main.getString(R.string.connection_failed) + ": " + main.getString(R.string.login_failed), bottom(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutNoWorkflow).getVisibility());
        assertFalse(texts(main.findViewById(R.id.content_frame)).contains("Invoices"));

        // Clears the singletons again so that the next start reads the rewritten files.
        resetApp();
        // Allowing only another client name produces client_notallowed.
        edit("server.json", "[\"*\"]", "[\"another-device\"]");
        main = start("localhost", server.port, "secret");
        assertEquals(main.getString(R.string.connection_failed) + ": " + main.getString(R.string.client_notallowed), bottom(main));

        resetApp();
        main = start("localhost", server.port + 100, "secret");
        // With no answer from the port, the text is connection_failed followed by a full stop,
        // with no reason.
        assertEquals(main.getString(R.string.connection_failed) + ".", bottom(main));
    }

    @Test
    public void pullToRefreshReloadsTheWorkflows() throws Exception {
        MainActivity main = start("localhost", server.port, "secret");
        // Inserts Orders just before Letters in the server's list.
        edit("workflows.json", "{\"id\": 2, \"name\": \"Letters\"", "{\"id\": 3, \"name\": \"Orders\", \"questions\": []}, {\"id\": 2, \"name\": \"Letters\"");

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipecontent_frame);
        // The private mListener is read and called directly, in place of a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !MainActivity.progress.isShowing());

        assertEquals(List.of("Invoices", "Orders", "Letters"), texts(main.findViewById(R.id.content_frame)));
    }

    @Test
    public void settingsScreenConnectsAndLogsOut() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.image_connect).performClick();
        ActivityConnect connect = next(main, ActivityConnect.class);
        ((EditText) connect.findViewById(R.id.edit_text_server)).setText("localhost");
        ((EditText) connect.findViewById(R.id.edit_text_port)).setText(String.valueOf(server.port));
        ((EditText) connect.findViewById(R.id.edit_text_username)).setText("tester");
        ((EditText) connect.findViewById(R.id.edit_text_password)).setText("secret");
        connect.findViewById(R.id.button_connect).performClick();

        // Connecting restarts the app through SplashActivity, which then opens a new MainActivity.
        main = next(next(connect, SplashActivity.class), MainActivity.class);
        waitFor(() -> !MainActivity.progress.isShowing());
        assertTrue(CoreFactory.Funcs().isConnected());
        assertTrue(texts(main.findViewById(R.id.content_frame)).contains("Letters"));

        main.findViewById(R.id.image_connect).performClick();
        connect = next(main, ActivityConnect.class);
        TextView button = connect.findViewById(R.id.button_connect);
        assertEquals(connect.getString(R.string.logout), button.getText().toString());
        button.performClick();
        // Logout rewrites both files, clearing the host, user and password and writing -1 into
        // both preference fields.
        assertEquals("#~#1987#~##~##~#null#~#", read(settingsFile()));
        assertEquals("#~#-1#~#-1", read(preferenceFile()));
        main = next(next(connect, SplashActivity.class), MainActivity.class);
        assertFalse(CoreFactory.Funcs().isConnected());
        assertEquals(main.getString(R.string.offline_mode), ((TextView) main.findViewById(R.id.textViewSelFile)).getText().toString());
    }

    @Test
    public void serverConfigurationReachesThePreferences() throws Exception {
        edit("server.json", "\"AllowFolderBrowse\": \"1\"", "\"AllowFolderBrowse\": \"0\"");
        MainActivity main = start("http://localhost", server.port, "secret");
        assertEquals(0, Configuration.SPARAM_ALLOWFOLDERBROWSE);
        assertEquals(0, Configuration.SPARAM_KEEPORIGINAL);
        assertEquals(0, Configuration.SPARAM_ALLOWVERIFICATION);
        assertEquals("Documents", CoreFactory.Prefs().getDefaultFolder());
        assertFalse(main.findViewById(R.id.rel_fol).isEnabled());

        resetApp();
        // A local preference line beats the server's values: default folder Scans and the folder
        // button enabled.
        write(preferenceFile(), "Scans#~#0#~#1");
        main = start("localhost", server.port, "secret");
        assertEquals("Scans", CoreFactory.Prefs().getDefaultFolder());
        assertTrue(main.findViewById(R.id.rel_fol).isEnabled());
    }

    @Test
    public void httpsSetsSslAndMalformedConfigurationStillConnects() throws Exception {
        MainActivity main = start("https://localhost", server.port + 100, "secret");
        assertTrue(CoreFactory.Prefs().getSsl());
        assertFalse(CoreFactory.Funcs().isConnected());

        resetApp();
        // A non-numeric KeepOriginal still lets the app connect and apply the other parameters.
        edit("server.json", "\"KeepOriginal\": \"0\"", "\"KeepOriginal\": \"no\"");
        main = start("localhost", server.port, "secret");
        assertEquals(main.getString(R.string.connection_ok), bottom(main));
        assertEquals("Documents", Configuration.SPARAM_DEFAULTFOLDER);
        assertEquals(1, Configuration.SPARAM_ALLOWFOLDERBROWSE);
    }
}
