/*
 * Saves the variables of one verification document and then approves it on the server, working off
 * the UI thread and reporting to the user through Snackbars on the given View. doInBackground
 * connects to the verification server and calls approveDocument only after saveVariable has
 * succeeded; a failed save throws a plain Exception, which lands in the last catch. Each catch
 * shows its message through View.post and leaves the result false. onPostExecute then adds "No
 * Success", or a success message that includes the document's file name.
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
 * Represents an asynchronous task used to save the variables of a verification document and approve it on the server.
 */
public class Approve_VerificationTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Passed to both saveVariable and approveDocument, and read again by onPostExecute for its
     * file name.
     */
    private VerificationDocument appDocument;
    private Context mContext;
    private View mView;

    public Approve_VerificationTask(Context context, VerificationDocument verDocument, View view) {
        mContext = context;
        appDocument = verDocument;
        mView = view;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false when the task is cancelled before it starts, when the server is not
        // connected, or when any exception is caught.
        boolean approved = false;
        if (!isCancelled()) {
            try {
                CoreFactory.Funcs().connectVerification(CoreFactory.Prefs().getServer_address(),
                        CoreFactory.Prefs().getPort(), Configuration.PARAM_DEVICEID);
                // When the connection check fails, no error snackbar is posted; only
                // onPostExecute's "No Success" appears.
                if (CoreFactory.Funcs().isVeriConnected()) {
					/* setting document variables
					 * */
                    Log.d("DocumentNavigatorMobile", "ApproveVerificationTask >> Start Save Variable Document...");
                    if (CoreFactory.Funcs().saveVariable(appDocument)) {
                        Log.d("DocumentNavigatorMobile", "ApproveVerificationTask >> Save Variable Done!");
                    } else {
                        Log.d("DocumentNavigatorMobile", "ApproveVerificationTask >> Save Variable not successful!");
                        // Throwing here skips approveDocument and routes to catch (Exception),
                        // whose snackbar shows the UnknownRepositoryException string.
                        throw new Exception("Save Variable not successful");
                    }

					/* approving the verification document on the server
					 * */
                    Log.d("DocumentNavigatorMobile", "ApproveVerificationTask >> Start Approve Verification Document...");
                    // The server's answer becomes the task result directly; false here yields "No
                    // Success" without an error snackbar.
                    approved = CoreFactory.Funcs().approveDocument(appDocument);

                }
            } catch (LoginException loe) {
                // The catches run on the worker thread: their snackbars are shown from the UI thread.
                // The message is the login_error text, a space, then the repologin_failed text.
                mView.post(() -> Snackbar.make(mView, mContext.getResources().getString(R.string.login_error) + " " +
                        mContext.getResources().getString(R.string.repologin_failed), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "ApproveVerificationTask >> LoginException: " + loe.getMessage());
                Log.getStackTraceString(loe);
            } catch (UnknownVerificationException uer) {
                // The exception message follows the login_error text; a null message is
                // concatenated as the text "null".
                mView.post(() -> Snackbar.make(mView, mContext.getResources().getString(R.string.login_error) + " " +
                        uer.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "VerificationApproveTask >> UnknownVerificationException: " + uer.getMessage());
                Log.getStackTraceString(uer);
            } catch (Exception e) {
                // This message ignores the exception's text, which appears only in the log line.
                mView.post(() -> Snackbar.make(mView, mContext.getResources().getString(R.string.UnknownRepositoryException), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "VerificationApproveTask >> Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
            }

        }
        return approved;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            if (!isCancelled()) {
                Log.d("DocumentNavigatorMobile", "ApproveVerificationTask >> Document Approved End!");
                // The file name is appended directly after the approve_success text, with no
                // separator added here.
                Snackbar.make(mView, mContext.getResources().getString(R.string.approve_success) +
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

    /**
     * AsyncTask calls this on the UI thread in place of onPostExecute after the task is cancelled,
     * so a cancelled run shows this message instead of the success or failure one.
     */
    @Override
    protected void onCancelled() {
        Snackbar.make(mView, "No Success Cancelled", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }
}
