/*
 * Runs the launch screen: it initialises the SDK, goes full screen, clears the stored book id and
 * starts a worker thread that sets up storage and the book database. When the database cache lists
 * books, the worker shows an upgrade dialog, moves each book's files into a folder named by its
 * id, then initialises the application and finishes this activity. Otherwise it waits the splash
 * delay and initialises without finishing. The worker reaches the main thread only through Handler
 * messages 1, 2 and 3, and application setup is started by the INITIALIZE_APP event.
 */
package com.tordenex.splash;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.tordenex.main.BaseActivity;

import config.FeatureFlags;

import app.core.Mediator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.login2.LoginErrorHandler;

import app.mediator.ApplicationMediator;

import org.cambridge.he.spiral.R;

import app.book.reader.AppUtils;
import app.book.reader.MediaDownloader;

import sdk.SdkInitializer;

import app.core.ServiceLocator;

import app.storage.BookDatabaseHelper;
import app.storage.ItemCallback;

import app.util2.AppState;
import app.util2.StorageLocations;

public class SplashActivity extends BaseActivity implements ItemCallback {


    /**
     * Set to this in onCreate; the worker thread and the handler read it through activityOf.
     */
    private Activity hostActivity = null;
    private ApplicationMediator bookController;
    /**
     * Filled from the service locator just before INITIALIZE_APP is sent.
     */
    private ServiceLocator appRegistry;
    private AppState sessionManager;
    /**
     * Time the worker waits before initialising when no books need moving.
     */
    private static int splashDelayMillis = 2000;



    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("orientation", "getScreenOrientation:-" + getOrientation());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkInitializer.initialize(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_splash);
        showVersionToast();

        hostActivity = this;
        sessionManager = AppState.getInstance();
        sessionManager.setEnabled(true);

        // initializeApp only starts the worker and returns, so the preference reset and upgrade
        // check below run alongside it.
        initializeApp();

        // Every launch stores an empty id in the bookId preferences.
        SharedPreferences prefs =  getSharedPreferences("bookId", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("id", "");
        editor.commit();



        // Updates the stored appVersion only when one was already saved and is lower than the
        // installed version code.
        checkAppUpgrade(SplashActivity.this);
    }


    /**
     * Creates the destination folder if it is missing and sends each child through copyBookFile,
     * so the skip and rename rules apply at every depth.
     */
    private void copyDirectory(File src, File dst, String bookID) throws IOException {
        if (!dst.exists()){
            dst.mkdir();
        }
        for (String f : src.list()){
            copyBookFile(new File(src, f), new File(dst, f), bookID);
        }
    }

    /**
     * Copies in 1 KB chunks and then deletes the source, which makes this a move; if that leaves
     * the source's folder empty, the folder is deleted too, but no further ancestors are removed.
     */
    private void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        src.delete();

