/*
 * Lets the user browse a remote document repository one folder at a time, search it, upload a
 * picked file or a camera photo into the open folder, and download a document into the cache so it
 * can be printed. Three AsyncTask subclasses do the network work and report back through
 * processFinish on the UI thread, with scope 1 for a search or listing, 2 for a print download and
 * 3 for an upload. Static fields keep the folder stack, the latest results, the shared progress
 * dialog and the upload and print tasks across recreation, so onCreate and onResume decide from
 * them what to reload or which dialog to show again. Each folder opened pushes an entry and Back
 * pops one. The top entry's id, or -1 for the root, is what every reload passes to doSearchRepo.
 */
package com.peldavia;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownRepositoryException;
import com.peldavia.exceptions.UploadRepositoryException;
import com.peldavia.fragments.ItemRepoFragment;
import com.peldavia.fragments.data.ItemRepoContent;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;
import com.peldavia.tasks.AsyncResponse;
import com.peldavia.utils.CustomDocumentPrinting;
import com.peldavia.utils.FloatingActionButton;
import com.peldavia.utils.SpeedDialMenuAdapter;
import com.peldavia.utils.SwipeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RepositoryActivity extends BaseActivity implements AsyncResponse, ItemRepoFragment.OnListFragmentInteractionListener  {
    public static LinearLayoutManager manager;
    public static RecyclerView recycler;
    /**
     * Set in onStart and cleared in onStop. A finished upload reads it to choose between
     * restarting this activity, so it lists again, and simply finishing.
     */
    public static boolean active = false;
    /**
     * Set by onCreate when a print download started by an earlier instance is still running.
     * onResume reloads the current folder once that download is no longer running, then clears the
     * flag.
     */
    public static boolean reloadFromPrinting = false;
    /**
     * Static so that an instance made again by recreate can still tell, through
     * isPrintTaskRunning, that a download started by the previous instance is in progress.
     */
    private static TempDownload_RepositoryTask mRepoTempDownloadTask;

    /**
     * Stack of opened folders, with the last entry being the folder on screen. Empty means the
     * root, which is listed with id -1. Being static, it survives recreate and a fresh launch;
     * only a launch with request extra 1 clears it.
     */
    private static ArrayList<Parent> historyParent = new ArrayList<>();
    /**
     * Written by Search_RepositoryTask on its worker thread. It is set to null when the repository
     * gives no list, and to a new list, possibly empty, otherwise. processFinish reads it only
     * after a successful search.
     */
    public static List SearchRepoResults;
    /**
     * These views are static and bound again on each onCreate. imageFolderEmpty is bound only
     * under the portrait-or-large-screen test, and every later use repeats that same test.
     */
    public static RelativeLayout infoRepo;
    public static TextView noObjects;
    public static TextView noObjects_sub;
    public static ImageView imageFolderEmpty;
    /**
     * True when this onCreate itself started an upload of the file saved in preferences. A
     * successful upload then reloads the selected folder in place instead of restarting the
     * activity.
     */
    private static boolean uploadStart = false;
    private DrawerLayout mDrawer;
    private Toolbar toolbar;
    private NavigationView nvDrawer;
    private Search_RepositoryTask mRepoSearchTask;
    /**
     * Static for the same reason as mRepoTempDownloadTask: a recreated instance checks it in
     * onCreate to show the upload dialog again rather than start a second upload.
     */
    private static UploadFile_RepositoryTask mRepoUploadTask;
    public static ItemRepoFragment obj;
    public LinearLayout linLayObject;
    /**
     * The one progress dialog shared by every task. Each starter dismisses the current one before
     * showing its own, so the UI shows at most one at a time. ProgressDialog.show is static, so
     * calling it through this field works even while the field is null.
     */
    public static ProgressDialog progress_repo;
    public static int count = 0;
    public static String titleActivity;
    /**
     * printing is set once a print job is handed to the system. uploading is set on a successful
     * upload. searching is written by the search task on its worker thread: true for a text query
     * and false for a folder listing. Back and file selection read searching.
     */
    private boolean printing = false;
    private boolean uploading = false;
    private boolean searching = false;
    /**
     * A search that onStop cancelled, kept so that onResume can run it again with the same query
     * and parent id.
     */
    private Search_RepositoryTask mCancelledSearchTask;
    /**
     * Text of the search this instance started from an ACTION_SEARCH intent. An empty value means
     * a plain folder listing, and processFinish hides the floating button while it is non-empty.
     */
    private String query = "";

    private boolean inClickMode;
    private boolean speedDialColoursEnabled;
    private boolean speedDialOptionalCloseEnabled;
    String filename_unique;

    /**
     * The floating button takes icons[iconSelected]. onCreate sets iconSelected to 0, which is
     * also the value rotateFab checks.
     */
    private static int[] icons = {R.drawable.ic_action_add, R.drawable.ic_camera_white_24dp, R.drawable.ic_action_upload, R.mipmap.ic_swap_horiz,R.mipmap.ic_swap_vert};
    private int iconSelected;
    public FloatingActionButton fab;
    private String filenameUploadTemp = "";

    /**
     * Details of the item swiped for printing. They are kept so that processFinish scope 2 can
     * call doPDFPrint after the download. pathTempPrint is assigned by the download task on its
     * worker thread once the cache file exists.
     */
    private String pathTempPrint;
    private int iType;
    private int iPages;
    private int iID;
    private String iName = "";
    /**
     * Request code for the camera intent. onActivityResult compares against it before treating a
     * result as a photo.
     */
    int TAKE_PHOTO_CODE = 0;
    /**
     * Photos are written under the public DCIM directory in this subfolder. takePhoto appends a
     * time-based name and .jpg.
     */
    final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Document Navigator/";
    SwipeRefreshLayout mSwipeRepoRefreshLayout;

    /**
     * Binds the views, then takes exactly one of four start paths before wiring the floating
     * button and pull-to-refresh. Which path runs depends on a pending upload file in preferences,
     * on tasks still running from a previous instance, and on the launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repository);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        linLayObject = (LinearLayout) findViewById(R.id.contentrepo_frame);

        noObjects = (TextView)findViewById(R.id.text_item_notdisplayed);
        noObjects_sub = (TextView)findViewById(R.id.text_item_notdisplayed_sub);
        infoRepo = (RelativeLayout)findViewById(R.id.info_repo);
        noObjects.setVisibility(View.INVISIBLE);
        infoRepo.setVisibility(View.INVISIBLE);

        titleActivity = getTitle().toString();
        speedDialColoursEnabled = true;
        speedDialOptionalCloseEnabled = false;
        inClickMode = true;
        iconSelected = 0;
        query = "";

        uploadStart = false;

        int orientation = this.getResources().getConfiguration().orientation;

        // The check passes in portrait orientation, or on a screen whose size class is large or
        // xlarge. Only then is the empty-folder image bound. A landscape normal-size screen leaves
        // imageFolderEmpty as whatever an earlier instance stored.
        if ( (((orientation == Configuration.ORIENTATION_PORTRAIT) ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
        {
            imageFolderEmpty = (ImageView)findViewById(R.id.image_inforepo);
            imageFolderEmpty.setVisibility(View.INVISIBLE);
        }

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar, R.string.button_open, R.string.close);
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        // A non-empty upload path in preferences with no upload or print running starts an upload
        // into the folder returned by getIdSelectedFolder. A running upload only shows its dialog
        // again. A running print download shows its dialog and flags a reload for onResume. Any
        // other case lists or searches.
        if ((!CoreFactory.Prefs().getSelectedUploadFile().equals("")) && (isUploadTaskRunning() == false)  && (isPrintTaskRunning() == false)) {
            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Start Activity for upload file " + CoreFactory.Prefs().getSelectedUploadFile());
            uploadStart = true;
            // The first child of the content frame serves as the anchor for the task's snackbars.
            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            filenameUploadTemp = CoreFactory.Prefs().getFileNameFromPath(CoreFactory.Prefs().getSelectedUploadFile());
            mRepoUploadTask = new UploadFile_RepositoryTask(this, filenameUploadTemp, CoreFactory.Funcs().getIdSelectedFolder(), CoreFactory.Prefs().getSelectedUploadFile(), viewGroup);
            mRepoUploadTask.delegate = this;
            mRepoUploadTask.execute();
        } else if((isUploadTaskRunning() == true) && (isPrintTaskRunning() == false)) {
            progress_repo = progress_repo.show(mContext, getString(R.string.loading), getString(R.string.upload_file), true);
        }else if (isPrintTaskRunning()){
            reloadFromPrinting = true;
            progress_repo = progress_repo.show(mContext, getString(R.string.loading), getString(R.string.prepare_printfile), true);
        } else {
            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Start Activity Repository");
            // A query submitted from the SearchView arrives here. The id passed is the top folder
            // or -1, but for a non-empty query the task calls searchRepository with the text only.
            if ((Intent.ACTION_SEARCH.equals(getIntent().getAction())) && (getIntent().getStringExtra(SearchManager.QUERY) != null)) {
                query = getIntent().getStringExtra(SearchManager.QUERY);
                if (historyParent.size() == 0) {
                    doSearchRepo(query, -1);
                } else {
                    Parent pa = historyParent.get(historyParent.size() - 1);
                    doSearchRepo(query, pa.id);
                }
                // Second argument true, the same value searching takes for a text query.
                CoreFactory.Funcs().setSelectedRepoObject(CoreFactory.Funcs().getIdSelectedFolder(), true);
                setTitle(getString(R.string.title_activity_dms));
            }else if(getIntent().getIntExtra("request",0) == 1) {
                getIntent().putExtra("request",0);
                historyParent.clear();
                doSearchRepo("", -1);
                setTitle(getString(R.string.title_activity_dms));
                CoreFactory.Funcs().setSelectedRepoObject(-1, false);
            } else {
                // Plain launch or return: lists the folder on top of the stack with its stored
                // title, or the root with the default title.
                if (historyParent.size() == 0) {
                    query = "";
                    doSearchRepo(query, -1);
                    setTitle(getString(R.string.title_activity_dms));
                } else {
                    Parent pa = historyParent.get(historyParent.size() - 1);
                    query = "";
                    doSearchRepo(query, pa.id);
                    setTitle(pa.title);
                }
            }
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setIcon(icons[iconSelected]);
        fab.setBackgroundColour(getResources().getColor( R.color.blue_peldavia));
        fab.show();

        // The speed-dial menu supplies the photo and upload actions. A plain tap only shows a test
        // toast.
        fab.setMenuAdapter(new RepositoryActivity.SpeedDialAdapter());
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(RepositoryActivity.this, "TestClick0", Toast.LENGTH_SHORT).show();
            }
        });

        //Creo il layout di swipe refresh
        mSwipeRepoRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipecontent_repo);
        // Pull-to-refresh reloads the current folder listing.
        mSwipeRepoRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync(0);
            }
        });

        mSwipeRepoRefreshLayout.setColorSchemeResources(R.color.blue_peldavia);
    }

    /**
     * Drops any search text and lists the top folder again, or the root when the stack is empty.
     * The refresh spinner is stopped at once, because the task's own progress dialog shows the
     * wait from here on.
     */
    public void fetchTimelineAsync(int page) {

        if (historyParent.size() > 0) {
            Parent pa = historyParent.get(historyParent.size() - 1);
            doSearchRepo("", pa.id);
            setTitle(pa.title);
        } else {
            doSearchRepo("", -1);
            setTitle(getString(R.string.title_activity_dms));
        }

        mSwipeRepoRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onListFragmentInteraction(ItemRepoContent.Item item) {
        Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Object interaction ");
        if(item.isFolder)
        {
            this.setTitle(item.name);
            titleActivity = getTitle().toString();
            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Object is folder, start search in repository" + item.id);
            RepositoryActivity.Parent parent = new RepositoryActivity.Parent();
            // An item whose id is -1 is listed without being pushed, so opening the root does not
            // grow the history.
            if(item.id != -1)
            {
                parent.id = item.id;
                parent.title = item.name;
                historyParent.add(parent);

            }

            // The open folder is the selected object, as Back sets it: uploads go into it.
            CoreFactory.Funcs().setSelectedRepoObject(item.id, false);
            doSearchRepo("", item.id);

        }
        else
        {
            // Passes searching so the selection records whether the document came from search
            // results or from a folder listing.
            CoreFactory.Funcs().setSelectedRepoObject(item.id, this.searching);
            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Object not is folder, start details activity" + item.id);
            Intent intent = new Intent(this, DetailsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * A swipe asks to print. The item's details are stored for processFinish and a download into
     * the cache is started. item.type must hold a decimal integer, because Integer.parseInt throws
     * on anything else before the task is created.
     */
    @Override
    public void onListFragmentInteraction(ItemRepoContent.Item item, SwipeLayout toLeft) {
        Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Print Interaction ");

        iName = item.name;
        iID = item.id;
        iPages = item.pages;
        iType = Integer.parseInt(item.type);

        // getCurrentFocus can return null. The task only stores this view and never uses it.
        mRepoTempDownloadTask = new RepositoryActivity.TempDownload_RepositoryTask(this, item.name, item.id,item.pages, Integer.parseInt(item.type), getCurrentFocus());
        mRepoTempDownloadTask.delegate = this;
        mRepoTempDownloadTask.execute();
        // collapse the swiped item
        toLeft.reset();

    }

    /**
     * Runs only on API 19 or later, where PrintManager exists. It hands the system a
     * CustomDocumentPrinting adapter built from the downloaded file at path, with the page count
     * and a job named after the file. On older versions nothing happens, and any exception is only
     * logged.
     */
    public void doPDFPrint(String path, int pages, String filename){

        try {
            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Try Print " + filename);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


                PrintManager printManager = (PrintManager) this
                        .getSystemService(Context.PRINT_SERVICE);
                Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Start Print Preview " + filename);
                printManager.print(filename, new CustomDocumentPrinting(this, getCurrentFocus(), pages, path, filename),
                        null);
                Log.d("DocumentNavigatorMobile", "RepositoryActivity >> End Print Preview " + filename);

                printing = true;
            }
        } catch (Exception e) {

            Log.d("Error", "Printing >> Catched Exception: " + e.getMessage());
            Log.getStackTraceString(e);

        }
    }

    /**
     * Dismisses any open dialog, shows the wait dialog and starts a new search task. The task's
     * reference goes into mRepoSearchTask, which onStop cancels and processFinish scope 1 inspects
     * on failure. An empty query lists the children of idParent, and -1 means the root.
     */
    private  void doSearchRepo(String query, int idParent){
        if (progress_repo != null) { progress_repo.dismiss(); }

        progress_repo = progress_repo.show(this, getString(R.string.loading), getString(R.string.please_wait), true);
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        mRepoSearchTask = new Search_RepositoryTask(this, query,  idParent, viewGroup);
        mRepoSearchTask.delegate = this;
        mRepoSearchTask.execute((Void) null);
    }

    /**
     * Called from each task's onPostExecute on the UI thread. Scope selects the handler: 1
     * rebuilds the list or the empty message, 2 prints the downloaded file, and 3 finishes an
     * upload. Any other scope is ignored.
     */
    @Override
    public void processFinish(Boolean output, int scope, String error) {

        switch (scope )
        {
            case 1:
                Typeface typeFaceBold = Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf");
                if (output){
                    // For a non-empty result, the frame is emptied and a new ItemRepoFragment is
                    // added to it. The floating button is hidden while search text is active, so
                    // nothing can be added to a results view.
                    if (!RepositoryActivity.SearchRepoResults.isEmpty()){
                        linLayObject.removeAllViews();

                        ItemRepoFragment obj = new ItemRepoFragment();
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.contentrepo_frame, obj, obj.getTag())
                                .commit();
                        if (query != "")
                            fab.hide();
                        else
                            fab.show();
                    }else {
                        if (query != "")
                            fab.hide();
                        else
                            fab.show();

                        // An empty result moves the info panel into the frame and makes it
                        // visible. The text and image then depend on the case: a query gives the
                        // search-empty wording and image, and a folder listing gives the
                        // empty-folder ones.
                        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
                        linLayObject.removeAllViews();
                        linLayObject.addView(infoRepo);
                        infoRepo.setVisibility(View.VISIBLE);
                        noObjects.setVisibility(View.VISIBLE);
                        if (query != "") {
                            int orientation = this.getResources().getConfiguration().orientation;
                            if ( ((orientation == Configuration.ORIENTATION_PORTRAIT) ||
                                    (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                                    (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {

                                // Context.getDrawable(int) exists from API 21, so below that the
                                // image keeps its previous drawable and only the texts change.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    imageFolderEmpty.setImageDrawable(getDrawable(R.drawable.search_empty_image));
                            }


                            noObjects.setText(getResources().getString(R.string.search_empty));
                            noObjects_sub.setText(getResources().getString(R.string.search_empty_sub));
                        } else {
                            int orientation = this.getResources().getConfiguration().orientation;
                            if ( ((orientation == Configuration.ORIENTATION_PORTRAIT) ||
                                    (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                                    (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    imageFolderEmpty.setImageDrawable(getDrawable(R.drawable.general_folder_empty_image));
                            }

                            noObjects.setText(getResources().getString(R.string.repofolder_empty));
                            noObjects_sub.setText(getResources().getString(R.string.repofolder_empty_sub));
                        }

                        int orientation = this.getResources().getConfiguration().orientation;
                        if ( ((orientation == Configuration.ORIENTATION_PORTRAIT) ||
                                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {

                            imageFolderEmpty.setVisibility(View.VISIBLE);

                        }


                        noObjects.setTypeface(typeFaceBold);
                        noObjects_sub.setTypeface(typeFace);
                    }
                } else if (!mRepoSearchTask.isCancelled()){
                    infoRepo.setVisibility(View.VISIBLE);
                    int orientation = this.getResources().getConfiguration().orientation;
                    if ( ((orientation == Configuration.ORIENTATION_PORTRAIT) ||
                            (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                            (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {

                        imageFolderEmpty.setVisibility(View.INVISIBLE);
                    }
                    noObjects.setText(getResources().getString(R.string.activityrepo_item_notdisplayed));
                    noObjects.setTypeface(typeFaceBold);


                }
                // Clearing the reference means a later onStop finds no running search to cancel.
                mRepoSearchTask = null;
                break;
            // Download finished. A successful one is printed from pathTempPrint with the page
            // count and name stored when the item was swiped. A failed one shows the fixed
            // print-failed text, not the task's error.
            case 2:
                if (output) {
                    try{
                    //Print Document
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        Log.d("DocumentNavigatorMobile", "RepositoryActivity >> TempDownload onPostExecute print " + iType);
                        doPDFPrint(pathTempPrint, iPages, iName);
                    } else {
                        Snackbar.make(getCurrentFocus(), getResources().getString(R.string.download_error), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                    }
                    }
                    catch(Exception e){
                        Log.d("Error", "RepositoryActivity >>TempDownload onPostExecute Catched Exception: " + e.getMessage());
                        Log.getStackTraceString(e);
                    }
                } else{
                    String msg = mContext.getResources().getString(R.string.print_failed);
                    Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

                }
                // Clearing the reference makes isPrintTaskRunning false, so a later onCreate or
                // onResume no longer waits for printing.
                mRepoTempDownloadTask = null;
                break;
            // After a successful upload, the pending path in preferences is cleared so that no
            // later onCreate uploads it again. An upload started by onCreate reloads the selected
            // folder in place. A photo upload restarts the activity if it is visible, or finishes
            // it otherwise.
            case 3:
                if (output) {
                    try {
                    uploading = true;
                    CoreFactory.Prefs().setSelectedUploadFile("");
                    if (uploadStart){
                        doSearchRepo("", CoreFactory.Funcs().getIdSelectedFolder());
                        if (getCurrentFocus() != null) {
                            Snackbar.make(getCurrentFocus(), mContext.getResources().getString(R.string.upload_success) + " " + filenameUploadTemp, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                        // With an empty history, get throws and the catch below only logs it. The
                        // reload and the snackbar above have already started, so only the title is
                        // left unchanged.
                        Parent pa = historyParent.get(historyParent.size() - 1);
                        setTitle(pa.title);
                    } else {
                        if (active) {
                            // Restarting with the same intent runs onCreate again. Because the
                            // preference is now empty, that run takes the list path.
                            Intent intent = getIntent();
                            finish();
                            startActivity(intent);
                        } else {
                            finish();
                        }
                    }
                    }
                    catch(Exception e){
                        Log.d("Error", "RepositoryUploadTask >> Catched Exception: " + e.getMessage());
                        Log.getStackTraceString(e);
                    }
                } else {
                    // On failure the folder is listed again and the pending path is dropped, so
                    // the next onCreate does not retry the upload.
                    doSearchRepo("", CoreFactory.Funcs().getIdSelectedFolder());
                    CoreFactory.Prefs().setSelectedUploadFile("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * While search results are shown, Back drops the query and lists the top folder without
     * popping it. Otherwise it pops one folder. For example, with the stack [A(5), B(9)], Back
     * leaves [A], lists id 5 and shows title A. With an empty stack and no search, it opens
     * MainActivity and finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (historyParent.size() > 0  || searching){
            if (searching){
                //Elimino la query
                getIntent().removeExtra(SearchManager.QUERY);
            }
            else
            {
                historyParent.remove(historyParent.size() - 1 );
            }

            if (historyParent.size() == 0 ){
                doSearchRepo("",-1);
                setTitle(getString(R.string.title_activity_dms));
                CoreFactory.Funcs().setSelectedRepoObject(-1, false);
            } else {
                Parent pa = historyParent.get(historyParent.size() - 1);
                doSearchRepo("", pa.id);
                 CoreFactory.Funcs().setSelectedRepoObject(pa.id, false);
                setTitle(pa.title);
            }

        } else {

            Intent intent = new Intent(this.mContext, MainActivity.class);
            intent.putExtra("calling-activity", 1);

            //Start the activity
            startActivity(intent);

            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recreating relies on the static stack, results and task fields to rebuild the same
        // folder, or to show a running task's dialog again.
        super.onConfigurationChanged(newConfig);

        // Recreated, as the main screen is: its own layout is inflated again and its views bound.
        recreate();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);

        // Ties the SearchView to this activity's searchable configuration, so a submitted query
        // comes back as an ACTION_SEARCH intent that onCreate handles.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setLayoutParams(new ActionBar.LayoutParams(Gravity.RIGHT));


        return true;
    }

    /**
     * The fragment's class name serves both as the back-stack name and as the tag. If an entry
     * with that name is on the back stack, popping with flag 0 returns to it and keeps it.
     * Otherwise, when no fragment has that tag, the new one replaces content_frame and is pushed.
     */
    public void replaceFragment(Fragment fragment) {

        String backStateName = fragment.getClass().getName();
        String fragmentTag = backStateName;

        FragmentManager manager = getSupportFragmentManager();
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

        if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null){ //fragment not in back stack, create it.
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.content_frame, fragment, fragmentTag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    /**
     * Builds the photo path from the current time down to milliseconds, with the pattern
     * day-month-year-hour.minute.second plus milliseconds. It stores the path in preferences and
     * asks the camera app to write into it through a FileProvider uri. Any failure is only logged,
     * and no camera is opened.
     */
    public void takePhoto() {
        Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Start Take Photo");
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS");
        filename_unique = sdf.format(date);
        count++;
        String file = dir + filename_unique + ".jpg";

        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File newfile = new File(file);
            if (newfile.exists()&&newfile.isDirectory()) {
                Log.d("DocumentNavigatorMobile", "MainActivity >> File exists and is a directory.");
                newfile.createNewFile();
            }

            // The authority is the package name plus ".provider", which has to match the provider
            // declared for this app, or getUriForFile throws and the catch below logs it.
            Uri photoUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", newfile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Saved in preferences rather than only in fields, so that onActivityResult can find
            // the path even in an instance made again while the camera was open.
            CoreFactory.Prefs().setSelectedRepoFile(file);
            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Create Uri Take Photo");
            startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);

        } catch (Exception e) {
            Log.d("Error", "Take Photo >> Catched Exception: " + e.getMessage());
            Log.getStackTraceString(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
        super.onActivityResult(requestCode, resultCode, data);

        // A successful capture uploads the saved photo into the selected folder. Any other result
        // code deletes the file, if one exists, and clears the stored path.
        if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK) {
            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Pic saved");
            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Upload Pic ");
            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            // The name takePhoto built for this shot, from the path it stored: an activity made
            // again while the camera was open no longer holds filename_unique.
            filenameUploadTemp = CoreFactory.Prefs().getFileNameFromPath(CoreFactory.Prefs().getSelectedRepoFile());
            mRepoUploadTask = new UploadFile_RepositoryTask(this, filenameUploadTemp, CoreFactory.Funcs().getIdSelectedFolder(), CoreFactory.Prefs().getSelectedRepoFile(), viewGroup);
            mRepoUploadTask.delegate = this;
            mRepoUploadTask.execute();


        } else if (requestCode == TAKE_PHOTO_CODE && resultCode != RESULT_OK) {

            // The stored path is cleared only when a file exists there. Otherwise it is left as it
            // was.
            File fileDel = new File(CoreFactory.Prefs().getSelectedRepoFile());
            if (fileDel.exists()){
                CoreFactory.Prefs().setSelectedRepoFile("");
                fileDel.delete();
                Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Pic not saved, file remove");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;

        // Cancelling with interruption makes AsyncTask call onCancelled rather than onPostExecute,
        // which dismisses the dialog without updating the list; onResume loads it again.
        if (mRepoSearchTask != null && mRepoSearchTask.getStatus() == RepositoryActivity.Search_RepositoryTask.Status.RUNNING){
            mRepoSearchTask.cancel(true);
            // Kept so that onResume can repeat this search, using its query and parent id.
            mCancelledSearchTask = mRepoSearchTask;
            mRepoSearchTask = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats a search that onStop cancelled, so the list matches the folder again after
        // returning.
        if (mCancelledSearchTask != null) {
            doSearchRepo(mCancelledSearchTask.mQuery, mCancelledSearchTask.mIdParent);
            mCancelledSearchTask = null;
        }
        //Reload file after print
        if (reloadFromPrinting && !isPrintTaskRunning()){
            reloadFromPrinting = false;
            if (historyParent.size() < 0 && !searching) {
                Intent intent = new Intent(this.mContext, MainActivity.class);
                intent.putExtra("calling-activity", 1);

                //Start the activity
                startActivity(intent);

                finish();
            }  else if (historyParent.size() == 0 ){
                doSearchRepo("",-1);
                setTitle(getString(R.string.title_activity_dms));
                CoreFactory.Funcs().setSelectedRepoObject(-1, false);
            } else {
                Parent pa = historyParent.get(historyParent.size() - 1);
                doSearchRepo("", pa.id);
                CoreFactory.Funcs().setSelectedRepoObject(pa.id, false);
                setTitle(pa.title);
            }

        }

    }

    /**
     * Only the RUNNING status counts. A task that is PENDING, FINISHED or never created reads as
     * not running. The same holds for the print check below.
     */
    private boolean isUploadTaskRunning() {

        if (mRepoUploadTask != null && mRepoUploadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return true;
        }
        return false;
    }

    private boolean isPrintTaskRunning() {

        if (mRepoTempDownloadTask != null && mRepoTempDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return true;
        }
        return false;
    }

    /**
     * Connects to the repository with the address, port and device id from preferences and
     * configuration, then either lists a folder or runs a text search. It copies the objects into
     * a new list published through SearchRepoResults and reports scope 1. Exceptions show a
     * snackbar and yield false.
     */
    public class Search_RepositoryTask extends AsyncTask<Void, Void, Boolean> {
        public AsyncResponse delegate = null;
        private Context mContext;
        private String mQuery, mLastError;
        private int mIdParent;
        private View mView;

        public Search_RepositoryTask(Context context, String query, int idParent, View parent) {
            mContext = context;
            mQuery = query;
            mIdParent = idParent;
            mView = parent;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A task cancelled before it starts returns false at once, without connecting.
            if (true == isCancelled()){ return false; }

            Boolean bOK = false;
            try {

                CoreFactory.Funcs().connectRepository(CoreFactory.Prefs().getServer_address(), CoreFactory.Prefs().getPort(), com.peldavia.core.Configuration.PARAM_DEVICEID);

                    // If the connection did not come up, bOK stays false and SearchRepoResults
                    // keeps its previous value. processFinish then shows the not-displayed
                    // message.
                    if (CoreFactory.Funcs().isRepoConnected()) {
                        List<RepositoryObject> objects;
                        // An empty query lists the children of mIdParent. Any other text calls
                        // searchRepository with the query only. Each branch also sets the
                        // activity's searching flag from this worker thread.
                        if (mQuery.equals("")) {
                            RepositoryActivity.this.searching = false;
                            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Start search Repository from id: " + mIdParent);
                            CoreFactory.Funcs().searchRepositoryFromId(mIdParent, mQuery);
                            objects = CoreFactory.Funcs().getSelRepoObjects();
                        } else {
                            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Start search Repository from query: " + mQuery);
                            RepositoryActivity.this.searching = true;
                            CoreFactory.Funcs().searchRepository(mQuery);
                            objects = CoreFactory.Funcs().getSelRepoSearcObjects();
                        }
                        List<com.peldavia.sdk.api.repository.communication.RepositoryObject> result = new ArrayList<>();
                        // A null list gives false and null results. A non-null list, even an empty
                        // one, gives true. For example, zero objects yields an empty list, which
                        // processFinish shows as an empty folder.
                        if (!(objects == null)) {
                            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Objects retrieved : " + objects.size());

                            for (int i = 0; i < objects.size(); i++) {
                                Log.d("DocumentNavigatorMobile", "RepositoryActivity >> GetObjects id : " + String.valueOf(objects.get(i)));
                                result.add(objects.get(i));
                            }
                            RepositoryActivity.SearchRepoResults = result;
                            bOK = true;
                        }else {
                            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Objects retrieved : " + "0");
                            RepositoryActivity.SearchRepoResults = null;
                            bOK = false;
                        }
                    }


            } catch (LoginException loe) {

                // The catches run on the worker thread: their snackbars are shown from the UI thread.
                mView.post(() -> Snackbar.make(mView, mContext.getResources().getString(R.string.login_error) + " " + mContext.getResources().getString(R.string.repologin_failed), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "RepositorySearchTask >> LoginException: " + loe.getMessage());
                Log.getStackTraceString(loe);

            } catch (UnknownRepositoryException uer) {

                mView.post(() -> Snackbar.make(mView, mContext.getResources().getString(R.string.login_error) + " " + uer.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "RepositorySearchTask >> UnknownRepositoryException: " + uer.getMessage());
                Log.getStackTraceString(uer);

            } catch (Exception e) {

                mView.post(() -> Snackbar.make(mView, mContext.getResources().getString(R.string.UnknownRepositoryException), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "RepositorySearchTask >> Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
            }

            return bOK;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
                // Runs on the UI thread after a search that was not cancelled: it closes the
                // dialog and hands the result to processFinish.
                if (progress_repo != null) { progress_repo.dismiss(); }
                delegate.processFinish(success, 1, mLastError);
        }

        @Override
        protected void onCancelled() {
            // A cancelled search never reaches processFinish. The reference is cleared here and
            // the dialog closed, and onResume repeats the search.
            mRepoSearchTask = null;
            if (progress_repo != null) { progress_repo.dismiss(); }
        }
    }


    /**
     * Uploads the file at mPath under mFileName into folder mIdParent and reports scope 3. Success
     * means getUploadFile is non-null after the call. Failures show a snackbar from the UI thread,
     * except generic exceptions, which are only logged.
     */
    public class UploadFile_RepositoryTask extends AsyncTask<Void, Void, Boolean> {
        public AsyncResponse delegate = null;
        private Context mContext;
        private String mFileName, mPath, mError;
        private int mIdParent;
        private View mParent;

        public UploadFile_RepositoryTask(Context context, String fileName, int parentId, String path, View view) {
            mContext = context;
            mFileName = fileName;
            mIdParent = parentId;
            mPath = path;
            mParent = view;

        }

        @Override
        protected void onPreExecute() {

            // Returns before showing the dialog if the task was cancelled before it began.
            if (true == isCancelled()){ return; }

            if (progress_repo != null) { progress_repo.dismiss(); }
            progress_repo = progress_repo.show(mContext, getString(R.string.loading), getString(R.string.upload_file), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (true == isCancelled()){ return false; }

            Boolean success = false;
            try {

                // The first argument is -1 on every upload from this screen.
                CoreFactory.Funcs().uploadFileRepository(-1, mPath,  mFileName, mIdParent);
                if (CoreFactory.Funcs().getUploadFile() == null) {
                    success = false;
                }else {
                    success = true;
                }

            }catch (UploadRepositoryException upr) {
                // The catches run on the worker thread: their snackbars are shown from the UI thread.
                // An empty exception message is replaced by the generic upload-failed text.
                String msg = (upr.getMessage().compareTo("") == 0) ? mContext.getResources().getString(R.string.upload_failed) : upr.getMessage();
                mParent.post(() -> Snackbar.make(mParent, msg, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "RepositoryUploadTask >> UploadRepositoryException: " + upr.getMessage());
                Log.getStackTraceString(upr);
                success = false;
            }
            catch (UnknownRepositoryException uer) {
                mParent.post(() -> Snackbar.make(mParent, mContext.getResources().getString(R.string.upload_failed), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
                Log.d("Error", "RepositoryUploadTask >> UnknownRepositoryException: " + uer.getMessage());
                Log.getStackTraceString(uer);
                // These two failure paths clear the pending upload path right away. The
                // UploadRepositoryException path leaves that to processFinish's failure branch.
                CoreFactory.Prefs().setSelectedUploadFile("");
                success = false;
            }

            catch (Exception e){
                Log.d("Error", "RepositoryUploadTask >> Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
                CoreFactory.Prefs().setSelectedUploadFile("");
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progress_repo != null) { progress_repo.dismiss(); }
            // Scope 3 routes the result into processFinish's upload handling.
            delegate.processFinish(success, 3, mError);
        }

        @Override
        protected void onCancelled() {

            // A cancelled upload drops the pending path and closes the activity.
            if (progress_repo != null) { progress_repo.dismiss(); }
            CoreFactory.Prefs().setSelectedUploadFile("");
            finish();
        }
    }

    /**
     * Downloads a repository object into the app cache as its name plus ".pdf", records the path
     * in pathTempPrint and reports scope 2. processFinish then prints from that path. Exception
     * messages go into mError.
     */
    public class TempDownload_RepositoryTask extends AsyncTask<Void, Void, Boolean> {
        public AsyncResponse delegate = null;
        private Context mContext;
        private String mFileName,  mError;
        private int mIdObject, mPages, mType;
        private View mParent;

        public TempDownload_RepositoryTask(Context context, String fileName, int idObject, int pages, int type, View parent) {
            mContext = context;
            mFileName = fileName;
            mIdObject = idObject;
            mPages = pages;
            mType = type;
            mParent = parent;
        }

        @Override
        protected void onPreExecute() {

            if (true == isCancelled()){ return; }

            Log.d("DocumentNavigatorMobile", "RepositoryActivity >> TempDownload onPreExecute for prepare document");
            if (progress_repo != null) { progress_repo.dismiss(); }
            progress_repo = progress_repo.show(mContext, getString(R.string.loading), getString(R.string.prepare_printfile), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (true == isCancelled()){ return false; }

            Boolean success = false;
            try {
                Log.d("DocumentNavigatorMobile", "RepositoryActivity >> TempDownload doInBackground for prepare document");
                // Any older copy is deleted first, because createNewFile returns false when the
                // file already exists. Without the delete, a second print of the same name would
                // skip the download.
                File f = new File(mContext.getCacheDir(), mFileName + ".pdf");
                if (f.exists()) {
                    f.delete();
                }
                boolean created = f.createNewFile();
                Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Create file for prepare document");
                // The download runs only if the file could be created. success becomes true only
                // if getTempDownload() is non-null afterwards, as for an upload: a refused download
                // leaves it null.
                if (created) {
                    pathTempPrint = f.getPath();
                    Log.d("DocumentNavigatorMobile", "RepositoryActivity >> TempDownload try to Download file from print: " + mIdObject);
                    CoreFactory.Funcs().tempDownloadFileFromPrint(mIdObject, pathTempPrint, true);
                    success = CoreFactory.Funcs().getTempDownload() != null;
                } else {
                    Log.d("DocumentNavigatorMobile", "RepositoryActivity >> Folder not create");
                }
            }catch (UnknownRepositoryException ure) {
                Log.d("Error", "RepositoryActivity >> TempDownload Catched Exception: " + ure.getMessage());
                Log.getStackTraceString(ure);
                // The message is passed through processFinish, where scope 2 shows only its own
                // fixed print-failed text.
                mError = ure.getMessage();
                success = false;
            }
            catch (Exception e){
                Log.d("Error", "RepositoryActivity >> TempDownload Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
                mError = e.getLocalizedMessage();
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progress_repo != null) { progress_repo.dismiss(); }
            delegate.processFinish(success, 2, mError);
        }

        @Override
        protected void onCancelled() {
            // Cancelling also clears the static reference, so isPrintTaskRunning becomes false,
            // and then closes the activity.
            mRepoTempDownloadTask = null;
            if (progress_repo != null) { progress_repo.dismiss(); }
            finish();
        }
    }


    /**
     * One entry of the folder stack: id is what doSearchRepo lists, and title is restored when the
     * user returns to it.
     */
    private class Parent{
        int id;
        String title;
    }

    /**
     * Feeds the floating button's speed-dial menu. Position 0 takes a photo and position 1 picks a
     * file to upload. Colours and the enabled state come from flags set in onCreate.
     */
    private class SpeedDialAdapter extends SpeedDialMenuAdapter {

        @Override
        protected int getCount() {
            // Two entries when the folder-browse preference is on, otherwise one. For example,
            // with it off only position 0, the camera, appears.
            return CoreFactory.Prefs().getCheckAllowFolderBrowse()? 2: 1;
        }

        @Override
        protected SpeedDialMenuAdapter.MenuItem getViews(Context context, int position) {
            SpeedDialMenuAdapter.MenuItem mi = new SpeedDialMenuAdapter.MenuItem();

            // Positions 0 and 1 match the order handled in onMenuItemClick. Any other position
            // returns an item with no icon or label set.
            switch (position) {
                case 0:
                    mi.iconDrawableId = R.drawable.ic_camera_white_24dp;
                    mi.labelString = RepositoryActivity.this.getResources().getString(R.string.add_photo_repo);
                    break;
                case 1:
                    mi.iconDrawableId = R.drawable.ic_action_upload;
                    mi.labelString = RepositoryActivity.this.getResources().getString(R.string.add_file_repo);
                    break;
                default:
                    Log.d("DocumentNavigatorMobile", "Okay, something went *really* wrong.");
                    break;
            }

            return mi;
        }

        @Override
        protected int getBackgroundColour(int position) {
            if (speedDialColoursEnabled) {
                // Indexed by position, so the first two entries are the ones getCount can reach.
                // Both of those are the same blue.
                int[] colours = new int[] {
                        RepositoryActivity.this.getResources().getColor(R.color.blue_peldavia),
                        RepositoryActivity.this.getResources().getColor(R.color.blue_peldavia),
                        0xffff0099,
                        0xff9900ff,
                };

                return colours[position];
            } else {
                return super.getBackgroundColour(position);
            }
        }
        @Override
        protected boolean onMenuItemClick(int position) {
            // Position 1 opens SelectActivity with extra call_extra_repo "2". Position 0 starts
            // the camera through takePhoto.
            if (position==1){ //Upload File
                Intent intent = new Intent(RepositoryActivity.this, SelectActivity.class);
                intent.putExtra("call_extra_repo", "2");
                RepositoryActivity.this.startActivity(intent);
            }
            else if (position==0){ //Take Photo
                takePhoto();
            }

            return true; //True if fab should close, false otherwise
        }

        @Override
        protected boolean rotateFab() {
            // True while iconSelected is 0, the value onCreate sets.
            return iconSelected == 0;
        }

        @Override
        protected boolean isEnabled() {
            // inClickMode is set true in onCreate and not changed in this class, so this returns
            // false.
            return !inClickMode;
        }

    }
}
