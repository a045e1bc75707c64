package de.tellalin.TellaLin_android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import de.tellalin.TellaLin_android.MemoStep6Base;
import de.tellalin.tellalin_android_2.R;

/**
 * The settings screen (drawer row 4 and the settings menus of the lesson and editor screens).
 * Its preferences (res/xml/settings.xml) live in the app's default preferences file, which
 * getPreferences hands to the screens and receivers that read them.
 */
public class MemoStep6Settings2 extends MemoStep6Base implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static boolean landscapeMode = false;
	private static boolean settingsChanged = false;
	private static boolean openedFromLesson = false;

	/**
	 * The preferences that this screen edits.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A caller in landscape sets this, so the screen keeps that orientation.
	 */
	public static void setLandscapeMode(boolean landscape) {
		landscapeMode = landscape;
	}

	/**
	 * Set by callers before the screen opens; the screen sets it once a preference changes.
	 */
	public static void setSettingsChanged(boolean changed) {
		settingsChanged = changed;
	}

	/**
	 * Opened from a lesson: after a change the screen answers RESULT_OK, so the lesson reloads its card.
	 */
	public static void setOpenedFromLesson(boolean fromLesson) {
		openedFromLesson = fromLesson;
	}

	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.settings, rootKey);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (landscapeMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_child);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.main_settings_button_text));
		}

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.settings_container, new SettingsFragment())
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		settingsChanged = true;
		// The editor reads the autoplay choice as the switch audio_autoplay.
		if ("autoplay".equals(key)) {
			sharedPreferences.edit()
					.putBoolean("audio_autoplay", "audio".equals(sharedPreferences.getString(key, "none")))
					.apply();
		}
		if (openedFromLesson) {
			setResult(RESULT_OK);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
