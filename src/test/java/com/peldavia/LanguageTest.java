/*
 * Tests of the language setting. The settings screen shows two quick choices and a lang_3 button
 * that opens the full list. Choosing a language relabels the screen at once and writes its index
 * into the fifth field of the settings line, and the next start shows that language. The quick
 * choices change with the device locale and with the language in use, so Locale's default is saved
 * at class load and restored after each test.
 */
package com.peldavia;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 4: the app's language, chosen on the settings screen and kept for the next start.
 */
public class LanguageTest extends AppTest {

    /**
     * Captured once at class load, before any test changes the default.
     */
    private static final Locale DEVICE = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(DEVICE);
    }

    private ActivityConnect openSettings() throws Exception {
        // The fifth field holds null, which indexToCodeToLocaleAndBack shows reads back as no
        // language chosen.
        write(settingsFile(), "host#~#2000#~#ann#~#pw#~#null#~#");
        MainActivity main = startApp();
        main.findViewById(R.id.image_connect).performClick();
        return next(main, ActivityConnect.class);
    }

    private static String text(ActivityConnect a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen's texts, hint by hint, as one string. */
    private static String texts(ActivityConnect a) {
        // Title, intro text, button and the four input hints, joined by | so that one assertion
        // compares a whole screen.
        String s = ((Toolbar) a.findViewById(R.id.toolbar)).getTitle() + "|" + text(a, R.id.textview) + "|" + text(a, R.id.button_connect);
        for (int id : new int[]{R.id.text_input_server, R.id.text_input_port, R.id.text_input_user, R.id.text_input_pass}) {
            s += "|" + ((TextInputLayout) a.findViewById(id)).getHint();
        }
        return s;
    }

    @Test
    public void settingsScreenSwitchesAndSavesTheLanguage() throws Exception {
        ActivityConnect connect = openSettings();
        assertEquals("English", text(connect, R.id.lang_1));
        assertEquals("Español", text(connect, R.id.lang_2));
        assertEquals("Settings|Enter the server's address and your account to connect.|Connect|Server address|Port|User name|Password", texts(connect));

        connect.findViewById(R.id.lang_2).performClick();
        assertEquals("Ajustes|Introduzca la dirección del servidor y su cuenta para conectarse.|Conectar|Dirección del servidor|Puerto|Nombre de usuario|Contraseña", texts(connect));
        // Español is index 2, and the other fields are left unchanged.
        assertEquals("host#~#2000#~#ann#~#pw#~#2#~#", read(settingsFile()));
        // With Spanish in use, the quick buttons become Italiano and Más….
        assertEquals("Italiano", text(connect, R.id.lang_1));
        assertEquals("Más…", text(connect, R.id.lang_3));

        connect.findViewById(R.id.lang_1).performClick();
        String italian = "Impostazioni|Inserisci l'indirizzo del server e il tuo account per connetterti.|Connetti|Indirizzo del server|Porta|Nome utente|Password";
        assertEquals(italian, texts(connect));
        assertEquals("host#~#2000#~#ann#~#pw#~#1#~#", read(settingsFile()));

        connect.findViewById(R.id.lang_3).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = list.getListView();
        // All three languages are listed, with Español at position 2, the same as its index.
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("Español", items.getAdapter().getItem(2));
        // Cancelling the list leaves both the screen and the file in Italian.
        list.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(italian, texts(connect));
        assertEquals("host#~#2000#~#ann#~#pw#~#1#~#", read(settingsFile()));

        connect.findViewById(R.id.lang_3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Item 0 is English, which is saved as 0.
        assertEquals("Settings|Enter the server's address and your account to connect.|Connect|Server address|Port|User name|Password", texts(connect));
        assertEquals("host#~#2000#~#ann#~#pw#~#0#~#", read(settingsFile()));
    }

    @Test
    public void nextStartShowsTheChosenLanguage() throws Exception {
        // Only the language field, 2, is set; the app starts offline, yet both the splash and main
        // screens are already in Spanish.
        write(settingsFile(), "#~#1987#~##~##~#2#~#");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Conectando con el servidor…", ((TextView) splash.findViewById(R.id.activity_splash_textView)).getText().toString());
        MainActivity main = next(splash, MainActivity.class);
        assertEquals("Modo sin conexión", ((TextView) main.findViewById(R.id.textViewSelFile)).getText().toString());
        assertEquals("Carpeta", ((TextView) main.findViewById(R.id.text_folder)).getText().toString());
        assertEquals("Cámara", ((TextView) main.findViewById(R.id.text_camera)).getText().toString());
        assertEquals("No hay ningún flujo de trabajo disponible", ((TextView) main.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void firstTimeOffersTheDeviceLanguage() throws Exception {
        Locale.setDefault(Locale.ITALY);
        ActivityConnect connect = openSettings();
        // On an Italian device, Italiano is offered next to English before any choice is made.
        assertEquals("English", text(connect, R.id.lang_1));
        assertEquals("Italiano", text(connect, R.id.lang_2));
        connect.findViewById(R.id.lang_2).performClick();
        assertEquals("Connetti", text(connect, R.id.button_connect));
        assertEquals("host#~#2000#~#ann#~#pw#~#1#~#", read(settingsFile()));
    }

    @Test
    public void indexToCodeToLocaleAndBack() {
        Configuration prefs = CoreFactory.Prefs();
        String[] names = app.getResources().getStringArray(R.array.languages_array);
        assertEquals(3, names.length);
        for (int i = 0; i < names.length; i++) {
            // Round trip for each index: index to code, code stored, then read back as the index.
            // changeLanguage then sets a locale whose name in its own language matches the array
            // entry, ignoring case.
            prefs.setLanguage("" + prefs.getLanguageFromIndex("" + i));
            assertEquals("" + i, prefs.getLanguage());
            android.content.res.Configuration conf = new android.content.res.Configuration();
            prefs.changeLanguage(conf);
            Locale locale = conf.getLocales().get(0);
            assertTrue(names[i].equalsIgnoreCase(locale.getDisplayLanguage(locale)));
        }
        // null, -1 and 3, which is one past the last index, all read back as null, and
        // changeLanguage then leaves the locale already set, German here, as it was.
        for (String unset : new String[]{"null", "-1", "3"}) {
            prefs.setLanguage(unset);
            assertNull(prefs.getLanguage());
            android.content.res.Configuration conf = new android.content.res.Configuration();
            conf.setLocale(Locale.GERMAN);
            prefs.changeLanguage(conf);
            assertEquals(Locale.GERMAN, conf.getLocales().get(0));
        }
    }
}
