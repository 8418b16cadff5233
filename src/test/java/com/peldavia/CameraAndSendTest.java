package com.peldavia;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.ItemContent;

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
import java.nio.file.Files;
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
        static final String JPEG = "JPEG\r\n";
        static int shots;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new TestServer();
        write(settingsFile(), "localhost#~#" + server.port + "#~#tester#~#secret#~##~#");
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
        files = CoreFactory.Prefs().getTakesfile();
        bar = main.findViewById(R.id.bottombarinfo);
        return main;
    }

    /** Takes the shots, goes back to the main screen. */
    private void shoot(MainActivity main, CameraActivity camera, int shots) {
        for (int i = 0; i < shots; i++) {
            camera.findViewById(R.id.camera_shutter).performClick();
        }
        camera.onBackPressed();
        main.onResume();
    }

    private void open(SelectActivity select, String name) {
        ListView list = select.findViewById(R.id.select_list);
        list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(name), 0);
    }

    /** Sends to workflow 2 "Letters" and waits until the main screen says how it went. */
    private void send(MainActivity main) throws Exception {
        main.onListFragmentInteraction(new ItemContent.Item("2"));
        assertTrue(MainActivity.progressFTP.isShowing());
        waitFor(() -> files.isEmpty());
        assertFalse(MainActivity.progressFTP.isShowing());
    }

    /** The last submission: its folder's name, then the names of the stored files, each checked against the local file. */
    private JSONObject received(String... local) throws Exception {
        File[] sent = new File(server.data, "ftp/Workflow-2").listFiles();
        Arrays.sort(sent);
        File folder = sent[sent.length - 1];
        JSONObject record = new JSONObject(read(new File(folder, "submission.json")));
        assertEquals(2, record.getInt("workflow"));
        assertEquals(local.length / 2, record.getJSONArray("files").length());
        for (int i = 0; i < local.length; i += 2) {
            assertEquals(folder.getName() + local[i + 1], record.getJSONArray("files").getString(i / 2));
            assertEquals(local[i], read(new File(folder, folder.getName() + local[i + 1])));
        }
        return record;
    }

    @Test
    public void photosFromTheCameraButton() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.rel_cam).performClick();
        shoot(main, next(main, CameraActivity.class), 1);
        assertEquals(files.get(0), bar.getText().toString());
        assertTrue(files.get(0).matches(docs + "/\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d \\d{3}_1\\.jpg"));
        assertEquals(JpegCamera.JPEG + JpegCamera.shots, read(new File(files.get(0))));

        main.findViewById(R.id.btn_deletelist).performClick();
        assertTrue(files.isEmpty());
        assertEquals(0, CoreFactory.Prefs().getNum_takePhoto());

        main.findViewById(R.id.image_camera).performClick();
        shoot(main, next(main, CameraActivity.class), 2);
        assertEquals("Document (2 photos)", bar.getText().toString());
        assertTrue(files.get(1).endsWith("_2.jpg"));
        assertEquals(2, CoreFactory.Prefs().getNum_takePhoto());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_deletelist).getVisibility());

        CoreFactory.Prefs().setDefaulFolder("");
        main.findViewById(R.id.text_camera).performClick();
        shoot(main, next(main, CameraActivity.class), 1);
        assertTrue(files.get(2).startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Document Navigator/"));

        // Older devices: the system camera, a cancelled shot dropped from the list.
        main.takePhoto();
        assertEquals(4, files.size());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, files.size());
    }

    @Test
    public void pickFromTheFolderButton() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.rel_fol).performClick();
        SelectActivity select = next(main, SelectActivity.class);
        TextView path = select.findViewById(R.id.select_path);
        assertEquals(docs.getPath(), path.getText().toString());
        open(select, "empty/");
        assertEquals(View.VISIBLE, select.findViewById(R.id.select_empty).getVisibility());
        select.findViewById(R.id.select_up).performClick();
        select.findViewById(R.id.select_up).performClick();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), path.getText().toString());
        assertEquals(View.GONE, select.findViewById(R.id.select_up).getVisibility());
        open(select, "Documents/");
        assertEquals(View.GONE, select.findViewById(R.id.select_empty).getVisibility());
        open(select, "letter.pdf");

        assertTrue(select.isFinishing());
        main.onResume();
        assertEquals(pdf.getPath(), bar.getText().toString());
        assertEquals(1, CoreFactory.Prefs().getNum_takePhoto());
    }

    @Test
    public void sendPhotosThenWorkflowFirstWithTheCamera() throws Exception {
        write(preferenceFile(), "#~#1#~#0");
        MainActivity main = start();
        main.findViewById(R.id.rel_cam).performClick();
        shoot(main, next(main, CameraActivity.class), 2);
        String first = files.get(0), second = files.get(1);
        send(main);
        assertEquals("Done", bar.getText().toString());
        assertTrue(received(JpegCamera.JPEG + (JpegCamera.shots - 1), "_1", JpegCamera.JPEG + JpegCamera.shots, "_2").getBoolean("singlePages"));
        assertFalse(new File(first).exists() || new File(second).exists());

        // Nothing selected and no folder browsing: the camera, then the shot goes to the workflow.
        main.onListFragmentInteraction(new ItemContent.Item("2"));
        CameraActivity camera = next(main, CameraActivity.class);
        assertEquals("1", camera.getIntent().getStringExtra("call_extra_wf"));
        shoot(main, camera, 1);
        waitFor(() -> files.isEmpty() && bar.getText().toString().equals("Done"));
        received(JpegCamera.JPEG + JpegCamera.shots, "_1");
    }

    @Test
    public void workflowFirstPicksADocument() throws Exception {
        MainActivity main = start();
        main.onListFragmentInteraction(new ItemContent.Item("2"));
        SelectActivity select = next(main, SelectActivity.class);
        assertEquals("1", select.getIntent().getStringExtra("call_extra_wf"));
        open(select, "letter.pdf");
        waitFor(() -> files.isEmpty() && bar.getText().toString().equals("Done"));
        assertFalse(received("%PDF-1.4 letter", "").getBoolean("singlePages"));
        assertTrue(pdf.exists());

        // A workflow with questions: its screen sends the pick.
        main.onListFragmentInteraction(new ItemContent.Item("1"));
        open(next(main, SelectActivity.class), "letter.pdf");
        assertTrue(next(main, QuestionActivity.class).getIntent().getBooleanExtra("FromMain", false));
        assertEquals(Arrays.asList(pdf.getPath()), files);
    }

    @Test
    public void severalFilesAreNumberedEvenWithADocument() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.rel_cam).performClick();
        shoot(main, next(main, CameraActivity.class), 1);
        main.findViewById(R.id.rel_fol).performClick();
        open(next(main, SelectActivity.class), "letter.pdf");
        send(main);
        assertTrue(received(JpegCamera.JPEG + JpegCamera.shots, "_1", "%PDF-1.4 letter", "_2").getBoolean("singlePages"));
    }

    @Test
    public void ftpDownShowsTheErrorAndClearsTheList() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.rel_fol).performClick();
        open(next(main, SelectActivity.class), "letter.pdf");
        try (ServerSocket socket = new ServerSocket(0)) {
            CoreFactory.Prefs().setPort(socket.getLocalPort() + 2);
        }
        send(main);
        assertEquals("Connection refused", bar.getText().toString());
        assertEquals(0, CoreFactory.Prefs().getNum_takePhoto());
    }
}
