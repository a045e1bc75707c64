/*
 * Runs when its broadcast arrives and starts the daily reminder alarm, unless the "autostart"
 * setting is off. A missing settings file or key counts as on.
 */
package de.tellalin.TellaLin_android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.tellalin_android_2.R;

public class BRStart extends BroadcastReceiver {
	
	static private String TAG = BRStart.class.getSimpleName();
	
    public BRStart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	boolean bAutoStart = true;
    	
    	SharedPreferences prefs = MemoStep6Settings2.getPreferences(context);
    	if( prefs != null ) {
    		bAutoStart = prefs.getBoolean( "autostart" , true);
    	}
    	if( bAutoStart) {
    		// Hands over the app icon, which scheduleDailyAlarm saves so that BRTimer can use it
    		// in the notification.
    		BRTimer.scheduleDailyAlarm(context, R.drawable.icon);
    	}

    }
}
