package de.tellalin.TellaLin_android;

import android.content.Context;
import android.widget.Toast;

import de.tellalin.TellaLin_android.cloud.DemoMigrator;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Robolectric keeps static fields from one test to the next: a test starts as a fresh install. */
public final class TestSupport {

	private TestSupport() {
	}

	static void freshInstall() throws ReflectiveOperationException {
		// the app talks to this machine only: a closed port, unless a test's server stand-in runs
		if (System.getProperty("server_url") == null)
			System.setProperty("server_url", "http://127.0.0.1:9/");
		DataAdapter.resetInstance();
		DemoMigrator.release();
		GlobalData.clearUserId();
		for (String name : new String[] {"util.AppPrefs", "data.LocalDatabase", "session.LoginRepository",
				"network.HttpService", "network.FileHttpClient", "network.SyncRepository"}) {
			Field f = Class.forName("de.tellalin.TellaLin_android." + name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Field osId = GlobalData.class.getDeclaredField("osIdCache");
		osId.setAccessible(true);
		osId.set(null, "");
	}

	/** Android's Toast.makeText takes a null text (the lesson selection makes its toast so); Robolectric's does not. */
	@Implements(Toast.class)
	public static class NullTextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			return ShadowToast.makeText(context, text == null ? "" : text, duration);
		}
	}
}
