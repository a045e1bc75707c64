package de.tellalin.TellaLin_android.data;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the app database for DatabaseHelper and, on a fresh file, creates the tables that
 * DataAdapter and LocalDatabase query. Text columns never hold NULL (a NULL written is stored as
 * ''), numbers default to 0, since the readers decode and measure strings without null checks.
 * tabUser is read by column position, so its column order below must not change.
 */
public class SqlCipherHelper extends SQLiteOpenHelper {

	private static final String ID = " INTEGER PRIMARY KEY AUTOINCREMENT";
	private static final String TEXT = " TEXT NOT NULL ON CONFLICT REPLACE DEFAULT ''";
	private static final String NUM = " INTEGER NOT NULL DEFAULT 0";

	public SqlCipherHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A copied database already holds its tables, so every statement leaves them as they are.
		db.execSQL("CREATE TABLE IF NOT EXISTS tabCard (_id" + ID + ", uId" + TEXT + ", ContentId" + TEXT
				+ ", LessonId" + TEXT + ", OriginDate" + NUM + ", LastDate" + NUM + ", NextDate" + NUM
				+ ", Level" + NUM + ", ModificationDate" + NUM + ", Bookmark" + NUM + ", Repetition" + NUM
				+ ", Uncorrect" + NUM + ", Correct" + NUM + ", LicenceId" + TEXT + ", DeleteDate" + NUM
				+ ", SyncDate" + NUM + ", Community" + NUM + ", Changed" + NUM + ", LearnDirection" + NUM
				+ ", SourceId" + TEXT + ")");

		// No column name is shared with tabCard: both are joined with SELECT * and read by name.
		db.execSQL("CREATE TABLE IF NOT EXISTS tabContent (ContId" + TEXT + ", Question" + TEXT
				+ ", Answer" + TEXT + ", InfoQ" + TEXT + ", InfoA" + TEXT + ", AdditionalInfo" + TEXT
				+ ", ModificationDateCont" + NUM + ", LicenceIdCont" + TEXT + ", PictureIdQ" + TEXT
				+ ", PictureIdA" + TEXT + ", AudioIdQ" + TEXT + ", AudioIdA" + TEXT + ", ChangedCont" + NUM
				+ ", CommunityCont" + NUM + ", Taxonomie" + TEXT + ", DeleteDateCont" + NUM
				+ ", SyncDateCont" + NUM + ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS tabLesson (_id" + ID + ", uId" + TEXT + ", ParentId" + TEXT
				+ ", Title" + TEXT + ", DeleteDate" + NUM + ", Community" + NUM + ", SourceId" + TEXT
				+ ", SyncDate" + NUM + ", LicenceId" + TEXT + ", AboStartDate" + NUM + ", AboEndDate" + NUM
				+ ", IsAbo" + NUM + ", ModificationDate" + NUM + ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS tabSubject (_id" + ID + ", uId" + TEXT + ", UserId" + TEXT
				+ ", Title" + TEXT + ", Icon" + TEXT + ", LastDate" + NUM + ", PublisherId" + NUM
				+ ", EditionId" + NUM + ", LicenceId" + TEXT + ", DeleteDate" + NUM + ", StartTime" + NUM
				+ ", EndTime" + NUM + ", Community" + NUM + ", SyncDate" + NUM + ", SourceId" + TEXT
				+ ", AboStartDate" + NUM + ", AboEndDate" + NUM + ", IsAbo" + NUM + ", ModificationDate" + NUM + ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS tabStatistic (_id" + ID + ", uId" + TEXT + ", UserId" + TEXT
				+ ", StartTime" + NUM + ", EndTime" + NUM + ", LearnDuration" + NUM + ", LevelBeginAvg" + NUM
				+ ", LevelEndAvg" + NUM + ", NumOfCardsLearned" + NUM + ", NumOfKnownCards" + NUM
				+ ", NumOfWrongCards" + NUM + ", LearnedSubjects" + TEXT + ", LearnedLessons" + TEXT
				+ ", NewCards" + NUM + ", NewLessons" + NUM + ", NewSubjects" + NUM + ", NumOfRightCards" + NUM
				+ ", TestType" + NUM + ", DeleteDate" + NUM + ", SyncDate" + NUM + ")");

		// Positions 0 to 44 are read by index (readUser, getUser); AboStartDate and AboEndDate by name.
		db.execSQL("CREATE TABLE IF NOT EXISTS tabUser (_id" + ID + ", uId" + TEXT + ", Mail" + TEXT
				+ ", Name" + TEXT + ", AutoLogon" + NUM + ", SpanLevel1" + NUM + ", SpanLevel2" + NUM
				+ ", SpanLevel3" + NUM + ", SpanLevel4" + NUM + ", SpanLevel5" + NUM + ", SpanLevel6" + NUM
				+ ", SpanLevel7" + NUM + ", SpanLevel8" + NUM + ", Comparation" + NUM + ", IncorrectToLevel1" + NUM
				+ ", AutoPlay" + NUM + ", ShowAdditionalInfo" + NUM + ", DailyCardLimit" + NUM
				+ ", DailyNotification" + NUM + ", NumCardsAutoActivate" + NUM + ", UserKey" + TEXT
				+ ", NumLevels" + NUM + ", OnlySyncWLAN" + NUM + ", AutoSync" + NUM + ", LastLogin" + NUM
				+ ", IsLoggedIn" + NUM + ", LastBackup" + NUM + ", FontName" + TEXT + ", FontSize" + NUM
				+ ", FontStyle" + NUM + ", PathMediaData" + TEXT + ", ServerMediaData" + TEXT
				+ ", ServerDatabase" + TEXT + ", PathDatabase" + TEXT + ", ValidAbo" + NUM + ", PopupHelp" + NUM
				+ ", CreationDate" + NUM + ", AboVersion" + TEXT + ", Remark" + TEXT + ", ModificationDate" + NUM
				+ ", SyncDate" + NUM + ", MaxStorageSize" + NUM + ", CurrentStorageSize" + NUM
				+ ", TC_Accepted" + NUM + ", Rating" + NUM + ", AboStartDate" + NUM + ", AboEndDate" + NUM + ")");

		// One row; a version below 5 counts as outdated (AppUtils.isDatabaseUpToDate).
		db.execSQL("CREATE TABLE IF NOT EXISTS tabSettings (Version" + NUM + ")");
		db.execSQL("INSERT INTO tabSettings (Version) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM tabSettings)",
				new Object[] { 5 });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
