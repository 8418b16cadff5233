/*
 * Drives the repository screen end to end against a TestServer whose Scans folder holds a two-page
 * contract.pdf, checking printing, file and photo upload and the add menu. Each test reaches the
 * Scans listing through openScans, then acts on rows with row or on the floating button with tap
 * and menu. Print requests stop at the CapturePrint shadow, and Spool drives the captured
 * adapter's layout and write. An upload holds the first AsyncTask while SelectActivity hands back
 * to a new RepositoryActivity, so focus can be set before the task runs on its own thread. start
 * resets static state (the repository history, the captured adapter, FileProvider's cache) so no
 * test sees another's.
 */
package com.peldavia;

import android.app.Activity;
import android.content.Intent;
import android.os.*;
import android.print.*;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.*;
import android.widget.*;

import com.peldavia.core.CoreFactory;
import com.peldavia.utils.*;

import org.apache.pdfbox.pdmodel.*;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: print a repository file, upload a file or a photo into the open folder. */
@Config(shadows = PrintUploadTest.CapturePrint.class)
public class PrintUploadTest extends AppTest {

    /**
     * Replaces PrintManager.print for every test in this class. It only stores the adapter the app
     * hands over, so tests can poll for it and run layout and write themselves.
     */
    @Implements(PrintManager.class)
    public static class CapturePrint {
        /**
         * Static because Robolectric creates the shadow instance. start sets it to null, and tests
         * set it to null again before a print that must not reach the manager, so a non-null value
         * means a print began since then.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter printing, PrintAttributes attributes) {
            adapter = printing;
            // No PrintJob is created; the caller gets null back.
            return null;
        }
    }

    private TestServer server;
    /**
     * The server-side folder that openScans browses into; tests write and delete files here and
     * compare what the app uploaded.
     */
    private File scans;

    @Before
    public void start() throws Exception {
        ((List<?>) ReflectionHelpers.getStaticField(RepositoryActivity.class, "historyParent")).clear();
        CapturePrint.adapter = null;
        // The FileProvider's root as on a device: the public folders in it, none kept from other tests.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // A fresh server for each test; stop shuts it down afterwards.
        server = new TestServer();
        scans = new File(server.data, "repository/Scans");
        scans.mkdirs();
        // Two blank pages, so the print layout must report a page count of 2 for contract.pdf.
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.addPage(new PDPage());
            pdf.save(new File(scans, "contract.pdf"));
        }
        // Fields separated by #~#: host, this server's port, user and password, then two empty
        // fields, in the same layout the other tests write to settingsFile.
        write(settingsFile(), "localhost#~#" + server.port + "#~#tester#~#secret#~##~#");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Opens the repository as the left swipe does, then the folder Scans. */
    private RepositoryActivity openScans() throws Exception {
        // setup takes the activity through create, start and resume, which starts the root
        // folder's load. loaded waits for that load before the Scans row is tapped, and again for
        // the folder's own load.
        RepositoryActivity repo = Robolectric.buildActivity(RepositoryActivity.class,
                new Intent(startApp(), RepositoryActivity.class).putExtra("request", 1)).setup().get();
        loaded();
        row(repo, "Scans").findViewById(R.id.itemrepo_front).performClick();
        loaded();
        return repo;
    }

    private static void loaded() throws Exception {
        // Every folder load is awaited through this static progress dialog, so the wait also
        // covers screens created after the one under test.
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
    }

    private static View row(RepositoryActivity repo, String name) {
        // Runs pending main-looper work first so the list has laid out its rows before they are
        // searched. Returns null when no row's name matches, which tests check with assertNotNull.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = (ViewGroup) ((ViewGroup) repo.findViewById(R.id.contentrepo_frame)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.itemrepo_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null while no snackbar is on screen, which lets tests either wait for a message or
        // assert that none was shown.
        return text == null ? null : text.getText().toString();
    }

