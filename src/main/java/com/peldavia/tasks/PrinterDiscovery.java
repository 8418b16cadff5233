/*
 * AsyncTask that takes a connection type as params[0], logs it, compares it with "BT", and returns
 * 1234 in every case. On completion it calls an optional LoadingTask.LoadingTaskFinishedListener
 * on the UI thread.
 */
package com.peldavia.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

public class PrinterDiscovery extends AsyncTask<String, Integer, Integer> {

    private final ProgressBar progressBar;
    /**
     * Its type is LoadingTask's listener interface, not the one nested in this class, so callers
     * must pass a LoadingTask.LoadingTaskFinishedListener.
     */
    private final LoadingTask.LoadingTaskFinishedListener finishedListener;
    public Context mContext;

    public PrinterDiscovery(ProgressBar progressBar,
                            LoadingTask.LoadingTaskFinishedListener finishedListener, Context context) {
        this.progressBar = progressBar;
        this.finishedListener = finishedListener;
        this.mContext = context;
    }

    public PrinterDiscovery(ProgressBar progressBar, Context context) {
        this.progressBar = progressBar;
        this.finishedListener = null;
        this.mContext = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // This read sits outside the try, so execute with no arguments throws here; a null first
        // argument throws at equals inside the try, where it is caught and logged.
        String connectionType = params[0];
        Log.d("DocumentNavigatorMobile", "PrinterDiscovery >> Starting task with url: " + params[0]);
        try {
            if (connectionType.equals("BT")) {
            }
        } catch (Exception e) {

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
        // Applies only the first progress value to the bar, on the UI thread.
        super.onProgressUpdate(values);

        // Update progressBar
        progressBar.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Without a listener, completion is silent.
        if (finishedListener != null) {
            finishedListener.onTaskFinished(); // Tell whoever was listening we have finished
        }
    }

    public interface LoadingTaskFinishedListener {
        void onTaskFinished();
    }

}
