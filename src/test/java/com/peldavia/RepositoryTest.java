/*
 * Checks browsing, searching, a file's details, download, delete and login errors on the
 * repository screen against a TestServer whose repository folder setUp fills. The root holds the
 * folders alpha (with Inner and c.jpg), Beta and empty, plus a two-page a.pdf, notes.txt and
 * Report.png; alpha/Inner holds a one-page report.pdf. Screens are reached by a left fling on the
 * main screen (open) or a search intent (search). Every load is awaited through the static
 * progress dialog, and rows are found by name in the RecyclerView through names and row. setUp
 * clears the static history list and reloadFromPrinting so each test starts at the root.
 */
package com.peldavia;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.core.CoreFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: browsing, searching and a file's details against the stand-in server's repository.
 */
public class RepositoryTest extends AppTest {
    private TestServer server;
    /**
     * The server-side repository root, which tests change to see the app's list follow.
     */
    private File repo;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        repo = new File(server.data, "repository");
        new File(repo, "alpha/Inner").mkdirs();
        new File(repo, "Beta").mkdir();
        new File(repo, "empty").mkdir();
        // Report.png is 40 by 20 and c.jpg 20 by 20, so image rows have something to thumbnail.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(repo, "Report.png"));
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(repo, "alpha/c.jpg"));
        pdf(new File(repo, "a.pdf"), 2);
        // A one-byte text file, which gets no thumbnail but shows the type TXT.
        Files.write(new File(repo, "notes.txt").toPath(), new byte[]{'x'});
        pdf(new File(repo, "alpha/Inner/report.pdf"), 1);
        write(settingsFile(), "localhost#~#" + server.port + "#~#tester#~#secret#~##~#");
        // historyParent is a private static list that back navigation uses; reflection clears it
        // so no folder is left over from another test.
        Field history = RepositoryActivity.class.getDeclaredField("historyParent");
        history.setAccessible(true);
        ((List<?>) history.get(null)).clear();
        RepositoryActivity.reloadFromPrinting = false;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void browsesFromTheMainScreen() throws Exception {
        ActivityController<RepositoryActivity> controller = open(startApp());
        RepositoryActivity repo = controller.get();
        assertEquals("Repository", repo.getTitle());
        // Folders come first, then files, each group sorted by name ignoring case, as alpha, Beta,
        // empty shows.
        assertEquals(Arrays.asList("alpha", "Beta", "empty", "a.pdf", "notes.txt", "Report.png"), names(repo));
        tap(repo, "alpha");
        assertEquals("alpha", repo.getTitle());
        assertEquals(Arrays.asList("Inner", "c.jpg"), names(repo));
        // A window resize the screen handles keeps the open folder on a working screen.
        android.content.res.Configuration config = new android.content.res.Configuration(repo.getResources().getConfiguration());
        config.windowConfiguration.setBounds(new Rect(0, 0, 400, 600));
        // The change can replace the activity, so repo is fetched again from the controller
        // afterwards.
        controller.configurationChange(config);
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
        repo = controller.get();
        assertEquals("alpha", repo.getTitle());
        assertEquals(Arrays.asList("Inner", "c.jpg"), names(repo));
        tap(repo, "Inner");
        assertEquals(Arrays.asList("report.pdf"), names(repo));

        pdf(new File(this.repo, "alpha/Inner/new.pdf"), 1);
        // Calls the SwipeRefreshLayout's private listener directly, as a pull would, to pick up
        // new.pdf added on the server.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(repo.findViewById(R.id.swipecontent_repo))).onRefresh();
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
        assertEquals(Arrays.asList("new.pdf", "report.pdf"), names(repo));
        assertEquals("Inner", repo.getTitle());

        back(repo);
        assertEquals(Arrays.asList("Inner", "c.jpg"), names(repo));
        assertEquals("alpha", repo.getTitle());
        back(repo);
        assertEquals("Repository", repo.getTitle());
        tap(repo, "empty");
        assertEquals(View.VISIBLE, repo.findViewById(R.id.info_repo).getVisibility());
        // An empty folder shows the info view with the folder-empty text in place of rows.
        assertEquals(repo.getString(R.string.repofolder_empty), text(repo, R.id.text_item_notdisplayed));
        back(repo);
        assertEquals(6, names(repo).size());

        // Left while a folder loads, then back: it loads again.
        List<Runnable> held = new ArrayList<>();
        // The tap's load is held and never run. Pausing and stopping in the middle of it, then
        // restarting, must start a new load of alpha.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        row(repo, "alpha").findViewById(R.id.itemrepo_front).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.pause().stop();
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
        controller.restart().resume();
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
        assertEquals(Arrays.asList("Inner", "c.jpg"), names(repo));
        back(repo);
        back(repo);
        // Back from the root leaves for MainActivity.
        next(repo, MainActivity.class);
    }

    @Test
    public void searchesTheWholeTree() throws Exception {
        RepositoryActivity repo = open(startApp()).get();
        tap(repo, "alpha");
        // Started from alpha, the search still covers the whole tree and ignores case, so both
        // report files are found.
        RepositoryActivity found = search("REPORT");
        assertEquals(Arrays.asList("Report.png", "report.pdf"), names(found));
        tap(found, "report.pdf");
        DetailsActivity details = next(found, DetailsActivity.class);
        assertEquals("report.pdf", text(details, R.id.details_name));
        assertEquals("Pages: 1", text(details, R.id.details_pages));
        RepositoryActivity none = search("nothing");
        assertEquals(View.VISIBLE, none.findViewById(R.id.info_repo).getVisibility());
        assertEquals(none.getString(R.string.search_empty), text(none, R.id.text_item_notdisplayed));

        // Back from the results returns to alpha's listing, where the search began.
        back(found);
        assertEquals("alpha", found.getTitle());
        assertEquals(Arrays.asList("Inner", "c.jpg"), names(found));
    }

    @Test
    public void detailsDownloadAndDelete() throws Exception {
        ActivityController<RepositoryActivity> controller = open(startApp());
        tap(controller.get(), "a.pdf");
        DetailsActivity details = next(controller.get(), DetailsActivity.class);
        // The repository screen is stopped while details are open, so the later restart reloads
        // its list.
        controller.pause().stop();
        assertEquals("a.pdf", text(details, R.id.details_name));
        assertEquals("Pages: 2", text(details, R.id.details_pages));
        ImageView thumbnail = details.findViewById(R.id.details_thumbnail);
        waitFor(() -> thumbnail.getDrawable() != null);
        int w = thumbnail.getDrawable().getIntrinsicWidth();
        // Page thumbnails are taller than wide, as with a portrait PDF page.
        assertTrue(0 < w && w < thumbnail.getDrawable().getIntrinsicHeight());

        details.findViewById(R.id.details_download).performClick();
        waitFor(() -> details.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text) != null);
        // Download saves a copy in the public Downloads folder.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.pdf");
        assertArrayEquals(Files.readAllBytes(new File(repo, "a.pdf").toPath()), Files.readAllBytes(saved.toPath()));
        HttpURLConnection share = (HttpURLConnection) new URL(CoreFactory.Funcs().getIdShareDownloadFile()).openConnection();
        // After the download, the share URL the app used answers 404.
        assertEquals(404, share.getResponseCode());

        details.findViewById(R.id.details_delete).performClick();
        waitFor(details::isFinishing);
        assertFalse(new File(repo, "a.pdf").exists());
        controller.restart().resume();
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
        // Once a.pdf is deleted, the reloaded root no longer lists it.
        assertEquals(Arrays.asList("alpha", "Beta", "empty", "notes.txt", "Report.png"), names(controller.get()));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        // Same settings, but with the wrong password.
        write(settingsFile(), "localhost#~#" + server.port + "#~#tester#~#wrong#~##~#");
        startApp();
        RepositoryActivity repo = Robolectric.buildActivity(RepositoryActivity.class,
                new Intent(app, RepositoryActivity.class).putExtra("request", 1)).setup().get();
        waitFor(() -> repo.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text) != null);
        assertTrue(text(repo, android.support.design.R.id.snackbar_text).startsWith(repo.getString(R.string.login_error)));
    }

    @Test
    public void rowsShowThumbnailOrTypeAndOnlyLeftSwipesAct() throws Exception {
        MainActivity main = startApp();
        // A right fling, from 20 to 300, starts no activity.
        swipe(main, 20, 300);
        assertNull(shadowOf(main).getNextStartedActivity());

        RepositoryActivity repo = open(main).get();
        assertEquals("Pages: 2", ((TextView) row(repo, "a.pdf").findViewById(R.id.itemrepo_pages)).getText().toString());
        waitFor(() -> ((ImageView) row(repo, "Report.png").findViewById(R.id.itemrepo_thumbnail)).getDrawable() != null);
        assertNotNull(((ImageView) row(repo, "a.pdf").findViewById(R.id.itemrepo_thumbnail)).getDrawable());
        assertNull(((ImageView) row(repo, "notes.txt").findViewById(R.id.itemrepo_thumbnail)).getDrawable());
        assertEquals("TXT", ((TextView) row(repo, "notes.txt").findViewById(R.id.itemrepo_type)).getText().toString());
        View file = row(repo, "a.pdf");
        // A left fling over a file row slides its front back by the print button's width to
        // uncover it; clicking print slides it back to 0.
        fling(file::dispatchTouchEvent, 300, 20);
        assertEquals(-file.findViewById(R.id.itemrepo_print).getWidth(), file.findViewById(R.id.itemrepo_front).getTranslationX(), 0);
        assertTrue(file.findViewById(R.id.itemrepo_print).getWidth() > 0);
        file.findViewById(R.id.itemrepo_print).performClick();
        assertEquals(0, file.findViewById(R.id.itemrepo_front).getTranslationX(), 0);
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
    }

    /** Opens the repository with a left swipe on the main screen's content, its root listed. */
    private ActivityController<RepositoryActivity> open(MainActivity main) throws Exception {
        // A left fling from x 300 to 20 opens the repository.
        swipe(main, 300, 20);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RepositoryActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RepositoryActivity> controller = Robolectric.buildActivity(RepositoryActivity.class, intent).setup();
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
        return controller;
    }

    private RepositoryActivity search(String query) throws Exception {
        Intent intent = new Intent(app, RepositoryActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        RepositoryActivity found = Robolectric.buildActivity(RepositoryActivity.class, intent).setup().get();
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
        return found;
    }

    /** A fling over the main screen's content (its workflow list). */
    private static void swipe(MainActivity main, float fromX, float toX) {
        fling(e -> main.findViewById(R.id.content_frame).dispatchTouchEvent(e), fromX, toX);
    }

    private static void fling(Consumer<MotionEvent> touch, float fromX, float toX) {
        // Down, a move halfway across, then up, 20 ms apart at y 30, all with the same down time.
        long t = SystemClock.uptimeMillis();
        touch.accept(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 30, 0));
        touch.accept(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 30, 0));
        touch.accept(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 30, 0));
    }

    private static RecyclerView list(RepositoryActivity repo) {
        // Runs pending main-looper work so the RecyclerView has bound its rows before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) ((ViewGroup) repo.findViewById(R.id.contentrepo_frame)).getChildAt(0);
    }

    private static List<String> names(RepositoryActivity repo) {
        RecyclerView list = list(repo);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.itemrepo_name)).getText().toString());
        }
        return names;
    }

    private static View row(RepositoryActivity repo, String name) {
        // A missing name gives index -1, so the result is null.
        return list(repo).getChildAt(names(repo).indexOf(name));
    }

    private static void back(RepositoryActivity repo) throws Exception {
        repo.onBackPressed();
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
    }

    private static void tap(RepositoryActivity repo, String name) throws Exception {
        row(repo, name).findViewById(R.id.itemrepo_front).performClick();
        waitFor(() -> !RepositoryActivity.progress_repo.isShowing());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    /**
     * Blank pages; the count is what the screens show as Pages: n.
     */
    private static void pdf(File file, int pages) throws Exception {
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                pdf.addPage(new PDPage());
            }
            pdf.save(file);
        }
    }
}