    /** The menu's labels, top to bottom; none while it is closed. */
    private static List<String> menu(FloatingActionButton fab) {
        // The menu is the button's first child. While it is not shown the loop adds nothing, so an
        // empty list means the menu is closed; each item's label is the first child of that item's
        // view.
        ViewGroup menu = (ViewGroup) fab.getChildAt(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; menu.isShown() && i < menu.getChildCount(); i++) {
            labels.add(((TextView) ((ViewGroup) menu.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return labels;
    }

    private static void tap(FloatingActionButton fab, String item) {
        // Opens the menu, then clicks the item at the label's index; the label must be on the
        // menu, because index -1 gives no child to click.
        fab.performClick();
        ((ViewGroup) fab.getChildAt(0)).getChildAt(menu(fab).indexOf(item)).performClick();
    }

    private static Intent camera(RepositoryActivity repo) {
        tap(repo.fab, "Photo");
        // Returned so receiveResult can answer exactly this camera request.
        Intent intent = shadowOf(repo).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        return intent;
    }

    /** Uploads note.txt through the menu and SelectActivity; returns the screen opened again. */
    private RepositoryActivity upload(RepositoryActivity repo) throws Exception {
        tap(repo.fab, "File");
        // Choosing an item closes the menu.
        assertTrue(menu(repo.fab).isEmpty());
        SelectActivity select = next(repo, SelectActivity.class);
        ListView list = select.findViewById(R.id.select_list);
        // Looks up note.txt's position in SelectActivity's adapter, so its place in the listing
        // doesn't matter.
        list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition("note.txt"), 0);
        List<Runnable> held = new ArrayList<>();
        // Until the executor is reset, every AsyncTask is added to held instead of running, so the
        // upload the new screen starts waits until focus has been set.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        RepositoryActivity again = next(select, RepositoryActivity.class);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // A device gives the search field the first focus; then the upload runs.
        shadowOf(again).setCurrentFocus(again.findViewById(android.support.v7.appcompat.R.id.search_src_text));
        // The first task held is the upload. Running it on a plain thread keeps the main looper
        // free for the tests' waits.
        new Thread(held.get(0)).start();
        return again;
    }

    @Test
    public void printsThroughThePrintManager() throws Exception {
        // A second file in Scans, one the server refuses to print.
        write(new File(scans, "note.txt"), "hello");
        RepositoryActivity repo = openScans();
        row(repo, "contract.pdf").findViewById(R.id.itemrepo_print).performClick();
        waitFor(() -> CapturePrint.adapter != null);

        Spool spool = new Spool();
        // Layout with default attributes; Spool keeps the PrintDocumentInfo, whose name, page
        // count 2 and document content type are checked as one string.
        CapturePrint.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), spool, null);
        assertEquals("contract.pdf 2 " + PrintDocumentInfo.CONTENT_TYPE_DOCUMENT,
                spool.info.getName() + " " + spool.info.getPageCount() + " " + spool.info.getContentType());
        // The callback's pages, formatted with Arrays.toString, give this exact string. The
        // spooled bytes must then match the repository copy byte for byte.
        assertEquals("[PageRange[<all pages>]]", spool.write(CapturePrint.adapter, new CancellationSignal()));
        assertArrayEquals(Files.readAllBytes(new File(scans, "contract.pdf").toPath()), Files.readAllBytes(spool.out.toPath()));

        // The server can't print a text file: no print job, the failure shown while no view has focus.
        CapturePrint.adapter = null;
        row(repo, "note.txt").findViewById(R.id.itemrepo_print).performClick();
        waitFor(() -> repo.getString(R.string.print_failed).equals(snackbar(repo)));
        assertNull(CapturePrint.adapter);
    }

    @Test
    public void printAndUploadFailWhileTheServerIsGone() throws Exception {
        // note.txt in external storage is what SelectActivity lists for upload.
        write(new File(Environment.getExternalStorageDirectory(), "note.txt"), "hello");
        RepositoryActivity repo = upload(openScans());
        // The first upload succeeds; the message is the success string followed by the file name.
        waitFor(() -> (repo.getString(R.string.upload_success) + " note.txt").equals(snackbar(repo)));
        loaded();
        row(repo, "contract.pdf").findViewById(R.id.itemrepo_print).performClick();
        waitFor(() -> CapturePrint.adapter != null);
        // Moving the main looper's clock on 5 seconds lets the snackbar time out, so the next wait
        // can't match an old message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stops the server that TestServer holds in its private field server, so later requests
        // fail while stop in @After still runs.
        ReflectionHelpers.<com.peldavia.server.StubServer>getField(server, "server").stop();

        CapturePrint.adapter = null;
        row(repo, "contract.pdf").findViewById(R.id.itemrepo_print).performClick();
        waitFor(() -> repo.getString(R.string.print_failed).equals(snackbar(repo)));
        assertNull(CapturePrint.adapter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A second upload, this time with the server gone.
        RepositoryActivity failed = upload(repo);
        // The reload after the upload is held: the failed upload alone reports no success.
        List<Runnable> reload = new ArrayList<>();
        // Holds the next AsyncTask, the reload after the upload, so the screen is checked before
        // that reload can show anything.
        ShadowPausedAsyncTask.overrideExecutor(reload::add);
        waitFor(() -> !reload.isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(snackbar(failed));
        new Thread(reload.get(0)).start();
        // Once released, the reload fails and shows the UnknownRepositoryException text.
        waitFor(() -> failed.getString(R.string.UnknownRepositoryException).equals(snackbar(failed)));
    }

    @Test
    public void uploadsAPickedFileOrReportsTheFailure() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "note.txt"), "hello");
        RepositoryActivity opened = openScans();
        // A file's details first: back in the list, the open folder takes the upload.
        row(opened, "contract.pdf").findViewById(R.id.itemrepo_front).performClick();
        next(opened, DetailsActivity.class).onBackPressed();
        RepositoryActivity repo = upload(opened);
        waitFor(() -> (repo.getString(R.string.upload_success) + " note.txt").equals(snackbar(repo)));
        loaded();
        // The file reached the server's Scans folder with its contents.
        assertEquals("hello", read(new File(scans, "note.txt")));
        assertNotNull(row(repo, "note.txt"));

        // Read before the folder is deleted; the server's error message names this id.
        int id = CoreFactory.Funcs().getIdSelectedFolder();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the snackbar ends
        // Deleting Scans on the server makes the next upload fail while the app still has its id
        // selected.
        Arrays.stream(scans.listFiles()).forEach(File::delete);
        scans.delete();
        RepositoryActivity failed = upload(repo);
        // A task at a time: the reload's snackbar would replace the upload's.
        for (long end = System.currentTimeMillis() + 20000; snackbar(failed) == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The server's own error text is shown unchanged.
        assertEquals("folder " + id + " doesn't exist", snackbar(failed));
        waitFor(() -> failed.getString(R.string.UnknownRepositoryException).equals(snackbar(failed)));
    }

    @Test
    public void uploadsAPhotoUnlessTheShotIsCancelled() throws Exception {
        RepositoryActivity repo = openScans();
        Intent camera = camera(repo);
        // getSelectedRepoFile is the path handed to the camera. A file written there before a
        // cancelled shot must not be uploaded, as the final count confirms.
        write(new File(CoreFactory.Prefs().getSelectedRepoFile()), "cancelled");
        shadowOf(repo).receiveResult(camera, Activity.RESULT_CANCELED, null);

        camera = camera(repo);
        File photo = new File(CoreFactory.Prefs().getSelectedRepoFile());
        // An 8 by 8 JPEG at the photo path, as a camera app would leave it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The system makes the screen again while the camera app is open.
        repo = ReflectionHelpers.<ActivityController<RepositoryActivity>>getField(shadowOf(repo), "controller").recreate().get();
        shadowOf(repo).receiveResult(camera, Activity.RESULT_OK, null);
        // A successful shot opens a fresh RepositoryActivity after the upload.
        RepositoryActivity shown = next(repo, RepositoryActivity.class);
        loaded();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(scans, photo.getName()).toPath()));
        assertNotNull(row(shown, photo.getName()));
        // Only contract.pdf and the photo: the cancelled shot added nothing.
        assertEquals(2, scans.list().length);
    }

