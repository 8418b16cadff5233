/*
 * Browses the device's external storage as a plain list of folders and files, sorted by path, and
 * opens the default folder if it exists. Tapping a folder lists it and Up goes to its parent.
 * Tapping a file hands its path to pick, which chooses what to do by the intent's extras and then
 * closes the screen. mFiles and the adapter are filled together, so a list position indexes both.
 */
package com.peldavia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.ItemContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks a file from the device's folders, starting at the default folder under external storage.
 * From the main screen the file is added to the files to send, and sent at once when a workflow
 * was chosen first (call_extra_wf "1"); from the repository (call_extra_repo "2") it is uploaded.
 */
public class SelectActivity extends AppCompatActivity {

    /**
     * The root of browsing; Up is hidden here, so it cannot go above this folder.
     */
    private final File mBase = Environment.getExternalStorageDirectory();
    /**
     * Holds the same entries, in the same order, as the adapter rows, so a clicked position maps
     * straight to its File.
     */
    private final ArrayList<File> mFiles = new ArrayList<File>();
    /**
     * The folder on screen; Up lists its parent.
     */
    private File mFolder;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        ListView list = (ListView) findViewById(R.id.select_list);
        list.setEmptyView(findViewById(R.id.select_empty));
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Folders open in place; any other entry is picked.
                if (mFiles.get(position).isDirectory()) {
                    showFolder(mFiles.get(position));
                } else {
                    pick(mFiles.get(position).getPath());
                }
            }
        });
        findViewById(R.id.select_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolder(mFolder.getParentFile());
            }
        });
        // The default folder is taken relative to external storage; if it is missing or not a
        // folder, browsing starts at the root.
        File folder = new File(mBase, CoreFactory.Prefs().getDefaultFolder());
        showFolder(folder.isDirectory() ? folder : mBase);
    }

    /**
     * Lists the folder's folders and files by name; above external storage there is no way up.
     */
    private void showFolder(File folder) {
        Log.d("DocumentNavigatorMobile", "SelectActivity >> Open folder: " + folder);
        mFolder = folder;
        ((TextView) findViewById(R.id.select_path)).setText(folder.getPath());
        findViewById(R.id.select_up).setVisibility(folder.equals(mBase) ? View.GONE : View.VISIBLE);
        // listFiles returns null for a folder that cannot be read, and such a folder is then
        // listed as empty.
        File[] files = folder.listFiles();
        mFiles.clear();
        if (files != null) {
            // Files sort by their full path, so folders and files are mixed and, on a
            // case-sensitive file system, uppercase names come before lowercase ones.
            Arrays.sort(files);
            mFiles.addAll(Arrays.asList(files));
        }
        mAdapter.clear();
        for (File file : mFiles) {
            // A trailing "/" marks a folder in the list.
            mAdapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }

    private void pick(String path) {
        Log.d("DocumentNavigatorMobile", "SelectActivity >> Selected file: " + path);
        // For an upload the path is stored for RepositoryActivity. CLEAR_TOP returns to the
        // existing repository screen by closing the screens above it.
        if ("2".equals(getIntent().getStringExtra("call_extra_repo"))) {
            CoreFactory.Prefs().setSelectedUploadFile(path);
            startActivity(new Intent(this, RepositoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            // Counted like a photo: the main screen keeps showing a selection while the count isn't 0.
            CoreFactory.Prefs().setTakeFiles(path);
            // The camera numbers its files from this same counter, so a picked file also raises
            // the number of the next photo.
            CoreFactory.Prefs().setNum_takePhoto(CoreFactory.Prefs().getNum_takePhoto() + 1);
            // With a workflow chosen first, the file is sent at once through the main screen's
            // list handler, using the current workflow's id and name.
            if ("1".equals(getIntent().getStringExtra("call_extra_wf"))) {
                ((MainActivity) MainActivity.mainActivityContext).onListFragmentInteraction(
                        new ItemContent.Item(String.valueOf(CoreFactory.Funcs().getWorkflow().getId()), CoreFactory.Funcs().getWorkflow().getName(), null));
            }
        }
        // Closes in every case; in the upload case this screen would otherwise stay above the
        // repository.
        finish();
    }
}
