package de.tellalin.TellaLin_android;

import android.app.Application;
import android.content.Context;

/**
 * The Application class (registered in the manifest). It keeps the application context for code
 * that runs without one, such as AppLogger.
 */
public class ContextHelper extends Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}
}
