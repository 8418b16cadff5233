/*
 * Holds in one lazily created instance everything the screens share: the connection settings, the
 * language, the chosen folders and files, the counter of photos and picked files, and the screen
 * and thumbnail sizes. Static fields hold what the server sends at connect and the device's
 * identity. getCheckAllowFolderBrowse combines a stored preference with the server's value. The
 * remaining methods derive a locale, sizes, file names and type codes from their inputs.
 */
package com.peldavia.core;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The settings of the app: what the two settings files hold, what the server sends at connect,
 * the device and the files selected to send.
 */
public class Configuration {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Configuration instance = null;

    /**
     * Sent by the server at connect (FunctionsHandler.connect).
     */
    public static String SPARAM_DEFAULTFOLDER = "";
    public static int SPARAM_KEEPORIGINAL = 1;
    /**
     * A value of 1 allows folder browsing when no stored preference overrides it.
     */
    public static int SPARAM_ALLOWFOLDERBROWSE = 1;
    public static int SPARAM_ALLOWREPOSITORY = 1;
    public static int SPARAM_ALLOWVERIFICATION = 1;
    public static int SPARAM_ENFORCEPOLICY = 0;

    /**
     * The device, read by SplashActivity.
     */
    public static String PARAM_DEVICEID = "";
    public static String PARAM_DEVICENAME = "";
    public static String PARAM_DEVICEDESCRIPTION = "";

    /**
     * A language's code is its index in languages_array.
     */
    private static final String[] LOCALES = {"en", "it", "es"};

    private String server_address = "";
    /**
     * Used until the settings file supplies a port.
     */
    private int port = 1987;
    private String user = "";
    private String password = "";
    /**
     * null until a language is chosen.
     */
    private String language = null;
    private String selectedFile = "";

    private String defaultFolder = "";
    /**
     * -1 while the preference file holds no value.
     */
    private int deleteFileProcess = -1;
    /**
     * Same -1 rule as above; getCheckAllowFolderBrowse falls back to the server's value while it
     * holds -1.
     */
    private int allowFolderBrowse = -1;

    /**
     * The paths of files to send, in the order they were added. getTakesfile returns this list
     * itself, so callers that clear it change it here.
     */
    private ArrayList<String> takesfile = new ArrayList<String>();
    /**
     * Numbers the camera's files and is also raised for each picked file; it goes back to 0 after
     * a send.
     */
    private int num_takePhoto = 0;
    /**
     * Has no setter, so it always keeps this value.
     */
    private String title_upDoc = "Document";
    private String selectedUploadFile = "";
    private String selectedRepoFile = "";
    private boolean ssl = false;

    private int display_width;
    private int display_height;
    /**
     * Defaults until setScaleDisplay derives the thumbnail and page sizes from the screen.
     */
    private int thumb_width = 200;
    private int thumb_height = 200;
    private int hThumb_width = 800;
    private int hThumb_height = 800;

    private Configuration() {
    }

    public static Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    public String getServer_address() {
        return server_address;
    }

    public void setServer_address(String server_address) {
        this.server_address = server_address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Keeps only a language's code: anything else (an empty field, "null" as an unset language is
     * written to the settings file) leaves the language unset.
     */
    public void setLanguage(String language) {
        // "1" is kept, while "3", "" and "null" leave the language null; a non-null language
        // always parses to a valid index.
        this.language = getLanguageFromIndex(language) < 0 ? null : language;
    }

