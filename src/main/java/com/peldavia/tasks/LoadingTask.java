/*
 * Prepares the app's server session off the UI thread. doInBackground copies the configured server
 * address into the shared preferences, connects if there is no connection yet, and logs in with
 * the stored user and password when the server requires it. It records the outcome through
 * setConnected and setBottomMessage on CoreFactory.Funcs(). On the UI thread, onPostExecute
 * schedules verification checks through NotificationEventReceiver only if that connected flag is
 * set, then notifies the optional listener. The integer result is 1234 in every case, so callers
 * learn the outcome from CoreFactory.Funcs().isConnected() rather than from the result.
 */
package com.peldavia.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.peldavia.R;
import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.UnknownClientException;
import com.peldavia.notifications.NotificationEventReceiver;
import com.peldavia.objects.impl.User;

public class LoadingTask extends AsyncTask<String, Integer, Integer> {

    private final ProgressBar progressBar;
    private final LoadingTaskFinishedListener finishedListener;
    /**
     * Used in the worker thread to read string resources for the bottom message, and later passed
     * to NotificationEventReceiver.
     */
    public Context mContext;
    String error;

    public LoadingTask(ProgressBar progressBar,
                       LoadingTaskFinishedListener finishedListener, Context context) {
        this.progressBar = progressBar;
        this.finishedListener = finishedListener;
        this.mContext = context;
    }

    /**
     * Without a listener, onPostExecute skips the finished notification.
     */
    public LoadingTask(ProgressBar progressBar, Context context) {
        this.progressBar = progressBar;
        this.finishedListener = null;
        this.mContext = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params[0] is read outside the try, so execute must get at least one argument or this
        // line throws.
        Log.d("DocumentNavigatorMobile", "LoadingTask >> Starting task with url: " + params[0]);
        try {
            Log.d("DocumentNavigatorMobile", "LoadingTask >> DeviceIDClientMobile " + Configuration.PARAM_DEVICEID);
            Log.d("DocumentNavigatorMobile", "LoadingTask >> ModelClientMobile " + Configuration.PARAM_DEVICEDESCRIPTION);
            // resourcesDontAlreadyExist returns true, so this block runs on every execution.
            if (resourcesDontAlreadyExist()) {
                // This is shared by all Threads and Activities
                CoreFactory.Prefs().setServer_address(Configuration.getInstance().getServer_address());

                // connecting only if there is no connection yet
                if (!CoreFactory.Funcs().isConnected()) {
                    try {
                        // Each connect failure below marks the session disconnected, which makes
                        // both the login branch and the else-if branch after it skip.
                        CoreFactory.Funcs().connect(CoreFactory.Prefs().getServer_address(), CoreFactory.Prefs().getPort(), Configuration.PARAM_DEVICEID);
                        Log.d("DocumentNavigatorMobile", "LoadingTask >> Connected to IP " + CoreFactory.Prefs().getServer_address() + " and Port" + CoreFactory.Prefs().getPort() + " + 3");
                    } catch (UnknownClientException uce) {
                        Log.e("DocumentNavigatorMobile", "LoadingTask >> UnknownClientException");
                        // The client_notallowed text is stored after ": ", while any other connect
                        // error stores only ".".
                        CoreFactory.Funcs().setBottomMessage(": " + mContext.getResources().getString(R.string.client_notallowed));
                        CoreFactory.Funcs().setConnected(false);
                    } catch (Exception e) {
                        CoreFactory.Funcs().setConnected(false);
                        CoreFactory.Funcs().setBottomMessage(".");
                        Log.e("DocumentNavigatorMobile", "LoadingTask >> Error Connect " + e.getMessage());
                        Log.getStackTraceString(e);
                    }
                }
                // Login runs only when the server requires it and the connection succeeded; with a
                // null stored user, nothing here changes and the connected flag stays as connect
                // left it.
                if (CoreFactory.Funcs().isLoginRequired() && CoreFactory.Funcs().isConnected()) {
                    Log.d("DocumentNavigatorMobile", "LoadingTask >> Login is required");
                    if (CoreFactory.Prefs().getUser() != null) {
                        // An empty stored user name is treated as wrong login data and marks the
                        // session disconnected without trying a login.
                        if (CoreFactory.Prefs().getUser().equals("")) {

                            CoreFactory.Funcs().setBottomMessage(": " + mContext.getResources().getString(R.string.wrong_login_data));
                            CoreFactory.Funcs().setConnected(false);
                        } else {
                            User user = new User(CoreFactory.Prefs().getUser(), CoreFactory.Prefs().getPassword());
                            // On success the session is marked connected and the stored user and
                            // password are recorded as the logged user; on failure the
                            // login_failed text is stored and the session is marked disconnected.
                            if (CoreFactory.Funcs().login(user)) {
                                CoreFactory.Funcs().setConnected(true);
                                CoreFactory.Funcs().setLoggedUser(CoreFactory.Prefs().getUser(), CoreFactory.Prefs().getPassword());
                            } else {
                                CoreFactory.Funcs().setBottomMessage(": " + mContext.getResources().getString(R.string.login_failed));
                                CoreFactory.Funcs().setConnected(false);
                            }
                        }
                    }
                } else if (CoreFactory.Funcs().isConnected()) {
                    CoreFactory.Funcs().setConnected(true);

                    Log.d("DocumentNavigatorMobile", "LoadingTask >> Login is not required");
                }
            }
        } catch (Exception e) {

            // Any exception escaping the steps above is only logged, so the task still returns
            // 1234 and onPostExecute still runs.
            Log.e("DocumentNavigatorMobile", " LoadingTask >> Error Catched Exception " + e.getMessage());
            Log.getStackTraceString(e);
        }

        return 1234;
    }

    private boolean resourcesDontAlreadyExist() {
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Update progressBar
        progressBar.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // This reads the connected flag that doInBackground set, so the verification checks are
        // scheduled only after a successful connect and, where required, login.
        if (CoreFactory.Funcs().isConnected())
            NotificationEventReceiver.setupCheckVerificationFile(mContext);

        if (finishedListener != null) {
            finishedListener.onTaskFinished(); // Tell whoever was listening we have finished
        }
    }

    /**
     * Callback fired on the UI thread when onPostExecute finishes.
     */
    public interface LoadingTaskFinishedListener {
        void onTaskFinished();
    }

}
