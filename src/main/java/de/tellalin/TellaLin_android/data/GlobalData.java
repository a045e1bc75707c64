/*
 * Static helpers shared across the app: storage paths built from the user id, installation and
 * device identifiers kept both in files under the external files dir and in preferences, a cached
 * premium flag, URL-safe Base64 serialization of SelectionSettings into SharedPreferences, and
 * calendar helpers for week and month boundaries. The static caches osIdCache, userIdCache and
 * premiumLevel are filled on first use; clearUserId and resetPremiumState empty the latter two so
 * the next call reads again. Database, media and log paths all depend on getUserId, which falls
 * back to a fixed name when no id of at least 32 characters is stored.
 */
package de.tellalin.TellaLin_android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import de.tellalin.TellaLin_android.SelectionSettings;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public final class GlobalData {
	/**
	 * Chooses in getStorageDir between the app-private directory and a folder under the external
	 * files directory.
	 */
	public static boolean useInternalStorage = true;
	/**
	 * 0 means not read yet; readPremiumLevel yields 1 or 2, and isPremium counts only 2 as
	 * premium.
	 */
	private static byte premiumLevel = 0;

	public static String[] storagePermissions = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };

	/**
	 * Empty until getOsId has produced a value; once set, getOsId returns it without touching the
	 * file or preferences again.
	 */
	private static String osIdCache = "";
	private static String userIdCache = "";
	
	public static int getSdkVersion() {
		try {
			return Build.VERSION.SDK_INT;
		} catch (NumberFormatException ex) {
			return 7;
		}
	}
	
	/**
	 * Never returns null. A missing preference gives "", which deserialize turns into null, and a
	 * wrong stored type fails the cast; both cases end in a fresh SelectionSettings.
	 */
	public static SelectionSettings loadSelection(SharedPreferences prefs) {
    	
        SelectionSettings c = null;
        try {			
            String sObjContet = prefs.getString("selectionobject", "");
            c = (SelectionSettings) deserialize(sObjContet);			
        } catch (Exception e) {
            AppLogger.logErrorWithTag("", "getObjectFromPrefference", e);
        }
        
        if (c == null)
            c = new SelectionSettings();

        return c;
    }
    
    
    /**
     * Resolves the id from three sources in order: the os.dat file, the customer id in AppPrefs,
     * then a newly generated id. A file value of two characters or fewer, other than the
     * read-error marker "nr", counts as new and is written back to the file. For example, with the
     * file missing and a stored customer id, the file read gives "", the customer id is taken, and
     * os.dat is rewritten with it. With neither present, a generated id is saved to both the file
     * and the preferences.
     */
    public static String getOsId(Context context) {
    	
    	if(osIdCache.length() == 0) {
    		boolean osIdIsNew = false;
    		try {    			
    			osIdCache = readFileLine(context, "os.dat");
    			
    			if(osIdCache.length() > 2 || osIdCache.compareTo("nr") == 0) 
    				osIdIsNew = false;
    			
    			else
    				osIdIsNew = true;
    			    		
    			if(osIdCache.length() == 0) {
    				osIdCache = AppPrefs.getInstance(context).getCustomerId();			
    			}
    			
    			if(osIdCache == null || osIdCache.length() == 0) {			
    				osIdCache = AppUtils.generateOsId();
    				writeFileLine(context, osIdCache, "os.dat");	
    				AppPrefs.getInstance(context).setCustomerId(osIdCache);			
    			}

    			else if (osIdIsNew) {
    				writeFileLine(context, osIdCache, "os.dat");	
    			}
    		}
    		catch(Exception ex) {
    			AppLogger.logError("GlobalData", ex);
    		}
    	}
    	
		return osIdCache;
	}
    
    /**
     * Returns "" when the file does not exist, "nr" when reading fails, and otherwise the trimmed
     * first line, which is "" for an empty file. Callers treat values of two characters or fewer
     * as absent.
     */
    private static String readFileLine(Context context, String sFileName) {

		File dir = new File(getExternalDir(context));
		File file = new File(dir, sFileName);

		if (!file.exists())
			return "";

		BufferedReader buf = null;
		String downloadUid = "";

		try {
			buf = new BufferedReader(new FileReader(file));
			String line = buf.readLine();
			downloadUid = line == null ? "" : line.trim();			
			buf.close();
			
			
		} catch (IOException exIO) {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException exClose) {
				}
			}
			return "nr";
		}

		return downloadUid.trim();

	}
    
    
 // Object zu String umwandeln
    public static String serialize(Serializable object) {            
 
        // Java-serializes the object and then wraps the bytes in URL-safe Base64. Returns null
        // when writing fails, for example when the object graph holds a field that is not
        // Serializable, since that raises an IOException.
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        ObjectOutputStream objStream;
		try {
			byte[] bytes = null;
			objStream = new ObjectOutputStream(bStream);
			objStream.writeObject(object);
			bytes = bStream.toByteArray();
			bStream.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Base64OutputStream b64os = new Base64OutputStream(baos, Base64.URL_SAFE);
            b64os.write(bytes);
            b64os.close();
            baos.close();
            
            // Base64 output is ASCII, so building the String with the default charset keeps the
            // text unchanged for deserialize.
            String sObjHashContet = new String(baos.toByteArray());
            return sObjHashContet;
		} catch (IOException e) {
			AppLogger.logErrorWithTag("GlobalData", "objectToString", e);
		}
		return null;
    }
    
    // String in Object umwandeln
    public static Object deserialize(String s) {
        // Reverses serialize by decoding URL-safe Base64 and reading one object. A null or empty
        // input, or any failure including an unknown class, gives null.
        byte[] bytes;
        ObjectInputStream in = null;
        if (s != null && s.length() != 0) 
        	try {                
                bytes = s.getBytes();
                if (bytes != null) {
                     ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                     Base64InputStream b64is = new Base64InputStream(bais, Base64.URL_SAFE);
                     in = new ObjectInputStream(b64is);
                     return in.readObject();
                }
                else
                	AppLogger.logInfo("GlobalData", "Error in String-Object");

        } catch (Exception e) {
      	 AppLogger.logErrorWithTag("GlobalData", "stringToObject", e);
        }
        
        return null;
    }
    
    /**
     * Only puts the value into the editor; the caller has to commit or apply it for the selection
     * to persist.
     */
    public static boolean saveSelection(SharedPreferences.Editor editor, SelectionSettings selectionSettings) {
		try {
			String sSerializedSelection = serialize(selectionSettings);
			editor.putString("selectionobject", sSerializedSelection);
			return true;
		} catch (Exception e) {
			AppLogger.logErrorWithTag("", "putObjectToPrefference", e);
			return false;
		}
	} 
    
    /**
     * Upper-cases only the first character, so "maker" becomes "Maker" and a string that already
     * starts upper-case is returned as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        } 
    }
    
    public static Date getMonthStart(int nOffset) {
		// Aktuelles Datum und Uhrzeit in das aktuell zu konfigurierende Datum Ã¼bernehmen.  
	     Calendar currentCalendarDate = Calendar.getInstance();   
	     // Monatsoffsets addieren   
	     currentCalendarDate.add(Calendar.MONTH,nOffset);   
	     // Ersten Tag des entsprechenden Monats ermitteln   
	     int nTotalDays = currentCalendarDate.getActualMinimum(Calendar.DATE); //1   
	     // Tag des Monats entsprechend auf den ersten Tag des ermittelten Monats konfigurieren   
	     currentCalendarDate.set(Calendar.DATE, nTotalDays);
	     // Example: an offset of -1 during March gives 1 February at 00:00:01. Milliseconds are
	     // not reset, so they keep the value of the current time.
	     currentCalendarDate.set(Calendar.HOUR_OF_DAY, 0);
	     currentCalendarDate.set(Calendar.MINUTE,0);
	     currentCalendarDate.set(Calendar.SECOND,1);
	     // Ergebnis ausgeben   
	     return currentCalendarDate.getTime();
	}
    
    /**
	 * Addiere Tage zu einem
	 * Date-Object
	 */
	public static Date addDays(Date date, int days) {
	    // Adding on DAY_OF_YEAR carries across year ends, so 31 December plus 1 gives 1 January of
	    // the next year.
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DAY_OF_YEAR, days);    
	    return cal.getTime();
	}

	
    /**
     * Overwrites the whole file with the content and a line break; readFileLine trims, so the line
     * break is dropped on reading. Any exception gives false.
     */
    private static boolean writeFileLine(Context context, String sContent, String sFileName) {

		File dir = new File(getExternalDir(context));
		File file = new File(dir, sFileName);
		FileOutputStream fos;
		
		try {
		   fos = new FileOutputStream(file);
		   PrintWriter pw = new PrintWriter (fos);
		   pw.println(sContent);
		   pw.flush();
		   pw.close();

		   fos.close();
		   return true;
		} catch (Exception exIO) {
		    return false;
		}			
	} 
    
    public static String getVersion() {
        String versionName = null;
        try {
        	versionName = "2.0.5.0";
        } catch (Exception e) {
            // fail silently
        }
        return "Version - (2) " + versionName;
    }
    
    /**
     * The user id replaces "###" in the file name, so an id "abc" gives <storage>/DaA20_abc.db.
     * Without a valid user id every caller gets the same fallback-named file.
     */
    public static String getDatabasePath(Context context) {

		return getStorageDir(context) + "/"
				+ "DaA20_###.db".replace("###", getUserId(context));
	}
    
    /**
	 * Addiere Monate zu einem
	 * Date-Object
	 */
	public static Date addMonths(Date date, int months) {
	    // Calendar clamps the day to the target month's length, so 31 January plus one month gives
	    // the last day of February.
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.MONTH, months);    
	    return cal.getTime();
	}
	 
	
	

	 /**
	  * Datum des ersten Tages der Woche. 
	  * Um den Offset kann die Woche zum 
	  * aktuellen Datum verschoben werden.
	  */
	 public static Date getWeekStart(int nOffset) {
		// Aktuelles Datum und Uhrzeit in das aktuell zu konfigurierende Datum Ã¼bernehmen.  
	     Calendar currentCalendarDate = Calendar.getInstance();   
	     // Wochenoffsets addieren   
	     currentCalendarDate.add(Calendar.WEEK_OF_YEAR,nOffset);   
	     
	     // Kleinsten Wochentag ermitteln   
	     int nTotalDays = currentCalendarDate.getActualMinimum(Calendar.DAY_OF_WEEK); //1   
	     // Woche entsprechend auf den ersten Wochentag konfigurieren   
	     currentCalendarDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
	     // After the day is set to Sunday of the calendar's current week, adding one day gives a
	     // Monday, whose time is then set to 00:00:01.
	     currentCalendarDate.add(Calendar.DAY_OF_YEAR, 1);
	     currentCalendarDate.set(Calendar.HOUR_OF_DAY, 0);
	     currentCalendarDate.set(Calendar.MINUTE,0);
	     currentCalendarDate.set(Calendar.SECOND,1);
	     // Ergebnis ausgeben   
	     return currentCalendarDate.getTime();
	 }
	 
	 /**
	  * When the model already starts with the manufacturer, only the model is shown, to avoid
	  * repeating the name. Manufacturer "maker" with model "Phone 2" gives "Maker Phone 2". Any
	  * exception gives "Android Device".
	  */
	 public static String getDeviceName() {
	        try {
	        	String manufacturer = Build.MANUFACTURER;
		        String model = Build.MODEL;
		        String devDisp = Build.DISPLAY;
		        if (model.startsWith(manufacturer)) {
		            return capitalize(model);
		        } else {
		            return capitalize(manufacturer) + " " + model;
		        }	        	
	        } catch(Exception ex) {
	        	AppLogger.logErrorWithTag("GlobalData", "getDeviceName", ex);
	        }
		        
		    
	        return "Android Device";
	        
	       
	    }
	 
	 
	 /**
	  * Mode 0 in getDir is the private mode, and Android creates that directory if needed. The
	  * external branch only builds a path and does not create the folder.
	  */
	 public static String getStorageDir(Context context) {
			if (useInternalStorage) {
				File dirApp = context.getDir("TellaLin_20", 0);
				String myPath = dirApp.getAbsolutePath();
				return myPath;
			} else {
				return context.getExternalFilesDir(null).getAbsolutePath() + "/"
						+ "TellaLin_20";
			}
		}
	 
	 /**
	  * Addiere Wochen zu einem
	  * Date-Object
	  */
	 public static Date addWeeks(Date date, int weeks) {
	     // Week offsets use WEEK_OF_YEAR, so 2 adds fourteen days and crosses year ends the same
	     // way.
	     Calendar cal = Calendar.getInstance();
	     cal.setTime(date);
	     cal.add(Calendar.WEEK_OF_YEAR, weeks);    
	     return cal.getTime();
	 }

	 /**
	  * Datum des letzten Tages im Monat. 
	  * Um den Offset kann der Monat zum 
	  * aktuellen Datum verschoben werden.
	  */
	 public static Date getMonthEnd(int nOffset) {
		// Aktuelles Datum und Uhrzeit in das aktuell zu konfigurierende Datum Ã¼bernehmen.  
	     Calendar currentCalendarDate = Calendar.getInstance();   
	     // Monatsoffsets addieren   
	     currentCalendarDate.add(Calendar.MONTH,nOffset);   
	     // Tag ist der letzte Tag des Monats ermitteln   
	     int nTotalDays = currentCalendarDate.getActualMaximum(Calendar.DATE);
	     
	     // getActualMaximum gives the month's real length, e.g. 29 for February in a leap year,
	     // and the time is then set to 23:59:59.
	     currentCalendarDate.set(Calendar.DATE, nTotalDays);
	     currentCalendarDate.set(Calendar.HOUR_OF_DAY, 23);
	     currentCalendarDate.set(Calendar.MINUTE,59);
	     currentCalendarDate.set(Calendar.SECOND,59);
	     // Ergebnis ausgeben   
	     return currentCalendarDate.getTime();
	 }
	 
	 /**
	  * Gives "Android - " followed by the release string of the device.
	  */
	 public static String getOsVersion() {
	        
	    
	        try {
	        	return "Android - " + Build.VERSION.RELEASE;
		    
	        } catch(NumberFormatException e) {
	        	return "Android - " + GlobalData.getSdkVersion();
	        }
	       
	    }
	 
	 /**
	  * Uses the same naming pattern as getDatabasePath, with the fixed demo identifier that
	  * DatabaseHelper checks for when deciding whether a database is the demo one.
	  */
	 public static String getDemoDatabasePath(Context context) {

			return getStorageDir(context) + "/"
					+ "DaA20_###.db".replace("###", "demo-653-4ad7-4f6c-87b6-b900fd044eea");
		}
	 
	 
	 /**
	  * Datum des letzten Tages der Woche. 
	  * Um den Offset kann die Woche zum 
	  * aktuellen Datum verschoben werden.
	  */
	 public static Date getWeekEnd(int nOffset) {
		// Aktuelles Datum und Uhrzeit in das aktuell zu konfigurierende Datum ï¿½bernehmen.  
	     Calendar currentCalendarDate = Calendar.getInstance();   
	     
	     // Wochenoffsets addieren   
	     currentCalendarDate.add(Calendar.WEEK_OF_YEAR,nOffset);   
	     
	     // Am aktuellen Offsetdatum ist der letzte Tag der Woche   
	     int nTotalDays = currentCalendarDate.getActualMaximum(Calendar.DAY_OF_WEEK);
	     // Wochenende entsprechend auf den letzten Wochentag konfigurieren
	     
	     currentCalendarDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
	     // Saturday of the current week plus one day gives a Sunday at 23:59:59, which closes the
	     // Monday-based range that getWeekStart opens for the same offset.
	     currentCalendarDate.add(Calendar.DAY_OF_YEAR, 1);
	     currentCalendarDate.set(Calendar.HOUR_OF_DAY, 23);
	     currentCalendarDate.set(Calendar.MINUTE,59);
	     currentCalendarDate.set(Calendar.SECOND,59);
	     
	     
	     // Ergebnis ausgeben   
	     return currentCalendarDate.getTime();
	 }
	 
	 /**
	  * The media folder for the demo data sits next to the demo database, under the same fixed
	  * identifier.
	  */
	 public static String getMediaDemoPath(Context context) {

			return getStorageDir(context) + "/"
					+ "Media_demo-653-4ad7-4f6c-87b6-b900fd044eea";
		}
	 
	 /**
	  * True only for the fully mounted state; read-only media give false.
	  */
	 public static boolean isExternalStorageMounted() {
	        return  Environment.getExternalStorageState().equals(
	                        Environment.MEDIA_MOUNTED) ? true : false;
	    }
	 
	 
		/**
		 * Reconciles three sources: ANDROID_ID, the "tellalin.did" preference and the di.dat file.
		 * A file value longer than two characters wins and is copied to the preference. Otherwise
		 * a stored preference is written back to the file, and when both are empty, ANDROID_ID is
		 * stored in both. For example, after app data is cleared while di.dat survives, the
		 * preference is empty and the file value is restored into it.
		 */
		public static String getDeviceId(Context context) {

			String deviceId = "";
			try {	
				deviceId = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				SharedPreferences settings = context.getSharedPreferences(
						"ms6-p", 0);
				SharedPreferences.Editor editor = settings.edit();
				String sSofar = settings.getString("tellalin.did", "");

				String sFromFile = readFileLine(context, "di.dat");			

				if (sFromFile == sSofar && sFromFile == deviceId)
					return deviceId;

				else if (sFromFile.length() > 2 && sSofar.length() > 0) {
					if (sFromFile == sSofar)
						return sFromFile;
					else {
						editor.putString("tellalin.did", sFromFile);
						editor.commit();
						return sFromFile;
					}
				} else if (sFromFile.length() <= 2 && sSofar.length() > 0) {
					// Reached when the file is missing, unreadable ("nr") or too short while the
					// preference holds an id; the file is rewritten from the preference.
					writeFileLine(context, sSofar, "di.dat");
					return sSofar;				
				} else if (sSofar.length() == 0 && sFromFile.length() > 2) {
					editor.putString("tellalin.did", sFromFile);
					editor.commit();
					return sFromFile;
				} else if (sSofar.length() == 0 && sFromFile.length() <= 2) {
					editor.putString("tellalin.did", deviceId);
					editor.commit();
					writeFileLine(context, deviceId, "di.dat");
					return deviceId;
				}

				else {
					AppLogger.logInfo("", "DeviceId could not be handled correctly.");
					return deviceId;
				}
				

			} catch (Exception ex) {
				
				AppLogger.logError("GlobalData", ex);
			}
			
			return deviceId;
		}
		
		
		/**
		 * Back to the unread state, so the next isPremium call reads the level again.
		 */
		public static void resetPremiumState() {
			premiumLevel = 0;
		}
		
		
		
		/**
		 * One log file per user id, inside the storage directory.
		 */
		public static String getLogFilePath(Context context) {

			return getStorageDir(context) + "/"
					+ "Log_" + getUserId(context);
		}
		
		/**
		 * Forces the next getUserId call to read the id from AppPrefs again.
		 */
		public static void clearUserId() {
			userIdCache = "";
		}
		
		public static String getMediaPath(Context context) {
			return getStorageDir(context) + "/"
					+ "Media_" + getUserId(context);
		}
		
		/**
		 * Gives "" when the external files directory is unavailable, in which case
		 * getExternalFilesDir returns null.
		 */
		public static String getExternalDir(Context context) {			
			File f = context.getExternalFilesDir(null);
			return f != null ? f.getAbsolutePath() : "";
		}
		
		/**
		 * Ids shorter than 32 characters count as missing. They still sit in the cache, but the
		 * length check makes every call read them again, and the fixed fallback name is returned
		 * without being cached.
		 */
		public static String getUserId(Context context) {
			if(userIdCache.length() >= 32)
				return userIdCache;
			
			userIdCache = readUserId(context);
			if(userIdCache.length() >= 32)
				return userIdCache;
			
			return "temp_user_id_as_alternative_storage";
		
		}
		
		/**
		 * Only level 2 means premium. Because readPremiumLevel returns 1 or 2, both above 0, the
		 * first result stays cached, a non-premium result included, until resetPremiumState is
		 * called.
		 */
		public static boolean isPremium(Context context) {
			boolean isPremium = false;
			if(premiumLevel > 0) {
				isPremium =  premiumLevel != 2 ? false : true;
			} 
			else {
				premiumLevel = readPremiumLevel(context);
				isPremium = premiumLevel == 0 ? false : (premiumLevel != 2 ? false : true);
			}
			return isPremium;
		}
		
		/**
		 * Returns 2 only when the stored user id equals a checksum computed from six bytes of the
		 * stored request state and the stored expiry number is later than the current time. A user
		 * id of 0, a short request state or any exception gives 1.
		 */
		private static byte readPremiumLevel(Context context) {
			try {
				long userId = AppPrefs.getInstance(context).getUserId();
    		    
    		    if(userId == 0) {
    		    	return 1;		
    		    }
    		    
    		    String requestState = AppPrefs.getInstance(context).getRequestState();    		        		    
    		    byte[] bValues = requestState.getBytes();
    		    
    		    // Index 29 is the highest byte read below, so at least 30 bytes are needed.
    		    if(bValues.length < 30)
    		    	return 1; 
    		    
    		    long nkeyA = ((long)bValues[3] * 333);
    		    long nkeyB = ((long)bValues[7] * 777);
    		    long nkeyC = ((long)bValues[11] * 1111);
    		    long nkeyD = ((long)bValues[19] * 19991);
    		    long nkeyE = ((long)bValues[23] * 23333);
    		    long nkeyF = ((long)bValues[29] * 29999);
    		    // Each selected byte is multiplied by its own fixed factor and the sum by another,
    		    // all in long arithmetic. Java bytes are signed, so a byte above 127 adds a
    		    // negative term.
    		    long ncheckSum = (nkeyA + nkeyB + nkeyC + nkeyD + nkeyE + nkeyF) * (long)12735L;
    		     
    		    long expDate = AppPrefs.getInstance(context).getDataNumber();
    		    long now = AppUtils.getCurrentTime();
    		    
    		    if(userId == ncheckSum && expDate > now)
    		    	return 2;			
				
			} catch(Exception ex) {
				AppLogger.logErrorMessage("GlobalData", "readPremiumData", ex);
			}
			
			return 1;
		}
		
		/**
		 * A null or empty stored uid, or an exception while reading it, gives "".
		 */
		private static String readUserId(Context context) {
			String sRequestedUserId = "";
			try {				
				sRequestedUserId = AppPrefs.getInstance(context).getUid();
				return sRequestedUserId != null && sRequestedUserId.length() != 0 ? sRequestedUserId : "";
			} catch(Exception ex) {
				 AppLogger.logErrorMessage("GlobalData", "readUserId", ex);				
			}
			
			return sRequestedUserId;
		}

}
