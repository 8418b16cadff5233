/*
 * Lists the documents waiting for verification and shows the chosen one's main image, page images
 * and variables, which can then be approved or rejected. Data comes from the shared handler
 * returned by CoreFactory.Funcs(): each AsyncTask calls a retrieve method in the background and
 * then reads the result back through a getter in onPostExecute. The chosen document is kept in
 * that handler, and the approve and reject tasks read it from there. The list reloads on creation,
 * after each approve or reject, and whenever VerificationService broadcasts while the screen is in
 * the foreground.
 */
package com.peldavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.VariableServerFragment;
import com.peldavia.fragments.VariableUserFragment;
import com.peldavia.notifications.VerificationService;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;
import com.peldavia.tasks.Approve_VerificationTask;
import com.peldavia.tasks.Reject_VerificationTask;

import java.io.FileInputStream;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The verification queue, opened by the "New document" notification: the documents waiting for the
 * user's check and, for the chosen one, its image, its pages and its variables, to approve or reject.
 */
public class VerificationActivity extends AppCompatActivity implements VariableUserFragment.OnListFragmentInteractionListener, VariableServerFragment.OnListFragmentInteractionListener {

    /**
     * The last list loaded; positions match the adapter rows, so a click indexes it directly.
     */
    private List<VerificationDocument> documents;
    private ArrayAdapter<String> adapter;
    /**
     * The container of the chosen document's image, pages and variables; shown only once all of
     * them have loaded.
     */
    private View detail;
    private ImageView image;
    /**
     * Holds one image view per page, rebuilt for each document.
     */
    private LinearLayout pages;

    /**
     * VerificationService broadcasts while documents wait, and the list is loaded again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DocumentNavigatorMobile", "VerificationActivity >> Verification service broadcast, reloading");
            // Each broadcast starts a full reload; the selection is dropped if that document is no
            // longer waiting.
            new DocumentsTask().execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        detail = findViewById(R.id.verification_detail);
        image = (ImageView) findViewById(R.id.verification_image);
        pages = (LinearLayout) findViewById(R.id.verification_pages);
        ListView list = (ListView) findViewById(R.id.verification_documents);
        list.setEmptyView(findViewById(R.id.verification_empty));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hidden until the document's variables are loaded, so approve saves none of another's.
                detail.setVisibility(View.GONE);
                // Stored in the handler before loading, so approve and reject act on the document
                // that was tapped.
                CoreFactory.Funcs().setSelVeriDocument(documents.get(position));
                new DocumentTask().execute(documents.get(position));
            }
        });
        // Tasks run one after another, so the list is loaded again once the document is approved or rejected.
        findViewById(R.id.button_approve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Approve_VerificationTask(VerificationActivity.this, CoreFactory.Funcs().getSelVeriDocument(), v).execute();
                new DocumentsTask().execute();
            }
        });
        findViewById(R.id.button_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Reject_VerificationTask(VerificationActivity.this, CoreFactory.Funcs().getSelVeriDocument(), v).execute();
                new DocumentsTask().execute();
            }
        });
        // Opened from the notification in a new process, where SplashActivity read no settings.
        if (CoreFactory.Prefs().getServer_address().isEmpty()) {
            readSettings();
        }
        // Started every time the screen is created; it sends the broadcasts this screen listens
        // to.
        startService(new Intent(this, VerificationService.class));
        new DocumentsTask().execute();
    }

    /**
     * Server, port, user and password from the settings file, as SplashActivity reads them.
     */
    private void readSettings() {
        try {
            FileInputStream fis = openFileInput(BuildConfig.APP_NAME + ".device.settings");
            // The whole file is read in one call, with its available size as the buffer length.
            byte[] encodedData = new byte[fis.available()];
            fis.read(encodedData);
            fis.close();
            // Pattern.quote makes split treat "#~#" as literal text rather than as a regex. The
            // limit of -1 keeps trailing empty fields, so "host#~#80#~#u#~#" gives four fields,
            // the last one empty.
            String[] data = new String(encodedData).split(Pattern.quote("#~#"), -1);
            CoreFactory.Prefs().setServer_address(data[0]);
            // A port that is not a number throws here: the address already set is kept, and user
            // and password stay unchanged.
            CoreFactory.Prefs().setPort(Integer.parseInt(data[1]));
            CoreFactory.Prefs().setUser(data[2]);
            CoreFactory.Prefs().setPassword(data[3]);
        } catch (Exception e) {
            Log.d("Error", "VerificationActivity >> Settings Catched Exception: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in the foreground and removed in onPause, so the
        // pair stays balanced.
        registerReceiver(receiver, new IntentFilter(VerificationService.NOTIFICATION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Connects for verification with the stored settings and loads the documents waiting. A document
     * chosen before and no longer waiting is dropped with its details.
     */
    private class DocumentsTask extends AsyncTask<Void, Void, List<VerificationDocument>> {
        @Override
        protected List<VerificationDocument> doInBackground(Void... params) {
            try {
                // Connects again before every load, using the stored address, the stored port and
                // the device id.
                CoreFactory.Funcs().connectVerification(CoreFactory.Prefs().getServer_address(),
                        CoreFactory.Prefs().getPort(), Configuration.PARAM_DEVICEID);
                CoreFactory.Funcs().retrieveDocumentsVerification(true);
                return CoreFactory.Funcs().getVerificationDocuments();
            } catch (Exception e) {
                Log.d("Error", "VerificationActivity >> Documents Catched Exception: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<VerificationDocument> result) {
            // On a failed load the old list and selection stay on screen.
            if (result == null)
                return;
            documents = result;
            adapter.clear();
            for (VerificationDocument document : documents)
                adapter.add(document.getFileName());
            // Checked by equals. A null selection is never in the list, so with nothing chosen the
            // details stay hidden.
            if (!documents.contains(CoreFactory.Funcs().getSelVeriDocument())) {
                CoreFactory.Funcs().setSelVeriDocument(null);
                detail.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the chosen document's variables, image and pages, and shows them.
     */
    private class DocumentTask extends AsyncTask<VerificationDocument, Void, Boolean> {
        @Override
        protected Boolean doInBackground(VerificationDocument... document) {
            try {
                // The variables are loaded first; the fragments created in onPostExecute read them
                // from the handler.
                CoreFactory.Funcs().retrieveVerificationVariable(document[0]);
                CoreFactory.Funcs().retrieveDocumentImage(document[0]);
                // retrieveDocumentImages adds to the pages of the document shown before.
                CoreFactory.Funcs().getDocumentImages().clear();
                // Fetches images for as many pages as the document reports.
                CoreFactory.Funcs().retrieveDocumentImages(document[0], document[0].getPages());
                return true;
            } catch (Exception e) {
                Log.d("Error", "VerificationActivity >> Document Catched Exception: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the details stay hidden, as the click left them.
            if (!success)
                return;
            image.setImageDrawable(CoreFactory.Funcs().getDocumentImage());
            pages.removeAllViews();
            for (Drawable page : CoreFactory.Funcs().getDocumentImages()) {
                ImageView view = new ImageView(VerificationActivity.this);
                view.setAdjustViewBounds(true);
                view.setImageDrawable(page);
                // Each page fills the strip's height and takes only the width it needs.
                pages.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // New fragment instances read the newly loaded variables. commitAllowingStateLoss
            // keeps a task that finishes after the state was saved from throwing.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.verification_user_variables, new VariableUserFragment())
                    .replace(R.id.verification_server_variables, new VariableServerFragment())
                    .commitAllowingStateLoss();
            detail.setVisibility(View.VISIBLE);
        }
    }
}
