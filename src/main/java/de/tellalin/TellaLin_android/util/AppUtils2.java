package de.tellalin.TellaLin_android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import de.tellalin.TellaLin_android.ContextHelper;
import de.tellalin.TellaLin_android.SelectionSettings;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.model.UserSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

public class AppUtils2 {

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
