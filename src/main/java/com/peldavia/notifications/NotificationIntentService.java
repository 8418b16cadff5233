/*
 * Checks the verification queue in the background and raises a notification when the list of
 * documents has changed. Each START intent, usually sent through NotificationEventReceiver, is
 * handled in onHandleIntent, which reads the stored connection settings into a SettingsService. It
 * then runs a Search_VerificationTask, waits for it, and releases the receiver's wake lock. The
 * task connects, fetches the documents and compares them with the static documents list; on a
 * change it calls processStartNotification, whose delete intent leads back to the receiver. DELETE
 * intents reach onHandleIntent too, where only the wake lock release applies to them.
 */
package com.peldavia.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peldavia.R;
import com.peldavia.VerificationActivity;
import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownVerificationException;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NotificationIntentService extends IntentService {
    private static final String ACTION_START = "com.peldavia.notifications.action.START";
    private static final String ACTION_DELETE = "com.peldavia.notifications.action.DELETE";
    private static final String EXTRA_PARAM1 = "com.peldavia.notifications.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.peldavia.notifications.extra.PARAM2";
    private static final String EXTRA_SERVER = "com.peldavia.notifications.extra.SERVER";
    private static final String EXTRA_PORT = "com.peldavia.notifications.extra.PORT";
    private static final String EXTRA_USER = "com.peldavia.notifications.extra.USER";
    private static final String EXTRA_PASSWORD = "com.peldavia.notifications.extra.PASSWORD";
    /**
     * A single fixed id, so each new notification replaces the previous one instead of adding
     * another; it is also the request code of the tap intent.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The last non-empty list a notification was raised for. Static, so it outlives this service
     * instance: Android makes a new one for each alarm.
     */
    private static List<VerificationDocument> documents;
    /**
     * Set from the settings file on START; left as it was when reading or parsing fails.
     */
    private SettingsService settingsService;

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    /**
     * Creates an intent that starts this service with action Start.
     */
    public static Intent createIntentStartNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    /**
     * Packs the connection values as extras on a START intent.
     */
    public static Intent createIntentStartNotificationService(Context context, String server, int port, String user, String password) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_PORT, port);
        intent.putExtra(EXTRA_USER, user);
        intent.putExtra(EXTRA_PASSWORD, password);
        return intent;
    }
    /**
     * Creates an intent that starts this service with action Delete.
     */
    public static Intent createIntentDeleteNotification(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }


    /**
     * Starts this service with action Start and the given parameters.
     */
    public static void startActionFoo(Context context, String param1, String param2) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * Starts this service with action Delete and the given parameters.
     */
    public static void startActionBaz(Context context, String param1, String param2) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * Runs on the worker thread. For START it loads the stored connection settings and runs a
     * search. The finally block always releases the receiver's wake lock, even when reading fails.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d("DocumentNavigatorMobile", "NotificationIntentService >> onHandleIntent, started handling a notification event");

        // Runs before the search task, which reaches the core through CoreFactory.Funcs().
        CoreFactory.create();

        try {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                byte[] encodedData;
                try {
                    // Stored settings: server, port, user and password separated by "#~#"
                    FileInputStream fis = openFileInput("Document Navigator.device.settings");
                    // The buffer is sized by available() for the open file and filled with a
                    // single read call.
                    encodedData = new byte[fis.available()];
                    fis.read(encodedData);
                    fis.close();

                    if (encodedData == null) {
                        Log.d("DocumentNavigatorMobile", "NotificationIntentService >> encodedData not successful ");
                    } else {
                        // Decoded with the platform's default charset.
                        String cookieData = new String(encodedData);
                        // Quoting makes the separator literal, and limit -1 keeps trailing empty
                        // fields, so "host#~#9000#~#user#~#" splits into four parts with an empty
                        // password.
                        String[] data = cookieData.split(Pattern.quote("#~#"), -1);
                        if (data == null) {
                            Log.d("DocumentNavigatorMobile", "NotificationIntentService >> Pattern Leght not equal 6 is lenght:" + data.length);
                        } else {

                           // A port of "9000" becomes 9000. A non-numeric port or fewer than four
                           // parts throws, and the catch below leaves settingsService unchanged.
                           settingsService = new SettingsService(data[0],Integer.parseInt(data[1]),data[2],data[3]);
                            Log.d("DocumentNavigatorMobile", "NotificationIntentService >> encodeddData successful ");

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Error", "NotificationIntentService >> structure to encodeData " + e);
                }

                if (settingsService != null) {
                    // The search is waited for, so it ends before the wake lock is released; its
                    // notification is then posted from the main thread.
                    try {
                        // get() blocks this worker thread until doInBackground returns;
                        // InterruptedException and ExecutionException end up in the catch.
                        new Search_VerificationTask(this, settingsService.server, settingsService.port, settingsService.user, settingsService.password).execute((Void) null).get();
                    } catch (Exception e) {
                        Log.d("Error", "NotificationIntentService >> search not finished " + e);
                    }
                }

            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void processStartNotification() {

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("New document")
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.blue_peldavia))
                .setContentText("Please check the Verification Queue")
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(alarmSound);

        // Tapping the notification opens VerificationActivity; FLAG_UPDATE_CURRENT reuses the same
        // PendingIntent on each post.
        Intent mIntent = new Intent(this, VerificationActivity.class);
        PendingIntent mainIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(mainIntent);

        // Swiping or clearing the notification broadcasts the delete action to
        // NotificationEventReceiver, which starts this service with DELETE.
        builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());

    }

    // Not implemented
    private void handleActionFoo(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    // Not implemented
    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returns the telephony device id when TelephonyManager reports one, and the ANDROID_ID secure
     * setting otherwise.
     */
    public String getUniqueID() {
        String myAndroidDeviceId = "";
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephony.getDeviceId() != null){
            myAndroidDeviceId = mTelephony.getDeviceId();
        }else{
            myAndroidDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return myAndroidDeviceId;
    }

    /**
     * Runs one connect-and-fetch cycle off the main thread and reports whether a notification is
     * due: doInBackground decides and onPostExecute posts.
     */
    public class Search_VerificationTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mServer;
        private String mUser;
        private String mPassword;
        private int mPort;

        public Search_VerificationTask(Context context, String server, int port,String user, String password) {
            mContext = context;
            mServer = server;
            mPort = port;
            mUser = user;
            mPassword = password;
        }
        @Override
        protected Boolean doInBackground(Void... params) {

            // Stays false on every path except a new or changed non-empty list. That includes
            // cancellation before the start, a failed connection and any exception.
            Boolean result = false;

            if (!isCancelled()) {
                try {
                    Log.d("DocumentNavigatorMobile", "NotificationIntentService >> server " + mServer);
                    Log.d("DocumentNavigatorMobile", "NotificationIntentService >> port " + mPort);
                    Log.d("DocumentNavigatorMobile", "NotificationIntentService >> user " + mUser);
                    Log.d("DocumentNavigatorMobile", "NotificationIntentService >> pass ******");
                    Log.d("DocumentNavigatorMobile", "NotificationIntentService >> Device id " + getUniqueID());

                    // getUniqueID is called again here, so the logged id and the id sent come from
                    // separate lookups.
                    CoreFactory.Funcs().connectVerification(mServer, mPort, mUser, mPassword, getUniqueID());
                    if (CoreFactory.Funcs().isVeriConnected()) {

                        Log.d("DocumentNavigatorMobile", "NotificationIntentService >> Start search Verification Document...");
                        CoreFactory.Funcs().retrieveDocumentsVerification(true);
                        List<VerificationDocument> currDocuments = CoreFactory.Funcs().getVerificationDocuments();
                        List<VerificationDocument> retVeriDocsArray = new ArrayList<VerificationDocument>();
                        // Traced: a first run with two documents stores them and returns true. The
                        // next run with an equal list returns false. A run with three documents
                        // stores them and returns true. An empty list returns false and keeps the
                        // stored list. Each condition checks currDocuments.size() first, so
                        // documents is dereferenced only when it is not null.
                        if (currDocuments != null) {
                            // Notify only when the document list is new or has changed
                            if(currDocuments.size()>0 && documents == null) {
                                documents = currDocuments;
                                result = true;
                            }else if(currDocuments.size()>0 && documents.size()>0){
                                // List.equals compares the size and then each pair of elements in
                                // order through VerificationDocument.equals, so a reordered list
                                // counts as changed.
                                if(currDocuments.equals(documents)) {
                                   result = false;
                                }else{
                                    documents = currDocuments;
                                    result = true;
                                }
                            }
                        }
                        else {
                            Log.d("DocumentNavigatorMobile", "NotificationIntentService >> No document retrieved");
                        }
                    }

                } catch (LoginException loe) {
                    Log.d("DocumentNavigatorMobile", "NotificationIntentService >> LoginException: " + loe.getMessage());
                    Log.getStackTraceString(loe);
                } catch (UnknownVerificationException uev) {
                    Log.d("DocumentNavigatorMobile", "NotificationIntentService >> UnknownVerificationException: " + uev.getMessage());
                    Log.getStackTraceString(uev);
                } catch (Exception e) {
                    Log.d("DocumentNavigatorMobile", "NotificationIntentService >> Catched Exception: " + e.getMessage());
                    Log.getStackTraceString(e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A true result posts the notification unless the task was cancelled in the meantime.
            if (success) {
                if (!isCancelled()) {
                    processStartNotification();
                }
            }

        }

        @Override
        protected void onCancelled() {

        }

    }
    /**
     * Carries the four values parsed from the settings file; onHandleIntent reads its fields
     * directly to build the search task.
     */
    private class SettingsService {
        private String server;
        private int port;
        private String user;
        private String password;

        public SettingsService(String server, int port, String user, String password) {
            this.server = server;
            this.port = port;
            this.user = user;
            this.password = password;
        }

        public String getServer(){
            return server;
        }
        public int getPort(){
            return port;
        }
        public String getUser(){
            return user;
        }
        public String getPassword(){
            return password;
        }
    }

}
