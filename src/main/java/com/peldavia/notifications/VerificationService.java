/*
 * Runs an endless polling loop on the IntentService worker thread and broadcasts when the
 * verification server has documents. Each pass starts a fresh Search_VerificationTask, which
 * connects to the verification server, asks it to retrieve documents and reads back the list. When
 * that list is non-empty and the task was not cancelled, onPostExecute calls the outer service's
 * publishResults, which sends a broadcast with action NOTIFICATION. The loop does not wait for a
 * task to finish before it sleeps and starts the next one.
 */
package com.peldavia.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownVerificationException;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;

import java.util.List;

/**
 * Polls the verification server for documents and broadcasts when any are found.
 */
public class VerificationService extends IntentService {
    public static final String ACTION_FOO = "com.peldavia.notifications.action.FOO";
    public static final String ACTION_BAZ = "com.peldavia.notifications.action.BAZ";

    public static final String EXTRA_PARAM1 = "com.peldavia.notifications.extra.PARAM1";
    public static final String EXTRA_PARAM2 = "com.peldavia.notifications.extra.PARAM2";

    /**
     * Action string of the broadcast sent by publishResults; receivers must register for this
     * exact action to hear about new documents.
     */
    public static final String NOTIFICATION = "com.peldavia";

    /**
     * IntentService takes a name for its worker thread, which is where onHandleIntent and its loop
     * run.
     */
    public VerificationService() {
        super("VerificationService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // poll every 10 seconds for as long as the service runs
        while (true) {
            // A new task is built on every pass because an AsyncTask instance can be executed only
            // once.
            Search_VerificationTask searchVerificationTask = new Search_VerificationTask(this);
            searchVerificationTask.execute();
            try {
                // An interrupt only ends this sleep early; the loop then goes on to the next pass.
                Thread.sleep(10000);
            } catch (InterruptedException ie) {

            }
        }
    }

    /**
     * The broadcast carries only the action and no extras, so receivers learn that documents exist
     * but not which ones.
     */
    private void publishResults() {
        Intent intent = new Intent(NOTIFICATION);
        sendBroadcast(intent);
    }

    /**
     * Inner, non-static class so that onPostExecute can call publishResults on the enclosing
     * service.
     */
    public class Search_VerificationTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;

        public Search_VerificationTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false unless a non-empty list is read; being disconnected, being cancelled or
            // hitting any exception all leave it false.
            boolean documentsDownloaded = false;
            if (!isCancelled()) {
                try {
                    // Connects with the server address and port from CoreFactory.Prefs plus the
                    // device id; isVeriConnected is checked only after this attempt.
                    CoreFactory.Funcs().connectVerification(CoreFactory.Prefs().getServer_address(),
                            CoreFactory.Prefs().getPort(), Configuration.PARAM_DEVICEID);
                    if (CoreFactory.Funcs().isVeriConnected()) {
                        /* searching for new verification Documents
                         * */
                        Log.d("DocumentNavigatorMobile", "NotificationEventReceiver >> Start search Verification Document...");
                        CoreFactory.Funcs().retrieveDocumentsVerification(true);
                        // The list is read from CoreFactory.Funcs() after the retrieval call has
                        // run.
                        List<VerificationDocument> documentList = CoreFactory.Funcs().getVerificationDocuments();

                        // A null list is logged as "No document retrieved", while an empty list
                        // sets nothing and logs nothing; a list of 3 documents makes the result
                        // true.
                        if (documentList != null) {
                            if (documentList.size() > 0) {
                                documentsDownloaded = true;
                            }
                        } else {
                            Log.d("DocumentNavigatorMobile", "NotificationEventReceiver >> No document retrieved");
                        }
                    }
                } catch (LoginException loe) {
                    // Each failure is logged and swallowed, so the result stays false and no
                    // broadcast is sent for this pass, while the loop in onHandleIntent keeps
                    // polling.
                    Log.d("Error", "NotificationEventReceiver >> LoginException: " + loe.getMessage());
                    Log.getStackTraceString(loe);
                } catch (UnknownVerificationException uev) {
                    Log.d("Error", "NotificationEventReceiver >> UnknownVerificationException: " + uev.getMessage());
                    Log.getStackTraceString(uev);
                } catch (Exception e) {
                    Log.d("Error", "NotificationEventReceiver >> Catched Exception: " + e.getMessage());
                    Log.getStackTraceString(e);
                }

            }
            return documentsDownloaded;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // doInBackground always returns a non-null Boolean, so unboxing it here cannot throw.
            if (success) {
                if (!isCancelled()) {
                    publishResults();

                }
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

}
