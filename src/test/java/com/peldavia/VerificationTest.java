/*
 * Checks the verification screen end to end against a TestServer whose verification folder holds a
 * two-page PDF and a blank PNG queued as two documents. Each test gets a fresh server and a
 * settings file pointing at it; helpers let the AsyncTask work finish and its results reach the
 * screen, then look at the list, the variable fields, the snackbars and the approved, rejected and
 * queue JSON files the server writes. Alarms are delivered by hand through the receiver and the
 * intent service to check when the notification is posted.
 */
package com.peldavia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavia.core.CoreFactory;
import com.peldavia.notifications.NotificationEventReceiver;
import com.peldavia.notifications.NotificationIntentService;
import com.peldavia.notifications.VerificationService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the verification queue, approve and reject, the "New document" notification and the polling.
 */
public class VerificationTest extends AppTest {
    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
        // Documents are read from verification/in, matching the "path": "in" of each queued entry.
        File folder = new File(server.data, "verification/in");
        folder.mkdirs();
        // Two pages, so the screen must show two page views once the PDF is chosen.
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.addPage(new PDPage());
            pdf.save(new File(folder, "a.pdf"));
        }
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "b.png"));
        queue(doc(1, "a.pdf"), doc(2, "b.png"));
        // Port is the server's base port; the language field is left empty.
        write(settingsFile(), "localhost#~#" + server.port + "#~#tester#~#secret#~##~#");
    }

    /** Lets the last snackbar time out: the snackbars' queue outlives the test. */
    @After
    public void stopServer() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        server.stop();
    }

    /** A queued document with two user variables (one with an empty value) and one server variable. */
    private static String doc(int id, String file) {
        // The id fills both id and name ("Doc1"); Note has an empty value so its default "none"
        // must show, and Stamp is the only server variable.
        return """
                {"id": %d, "name": "Doc%d", "path": "in", "fileName": "%s", "workflowId": "1", "variables": [
                  {"key": "Total", "name": "Total", "value": "10", "defaultValue": "0", "user": true},
                  {"key": "Note", "name": "Note", "value": "", "defaultValue": "none", "user": true},
                  {"key": "Stamp", "name": "Stamp", "value": "S1", "user": false}]}""".formatted(id, id, file);
    }

    private void queue(String... documents) throws Exception {
        // Replaces queue.json whole, so a later call sets the full new list rather than adding to
        // it.
        write(new File(server.data, "verification/queue.json"), "{\"documents\": [" + String.join(",", documents) + "]}");
    }

    private JSONArray documents(String name) throws Exception {
        return new JSONObject(read(new File(server.data, "verification/" + name + ".json"))).getJSONArray("documents");
    }

    /** Waits until every task started so far has run in the background (tasks run one after another). */
    private static void background() throws Exception {
        // AsyncTask.execute uses the serial executor, so this marker runs only after every task
        // queued before it; the 20 second limit fails the run instead of hanging.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.execute(marker);
        marker.get(20, TimeUnit.SECONDS);
    }

    /** Waits until every task started so far has ended and its result reached the screen. */
    private static void settle() throws Exception {
        background();
        // Results of finished tasks are posted to the main looper, so idling it delivers them;
        // tasks started during this idle are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VerificationActivity openQueue() throws Exception {
        startApp();
        // Built directly after startApp loaded the settings; settle lets its first loading task
        // finish.
        VerificationActivity queue = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        settle();
        return queue;
    }

    private static ListView list(VerificationActivity queue) {
        return queue.findViewById(R.id.verification_documents);
    }

    private static void choose(VerificationActivity queue, int position) throws Exception {
        // No item view is passed and the position doubles as the row id.
        list(queue).performItemClick(null, position, position);
        settle();
    }

    private static EditText field(VerificationActivity queue, String tag) {
        // Searches the whole window, since the variable fields carry tags VariableUser_n or
        // VariableServer_n, numbered by their order among user or server variables.
        return queue.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The text of the first snackbar the tasks show (a task's later one replaces it on the screen). */
    private static String snackbar(VerificationActivity queue) throws Exception {
        background();
        TextView text;
        // Runs main-looper tasks one at a time and stops as soon as a snackbar text appears, so a
        // later snackbar cannot replace it before it is read.
        while ((text = queue.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text)) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return text.getText().toString();
    }

    @Test
    public void queueShowsTheChosenDocumentWithItsImageAndVariables() throws Exception {
        VerificationActivity queue = openQueue();
        // The list shows file names in queue order.
        assertEquals(2, list(queue).getCount());
        assertEquals("a.pdf", list(queue).getItemAtPosition(0));

        choose(queue, 0);
        assertNotNull(((ImageView) queue.findViewById(R.id.verification_image)).getDrawable());
        assertEquals(2, ((ViewGroup) queue.findViewById(R.id.verification_pages)).getChildCount());
        assertEquals("10", field(queue, "VariableUser_0").getText().toString());
        // Note's stored value is empty, so the field shows its default instead.
        assertEquals("none", field(queue, "VariableUser_1").getText().toString());
        assertEquals("S1", field(queue, "VariableServer_0").getText().toString());
        // Only two user variables and one server variable exist, so no field has the next index.
        assertNull(field(queue, "VariableUser_2"));
        assertNull(field(queue, "VariableServer_1"));

        // Editing the field updates the server variable list in Funcs at once, with no save step.
        field(queue, "VariableServer_0").setText("S2");
        assertEquals("S2", CoreFactory.Funcs().getVerificationServerVariables().get(0).getValue());
    }

    /**
     * An alarm as Android delivers it: the receiver starts the service, a new instance each time. The
     * search has ended when the service has handled the intent and released the receiver's wake lock.
     */
    private void alarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm's PendingIntent is delivered to the receiver by hand, as the
        // system would when it fires.
        new NotificationEventReceiver().onReceive(app, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        // Runs the started service's whole life synchronously, so the search and its notification
        // are done on return.
        Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // The notification is posted under id 1.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void notificationOpensTheQueueInANewProcessToApproveAndReject() throws Exception {
        startApp();
        alarm();
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(VerificationActivity.class.getName(), tap.getComponent().getClassName());
        // The queue opened from the notification must therefore load the settings and log in on
        // its own.
        resetApp(); // the app's process ended: no settings loaded, no connection
        VerificationActivity queue = Robolectric.buildActivity(VerificationActivity.class, tap).setup().get();
        settle();
        choose(queue, 0);
        field(queue, "VariableServer_0").setText("S2");
        queue.findViewById(R.id.button_approve).performClick();
        assertEquals("Approved: a.pdf", snackbar(queue));
        settle();
        // Only b.png remains after a.pdf is approved.
        assertEquals(1, list(queue).getCount());
        JSONObject approved = documents("approved").getJSONObject(0);
        assertEquals("a.pdf", approved.getString("fileName"));
        // Variables keep their order: index 2 is Stamp, holding the edited S2, and index 0 keeps
        // Total's 10.
        assertEquals("S2", approved.getJSONArray("variables").getJSONObject(2).getString("value"));
        assertEquals("10", approved.getJSONArray("variables").getJSONObject(0).getString("value"));

        // Without this wait snackbar() would find the approval text still on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the snackbar goes
        // b.png is now first in the list.
        choose(queue, 0);
        queue.findViewById(R.id.button_reject).performClick();
        assertEquals(queue.getString(R.string.reject_success) + "b.png", snackbar(queue));
        assertEquals("b.png", documents("rejected").getJSONObject(0).getString("fileName"));
        assertEquals(0, documents("queue").length());
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndChangesNothing() throws Exception {
        VerificationActivity queue = openQueue();
        choose(queue, 0);
        // The queue was opened with the old password; changing it now makes the approval's login
        // fail.
        write(new File(server.data, "users.json"), "{\"users\": [{\"name\": \"tester\", \"password\": \"other\"}]}");
        queue.findViewById(R.id.button_approve).performClick();
        // The server's error text follows the login_error string after a space.
        assertEquals(queue.getString(R.string.login_error) + " Wrong user name or password", snackbar(queue));
        assertEquals(2, documents("queue").length());
        // A refused approval must not create approved.json at all.
        assertFalse(new File(server.data, "verification/approved.json").exists());
    }

    @Test
    public void alarmPostsTheNotificationOnlyForANewOrChangedList() throws Exception {
        startApp();
        alarm();
        Notification posted = notification();
        assertEquals("New document", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        alarm();
        // Same list, so no new post: Robolectric still holds the first Notification object.
        assertSame(posted, notification());

        // One document instead of two counts as a changed list and must post again.
        queue(doc(1, "a.pdf"));
        alarm();
        assertNotSame(posted, notification());
    }

    @Test
    public void serviceBroadcastReloadsTheOpenQueue() throws Exception {
        VerificationActivity queue = openQueue();
        // Opening the queue must also start VerificationService.
        assertEquals(VerificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        queue(doc(1, "a.pdf"), doc(2, "b.png"), doc(3, "c.png"));
        VerificationService service = Robolectric.buildIntentService(VerificationService.class).create().get();
        // Runs the service's search task directly; its broadcast is what reloads the open queue.
        service.new Search_VerificationTask(service).execute();
        // The first settle finishes the search and delivers its broadcast; the reload that
        // broadcast starts needs the second.
        settle();
        settle(); // the reload the broadcast started
        assertEquals(3, list(queue).getCount());
        // The third queued file shows last, at position 2.
        assertEquals("c.png", list(queue).getItemAtPosition(2));
    }
}
