/*
 * Collects counters and durations for a learning session, with a circular index distance and three
 * formatters that render second counts as HH:MM:SS.
 */
package de.tellalin.TellaLin_android.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Stats
{
	public int correctCount = 0;
	public int incorrectCount = 0;
	public long  totalTime = 0;
	public int learnedCount = 0;
	public int repeatCount = 0;
	public int newCount = 0;
	public int skippedCount = 0;
	public int hardCount = 0;
	public long  learnTime = 0;
	public int easyCount = 0;
	public int mediumCount = 0;
	public int goodCount = 0;
	public long  learnStart = 0;
	public long  repeatStart = 0;
	public long  repeatTime = 0;
	public int currentIndex = 0;
	public long  lastLearnTime = 0;
	public long  lastRepeatTime = 0;

	public long lastSessionTime = 0;

	public Stats()
	{
		new Date();
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public int distanceFrom(int idx)
	{
		int tmp = currentIndex - idx;
		// Wraps around a cycle of 52: currentIndex 3 and idx 5 give -2, then 50; equal indices
		// give 0 and so 52.
		if(tmp < 1)
		{
			tmp = tmp * -1;
			tmp = 52 - tmp;
		}
		return tmp;
	}

	public String formatLearnTime()
	{
		// Treats the value as seconds, as the other two formatters do: 3725 gives 01:02:05, and
		// hours above 99 simply widen the first field.
		int hours = (int) (learnTime / 3600);
		int mins = (int) ((learnTime % 3600) / 60);
		int secs = (int) (learnTime % 60);

		return String.format("%02d:%02d:%02d", hours, mins, secs);
	}

	public String formatRepeatTime()
	{
		int hours = (int) (repeatTime / 3600);
		int mins = (int) ((repeatTime % 3600) / 60);
		int secs = (int) (repeatTime % 60);

		return String.format("%02d:%02d:%02d", hours, mins, secs);
	}

	public String formatTotalTime()
	{
		int hours = (int) (totalTime / 3600);
		int mins = (int) ((totalTime % 3600) / 60);
		int secs = (int) (totalTime % 60);

		return String.format("%02d:%02d:%02d", hours, mins, secs);
	}

}
