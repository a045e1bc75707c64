/*
 * Fired each day by the alarm that scheduleDailyAlarm sets. It first checks the "autostart"
 * setting and cancels the alarm if that is off. Otherwise it counts the due cards in levels 1 to 5
 * and, if there are any, posts one notification that opens the main screen. scheduleDailyAlarm
 * also saves the icon that onReceive reads back, so the alarm must have been scheduled before the
 * icon shows correctly.
 */
package de.tellalin.TellaLin_android.util;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import de.tellalin.TellaLin_android.MemoStep6Main;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.tellalin_android_2.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BRTimer extends BroadcastReceiver {

	private DataAdapter database = null;
	
    @Override
    public final void onReceive(Context context, Intent intent) {

    	try {
	    	SharedPreferences prefs = MemoStep6Settings2.getPreferences(context);
        	if( prefs != null ) {
        		// Only an explicit false stops the reminder; a missing key leaves it running.
        		if( prefs.contains( "autostart" )  ) {
        			boolean bAutoStart = prefs.getBoolean( "autostart" , false);
                	if( bAutoStart == false) {
                		cancelAlarm( context );
                		return ;
                	}
        		}
        	}
	    } 
    	catch ( Exception ex) {
			// A failure while reading settings is logged and the count still goes ahead.
			AppLogger.logErrorWithTag( "BRTimer" , "onReceive" , ex );
	    }
    	
    	int icon = 0;
    	// Reads -1 when scheduleDailyAlarm has never stored an icon.
    	icon = AppUtils.getPreferences( context ).getInt("Icon", -1 );

        // Count the cards that are due
    	long now = 0;
    	try
    	{
    		this.database = DataAdapter.getInstance(context);
    		// If the database fails, now stays 0 and no notification is posted.
    		now = this.database.countDueCardsInRange( Short.valueOf((short)1) , Short.valueOf((short)5));
    	} 
    	catch (Exception ex) {
			AppLogger.logErrorWithTag( "BRTimer" , "onReceive" , ex );
	    }
    	
    	// Prepare the notification data if cards are due
        if ( now > 0 ) {

        	String title = context.getString( R.string.notify_title );
			// The notify_text resource gets the due count as its format argument.
			String text = String.format(context.getString(R.string.notify_text), now);
        	
			ComponentName cn = new ComponentName(context,MemoStep6Main.class); // specify where requests to run
			
        	NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	
        	Intent i = new Intent(Intent.ACTION_MAIN);
        	i.setComponent(cn);
			i.addCategory(Intent.CATEGORY_LAUNCHER);

			// Lets the main screen tell that it was opened from this reminder.
			i.putExtra("notify", 1);
			
        	PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
			// Notification channels exist only from API 26 on, so older devices skip this step.
			if (android.os.Build.VERSION.SDK_INT >= 26)
				mgr.createNotificationChannel(new NotificationChannel("reminder", title, NotificationManager.IMPORTANCE_DEFAULT));
			// A fixed id of 1 makes each new reminder replace the one before.
			mgr.notify(1, new NotificationCompat.Builder(context, "reminder").setSmallIcon(icon).setContentTitle(title)
					.setContentText(text).setContentIntent(pi).setAutoCancel(true).build());
        }
    }

    public static void cancelAlarm(Context context)
    {
    	AlarmManager mgr = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
    	// Matches the intent in scheduleDailyAlarm (same receiver class, request code 0), so
    	// cancel finds that alarm.
    	Intent i = new Intent(context , BRTimer.class);
    	PendingIntent pi = PendingIntent.getBroadcast(context,0,i,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	mgr.cancel( pi );
    	i = null;
    	mgr = null;
    	pi = null;
    }
    
    public static void scheduleDailyAlarm(Context context , int icon)
    {

	    // RTC fires by wall-clock time and does not wake a sleeping device.
	    final int timerChannel = AlarmManager.RTC; // Echter Zeitgeber alle 24 Stunden
 
	    AlarmManager mgr = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );

	    Intent i = new Intent(context , BRTimer.class);
	    PendingIntent pi = PendingIntent.getBroadcast(context,0,i,PendingIntent.FLAG_IMMUTABLE);
	    AppUtils.getPreferences(context).edit().putInt("Icon", icon).commit(); // the notification icon BRTimer reads
 
		GregorianCalendar cal = new GregorianCalendar(); // aktuelle Zeit
       	 	int hour = cal.get( Calendar.HOUR_OF_DAY );
		// At 07:30 the first alarm is today at 08:01; at 08:00 or 09:15 it is tomorrow at 08:01.
		if ( hour >= 8 ) { // schon nach 8 Uhr?
			cal.add( Calendar.DATE , 1 ); // dann 1 Tag aufaddieren
		}
		cal.set( Calendar.HOUR_OF_DAY , 8 ); // Uhrzeit auf 8 setzen
		cal.set( Calendar.MINUTE , 1 );
		cal.set( Calendar.SECOND , 0 );

	    // Repeats every 86,400,000 ms, which is 24 hours, from that first time.
	    mgr.setRepeating(timerChannel,cal.getTimeInMillis(),1000*60*60*24,pi);
    }
}