    @Test
    public void menuOffersFilesOnlyWhenFolderBrowsingIsAllowed() throws Exception {
        // A preference file written before the screen opens; with it the menu lacks File until
        // setAllowFolderBrowse(1) below.
        write(preferenceFile(), "#~#0#~#0");
        FloatingActionButton fab = openScans().fab;
        // The button's second child turns 45 degrees while the menu is open and back to 0 when it
        // closes.
        View button = fab.getChildAt(1);
        fab.performClick();
        assertEquals(Arrays.asList("Photo"), menu(fab));
        assertEquals(45f, button.getRotation(), 0f);
        // Opening the menu also shows a toast with this text.
        assertEquals("TestClick0", ShadowToast.getTextOfLatestToast());
        fab.performClick();
        assertTrue(menu(fab).isEmpty());
        assertEquals(0f, button.getRotation(), 0f);

        // The setting is read each time the menu opens, so the next click shows File above Photo.
        CoreFactory.Prefs().setAllowFolderBrowse(1);
        fab.performClick();
        assertEquals(Arrays.asList("File", "Photo"), menu(fab));
    }

    @Test
    public void printAdapterHonoursCancellationAndFailure() throws Exception {
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        // Built directly, outside any screen, to drive its layout and write with chosen signals.
        PrintDocumentAdapter printing = new CustomDocumentPrinting(app, null, 2, scans + "/contract.pdf", "contract.pdf");
        Spool spool = new Spool();
        // Cancelled before layout: onLayoutCancelled must be called, and a write with the same
        // signal reports cancelled as well.
        printing.onLayout(null, new PrintAttributes.Builder().build(), cancelled, spool, null);
        assertEquals("cancelled", spool.result);
        assertEquals("cancelled", spool.write(printing, cancelled));
        // With the file gone the write can't read it, and it reports failure.
        new File(scans, "contract.pdf").delete();
        assertEquals("failed", spool.write(printing, new CancellationSignal()));
    }

    /** The spooler's side of printing; result tells how it ended. */
    private class Spool extends PrintDocumentAdapter.LayoutResultCallback {
        /**
         * Set only by onLayoutFinished.
         */
        PrintDocumentInfo info;
        /**
         * The last outcome of a layout or write: cancelled, failed, or the written pages as
         * Arrays.toString.
         */
        String result;
        /**
         * The spooled PDF in the app's cache directory; each write opens it for reading and
         * writing.
         */
        File out = new File(app.getCacheDir(), "spooled.pdf");

        public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            this.info = info;
        }

        public void onLayoutCancelled() {
            result = "cancelled";
        }

        /**
         * Returns whatever result holds once onWrite has returned, so the string reflects
         * callbacks made during that call.
         */
        String write(PrintDocumentAdapter adapter, CancellationSignal signal) throws Exception {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.parseMode("rw"));
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, signal, new PrintDocumentAdapter.WriteResultCallback() {
                public void onWriteFinished(PageRange[] pages) {
                    result = Arrays.toString(pages);
                }

                public void onWriteCancelled() {
                    result = "cancelled";
                }

                public void onWriteFailed(CharSequence error) {
                    result = "failed";
                }
            });
            return result;
        }
    }
}
