/*
 * A dialog preference for a time of day, with "Ok" and "Abbruch" buttons. Its default value is
 * read as a string, and the static helpers split an "H:mm" text at the colon into hour and minute.
 */
package de.tellalin.TellaLin_android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

public class TimePreference 
	extends DialogPreference
	implements Preference.OnPreferenceClickListener {

	public TimePreference(Context ctxt) {
		this(ctxt,null);
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		setPositiveButtonText("Ok");
		setNegativeButtonText("Abbruch");
	}

	@Override
	public boolean onPreferenceClick( Preference preference )
	{
		// Returning false leaves the click to the normal preference handling.
		return false;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		return(typedArray.getString(index));
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		String time = defaultValue.toString();

		getHour(time);
		getMinute(time);
	}

	/**
	 * "8:30" gives 8; a part that is not a number throws NumberFormatException.
	 */
	public static int getHour(String time) {
		String[] pieces=time.split(":");

		return(Integer.parseInt(pieces[0]));
	}

	/**
	 * "8:30" gives 30; text without a colon throws ArrayIndexOutOfBoundsException.
	 */
	public static int getMinute(String time) {
		String[] pieces=time.split(":");

		return(Integer.parseInt(pieces[1]));
	}
}
