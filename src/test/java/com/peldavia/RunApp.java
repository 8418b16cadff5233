/*
 * Seeds the saved settings from JVM properties, starts the app through AppTest and prints every
 * visible non-empty text of the main screen, walking the decor view depth first with two more
 * spaces per level.
 */
package com.peldavia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as a user would and prints what its main screen shows. Robolectric is the host:
 * permissions granted, the settings a user would have saved (-Dserver, -Dport, -Duser, -Dpassword).
 */
public class RunApp extends AppTest {

    @Test
    public void run() throws Exception {
        // Fields are joined by #~#: server, port, user, password, then an empty fifth field
        // (StartTest reads that one back as the language) and a closing separator.
        write(settingsFile(), System.getProperty("server", "localhost") + "#~#" + System.getProperty("port", "1987")
                + "#~#" + System.getProperty("user", "demo") + "#~#" + System.getProperty("password", "demo") + "#~##~#");
        MainActivity main = startApp();
        waitFor(() -> true);
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree, so the walk stops here rather than only skipping
        // this view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
