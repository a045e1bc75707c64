package de.tellalin.TellaLin_android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.tellalin.TellaLin_android.ContextHelper;
import de.tellalin.TellaLin_android.SelectionSettings;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.UserSettings;
import de.tellalin.TellaLin_android.session.LoginRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class AppUtils {

    public static void hideKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }
    
    public static void simulateTouch(Context context, View v, float x, float y)
    {
        long touchTime = SystemClock.uptimeMillis();
        long releaseTime = SystemClock.uptimeMillis();
        
        int Orientation = context.getResources().getConfiguration().orientation;
        
        MotionEvent eventTouch = MotionEvent.obtain(touchTime, releaseTime, 
            MotionEvent.ACTION_DOWN, x, y, 1);
        
        // Release the touch
        MotionEvent eventRelease = MotionEvent.obtain(SystemClock.uptimeMillis(), 
            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, x, y, 1);
        
        // Dispatch the events to the view
        v.dispatchTouchEvent(eventTouch);
        v.dispatchTouchEvent(eventRelease);

        eventTouch.recycle();
        eventRelease.recycle();
    }

    public static boolean cleanupDemoFiles(Context mContext)
    {
        if(mContext == null) return true;

        File file = new File(GlobalData.getDemoDatabasePath(mContext));

        if(file.exists() == false ) return true; //return true if no demo database exists

        //Task 1------- Delete old database file(Demo) if it exists
        file.delete(); //Delete file

        if(file.exists()) return false; //Abort if file is not deleted
        //-----------------------------------------------


        //Task 2-------- Delete Album Files starting with 'DaA20_demo-653-4ad7-4f6c-87b6-b900fd044eea'
        String storagePath = GlobalData.getStorageDir(mContext);
        File storageFolder = new File(storagePath);
        File[] listOfFilesToDelete = storageFolder.listFiles();

        for(int i=listOfFilesToDelete.length-1; i >=0; i--)
        {
            String fileNameToCheck = listOfFilesToDelete[i].getName();

            if(fileNameToCheck.startsWith("DaA20_demo-653-4ad7-4f6c-87b6-b900fd044eea"))
            {
                listOfFilesToDelete[i].delete();
            }
        }

        return true;
    }

    public static boolean copyDatabaseFromAssets(Context mContext, LoginRepository mLoginRepository) throws IOException
    {
        GlobalData.clearUserId();
        GlobalData.resetPremiumState();
        final String DEMO_DATABASE_NAME = GlobalData.getDemoDatabasePath(mContext);
        String DATABASE_NAME = GlobalData.getDatabasePath(mContext);

        String userEmail = mLoginRepository.getEmail(mContext);

        //Check if demo login is active
        File demoDatabase = new File(DEMO_DATABASE_NAME);
        //------------------------------

        if(userEmail.equals("demo-653-4ad7-4f6c-87b6-b900fd044eea"))
        {
            if (demoDatabase.exists())
            {
                return true;
            }
        }
        else
        {
            File db = new File(DATABASE_NAME);

            if (db.exists())
            {
                if (demoDatabase.getName().equals(db.getName()) == false) //return if database exists and is not demo database
                {
                    return true;
                }
            }
        }

        File databaseFolder = new File(GlobalData.getStorageDir(mContext));

        if(databaseFolder.exists() == false) return false; //return false if databaseFolder does not exist

        //Check if database already exists
        File dbFile = new File(DATABASE_NAME);
        if (dbFile.exists())
        {
            return true; // Cool - everythings fine! running
        }

        // if the dbFile does not exists lets open the file in assets and copy it!
        InputStream is = null;
        OutputStream os = null;

        try
        {
            try
            {
                DataAdapter.close(); //make sure database is closed
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            try
            {
                is = mContext.getResources().getAssets().open("Data_Android_20.db");
            }
            catch (FileNotFoundException fnfe)
            {
                return true; // no template shipped: SqlCipherHelper creates the schema on first open
            }

            // remove old outdated database but keep album files!
            dbFile.delete();

            // create a new db
            dbFile.createNewFile();

            // open output stream
            os = new FileOutputStream(dbFile);

            // temp memory for copy the streams
            byte[] bytes = new byte[1024];
            int read;
            // copy data
            while ((read = is.read(bytes)) > 0)
            {
                os.write(bytes, 0, read);
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            dbFile.delete(); // do not keep an incomplete database
            return false;
        }
        finally
        {
            if (is != null)
                is.close();
            if (os != null) os.close();
        }
        return true;
    }

    public static int removeUnlistedMediaFiles(Context mContext, List<String> listFileNames)
    {
        File folder = new File(GlobalData.getMediaPath(mContext));

        if(folder.exists() == false) return 0; //folder does not exist

        File[] mediaFiles = folder.listFiles();

        if(mediaFiles.length == 0) return 0; //folder is empty, nothing to do

        //Delete files NOT in listFileNames and not deleted
        int deleted = 0;
        int undeleted = 0;

        for(int x = 0; x < mediaFiles.length; x++)
        {
            if(listFileNames.contains(mediaFiles[x].getName().trim()) == true)
            {
                undeleted++;
            }
            else
            {
                if(mediaFiles[x].delete())
                {
                    deleted++;
                }
            }
        }

        return deleted;
    }

    public static int removeMediaFiles(Context mContext, List<String> listFileNames)
    {
        final int num = listFileNames.size();

        if(num == 0) return 0;

        File folder = new File(GlobalData.getMediaPath(mContext));

        if(folder.exists() == false) return 0; //folder does not exist

        String folderPath = folder.getAbsolutePath();

        if(!folderPath.endsWith("/")) folderPath += "/";

        int deleted = 0;
        try
        {
            for(String fileName : listFileNames)
            {
                File mediaFile = new File(folderPath + fileName);

                if(!isInFolder(folder, mediaFile)) continue;

                if(mediaFile.exists())
                {
                    if(mediaFile.delete()) deleted++;
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.logError("removeMediaFiles", e);
        }

        return deleted;
    }

    public static boolean isDatabaseUpToDate(DataAdapter mDatabase)
    {
        try
        {
            int currentVersion = mDatabase.getVersion();
            if(currentVersion < 5)
            {
                return mDatabase.upgradeVersion(currentVersion);
            }
        }
        catch (Exception e)
        {
            AppLogger.logErrorWithTag("CheckDatabaseVersion", "", e);
            return false;
        }
        return true;
    }

    public static int saveMediaFile(Context mContext, byte base64[], String fileName) throws IOException
    {
        FileOutputStream fos = null;

        if(base64 == null) return 0;

        File folder = new File(GlobalData.getMediaPath(mContext));

        if(folder.exists() == false)
        {
            folder.mkdir(); //Create folder if it does not exist
        }

        if(folder.exists() == false) return 0; //folder does not exist!!

        String folderPath = folder.getAbsolutePath();

        if(!folderPath.endsWith("/")) folderPath += "/";

        folderPath += fileName;

        File mediaFile = new File(folderPath);

        if(!isInFolder(folder, mediaFile)) return 0;

        if(mediaFile.exists() == true) return 1;

        try
        {
            fos = new FileOutputStream(folderPath);
            fos.write(base64);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            AppLogger.logError("saveMediaFile", ioe);
            mediaFile.delete(); // do not keep an incomplete file
        }
        catch (Exception e)
        {
            AppLogger.logError("saveMediaFile", e);
        }
        finally
        {
            if (fos != null) fos.close();
        }

        mediaFile = new File(folderPath);

        if(mediaFile.exists() == true) return 1;
        else return 0;
    }

    private static boolean isInFolder(File folder, File file)
    {
        try
        {
            String base = folder.getCanonicalPath();
            if(!base.endsWith(File.separator)) base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static boolean hasCameraPermission(Activity activity)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity)
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    public static boolean hasStoragePermission(Activity activity)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity)
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, GlobalData.storagePermissions, 1);
        }
    }

    public static boolean databaseExists(Context mContext)
    {
        String DATABASE_NAME = "";

        try {
            DATABASE_NAME = GlobalData.getDatabasePath(mContext);
            File db = new File(DATABASE_NAME);

            if (db.exists()) {
                return true;
            }
        } catch (Exception e)
        {
            return false;
        }
        return false;
    }


    // an HTML tag such as <b>, </p> or <br/>
    private static final Pattern HTML_TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>");

    // new unique id of 32 hex characters (the models reject shorter ids)
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateOsId() {
        return UUID.randomUUID().toString();
    }

    // now, in seconds (all stored times are seconds)
    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    // today 00:00:00 local time, in seconds
    public static long getTodayStart() {
        return startOfDay(0);
    }

    // start of the day that lies the given number of days after today, in seconds
    public static long nextDate(int days) {
        return startOfDay(days);
    }

    private static long startOfDay(int days) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTimeInMillis() / 1000L;
    }

    // now, in milliseconds
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    // both in milliseconds, as currentTimeMillis
    public static long addDays(long timeMillis, int days) {
        return timeMillis + days * 86400000L;
    }

    // both in seconds
    public static long addToTimestamp(long timestamp, int seconds) {
        return timestamp + seconds;
    }

    // a time in seconds as dd.MM.yyyy
    public static String formatDate(long time) {
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(time * 1000L));
    }

    // appended to the name of a rotated log file
    public static String getTimestampSuffix() {
        return new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * The one file where the screens keep "selectionobject", their list positions and the user
     * values handed to the lessons.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("ms6-selection", Context.MODE_PRIVATE);
    }

    // the stored selection, or the given one when none is stored
    public static SelectionSettings loadSelection(Context context, SelectionSettings selection) {
        SharedPreferences prefs = getPreferences(context);
        if (!prefs.contains("selectionobject"))
            return selection;
        return GlobalData.loadSelection(prefs);
    }

    public static boolean saveSelection(Context context, SelectionSettings selection) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        return GlobalData.saveSelection(editor, selection) && editor.commit();
    }

    // the user's level spans (days) become the schedule of the lessons
    public static void applyUserSettings(Context context, UserSettings user) {
        SelectionSettings selection = loadSelection(context, new SelectionSettings());
        selection.levelA = user.SpanLevel1;
        selection.levelB = user.SpanLevel2;
        selection.levelC = user.SpanLevel3;
        selection.levelD = user.SpanLevel4;
        selection.levelE = user.SpanLevel5;
        selection.levelF = user.SpanLevel6;
        saveSelection(context, selection);
    }

    // creates the media and log folders inside the storage folder
    public static void initStorage(Context context, boolean create, boolean internalStorage) {
        GlobalData.useInternalStorage = internalStorage;
        if (create) {
            // the media folder is made where media is saved: DemoMigrator moves the demo's in only while it is missing
            new File(GlobalData.getLogFilePath(context)).mkdirs();
        }
    }

    public static boolean isHtml(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    // text zoom in percent to a text size in sp (100 % = 16 sp)
    public static int zoomToTextSize(int zoom) {
        return Math.round(16 * zoom / 100f);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // the name stored with the last login
    public static String getUserName(Context context) {
        return AppPrefs.getInstance(context).getEmail();
    }

    // true when the key equals the value already stored
    public static boolean isUnchangedKey(Context context, String key) {
        String stored = AppPrefs.getInstance(context).getRegId();
        return stored.length() > 0 && stored.equals(key);
    }

    public static int getVersionCode() {
        try {
            Context context = ContextHelper.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    // upper bound of a product count reported by the server
    public static long getMaxProductCount() {
        return 1000;
    }

    /**
     * The server's base URL, ending in "/": the one named by the system property "server_url"
     * when it is set (runs and tests point it at this machine), else the one handed in.
     */
    public static String resolveBaseUrl(Context context, String baseUrl) {
        String url = System.getProperty("server_url", "");
        if (url.length() == 0)
            url = baseUrl;
        if (url != null && !url.endsWith("/"))
            url += "/";
        return url;
    }
}
