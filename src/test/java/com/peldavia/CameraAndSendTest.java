/*
 * Robolectric tests of taking photos and picking files into the main screen's list, then sending
 * that list to workflow 2, "Letters", or through the question screen of "Invoices". Each test
 * writes the TestServer's port into the settings file, and received() reads what arrived under the
 * server's data folder. The camera is shadowed so every shot yields different bytes, which lets a
 * file on the server be matched with the shot that produced it. files is fetched from Prefs once
 * per test and watched to tell when a send has finished.
 */
package com.peldavia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavia.core.CoreFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5: photos and picked files, sent to a workflow over FTP.
 */
@Config(shadows = CameraAndSendTest.JpegCamera.class)
public class CameraAndSendTest extends AppTest {

    /** The device camera: each shot delivers other bytes (ShadowCamera delivers none). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * A picture's bytes are this prefix plus the running shot number, so the third shot ever
         * gives the prefix followed by 3.
         */
        static final String JPEG = "JPEG\r\n";
        /**
         * Static and never reset, so the count runs across tests; assertions use shots and shots -
         * 1 rather than fixed numbers.
         */
        static int shots;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Pre-increment, so the first shot delivers 1. Only the jpeg callback is called;
            // shutter and raw are never used.
            jpeg.onPictureTaken((JPEG + ++shots).getBytes(), null);
        }
    }

    private TestServer server;
    private File docs;
    private File pdf;
    private List<String> files;
    private TextView bar;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
        // The host, the server's port, the user and the password, in the order the settings file
        // keeps them.
        write(settingsFile(), "localhost#~#" + server.port + "#~#tester#~#secret#~##~#");
        // Documents holds one PDF and an empty subfolder, which the folder tests browse into.
        docs = new File(Environment.getExternalStorageDirectory(), "Documents");
        pdf = new File(docs, "letter.pdf");
        new File(docs, "empty").mkdirs();
        write(pdf, "%PDF-1.4 letter");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private MainActivity start() throws Exception {
        MainActivity main = startApp();
        // Fetched once; the waitFor conditions below all read this same object.
        files = CoreFactory.Prefs().getTakesfile();
        bar = main.findViewById(R.id.bottombarinfo);
        return main;
    }

    /** Takes the shots, goes back to the main screen. */
    private void shoot(MainActivity main, CameraActivity camera, int shots) {
        for (int i = 0; i < shots; i++) {
            camera.findViewById(R.id.camera_shutter).performClick();
        }
        // Backs out of the camera, then resumes main as a return to it would, before bar is
        // checked.
        camera.onBackPressed();
        main.onResume();
    }

    /** Taps the workflow of this name in the main screen's list. */
    private void tap(MainActivity main, String name) {
        // The first child of content_frame is the workflow list, and rows are matched by their
        // item_name text.
        ViewGroup list = (ViewGroup) ((ViewGroup) main.findViewById(R.id.content_frame)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
            }
        }
    }

    private void open(SelectActivity select, String name) {
        ListView list = select.findViewById(R.id.select_list);
        // The position comes from the adapter's strings, so folders must be named with their
        // trailing slash, e.g. "empty/".
        list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(name), 0);
    }

    /** Taps workflow 2 "Letters" and waits until the main screen says how it went. */
    private void send(MainActivity main) throws Exception {
        tap(main, "Letters");
        // progressFTP must already be showing right after the tap; the wait then ends once the
        // send has emptied files.
        assertTrue(MainActivity.progressFTP.isShowing());
        waitFor(() -> files.isEmpty());
        assertFalse(MainActivity.progressFTP.isShowing());
    }

    /** The record of the last submission to workflow 2, whose files are given as pairs: content, name after the folder's. */
    private JSONObject received(String... sent) throws Exception {
        // The last folder in sorted order is taken as the newest submission.
        File[] folders = new File(server.data, "ftp/Workflow-2").listFiles();
        Arrays.sort(folders);
        File folder = folders[folders.length - 1];
        JSONObject record = new JSONObject(read(new File(folder, "submission.json")));
        assertEquals(2, record.getInt("workflow"));
        // sent holds pairs, so ("a", "_1", "b", "_2") expects 2 files, named after the folder plus
        // "_1" and "_2", with contents a and b.
        assertEquals(sent.length / 2, record.getJSONArray("files").length());
        for (int i = 0; i < sent.length; i += 2) {
            assertEquals(folder.getName() + sent[i + 1], record.getJSONArray("files").getString(i / 2));
            assertEquals(sent[i], read(new File(folder, folder.getName() + sent[i + 1])));
        }
        return record;
    }

    @Test
    public void photosFromTheCameraButton() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.rel_cam).performClick();
        shoot(main, next(main, CameraActivity.class), 1);
        // With a single file, bar shows its full path; with two it shows a count, as checked
        // further down.
        assertEquals(files.get(0), bar.getText().toString());
        // Saved in Documents under a name of two-digit groups, then three digits and _1, the
        // shot's place in the count.
        assertTrue(files.get(0).matches(docs + "/\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d \\d{3}_1\\.jpg"));
        assertEquals(JpegCamera.JPEG + JpegCamera.shots, read(new File(files.get(0))));

        // Clearing the list also sets the photo count back to 0.
        main.findViewById(R.id.btn_deletelist).performClick();
        assertTrue(files.isEmpty());
        assertEquals(0, CoreFactory.Prefs().getNum_takePhoto());

        main.findViewById(R.id.image_camera).performClick();
        shoot(main, next(main, CameraActivity.class), 2);
        // Numbering restarted after the clear, so the second shot of this round ends in _2.
        assertEquals("Document (2 photos)", bar.getText().toString());
        assertTrue(files.get(1).endsWith("_2.jpg"));
        assertEquals(2, CoreFactory.Prefs().getNum_takePhoto());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_deletelist).getVisibility());

        // Older devices: the system camera, a cancelled shot dropped from the list.
        main.takePhoto();
        // takePhoto adds the file before the system camera answers; a RESULT_CANCELED result then
        // removes it, taking the list from 3 to 2.
        assertEquals(3, files.size());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, files.size());

        CoreFactory.Prefs().setDefaulFolder("");
        main.findViewById(R.id.text_camera).performClick();
        shoot(main, next(main, CameraActivity.class), 1);
        assertTrue(files.get(2).startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Document Navigator/"));
    }

    @Test
    public void pickFromTheFolderButton() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.rel_fol).performClick();
        SelectActivity select = next(main, SelectActivity.class);
        TextView path = select.findViewById(R.id.select_path);
        // Browsing starts in Documents.
        assertEquals(docs.getPath(), path.getText().toString());
        open(select, "empty/");
        assertEquals(View.VISIBLE, select.findViewById(R.id.select_empty).getVisibility());
        // Two ups: out of empty back to Documents, then to the storage root, where the up button
        // is hidden.
        select.findViewById(R.id.select_up).performClick();
        select.findViewById(R.id.select_up).performClick();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), path.getText().toString());
        assertEquals(View.GONE, select.findViewById(R.id.select_up).getVisibility());
        open(select, "Documents/");
        assertEquals(View.GONE, select.findViewById(R.id.select_empty).getVisibility());
        // Picking a file closes the picker; bar shows the path once main resumes, and the count
        // becomes 1.
        open(select, "letter.pdf");

        assertTrue(select.isFinishing());
        main.onResume();
        assertEquals(pdf.getPath(), bar.getText().toString());
        assertEquals(1, CoreFactory.Prefs().getNum_takePhoto());
    }

    @Test
    public void sendPhotosThenWorkflowFirstWithTheCamera() throws Exception {
        // With this preference line, tapping a workflow with nothing selected opens the camera
        // rather than the picker, as the second half of the test checks.
        write(preferenceFile(), "#~#1#~#0");
        MainActivity main = start();
        main.findViewById(R.id.rel_cam).performClick();
        shoot(main, next(main, CameraActivity.class), 2);
        String first = files.get(0), second = files.get(1);
        send(main);
        assertEquals("Done", bar.getText().toString());
        // The earlier shot holds shots - 1 and the later one holds shots; photos are marked as
        // single pages.
        assertTrue(received(JpegCamera.JPEG + (JpegCamera.shots - 1), "_1", JpegCamera.JPEG + JpegCamera.shots, "_2").getBoolean("singlePages"));
        // Sent photos are deleted from the device here, whereas workflowFirstPicksADocument finds
        // its picked PDF still in place.
        assertFalse(new File(first).exists() || new File(second).exists());

        // Nothing selected and no folder browsing: the camera (its count starts again), then the shot is sent.
        tap(main, "Letters");
        CameraActivity camera = next(main, CameraActivity.class);
        // The tapped workflow is passed on in call_extra_wf.
        assertEquals("1", camera.getIntent().getStringExtra("call_extra_wf"));
        shoot(main, camera, 1);
        // Sending starts on its own after the shot, so the wait needs both the emptied list and
        // Done.
        waitFor(() -> files.isEmpty() && bar.getText().toString().equals("Done"));
        received(JpegCamera.JPEG + JpegCamera.shots, "_1");
    }

    @Test
    public void workflowFirstPicksADocument() throws Exception {
        MainActivity main = start();
        tap(main, "Letters");
        SelectActivity select = next(main, SelectActivity.class);
        assertEquals("1", select.getIntent().getStringExtra("call_extra_wf"));
        open(select, "letter.pdf");
        waitFor(() -> files.isEmpty() && bar.getText().toString().equals("Done"));
        // A lone picked file keeps its name without a suffix and is not marked as single pages.
        assertFalse(received("%PDF-1.4 letter", "").getBoolean("singlePages"));
        assertTrue(pdf.exists());

        // A workflow with questions: its screen sends the pick.
        tap(main, "Invoices");
        open(next(main, SelectActivity.class), "letter.pdf");
        // Invoices has questions, so the pick goes on to QuestionActivity with FromMain set, and
        // files still holds the PDF.
        assertTrue(next(main, QuestionActivity.class).getIntent().getBooleanExtra("FromMain", false));
        assertEquals(Arrays.asList(pdf.getPath()), files);
    }

    /** A picked file, then a photo: the camera button starts the photo count again, not the list. */
    private void pickThenShoot(MainActivity main) throws Exception {
        main.findViewById(R.id.rel_fol).performClick();
        open(next(main, SelectActivity.class), "letter.pdf");
        main.findViewById(R.id.rel_cam).performClick();
        shoot(main, next(main, CameraActivity.class), 1);
    }

    @Test
    public void aMixedListIsSentWhole() throws Exception {
        MainActivity main = start();
        List<CharSequence> steps = new ArrayList<>();
        // The static dialog is replaced by one that records each message the send posts.
        MainActivity.progressFTP = new ProgressDialog(main) {
            @Override
            public void setMessage(CharSequence message) {
                steps.add(message);
                super.setMessage(message);
            }
        };
        pickThenShoot(main);
        send(main);
        // Mixed list, in list order: the PDF as _1 and the photo as _2.
        assertTrue(received("%PDF-1.4 letter", "_1", JpegCamera.JPEG + JpegCamera.shots, "_2").getBoolean("singlePages"));
        // steps is printed as the message if the assertion fails.
        assertTrue(steps.toString(), steps.contains("Storing 1/2"));

        // The same through a workflow's questions.
        pickThenShoot(main);
        tap(main, "Invoices");
        QuestionActivity question = next(main, QuestionActivity.class);
        // The send button exists only once the question fragment is attached.
        waitFor(() -> question.getSupportFragmentManager().findFragmentById(R.id.question_frame) != null);
        question.findViewById(R.id.button_send).performClick();
        next(question, MainActivity.class);
        // Invoices' submissions land under Workflow-1.
        File folder = new File(server.data, "ftp/Workflow-1").listFiles()[0];
        assertEquals(2, new JSONObject(read(new File(folder, "submission.json"))).getJSONArray("files").length());
    }

    @Test
    public void ftpRefusingOrDownShowsTheErrorAndClearsTheList() throws Exception {
        MainActivity main = start();
        // A plain file sits where the workflow's folder should be, so storing fails; send() still
        // waits for the list to empty.
        write(new File(server.data, "ftp/Workflow-2"), "a file where the workflow's folder goes");
        main.findViewById(R.id.rel_fol).performClick();
        open(next(main, SelectActivity.class), "letter.pdf");
        send(main);
        assertEquals(main.getString(R.string.error), bar.getText().toString());

        main.findViewById(R.id.rel_fol).performClick();
        open(next(main, SelectActivity.class), "letter.pdf");
        // The socket closes before the port is used; the test expects nothing to accept on that
        // port plus 2, so bar shows the refusal.
        try (ServerSocket socket = new ServerSocket(0)) {
            CoreFactory.Prefs().setPort(socket.getLocalPort() + 2);
        }
        send(main);
        assertEquals("Connection refused", bar.getText().toString());
        // The failed send also sets the photo count back to 0.
        assertEquals(0, CoreFactory.Prefs().getNum_takePhoto());
    }
}
