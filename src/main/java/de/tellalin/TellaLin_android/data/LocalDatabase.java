/*
 * Gives read access to the local SQLite data through one lazily created instance that opens a
 * DatabaseHelper on a path from GlobalData. Each getter runs a raw SQL query, walks the cursor
 * from the first row to the last, and maps each row into a model object (Card with its
 * CardContent, Course, LearnSession or Book). The cursor is closed in a finally block. release
 * closes the helper and clears the instance, so the next getInstance call opens the database
 * again.
 */
package de.tellalin.TellaLin_android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.CardContent;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LearnSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalDatabase{

    /**
     * Stays null until the first getInstance call and is reset to null by release.
     */
    private static volatile LocalDatabase instance = null;
    /**
     * Opened once in the constructor and shared by every query. Only release closes it, so queries
     * issued after release need a fresh getInstance.
     */
    DatabaseHelper helper;
    private String dbPath;
    
    /**
     * Private constructor to prevent instantiation.
     * @param context
     */
    private LocalDatabase(Context context) {
        // The database location comes from GlobalData and is made absolute before the helper is
        // opened on it.
        dbPath = new File(GlobalData.getDemoDatabasePath(context)).getAbsolutePath();
        helper = new DatabaseHelper(context, dbPath);
        helper.open();
    }    
    
    /**
     * Returns the singleton data adapter instance.
     * @param ctx
     * @return instance
     */
    public static LocalDatabase getInstance(Context ctx) {
        // The context is used only when the instance is created. Contexts passed on later calls
        // are ignored until release clears the instance.
        if (instance == null) {
            instance = new LocalDatabase(ctx);
        }
        return instance;
    }// end getInstance
    
    /**
     * Reads the row the cursor currently points at, by column name, so it needs a row from the
     * tabCard and tabContent join. Bookmark, Level, Correct and LearnDirection are narrowed to
     * byte, so a stored value of 200 becomes -56.
     */
    private Card cursorToCard(Cursor cursor) {
    	Card card = new Card();
    	CardContent cont = new CardContent();

    	card._id = cursor.getInt(cursor
    			.getColumnIndex("_id"));
    	card.uId = cursor.getString(cursor
    			.getColumnIndex("uId"));
    	card.LessonId = cursor.getString(cursor
    			.getColumnIndex("LessonId"));
    	card.Bookmark = (byte) cursor.getInt(cursor
    			.getColumnIndex("Bookmark"));
    	card.LastDate = cursor.getLong(cursor
    			.getColumnIndex("LastDate"));
    	card.NextDate = cursor.getLong(cursor
    			.getColumnIndex("NextDate"));
    	card.OriginDate = cursor.getLong(cursor
    			.getColumnIndex("OriginDate"));
    	card.Level = (byte) cursor.getInt(cursor
    			.getColumnIndex("Level"));
    	card.ContentId = cursor.getString(cursor
    			.getColumnIndex("ContentId"));
    	card.setRepetition(cursor.getInt(cursor
    			.getColumnIndex("Repetition")));
    	card.setUncorrect(cursor.getInt(cursor
    			.getColumnIndex("Uncorrect")));
    	card.Correct = (byte) cursor.getInt(cursor
    			.getColumnIndex("Correct"));
    	card.LearnDirection = (byte) cursor.getInt(cursor
    			.getColumnIndex("LearnDirection"));
    	card.ModificationDate = cursor.getLong(cursor
    			.getColumnIndex("ModificationDate"));
    	card.DeleteDate = cursor.getLong(cursor
    			.getColumnIndex("DeleteDate"));
    	card.LicenceId = cursor.getString(cursor
    			.getColumnIndex("LicenceId"));

    	cont.ContId = card.ContentId;
    	cont.ContId = cursor.getString(cursor.getColumnIndex("ContId"));
    	cont.Answer = cursor.getString(cursor.getColumnIndex("Answer"));
    	cont.Question = cursor.getString(cursor.getColumnIndex("Question"));
    	cont.InfoQ = cursor.getString(cursor.getColumnIndex("InfoQ"));
    	cont.InfoA = cursor.getString(cursor.getColumnIndex("InfoA"));
    	cont.AdditionalInfo = cursor.getString(cursor.getColumnIndex("AdditionalInfo"));
    	cont.Taxonomie = cursor.getString(cursor.getColumnIndex("Taxonomie"));
    	cont.ModificationDateCont = cursor.getLong(cursor.getColumnIndex("ModificationDateCont"));
    	cont.LicenceIdCont = cursor.getString(cursor.getColumnIndex("LicenceIdCont"));
    	cont.AudioIdQ = cursor.getString(cursor.getColumnIndex("AudioIdQ"));
    	cont.AudioIdA = cursor.getString(cursor.getColumnIndex("AudioIdA"));
    	cont.PictureIdQ = cursor.getString(cursor.getColumnIndex("PictureIdQ"));
    	cont.PictureIdA = cursor.getString(cursor.getColumnIndex("PictureIdA"));
    	cont.CommunityCont = (byte) cursor.getInt(cursor.getColumnIndex("CommunityCont"));
    	
    	// Attaches the content so that each returned card carries its question, answer and media
    	// IDs.
    	card.Content = cont;
    	return card;
    }
    
    /**
     * Closes the database and drops the instance. Exceptions raised on the way are swallowed, so
     * callers get no signal that closing failed.
     */
    public static void release() throws Throwable {
        try {
            if (instance != null) {
                instance.closeHelper();
                instance.finalize();
                instance = null;
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Maps one tabLesson row. The Title column becomes the course name through setName.
     */
    private Course cursorToLesson(Cursor cursor) {
		Course lesson = new Course();

		lesson._id = cursor.getInt(cursor
				.getColumnIndex("_id"));
		lesson.uId = cursor.getString(cursor
				.getColumnIndex("uId"));
		lesson.ParentId = cursor.getString(cursor
				.getColumnIndex("ParentId"));
		lesson.setName(cursor.getString(cursor
				.getColumnIndex("Title")));
		lesson.DeleteDate = cursor.getLong(cursor
				.getColumnIndex("DeleteDate"));
		lesson.Community = (byte) cursor.getInt(cursor
				.getColumnIndex("Community"));
		lesson.SourceId = cursor.getString(cursor
				.getColumnIndex("SourceId"));
		lesson.SyncDate = cursor.getLong(cursor
				.getColumnIndex("SyncDate"));
		lesson.LicenceId = cursor.getString(cursor
				.getColumnIndex("LicenceId"));
		lesson.AboStartDate = cursor.getLong(cursor
				.getColumnIndex("AboStartDate"));
		lesson.AboEndDate = cursor.getLong(cursor
				.getColumnIndex("AboEndDate"));
		lesson.IsAbo = (byte) cursor.getInt(cursor
				.getColumnIndex("IsAbo"));
		lesson.ModificationDate = cursor.getLong(cursor
				.getColumnIndex("ModificationDate"));
		
		return lesson;
	}
    
    private void closeHelper() {
    	if (helper != null) {
    		helper.close();
    	}
    }

    /**
     * Maps one tabSubject row. PublisherId and EditionId are read as ints and Community and IsAbo
     * are narrowed to byte.
     */
    private Book cursorToSubject(Cursor cursor) {
		Book subject = new Book();

		subject._id = cursor.getInt(cursor
				.getColumnIndex("_id"));
		subject.uId = cursor.getString(cursor
				.getColumnIndex("uId"));
		subject.UserId = cursor.getString(cursor
				.getColumnIndex("UserId"));
		subject.setName(cursor.getString(cursor
				.getColumnIndex("Title")));
		subject.Icon = cursor.getString(cursor
				.getColumnIndex("Icon"));
		subject.LastDate = cursor.getLong(cursor
				.getColumnIndex("LastDate"));
		subject.PublisherId = cursor.getInt(cursor
				.getColumnIndex("PublisherId"));
		subject.EditionId = cursor.getInt(cursor
				.getColumnIndex("EditionId"));
		subject.LicenceId = cursor.getString(cursor
				.getColumnIndex("LicenceId"));
		subject.DeleteDate = cursor.getLong(cursor
				.getColumnIndex("DeleteDate"));
		subject.StartTime = cursor.getLong(cursor
				.getColumnIndex("StartTime"));
		subject.EndTime = cursor.getLong(cursor
				.getColumnIndex("EndTime"));
		subject.Community = (byte) cursor.getInt(cursor
				.getColumnIndex("Community"));
		subject.SyncDate = cursor.getLong(cursor
				.getColumnIndex("SyncDate"));
		subject.SourceId = cursor.getString(cursor
				.getColumnIndex("SourceId"));
		subject.AboStartDate = cursor.getLong(cursor
				.getColumnIndex("AboStartDate"));
		subject.AboEndDate = cursor.getLong(cursor
				.getColumnIndex("AboEndDate"));
		subject.IsAbo = (byte) cursor.getInt(cursor
				.getColumnIndex("IsAbo"));
		subject.ModificationDate = cursor.getLong(cursor
				.getColumnIndex("ModificationDate"));
		
		return subject;
	}
    
    public List<Card> getCards(String userId) {
    	List<String> whereargs = new ArrayList<String>();
    	// The inner join keeps only cards whose ContentId matches a content row. Cards without
    	// content are left out, as are rows whose DeleteDate is not 0.
    	String sql = "SELECT * FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId" +
    			" WHERE DeleteDate = 0";
    	// The query has no placeholders, so the argument array is empty.
    	String[] whereArgs = new String[whereargs.size()];
    	whereArgs = whereargs.toArray(whereArgs);
    	// Read data
    	Cursor cursor = this.helper.rawQuery(sql, whereArgs);
    	// A null cursor is turned into an SQLException so that callers never receive a partial or
    	// empty list in its place.
    	if (cursor == null) {
    		throw new SQLException("Cursor is null.");
    	}

    	List<Card> cards = new ArrayList<Card>();
    	try {
    		int count = cursor.getCount();
    		// Checking the count first keeps the do-while loop from mapping a row when the result
    		// is empty. In that case an empty list is returned.
    		if (count > 0) {
    			cursor.moveToFirst();
    			do {
    				Card card = cursorToCard(cursor);
					cards.add(card);
    			} while (cursor.moveToNext());
    		}
    	} finally {
    		// Runs even when mapping a row throws, so the cursor is released on every path.
    		if (cursor != null) {
    			// Close cursor
    			cursor.close();
    		}
    	}
    	return cards;
    }
    
    public List<Course> getLessons(String userId) {
    	List<String> whereargs = new ArrayList<String>();
    	// Returns every lesson whose DeleteDate is 0. Rows are mapped by cursorToLesson in cursor
    	// order.
    	String sql = "SELECT * FROM tabLesson"
				+ " WHERE (DeleteDate = 0)";
    	String[] whereArgs = new String[whereargs.size()];
    	whereArgs = whereargs.toArray(whereArgs);
    	// Read data
    	Cursor cursor = this.helper.rawQuery(sql, whereArgs);
    	if (cursor == null) {
    		throw new SQLException("Cursor is null.");
    	}

    	List<Course> LessonList = new ArrayList<Course>();
    	try {
    		int count = cursor.getCount();
    		if (count > 0) {
    			cursor.moveToFirst();
    			do {
    				Course lesson = cursorToLesson(cursor);
    				LessonList.add(lesson);
    			} while (cursor.moveToNext());
    		}
    	} finally {
    		if (cursor != null) {
    			// Close cursor
    			cursor.close();
    		}
    	}
    	return LessonList;
    }
    
    public List<LearnSession> getStatistics(String userId) {
    	List<LearnSession> StatisticsList = new ArrayList<LearnSession>();
    	List<String> whereargs = new ArrayList<String>();
    	// Columns are read by position, so these indexes must follow this SELECT list. For
    	// example, position 16 is NumOfRightCards and 19 is SyncDate, and inserting a column
    	// earlier in the list would shift every later read.
    	String sql = "SELECT [_id], [uId], [UserId], StartTime, EndTime, LearnDuration, LevelBeginAvg," +
    			" LevelEndAvg, NumOfCardsLearned, NumOfKnownCards, NumOfWrongCards, LearnedSubjects," +
    			" LearnedLessons, NewCards, NewLessons, NewSubjects, NumOfRightCards, [TestType]," +
    			" DeleteDate, SyncDate" +
    			" FROM tabStatistic" +
    			" WHERE (UserId = ?)";
    	// Binds the user ID to the single placeholder, so only that user's statistic rows are
    	// returned, deleted ones included.
    	whereargs.add(userId);
    			
    	String[] whereArgs = new String[whereargs.size()];
    	whereArgs = whereargs.toArray(whereArgs);
    	// Read data
    	Cursor cursor = this.helper.rawQuery(sql, whereArgs);
    	if (cursor == null) {
    		throw new SQLException("Cursor is null.");
    	}
    	try {
    		int count = cursor.getCount();
    		if (count > 0) {
    			cursor.moveToFirst();
    			// Since i always equals the current list size, add(i, stat) appends, and the list
    			// keeps cursor order.
    			int i = 0;
    			do {
    				LearnSession stat = new LearnSession();

    				// Position 0 (_id) and positions 11 to 15 (LearnedSubjects through
    				// NewSubjects) are selected but not copied into the session.
    				stat.uId = cursor.getString(1);
    				stat.UserId = cursor.getString(2);
    				stat.StartTime = cursor.getLong(3);
    				stat.EndTime = cursor.getLong(4);
    				stat.LearnDuration = cursor.getInt(5);
    				stat.LevelBeginAvg = cursor.getInt(6);
    				stat.LevelEndAvg = cursor.getInt(7);
    				stat.NumOfCardsLearned = cursor.getInt(8);
    				stat.NumOfKnownCards = cursor.getInt(9);
    				stat.NumOfWrongCards = cursor.getInt(10);
    				stat.NumOfRightCards = cursor.getInt(16);
    				stat.TestType = cursor.getInt(17);
    				stat.DeleteDate = cursor.getLong(18);
    				stat.SyncDate = cursor.getLong(19);
    				StatisticsList.add(i, stat);
    				i++;
    			} while (cursor.moveToNext());
    		}
    	} finally {
    		if (cursor != null) {
    			// Close cursor
    			cursor.close();
    		}
    	}
    	return StatisticsList;
    }
    
    public List<Book> getSubjects(String userId) {
    	List<String> whereargs = new ArrayList<String>();
    	// LIKE with the bound userId carries SQLite's LIKE rules. ASCII letters match
    	// case-insensitively, and any % or _ inside userId acts as a wildcard.
    	String sql = "SELECT * FROM tabSubject"
    			+ " WHERE (UserId LIKE ? AND "
    			+ "DeleteDate = 0)";
    	whereargs.add(userId);
    	String[] whereArgs = new String[whereargs.size()];
    	whereArgs = whereargs.toArray(whereArgs);
    	// Read data
    	Cursor cursor = this.helper.rawQuery(sql, whereArgs);
    	if (cursor == null) {
    		throw new SQLException("Cursor is null.");
    	}

    	// Filled from cursorToSubject in cursor order. It is empty when no subject matches.
    	List<Book> SubjectList = new ArrayList<Book>();
    	try {
    		int count = cursor.getCount();
    		if (count > 0) {
    			cursor.moveToFirst();
    			do {
    				Book subject = cursorToSubject(cursor);
    				SubjectList.add(subject);
    			} while (cursor.moveToNext());
    		}
    	} finally {
    		if (cursor != null) {
    			// Close cursor
    			cursor.close();
    		}
    	}
    	return SubjectList;
    }
}