    /**
     * The code of the language at this index of languages_array, -1 for no language.
     */
    public int getLanguageFromIndex(String index) {
        try {
            int i = Integer.parseInt(index);
            // "2" gives 2, while "5", "-1" and "it" give -1; a parse failure is caught, so null
            // also gives -1.
            return (i >= 0 && i < LOCALES.length) ? i : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sets the locale of the chosen language on the given configuration; without one it is left
     * as it is.
     */
    public void changeLanguage(android.content.res.Configuration conf) {
        if (language != null) {
            // The stored index is parsed back to its code, so "1" sets the locale "it".
            // setLanguage keeps only valid indexes, so this parse and lookup always succeed.
            conf.setLocale(new Locale(LOCALES[Integer.parseInt(language)]));
        }
    }

    public String getSelectedFile() {
        return selectedFile;
    }

    public void setSelectedFile(String selectedFile) {
        this.selectedFile = selectedFile;
    }

    public String getDefaultFolder() {
        return defaultFolder;
    }

    public void setDefaulFolder(String defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    public int getDeleteFileProcess() {
        return deleteFileProcess;
    }

    public void setDeleteFileProcess(int deleteFileProcess) {
        this.deleteFileProcess = deleteFileProcess;
    }

    public int getAllowFolderBrowse() {
        return allowFolderBrowse;
    }

    public void setAllowFolderBrowse(int allowFolderBrowse) {
        this.allowFolderBrowse = allowFolderBrowse;
    }

    /**
     * The stored value decides, or the server's when none is stored (-1).
     */
    public boolean getCheckAllowFolderBrowse() {
        // With -1 stored, the server's SPARAM_ALLOWFOLDERBROWSE decides; with any stored value,
        // only 1 allows browsing.
        if (allowFolderBrowse == -1) {
            return SPARAM_ALLOWFOLDERBROWSE == 1;
        }
        return allowFolderBrowse == 1;
    }

    public ArrayList<String> getTakesfile() {
        return takesfile;
    }

    public String getTakeFile(int i) {
        // An index outside the list throws IndexOutOfBoundsException.
        return takesfile.get(i);
    }

    /**
     * Appends a file to the files to send.
     */
    public void setTakeFiles(String path) {
        // Duplicates are not checked, so picking the same file twice adds it twice.
        takesfile.add(path);
    }

    public int getNum_takePhoto() {
        return num_takePhoto;
    }

    public void setNum_takePhoto(int num_takePhoto) {
        this.num_takePhoto = num_takePhoto;
    }

    public String getTitle_upDoc() {
        return title_upDoc;
    }

    public String getSelectedUploadFile() {
        return selectedUploadFile;
    }

    public void setSelectedUploadFile(String selectedUploadFile) {
        this.selectedUploadFile = selectedUploadFile;
    }

    public String getSelectedRepoFile() {
        return selectedRepoFile;
    }

    public void setSelectedRepoFile(String selectedRepoFile) {
        this.selectedRepoFile = selectedRepoFile;
    }

    public boolean getSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public int getDisplay_width() {
        return display_width;
    }

    public void setDisplay_width(int display_width) {
        this.display_width = display_width;
    }

    public int getDisplay_height() {
        return display_height;
    }

    public void setDisplay_height(int display_height) {
        this.display_height = display_height;
    }

    public int getThumb_width() {
        return thumb_width;
    }

    public int getThumb_height() {
        return thumb_height;
    }

    public int gethThumb_width() {
        return hThumb_width;
    }

    public int gethThumb_height() {
        return hThumb_height;
    }

    /**
     * Sizes from the activity's screen: a thumbnail a quarter of its width, a page image its whole
     * width.
     */
    public void setScaleDisplay(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        display_width = metrics.widthPixels;
        display_height = metrics.heightPixels;
        // Both thumbnail sides come from the width, so a screen 1080 pixels wide gives square 270
        // by 270 thumbnails.
        thumb_width = display_width / 4;
        thumb_height = display_width / 4;
        // Page images take the full screen size.
        hThumb_width = display_width;
        hThumb_height = display_height;
    }

    /**
     * The part of a path after its last "/".
     */
    public String getFileNameFromPath(String path) {
        // A path with no "/" comes back whole; "a/b/c.jpg" gives "c.jpg".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The type code of a file by its extension: 0 jpg/jpeg, 1 png, 2 bmp (the image types), 3 pdf,
     * -1 any other.
     */
    public int getRepoFileTypeFromNameFile(String name) {
        // The extension is compared in lowercase, so "Scan.JPG" gives 0. A name with no dot is
        // compared whole, and "archive.tar.gz" gives "gz" and so -1.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return 0;
        } else if (ext.equals("png")) {
            return 1;
        } else if (ext.equals("bmp")) {
            return 2;
        } else if (ext.equals("pdf")) {
            return 3;
        }
        return -1;
    }
}
