/*
 * Writes plain-text log files into the app's log directory, one current file per prefix, named
 * prefix plus ".log". Error, warning, info, sync and connection calls each start a new thread.
 * While holding the class lock, that thread first rotates the prefix's file and then appends a
 * timestamped report with tag, message, stack trace and device details. Status lines are appended
 * at once on the calling thread, without the lock or rotation. Rotation renames a file past the
 * size limit with a timestamp suffix and trims old copies, and write failures are swallowed after
 * their trace is printed.
 */
package de.tellalin.TellaLin_android.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import de.tellalin.TellaLin_android.ContextHelper;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class AppLogger
{
  private static String logSuffix = ".log";
  public static String errorPrefix = "Error_";
  public static String syncPrefix = "Sync_";
  public static String connectionPrefix = "Con_";
  public static String statusPrefix = "Status_";

  public static String tempUserDir = "temp_user_dir";


  /**
   * Size in bytes past which rotateLogFile renames the current file.
   */
  private static int maxFileSize = 1000000;

  
  public static void initialize(Context context)
  {
  }
  
  
  public static void logConnectionError(final String title, final String message, final Exception e)
  {
	  writeLogAsync(e, title, message, connectionPrefix, "");
  }

  public static void logSyncError(final String title, final String message, final Exception e)
  {
	  writeLogAsync(e, title, message, syncPrefix, "");
  }

  public static void logStatus(String statusMessage)
  {
  	writeLogEntry(statusPrefix, statusMessage);
  }

  public static void logErrorMessage(String title, String message, final Exception e)
  {
	  writeLogAsync(e, title, message, errorPrefix, "");
  }

  public static void logInfo(String title, String message)
  {
    // Info entries go into the error file, told apart only by their header tag.
    writeLogAsync(null, title, message, errorPrefix, "[INFORMATION]");
  }

  public static void logWarning(String title, String message, final Exception e)
  {
    writeLogAsync(e, title, message, errorPrefix, "[WARNING]");
  }

  
  public static void logErrorWithTag(String title, String errorMessage, Exception e)
  {
	  logErrorMessage(title, errorMessage, e);
  }

  private static void writeLogEntry(String prefix, String errorMessage)
  {
  	String logDir = GlobalData.getLogFilePath(getAppContext());
  	String filename=prefix + logSuffix;
  	// Runs on the caller's thread without the class lock, and the status file is never passed to
  	// rotateLogFile.
  	appendLog(logDir, filename, errorMessage);
  }
  
  private static void writeLogAsync(final Exception e, final String title, final String message, final String prefix, final String suffix)
  {
	  // Each call gets its own thread, so entries from separate calls may land in any order; the
	  // lock only keeps one rotate-and-write pair whole.
	  Thread t = new Thread(new Runnable(){
          public void run(){
        	  String logDir = GlobalData.getLogFilePath(getAppContext());
        	  String filename = prefix + logSuffix;
        	  String trace = stackTraceToString(e);
        	  // Rotation runs before the write under the same lock, so the new entry lands in the
        	  // fresh file and no other async writer renames it midway.
        	  synchronized (AppLogger.class)
        	  {
        	    rotateLogFile(logDir, prefix, false);
        	    writeCrashReport(logDir, filename, trace, title, message, suffix);
        	  }
          }
	  });
	  t.start();
  }
  
  public static void logError(String msg, Exception e)
  {
    logErrorMessage(msg, "", e);
  }
  
  public static void rotateLogFile(String filesPath, String filename, boolean forceBackup)
  {
    try
    {
      // The filename argument is a prefix; the current file is that prefix plus ".log".
      File logFile = new File(filesPath + File.separator + filename + logSuffix);
      if(!logFile.exists())
      {
        return;
      }

      if((logFile.length() > maxFileSize) || forceBackup)
      {
        // Error_.log becomes Error_ plus the timestamp suffix plus .log, and the next write
        // creates a new Error_.log.
        String newFilename = filename + AppUtils.getTimestampSuffix() + logSuffix;
        logFile.renameTo(new File(filesPath + File.separator + newFilename));
        if(forceBackup)
        {
          return;
        }
        
        //once there are more than 10, keep only the 5 newest files with this prefix
        AppLogger.trimOldLogs(filesPath, filename);
      }
    }
    catch(Exception e)
    {
    	//errors while rotating are ignored
    }
  }
  
  private static void writeCrashReport(String logDir, String filename ,String trace, String title, String message, String suffix)
  {
	  // An empty path, or one that is not an existing directory, falls back to getLogDirectory,
	  // which creates the directories.
	  if(TextUtils.isEmpty(logDir))
	  {
		  logDir = getLogDirectory();
	  }

	  File f = new File(logDir);
	  if (!f.exists() || !f.isDirectory())
	  {
		  logDir = getLogDirectory();
	  }
	  
	  try
	  {
		  Calendar calendar = Calendar.getInstance();
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  String msg = sdf.format(calendar.getTime()) + " ";
		  // An empty suffix marks the entry [ERROR]; logInfo and logWarning pass their own tags.
		  if (suffix.length() == 0) suffix = "[ERROR]";
		  msg = msg + suffix;
		  msg = msg + System.lineSeparator();
		  
		  msg = msg + "TAG: " + title + System.lineSeparator();
		  // Header lines end with the system separator, the rest with CR LF.
		  msg = msg + "INFO: " + message + "\r\n";
		  msg = msg + trace+ "\r\n";
		  msg = msg + getDeviceReport(getAppContext()) + "\r\n";
		  msg = msg + "#####################################################################\r\n";

		  // Opens in append mode and closes in finally even if the write fails; any failure is
		  // only printed to standard error.
		  BufferedWriter bw = new BufferedWriter(new FileWriter(logDir + File.separator + filename, true));
		  try
		  {
			  bw.write(msg);
			  bw.flush();
		  }
		  finally
		  {
			  bw.close();
		  }
		  
		  String sss = "crash report saved in : " + logDir;
	  }
	  catch(Exception ex)
	  {
          ex.printStackTrace();
      }
  }
  
  private static void appendLog(String filePath, String filename, String message)
  {
	  if(TextUtils.isEmpty(filePath))
	  {
		  filePath = getLogDirectory();
	  }

	  File f = new File(filePath);
	  if (!f.exists() || !f.isDirectory())
	  {
		  filePath = getLogDirectory();
	  }


	  try
	  {
	      Calendar calendar = Calendar.getInstance();
	      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	      String msg = message;
	      // Each status line gets a local-time timestamp in front and CR LF at the end.
	      msg = sdf.format(calendar.getTime()) + " " + msg;
	      msg = msg + "\r\n";
	      BufferedWriter bw = new BufferedWriter(new FileWriter(filePath + File.separator + filename, true));
	      try
	      {
	          bw.write(msg);
	          bw.flush();
	      }
	      finally
	      {
	          bw.close();
	      }
	  }
	  catch (Exception ex)
	  {
          ex.printStackTrace();
      }
  }

  private static String getLauncherPackage(Context context)
  {
      String packageName = "";
      PackageManager pm = context.getPackageManager();
      // Asks the package manager which activity answers the home intent, which gives the default
      // launcher's package. It returns an empty string when none resolves or the lookup throws.
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      try
      {
          ResolveInfo resolvedInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

          if (resolvedInfo != null && resolvedInfo.activityInfo != null)
          {
              packageName = resolvedInfo.activityInfo.packageName;
          }
      }
      catch (Exception e)
      {

      }

      return packageName;
  }

  private static String getDeviceReport(Context context)
  {
      String report = "Device Information\r\n";
      report += "DEVICE.ID : " + getDeviceId(context) + "\r\n";
      report += "APP.VERSION : " + GlobalData.getVersion() + "\r\n";
      report += "LAUNCHER.APP : " + getLauncherPackage(context) + "\r\n";
      report += "TIMEZONE : " + getTimeZoneId() + "\r\n";

      report += "VERSION.RELEASE : " + Build.VERSION.RELEASE + "\r\n";
      report += "VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL + "\r\n";
      report += "VERSION.SDK.NUMBER : " + Build.VERSION.SDK_INT + "\r\n";
      report += "BOARD : " + Build.BOARD + "\r\n";
      report += "BOOTLOADER : " + Build.BOOTLOADER + "\r\n";
      report += "BRAND : " + Build.BRAND + "\r\n";
      report += "DISPLAY : " + Build.DISPLAY + "\r\n";
      report += "FINGERPRINT : " + Build.FINGERPRINT + "\r\n";
      report += "HARDWARE : " + Build.HARDWARE + "\r\n";
      report += "HOST : " + Build.HOST + "\r\n";
      report += "ID : " + Build.ID + "\r\n";
      report += "MANUFACTURER : " + Build.MANUFACTURER + "\r\n";
      report += "MODEL : " + Build.MODEL + "\r\n";
      report += "PRODUCT : " + Build.PRODUCT + "\r\n";
      // The serial line is written with no value.
      report += "SERIAL : " + "\r\n";
      report += "TAGS : " + Build.TAGS + "\r\n";
      report += "TIME : " + Build.TIME + "\r\n";
      report += "TYPE : " + Build.TYPE + "\r\n";
      report += "UNKNOWN : " + Build.UNKNOWN + "\r\n";
      report += "USER : " + Build.USER;

      return report;
  }

  private static String getDeviceId(Context context)
  {
      String androidId = getAndroidId(context);
      String deviceId = androidId;
      // When no usable Android ID exists, a new random UUID is made on each call, so reports from
      // one device then carry different IDs.
      if (deviceId == null) deviceId = UUID.randomUUID().toString();
      return deviceId;
  }


  private static String getAndroidId(Context context)
  {
      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      // The one listed value is treated like a missing ID, as is null.
      if (androidId == null || androidId.toLowerCase().equals("9774d56d682e549c")) return null;
      return androidId;
  }

  private static Context getAppContext()
  {
  	Context appContext = ContextHelper.getAppContext();
  	return appContext;
  }

  public static String getDeviceInfo(Context context)
  {
    String deviceInfo="DEVICE.ID : " + getDeviceId(context) + "\r\n";
    deviceInfo = deviceInfo + "MANUFACTURER : " + Build.MANUFACTURER + "\r\n";
    deviceInfo = deviceInfo + "MODEL : " + Build.MODEL + "\r\n";
    deviceInfo = deviceInfo + "VERSION.SDK.NUMBER : " + Build.VERSION.SDK_INT + "\r\n";
    deviceInfo = deviceInfo + "VERSION.RELEASE : " + Build.VERSION.RELEASE + "\r\n";
    // A shorter public summary than getDeviceReport, using the same ID logic.
    deviceInfo = deviceInfo + "APP.VERSION : " + GlobalData.getVersion();
    return deviceInfo;
  }

  private static String getTimeZoneId()
  {
      TimeZone tz = TimeZone.getDefault();
      return tz.getID();
  }


  public static void trimOldLogs(String filesPath, final String filenameStart)
  {
    File directory = new File(filesPath);
    if (!directory.isDirectory())
    {
      return;
    }
    File[] files = directory.listFiles(new FileFilter()
    {
      @Override
      public boolean accept(File f)
      {
        // Matching is by name start only, so an existing current prefix.log file counts along with
        // its rotated copies.
        return f.getName().startsWith(filenameStart);
      }
    });

    // Up to 10 matching files are left alone; past that, all but 5 go, so 12 files lead to 7
    // deletions.
    if (files.length > 10)
    {
      int filesToDelete = files.length - 5;
      for(int y=1; y<=filesToDelete; y++)
      {

        // The directory is listed again each round so that files deleted in earlier rounds are not
        // picked again.
        File[] files2 = directory.listFiles(new FileFilter()
        {
          @Override
          public boolean accept(File f)
          {
            return f.getName().startsWith(filenameStart);
          }
        });

        // Finds the file with the smallest lastModified time; on a tie, the earliest in listing
        // order stays chosen.
        long mod = files2[0].lastModified();
        int oldest = 0;
        for (int i = 1; i < files2.length; i++)
        {
          String testModified = String.valueOf(files2[i].lastModified());
          if (files2[i].lastModified() < mod)
          {
            mod = files2[i].lastModified();
            oldest = i;
          }
        }

        if (oldest >= 0)
        {
					files2[oldest].delete();
        }
      }
    }
  }

  public static void deleteLogsWithPrefix(String filesPath, final String prefix)
  {
    File directory = new File(filesPath);
    if (!directory.isDirectory())
    {
      return;
    }
    // Removes every file whose name starts with the prefix, the current log file included; delete
    // results are ignored.
    File[] logFiles = directory.listFiles(new FileFilter()
    {
      @Override
      public boolean accept(File f)
      {
        return f.getName().startsWith(prefix);
      }
    });

    if (logFiles.length == 0)
    {
      return;
    }
    else
    {
      long i = 0;
      for (i = 0; i < logFiles.length; i++)
      {
        logFiles[(int) i].delete();
      }
    }
  }

  private static String getLogDirectory()
  {
    // mkdirs returns false when the directory already exists; the path is returned either way.
    String logDir = GlobalData.getLogFilePath(getAppContext());
    File f = new File(logDir);
    f.mkdirs();
    return logDir;
  }

	private static String stackTraceToString(Throwable throwable)
	{
		// A null throwable, as logInfo passes, gives an empty trace line.
		if(throwable == null) return "";

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		String ret = sw.toString();
		pw.close();
		return ret;
	}
}