        File file = new File(src.getParent());
        if (file.isDirectory()) {
            if (file.list().length > 0) {
                Log.d("", "Directory is not empty!");

            } else {
                Log.d("", "Directory is empty!");
                file.delete();
            }

        } else {
            Log.d("", "This is not a directory");
        }


    }

    /**
     * Static accessors through which the anonymous Runnable and Handler reach this instance's
     * fields.
     */
    static Activity activityOf(SplashActivity c) {
        return c.hostActivity;
    }


    static ServiceLocator appRegistryOf(SplashActivity c) {
        return c.appRegistry;
    }

    static void setAppRegistry(SplashActivity c, ServiceLocator val) {
        c.appRegistry = val;
    }

    static int getSplashDelayMillis() {
        return splashDelayMillis;
    }


    /**
     * Performs in one step the same setup as initializeApp: storage, database, media downloader,
     * error handler and the INITIALIZE_APP event.
     */
    Runnable initTask = new Runnable() {
        @Override
        public void run() {
            StorageLocations.getInstance().initialize(SplashActivity.activityOf(SplashActivity.this));
            BookDatabaseHelper.createInstance2(SplashActivity.activityOf(SplashActivity.this));
            MediaDownloader.init(SplashActivity.activityOf(SplashActivity.this));
            SplashActivity.setAppRegistry(SplashActivity.this, ServiceLocator.getInstance());
            appRegistryOf(SplashActivity.this).putCache("INITIALIZE_EXCEPTION_HANLDER", new LoginErrorHandler());
            appRegistryOf(SplashActivity.this).sendEvent("INITIALIZE_APP", activityOf(SplashActivity.this));
        }
    };


    private void initializeApp(){

        // Created on the main thread, so messages run there. 1 opens a dialog that cannot be
        // cancelled. 2 closes it, initialises the app, shows a completion snackbar and finishes
        // this activity. Any other value closes any open dialog and initialises without finishing.
        final Handler handler = new Handler(){
            // Kept in the handler so that message 2 or 3 can close the dialog that message 1
            // opened.
            ProgressDialog pd;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1){
                    pd = new ProgressDialog(SplashActivity.this);
                    pd.setMessage("Upgrading Application");
                    pd.setCancelable(false);
                    pd.show();
                }else if (msg.what == 2){
                    if (pd != null && pd.isShowing()){
                        pd.cancel();
                    }

                    MediaDownloader.init(SplashActivity.activityOf(SplashActivity.this));

                    SplashActivity.setAppRegistry(SplashActivity.this, ServiceLocator.getInstance());

                    appRegistryOf(SplashActivity.this).putCache("INITIALIZE_EXCEPTION_HANLDER", new LoginErrorHandler());
                    appRegistryOf(SplashActivity.this).sendEvent("INITIALIZE_APP", activityOf(SplashActivity.this));

                    AppUtils.showSnackbar(SplashActivity.activityOf(SplashActivity.this), "Upgradation Completed", -1);

                    SplashActivity.this.finish();
                }else{
                    if (pd != null && pd.isShowing()){
                        pd.cancel();
                    }
                    MediaDownloader.init(SplashActivity.activityOf(SplashActivity.this));

                    SplashActivity.setAppRegistry(SplashActivity.this, ServiceLocator.getInstance());

                    appRegistryOf(SplashActivity.this).putCache("INITIALIZE_EXCEPTION_HANLDER", new LoginErrorHandler());
                    appRegistryOf(SplashActivity.this).sendEvent("INITIALIZE_APP", activityOf(SplashActivity.this));
                }
            }
        };



        Thread initializeStuff = new Thread(new Runnable() {
            @Override
            public void run() {

                // Storage and the database must be ready before the cache is read; the copy then
                // runs on this thread, so the dialog stays up for the whole move.
                StorageLocations.getInstance().initialize(SplashActivity.activityOf(SplashActivity.this));
                BookDatabaseHelper.createInstance2(SplashActivity.activityOf(SplashActivity.this));

                // A non-empty cache means books need moving; each key is a book id and each value
                // a comma-separated list of source paths.
                if (BookDatabaseHelper.getInstance().getCache() != null && BookDatabaseHelper.getInstance().getCache().size() > 0) {

                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);

                    copyBooks(BookDatabaseHelper.getInstance().getCache());
                    msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }else{
                    try {
                        Thread.sleep(getSplashDelayMillis());
                        Message msg = new Message();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        initializeStuff.start();
    }


    /**
     * Source path of the book entry being moved; copyBookFile applies its skip rules only to items
     * whose parent equals it.
     */
    String bookMainPath = "";

    /**
     * Directories named recordings or files directly under bookMainPath are skipped; any other
     * directory is copied recursively.
     */
    public void copyBookFile(File src, File dst, String bookID) throws IOException {
        Log.d("", "book name "+src.getName());
        Log.d("", "book parent "+src.getParent());
        Log.d("", "book mainPath "+bookMainPath);
        Log.d("", "book source "+src.isDirectory());

        if (src.isDirectory()){
            if ((src.getName().equalsIgnoreCase("recordings") ||
                    src.getName().equalsIgnoreCase("files")) &&
                    src.getParent().equals(bookMainPath)){

                Log.d("", "source skip");

            }else{

                Log.d("", "source copy");
                copyDirectory(src, dst, bookID);
            }
        }else{
            // The extension keeps its dot, e.g. book.EPUB gives .EPUB; a name without a dot gives
            // an empty string.
            String extension = src.getName().lastIndexOf(".") >= 0
                    ? src.getName().substring(src.getName().lastIndexOf("."))
                    : "";
            Log.d("", "extension "+extension);

            String parent = src.getParent();

            // A PNG or JSON file is skipped only when it sits directly in bookMainPath; the same
            // file in a subfolder is moved.
            if (!(extension.equalsIgnoreCase(".png") ||
                    src.getName().equalsIgnoreCase("SaveSync.json") ||
                    src.getName().equalsIgnoreCase("BookDetail.json") ||
                    extension.equalsIgnoreCase(".json")) ||
                    !parent.equals(bookMainPath)){

                Log.d("", "source targetLocation "+dst.getAbsolutePath());

                // EPUB and database files take the book id as their name, e.g. id 42 with target
                // folder root/42 gives root/42/42.epub, and dst then points at that name for
                // copyFile.
                if (extension.equalsIgnoreCase(".epub") || extension.equalsIgnoreCase(".db")){
                    String path = dst.getParent()+File.separator+bookID+extension;
                    File tmp = new File(path);
                    dst.renameTo(tmp);
                    dst = tmp;
                }
                File targetFile = new File(dst.getAbsolutePath());
                // An existing target is left in place and its source is kept, so a rerun never
                // overwrites a file that was already moved.
                if (!targetFile.exists()){
                    copyFile(src, dst);
                }else{
                    Log.d("", "source ALREADY EXIST");
                }

            }else{
                Log.d("", "source skip PNG");
            }

        }
    }

    /**
     * For each book id, each comma-separated source path under the storage root is moved into
     * storageRoot/id, e.g. entry 42 mapped to a,b moves root/a and then root/b into root/42.
     */
    public void copyBooks(HashMap<String, String> map){
        StorageLocations storageLocations = new StorageLocations();

        if (map != null && map.size() > 0){
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()){
                // Reset for each book and set before each copy, so the skip rules always refer to
                // the current source path.
                bookMainPath = "";

                Map.Entry<String, String> pair = (Map.Entry<String, String>)it.next();

                String[] pathEntry = pair.getValue().split(",");

                for (int i = 0; i < pathEntry.length; i++){

                    String targetLocation = storageLocations.getStorageRoot()+File.separator+pair.getKey().toString();
                    String sourcePath = storageLocations.getStorageRoot()+File.separator+pathEntry[i];
                    File srcFile = new File(sourcePath);
                    File targetFile = new File(targetLocation);
                    // A missing source path is logged and skipped; an IOException on one path is
                    // logged and the loop moves on to the next.
                    if (srcFile.exists()){
                        try {
                            bookMainPath = sourcePath;
                            copyBookFile(srcFile, targetFile, pair.getKey().toString());

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        Log.d("", "Book id folder not exist "+sourcePath);
                    }
                }
            }
        }
    }




    /**
     * Returns true only when a version code was saved earlier and is lower than the installed one,
     * storing the new code at that point. A missing value, read as 0, or any exception gives
     * false, and this method never creates the entry.
     */
    public static boolean checkAppUpgrade(Context context){


        try {
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            int old_code = preferences.getInt("appVersion", 0);

            if (old_code == 0){
                return false;
            }else {

                int new_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (old_code < new_code) {
                    Activity act = (Activity)context;
                    prefsEditor.putInt("appVersion", new_code);
                    prefsEditor.commit();
                    return true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Runs only when the showVersion resource flag is set. The text is the APP_VERSION string plus
     * a fixed suffix, followed by a debug marker or the SPLASH_WITH_OPEN_DB string, and any
     * resource failure is only logged.
     */
    private void showVersionToast(){

        if (getResources().getBoolean(R.bool.showVersion)){

            try{
                String openReviewDB = this.getResources().getString(R.string.SPLASH_WITH_OPEN_DB);
                String REVIEW_DB_VERSION = this.getResources().getString(R.string.APP_VERSION) + "1.0.297.1";
                if (FeatureFlags.debugEnabled){
                    REVIEW_DB_VERSION = REVIEW_DB_VERSION + " | 21";
                }else{
                    REVIEW_DB_VERSION = REVIEW_DB_VERSION + openReviewDB;
                }
                AppUtils.showSnackbar(this, REVIEW_DB_VERSION, Toast.LENGTH_SHORT);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

    }


    /**
     * Expects an ApplicationMediator and points it at this activity; any other Mediator type
     * throws ClassCastException.
     */
    @Override
    public void onItem(Mediator mediator) {
        bookController = (ApplicationMediator)mediator;
        bookController.setActivity(this);
    }
}
