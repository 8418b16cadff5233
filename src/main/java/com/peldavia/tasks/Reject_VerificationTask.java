/*
 * Rejects one verification document on the server off the UI thread and reports the outcome
 * through Snackbars on the given View. doInBackground connects to the verification server and,
 * when connected, returns the server's reject result. Each catch posts an error snackbar to the UI
 * thread and leaves the result false. onPostExecute then adds either "No Success" or a message
 * with the document's file name, and a cancelled task shows its own message from onCancelled.
 */
package com.peldavia.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.peldavia.R;
import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownVerificationException;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;

/**
 * Represents an asynchronous task used to reject a verification document on the server.
 */
public class Reject_VerificationTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Sent to rejectDocument, and read again by onPostExecute for its file name.
     */
    private VerificationDocument appDocument;
    private Context mContext;
    private View mView;

    public Reject_VerificationTask(Context context, VerificationDocument verDocument, View view) {
        mContext = context;
        appDocument = verDocument;
        mView = view;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false when the task is cancelled before it starts, when the server is not
        // connected, or when any exception is caught.
        boolean rejected = false;
        if (!isCancelled()) {
            try {
                CoreFactory.Funcs().connectVerification(CoreFactory.Prefs().getServer_address(),
                        CoreFactory.Prefs().getPort(), Configuration.PARAM_DEVICEID);
                // When the connection check fails, no error snackbar is posted; only
                // onPostExecute's "No Success" appears.
                if (CoreFactory.Funcs().isVeriConnected()) {
                    /* rejecting the verification document on the server
                     * */
                    Log.d("DocumentNavigatorMobile", "VerificationActivity >> Start Reject Verification Document...");
                    // The server's answer becomes the task result directly.
                    rejected = CoreFactory.Funcs().rejectDocument(appDocument);
                }
            } catch (LoginException loe) {
                // The catches run on the worker thread: their snackbars are shown from the UI thread.
                // The message is the login_error text, a space, then the repologin_failed text.
                mView.post(() -> Snackbar.make(mView, mContext.getResources().getString(R.string.login_error) + " " +
                        mContext.getResources().getString(R.string.repologin_failed), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "VerificationRejectTask >> LoginException: " + loe.getMessage());
                Log.getStackTraceString(loe);
            } catch (UnknownVerificationException uer) {
                // The exception message follows the login_error text; a null message is
                // concatenated as the text "null".
                mView.post(() -> Snackbar.make(mView, mContext.getResources().getString(R.string.login_error) + " " +
                        uer.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "VerificationRejectTask >> UnknownVerificationException: " + uer.getMessage());
                Log.getStackTraceString(uer);
            } catch (Exception e) {
                // This message ignores the exception's text, which appears only in the log line.
                mView.post(() -> Snackbar.make(mView, mContext.getResources().getString(R.string.UnknownRepositoryException), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "VerificationRejectTask >> Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
            }

        }
        return rejected;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // doInBackground always returns a non-null Boolean, so unboxing it here cannot throw.
        if (success) {
            if (!isCancelled()) {
                Log.d("DocumentNavigatorMobile", "VerificationActivity >> Document Rejected End!");
                // The file name is appended directly after the reject_success text, with no
                // separator added here.
                Snackbar.make(mView, mContext.getString(R.string.reject_success) +
                        appDocument.getFileName(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } else {
            if (!isCancelled()) {
                Snackbar.make(mView, "No Success", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }

    @Override
    protected void onCancelled() {
        Snackbar.make(mView, "No Success Cancelled", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

}
