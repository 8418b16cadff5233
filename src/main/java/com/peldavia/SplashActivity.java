/*
 * Shows the splash screen and walks the user through a chain of runtime permission checks before
 * the app starts. onCreate checks INTERNET. Each check either moves straight to the next step or
 * calls a request method, and onRequestPermissionsResult uses the request code to resume the chain
 * or to show a dialog whose OK button closes the activity. The chain ends in permissionsGranted2.
 * It stores device details and the contents of two private files in the shared Configuration
 * singleton, then starts a LoadingTask. When that task calls back through onTaskFinished,
 * MainActivity is started and the splash closes.
 */
package com.peldavia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.tasks.LoadingTask;

import java.io.FileInputStream;
import java.util.regex.Pattern;

/**
 * Splash Activity
 */
public class SplashActivity extends Activity implements LoadingTask.LoadingTaskFinishedListener {

    /**
     * Filled in onCreate from the languages_array resource and left public so other code can read
     * the language names.
     */
    public String[] lang_list = null;
    /**
     * Request codes passed to requestPermissions. They come back in onRequestPermissionsResult,
     * where they tell the handler which step of the chain to resume or which rationale to show.
     */
    private static final int RC_HANDLE_INTERNET_PERM = 3;
    private static final int RC_HANDLE_READPHONESTATE_PERM = 4;
    private static final int RC_HANDLE_READEXTERNALSTORAGE_PERM = 5;
    private static final int RC_HANDLE_ACCESSNETWORKSTATE_PERM = 6;
    public static final int RC_HANDLE_CAMERA_PERM = 7;
    private static final int RC_HANDLE_READCONTACT_PERM = 8;
    /**
     * Anchor view for every rationale Snackbar shown by the request methods, so it must be bound
     * in onCreate before any request runs.
     */
    private TextView mMainTextView;
    private TelephonyManager TelephonyMgr;
    public static ProgressDialog progress;

