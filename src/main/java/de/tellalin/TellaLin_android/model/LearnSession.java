/*
 * Records the figures of one learning session: start and end times, level averages, duration and
 * card counts. The constructor assigns a fresh uId.
 */
package de.tellalin.TellaLin_android.model;

import de.tellalin.TellaLin_android.util.AppUtils;
import java.util.Date;

public class LearnSession {
	
	/**
	 * Field initialisers run in declaration order, so createdTime is set before StartTime and
	 * EndTime copy it, giving both the same creation time in milliseconds.
	 */
	private long createdTime = new Date().getTime();
	public int Id = 0;
	public String uId = "";
	public String UserId = "";
	public long StartTime = createdTime;
	public long EndTime = createdTime;
	public int LevelBeginAvg = 0;
	public int LevelEndAvg = 0;
	public int LearnDuration = 0;
	public int NumOfCardsLearned = 0;
	public int NumOfKnownCards = 0;
	public int NumOfWrongCards = 0;
	public String LearnedSubjects = "";
	public String LearnedLessons = "";
	public int NewCards = 0;
	public int NewLessons = 0;
	public int NewSubjects = 0;
	public int NumOfRightCards = 0;
	public int TestType = 0;
	public long DeleteDate = 0;
	public long SyncDate = 0;

	public LearnSession()
	{
		uId = AppUtils.newId();
	}
}
