/*
 * Uploads one or more local files to the connected server over FTP or FTPS as an Android
 * background task, reporting progress and the outcome to a delegate. The SSL preference picks
 * which client is built, connected and logged in. The code then stores every file under a
 * timestamped folder for the current workflow and records workflow variables through CoreFactory.
 * Transfer progress flows from a shared CopyStreamAdapter through publishProgress to
 * onProgressUpdate, with the fields mPercent, mCurrentItem and mFileLenght shared between the
 * worker thread and the listener. onPostExecute turns the boolean result plus any captured
 * exception text into a final delegate call.
 */
package com.peldavia.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.peldavia.R;
import com.peldavia.core.CoreFactory;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamAdapter;

public class SendToServerTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Must be assigned before execute(); onPreExecute, onProgressUpdate and onPostExecute all call
     * it without a null check.
     */
    public AsyncResponseLoading delegate = null;

    private Context mContext = null;

    /**
     * Divisor for the percentage in streamListener. It is set from the first file here and reset
     * per file in the multi-file loops; the single-file branches rely on the constructor value.
     */
    private long mFileLenght = 0;
    private String mError;
    /**
     * One-based index of the file being sent, read by streamListener; it stays 0 in the
     * single-file branches.
     */
    private int mCurrentItem = 0;
    private int mPercent = 0;
    /**
     * Bounds the multi-file upload loops instead of mFilenames.size(), so the caller must keep it
     * no larger than the list.
     */
    private int mImageCount = 0;
    private ArrayList<String> mFilenames;

    /**
     * Reads the first file's length immediately, so an empty list throws IndexOutOfBoundsException
     * here rather than in the background.
     */
    public SendToServerTask(Context context, int imagecount, ArrayList<String> filenames) {
        super();

        mContext = context;
        mImageCount = imagecount;
        mFilenames = filenames;
        mFileLenght = new File(filenames.get(0)).length();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground and shows 0 of 100 with a fixed label.
        delegate.processUpdate(0, 100, "Prepare storing...", null);
    }

    /**
     * Returns false on any refusal or exception, with mError set only in the exception case; the
     * finally block always disconnects and closes any open stream.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {

        boolean result = false;
        FTPClient mFTPclient = null;
        FTPSClient mFTPSclient = null;
        WorkflowSettings currentWf = CoreFactory.Funcs().getWorkflow();
        InputStream is = null;

        Log.d("DocumentNavigatorMobile", "SendToServerTask >> Path to file: " + mFilenames.get(0));

        try {
            try {
                // Only one of the two clients is ever created. Every later step branches on the
                // same preference and uses only that client.
                if (!CoreFactory.Prefs().getSsl()) {
                    mFTPclient = new FTPClient();
                } else {
                    mFTPSclient = new FTPSClient();
                    mFTPSclient.setUseClientMode(true);

                    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        }
                    } };

                    // This context only changes the process-wide default used by
                    // HttpsURLConnection; the FTPS client built above is never given it.
                    SSLContext sc = SSLContext.getInstance("TLS");
                    // Null trust managers keep the platform's certificate checks; trustAllCerts is not installed.
                    sc.init(null, null, new java.security.SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                }

                if (!CoreFactory.Prefs().getSsl()) {
                    Log.d("DocumentNavigatorMobile", "SendToServerTask >> Store Document Connecting to FTP: "
                            + CoreFactory.Funcs().getConnectedServer() + ":" + (CoreFactory.Prefs().getPort() - 2));

                    // The port used is the configured port minus two; the same expression appears
                    // in the log line above.
                    mFTPclient.connect(CoreFactory.Funcs().getConnectedServer(), (CoreFactory.Prefs().getPort() - 2));

                    Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService FTP connect done: "
                            + mFTPclient.getReplyString());

                    result = mFTPclient.login("user", "pass");

                    Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService FTP connection: " + result);

                    // Phase code 1 is not handled by onProgressUpdate, so this call updates
                    // nothing on screen.
                    publishProgress(mPercent, 1, 0, 0);

                    // A refused login returns without setting mError, so onPostExecute falls back
                    // to the generic error string.
                    if (!result) {
                        return false;
                    }

                    // Passive mode and binary type must be set after login and before any
                    // storeFile call, so files are sent unaltered.
                    mFTPclient.enterLocalPassiveMode();
                    mFTPclient.setFileType(FTP.BINARY_FILE_TYPE);
                } else {
                    Log.d("DocumentNavigatorMobile", "SendToServerTask >> Store Document Connecting to FTPS: "
                            + CoreFactory.Funcs().getConnectedServer() + ":" + (CoreFactory.Prefs().getPort() - 2));

                    mFTPSclient.connect(CoreFactory.Funcs().getConnectedServer(), (CoreFactory.Prefs().getPort() - 2));

                    Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService FTPS connect done: "
                            + mFTPSclient.getReplyString());

                    result = mFTPSclient.login("user", "pass");

                    Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService FTPS connection: " + result);

                    publishProgress(mPercent, 1, 0, 0);

                    if (!result) {
                        return false;
                    }

                    mFTPSclient.enterLocalPassiveMode();
                    mFTPSclient.setFileType(FTP.BINARY_FILE_TYPE);

                }

                Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService Current workflow: "
                        + currentWf.getName() + " [" + currentWf.getId() + "]");

                //update variables;
                CoreFactory.Funcs().saveVariables(currentWf);

                final Date currentTime = new Date();
                // Millisecond resolution in the pattern gives each upload its own remote folder
                // name; the same string is also handed to prepareFtpStore and storeVariables.
                final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS");

                final String folder_unique = sdf.format(currentTime);

                Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService prepareFtpStore ");

                // Receives the same folder name that the uploads below write into, so the server
                // side and the remote paths agree.
                CoreFactory.Funcs().prepareFtpStore(currentWf.getId(), folder_unique);

                Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService prepareFtpStore Done ");

                // For workflow id 7 this gives "Workflow-7/<stamp>/", and the files go inside it.
                final String destination_file_path = "Workflow-" + currentWf.getId() + "/" + folder_unique + "/";

                // Per-item upload is used when more than one file is given or when the first
                // file's repo type code is 0, 1 or 2; otherwise the single file is stored under
                // the folder name alone.
                if (!CoreFactory.Prefs().getSsl()) {

                    //Multi images -upload process
                    if (mFilenames.size() > 1 || CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 0 ||
                            CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 1 ||
                            CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 2) {

                        Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService for image file");

                        // If mImageCount is larger than mFilenames.size(), get(i) throws, the
                        // catch below returns false, and the files already sent stay on the
                        // server.
                        for (int i = 0; i < mImageCount; i++) {

                            Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService Creating file: " + folder_unique + " from: " + mFilenames.get(i));

                            final int itemNumber = i + 1;
                            mCurrentItem = itemNumber;
                            File file = new File(mFilenames.get(i));
                            // Resetting the length here keeps the percentage tied to the current
                            // file rather than the first one.
                            mFileLenght = file.length();
                            is = new FileInputStream(file);

                            publishProgress(mPercent, 2, itemNumber, mImageCount);

                            mFTPclient.setCopyStreamListener(streamListener);
                            // Item numbers start at 1, so the second file lands at
                            // "Workflow-7/<stamp>/<stamp>_2".
                            result = mFTPclient.storeFile(destination_file_path + folder_unique + "_" + itemNumber, is);
                            Log.d("detailed", "SendToServerTask >> StoreDocumentService File: " + mFilenames.get(i)
                                    + " upload status: " + result);
                            // Nulling the stream after closing it keeps the finally block from
                            // closing it a second time.
                            is.close();
                            is = null;

                            // Stops at the first refused file. Later files are not attempted, and
                            // earlier ones are not removed.
                            if (!result) {
                                return false;
                            }

                        }

                    } else {

                        Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService not for image file");

                        Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService Creating file: " + folder_unique + " from: " + mFilenames.get(0));

                        File file = new File(mFilenames.get(0));
                        is = new FileInputStream(file);

                        // Phase 2 is ignored by onProgressUpdate. The listener's later updates
                        // show item 0 because mCurrentItem is never set in this branch.
                        publishProgress(mPercent, 2, 0, 0);

                        mFTPclient.setCopyStreamListener(streamListener);
                        // With no suffix the remote name is "Workflow-7/<stamp>/<stamp>".
                        result = mFTPclient.storeFile(destination_file_path + folder_unique, is);
                        Log.d("detailed", "SendToServerTask >> StoreDocumentService File: " + mFilenames.get(0) + " upload status: "
                                + result);
                        is.close();
                        is = null;

                        if (!result) {
                            return false;
                        }

                    }
                } else {

                    //Multi images -upload process
                    if (mFilenames.size() > 1 || CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 0 ||
                            CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 1 ||
                            CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 2) {

                        Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService SSL for image file");

                        // Same per-item logic as the plain FTP loop, driven through the FTPS
                        // client.
                        for (int i = 0; i < mImageCount; i++) {

                            Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService Creating file: " + folder_unique + " from: " + mFilenames.get(i));

                            final int itemNumber = i + 1;
                            mCurrentItem = itemNumber;
                            File file = new File(mFilenames.get(i));
                            mFileLenght = file.length();
                            is = new FileInputStream(file);

                            publishProgress(mPercent, 2, itemNumber, mImageCount);

                            mFTPSclient.setCopyStreamListener(streamListener);
                            result = mFTPSclient.storeFile(destination_file_path + folder_unique + "_" + itemNumber, is);
                            Log.d("detailed", "SendToServerTask >> StoreDocumentService File: " + mFilenames.get(i)
                                    + " upload status: " + result);
                            is.close();
                            is = null;

                            if (!result) {
                                return false;
                            }

                        }

                    } else {

                        Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService SSL not for image file");

                        Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService Creating file: " + folder_unique + " from: " + mFilenames.get(0));

                        File file = new File(mFilenames.get(0));
                        is = new FileInputStream(file);

                        publishProgress(mPercent, 2, 0, 0);

                        mFTPSclient.setCopyStreamListener(streamListener);
                        result = mFTPSclient.storeFile(destination_file_path + folder_unique, is);
                        Log.d("detailed", "SendToServerTask >> StoreDocumentService File: " + mFilenames.get(0) + " upload status: "
                                + result);
                        is.close();
                        is = null;

                        if (!result) {
                            return false;
                        }

                    }
                }

                // Taken after all uploads finish, so it generally differs from folder_unique and
                // is passed to storeVariables as a separate value.
                final Date currentTimeEnd = new Date();
                final SimpleDateFormat sdfEnd = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS");
                final String filename_unique = sdfEnd.format(currentTimeEnd);

                publishProgress(mPercent, 3, 0, 0);

                Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService storeVariables");
                // This is the exact negation of the upload branch test, so the fourth flag is
                // false only when a single file was stored without a suffix.
                if (mFilenames.size() == 1 && CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) != 0
                        && CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) != 1
                        && CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) != 2) {
                    Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService single page: false");
                    CoreFactory.Funcs().storeVariables(currentWf.getId(), filename_unique, true, false, folder_unique, null);
                } else {
                    Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService single page: true");
                    CoreFactory.Funcs().storeVariables(currentWf.getId(), filename_unique, true, true, folder_unique, null);
                }

                Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService Done!");

                /** Delete filename process */
                if (CoreFactory.Prefs().getDeleteFileProcess() == 1) {

                    publishProgress(mPercent, 3, 0, 0);

                    // Runs only after every store succeeded. It walks the whole list, not
                    // mImageCount, skips missing files and ignores the result of delete().
                    for (int i = 0; i < mFilenames.size(); i++) {
                        File fileprocess = new File(mFilenames.get(i));
                        if (fileprocess.exists()) {
                            fileprocess.delete();
                        }
                    }

                    Log.d("DocumentNavigatorMobile", "SendToServerTask >> File / Files process deleted!");
                }
            } catch (Exception e) {
                // Any failure along the way (connect, file open, index, store, variable calls)
                // ends here. Its localized message becomes the error shown by onPostExecute.
                Log.d("Error", "SendToServerTask >> StoreDocumentService Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
                mError = e.getLocalizedMessage();
                return false;
            }
        } finally {
            // Chooses the client by reading the preference again. The null checks cover the case
            // where construction itself failed.
            if (!CoreFactory.Prefs().getSsl()) {
                if (mFTPclient != null) {
                    try {
                        Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService Disconnecting FTP");
                        mFTPclient.disconnect();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            } else {
                if (mFTPSclient != null) {
                    try {
                        Log.d("DocumentNavigatorMobile", "SendToServerTask >> StoreDocumentService Disconnecting FTPS");
                        mFTPSclient.disconnect();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
            // Catches a stream left open when storeFile or the code just before it threw.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
        // Reached with true only when the last login or storeFile succeeded. With mImageCount of 0
        // the loop never runs, and the login result is returned.
        return result;
    }

    /**
     * Shared by both clients and called on the worker thread during storeFile. It converts byte
     * counts into a percentage for the current file.
     */
    CopyStreamAdapter streamListener = new CopyStreamAdapter() {
        @Override
        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
            // For a 2,000,000-byte file after 500,000 bytes this is 100 × 500,000 / 2,000,000 =
            // 25. The multiplication happens before the division so small fractions are not
            // truncated to 0.
            mPercent = (int) ((100L * totalBytesTransferred) / mFileLenght);

            Log.d("DocumentNavigatorMobile", "SendToServerTask >> Progress percentage:" + mPercent);
            // Phase code 0 marks a byte-level update; the last two values label it as item of
            // total.
            publishProgress(mPercent, 0, mCurrentItem, mImageCount);
        }
    };

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // values holds percent, phase code, current item and total. Only phase 0 (transfer) and
        // phase 3 (completing) reach the delegate, and other phases are dropped.
        if(values[1] == 0) {
            Log.d("DocumentNavigatorMobile", "SendToServerTask >> Progress Update percentage:" + values[0]);
            // The label is the storing string followed by item and total, for example "2/3".
            delegate.processUpdate(values[0], 100, mContext.getResources().getString(R.string.storing) + values[2] + "/" + values[3], null);
        } else if(values[1] == 3) {
            delegate.processUpdate(100,100, mContext.getResources().getString(R.string.completing),null);
        }

    }

    /**
     * Always reports 100 of 100, so the delegate tells success from failure only by whether the
     * last argument is null.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A refusal (FTP login or store) leaves no exception text, yet must still reach the delegate as an error.
        if(!result)
            delegate.processUpdate(100, 100,null, mError != null ? mError : mContext.getResources().getString(R.string.error));
        else
            delegate.processUpdate(100, 100,null, null);

    }
}
