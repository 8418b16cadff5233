/*
 * Shows one repository object, taken from CoreFactory.Funcs() at creation: its name, an uppercase
 * extension as its type, its page count and a thumbnail loaded in the background. The download and
 * delete buttons each show a blocking progress dialog and start an AsyncTask. The task's
 * onPostExecute dismisses the dialog and reports the result or closes the screen. All server work
 * goes through the shared handler returned by CoreFactory.Funcs(), whose results are read back
 * through its getters after each retrieve call.
 */
package com.peldavia;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.core.CoreFactory;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Details of the repository object selected in RepositoryActivity: its name, type, pages and
 * thumbnail; it downloads the file into the device's Downloads folder or deletes it.
 */
public class DetailsActivity extends AppCompatActivity {
    /**
     * Read once in onCreate; all three tasks use its id, and download also uses its name as the
     * local file name.
     */
    private RepositoryObject object;
    /**
     * Created by whichever button was pressed and dismissed in that task's onPostExecute; each
     * press creates a new dialog.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        object = CoreFactory.Funcs().getRepoObject();
        Log.d("DocumentNavigatorMobile", "DetailsActivity >> Details of object " + object.getId());
        ((TextView) findViewById(R.id.details_name)).setText(object.getName());
        // The type is the text after the last dot, in uppercase: "scan.pdf" gives "PDF". With no
        // dot, lastIndexOf returns -1 and the whole name is used, so "README" gives "README".
        String extension = object.getName().substring(object.getName().lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
        ((TextView) findViewById(R.id.details_type)).setText(getString(R.string.details_type, extension));
        ((TextView) findViewById(R.id.details_pages)).setText(getString(R.string.repo_pages, object.getPages()));
        // Loaded off the UI thread; the image view stays empty until onPostExecute sets the
        // result, which may be null.
        new Thumbnail_Task().execute();

        findViewById(R.id.details_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the task starts, so the user cannot press again while the download
                // runs.
                progress = ProgressDialog.show(DetailsActivity.this, getString(R.string.loading), getString(R.string.please_wait), true);
                new Download_Task().execute();
            }
        });
        findViewById(R.id.details_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress = ProgressDialog.show(DetailsActivity.this, getString(R.string.loading), getString(R.string.please_wait), true);
                new Delete_Task().execute();
            }
        });
    }

    /**
     * Back in the list, the folder that was selected before this file (the open one) is selected
     * again, as RepositoryActivity's Back sets it: uploads go into it.
     */
    @Override
    public void onBackPressed() {
        CoreFactory.Funcs().setSelectedRepoObject(CoreFactory.Funcs().getFatherSelectedObject(), false);
        super.onBackPressed();
    }

    private class Thumbnail_Task extends AsyncTask<Void, Void, Drawable> {
        @Override
        protected Drawable doInBackground(Void... params) {
            // The list may be fetching its thumbnails through the same handler field.
            synchronized (CoreFactory.Funcs()) {
                // The retrieve call leaves its result in the handler, and getObjectImage reads it
                // back. Holding the lock across both calls keeps another caller's image from
                // replacing it in between.
                CoreFactory.Funcs().retrieveObjectImage(object.getId(), -1);
                return CoreFactory.Funcs().getObjectImage();
            }
        }

        @Override
        protected void onPostExecute(Drawable thumbnail) {
            ((ImageView) findViewById(R.id.details_thumbnail)).setImageDrawable(thumbnail);
        }
    }

    /**
     * Shares the file on the server, fetches it from the share's address with a plain GET into
     * the Downloads folder, then removes the share whatever happened.
     */
    private class Download_Task extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The share has to exist before getIdShareDownloadFile can return an address to
                // fetch.
                CoreFactory.Funcs().downloadFileFromRepository(object.getId(), true);
                HttpURLConnection http = (HttpURLConnection) new URL(CoreFactory.Funcs().getIdShareDownloadFile()).openConnection();
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                folder.mkdirs();
                InputStream in = http.getInputStream();
                // Saved under the object's own name in Downloads; a file already there with that
                // name is overwritten.
                FileOutputStream out = new FileOutputStream(new File(folder, object.getName()));
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                // True only when every step up to closing both streams finished; an exception in
                // any step, including the share or the connection, gives false.
                return true;
            } catch (Exception e) {
                Log.d("Error", "DetailsActivity >> Download Catched Exception: " + e.getMessage());
                return false;
            } finally {
                try {
                    // Runs after both success and failure. A failure here is only logged, so it
                    // cannot change the result that was already returned.
                    CoreFactory.Funcs().downloadFileFromRepository(object.getId(), false);
                } catch (Exception e) {
                    Log.d("Error", "DetailsActivity >> Remove share Catched Exception: " + e.getMessage());
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progress.dismiss();
            // On success the message names the file that was saved.
            String msg = success ? getString(R.string.download_success) + " " + object.getName() : getString(R.string.download_error);
            Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the file; on success the folder is shown again, reloaded by RepositoryActivity's
     * onResume.
     */
    private class Delete_Task extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The server's answer is returned as it is; an exception counts as a failed
                // delete.
                return CoreFactory.Funcs().deleteFileFromRepository(object.getId());
            } catch (Exception e) {
                Log.d("Error", "DetailsActivity >> Delete Catched Exception: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progress.dismiss();
            if (success) {
                // Set before finish so RepositoryActivity sees it when it resumes and reloads the
                // folder without the deleted file.
                RepositoryActivity.reloadFromPrinting = true;
                finish();
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.delete_failed, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
