/*
 * Main screen for choosing a workflow and sending queued files or photos to it. When the device is
 * connected, onCreate starts a WorkflowsSearchTask. Unless its query is "no-refresh", the task
 * logs in again, fetches templates and images in the background, then copies the workflow list
 * into the static SearchResults. Its onPostExecute hands the result to processFinish, which fills
 * contentFrame with an ItemFragment or with the no-workflow layout. Tapping a workflow
 * (onListFragmentInteraction) opens QuestionActivity, uploads the queued files through
 * SendToServerTask, or sends the user to pick a file or take a photo. Upload progress comes back
 * through processUpdate, and the queued paths live in the shared list from
 * CoreFactory.Prefs().getTakesfile().
 */
package com.peldavia;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.ItemFragment;
import com.peldavia.fragments.QuestionFragment;
import com.peldavia.fragments.data.ItemContent;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;
import com.peldavia.tasks.AsyncResponse;
import com.peldavia.tasks.AsyncResponseLoading;
import com.peldavia.tasks.SendToServerTask;
import com.peldavia.utils.SwipeGestureDetector;
import com.peldavia.utils.SwipeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity implements AsyncResponse, AsyncResponseLoading, ItemFragment.OnListFragmentInteractionListener {

    /**
     * Filled by DeviceQuestionTask with the selected workflow's questions. It is raw and static,
     * so it holds its value across instances of this activity.
     */
    public static List QuestionResults;
    /**
     * Set by WorkflowsSearchTask to a fresh list holding the current workflows, or to null when
     * the workflow list is null.
     */
    public static List SearchResults;
    private ImageView imCamera;
    private TextView tCamera;
    /**
     * Clickable tiles for the camera and folder actions. The folder tile is enabled or disabled
     * from the folder-browse setting in onCreate and again in onResume.
     */
    private RelativeLayout rcam = null;
    private RelativeLayout rfol = null;
    private TextView tFolder;
    private ImageView imFolder;
    private TelephonyManager tlManager;
    private DrawerLayout mDrawer;
    private Toolbar toolbar;
    private NavigationView nvDrawer;
    private TextView mMainTextView;
    private DeviceQuestionTask mDeviceQuestionTask;
    private TextView mLoggedUserView;
    /**
     * Status line at the bottom of the screen. Depending on the path taken it shows the connection
     * state, the selected file, the queued photo count or an upload result. fetchTimelineAsync
     * reads its current text back to decide whether to reset it.
     */
    public static TextView bottombar1;
    /**
     * Reassigned to the newest instance on every onCreate.
     */
    public static Context mainActivityContext;
    /**
     * Indeterminate loading dialog shown while a search or question load runs. It is static, so a
     * new instance can cancel a dialog left over by an earlier one.
     */
    public static ProgressDialog progress = null;
    /**
     * Horizontal upload-progress dialog, rebuilt on each onCreate and driven only by
     * processUpdate.
     */
    public static ProgressDialog progressFTP = null;
    /**
     * Request code for the system camera intent in takePhoto; onActivityResult matches on it.
     */
    int TAKE_PHOTO_CODE = 0;
    /**
     * Static counter bumped once per takePhoto call.
     */
    public static int count = 0;
    /**
     * Public DCIM subfolder with a trailing slash, so a file name can be appended directly.
     * onCreate creates it, and takePhoto uses it when no default folder is set.
     */
    final String dir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM) + "/Document Navigator/";
    private GestureDetector gestureDetector;
    public View.OnTouchListener gestureListener;
    private WorkflowsSearchTask mWorkflowsSearchTask;
    public static LinearLayout layoutNoWorkflow;
    public static LinearLayout contentFrame;
    /**
     * Root of external storage. takePhoto joins it with the configured default folder.
     */
    final String dirBase = Environment.getExternalStorageDirectory().getPath();
    private Button btnDeleteFiles;
    public SwipeLayout rightActivity;
    /**
     * Armed by the first back press and cleared by a delayed runnable 2000 ms later. A second
     * press inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    private SwipeRefreshLayout swipeContainer;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout main;

    @Override
    protected void onCreate(Bundle onsavedInstanceState) {
        super.onCreate(onsavedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivityContext = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        // A value of 1 picks the "Connected from question activity" path, which reuses cached
        // workflows. A missing extra gives 0, which picks the normal full refresh.
        int callingActivity = getIntent().getIntExtra("calling-activity", 0);  //If the intent does not contain the key, it returns 0.
        // Because progress is static, a dialog left open by a previous instance of this activity
        // is cancelled before the new screen is built.
        if (progress != null)
            progress.cancel();
        // Built here but shown only once processUpdate receives a "Prepare storing" message. It
        // cannot be dismissed by tapping outside, so an upload's progress stays visible until
        // processUpdate closes it.
        progressFTP = new ProgressDialog(this);
        progressFTP.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressFTP.setTitle(mContext.getResources().getString(R.string.transfer_status));
        progressFTP.setCanceledOnTouchOutside(false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipecontent_frame);
        contentFrame = (LinearLayout) findViewById(R.id.content_frame);
        layoutNoWorkflow = (LinearLayout) findViewById(R.id.linearLayoutNoWorkflow);
        TextView tl = (TextView) findViewById(R.id.textView);
        tl.setText(R.string.noWorkflow);
        rcam = (RelativeLayout) findViewById(R.id.rel_cam);
        rfol = (RelativeLayout) findViewById(R.id.rel_fol);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
        TextView title = (TextView) findViewById(R.id.text_appname);
        title.setTypeface(typeFace);
        TextView t1 = (TextView) findViewById(R.id.textViewSelFile);
        bottombar1 = (TextView) findViewById(R.id.bottombarinfo);
        // Start state: the selection hint is hidden and the workflow area is visible. The
        // no-workflow layout stays invisible until the offline branch or processFinish reveals it.
        t1.setVisibility(View.INVISIBLE);
        contentFrame.setVisibility(View.VISIBLE);
        layoutNoWorkflow.setVisibility(View.INVISIBLE);
        imFolder = (ImageView) findViewById(R.id.image_folder);
        imCamera = (ImageView) findViewById(R.id.image_camera);
        tFolder = (TextView) findViewById(R.id.text_folder);
        tFolder.setTypeface(typeFace);
        tFolder.setText(R.string.button_open);
        tCamera = (TextView) findViewById(R.id.text_camera);
        tCamera.setTypeface(typeFace);
        tCamera.setText(R.string.button_camera);
        ImageView imConnect = (ImageView) findViewById(R.id.image_connect);
        imConnect.setColorFilter(ContextCompat.getColor(this, R.color.white_splash));
        TextView tConnect = (TextView) findViewById(R.id.text_connect);
        tConnect.setTypeface(typeFace);
        tConnect.setVisibility(View.INVISIBLE);
        ImageView imUserwin = (ImageView) findViewById(R.id.image_user);
        imUserwin.setColorFilter(ContextCompat.getColor(this, R.color.white_splash));
        imUserwin.setVisibility(View.INVISIBLE);
        btnDeleteFiles = (Button) findViewById(R.id.btn_deletelist);

        // Pull-to-refresh runs a full server search through fetchTimelineAsync. That method also
        // stops the spinner right away, because the loading dialog takes over as the busy
        // indicator.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync(0);
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_peldavia);

        // mkdirs also creates any missing parent folders. Its return value is ignored, so a folder
        // that already exists is not treated as an error.
        File newdir = new File(dir);
        newdir.mkdirs();

        // The two connected branches differ in three ways. A normal start refreshes everything
        // from the server (doMySearch("")) and hides the delete button with GONE. Returning with
        // calling-activity 1 skips the server calls ("no-refresh") and hides the button with
        // INVISIBLE, which keeps its layout space.
        if (CoreFactory.Funcs().isConnected()) {
            if (callingActivity !=1) {
                Log.d("DocumentNavigatorMobile", "MainActivity >> Connected");
                bottombar1.setTypeface(typeFace);
                bottombar1.setText(getResources().getString(R.string.connection_ok));
                btnDeleteFiles.setVisibility(View.GONE);
                int orientation = getResources().getConfiguration().orientation;

                // The user name and icon appear only in portrait.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    tConnect.setText(CoreFactory.Prefs().getUser());
                    imUserwin.setVisibility(View.VISIBLE);
                    tConnect.setVisibility(View.VISIBLE);
                }

                doMySearch("");
                // A previously selected file name, when not empty, replaces the connection message
                // in the status line.
                if (CoreFactory.Prefs().getSelectedFile().compareTo("") != 0) {
                    bottombar1.setTypeface(typeFace);
                    bottombar1.setText(CoreFactory.Prefs().getSelectedFile());
                }
            }
            else if (callingActivity ==1){
                Log.d("DocumentNavigatorMobile", "MainActivity >> Connected from question activity");
                bottombar1.setTypeface(typeFace);
                Toast.makeText(this, getResources().getString(R.string.done),Toast.LENGTH_LONG);
                bottombar1.setText(getResources().getString(R.string.connection_ok));
                btnDeleteFiles.setVisibility(View.INVISIBLE);
                int orientation = getResources().getConfiguration().orientation;

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    tConnect.setText(CoreFactory.Prefs().getUser());
                    imUserwin.setVisibility(View.VISIBLE);
                    imUserwin.setVisibility(View.VISIBLE);
                    tConnect.setVisibility(View.VISIBLE);
                }
                doMySearch("no-refresh");
            }
        } else { //No Connected
            imUserwin.setVisibility(View.INVISIBLE);
            tConnect.setVisibility(View.INVISIBLE);
            contentFrame.setVisibility(View.VISIBLE);
            // If the no-workflow container was not found, its image and text views are shown
            // directly as a fallback.
            if (layoutNoWorkflow != null) {
                layoutNoWorkflow.setVisibility(View.VISIBLE);
            } else {
                ImageView il = (ImageView) findViewById(R.id.imageView3);
                tl.setText(R.string.noWorkflow);
                il.setVisibility(View.VISIBLE);
                tl.setVisibility(View.VISIBLE);

            }
            t1.setVisibility(View.VISIBLE);
            t1.setTypeface(typeFace);
            t1.setText(R.string.offline_mode);
            if (!CoreFactory.Funcs().getBottomMessage().equals("")) {
                bottombar1.setTypeface(typeFace);
                bottombar1.setText(getResources().getString(R.string.connection_failed)+CoreFactory.Funcs().getBottomMessage());
                btnDeleteFiles.setVisibility(View.GONE);
            }
            bottombar1.setVisibility(View.VISIBLE);
            Log.d("DocumentNavigatorMobile", "MainActivity >> No Connected");

        }
        //Show the files already selected
        if(!CoreFactory.Prefs().getTakesfile().isEmpty()) {

            // Queued files take priority over whatever the status line already says. With more
            // than one file it shows the upload title and a count, for example 3 queued paths give
            // "<title> (3 photos)". With exactly one it shows that path (index size-1, which is
            // 0). The delete button becomes visible in both cases.
            bottombar1.setVisibility(View.VISIBLE);
            bottombar1.setTypeface(typeFace);
            if (CoreFactory.Prefs().getTakesfile().size()>1){
                bottombar1.setText(CoreFactory.Prefs().getTitle_upDoc()+" ("+CoreFactory.Prefs().getTakesfile().size() + " photos)");
                btnDeleteFiles.setVisibility(View.VISIBLE);
            }else {
                bottombar1.setText(CoreFactory.Prefs().getTakeFile(CoreFactory.Prefs().getTakesfile().size() - 1));
                btnDeleteFiles.setVisibility(View.VISIBLE);
            }
        }
        // Empties the shared queue and resets the photo counter to 0, so the next takePhoto names
        // its file with suffix _1 again.
        btnDeleteFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DocumentNavigatorMobile", "MainActivity >> Clear list files selected Start...");
                bottombar1.setText(getString(R.string.clean_list));
                btnDeleteFiles.setVisibility(View.GONE);
                CoreFactory.Prefs().getTakesfile().clear();
                CoreFactory.Prefs().setNum_takePhoto(0);
                Log.d("DocumentNavigatorMobile", "MainActivity >> Clear list files selected Done!");
            }
        });

        imConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ActivityConnect.class);
                startActivity(intent);
            }
        });

        // A stored folder-browse value of -1 defers to SPARAM_ALLOWFOLDERBROWSE. Any other stored
        // value enables browsing only when it equals 1. Tint colours are set only on API 23+,
        // where Context.getColor(int) exists; older devices just get the enabled state. onResume
        // repeats the same decision.
        if (CoreFactory.Prefs().getAllowFolderBrowse() == -1) {
            if (CoreFactory.Prefs().SPARAM_ALLOWFOLDERBROWSE == 1) {//if SPARAM_ALLOWFOLDERBROWSE =1
                rfol.setEnabled(true);
                imFolder.setEnabled(true);
                tFolder.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.white_splash));
                    tFolder.setTextColor(getColor(R.color.white_splash));
                }
            } else {
                rfol.setEnabled(false);
                imFolder.setEnabled(false);
                tFolder.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.gray_listsub_dms));
                    tFolder.setTextColor(getColor(R.color.gray_listsub_dms));
                }
            }
        } else {
            if (CoreFactory.Prefs().getAllowFolderBrowse() == 1) {
                rfol.setEnabled(true);
                imFolder.setEnabled(true);
                tFolder.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.white_splash));
                    tFolder.setTextColor(getColor(R.color.white_splash));
                }
            } else {
                rfol.setEnabled(false);
                imFolder.setEnabled(false);
                tFolder.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.gray_listsub_dms));
                    tFolder.setTextColor(getColor(R.color.gray_listsub_dms));
                }
            }

        }

        // The folder tile, its icon and its label all open SelectActivity. A view disabled above
        // does not deliver clicks, so the folder-browse setting controls whether these listeners
        // fire.
        rfol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SelectActivity.class);
                startActivity(intent);
            }
        });
        imFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SelectActivity.class);
                startActivity(intent);
            }
        });
        tFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SelectActivity.class);
                startActivity(intent);
            }
        });
        // Each camera entry point resets the photo counter first. API 21+ devices open
        // CameraActivity; older ones fall back to the system camera intent in takePhoto.
        tCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreFactory.Prefs().setNum_takePhoto(0);
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(MainActivity.this,CameraActivity.class);
                    startActivity(intent);
                }
                else{
                    takePhoto();
                }
            }
        });
        rcam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreFactory.Prefs().setNum_takePhoto(0);
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(MainActivity.this,CameraActivity.class);
                    startActivity(intent);
                }
                else{
                    takePhoto();
                }
            }
        });
        imCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreFactory.Prefs().setNum_takePhoto(0);
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    Intent intent = new Intent(MainActivity.this,CameraActivity.class);
                    startActivity(intent);
                }else{
                    takePhoto();
                }
            }
        });


        // The touch listener consumes an event only when SwipeGestureDetector reports it handled.
        // It then opens the repository screen through onLeftSwipe. Otherwise it returns false, so
        // the touch passes on to other handlers.
        gestureDetector = new GestureDetector(this, new SwipeGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    onLeftSwipe();
                    return true;
                }
                return false;
            }
        };
        // The display scale is stored from this activity before the gesture listener is attached
        // to the workflow area.
        CoreFactory.Prefs().setScaleDisplay(this);
        contentFrame.setOnTouchListener(gestureListener);
    }

    /**
     * Only one loading dialog is tracked at a time: any earlier dialog is dismissed before the
     * static field is overwritten. typeSearch goes straight to the task, where "no-refresh" skips
     * all server calls. Setting the delegate is what routes the result back into processFinish.
     */
    private void doMySearch(String typeSearch) {
        if (typeSearch.equals("Refresh")) {
            swipeContainer.setRefreshing(false);
        }
        if (progress != null ) {
            progress.dismiss();
        }
        progress = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.please_wait), true);

        mWorkflowsSearchTask = new WorkflowsSearchTask(this, typeSearch);
        mWorkflowsSearchTask.delegate = this;
        mWorkflowsSearchTask.execute((Void) null);
    }

    /**
     * output true means the workflow list was loaded: a new ItemFragment replaces the contents of
     * contentFrame. Otherwise the no-workflow layout is put back in place of whatever was shown.
     */
    @Override
    public void processFinish(Boolean output, int intLeft, String message) {
        //some methods to be used after finished the download

        ItemFragment wf = new ItemFragment();

        if (output == true) {
            Log.d("DocumentNavigatorMobile", "MainActivity >> Templates successful");
            // Clearing the frame first keeps the no-workflow layout, or a previous list, from
            // staying stacked under the new fragment.
            contentFrame.removeAllViews();
            getSupportFragmentManager().beginTransaction()
                    .add(contentFrame.getId(), wf, wf.getTag())
                    .commit();
        } else {
            Log.d("DocumentNavigatorMobile", "MainActivity >> Templates unsuccessful");
            contentFrame.removeAllViews();
            // The no-workflow layout is re-added after the frame was cleared, and the swipe
            // listener is attached again so a left swipe still opens the repository.
            contentFrame.addView(layoutNoWorkflow);
            contentFrame.setOnTouchListener(gestureListener);
            layoutNoWorkflow.setVisibility(View.VISIBLE);//visualizza immagine con logo noworkflow
        }

        // Dropping the reference means onStop has no finished task to check.
        mWorkflowsSearchTask = null;
    }

    /**
     * The message and error pair selects one of three states. A message with no error is a
     * progress step. No message and no error is success. A non-null error is failure. The static
     * loading dialog is closed first on every call.
     */
    @Override
    public void processUpdate(Integer pecentage_curr, int percentage_max, String message, String error) {
        progress.dismiss();
        if (message != null && error == null) {
            progressFTP.setMessage(message);
            progressFTP.setMax(percentage_max);
            progressFTP.setProgress(pecentage_curr);
            progressFTP.incrementProgressBy(pecentage_curr);
            // The progress dialog appears only on the step whose message contains "Prepare
            // storing". Earlier steps only update its fields, and later steps update the dialog
            // that is already showing.
            if (message.contains("Prepare storing")){
            progressFTP.show();
            }
        } else if (message == null && error == null) {
            progressFTP.dismiss();
            progressFTP.cancel();
            // The status view is looked up again on this activity rather than read through the
            // static field.
            TextView bottombar1 = (TextView) findViewById(R.id.bottombarinfo);
            bottombar1.setVisibility(View.VISIBLE);
            Toast.makeText(this, getResources().getString(R.string.done),Toast.LENGTH_SHORT).show();
            bottombar1.setText("Done");
            btnDeleteFiles.setVisibility(View.GONE);

            // On success the selected file list and the photo counter are emptied, so the same
            // files are not sent again on the next workflow tap.
            CoreFactory.Prefs().getTakesfile().clear();
            CoreFactory.Prefs().setNum_takePhoto(0);


        } else {
            // On failure the queue is cleared as well, so the failed files are no longer selected.
            // The error text is left in the status line for the user.
            progressFTP.dismiss();
            progressFTP.cancel();
            Toast.makeText(this, getResources().getString(R.string.error) + " " + getResources().getString(R.string.storing), Toast.LENGTH_SHORT).show();
            Log.d("DocumentNavigatorMobile", "QuestionActivity >> Error in FTP store Document and Variables");
            bottombar1.setText(error);
            CoreFactory.Prefs().getTakesfile().clear();
            CoreFactory.Prefs().setNum_takePhoto(0);
            btnDeleteFiles.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same dialog handling as doMySearch. No delegate is set: DeviceQuestionTask shows
     * its own result in onPostExecute.
     */
    private void doMyQuestion(String typeSearch) {
        if (progress != null) {
            progress.dismiss();
        }

        progress = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.please_wait), true);

        mDeviceQuestionTask = new DeviceQuestionTask(this, typeSearch);
        mDeviceQuestionTask.execute((Void) null);

    }

    @Override
    public void onListFragmentInteraction(ItemContent.Item item) {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
        Log.d("DocumentNavigatorMobile", "MainActivity >> Prepare send file ");
        // Queued paths are copied into a new list before branching. The upload task therefore
        // receives its own list, while processUpdate later clears the shared one.
        ArrayList<String> file = new ArrayList<>();
        if (CoreFactory.Prefs().getTakesfile().size() > 0) {
            for (int i=0;i<CoreFactory.Prefs().getTakesfile().size();i++){
                file.add(CoreFactory.Prefs().getTakeFile(i));
            }
            // The workflow is selected before its question count is read through getWorkflow().
            CoreFactory.Funcs().setSelectedWorkflow(Integer.valueOf(item.id));
            Log.d("DocumentNavigatorMobile", "Main >> QuestionLenght: " + CoreFactory.Funcs().getWorkflow().getQuestionsJson().length);
            // A workflow with questions goes to QuestionActivity and hides the delete button. One
            // with none uploads at once, with this activity as delegate so processUpdate gets the
            // progress.
            if (CoreFactory.Funcs().getWorkflow().getQuestionsJson().length > 0) {
                Log.d("DocumentNavigatorMobile", "Main >> Workflow with questions");
                Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
                intent.putExtra("FromMain", true);
                startActivity(intent);
                btnDeleteFiles.setVisibility(View.GONE);
            } else {
                Log.d("DocumentNavigatorMobile", "MainActivity >> Workflow without questions");
                SendToServerTask send = new SendToServerTask(this, file.size(), file);
                send.delegate = this;
                send.execute((Void) null);
            }
        } else { //nothing file was selected
            // With nothing queued, the workflow is still selected and the user is sent to get a
            // file. SelectActivity opens when getCheckAllowFolderBrowse is true, otherwise the
            // camera. Either way the extra call_extra_wf is "1".
            CoreFactory.Funcs().setSelectedWorkflow(Integer.valueOf(item.id));
            if (CoreFactory.Prefs().getCheckAllowFolderBrowse()) {
                Intent intent = new Intent(MainActivity.this, SelectActivity.class);
                intent.putExtra("call_extra_wf", "1");
                startActivity(intent);
            } else { //Take fhoto
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(MainActivity.this,CameraActivity.class);
                    intent.putExtra("call_extra_wf", "1");
                    startActivity(intent);
                }
                else{
                    takePhoto();
                }
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling with interruption leads AsyncTask to call onCancelled instead of
        // onPostExecute. That method finishes the activity, so leaving the screen during a search
        // closes it.
        if (mWorkflowsSearchTask != null && mWorkflowsSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mWorkflowsSearchTask.cancel(true);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called instead of recreating the activity only for configuration changes the manifest
        // declares as handled (and window changes the platform hands over). The activity is
        // recreated here, so the layout is inflated again and its views bound.
        recreate();
    }

    /**
     * Copies the selected workflow's questions into the static QuestionResults off the main
     * thread, then adds a QuestionFragment to the content frame. A null question array still
     * counts as success and leaves QuestionResults as an empty list.
     */
    public class DeviceQuestionTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mQuery;
        private String mLastError;

        DeviceQuestionTask(Context context, String query) {
            mContext = context;
            mQuery = query;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                Log.d("DocumentNavigatorMobile", "MainActivity >> LoadingQuestions");
                List<QuestionSettings> result = new ArrayList<QuestionSettings>();
                QuestionSettings[] workflowSelected_questions = CoreFactory.Funcs().getWorkflow().getQuestionsJson();

                if (workflowSelected_questions == null) {
                    Log.d("DocumentNavigatorMobile", "MainActivity >> No question");
                } else {
                    for (int i = 0; i < workflowSelected_questions.length; i++) {
                        Log.d("DocumentNavigatorMobile", "MainActivity >> GetQuestion " + i + ": " + workflowSelected_questions[i]);
                        result.add(workflowSelected_questions[i]);
                    }
                }
                // QuestionResults is assigned before onPostExecute adds the fragment, so the
                // fragment is created only after the list is in place.
                QuestionResults = result;


                return true;
            } catch (Exception e) {
                Log.d("Error", "Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progress.dismiss();

            if (success) {
                Log.d("DocumentNavigatorMobile", "MainActivity >> Result question success");
                QuestionFragment qs = new QuestionFragment();

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, qs, qs.getTag())
                        .commit();


            } else {
                Log.d("DocumentNavigatorMobile", "MainActivity >> Result question unsuccessful");
                Toast.makeText(mContext, mLastError, Toast.LENGTH_LONG).show();
            }
            mWorkflowsSearchTask = null;
        }

        /**
         * Cancellation closes the loading dialog and finishes the whole activity.
         */
        @Override
        protected void onCancelled() {
            Log.d("DocumentNavigatorMobile", "MainActivity >> Search Question cancelled");
            mWorkflowsSearchTask = null;
            progress.dismiss();
            finish();
        }
    }

    /**
     * Background search that may refresh login, templates and images, then builds SearchResults.
     * Its Boolean result reaches the delegate's processFinish, with any exception message passed
     * along as the message argument.
     */
    public class WorkflowsSearchTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private String mQuery;
        private String mError;

        public AsyncResponse delegate = null;

        WorkflowsSearchTask(Context context, String query) {
            mContext = context;
            mQuery = query;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Checked once before any network work. A task cancelled before it ran reports false
            // without calling the server.
            if (isCancelled()) {
                Log.d("DocumentNavigatorMobile", "MainActivity >> WorkflowSearch is cancelled");
                return false;
            }
            try {

                // Server calls run in a fixed order: silent login, then templates, then workflow
                // images. The templates call passes the logged user it may just have refreshed.
                if (!mQuery.equals("no-refresh")) {

                    // The null check comes first, so getName is never called on a missing user. A
                    // user with an empty name skips the silent login but still goes on to fetch
                    // templates.
                    if (CoreFactory.Funcs().getLoggedUser() != null && !CoreFactory.Funcs().getLoggedUser().getName().equals("")) {
                        Log.d("DocumentNavigatorMobile", "MainActivity >> Refresh silent login user: " + CoreFactory.Funcs().getLoggedUser().getName());
                        CoreFactory.Funcs().loginSilent(CoreFactory.Funcs().getLoggedUser());
                    }

                    Log.d("DocumentNavigatorMobile", "MainActivity >> Retrieving workflows");
                    CoreFactory.Funcs().retrieveTemplates(CoreFactory.Funcs().getLoggedUser(), true);

                    Log.d("DocumentNavigatorMobile", "MainActivity >> Retrieving workflow images");
                    CoreFactory.Funcs().retrieveWorkflowsImage();

                }

                // A new list holding the same workflow objects, so SearchResults is a separate
                // list from the one Funcs returns.
                List<WorkflowSettings> result = new ArrayList<WorkflowSettings>();
                List<WorkflowSettings> workflows = CoreFactory.Funcs().getWorkflows();

                // Only a null list reports failure. An empty but non-null list returns true with
                // an empty SearchResults.
                if (workflows != null) {


                    Log.d("DocumentNavigatorMobile", "MainActivity >> Templates retrieved : " + CoreFactory.Funcs().getWorkflows().size());
                    for (int i = 0; i < workflows.size(); i++) {
                        Log.d("DocumentNavigatorMobile", "MainActivity >> GetWorkflow id : " + CoreFactory.Funcs().getWorkflows().get(i).getId());
                        result.add(workflows.get(i));
                    }
                    SearchResults = result;
                    return true;

                } else {

                    Log.d("DocumentNavigatorMobile", "MainActivity >> Templates retrieved : 0" );
                    SearchResults = null;
                    return false;
                }
            }
            catch (Exception e) {
                Log.d("Error", "Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
                mError = e.getLocalizedMessage();
                return false;
            }

        }

        /**
         * The loading dialog is closed before the delegate runs, so processFinish works on a
         * screen with no dialog.
         */
        @Override
        protected void onPostExecute(Boolean successful) {
            progress.dismiss();
            delegate.processFinish(successful, 0, mError);
        }

        /**
         * Runs in place of onPostExecute after a cancel, such as the one in onStop. It ends the
         * activity rather than updating the list.
         */
        @Override
        protected void onCancelled() {
            Log.d("DocumentNavigatorMobile", "MainActivity >> Search Templates cancelled");
            mWorkflowsSearchTask = null;
            progress.dismiss();
            finish();
        }
    }

    /**
     * Queues one photo path and starts the system camera. The counter is incremented first and
     * then used as the suffix, so after a reset to 0 the first file is "<timestamp>_1.jpg" and the
     * next "<timestamp>_2.jpg". Millisecond timestamps plus the counter keep names apart within
     * one run.
     */
    public void takePhoto() {
        Log.d("DocumentNavigatorMobile", "MainActivity >> Start Take Photo");
        String file;
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS");
        CoreFactory.Prefs().setNum_takePhoto(CoreFactory.Prefs().getNum_takePhoto() + 1);
        String filename_unique = sdf.format(date) + "_" + CoreFactory.Prefs().getNum_takePhoto();


        count = count + 1;
        // With no default folder the file goes to the DCIM subfolder. Otherwise it goes under the
        // storage root in that folder. mkdir creates only the last path level, so a default folder
        // with missing parents is not created.
        if (CoreFactory.Prefs().getDefaultFolder().isEmpty()) {
            file = dir + filename_unique + ".jpg";
        } else {
            file = dirBase + "/" + CoreFactory.Prefs().getDefaultFolder() + "/" + filename_unique + ".jpg";
            File fileBase = new File(dirBase + "/" + CoreFactory.Prefs().getDefaultFolder() + "/");
            fileBase.mkdir();
        }

        Log.d("DocumentNavigatorMobile", "MainActivity >> Selected file path: " + file);


        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File newfile = new File(file);
            if (newfile.exists() && newfile.isDirectory()) {
                Log.d("DocumentNavigatorMobile", "MainActivity >> File exists and is a directory.");
                newfile.createNewFile();
            }

            // FileProvider builds a content URI under the authority "<package>.provider". The
            // camera app writes its output through this URI.
            Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", newfile);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // The path is queued before the camera starts. onActivityResult can then find it as
            // the last entry and drop it if the capture is cancelled.
            CoreFactory.Prefs().setTakeFiles(file);

            Log.d("DocumentNavigatorMobile", "MainActivity >> Create Uri Take Photo");
            startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);

        } catch (Exception e) {
            // A capture that fails for lack of the CAMERA permission shows a rationale that stays
            // until the user taps it. The tap then requests the permission with the splash screen's
            // camera request code.
            if (e.getMessage() != null && e.getMessage().contains("android.permission.CAMERA")) {
                final Activity activity = this;
                final String[] permissions = {Manifest.permission.CAMERA};
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(activity, permissions, SplashActivity.RC_HANDLE_CAMERA_PERM);
                    }
                };
                Snackbar.make(bottombar1, R.string.permission_camera_rationale,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, listener)
                        .show();
            }

            Log.d("Error", "Take Photo >> Catched Exception: " + e.getMessage());
            Log.getStackTraceString(e);
        }
    }

    /**
     * A successful capture asks whether to take another photo. Yes calls takePhoto again, which
     * appends another path and increments the counter. No shows the last queued path. Any other
     * result removes the last queued path and, when a file exists there, deletes it and clears the
     * selected file. This relies on takePhoto having queued that path first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK) {
            Log.d("DocumentNavigatorMobile", "MainActivity >> Pic saved");
            AlertDialog.Builder builder;
            // On API 21+ the dialog uses the Material light alert theme. Both variants are
            // non-cancelable, so the user must answer yes or no.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(mContext,android.R.style.Theme_Material_Light_Dialog_Alert);
                builder.setCancelable(false);
            } else {
                builder = new AlertDialog.Builder(mContext);
                builder.setCancelable(false);
            }
            builder.setTitle("Info take photos")
                    .setMessage("Do you want to capture another photo?")
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            takePhoto();

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
                            TextView bottombar1 = (TextView) findViewById(R.id.bottombarinfo);
                            bottombar1.setVisibility(View.VISIBLE);
                            bottombar1.setTypeface(typeFace);
                            bottombar1.setText(CoreFactory.Prefs().getTakesfile().get(CoreFactory.Prefs().getTakesfile().size()-1));
                        }
                    })
                    .setIcon(R.drawable.ic_adialog_camera)
                    .show();

        }
        else if (requestCode == TAKE_PHOTO_CODE && resultCode != RESULT_OK) {
            File fileDel = new File(CoreFactory.Prefs().getTakesfile().get(CoreFactory.Prefs().getTakesfile().size() - 1));
            CoreFactory.Prefs().getTakesfile().remove(CoreFactory.Prefs().getTakesfile().size() - 1);
            if (fileDel.exists()) {
                CoreFactory.Prefs().setSelectedFile("");
                fileDel.delete();
                Log.d("DocumentNavigatorMobile", "MainActivity >> Pic not saved, file remove");
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed by hand only below API 5. Newer platforms call
        // onBackPressed themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a full server search, not a paged one. The status line returns to the connection
     * message in two cases: it currently shows the done string, or the device is connected and no
     * photo has been counted. The swipe spinner is stopped at once because the loading dialog now
     * shows progress.
     */
    public void fetchTimelineAsync(int page) {
        doMySearch("");
        if (bottombar1.getText().equals(getResources().getString(R.string.done))) {
            bottombar1.setText(getResources().getString(R.string.connection_ok));
        } else if (CoreFactory.Funcs().isConnected() && CoreFactory.Prefs().getNum_takePhoto()==0) {
            bottombar1.setText(getResources().getString(R.string.connection_ok));
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms clears the selected file and calls finishAffinity, which
        // also finishes the activities below this one in the same task.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            CoreFactory.Prefs().setSelectedFile("");
            finishAffinity();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this,getResources().getString(R.string.double_back), Toast.LENGTH_SHORT).show();
            // The Handler is created on the main thread, so the reset runs there 2000 ms later and
            // disarms the exit.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

/**
 * Click listener that simply finishes the activity.
 */
View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                finish();
            }
        };

    /**
     * Opens the repository screen with request set to 1. Both the swipe listener and the
     * no-workflow layout lead here.
     */
    private void onLeftSwipe() {
        Log.d("DocumentNavigatorMobile", "MainActivity >> Left Swipe Start Activity Repository");
        Intent intent = new Intent(mContext, RepositoryActivity.class);
        intent.putExtra("request", 1);
        startActivity(intent);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // The folder-browse decision from onCreate is applied again, so a setting changed while
        // another screen was in front shows up on return.
        if (CoreFactory.Prefs().getAllowFolderBrowse() ==  -1) {
            if (CoreFactory.Prefs().SPARAM_ALLOWFOLDERBROWSE == 1) {//if SPARAM_ALLOWFOLDERBROWSE =1
                rfol.setEnabled(true);
                imFolder.setEnabled(true);
                tFolder.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.white_splash));
                    tFolder.setTextColor(getColor(R.color.white_splash));
                }
            } else {
                rfol.setEnabled(false);
                imFolder.setEnabled(false);
                tFolder.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.gray_listsub_dms));
                    tFolder.setTextColor(getColor(R.color.gray_listsub_dms));
                }
            }
        } else {
            if (CoreFactory.Prefs().getAllowFolderBrowse() == 1) {
                rfol.setEnabled(true);
                imFolder.setEnabled(true);
                tFolder.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.white_splash));
                    tFolder.setTextColor(getColor(R.color.white_splash));
                }
            } else {
                rfol.setEnabled(false);
                imFolder.setEnabled(false);
                tFolder.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.gray_listsub_dms));
                    tFolder.setTextColor(getColor(R.color.gray_listsub_dms));
                }
            }

        }

        // The queued-file display is refreshed in the same way as in onCreate. When the queue is
        // empty, the status line keeps whatever text it already had.
        if (!CoreFactory.Prefs().getTakesfile().isEmpty()) {
            bottombar1.setVisibility(View.VISIBLE);
            if (CoreFactory.Prefs().getTakesfile().size()>1){
                bottombar1.setText(CoreFactory.Prefs().getTitle_upDoc()+" ("+CoreFactory.Prefs().getTakesfile().size() + " photos)");
                btnDeleteFiles.setVisibility(View.VISIBLE);
            }else {
                bottombar1.setText(CoreFactory.Prefs().getTakeFile(CoreFactory.Prefs().getTakesfile().size() - 1));
                btnDeleteFiles.setVisibility(View.VISIBLE);
            }
        }
    }
}