    /**
     * Sets up the layout and Configuration, then starts the permission chain with INTERNET.
     * Everything after this runs from permission callbacks rather than from onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Log.d("DocumentNavigatorMobile", " SplashActivity >> Create");
        mMainTextView = (TextView) findViewById(R.id.mainTextView);

        TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        lang_list = getResources().getStringArray(R.array.languages_array);

        // Runs on every creation, before any permission is checked, so the Configuration calls
        // made later in the chain happen after it.
        CoreFactory.create();

        // INTERNET is a normal permission that the platform grants at install, so on most devices
        // the else branch runs and the chain continues at once.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            // Only on the request path does the splash text get the bundled font and start string
            // before the system prompt appears.
            TextView tSplash = (TextView) findViewById(R.id.activity_splash_textView);
            Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/segoeui.ttf");
            tSplash.setTypeface(myTypeface);
            tSplash.setText(getResources().getString(R.string.start));
            Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission Internet");
            requestInternetPermission();
        } else {
            Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission Internet Allow");
            permissionsGranted1();
        }
    }

    /**
     * Second step: checks READ_PHONE_STATE. If it is already held, the chain jumps straight to
     * permissionsGranted2 and skips the storage, network-state and camera checks. Those checks run
     * in order only after a phone-state grant arrives through onRequestPermissionsResult.
     */
    private void permissionsGranted1() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestReadPhoneStatePermission();
        } else {
            permissionsGranted2();
        }
    }

    /**
     * Step reached after a phone-state grant. It checks READ_EXTERNAL_STORAGE and, if the
     * permission is held, moves on to the network-state check.
     */
    private void permissionsGranted3() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestReadExternaStoragePermission();
        } else {
            permissionsGranted4();
        }
    }

    /**
     * Checks ACCESS_NETWORK_STATE. A grant that comes back later resumes at permissionsGranted5.
     */
    private void permissionsGranted4() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestAccessNetworkStatePermission();
        } else {
            permissionsGranted5();
        }
    }

    /**
     * Last check in the full chain: CAMERA. Whether it is already held or granted later, control
     * reaches permissionsGranted2.
     */
    private void permissionsGranted5() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            permissionsGranted2();
        }
    }

    /**
     * Checks READ_CONTACTS and goes on to permissionsGranted2 when it is held. No caller of this
     * method appears in this class.
     */
    private void permissionsGranted6() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestCotactPermission();
        } else {
            permissionsGranted2();
        }
    }

    /**
     * Follows the same pattern as the other request methods. The system reports the answer
     * asynchronously to onRequestPermissionsResult under the code used here.
     */
    private void requestReadExternaStoragePermission() {
        Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission ReadExternalStorage");
        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

        // shouldShowRequestPermissionRationale is false on a first request and after the user has
        // chosen not to be asked again. In those cases the system prompt is requested directly
        // with no explanation.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_READEXTERNALSTORAGE_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_READEXTERNALSTORAGE_PERM);
            }
        };

        // Reached only after an earlier denial. The indefinite Snackbar stays on screen until the
        // user taps OK, and only that tap issues the request, so the chain pauses here.
        Snackbar.make(mMainTextView, R.string.permission_readexternalstorage_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Asks for ACCESS_NETWORK_STATE, either directly or behind a Snackbar, under
     * RC_HANDLE_ACCESSNETWORKSTATE_PERM.
     */
    private void requestAccessNetworkStatePermission() {
        Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission AccessNetworkState");
        final String[] permissions = new String[]{Manifest.permission.ACCESS_NETWORK_STATE};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_NETWORK_STATE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_ACCESSNETWORKSTATE_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_ACCESSNETWORKSTATE_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_readphonestate_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Asks for READ_PHONE_STATE. A grant resumes the chain at permissionsGranted3 rather than
     * going back to permissionsGranted1.
     */
    private void requestReadPhoneStatePermission() {
        Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission ReadPhoneState");
        final String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_READPHONESTATE_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_READPHONESTATE_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_readphonestate_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Asks for CAMERA under RC_HANDLE_CAMERA_PERM. A grant ends the chain in permissionsGranted2.
     */
    private void requestCameraPermission() {
        Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission Camera");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Asks for READ_CONTACTS. The direct request uses RC_HANDLE_READCONTACT_PERM, while the
     * Snackbar action uses RC_HANDLE_CAMERA_PERM.
     */
    private void requestCotactPermission() {
        Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission Camera");
        final String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_READCONTACT_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Central router for permission answers. Each code that is handled either resumes the chain at
     * the step after the one granted, or shows a blocking dialog on denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes outside these five, including RC_HANDLE_READCONTACT_PERM, go to the superclass.
        // For them, neither the chain nor the dialog runs.
        if (requestCode != RC_HANDLE_INTERNET_PERM
                && requestCode != RC_HANDLE_READPHONESTATE_PERM
                && requestCode != RC_HANDLE_READEXTERNALSTORAGE_PERM
                && requestCode != RC_HANDLE_ACCESSNETWORKSTATE_PERM
                && requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The chain order is internet → phone state → external storage → network state →
            // camera → permissionsGranted2. For example, a grant for code 5 (storage) calls
            // permissionsGranted4, which checks network state next.
            if (requestCode == RC_HANDLE_INTERNET_PERM) {
                permissionsGranted1();
            } else if (requestCode == RC_HANDLE_READPHONESTATE_PERM) {
                permissionsGranted3();
            } else if (requestCode == RC_HANDLE_READEXTERNALSTORAGE_PERM) {
                permissionsGranted4();
            } else if (requestCode == RC_HANDLE_ACCESSNETWORKSTATE_PERM) {
                permissionsGranted5();
            } else if (requestCode == RC_HANDLE_CAMERA_PERM) {
                permissionsGranted2();
            }
            return;
        } else {

            // The branch also runs when grantResults is empty, which the platform reports when the
            // request was interrupted. Pressing OK finishes the activity, so a denial ends the app
            // start.
            android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            };

            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(this);
            // Picks the rationale text shown in the dialog from the request code.
            if (requestCode == RC_HANDLE_INTERNET_PERM) {
                builder.setTitle(R.string.app_name).setMessage(R.string.permission_internet_rationale)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            } else if (requestCode == RC_HANDLE_READPHONESTATE_PERM) {
                builder.setTitle(R.string.app_name).setMessage(R.string.permission_readphonestate_rationale)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            } else if (requestCode == RC_HANDLE_READEXTERNALSTORAGE_PERM) {
                builder.setTitle(R.string.app_name).setMessage(R.string.permission_readexternalstorage_rationale)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            } else if (requestCode == RC_HANDLE_ACCESSNETWORKSTATE_PERM) {
                builder.setTitle(R.string.app_name).setMessage(R.string.permission_internet_rationale)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            }  else if (requestCode == RC_HANDLE_READCONTACT_PERM) {
                builder.setTitle(R.string.app_name).setMessage(R.string.permission_internet_rationale)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            } else if (requestCode == RC_HANDLE_CAMERA_PERM) {
                builder.setTitle(R.string.app_name).setMessage(R.string.permission_camera_rationale)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            }
        }
    }

    /**
     * Runs after the permission chain. If READ_EXTERNAL_STORAGE is missing it is requested and
     * the method returns: a grant walks the chain back here. Otherwise it reads the two local
     * files into Configuration and always ends by starting the LoadingTask.
     */
    private void permissionsGranted2() {
        // If this check triggers a request, a grant under code 5 continues through
        // permissionsGranted4 and 5 before it returns here. The network-state and camera checks
        // therefore run in between.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission ReadExternalStorage");
            requestReadExternaStoragePermission();
            return;
        } else {
            Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission ReadExternalStorage Allow");
        }
        try {
            Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission OK");

            // Device details sit in their own try, so a failure here, such as a null display
            // lookup, is only logged and the file reading below still runs.
            try {
                Configuration.PARAM_DEVICEID = getUniqueID();
                Log.d("Detailed", " SplashActivity >> GetDevice id " + Configuration.PARAM_DEVICEID);

                Configuration.PARAM_DEVICENAME = getPhoneName();
                Log.d("Detailed", " SplashActivity >> GetDevice name " + Configuration.PARAM_DEVICENAME);

                Configuration.PARAM_DEVICEDESCRIPTION = Build.MODEL;
                Log.d("Detailed", " SplashActivity >> GetDevice description " + Configuration.PARAM_DEVICEDESCRIPTION);

                displayDimension();
                Log.d("Detailed", " SplashActivity >> GetDeviceDisplayDimension x: " + Configuration.getInstance().getDisplay_width() + " y: " + Configuration.getInstance().getDisplay_height());
            } catch (Exception e) {
                Log.d("Error", " SplashActivity >> Set Device id " + e);
            }

            try {
                // Reads the whole private file into memory. The buffer is sized from available()
                // and filled by a single read, which assumes the file fits in one read. A missing
                // file raises FileNotFoundException, which the inner catch logs, so preferences
                // stay unset.
                FileInputStream fis_preferences = openFileInput("Document Navigator.device.preference");
                byte[] encodedData_preferences = new byte[fis_preferences.available()];
                fis_preferences.read(encodedData_preferences);
                fis_preferences.close();

                if (encodedData_preferences == null) {
                    Log.d("DocumentNavigatorMobile", " SplashActivity >> preferences encodedData not successful ");
                } else {
                    String cookieData_preferences = new String(encodedData_preferences);

                    // The literal "#~#" is quoted so it is not read as a regex. Limit -1 keeps
                    // trailing empty fields. For example, "docs#~#1#~#0" splits into
                    // ["docs","1","0"]: the default folder, then two integer flags.
                    String[] data_preferences = cookieData_preferences.split(Pattern.quote("#~#"), -1);

                    if (data_preferences == null) {
                        TextView tSplash = (TextView) findViewById(R.id.activity_splash_textView);
                        Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/segoeui.ttf");
                        tSplash.setTypeface(myTypeface);
                        tSplash.setText(getResources().getString(R.string.start));
                        Log.d("DocumentNavigatorMobile", " SplashActivity >> Pattern preferences Leght not equal 2 is lenght:" + data_preferences.length);
                    } else {
                        // Fields are applied in order. If the file has fewer than three fields or
                        // a flag is not numeric, the exception stops the assignments midway, and
                        // values already set stay in Configuration.
                        Configuration.getInstance().setDefaulFolder(data_preferences[0]);
                        Log.d("DocumentNavigatorMobile", " SplashActivity >> GetData Preferences " + data_preferences[0]);

                        Configuration.getInstance().setDeleteFileProcess(Integer.parseInt(data_preferences[1]));
                        Log.d("DocumentNavigatorMobile", " SplashActivity >> GetData Preferences " + data_preferences[1]);

                        Configuration.getInstance().setAllowFolderBrowse(Integer.parseInt(data_preferences[2]));
                        Log.d("DocumentNavigatorMobile", " SplashActivity >> GetData Preferences " + data_preferences[2]);

                        Log.d("DocumentNavigatorMobile", " SplashActivity >> Preferences encodeddData successful ");
                    }
                }
            } catch (Exception e) {
                // A failure with preferences is logged only. The settings file below is still
                // read.
                e.printStackTrace();
                Log.d("Detailed", " SplashActivity >> structure to preferences encodeData " + e);
            }

            // Unlike the preferences read, this one is covered only by the outer try. A missing
            // settings file, as on a first run, jumps past the whole parse to the outer catch, and
            // the splash text keeps its layout value.
            FileInputStream fis = openFileInput("Document Navigator.device.settings");
            byte[] encodedData = new byte[fis.available()];
            fis.read(encodedData);
            fis.close();

            if (encodedData == null) {
                Log.d("DocumentNavigatorMobile", " SplashActivity >> encodedData not successful ");
            } else {
                TextView text = (TextView) findViewById(R.id.activity_splash_textView);
                String cookieData = new String(encodedData);

                // Expects six fields: server, port, user, password, language and selected file.
                // For example, "host#~#8080#~#u#~#p#~#en#~#doc" sets port 8080 by
                // Integer.parseInt. A bad port or fewer than four fields ends parsing with an
                // exception.
                String[] data = cookieData.split(Pattern.quote("#~#"), -1);

                if (data == null) {
                    TextView tSplash = (TextView) findViewById(R.id.activity_splash_textView);
                    Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/segoeui.ttf");
                    tSplash.setTypeface(myTypeface);
                    tSplash.setText(getResources().getString(R.string.start));
                    Log.d("DocumentNavigatorMobile", " SplashActivity >> Pattern Leght not equal 6 is lenght:" + data.length);
                } else {
                    // The password is set like the others, but the log line masks it.
                    Configuration.getInstance().setServer_address(data[0]);
                    Log.d("DocumentNavigatorMobile", " SplashActivity >> GetData " + data[0]);

                    Configuration.getInstance().setPort(Integer.parseInt(data[1]));
                    Log.d("DocumentNavigatorMobile", " SplashActivity >> GetData " + data[1]);

                    Configuration.getInstance().setUser(data[2]);
                    Log.d("DocumentNavigatorMobile", " SplashActivity >> GetData " + data[2]);

                    Configuration.getInstance().setPassword(data[3]);
                    Log.d("DocumentNavigatorMobile", " SplashActivity >> GetData ********");

                    if (data[4] != null) {
                        Configuration.getInstance().setLanguage(data[4]);
                        Log.d("DocumentNavigatorMobile", " SplashActivity >> GetData " + data[4]);
                    }

                    if (data[5] != null) {
                        Configuration.getInstance().setSelectedFile(data[5]);
                        Log.d("DocumentNavigatorMobile", " SplashActivity >> GetData " + data[5]);
                    }

                    Log.d("DocumentNavigatorMobile", " SplashActivity >> encodeddData successful ");

                    // Passes the resources' configuration to Configuration.changeLanguage and then
                    // pushes it back with updateConfiguration. Any string looked up afterwards,
                    // such as connectingsever below, is resolved under that updated configuration.
                    Resources res = getResources();
                    DisplayMetrics displayMetrics = res.getDisplayMetrics();
                    Configuration.getInstance().changeLanguage(res.getConfiguration());
                    res.updateConfiguration(res.getConfiguration(), displayMetrics);

                    text.setText(getResources().getString(R.string.connectingsever));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", " SplashActivity >> structure to encodeData " + e);
        }
        // Runs on every path past the storage check, whether the files loaded or failed. The task
        // takes the progress bar and this activity as its finish listener.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.activity_splash_progress_bar);
        new LoadingTask(progressBar, this, this).execute("Connect");
    }

    private void requestInternetPermission() {
        final String[] permissions = new String[]{Manifest.permission.INTERNET};
        Log.d("DocumentNavigatorMobile", " SplashActivity >> RequestPermission Internet");

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.INTERNET)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_INTERNET_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_INTERNET_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_internet_rationale,
        Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Callback from the LoadingTask started in permissionsGranted2. It is the only route from the
     * splash screen to MainActivity.
     */
    @Override
    public void onTaskFinished() {
        completeSplash();
    }

    /**
     * Starts the MainActivity and closes the splash screen
     */
    private void completeSplash() {
        // MainActivity is started before finish, and overridePendingTransition is called right
        // after finish so the left/right animations apply to this exit.
        startApp();
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Starts the MainActivity
     */
    private void startApp() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the telephony device ID when the platform gives one. When it returns null, the
     * method falls back to the Settings.Secure ANDROID_ID string. The result is stored as
     * PARAM_DEVICEID.
     */
    public String getUniqueID() {

        String myAndroidDeviceId = "";
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // getDeviceId is called twice, once to test for null and once to read the value.
        if (mTelephony.getDeviceId() != null) {
            myAndroidDeviceId = mTelephony.getDeviceId();
        } else {
            myAndroidDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        return myAndroidDeviceId;
    }

    /**
     * Reads the "bluetooth_name" secure setting as the device name. Settings.Secure.getString
     * returns null when that key is not set.
     */
    public String getPhoneName() {
        return Settings.Secure.getString(getContentResolver(), "bluetooth_name");
    }

    /**
     * Stores the default display size in pixels, as filled into the Point by Display.getSize, as
     * the display width and height in Configuration.
     */
    public void displayDimension(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Configuration.getInstance().setDisplay_width(size.x);
        Configuration.getInstance().setDisplay_height(size.y);
    }
}
