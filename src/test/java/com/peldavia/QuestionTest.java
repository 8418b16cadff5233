/*
 * Checks a workflow's questions screen, reached from the main screen with one file picked. Its
 * fields are built from the server's workflows.json, and the answers are sent with the file, or
 * the send fails while the server can't be reached. open sets the device id and settings, starts
 * the app, records the file in preferences, taps the first workflow and waits until the question
 * fragment and every pick list have loaded. fields and items then read the fragment's layout. A
 * fresh TestServer for each test owns the data folder where sent files land.
 */
package com.peldavia;

import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.peldavia.core.CoreFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Issue 6: a workflow's questions answered, then the files sent with the answers.
 */
public class QuestionTest extends AppTest {
    private TestServer server;
    /**
     * The main screen open created; the back test resumes it by hand.
     */
    private MainActivity main;
    /**
     * The picked file, written to external storage with the text invoice 42.
     */
    private File file;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void backKeepsTheFilesSelected() throws Exception {
        QuestionActivity question = open();
        // Back finishes the questions screen without sending anything.
        question.onBackPressed();
        assertTrue(question.isFinishing());
        // Resuming main by hand is what refreshes its bottom bar and the delete button from
        // preferences.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(Arrays.asList(file.getPath()), CoreFactory.Prefs().getTakesfile());
        assertEquals(file.getPath(), MainActivity.bottombar1.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_deletelist).getVisibility());
    }

    @Test
    public void answersAndItemsBelongToTheirQuestions() throws Exception {
        // Replaces the server's workflows with one that has three questions. In the fields layout
        // their inputs sit at children 1, 3 and 5.
        write(new File(server.data, "workflows.json"), """
                {"workflows": [{"id": 1, "name": "Invoices", "icon": "icons/1.png", "questions": [
                  {"id": 5, "label": "Reference", "defaultValue": "R-1", "items": []},
                  {"id": 2, "label": "Department", "defaultValue": "Sales", "items": ["Sales", "Purchasing"]},
                  {"id": 7, "label": "Year", "defaultValue": "2024", "items": ["2023", "2024"]}]}]}""");
        QuestionActivity question = open();
        LinearLayout fields = fields(question);
        // A question with no items becomes a text field holding its default value.
        EditText reference = (EditText) fields.getChildAt(1);
        assertEquals("R-1", reference.getText().toString());
        assertEquals(Arrays.asList("Sales", "Purchasing"), items((Spinner) fields.getChildAt(3)));
        assertEquals(Arrays.asList("2023", "2024"), items((Spinner) fields.getChildAt(5)));
        // A pick list starts on the item equal to the question's default value.
        assertEquals("2024", ((Spinner) fields.getChildAt(5)).getSelectedItem());

        reference.setText("INV-9");
        ((Spinner) fields.getChildAt(3)).setSelection(1);
        // Sending returns to MainActivity.
        question.findViewById(R.id.button_send).performClick();
        next(question, MainActivity.class);
        // The server stores each submission in its own folder under ftp/Workflow-1; this test
        // makes only one.
        File folder = new File(server.data, "ftp/Workflow-1").listFiles()[0];
        // submission.json names the stored files and maps each question id, as a string, to its
        // answer.
        JSONObject record = new JSONObject(read(new File(folder, "submission.json")));
        assertEquals("invoice 42", read(new File(folder, record.getJSONArray("files").getString(0))));
        JSONObject answers = record.getJSONObject("answers");
        assertEquals("INV-9", answers.getString("5"));
        assertEquals("Purchasing", answers.getString("2"));
        assertEquals("2024", answers.getString("7"));
    }

    @Test
    public void failedSendShowsTheErrorAndClearsTheFiles() throws Exception {
        QuestionActivity question = open();
        // Nothing listens 100 ports above the server, so the send's connection is refused.
        CoreFactory.Prefs().setPort(server.port + 100);
        question.findViewById(R.id.button_send).performClick();
        MainActivity back = next(question, MainActivity.class);
        // MainActivity is started with calling-activity 1.
        assertEquals(1, back.getIntent().getIntExtra("calling-activity", 0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
        // After the failure, the picked files and the photo count are both cleared.
        assertTrue(CoreFactory.Prefs().getTakesfile().isEmpty());
        assertEquals(0, CoreFactory.Prefs().getNum_takePhoto());
        assertFalse(new File(server.data, "ftp/Workflow-1").exists());
    }

    /** From the app's start: a file picked, workflow 1 ("Invoices", the first row) tapped, its questions shown with their pick lists loaded. */
    private QuestionActivity open() throws Exception {
        // The device id the app sends as its client id; the server keeps the answers by it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The same settings layout as the other tests: host, port, user, password and two empty
        // fields.
        write(settingsFile(), "localhost#~#" + server.port + "#~#tester#~#secret#~##~#");
        main = startApp();
        file = new File(Environment.getExternalStorageDirectory(), "invoice.pdf");
        write(file, "invoice 42");
        // The file is picked through preferences rather than the picker, with a photo count of 1
        // to match.
        CoreFactory.Prefs().setTakeFiles(file.getPath());
        CoreFactory.Prefs().setNum_takePhoto(1);
        ViewGroup list = (ViewGroup) ((ViewGroup) main.findViewById(R.id.content_frame)).getChildAt(0);
        // The first row of the main screen's list is workflow 1.
        list.getChildAt(0).performClick();
        QuestionActivity question = next(main, QuestionActivity.class);
        // The fragment is added after the activity starts, so the test waits for it.
        waitFor(() -> question.getSupportFragmentManager().findFragmentById(R.id.question_frame) != null);
        for (int i = 0; i < fields(question).getChildCount(); i++) {
            View field = fields(question).getChildAt(i);
            // Pick lists fill in later. The wait ends for a Spinner only once it holds two or more
            // items; other fields pass at once.
            waitFor(() -> !(field instanceof Spinner) || ((Spinner) field).getCount() > 1);
        }
        return question;
    }

    private static LinearLayout fields(QuestionActivity question) {
        View view = question.getSupportFragmentManager().findFragmentById(R.id.question_frame).getView();
        // The fragment's view is a ScrollView wrapping the LinearLayout of question fields.
        return (LinearLayout) ((ScrollView) view).getChildAt(0);
    }

    /**
     * Items in adapter order, so tests can compare them with the question's items list.
     */
    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i));
        }
        return items;
    }
}
