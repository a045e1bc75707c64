/*
 * Keeps one encrypted SQLCipher database open behind a lazily created singleton and maps its
 * tables (cards, contents, lessons, subjects, users, settings and statistics) to and from the
 * app's model objects. Every read and write goes through the shared DatabaseHelper in the database
 * field. Private read* methods turn one cursor row into a model object, public getters loop a
 * cursor into lists and close it in a finally block, and writers build ContentValues or SQL
 * strings. Deleting has two steps: soft deletes stamp DeleteDate and ModificationDate with the
 * current time, and later purge or cleanup methods physically remove rows whose DeleteDate is
 * above 0. getInstance must run before any instance method; close and resetInstance clear the
 * instance so that the next getInstance builds and opens a fresh helper.
 */
package de.tellalin.TellaLin_android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.SpannableStringBuilder;

import androidx.core.text.HtmlCompat;

import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.CardBase;
import de.tellalin.TellaLin_android.model.CardContent;
import de.tellalin.TellaLin_android.model.CardRecord;
import de.tellalin.TellaLin_android.model.ModificationStamp;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LevelCounts;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.UserSettings;
import de.tellalin.TellaLin_android.model.AppConfig;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import lombok.SneakyThrows;
import net.sqlcipher.database.SQLiteDatabase;

public class DataAdapter {

    /**
     * Kept only for cleanUpMedia, which passes it to AppUtils.removeMediaFiles once the matching
     * database rows are gone.
     */
    private Context context;
	/**
	 * Package-private helper that every query, update, insert and delete in this class goes
	 * through; it is opened in the constructor and closed by closeHelper.
	 */
	DatabaseHelper database;
	/**
	 * Absolute form of the path from GlobalData, resolved once at construction and handed to the
	 * helper.
	 */
	private String databasePath;
    /**
     * Set by getInstance on first use and reset to null by close and resetInstance; volatile so a
     * thread that reads the field sees a fully assigned reference.
     */
    private static volatile DataAdapter instance=null;

    /**
     * The order of steps matters: the SQLCipher native libraries are loaded before any helper
     * exists, and the database key is loaded before open is called on the encrypted file.
     */
    private DataAdapter(Context pContext) {
        this.context = pContext;
        SQLiteDatabase.loadLibs(pContext);
		this.databasePath = new File(GlobalData.getDatabasePath(pContext)).getAbsolutePath();
        this.database = new DatabaseHelper(pContext, databasePath);
        this.database.loadDatabaseKey();
        this.database.open();
    }

    /**
     * Returns the existing instance whenever there is one; the context is used only when the
     * instance has to be created, and later calls ignore the context they pass.
     */
    public static DataAdapter getInstance(Context mcon){

        //Open Database
        if (DataAdapter.instance==null){
        	DataAdapter.instance = new DataAdapter(mcon);
        }
        return DataAdapter.instance;
    }

    /**
     * Maps one plain tabCard row, as read by SELECT * in getCardRecords, to a CardBase by column
     * name. Every named column must be in the cursor, and the byte casts keep only the low 8 bits
     * of the stored integers, so values outside -128..127 wrap.
     */
    private CardBase readCardRecord(Cursor pDataTable) {        
        CardBase cardRecord = new CardBase();
        cardRecord.ContentId = pDataTable.getString(pDataTable.getColumnIndex("ContentId"));
        cardRecord.LessonId = pDataTable.getString(pDataTable.getColumnIndex("LessonId"));
        cardRecord.uId=pDataTable.getString(pDataTable.getColumnIndex("uId"));
        cardRecord.OriginDate = pDataTable.getLong(pDataTable.getColumnIndex("OriginDate"));
        cardRecord.LastDate = pDataTable.getLong(pDataTable.getColumnIndex("LastDate"));
        cardRecord.NextDate = pDataTable.getLong(pDataTable.getColumnIndex("NextDate"));
        cardRecord.Level = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Level"));
        cardRecord.ModificationDate = pDataTable.getLong(pDataTable.getColumnIndex("ModificationDate"));
        cardRecord.Bookmark  = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Bookmark"));
        cardRecord.Repetition = pDataTable.getInt(pDataTable.getColumnIndex("Repetition"));
        cardRecord.Uncorrect = pDataTable.getInt(pDataTable.getColumnIndex("Uncorrect"));
        cardRecord.Correct = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Correct"));
        cardRecord.LicenceId = pDataTable.getString(pDataTable.getColumnIndex("LicenceId"));
        cardRecord.DeleteDate = pDataTable.getLong(pDataTable.getColumnIndex("DeleteDate"));
        cardRecord.SyncDate = pDataTable.getLong(pDataTable.getColumnIndex("SyncDate"));
        cardRecord.Community = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Community"));
        cardRecord.Changed = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Changed"));
        cardRecord.LearnDirection = (byte)pDataTable.getInt(pDataTable.getColumnIndex("LearnDirection"));
        cardRecord.SourceId = pDataTable.getString(pDataTable.getColumnIndex("SourceId"));
        return cardRecord;
    }
    
    /**
     * Writes the settings fields of one AppConfig to the tabUser row whose uId matches
     * pAppConfig.id through LIKE. uId and Mail are not written. The return is the helper's update
     * result, which updateUsers adds up over its list.
     */
    private int updateUser(AppConfig pAppConfig) throws Exception {
        //Pruefe, ob die Parameter utligsprechend sind
        if (pAppConfig == null) {
            throw new Exception("user is null");
        }
        ContentValues updateValues = new ContentValues();
        updateValues.put("SpanLevel1", pAppConfig.SpanLevel1);
        updateValues.put("SpanLevel2", pAppConfig.SpanLevel2);
        updateValues.put("SpanLevel3", pAppConfig.SpanLevel3);
        updateValues.put("SpanLevel4", pAppConfig.SpanLevel4);
        updateValues.put("SpanLevel5", pAppConfig.SpanLevel5);
        updateValues.put("SpanLevel6", pAppConfig.SpanLevel6);
        updateValues.put("SpanLevel7", pAppConfig.SpanLevel7);
        updateValues.put("SpanLevel8", pAppConfig.SpanLevel8);
        updateValues.put("NumLevels", pAppConfig.NumLevels);
        updateValues.put("Comparation", pAppConfig.Comparation);
        updateValues.put("IncorrectToLevel1", pAppConfig.IncorrectToLevel1);
        updateValues.put("AutoPlay", pAppConfig.AutoPlay);
        updateValues.put("ShowAdditionalInfo", pAppConfig.ShowAdditionalInfo);
        updateValues.put("DailyCardLimit", pAppConfig.DailyCardLimit);
        updateValues.put("DailyNotification", pAppConfig.DailyNotification);
        updateValues.put("NumCardsAutoActivate", pAppConfig.NumCardsAutoActivate);
        updateValues.put("PopupHelp", pAppConfig.PopupHelp);
        updateValues.put("ModificationDate", pAppConfig.ModificationDate);
        updateValues.put("SyncDate", pAppConfig.SyncDate);
        updateValues.put("AboStartDate", pAppConfig.AboStartDate);
        updateValues.put("AboEndDate", pAppConfig.AboEndDate);
        updateValues.put("MaxStorageSize", pAppConfig.MaxStorageSize);
        updateValues.put("CurrentStorageSize", pAppConfig.CurrentStorageSize);
        // TC_Accepted and Rating are only written when above 0, so an AppConfig that carries 0 for
        // either leaves the stored value as it was instead of clearing it.
        if (pAppConfig.TC_Accepted>0) updateValues.put("TC_Accepted", pAppConfig.TC_Accepted);
        if (pAppConfig.Rating>0) updateValues.put("Rating", pAppConfig.Rating);
        String[] selectionArgs = {pAppConfig.id};
        return database.update("tabUser", updateValues, "uId LIKE ?", selectionArgs);
    }

    /**
     * Maps a tabContent row to CardContent. Unlike readCard, the five text fields are returned in
     * their stored form without decodeAlternate, so callers of getContents see exactly what the
     * writers stored.
     */
    private CardContent readContent(Cursor pDataTable) {
        CardContent pContent = new CardContent();
        pContent.ContId=pDataTable.getString(pDataTable.getColumnIndex("ContId"));
        pContent.Question=pDataTable.getString(pDataTable.getColumnIndex("Question"));
        pContent.Answer=pDataTable.getString(pDataTable.getColumnIndex("Answer"));
        pContent.InfoQ=pDataTable.getString(pDataTable.getColumnIndex("InfoQ"));
        pContent.InfoA=pDataTable.getString(pDataTable.getColumnIndex("InfoA"));
        pContent.AdditionalInfo=pDataTable.getString(pDataTable.getColumnIndex("AdditionalInfo"));
        pContent.ModificationDateCont=pDataTable.getLong(pDataTable.getColumnIndex("ModificationDateCont"));
        pContent.LicenceIdCont=pDataTable.getString(pDataTable.getColumnIndex("LicenceIdCont"));
        pContent.PictureIdQ=pDataTable.getString(pDataTable.getColumnIndex("PictureIdQ"));
        pContent.PictureIdA=pDataTable.getString(pDataTable.getColumnIndex("PictureIdA"));
        pContent.AudioIdQ=pDataTable.getString(pDataTable.getColumnIndex("AudioIdQ"));
        pContent.AudioIdA=pDataTable.getString(pDataTable.getColumnIndex("AudioIdA"));
        pContent.ChangedCont=(byte)pDataTable.getInt(pDataTable.getColumnIndex("ChangedCont"));
        pContent.CommunityCont=(byte)pDataTable.getInt(pDataTable.getColumnIndex("CommunityCont"));
        pContent.Taxonomie=pDataTable.getString(pDataTable.getColumnIndex("Taxonomie"));
        pContent.DeleteDateCont=pDataTable.getLong(pDataTable.getColumnIndex("DeleteDateCont"));
        pContent.SyncDateCont=pDataTable.getLong(pDataTable.getColumnIndex("SyncDateCont"));
        return pContent;
    }

    /**
     * Expects a row from tabCard joined with tabContent, as selected by getCard,
     * getCardsByUserIds, getCardsSorted and getCardsToStudy. It fills the Card's learning state
     * and a nested CardContent. SyncDate, Community, Changed and SourceId of the card and several
     * content flags are not read here, so those fields keep their defaults on the returned object.
     */
    private Card readCard(Cursor pDataTable) {
        Card pCard = new Card();
        CardContent pContent = new CardContent();
        // Zeile "ID"
        pCard._id = pDataTable.getInt(pDataTable.getColumnIndex("_id"));
        pCard.uId=pDataTable.getString(pDataTable.getColumnIndex("uId"));
        pCard.LessonId=pDataTable.getString(pDataTable.getColumnIndex("LessonId"));
        pCard.Bookmark=(byte)pDataTable.getInt(pDataTable.getColumnIndex("Bookmark"));
        pCard.LastDate=pDataTable.getLong(pDataTable.getColumnIndex("LastDate"));
        pCard.NextDate=pDataTable.getLong(pDataTable.getColumnIndex("NextDate"));
        pCard.OriginDate=pDataTable.getLong(pDataTable.getColumnIndex("OriginDate"));
        pCard.Level=(byte)pDataTable.getInt(pDataTable.getColumnIndex("Level"));
        pCard.ContentId=pDataTable.getString(pDataTable.getColumnIndex("ContentId"));
        pCard.setRepetition(pDataTable.getInt(pDataTable.getColumnIndex("Repetition")));
        pCard.setUncorrect(pDataTable.getInt(pDataTable.getColumnIndex("Uncorrect")));
        pCard.Correct=(byte)pDataTable.getInt(pDataTable.getColumnIndex("Correct"));
        pCard.LearnDirection=(byte)pDataTable.getInt(pDataTable.getColumnIndex("LearnDirection"));
        pCard.ModificationDate=pDataTable.getLong(pDataTable.getColumnIndex("ModificationDate"));
        pCard.DeleteDate=pDataTable.getLong(pDataTable.getColumnIndex("DeleteDate"));
        pCard.LicenceId=pDataTable.getString(pDataTable.getColumnIndex("LicenceId"));
        // Content
        pContent.ContId=pCard.ContentId;
        pContent.ContId=pDataTable.getString(pDataTable.getColumnIndex("ContId"));

        pContent.Answer=pDataTable.getString(pDataTable.getColumnIndex("Answer"));
        pContent.Question=pDataTable.getString(pDataTable.getColumnIndex("Question"));
        pContent.InfoQ=pDataTable.getString(pDataTable.getColumnIndex("InfoQ"));
        pContent.InfoA=pDataTable.getString(pDataTable.getColumnIndex("InfoA"));
        pContent.AdditionalInfo=pDataTable.getString(pDataTable.getColumnIndex("AdditionalInfo"));
        pContent.Taxonomie=pDataTable.getString(pDataTable.getColumnIndex("Taxonomie"));
        pContent.ModificationDateCont=pDataTable.getLong(pDataTable.getColumnIndex("ModificationDateCont"));
        pContent.LicenceIdCont=pDataTable.getString(pDataTable.getColumnIndex("LicenceIdCont"));

        // Writers store these five text fields through CardContent.ensureEncoded; here they are
        // passed through decodeAlternate so the Card carries the readable form.
        pContent.Question = CardContent.decodeAlternate(pContent.Question);
        pContent.Answer = CardContent.decodeAlternate(pContent.Answer);
        pContent.InfoQ = CardContent.decodeAlternate(pContent.InfoQ);
        pContent.InfoA = CardContent.decodeAlternate(pContent.InfoA);
        pContent.AdditionalInfo = CardContent.decodeAlternate(pContent.AdditionalInfo);

        pContent.AudioIdQ=pDataTable.getString(pDataTable.getColumnIndex("AudioIdQ"));
        pContent.AudioIdA=pDataTable.getString(pDataTable.getColumnIndex("AudioIdA"));
        pContent.PictureIdQ=pDataTable.getString(pDataTable.getColumnIndex("PictureIdQ"));
        pContent.PictureIdA=pDataTable.getString(pDataTable.getColumnIndex("PictureIdA"));
        pContent.CommunityCont=(byte)pDataTable.getInt(pDataTable.getColumnIndex("CommunityCont"));

        pCard.Content = pContent;

        return pCard;
    }

	/**
	 * Closes the helper, runs finalize on the instance and clears the static reference so the next
	 * getInstance opens the database again. With no instance it does nothing. Throwable is
	 * declared because finalize declares it.
	 */
	public static void close() throws Throwable{
        if (instance!=null) {
            instance.closeHelper();
            instance.finalize();
            instance = null;
        }
	}

    /**
     * Flat mapping of a joined card and content row into one CardRecord, used by
     * getCardWithContentRecords. Text fields are copied as stored, without decodeAlternate, which
     * keeps them in the same form the writers produce.
     */
    private CardRecord readCardWithContent(Cursor pDataTable) {
        CardRecord cardRecord = new CardRecord();
        cardRecord._id = pDataTable.getInt(pDataTable.getColumnIndex("_id"));
        cardRecord.uId = pDataTable.getString(pDataTable.getColumnIndex("uId"));
        cardRecord.ContentId = pDataTable.getString(pDataTable.getColumnIndex("ContentId"));
        cardRecord.LessonId = pDataTable.getString(pDataTable.getColumnIndex("LessonId"));
        cardRecord.OriginDate = pDataTable.getLong(pDataTable.getColumnIndex("OriginDate"));
        cardRecord.LastDate = pDataTable.getLong(pDataTable.getColumnIndex("LastDate"));
        cardRecord.NextDate = pDataTable.getLong(pDataTable.getColumnIndex("NextDate"));
        cardRecord.Level = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Level"));
        cardRecord.ModificationDate = pDataTable.getLong(pDataTable.getColumnIndex("ModificationDate"));
        cardRecord.Bookmark  = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Bookmark"));
        cardRecord.Repetition = pDataTable.getInt(pDataTable.getColumnIndex("Repetition"));
        cardRecord.Uncorrect = pDataTable.getInt(pDataTable.getColumnIndex("Uncorrect"));
        cardRecord.Correct = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Correct"));
        cardRecord.LicenceId = pDataTable.getString(pDataTable.getColumnIndex("LicenceId"));
        cardRecord.DeleteDate = pDataTable.getLong(pDataTable.getColumnIndex("DeleteDate"));
        cardRecord.SyncDate = pDataTable.getLong(pDataTable.getColumnIndex("SyncDate"));
        cardRecord.Community = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Community"));
        cardRecord.Changed = (byte)pDataTable.getInt(pDataTable.getColumnIndex("Changed"));
        cardRecord.LearnDirection = (byte)pDataTable.getInt(pDataTable.getColumnIndex("LearnDirection"));
        cardRecord.SourceId = pDataTable.getString(pDataTable.getColumnIndex("SourceId"));
        cardRecord.ContId = pDataTable.getString(pDataTable.getColumnIndex("ContId"));
        cardRecord.Question = pDataTable.getString(pDataTable.getColumnIndex("Question"));
        cardRecord.Answer = pDataTable.getString(pDataTable.getColumnIndex("Answer"));
        cardRecord.InfoQ = pDataTable.getString(pDataTable.getColumnIndex("InfoQ"));
        cardRecord.InfoA = pDataTable.getString(pDataTable.getColumnIndex("InfoA"));
        cardRecord.AdditionalInfo = pDataTable.getString(pDataTable.getColumnIndex("AdditionalInfo"));
        cardRecord.ModificationDateCont = pDataTable.getLong(pDataTable.getColumnIndex("ModificationDateCont"));
        cardRecord.LicenceIdCont = pDataTable.getString(pDataTable.getColumnIndex("LicenceIdCont"));
        cardRecord.PictureIdQ = pDataTable.getString(pDataTable.getColumnIndex("PictureIdQ"));
        cardRecord.PictureIdA = pDataTable.getString(pDataTable.getColumnIndex("PictureIdA"));
        cardRecord.AudioIdQ = pDataTable.getString(pDataTable.getColumnIndex("AudioIdQ"));
        cardRecord.AudioIdA = pDataTable.getString(pDataTable.getColumnIndex("AudioIdA"));
        cardRecord.ChangedCont = (byte)pDataTable.getInt(pDataTable.getColumnIndex("ChangedCont"));
        cardRecord.CommunityCont = (byte)pDataTable.getInt(pDataTable.getColumnIndex("CommunityCont"));
        cardRecord.Taxonomie = pDataTable.getString(pDataTable.getColumnIndex("Taxonomie"));
        return cardRecord;
    }

    /**
     * Guards against a helper that was never set before closing it.
     */
    private void closeHelper() {
		if (this.database != null)
			this.database.close();
	}

	/**
	 * Builds the short list entry for one card of getCardViewsForLesson: uid, plain-text question
	 * and answer, level, and a validity flag from Card.isValid on the uid, content id and both
	 * licence ids. Question and answer are decoded, stripped of a fixed HTML wrapper, passed
	 * through htmlListToText, rendered to plain text if still HTML, and for the answer only, known
	 * list markers are rewritten to lines.
	 */
	private CardItem readCardView(Cursor dataTable) {
        String uid = dataTable.getString(dataTable.getColumnIndex("uId"));
        String contentId = dataTable.getString(dataTable.getColumnIndex("ContId"));
        String licenceId = dataTable.getString(dataTable.getColumnIndex("LicenceId"));
        String licenceIdCont = dataTable.getString(dataTable.getColumnIndex("LicenceIdCont"));
        Card card = new Card();
        card.uId = uid;
        card.ContentId = contentId;
        card.Content.ContId = contentId;
        card.LicenceId = licenceId;
        card.Content.LicenceIdCont = licenceIdCont;
        // The throwaway Card holds just the four id fields, so isValid is judged from these alone.
        boolean isValid = card.isValid();
        String answer = dataTable.getString(dataTable.getColumnIndex("Answer"));
        String question = dataTable.getString(dataTable.getColumnIndex("Question"));
        int level = dataTable.getInt(dataTable.getColumnIndex("Level"));
        // A decode failure is only printed; the undecoded stored strings then go through the
        // remaining steps.
        try {
            answer = CardContent.decodeAlternate(answer);
            question = CardContent.decodeAlternate(question);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the exact wrapper "<html><head></head><body>" and "</body></html>" is removed; any
        // other header stays in the string and is handled by the isHtml branch below.
        if (question.startsWith("<html>"))
            question = question.replace("<html><head></head><body>", "").replace("</body></html>", "");
        if (answer.startsWith("<html>"))
            answer = answer.replace("<html><head></head><body>", "").replace("</body></html>", "");
        answer = CardContent.htmlListToText(answer);
        question = CardContent.htmlListToText(question);
        SpannableStringBuilder ssb_question = new SpannableStringBuilder();
        SpannableStringBuilder ssb_answer = new SpannableStringBuilder();
        // Newlines are removed before rendering, and toString keeps only the text of the rendered
        // spans, so all formatting is lost and the CardItem holds plain text.
        if (AppUtils.isHtml(question)) {
            question = question.replace("\n", "");
            ssb_question.append(HtmlCompat.fromHtml(question, 0));
            question = ssb_question.toString();
        }
        if (AppUtils.isHtml(answer)) {
            answer = answer.replace("\n", "");
            ssb_answer.append(HtmlCompat.fromHtml(answer, 0));
            answer = ssb_answer.toString();
        }
        // The answer is checked for three marker styles by its first characters only; once one
        // matches, every marker of that style anywhere in the answer is replaced. Example:
        // "{#red#}{#blue#}" starts with "{#" and has "#}" at index 5, so it becomes " * red\r\n *
        // blue\r\n". The index checks require the closing marker to sit after the opening one.
        if (answer.length() > 0) {
            if ((answer.startsWith("{*#") && answer.indexOf("#*}") >= 3) || (answer.startsWith("{*>") && answer.indexOf("<*}") >= 3)) {
                answer = answer.replace("{*#", " * ").replace("#*}", "\r\n").replace("{*>", " * ").replace("<*}", "\r\n");
            }
            else if ((answer.startsWith("{#") && answer.indexOf("#}") >= 2) || (answer.startsWith("{>") && answer.indexOf("<}") >= 2)) {
                answer = answer.replace("{#", " * ").replace("#}", "\r\n").replace("{>", " * ").replace("<}", "\r\n");
            }
            else if (answer.startsWith("<{a") && answer.indexOf("a}>") >= 2) {
                answer = answer.replace("<{a", "A =").replace("a}>", "\r\n").replace("<{b", "B =").replace("b}>", "\r\n").
                    replace("<{c", "C =").replace("c}>", "\r\n").replace("<{d", "D =").replace("d}>", "\r\n").
                    replace("<{e", "E =").replace("e}>", "\r\n").replace("<{f", "F =").replace("f}>", "\r\n").
                    replace("<{g", "G =").replace("g}>", "\r\n").replace("<{h", "H =").replace("h}>", "\r\n");
            }
        }
        return new CardItem(uid, question, answer, level, isValid);
	}

	/**
	 * Any Throwable from close is printed and swallowed, and the instance is cleared either way,
	 * so a failing close still makes the next getInstance build a new helper.
	 */
	public static void resetInstance() {
		try {
            close();
        } catch (Throwable throwable) {
			throwable.printStackTrace();
		}
        instance=null;
	}
	
	/**
	 * Maps a tabLesson row from SELECT * to a Course; the Title column goes through setName, so
	 * getName returns it later.
	 */
	private Course readLesson(Cursor pDataTable) {
		Course pLesson = new Course();
		pLesson._id = pDataTable.getInt(pDataTable.getColumnIndex("_id"));
		pLesson.uId=pDataTable.getString(pDataTable.getColumnIndex("uId"));
		pLesson.ParentId=pDataTable.getString(pDataTable.getColumnIndex("ParentId"));
		pLesson.setName(pDataTable.getString(pDataTable.getColumnIndex("Title")));
        pLesson.DeleteDate=pDataTable.getLong(pDataTable.getColumnIndex("DeleteDate"));
        pLesson.Community=(byte)pDataTable.getInt(pDataTable.getColumnIndex("Community"));
        pLesson.SourceId=pDataTable.getString(pDataTable.getColumnIndex("SourceId"));
        pLesson.SyncDate=pDataTable.getLong(pDataTable.getColumnIndex("SyncDate"));
        pLesson.LicenceId=pDataTable.getString(pDataTable.getColumnIndex("LicenceId"));
        pLesson.AboStartDate=pDataTable.getLong(pDataTable.getColumnIndex("AboStartDate"));
		pLesson.AboEndDate=pDataTable.getLong(pDataTable.getColumnIndex("AboEndDate"));
		pLesson.IsAbo=(byte)pDataTable.getInt(pDataTable.getColumnIndex("IsAbo"));
		pLesson.ModificationDate=pDataTable.getLong(pDataTable.getColumnIndex("ModificationDate"));
		return pLesson;
	}

	/**
	 * Maps a tabSubject row from SELECT * to a Book; Title is stored through setName like in
	 * readLesson.
	 */
	private Book readSubject(Cursor pDataTable) {
        Book pSubject = new Book();
        pSubject._id=pDataTable.getInt(pDataTable.getColumnIndex("_id"));
        pSubject.uId=pDataTable.getString(pDataTable.getColumnIndex("uId"));
        pSubject.UserId=pDataTable.getString(pDataTable.getColumnIndex("UserId"));
        pSubject.setName(pDataTable.getString(pDataTable.getColumnIndex("Title")));
        pSubject.Icon=pDataTable.getString(pDataTable.getColumnIndex("Icon"));
        pSubject.LastDate=pDataTable.getLong(pDataTable.getColumnIndex("LastDate"));
        pSubject.PublisherId=pDataTable.getInt(pDataTable.getColumnIndex("PublisherId"));
        pSubject.EditionId=pDataTable.getInt(pDataTable.getColumnIndex("EditionId"));
        pSubject.LicenceId=pDataTable.getString(pDataTable.getColumnIndex("LicenceId"));
        pSubject.DeleteDate=pDataTable.getLong(pDataTable.getColumnIndex("DeleteDate"));
        pSubject.StartTime=pDataTable.getLong(pDataTable.getColumnIndex("StartTime"));
        pSubject.EndTime=pDataTable.getLong(pDataTable.getColumnIndex("EndTime"));
        pSubject.Community=(byte)pDataTable.getInt(pDataTable.getColumnIndex("Community"));
        pSubject.SyncDate=pDataTable.getLong(pDataTable.getColumnIndex("SyncDate"));
        pSubject.SourceId=pDataTable.getString(pDataTable.getColumnIndex("SourceId"));
        pSubject.AboStartDate=pDataTable.getLong(pDataTable.getColumnIndex("AboStartDate"));
        pSubject.AboEndDate=pDataTable.getLong(pDataTable.getColumnIndex("AboEndDate"));
        pSubject.IsAbo=(byte)pDataTable.getInt(pDataTable.getColumnIndex("IsAbo"));
        pSubject.ModificationDate=pDataTable.getLong(pDataTable.getColumnIndex("ModificationDate"));
        return pSubject;
	}

    /**
     * Builds one OR clause per table with one placeholder per id, for tabContent on ContId and for
     * tabCard on ContentId, and both clauses share the same argument array. Example: three ids
     * give "[ContId] = ? OR [ContId] = ? OR [ContId] = ?" and the matching ContentId clause. Every
     * card row pointing at a listed content is removed, deleted or not. cleanUpMedia calls it only
     * with a non-empty list.
     */
    private int deleteContentAndCards(List<String> uids) {
        String[] tableNames={"tabContent", "tabCard"};
        String[] whereClause = {"[ContId] = ?", "[ContentId] = ?"};
        for (int i=1; i<uids.size(); i++){
            whereClause[0] += " OR [ContId] = ?";
            whereClause[1] += " OR [ContentId] = ?";
        }
        String[] selectionArgs = uids.toArray(new String[uids.size()]);
        return database.deleteMatched(tableNames, whereClause, selectionArgs);
    }

    /**
     * Reads tabUser by fixed column positions from SELECT *, so it depends on the table's column
     * order: 1 uId, 2 Mail, 5 to 12 SpanLevel1 to SpanLevel8, 13 Comparation, 14
     * IncorrectToLevel1, 17, 19 and 21 the limits and level count, 39 to 44 dates, sizes,
     * TC_Accepted and Rating. A column added before any of these shifts the values; getUser uses
     * the same positions.
     */
    private AppConfig readUser(Cursor pDataTable) {
        AppConfig user = new AppConfig();

        // Zeile "ID"
        user.id= pDataTable.getString(1);
        // Zeile "Mail"
        user.Mail = pDataTable.getString(2);
        // Zeile "SpanLevel1"
        user.SpanLevel1 = pDataTable.getInt(5);
        // Zeile "SpanLevel2"
        user.SpanLevel2 = pDataTable.getInt(6);
        // Zeile "SpanLevel3"
        user.SpanLevel3 = pDataTable.getInt(7);
        // Zeile "SpanLevel4"
        user.SpanLevel4 = pDataTable.getInt(8);
        // Zeile "SpanLevel5"
        user.SpanLevel5 = pDataTable.getInt(9);
        // Zeile "SpanLevel6"
        user.SpanLevel6 = pDataTable.getInt(10);
        // Zeile "SpanLevel7"
        user.SpanLevel7 = pDataTable.getInt(11);
        // Zeile "SpanLevel8"
        user.SpanLevel8 = pDataTable.getInt(12);
        // Zeile "Comparation"
        user.Comparation = pDataTable.getShort(13);
        // Zeile "IncorrectToLevel1"
        user.IncorrectToLevel1 = pDataTable.getShort(14) > 0;
        // Zeile "DailyCardLimit"
        user.DailyCardLimit = pDataTable.getShort(17);
        // Zeile "NumCardsAutoActivate"
        user.NumCardsAutoActivate = pDataTable.getShort(19);
        // Zeile "NumLevels"
        user.NumLevels = pDataTable.getShort(21);
        user.ModificationDate = pDataTable.getLong(39);
        user.SyncDate = pDataTable.getLong(40);
        user.MaxStorageSize = pDataTable.getLong(41);
        user.CurrentStorageSize = pDataTable.getLong(42);
        user.TC_Accepted = pDataTable.getLong(43);
        user.Rating = pDataTable.getShort(44);
        return user;
    }

    /**
     * Shuffles in place by swapping each position i with a random index drawn from 0 to n-1; a
     * list of size 0 or 1 is left unchanged. A new Random is created on each call.
     */
    private void shuffle(List<Card> pCardlist) {
        int n = 0, r = 0;
        Card temp;
        Random rand = new Random();

        n = pCardlist.size();

        for (int i = 0; i < n; i++) {
            r = rand.nextInt(n);

            temp = pCardlist.get(i);
            pCardlist.set(i, pCardlist.get(r));
            pCardlist.set(r, temp);
        }

    }
	
    /**
     * Ids shorter than 32 characters return 0 without querying. The count is taken from getCount
     * of the fetched LicenceId rows rather than SQL COUNT; a row matches when its LessonId matches
     * by LIKE, its LicenceId is the empty string and it is not soft-deleted.
     */
    public int countUnlicensedCards(String pLessonId) {
        if (pLessonId.length()<32) return 0;

        List<String> args = new ArrayList<>();
    	String query = "SELECT [LicenceId] FROM tabCard";

    	query += " WHERE tabCard.[LessonId] LIKE ?";
    	args.add(pLessonId);
        query += " AND tabCard.[LicenceId] = ''";
        query += " AND tabCard.DeleteDate = 0";
        String[] selectionArgs = args.toArray(new String[args.size()]);
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        int count = cursor.getCount();
        if (cursor!=null) cursor.close();
        return count;    	
    }  	
    
    /**
     * Counts due cards in all lessons whose ParentId matches the subject id. Due means NextDate at
     * or before the current time from AppUtils, level between 1 and 5, and DeleteDate 0. Cards are
     * tied to lessons by LIKE on the lesson uId. Returns 0 when no row comes back.
     */
    public int countDueCards(String pSubjectId, int pMaxLevel) {
    	int count=0;
    	String query="SELECT COUNT(tabCard._id)";
    	query+=" FROM (tabCard";
    	query+=" INNER JOIN tabLesson";
    	query+=" ON tabCard.[LessonId] LIKE tabLesson.uId)";
    	query+=" WHERE tabLesson.[ParentId] LIKE ?";
        query+=" AND tabCard.DeleteDate = 0";
    	query+=" AND [NextDate] <= ?";    	
    	query+=" AND [Level] < 6";
    	query+=" AND [Level] > 0";
		String[] selectionArgs={pSubjectId, String.valueOf(AppUtils.getCurrentTime())};
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            	count = cursor.getInt(0);
            }
        	
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return count; 
    }
    
    /**
     * Return codes: -1 when pNumber is below 1, -2 for an empty lesson id, -3 when the lesson has
     * no live level-0 card, otherwise the helper's result for the update. It first collects up to
     * pNumber ids of new cards, then raises exactly those cards to level 1.
     */
    public int activateNewCards(String pLessonId, int pNumber, int pLevel) {
        if (pNumber<1) return -1;
        if (pLessonId.length()==0) return -2;
        String query="SELECT [_id] FROM tabCard";
        query+=" WHERE [LessonId] LIKE ?";
        query+=" AND [Level] = 0";
        query+=" AND [DeleteDate] = 0";
        query+=" LIMIT "+pNumber;
        String[] selectionArgs={pLessonId};
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
		List<Integer> listId=new ArrayList<>();
		try {
			// Pruefe, ob Cursor einen Treffer hat
			if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int counter=0;
                // LIMIT already caps the rows, and the counter stops the loop at pNumber as well.
                do {
                    counter++;
                    if (counter>pNumber) break;
                    listId.add(cursor.getInt(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        if (listId.size()<1) return -3;

        // Alle Karten erhalten Level 1, nextDate = heute; lastDate = heute (==> Karteikartensystem, basierend auf Datum)
        long now = AppUtils.getCurrentTime();
        now=AppUtils.getTodayStart();
        query="UPDATE tabCard SET";   	
        query+=" [Level] = 1 ";
        query+=", [NextDate] = "+now;
        query+=", [LastDate] = "+now;
        query += " WHERE [LessonId] LIKE ?";
        query+=" AND [DeleteDate] = 0";
        // Ids come from the integer _id column and are concatenated directly into one
        // parenthesised OR group. Example: ids 7, 9 and 12 give " AND ([_id] = 7 OR [_id] = 9 OR
        // [_id] = 12)".
        int i=0;
        for (Integer item : listId) {
            if (i == 0) {
            	query += " AND ([_id] = " + item;
            } else {
            	query += " OR [_id] = " + item;
            }
            i++;
        }
        query+=")";
        String[] actionArgs = {pLessonId};
		return database.execSqlWithArgs(query, actionArgs);
    }
    
    /**
     * Counts due cards that are neither new nor learned, with no error or level filter, optionally
     * only bookmarked ones; the id is handed to countCardsDue, which matches it against LessonId.
     */
    public int countLearnableCards(String pSubjectId, int pMaxLevel, boolean pOnlyBookmark) {
    	return countCardsDue(pSubjectId, pMaxLevel, true, true, false, (byte)0, (byte)0, (byte)0, false, pOnlyBookmark);
    }
    
    /**
     * pCompType 0 switches off the level comparison, so the 5 passed as pLevelComp has no effect;
     * only the learned and new flags narrow the count.
     */
    public int countCardsInRange(String pSubjectId, int pMaxLevel, boolean pExcludeLearned, boolean pExcludeNew) {
    	return countCardsInSubject(pSubjectId, pMaxLevel, pExcludeLearned, pExcludeNew, false, (byte)0, (byte)0, (byte)5);
    }
    
	/**
	 * Counts live cards of all lessons whose ParentId matches the subject id; the inner join with
	 * tabSubject means lessons whose parent has no subject row are not counted. pCompType 1 adds
	 * Level <= pLevelComp, 2 adds Level = pLevelComp, and any other value adds no level test.
	 * Example: both exclude flags set with pCompType 1 and pLevelComp 3 leave levels 1 to 3.
	 */
	public int countCardsInSubject(String pSubjectId, int pMaxLevel, boolean pExcludeLearned, boolean pExcludeNew, boolean pOnlyMarkFalse, byte pNumUncorrect, byte pCompType, byte pLevelComp) {
	    int count=0;
		String query="SELECT COUNT(tabCard._id)";
		query+=" FROM ((tabCard";
		query+=" INNER JOIN tabLesson";
		query+=" ON tabCard.[LessonId] LIKE tabLesson.uId)";
		query+=" INNER JOIN tabSubject";
		query+=" ON tabLesson.[ParentId] LIKE tabSubject.uId)";
		query+=" WHERE tabLesson.[ParentId] LIKE ?";
        query+=" AND tabCard.DeleteDate = 0";
		if (pExcludeLearned) {
	    	query+=" AND [Level] < 6";
		}
		if (pExcludeNew) {
	    	query+=" AND [Level] > 0";		
		}		
		if (pOnlyMarkFalse) {	
			// pNumUncorrect is concatenated as a number, so pOnlyMarkFalse with 2 keeps only cards
			// answered wrongly at least twice.
			query+=" AND [Uncorrect] >= "+pNumUncorrect;
		}
		if (pCompType==1) {
			query+=" AND [Level] <= "+pLevelComp;
		}
		else if (pCompType==2) {
			query+=" AND [Level] = "+pLevelComp;
		}			
		String[] selectionArgs={pSubjectId};
        Cursor cursor = this.database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            	count = cursor.getInt(0);
            }
        	
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return count; 
	}
	
	/**
	 * Counts live cards of one lesson. pOnlyNew takes precedence: it keeps just level 0 and skips
	 * every other filter, bookmark included. Otherwise the filters combine as in
	 * countCardsInSubject, plus Bookmark = 1 when pOnlyBookmark is set.
	 */
	public int countCardsInLesson(String pLessonId, int pMaxLevel, boolean pExcludeLearned, boolean pExcludeNew, boolean pOnlyMarkFalse, byte pNumUncorrect, byte pCompType, byte pLevelComp, boolean pOnlyNew, boolean pOnlyBookmark) {
	    int count=0;
		String query="SELECT COUNT(tabCard._id)";
		query+=" FROM tabCard";
		query+=" WHERE [LessonId] LIKE ?";
        query+=" AND DeleteDate = 0";

		if (pOnlyNew) {
			query+=" AND [Level] = 0";
		}
		else {
			if (pExcludeLearned) {
		    	query+=" AND [Level] < 6";
			}
			if (pExcludeNew) {
		    	query+=" AND [Level] > 0";		
			}		
			if (pOnlyMarkFalse) {	
				query+=" AND [Uncorrect] >= "+pNumUncorrect;
			}
			if (pCompType==1) {
				query+=" AND [Level] <= "+pLevelComp;
			}
			else if (pCompType==2) {
				query+=" AND [Level] = "+pLevelComp;
			}
			if (pOnlyBookmark) {
				query+=" AND [Bookmark] = 1";
			}
		}
		String[] selectionArgs={pLessonId};
        Cursor cursor = this.database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            	count = cursor.getInt(0);
            }
        	cursor.close();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return count; 
	}
	
	/**
	 * Shortcut to countCardsInLesson without the error and level-comparison filters; pCompType 0
	 * makes the passed level 5 irrelevant.
	 */
	public int countCardsFiltered(String pLessonId, int pMaxLevel, boolean pExcludeLearned, boolean pExcludeNew, boolean pOnlyNew, boolean pOnlyBookmark) {
		return countCardsInLesson (pLessonId, pMaxLevel, pExcludeLearned, pExcludeNew, false, (byte)0, (byte)0, (byte)5, pOnlyNew, pOnlyBookmark);
	}
			
	/**
	 * Physically removes soft-deleted cards of one user together with their content rows and media
	 * files, limited to the given card uIds when the list is non-empty. A content row is removed
	 * only when no live card of any user still points at it. Rows are deleted in batches, and
	 * media files are removed only after every batch succeeded. Returns the number of deleted
	 * rows, or -1 on a count mismatch or any exception.
	 */
	public int cleanUpMedia(ArrayList<CardBase> pCardRecords, String pUserId) {
        String query = "SELECT tabCard.ContentId, tabContent.PictureIdQ, tabContent.PictureIdA, tabContent.AudioIdQ, tabContent.AudioIdA";
        query += " FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
        query += " WHERE tabCard.[LessonId] IN";
        query += " (SELECT tabLesson.uId FROM tabLesson";
        // The user id and the card uIds are embedded as quoted literals with single quotes
        // doubled; LIKE still treats % and _ inside them as wildcards.
        query += " WHERE tabLesson.ParentId IN (SELECT tabSubject.uId FROM tabSubject WHERE tabSubject.UserId LIKE '" + String.valueOf(pUserId).replace("'", "''") + "'))";
        query += " AND tabCard.DeleteDate > ?";

        if (pCardRecords!=null && pCardRecords.size()>0) {
            query += " AND ( tabCard.[uId] LIKE '"+String.valueOf(pCardRecords.get(0).uId).replace("'", "''")+"'";
            for (int i = 1; i < pCardRecords.size(); i++) {
                query += " OR tabCard.[uId] LIKE '" + String.valueOf(pCardRecords.get(i).uId).replace("'", "''")+"'";
            }
            query+=")";
        }

        // The only bound argument is "0", which turns the last condition into DeleteDate > 0, so
        // just soft-deleted cards are candidates.
        String[] selectionArgs = {Integer.toString(0)};
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        List<String> listMediaID = new ArrayList<>();
        List<String> listLocalPaths = new ArrayList<>();
        List<String> listMediaIDs2 = new ArrayList<>();

        // The ids of contents still in use are read from all live cards in tabCard, not only this
        // user's, and only when there is at least one candidate.
        if (cursor.getCount() > 0) {
            String query2 = "SELECT tabCard.ContentId FROM tabCard";
            query2 += " WHERE tabCard.DeleteDate = 0";
            Cursor cursor2 = database.rawQuery(query2, null);
            if (cursor2 == null) {
                throw new SQLException("Cursor2 is null.");
            }
            if (cursor2.getCount() > 0) {
                cursor2.moveToFirst();
                do {
                    String localid = cursor2.getString(0);
                    if (!listMediaIDs2.contains(localid)) listMediaIDs2.add(localid);
                } while (cursor2.moveToNext());
            }
            cursor2.close();
        }

        int deletedCount = 0;
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    //localpaths
                    if (!listMediaIDs2.contains(cursor.getString(0))) {
                        listMediaID.add(cursor.getString(0));
                        // Picture fields may hold several ids separated by '#', while audio fields
                        // hold one id. Only trimmed values longer than 32 characters count, so
                        // empty and short values are ignored. A NULL media column gives a null
                        // string here, whose length() throws, and the catch below turns that into
                        // -1.
                        if (cursor.getString(1).length() > 32) {
                            String[] temp = cursor.getString(1).split("#");
                            if (temp.length > 0) {
                                for (int i = 0; i < temp.length; i++) {
                                    temp[i] = temp[i].trim();
                                    if (temp[i].length() > 32)
                                        listLocalPaths.add(temp[i]);
                                }
                            }
                        }

                        if (cursor.getString(2).length() > 32) {
                            String[] temp = cursor.getString(2).split("#");
                            if (temp.length > 0) {
                                for (int i = 0; i < temp.length; i++) {
                                    temp[i] = temp[i].trim();
                                    if (temp[i].length() > 32)
                                        listLocalPaths.add(temp[i]);
                                }
                            }
                        }

                        if (cursor.getString(3).length() > 32)
                            listLocalPaths.add(cursor.getString(3).trim());
                        if (cursor.getString(4).length() > 32)
                            listLocalPaths.add(cursor.getString(4).trim());

                        // Content rows and their cards are deleted in batches of 450 ids
                        if (listMediaID.size() >= 450) {
                            int deleted = deleteContentAndCards(listMediaID);
                            // The helper's total is compared with twice the batch size, one
                            // content row and one card row per id; any other total returns -1 at
                            // once, with earlier batches already deleted and no media files
                            // removed.
                            if (deleted / 2 != listMediaID.size()) return -1;
                            deletedCount += deleted;
                            listMediaID.clear();
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Deletes the last batch of fewer than 450 ids under the same count check.
            if (listMediaID.size() > 0) {
                int deleted = deleteContentAndCards(listMediaID);
                if (deleted / 2 != listMediaID.size()) return -1;
                deletedCount += deleted;
                listMediaID.clear();
            }
        } catch (Exception ex) {
            AppLogger.logErrorMessage("DataAdapter", "", ex);
            return -1;
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // File removal runs last, after the cursor is closed and every database batch passed its
        // check.
        AppUtils.removeMediaFiles(context, listLocalPaths);
        return deletedCount;
    }

    /**
     * Soft-deletes cards by uId: DeleteDate and ModificationDate get the same current time. A null
     * or empty array throws. The first id is always included, while later empty ids are skipped;
     * ids are matched with LIKE after doubling single quotes. Rows stay in place until
     * cleanUpMedia or purgeDeletedCards removes them.
     */
    public int softDeleteCards(String[] pCardIds) throws Exception {
        if ((pCardIds == null) || (pCardIds.length == 0)) {
            throw new Exception("cardIds not valid");
        }
        String delTime = Long.toString(AppUtils.getCurrentTime());
        String query = "UPDATE tabCard SET [DeleteDate] = " + delTime + ", ModificationDate = " + delTime + " WHERE [uId] LIKE '" + String.valueOf(pCardIds[0]).replace("'", "''")+"'";
        for (int i=1; i<pCardIds.length; i++){
            if (pCardIds[i].length()>0) query += " OR [uId] LIKE '" + pCardIds[i].replace("'", "''")+"'";
        }
        return database.execSql(query);
    }

    /**
     * Builds one UPDATE per card from the parallel arrays uid_0 and level_0, and the statements
     * run as one helper batch. A statement only changes a card whose stored level still equals
     * level_0[i], so a card whose level moved in the meantime is left alone. Example: uid "A", old
     * level 3 and pLevel_1 1 give "... [Level] = 1 ... WHERE uId LIKE 'A' AND Level = 3". level_0
     * must be at least as long as uid_0.
     */
    public int updateCardLevels(String[] uid_0, Integer[] level_0, int pLevel_1) {
		long now = AppUtils.getCurrentTime();
        long startOfDay = AppUtils.getTodayStart();
		String[] sqlCommands = new String[uid_0.length];

        for (int i=0; i<sqlCommands.length; i++) {
            sqlCommands[i] = "UPDATE tabCard SET";
            sqlCommands[i] += " [Level] = " + pLevel_1;
            sqlCommands[i] += ", [NextDate] = " + startOfDay;
            sqlCommands[i] += ", [LastDate] = " + startOfDay;
            sqlCommands[i] += ", [ModificationDate] = "+ now;
            sqlCommands[i] += " WHERE uId LIKE '" + String.valueOf(uid_0[i]).replace("'", "''") + "' AND Level = "+level_0[i];
        }
        return database.executeBatch(sqlCommands);
    }

    /**
     * Return encoding: exactly one updated row returns the size just written, more than one row
     * returns the row count, and no row returns -1. Example: 2048 bytes for one user returns 2048,
     * while three rows matching the LIKE pattern return 3.
     */
    public long updateStorageSize(long pSizeInByte, String pUserId) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("CurrentStorageSize", pSizeInByte);
		String[] selectionArgs={pUserId};
		int result = database.update("tabUser", updateValues, "uId LIKE ?", selectionArgs);
		if (result==1) return pSizeInByte;
		if (result>1) return result;
		return (long)-1;
	}

    /**
     * Stamps the given card and its content with the current time (origin, next, last and
     * modification dates), sets both Changed flags to 1 and copies the content id into the card,
     * so the card object is changed in place. It then inserts the card row and the content row
     * through one insertBatch call on the two tables, in that order. A null card throws.
     */
    public long insertCard(Card pCard) throws Exception {
		// Pruefe, ob die Parameter utligsprechend sind
		if (pCard == null) { throw new Exception("card is null"); }

        long now = AppUtils.getCurrentTime();

        // Linking the card to its content here is what lets the tabCard and tabContent join in
        // getCard and readCard find the new content row.
        pCard.ContentId = pCard.Content.ContId;
        pCard.OriginDate = now;
        pCard.NextDate = now;
        pCard.ModificationDate = now;
	    pCard.LastDate = now;
	    pCard.Changed = 1;

        pCard.Content.ModificationDateCont = now;
        pCard.Content.ChangedCont = 1;

        String[] tableNames={"tabCard", "tabContent"};
        ContentValues[] updateValues= {new ContentValues(), new ContentValues()};

		// Karte in die Datenbank einfuegen
		updateValues[0].put("uId", pCard.uId);
		updateValues[0].put("ContentId", pCard.ContentId);
		updateValues[0].put("LessonId", pCard.LessonId);
		updateValues[0].put("OriginDate", pCard.OriginDate);
		//last date,next date
		updateValues[0].put("LastDate", pCard.LastDate);
		updateValues[0].put("NextDate", pCard.NextDate);
		updateValues[0].put("Level", pCard.Level);
		updateValues[0].put("ModificationDate", pCard.ModificationDate);
		updateValues[0].put("LicenceId", pCard.LicenceId);
		updateValues[0].put("DeleteDate", pCard.DeleteDate);
		updateValues[0].put("SyncDate", pCard.SyncDate);
		updateValues[0].put("Community", pCard.Community);
		updateValues[0].put("Changed", pCard.Changed);
		updateValues[0].put("SourceId", pCard.SourceId);	

		//Inhalt
   		updateValues[1].put("ContId", pCard.Content.ContId);
   		// The five text fields are stored through ensureEncoded, the form that readCard later
   		// passes through decodeAlternate.
   		updateValues[1].put("Question", CardContent.ensureEncoded(pCard.Content.Question));
   		updateValues[1].put("Answer", CardContent.ensureEncoded(pCard.Content.Answer));
   		updateValues[1].put("InfoQ", CardContent.ensureEncoded(pCard.Content.InfoQ));
		updateValues[1].put("InfoA",  CardContent.ensureEncoded(pCard.Content.InfoA));
   		updateValues[1].put("AdditionalInfo",  CardContent.ensureEncoded(pCard.Content.AdditionalInfo));
		updateValues[1].put("ModificationDateCont", pCard.Content.ModificationDateCont);
		updateValues[1].put("LicenceIdCont", pCard.Content.LicenceIdCont);
        updateValues[1].put("PictureIdQ", pCard.Content.PictureIdQ);
        updateValues[1].put("PictureIdA", pCard.Content.PictureIdA);
        updateValues[1].put("AudioIdQ", pCard.Content.AudioIdQ);
        updateValues[1].put("AudioIdA", pCard.Content.AudioIdA);
        updateValues[1].put("ChangedCont", pCard.Content.ChangedCont);
		updateValues[1].put("CommunityCont", pCard.Content.CommunityCont);
		updateValues[1].put("Taxonomie", pCard.Content.Taxonomie);

		return database.insertBatch(tableNames, updateValues);
	}

	/**
	 * Inserts a new lesson with only uId, ParentId, Title, LicenceId, SyncDate and DeleteDate;
	 * other columns are left to the table. Returns the helper's insert result; a null lesson
	 * throws.
	 */
	public long insertLesson(Course pLesson) throws Exception {
		//Pruefe, ob die Parameter ungueltig sind
		if (pLesson == null) { throw new Exception("lesson is null"); }
		ContentValues Values = new ContentValues();
		Values.put("uId", pLesson.uId);
		Values.put("ParentId", pLesson.ParentId);
		Values.put("Title", pLesson.getName());
        Values.put("LicenceId", pLesson.LicenceId);
        Values.put("SyncDate", pLesson.SyncDate);
		Values.put("DeleteDate", pLesson.DeleteDate);

		return database.insert("tabLesson", Values);
	}

    /**
     * Inserts a new subject with only uId, UserId, Title, LicenceId, SyncDate and DeleteDate; a
     * null subject throws.
     */
    public long insertSubject(Book pSubject) throws Exception {
        // Pruefe, ob die Parameter ungueltig sind
        if (pSubject == null) { throw new Exception("subject is null"); }
        ContentValues Values = new ContentValues();
        Values.put("uId", pSubject.uId);
        Values.put("UserId", pSubject.UserId);
        Values.put("Title", pSubject.getName());
		Values.put("LicenceId", pSubject.LicenceId);
        Values.put("SyncDate", pSubject.SyncDate);
        Values.put("DeleteDate", pSubject.DeleteDate);
        return database.insert("tabSubject", Values);
    }

	/**
	 * Inserts a user row with uId, Mail and the settings fields. PopupHelp and the subscription
	 * dates are not part of the insert, although updateUser writes them later. A null config
	 * throws.
	 */
	public long insertUser(AppConfig pAppConfig) throws Exception {
        // Pruefe, ob die Parameter utligsprechend sind
        if (pAppConfig == null) { throw new Exception("user is null"); }
        ContentValues Values = new ContentValues();
        Values.put("uId", pAppConfig.id);
		Values.put("Mail", pAppConfig.Mail);
        Values.put("SpanLevel1", pAppConfig.SpanLevel1);
        Values.put("SpanLevel2", pAppConfig.SpanLevel2);
        Values.put("SpanLevel3", pAppConfig.SpanLevel3);
        Values.put("SpanLevel4", pAppConfig.SpanLevel4);
        Values.put("SpanLevel5", pAppConfig.SpanLevel5);
        Values.put("SpanLevel6", pAppConfig.SpanLevel6);
        Values.put("SpanLevel7", pAppConfig.SpanLevel7);
        Values.put("SpanLevel8", pAppConfig.SpanLevel8);
        Values.put("NumLevels", pAppConfig.NumLevels);
        Values.put("Comparation", pAppConfig.Comparation);
        Values.put("IncorrectToLevel1", pAppConfig.IncorrectToLevel1);
        Values.put("AutoPlay", pAppConfig.AutoPlay);
        Values.put("ShowAdditionalInfo", pAppConfig.ShowAdditionalInfo);
        Values.put("DailyCardLimit", pAppConfig.DailyCardLimit);
        Values.put("DailyNotification", pAppConfig.DailyNotification);
        Values.put("NumCardsAutoActivate", pAppConfig.NumCardsAutoActivate);
        Values.put("ModificationDate", pAppConfig.ModificationDate);
        Values.put("SyncDate", pAppConfig.SyncDate);
        Values.put("MaxStorageSize", pAppConfig.MaxStorageSize);
        Values.put("CurrentStorageSize", pAppConfig.CurrentStorageSize);
        Values.put("TC_Accepted", pAppConfig.TC_Accepted);
        Values.put("Rating", pAppConfig.Rating);

        return database.insert("tabUser", Values);
    }

    /**
     * Counts due, live cards in the whole table, not limited to a user or lesson, whose level lies
     * in the inclusive range minLevel to maxLevel. Null Short arguments throw on unboxing.
     */
    public long countDueCardsInRange(Short minLevel, Short maxLevel) {

        String where="[NextDate] <= ? AND [Level] >= ? AND [Level] <= ? AND DeleteDate = ?";
        String[] selectionArgs={String.valueOf(AppUtils.getCurrentTime()), Short.toString(minLevel), Short.toString(maxLevel), String.valueOf(0)};
        return database.countRows("tabCard", where, selectionArgs);
    }

    /**
     * Inserts each session on its own and counts those whose insert returned a value above 0; a
     * failed insert does not stop the loop. A null list throws, and an empty list returns 0.
     */
    public long insertStatistics(ArrayList<LearnSession> listLearnSession) throws Exception {
		// Pruefe, ob die Parameter utligsprechend sind
    	if (listLearnSession == null) { throw new Exception("statistic"); }
		int counter=0;
		for (LearnSession statistic : listLearnSession) {
    		ContentValues Values = new ContentValues();
    		Values.put("uId", statistic.uId);
    		Values.put("UserId", statistic.UserId);
    		Values.put("StartTime", statistic.StartTime);
    		Values.put("EndTime", statistic.EndTime);
    		Values.put("LearnDuration", statistic.LearnDuration);
    		Values.put("LevelBeginAvg", statistic.LevelBeginAvg);
    		Values.put("LevelEndAvg", statistic.LevelEndAvg);
    		Values.put("NumOfCardsLearned", statistic.NumOfCardsLearned);
    		Values.put("NumOfKnownCards", statistic.NumOfKnownCards);
    		Values.put("NumOfWrongCards", statistic.NumOfWrongCards);
    		Values.put("NumOfRightCards", statistic.NumOfRightCards);
    		Values.put("TestType", statistic.TestType);
    		Values.put("SyncDate", statistic.SyncDate);
    		Values.put("DeleteDate", statistic.DeleteDate);
    		if (database.insert("tabStatistic", Values)>0) counter++;
		}
        return counter;
    }
	
    /**
     * Inserts cards and, for content ids not yet in contentIds, their content, one insertBatch per
     * card. contentIds must be non-null and mutable: ids of newly inserted contents are added to
     * it, so a second card sharing that content in the same call only gets its card row.
     * getContentIds supplies such a list. Each card whose content is already known adds 1 to
     * fakeCounter so that two rows per card can be divided out at the end.
     */
    public long insertCards(ArrayList<Card> listCards, List<String> contentIds, boolean setCurrentSyncDate) throws Exception {
		if (listCards == null) { throw new Exception("listCards is null"); }
		if (listCards.isEmpty()) return 0;

		long now = AppUtils.getCurrentTime();

		final String[] tableNames = {"tabCard", "tabContent"};
		ContentValues[] Values = { new ContentValues(), new ContentValues() };
		long counter = 0;
		long fakeCounter = 0;

		for (Card card : listCards) {
    		// Both ContentValues are reused for every card and cleared first, so no column of one
    		// card leaks into the next; for a known content Values[1] stays empty.
    		Values[0].clear();
    		Values[1].clear();

			// With setCurrentSyncDate the card object itself gets the current time as SyncDate,
			// which is then written; otherwise the caller's SyncDate is kept.
			if (setCurrentSyncDate) card.SyncDate = now;

    		Values[0].put("uId", card.uId);
    		Values[0].put("ContentId", card.ContentId);
    		Values[0].put("LessonId", card.LessonId);
    		Values[0].put("OriginDate", card.OriginDate);
    		Values[0].put("LastDate", card.LastDate);
    		Values[0].put("NextDate", card.NextDate);
			Values[0].put("Level", card.Level);
    		Values[0].put("ModificationDate", card.ModificationDate);
    		Values[0].put("Bookmark",  card.Bookmark);
			Values[0].put("Repetition",  card.Repetition);
			Values[0].put("Uncorrect",  card.Uncorrect);
			Values[0].put("Correct",  (int) card.Correct);		
			Values[0].put("LicenceId",  card.LicenceId);		
	 		Values[0].put("DeleteDate",  card.DeleteDate);
			Values[0].put("SyncDate", card.SyncDate);
		    Values[0].put("Community",  card.Community);
			Values[0].put("Changed", card.Changed);
			Values[0].put("LearnDirection", card.LearnDirection);
			Values[0].put("SourceId", card.SourceId);

    		// Content is only inserted for content ids not yet known
    		if (contentIds.contains(card.ContentId)==false) {
                if (setCurrentSyncDate) card.Content.SyncDateCont = now;

    			Values[1].put("ContId", card.Content.ContId);
    			Values[1].put("Question", CardContent.ensureEncoded(card.Content.Question));
    			Values[1].put("Answer", CardContent.ensureEncoded(card.Content.Answer));
    			Values[1].put("InfoQ", CardContent.ensureEncoded(card.Content.InfoQ));
   				Values[1].put("InfoA", CardContent.ensureEncoded(card.Content.InfoA));

    			Values[1].put("AdditionalInfo", CardContent.ensureEncoded(card.Content.AdditionalInfo));
    			Values[1].put("ModificationDateCont", card.Content.ModificationDateCont);
    			Values[1].put("LicenceIdCont", card.Content.LicenceIdCont);
   				Values[1].put("PictureIdQ", card.Content.PictureIdQ);
   				Values[1].put("PictureIdA", card.Content.PictureIdA);
    			Values[1].put("AudioIdQ", card.Content.AudioIdQ);
    			Values[1].put("AudioIdA", card.Content.AudioIdA);
   				Values[1].put("ChangedCont", card.Content.ChangedCont);
   				Values[1].put("CommunityCont", card.Content.CommunityCont);
  				Values[1].put("Taxonomie", card.Content.Taxonomie);
				Values[1].put("SyncDateCont", card.Content.SyncDateCont);

    			long r = database.insertBatch(tableNames, Values);
                // Only a result of 2, both rows inserted, marks the content id as known.
                if (r == 2) contentIds.add(card.ContentId);
    			counter+=r;
    		}
    		else {
				fakeCounter++;
				counter += database.insertBatch(tableNames, Values);
			}
    	}
    	// When the helper reports one row for each inserted table, each card adds 2 to the sum.
    	// Example: a new-content card with result 2 and a known-content card with result 1 plus
    	// its fakeCounter 1 give (2 + 1 + 1) / 2 = 2.
    	return (counter+fakeCounter)/2;
    }
    
    /**
     * Inserts each lesson with its full column set and counts inserts whose result is above 0.
     * With setCurrentSyncDate the lesson objects get the current time as SyncDate before writing.
     */
    public long insertLessons(ArrayList<Course> listLessons, boolean setCurrentSyncDate) throws Exception {
		if (listLessons == null) { throw new Exception("listLessons is null"); }
		if (listLessons.isEmpty()) return 0;
    	
  		long counterLessons = 0;
        long now = AppUtils.getCurrentTime();

		for (Course lesson : listLessons) {
            if (setCurrentSyncDate) lesson.SyncDate = now;
    		ContentValues Values = new ContentValues();
    		Values.put("uId", lesson.uId);
    		Values.put("ParentId", lesson.ParentId);
    		Values.put("Title",lesson.getName());
			Values.put("DeleteDate", lesson.DeleteDate);
			Values.put("Community", (int) lesson.Community);
			Values.put("SourceId", lesson.SourceId);
			Values.put("SyncDate", lesson.SyncDate);
			Values.put("LicenceId", lesson.LicenceId);
			Values.put("AboStartDate", lesson.AboStartDate);
			Values.put("AboEndDate", lesson.AboEndDate);
			// Written as "isAbo" while readLesson reads "IsAbo"; SQLite column names are
			// case-insensitive, so both refer to the same column.
			Values.put("isAbo", lesson.IsAbo);
			Values.put("ModificationDate", lesson.ModificationDate);
    		if (database.insert("tabLesson", Values)>0) counterLessons++;
    	}
    	return counterLessons;
    }
  
    /**
     * A key containing '@' is looked up as a mail address, any other key must have at least 32
     * characters or "" is returned without querying. Matching uses LIKE, which in SQLite ignores
     * ASCII case and treats % and _ as wildcards. The first matching row gives column 1 when
     * getEmail is set, otherwise column 0; no match returns "".
     */
    public String findUserId(String key, boolean getEmail) {
		String where;
		if (key.contains("@")) {
			where = "Mail LIKE ?";
		} else {
			if (key.length()<32) return "";
			where = "uId LIKE ?";
		}

        String[] columns={"uId, Mail"};
        String[] selectionArgs={key};

        Cursor cursor = database.query("tabUser", columns, where, selectionArgs, null);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
		if (cursor.moveToFirst() && cursor.getCount() != 0) {
            try {
                cursor.moveToFirst();
                if (getEmail) return cursor.getString(1);
                return cursor.getString(0);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
		} else {
			cursor.close();
			return "";
		}
    }

	/**
	 * Returns the ContId of every row in tabContent, including contents of deleted cards and of
	 * every user; insertCards takes such a list as its set of known contents.
	 */
	public List<String> getContentIds() {
		String query = "SELECT ContId FROM tabContent";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			throw new SQLException("Cursor is null.");
		}
		List<String> result = new ArrayList<>();
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					result.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Shortcut to getCardsToStudy for due cards that are neither new nor learned; pCompType 0
	 * disables the level comparison, so the 6 passed has no effect.
	 */
	public List<Card> getCardsForLesson(String pLessonId, int pMaxLevel, int pNumMax, boolean pOnlyBookmark, boolean pPreserveOrder) {
		return getCardsToStudy(pLessonId, pMaxLevel, true, true, false, (byte)0, (byte)0, (byte)6, pNumMax, pOnlyBookmark, pPreserveOrder);
	}

	/**
	 * Lists every live card of one lesson, matched exactly (=, not LIKE) on LessonId and ordered
	 * by OriginDate, each turned into a CardItem by readCardView.
	 */
	public List<CardItem> getCardViewsForLesson(String pLessonId, int pMaxLevel, boolean pExcludeLearned, boolean pExcludeNew, boolean pOnlyMarkFalse, byte pNumUncorrect, byte pCompType, byte pLevelComp, int pNumMax, boolean pOnlyBookmark) {
		String query = "SELECT * FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
		query += " WHERE tabCard.[LessonId] = ? AND DeleteDate = 0";
		query += " ORDER BY tabCard.[OriginDate]";
		String[] selectionArgs = {pLessonId};
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        throw new SQLException("Cursor is null.");
        }
        List<CardItem> cards = new ArrayList<>();
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do {
                	CardItem card = readCardView(cursor);
                	cards.add(card);
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return cards;
	}
	
	/**
	 * Reads the lesson's live cards with the chosen filters, orders them by OriginDate when
	 * pCompType is 9 and by level otherwise, reads at most pNumMax rows, and sorts them into
	 * buckets by level 0 to 6. pPreserveOrder concatenates the buckets from level 0 up without
	 * changing the order inside a bucket; otherwise each bucket is shuffled and the buckets are
	 * joined from level 6 down to 0. pCompType 9 adds no level filter.
	 */
	public List<Card> getCardsSorted(String pLessonId, int pMaxLevel, boolean pExcludeLearned, boolean pExcludeNew, boolean pOnlyMarkFalse, byte pNumUncorrect, byte pCompType, byte pLevelComp, int pNumMax, boolean pOnlyBookmark, boolean pPreserveOrder) {
		List<Card> result = new ArrayList<>();
		List<Card> listLevel0 = new ArrayList<>();
		List<Card> listLevel1 = new ArrayList<>();
		List<Card> listLevel2 = new ArrayList<>();
		List<Card> listLevel3 = new ArrayList<>();
		List<Card> listLevel4 = new ArrayList<>();
		List<Card> listLevel5 = new ArrayList<>();
		List<Card> listLevel6 = new ArrayList<>();
		String query = "SELECT * FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
		query += " WHERE tabCard.[LessonId] LIKE ?";
		query += " AND DeleteDate = 0";

		if (pExcludeNew) {
			query += " AND [Level] > 0";
		}

		if (pExcludeLearned) {
			query += " AND [Level] < 6";
		}
		if (pOnlyMarkFalse) {
			query += " AND [Uncorrect] >= " + pNumUncorrect;
		}
		if (pCompType == 1) {
			query += " AND [Level] <= " + pLevelComp;
		} else if (pCompType == 2) {
			query += " AND [Level] = " + pLevelComp;
		}

        if (pOnlyBookmark) {
            query += " AND [Bookmark] = 1";
        }

		if (pCompType==9) query += " ORDER BY tabCard.[OriginDate]";
        else query += " ORDER BY [Level] ASC";

		String[] selectionArgs = {pLessonId};

		Cursor cursor = database.rawQuery(query, selectionArgs);

		if (cursor == null) {
			throw new SQLException("Cursor is null.");
		}

		try {
			if (cursor.getCount() > 0) {
				Card card = null;
				cursor.moveToFirst();
				int wrongAnswerCount = 0;
				int counter = 0;
				do {

					if (wrongAnswerCount > 10) {
						wrongAnswerCount = 0;
					}
					wrongAnswerCount++;

					// pNumMax of 0 or below means no cap. The cap applies before bucketing, so
					// with the level ordering the lowest levels fill it first. Example: pNumMax 20
					// stops before reading the 21st row.
					if (pNumMax>0 && counter > (pNumMax - 1)) break;
					counter++;

					card = readCard(cursor);

					//card list einfuegen nach Level
					switch (card.Level) {
					case 0:
						//wenn neue Karte nicht mehr lernen
						if (pExcludeNew) continue;
						listLevel0.add(card);
						break;
					case 1:
						listLevel1.add(card);
						break;
					case 2:
						listLevel2.add(card);
						break;
					case 3:
						listLevel3.add(card);
						break;
					case 4:
						listLevel4.add(card);
						break;
					case 5:
						listLevel5.add(card);
						break;
					case 6:
						listLevel6.add(card);
						break;
					}

				} while (cursor.moveToNext());

				if (pPreserveOrder) {
					if (listLevel0.size() > 0) {
						result.addAll(0, listLevel0);
					}
					if (listLevel1.size() > 0) {
						result.addAll(result.size(), listLevel1);
					}
					if (listLevel2.size() > 0) {
						result.addAll(result.size(), listLevel2);
					}
					if (listLevel3.size() > 0) {
						result.addAll(result.size(), listLevel3);
					}
					if (listLevel4.size() > 0) {
						result.addAll(result.size(), listLevel4);
					}
					if (listLevel5.size() > 0) {
						result.addAll(result.size(), listLevel5);
					}
					if (listLevel6.size() > 0) {
						result.addAll(result.size(), listLevel6);
					}

				} else {
					//Level 6
					if (listLevel6.size() > 0) {
						shuffle(listLevel6);
						result.addAll(0, listLevel6);
					}
			 		//Level 5
					if (listLevel5.size() > 0) {
						shuffle(listLevel5);
						result.addAll(result.size(), listLevel5);
					}
                	//Level 4
					if (listLevel4.size() > 0) {
						shuffle(listLevel4);
						result.addAll(result.size(), listLevel4);
					}
					//Level 3
					if (listLevel3.size() > 0) {
						shuffle(listLevel3);
						result.addAll(result.size(), listLevel3);
					}
					if (listLevel2.size() > 0) {
						shuffle(listLevel2);
						result.addAll(result.size(), listLevel2);
					}
					if (listLevel1.size() > 0) {
						shuffle(listLevel1);
						result.addAll(result.size(), listLevel1);
					}
					if (listLevel0.size() > 0) {
						shuffle(listLevel0);
						result.addAll(result.size(), listLevel0);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns uId and ModificationDate for the user's cards, found through the subject and lesson
	 * subqueries. onlyWithContentId keeps cards whose SourceId or LicenceId is longer than 20
	 * characters; a NULL value makes LENGTH return NULL, so that side of the test does not match.
	 */
	public List<ModificationStamp> getModificationsForCards(String userId, boolean excludeDeleted, boolean onlyWithContentId) {
        List<String> args = new ArrayList<>();
        String query="SELECT uId, ModificationDate FROM tabCard";
        query+=" WHERE tabCard.[LessonId] IN";
        query+=" (SELECT tabLesson.uId FROM tabLesson";
        query+=" WHERE tabLesson.ParentId IN (SELECT tabSubject.uId FROM tabSubject WHERE tabSubject.UserId LIKE ?))";
        args.add(userId);
        if (excludeDeleted) query+=" AND tabCard.DeleteDate = 0";
        if (onlyWithContentId) query+=" AND (LENGTH(tabCard.SourceId) > 20 OR LENGTH(tabCard.LicenceId) > 20)";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
		Cursor cursor=database.rawQuery(query, selectionArgs);
		if (cursor == null) {
			throw new SQLException("Cursor is null.");
		}
        List<ModificationStamp> result=new ArrayList<>();
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					result.add(new ModificationStamp(cursor.getString(0), cursor.getLong(1)));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Fetches live cards with their content by card uId, one placeholder per id, ordered by
	 * OriginDate, and maps them with readCard. The array must hold at least one id, since the
	 * first is read without a check; pUserId does not enter the query.
	 */
	public List<Card> getCardsByUserIds(String pUserId, String[] uIdList) {
		List<String> args = new ArrayList<>();
		String query= "SELECT * FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
		query +=" WHERE DeleteDate = 0 AND (uId = ?";
		args.add(uIdList[0]);
		for (int i=1; i<uIdList.length; i++) {
			query+=" OR uId = ?";
			args.add(uIdList[i]);
		}
		query+=")";
		query+=" ORDER BY tabCard.[OriginDate]";
		String[] selectionArgs={};
		selectionArgs = args.toArray(selectionArgs);
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        List<Card> result = new ArrayList<>();
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do {
                	Card card = readCard(cursor);
                	result.add(card);
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

	/**
	 * Returns the sessions of one user that start and end inside the range. The Date values are
	 * divided by 1000, so the stored StartTime and EndTime are compared as seconds since the
	 * epoch; example: 1,700,000,000,000 ms becomes 1700000000. The user id is embedded as a quoted
	 * literal with quotes doubled. Rows come back ordered by StartTime.
	 */
	public List<LearnSession> getStatistics(Date pStartDate, Date pEndDate, String uId) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<LearnSession> result = new ArrayList<>();
		
        String query="SELECT [_id], [uId], [UserId] , [StartTime], [EndTime], [LevelBeginAvg], LevelEndAvg,";
        query+=" LearnDuration, NumOfCardsLearned, [NumOfKnownCards], [NumOfWrongCards], NewCards,";
        query+=" NewLessons, NewSubjects, LearnedSubjects, LearnedLessons, [TestType], NumOfRightCards";
        query+=" FROM tabStatistic";
        query+=" WHERE [StartTime] >= "+pStartDate.getTime()/1000;
        query+=" AND [EndTime] <= "+pEndDate.getTime()/1000;
        query+=" AND [UserId] = '"+String.valueOf(uId).replace("'", "''")+"'";
        query+=" ORDER BY [StartTime]";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int counter = 0;
                do {
                    LearnSession statistic = new LearnSession();
                    statistic.Id = cursor.getInt(cursor.getColumnIndex("_id"));
                    statistic.uId = cursor.getString(cursor.getColumnIndex("uId"));
                    statistic.UserId = cursor.getString(cursor.getColumnIndex("UserId"));
                    statistic.StartTime = cursor.getInt(cursor.getColumnIndex("StartTime"));
                    statistic.EndTime = cursor.getInt(cursor.getColumnIndex("EndTime"));
                    statistic.LearnDuration = cursor.getInt(cursor.getColumnIndex("LearnDuration"));
                    statistic.LevelBeginAvg = cursor.getInt(cursor.getColumnIndex("LevelBeginAvg"));
                    statistic.LevelEndAvg = cursor.getInt(cursor.getColumnIndex("LevelEndAvg"));
                    statistic.NumOfCardsLearned = cursor.getInt(cursor.getColumnIndex("NumOfCardsLearned"));
                    statistic.NumOfKnownCards = cursor.getInt(cursor.getColumnIndex("NumOfKnownCards"));
                    statistic.NumOfWrongCards = cursor.getInt(cursor.getColumnIndex("NumOfWrongCards"));
                    statistic.TestType = cursor.getInt(cursor.getColumnIndex("TestType"));
                    statistic.NumOfRightCards = cursor.getInt(cursor.getColumnIndex("NumOfRightCards"));
                    // Adding at index counter equals appending, so the list keeps the StartTime
                    // order of the query.
                    result.add(counter, statistic);
                    counter++;
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
	}
		
	/**
	 * Fetches plain tabCard rows, deleted ones included, by uId and maps them with readCardRecord.
	 * The list must hold at least one id.
	 */
	public List<CardBase> getCardRecords(List<String> pCardIdList) {
        List<String> args = new ArrayList<>();
		String query="SELECT * FROM tabCard";
        query+=" WHERE (uId = ?";
        args.add(pCardIdList.get(0));
        for (int i=1; i<pCardIdList.size(); i++){
            query+=" OR uId = ?";
            args.add(pCardIdList.get(i));
        }
        query+=")";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
        Cursor dataTable = database.rawQuery(query, selectionArgs);
        if (dataTable == null) {
        	throw new SQLException("Cursor is null.");
        }
        List<CardBase> result=new ArrayList<>();
        try {
            if(dataTable.getCount() > 0)
            {
                dataTable.moveToFirst();
                do {
                	CardBase cardRecord=readCardRecord(dataTable);
                	result.add(cardRecord);
                } while (dataTable.moveToNext());
            }
        } finally {
            if(dataTable != null) {
                dataTable.close();
            }
        }        
        return result;
    }
		
	/**
	 * True only when updateVersion changed at least one row, meaning the stored version was lower
	 * than pVersion.
	 */
	public boolean upgradeVersion(int pVersion) {
		int result=updateVersion(pVersion);
		return result>0;	
	}
	
	/**
	 * Inserts one session; unlike insertStatistics it does not write SyncDate. True when the
	 * insert result is above 0; a null session throws.
	 */
	public boolean insertStatistic(LearnSession pStatistic) throws Exception {
    	//Pruefe, ob die Parameter ungueltig sind
    	if (pStatistic == null) { throw new Exception("statistic"); }
		ContentValues Values = new ContentValues();
		Values.put("uId",  pStatistic.uId);
		Values.put("UserId",  pStatistic.UserId);
		Values.put("StartTime", pStatistic.StartTime);
		Values.put("EndTime", pStatistic.EndTime);
		Values.put("LevelBeginAvg", pStatistic.LevelBeginAvg);
		Values.put("LevelEndAvg", pStatistic.LevelEndAvg);
		Values.put("LearnDuration", pStatistic.LearnDuration);
		Values.put("NumOfCardsLearned", pStatistic.NumOfCardsLearned);
		Values.put("NumOfKnownCards", pStatistic.NumOfKnownCards);
		Values.put("NumOfWrongCards", pStatistic.NumOfWrongCards);
		Values.put("TestType", pStatistic.TestType);
		Values.put("NumOfRightCards", pStatistic.NumOfRightCards);
		Values.put("DeleteDate", pStatistic.DeleteDate);
		return database.insert("tabStatistic", Values) > 0;
    }

    /**
     * An empty card id throws and a null one fails on length(). ModificationDate is stamped with
     * the current time as well, which is the value getModificationsForCards reports for the card.
     */
    public boolean setBookmark(boolean pBookmarked, String pCardId) throws Exception {
        if (pCardId.length() == 0) {
            throw new Exception("cardId invalid.");
        }
        ContentValues updateValues = new ContentValues();
        updateValues.put("Bookmark",  pBookmarked?1:0);
        updateValues.put("ModificationDate", AppUtils.getCurrentTime());
        String[] selectionArgs={pCardId};
        return database.update("tabCard", updateValues, "uId LIKE ?", selectionArgs) > 0;
    }

    /**
     * Reads Version from the first tabSettings row and returns 0 when the table is empty; any
     * exception is logged and rethrown, and the cursor is closed in both cases.
     */
    public int getVersion() {
        String[] columns = {"Version"};
        Cursor cursor = database.query("tabSettings", columns, null, null, null);
        if (cursor == null) {
            throw new SQLException("Cursor is null.");
        }
        try {
            int version = 0;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                version = cursor.getInt(0);
            }
            return version;
        } catch (Exception ex) {
            AppLogger.logErrorWithTag("DataAdapter", "", ex);
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Only rows whose Version is below pVersion are updated, so the stored version can only rise.
     * Example: stored 5 with pVersion 4 updates no row and returns 0; pVersion 6 updates it and
     * returns 1.
     */
    public int updateVersion(int pVersion) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("Version",  pVersion);
		String[] selectionArgs={Integer.toString(pVersion)};
		int result = database.update("tabSettings", updateValues, "Version < ?", selectionArgs);
		return result;
    }

    /**
     * Writes the learning state of one card (level, dates, answer counts) and stamps
     * ModificationDate with the current time both in the table and on the passed object. A null
     * card throws.
     */
    public int updateCardProgress(Card pCard) throws Exception {
		// Pruefe, ob die Parameter utligsprechend sind
		if (pCard == null) { throw new Exception("card is null."); }
        pCard.ModificationDate = AppUtils.getCurrentTime();
        ContentValues updateValues = new ContentValues();
        updateValues.put("Level", pCard.Level);
        updateValues.put("LastDate", pCard.LastDate);
        updateValues.put("NextDate", pCard.NextDate);
        updateValues.put("Correct", (int) pCard.Correct);
        updateValues.put("Uncorrect", pCard.Uncorrect);
        updateValues.put("Repetition", pCard.Repetition);
        updateValues.put("ModificationDate", pCard.ModificationDate);
        String[] selectionArgs={pCard.uId};
        return database.update("tabCard", updateValues, "uId LIKE ?", selectionArgs);
    }

    /**
     * Runs cleanUpMedia for all of the user's soft-deleted cards with no uId filter. Content rows
     * no live card still uses are removed together with their cards and media files. The return
     * is the number of rows deleted, or -1 from the batch check.
     */
    public int purgeDeletedCards(String pUserId) {
		return cleanUpMedia(null, pUserId);
	}

	/**
	 * Same filters as countCardsInLesson plus the time bound NextDate <= current time, so only
	 * cards due now are counted. pOnlyNew again overrides every other filter. The time is bound as
	 * the second argument.
	 */
	public int countCardsDue(String pLessonId, int pMaxLevel, boolean pExcludeLearned, boolean pExcludeNew, boolean pOnlyMarkFalse, byte pNumUncorrect, byte pCompType, byte pLevelComp, boolean pOnlyNew, boolean pOnlyBookmark) {
	    int count=0;
		String query="SELECT COUNT(tabCard._id)";
		query+=" FROM tabCard";
		query+=" WHERE [LessonId] LIKE ?";
        query+=" AND DeleteDate = 0";
		//Zeitbeschraenkung
		query+=" AND [NextDate] <= ?";
		if (pOnlyNew) {
			query+=" AND [Level] = 0";
		}
		else {
			if (pExcludeLearned) {
		    	query+=" AND [Level] < 6";
			}
			if (pExcludeNew) {
		    	query+=" AND [Level] > 0";		
			}		
			if (pOnlyMarkFalse) {	
				query+=" AND [Uncorrect] >= "+pNumUncorrect;
			}
			if (pCompType==1) {
				query+=" AND [Level] <= "+pLevelComp;
			}
			else if (pCompType==2) {
				query+=" AND [Level] = "+pLevelComp;
			}
			if (pOnlyBookmark) {
				query+=" AND [Bookmark] = 1";
			}
		}
		String[] selectionArgs={pLessonId, String.valueOf(AppUtils.getCurrentTime())};
        Cursor cursor = this.database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            	count = cursor.getInt(0);
            }
        
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return count;

	}
	
	/**
	 * Physically deletes those of the given lessons that are already soft-deleted (DeleteDate >
	 * 0); live lessons in the list stay, and their cards are not touched. A null or empty list
	 * throws.
	 */
	public int deleteLessons(ArrayList<Course> listLessonIds) throws Exception {
		if (listLessonIds==null || listLessonIds.size()<=0) throw new Exception("lesson ids not valid");
        List<String> args = new ArrayList<>();
		String query="([DeleteDate] > 0) AND ([uId] LIKE ?";
        args.add(listLessonIds.get(0).uId);
		for (int i=1; i<listLessonIds.size(); i++) {
            query+=" OR [uId] LIKE ?";
            args.add(listLessonIds.get(i).uId);
        }
		query+=")";
		String[] selectionArgs={};
        selectionArgs=args.toArray(selectionArgs);
        return database.delete("tabLesson", query, selectionArgs);
	}
	
	/**
	 * Renames a subject by uId and stamps ModificationDate with the current time. A null subject
	 * throws.
	 */
	public long updateSubjectTitle(Book pSubject) throws Exception {
		if (pSubject == null) { throw new Exception("subject is null"); }
		ContentValues updateValues = new ContentValues();
		updateValues.put("Title", pSubject.getName());
		updateValues.put("ModificationDate", AppUtils.getCurrentTime());
		String[] selectionArgs={pSubject.uId};
		return database.update("tabSubject", updateValues, "uId LIKE ?", selectionArgs);
	}
		
	/**
	 * Inserts each subject with its full column set and counts inserts whose result is above 0;
	 * with setCurrentSyncDate the subject objects get the current time as SyncDate first.
	 */
	public long insertSubjects(ArrayList<Book> listSubjects, boolean setCurrentSyncDate) throws Exception {
		if (listSubjects == null) { throw new Exception("listSubjects is null"); }
		if (listSubjects.isEmpty()) return 0;
    	
  		long counterSubjects = 0;
        long now = AppUtils.getCurrentTime();

		for (Book subject : listSubjects) {
            if (setCurrentSyncDate) subject.SyncDate = now;
            ContentValues Values = new ContentValues();
    		Values.put("uId", subject.uId);
    		Values.put("UserId", subject.UserId);
    		Values.put("Title",subject.getName());
    		Values.put("Icon",subject.Icon);
    		Values.put("LastDate", subject.LastDate);
    		Values.put("PublisherId",subject.PublisherId);
    		Values.put("EditionId",subject.EditionId);
    		Values.put("LicenceId",subject.LicenceId);
   			Values.put("DeleteDate",subject.DeleteDate);
   			Values.put("StartTime",subject.StartTime);
    		Values.put("EndTime",subject.EndTime);
			Values.put("Community", (long) subject.Community);
    		Values.put("SyncDate", subject.SyncDate);
    		Values.put("SourceId", subject.SourceId);
    		Values.put("AboStartDate", subject.AboStartDate);
    		Values.put("AboEndDate", subject.AboEndDate);
    		Values.put("IsAbo", subject.IsAbo);
    		Values.put("ModificationDate", subject.ModificationDate);
			if (database.insert("tabSubject", Values)>0) counterSubjects++;
    	}
        return counterSubjects;
    }
	
	/**
	 * getCardsSorted with pPreserveOrder fixed to true, so the result runs from level 0 up and
	 * keeps the query order within each level.
	 */
	public List<Card> getCardsOrdered(String pLessonId, int pMaxLevel, boolean pExcludeLearned, boolean pExcludeNew, boolean pOnlyMarkFalse, byte pNumUncorrect, byte pCompType, byte pLevelComp, int pNumMax, boolean pOnlyBookmark) {
		return getCardsSorted(pLessonId, pMaxLevel, pExcludeLearned, pExcludeNew, pOnlyMarkFalse, pNumUncorrect, pCompType, pLevelComp, pNumMax, pOnlyBookmark, true);
	}
	
	/**
	 * Like getCardsSorted but limited to cards due now (NextDate <= current time), always ordered
	 * by level, and with every level bucket shuffled. pPreserveOrder only chooses the bucket
	 * order: true joins them from level 0 up, false from level 6 down. Example: due cards at
	 * levels 1 and 3 come out as shuffled level 1 then shuffled level 3 with true, and the reverse
	 * with false.
	 */
	public List<Card> getCardsToStudy(String pLessonId, int pMaxLevel, boolean pExcludeLearned, boolean pExcludeNew, boolean pOnlyMarkFalse, byte pNumUncorrect, byte pCompType, byte pLevelComp, int pNumMax, boolean pOnlyBookmark, boolean pPreserveOrder) {

		List<Card> result = new ArrayList<>();
		List<Card> listLevel0 = new ArrayList<>();
		List<Card> listLevel1 = new ArrayList<>();
		List<Card> listLevel2 = new ArrayList<>();
		List<Card> listLevel3 = new ArrayList<>();
		List<Card> listLevel4 = new ArrayList<>();
		List<Card> listLevel5 = new ArrayList<>();
		List<Card> listLevel6 = new ArrayList<>();
		String query = "SELECT * FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
		query += " WHERE tabCard.LessonId LIKE ?";
		query += " AND DeleteDate = 0";
		//Zeitbeschraenkung
		query += " AND [NextDate] <= " + AppUtils.getCurrentTime();
		if (pExcludeNew) {
			query += " AND [Level] > 0";
		}
		if (pExcludeLearned) {
			query += " AND [Level] < 6";
		}
		if (pOnlyMarkFalse) {
			query += " AND [Uncorrect] >= " + pNumUncorrect;
		}
		if (pCompType == 1) {
			query += " AND [Level] <= " + pLevelComp;
		} else if (pCompType == 2) {
			query += " AND [Level] = " + pLevelComp;
		}
        if (pOnlyBookmark) {
            query += " AND [Bookmark] = 1";
        }

		query += " ORDER BY [Level]";

		String[] selectionArgs = {pLessonId};

		Cursor cursor = this.database.rawQuery(query, selectionArgs);

		if (cursor == null) {
			throw new SQLException("Cursor is null.");
		}

		try {
			if (cursor.getCount() > 0) {
				Card card = null;
				cursor.moveToFirst();
				int counter = 0;
				int wrongAnswerCount = 0;
				do {
					if (wrongAnswerCount > 10) {
						wrongAnswerCount = 0;
					}
					wrongAnswerCount++;
					// pNumMax of 0 or below reads every row; a positive cap applies before
					// bucketing, so lower levels fill it first.
					if (pNumMax>0 && counter > (pNumMax - 1)) break;
					counter++;

					card = readCard(cursor);

					//card list einfuegen nach Level
					switch (card.Level) {
						case 0:
							listLevel0.add(card);
							break;
						case 1:
							listLevel1.add(card);
							break;
						case 2:
							listLevel2.add(card);
							break;
						case 3:
							listLevel3.add(card);
							break;
						case 4:
							listLevel4.add(card);
							break;
						case 5:
							listLevel5.add(card);
							break;
						case 6:
							listLevel6.add(card);
							break;
					}
				} while (cursor.moveToNext());

				if (pPreserveOrder) {
                    //Level 0
                    if (listLevel0.size() > 0) {
                        shuffle(listLevel0);
                        result.addAll(0, listLevel0);
                    }
                    //Level 1
                    if (listLevel1.size() > 0) {
                        shuffle(listLevel1);
                        result.addAll(result.size(), listLevel1);
                    }
                    //Level 2
                    if (listLevel2.size() > 0) {
                        shuffle(listLevel2);
                        result.addAll(result.size(), listLevel2);
                    }
                    //Level 3
                    if (listLevel3.size() > 0) {
                        shuffle(listLevel3);
                        result.addAll(result.size(), listLevel3);
                    }
                    //Level 4
                    if (listLevel4.size() > 0) {
                        shuffle(listLevel4);
                        result.addAll(result.size(), listLevel4);
                    }
                    //Level 5
                    if (listLevel5.size() > 0) {
                        shuffle(listLevel5);
                        result.addAll(result.size(), listLevel5);
                    }
                    //Level 6
                    if (listLevel6.size() > 0) {
                        shuffle(listLevel6);
                        result.addAll(result.size(), listLevel6);
                    }
				} else {
					//Level 6
					if (listLevel6.size() > 0) {
                        shuffle(listLevel6);
						result.addAll(0, listLevel6);
					}
					//Level 5
					if (listLevel5.size() > 0) {
                        shuffle(listLevel5);
						result.addAll(result.size(), listLevel5);
					}
					//Level 4
					if (listLevel4.size() > 0) {
                        shuffle(listLevel4);
						result.addAll(result.size(), listLevel4);
					}
					//Level 3
					if (listLevel3.size() > 0) {
                        shuffle(listLevel3);
						result.addAll(result.size(), listLevel3);
					}
					if (listLevel2.size() > 0) {
                        shuffle(listLevel2);
						result.addAll(result.size(), listLevel2);
					}
					if (listLevel1.size() > 0) {
                        shuffle(listLevel1);
						result.addAll(result.size(), listLevel1);
					}
					if (listLevel0.size() > 0) {
                        shuffle(listLevel0);
						result.addAll(result.size(), listLevel0);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns the uIds of the user's cards through the subject and lesson subqueries, optionally
	 * only live ones.
	 */
	public List<String> getCardIds(String pUserId, boolean pExcludeDeleted) {
        List<String> args = new ArrayList<>();
        String query="SELECT uId FROM tabCard";
        query+=" WHERE tabCard.[LessonId] IN";
        query+=" (SELECT tabLesson.uId FROM tabLesson";
        query+=" WHERE tabLesson.ParentId IN (SELECT tabSubject.uId FROM tabSubject WHERE tabSubject.UserId LIKE ?))";
        args.add(pUserId);
        if (pExcludeDeleted) query+=" AND tabCard.DeleteDate = 0";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
		Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
        List<String> cardUIds=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
				dataTable.moveToFirst();
				do {
					cardUIds.add(dataTable.getString(0));
				} while (dataTable.moveToNext());
			}
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
		return cardUIds;
	}
	
	/**
	 * Returns content id and content modification time for contents used by the user's cards.
	 * DISTINCT works on the pair, so a content shared by several cards appears once.
	 * onlyWithContentId keeps contents whose LicenceIdCont is longer than 20 characters.
	 */
	public List<ModificationStamp> getDistinctContentModifications(String userId, boolean excludeDeleted, boolean onlyWithContentId) {
        List<String> args = new ArrayList<>();
        String query="SELECT DISTINCT tabContent.ContId, tabContent.ModificationDateCont FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
        query+=" WHERE tabCard.[LessonId] IN";
        query+=" (SELECT tabLesson.uId FROM tabLesson";
        query+=" WHERE tabLesson.ParentId IN (SELECT tabSubject.uId FROM tabSubject WHERE tabSubject.UserId LIKE ?))";
        args.add(userId);
        if (excludeDeleted) query+=" AND tabCard.DeleteDate = 0";
        if (onlyWithContentId) query+=" AND LENGTH(tabContent.LicenceIdCont) > 20";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
		Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
		List<ModificationStamp> result=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
                List<String> contentIds=new ArrayList<>();
				dataTable.moveToFirst();
				do {
					result.add(new ModificationStamp(dataTable.getString(0), dataTable.getLong(1)));
				} while (dataTable.moveToNext());
			}
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
        String s=String.valueOf(result.size());
		return result;
	}
	
	/**
	 * Fetches joined card and content rows by card uId, deleted ones included, and maps them with
	 * readCardWithContent, keeping text in stored form. The list must hold at least one id.
	 */
	public List<CardRecord> getCardWithContentRecords(List<String> pCardIdList) {
        List<String> args = new ArrayList<>();
        String query="SELECT * FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
        query+=" WHERE (uId = ?";
        args.add(pCardIdList.get(0));
        for (int i=1; i<pCardIdList.size(); i++){
            query+=" OR uId = ?";
            args.add(pCardIdList.get(i));
        }
        query+=")";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
        Cursor dataTable = database.rawQuery(query, selectionArgs);
        if (dataTable == null) {
        	throw new SQLException("Cursor is null.");
        }
        List<CardRecord> result=new ArrayList<>();
        try {
            if(dataTable.getCount() > 0)
            {
                dataTable.moveToFirst();
                do {
                	CardRecord cardRecord=readCardWithContent(dataTable);
                	result.add(cardRecord);
                } while (dataTable.moveToNext());
            }
        } finally {
            if(dataTable != null) {
                dataTable.close();
            }
        }        
        return result;
    }
	
	/**
	 * Writes the answer counters of one card and stamps ModificationDate with the current time on
	 * the table and the passed object. A null card throws.
	 */
	public int updateCardCounts(Card pCard) throws Exception{
		// Pruefe, ob die Parameter utligsprechend sind
    	if (pCard == null) { throw new Exception("card"); }
        pCard.ModificationDate = AppUtils.getCurrentTime();
        ContentValues updateValues = new ContentValues();
        updateValues.put("Repetition", pCard.getRepetition());
        updateValues.put("Correct", (int) pCard.Correct);
        updateValues.put("Uncorrect", pCard.getUncorrect());
        updateValues.put("ModificationDate", pCard.ModificationDate);
        String[] selectionArgs={pCard.uId};
        return database.update("tabCard", updateValues, "uId LIKE ?", selectionArgs);
    }
	
	/**
	 * Physically deletes those of the given subjects that are already soft-deleted; live subjects
	 * and the lessons and cards below them are not touched. An empty list throws.
	 */
	public int deleteSubjects(ArrayList<Book> listSubjects) throws Exception {
		if (listSubjects.size()<=0) throw new Exception("subjectIds not valid");
        List<String> args = new ArrayList<>();
		String query=" ([DeleteDate] > 0) AND ([uId] LIKE ?";
        args.add(listSubjects.get(0).uId);
		for (int i=1; i<listSubjects.size(); i++) {
            query+=" OR [uId] LIKE ?";
            args.add(listSubjects.get(i).uId);
        }
		query+=")";
		String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
		return database.delete("tabSubject", query, selectionArgs);
	}
	
	/**
	 * Soft-deletes a lesson and all of its cards with one timestamp in a bound batch: params[i]
	 * belongs to sql[i]. Content rows are not touched; they go when cleanUpMedia purges the
	 * deleted cards. An empty id throws.
	 */
	public long softDeleteLesson(String pLessonId) throws Exception {
		if (pLessonId.length()<=0) throw new Exception("lessonId not valid");
        String[] sql = new String[2];
        String[] params = new String[2];
        String delTime = Long.toString(AppUtils.getCurrentTime());
		sql[0] = "UPDATE tabCard SET [DeleteDate] = " + delTime + ", ModificationDate = " + delTime;
		sql[0] += " WHERE LessonId LIKE ?";
		params[0] = pLessonId;
		sql[1] = "UPDATE tabLesson SET [DeleteDate] = " + delTime + ", ModificationDate = " + delTime;
		sql[1] += " WHERE [uId] LIKE ?";
        params[1] = pLessonId;
        return database.executeBoundBatch(sql, params);
	}
		
	/**
	 * Looks up one card with its content by exact uId, optionally including soft-deleted cards.
	 * Returns null when nothing matches. A null cursor throws NullPointerException here, unlike
	 * the SQLException of the other readers.
	 */
	public Card getCard(String pCardId, boolean pWithDeleted) {
		//Karteikarte finden
        String query="SELECT * FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
        query+=" WHERE tabCard.[uId] = ?";
        if (!pWithDeleted) {
        	query+=" AND DeleteDate = 0";
        }
        String[] selectionArgs={pCardId};
        Cursor dataTable = this.database.rawQuery(query, selectionArgs);
        if (dataTable == null) {
        	throw new NullPointerException("dataTable");
        }
        Card pCard=null;
        try {
            if(dataTable.getCount() > 0)
            {
                dataTable.moveToFirst();
                pCard = readCard(dataTable);
            }
        } finally {
            if(dataTable != null) {
                dataTable.close();
            }
        }
        return pCard;
	}
	
	/**
	 * Returns uId and ModificationDate for the user's lessons. onlyWithContentId keeps lessons
	 * whose SourceId or LicenceId is longer than 20 characters.
	 */
	public List<ModificationStamp> getLessonModifications(String userId, boolean excludeDeleted, boolean onlyWithContentId) {
        List<String> args = new ArrayList<>();
        String query="SELECT uId, ModificationDate FROM tabLesson";
        query+=" WHERE tabLesson.ParentId IN (SELECT tabSubject.uId FROM tabSubject WHERE tabSubject.UserId LIKE ?)";
        args.add(userId);
        if (excludeDeleted) query+=" AND tabLesson.DeleteDate = 0";
        if (onlyWithContentId) query+=" AND (LENGTH(tabLesson.SourceId) > 20 OR LENGTH(tabLesson.LicenceId) > 20)";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
		Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
        List<ModificationStamp> result=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
			dataTable.moveToFirst();
			do {
				result.add(new ModificationStamp(dataTable.getString(0), dataTable.getLong(1)));
				} while (dataTable.moveToNext());
			}
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
		return result;
	}
	
	/**
	 * Fetches content rows by ContId, whatever the parameter name says, and maps them with
	 * readContent, undecoded. The list must hold at least one id.
	 */
	public List<CardContent> getContents(List<String> pCardIdList) {
        List<String> args = new ArrayList<>();
        String query="SELECT * FROM tabContent";
        query+=" WHERE (ContId = ?";
        args.add(pCardIdList.get(0));
        for (int i=1; i<pCardIdList.size(); i++){
            query+=" OR ContId = ?";
            args.add(pCardIdList.get(i));
        }
        query+=")";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
        Cursor dataTable = database.rawQuery(query, selectionArgs);
        if (dataTable == null) {
        	throw new SQLException("Cursor is null.");
        }
        List<CardContent> result = new ArrayList<>();
        try {
            if(dataTable.getCount() > 0)
            {
                dataTable.moveToFirst();
                do {
                	CardContent pContent=readContent(dataTable);
                	result.add(pContent);
                } while (dataTable.moveToNext());
            }
        } finally {
            if(dataTable != null) {
                dataTable.close();
            }
        }        
        return result;
    }
		
	/**
	 * Writes the edited content of a card and stamps ModificationDateCont with the current time
	 * first. The extra condition LENGTH(LicenceIdCont) > 20 means contents without such a licence
	 * id are not updated and the result is 0. Null card or content throws.
	 */
	public int updateContent(Card pCard) throws Exception {
		// Pruefe, ob die Parameter utligsprechend sind
		if (pCard == null) { throw new Exception("card is null"); }
		//Pruefe, ob die Parameter ungueltig sind
		if (pCard.Content == null) { throw new Exception("Content is null"); }
        pCard.Content.ModificationDateCont = AppUtils.getCurrentTime();
        ContentValues updateValues = new ContentValues();
        updateValues.put("Question", CardContent.ensureEncoded(pCard.Content.Question));
        updateValues.put("Answer", CardContent.ensureEncoded(pCard.Content.Answer));
        updateValues.put("InfoQ", CardContent.ensureEncoded(pCard.Content.InfoQ));
        updateValues.put("InfoA", CardContent.ensureEncoded(pCard.Content.InfoA));
        updateValues.put("AdditionalInfo", CardContent.ensureEncoded(pCard.Content.AdditionalInfo));
        updateValues.put("AudioIdQ", pCard.Content.AudioIdQ);
        updateValues.put("AudioIdA", pCard.Content.AudioIdA);
        updateValues.put("PictureIdQ", pCard.Content.PictureIdQ);
        updateValues.put("PictureIdA", pCard.Content.PictureIdA);
        updateValues.put("ModificationDateCont", pCard.Content.ModificationDateCont);
        updateValues.put("Taxonomie", pCard.Content.Taxonomie);
        updateValues.put("CommunityCont", pCard.Content.CommunityCont);
        String[] selectionArgs={pCard.Content.ContId};
        return database.update("tabContent", updateValues, "ContId LIKE ? AND LENGTH(LicenceIdCont) > 20", selectionArgs);
    }

    /**
     * Removes every tabLesson row with DeleteDate above 0 in the whole table, across all subjects
     * and users.
     */
    public int purgeDeletedLessons(String pLessonId) {
        String query=" [DeleteDate] > 0";
        return database.delete("tabLesson", query, null);
    }
	
    /**
     * Applies card records to existing rows by uId and sets each record's SyncDate to the current
     * time first. The condition DeleteDate = 0 leaves cards that are soft-deleted locally
     * unchanged and uncounted. Returns how many records updated at least one row; a null list
     * throws.
     */
    public long updateCardRecords(ArrayList<CardBase> pCardList) throws Exception {
		// Pruefe, ob die Parameter utligsprechend sind
    	if (pCardList == null) { throw new Exception("listCards is null"); }
    	if (pCardList.isEmpty()) return 0;
    	int counter = 0;
		long now = AppUtils.getCurrentTime();
    	for (CardBase card : pCardList) {
            card.SyncDate = now;
    		ContentValues updateValues = new ContentValues();
    		updateValues.put("LessonId", card.LessonId);
    		updateValues.put("OriginDate", card.OriginDate);
    		updateValues.put("LastDate", card.LastDate);
    		updateValues.put("NextDate", card.NextDate);
           	updateValues.put("Level", card.Level);
   			updateValues.put("ModificationDate", card.ModificationDate);
    		updateValues.put("Bookmark",  card.Bookmark);
			updateValues.put("Repetition",  card.Repetition);
			updateValues.put("Uncorrect",  card.Uncorrect);
			updateValues.put("Correct",  (int) card.Correct);
			updateValues.put("LicenceId",  card.LicenceId);
			updateValues.put("DeleteDate",  card.DeleteDate);
   			updateValues.put("SyncDate", card.SyncDate);
			updateValues.put("Community",  card.Community);
   			updateValues.put("Changed", card.Changed);
			updateValues.put("LearnDirection", card.LearnDirection);
			updateValues.put("SourceId", card.SourceId);
    
    		String[] selectionArgs={card.uId};
    		if (database.update("tabCard", updateValues, "uId LIKE ? AND DeleteDate = 0", selectionArgs)>0) counter++;
    	}
		return counter;
   }
    
    /**
     * Returns uId and ModificationDate of the user rows whose uId matches pWhere through LIKE.
     */
    public List<ModificationStamp> getUserModifications(String pWhere, boolean pWithDeleted) {
        List<String> args= new ArrayList<>();
        String query="SELECT uId, ModificationDate FROM tabUser";
        query+=" WHERE uId LIKE ?";
        args.add(pWhere);
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
		Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
		List<ModificationStamp> result=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
				dataTable.moveToFirst();
				do {
					result.add(new ModificationStamp(dataTable.getString(0), dataTable.getLong(1)));
				} while (dataTable.moveToNext());
			}
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
        return result;
    }
	
    /**
     * Returns uId and ModificationDate of the subjects whose UserId matches pWhere.
     * onlyWithContentId keeps subjects whose SourceId or LicenceId is longer than 20 characters.
     */
    public List<ModificationStamp> getSubjectModifications(String pWhere, boolean pExcludeDeleted, boolean onlyWithContentId) {
        List<String> args= new ArrayList<>();
        String query="SELECT uId, ModificationDate FROM tabSubject";
        query+=" WHERE UserId LIKE ?";
		args.add(pWhere);
        if (pExcludeDeleted) query+=" AND DeleteDate = 0";
        if (onlyWithContentId) query+=" AND (LENGTH(tabSubject.SourceId) > 20 OR LENGTH(tabSubject.LicenceId) > 20)";
        String[] selectionArgs={};
        selectionArgs=args.toArray(selectionArgs);
        Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
		List<ModificationStamp> result=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
			dataTable.moveToFirst();
			do {
				result.add(new ModificationStamp(dataTable.getString(0), dataTable.getLong(1)));
				} while (dataTable.moveToNext());
			}
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
		return result;
	}
	
	/**
	 * Fetches lessons by uId, deleted ones included, and maps them with readLesson. The list must
	 * hold at least one id.
	 */
	public List<Course> getLessons(List<String> pUIdList) {
        List<String> args = new ArrayList<>();
        String query="SELECT * FROM tabLesson";
        query+=" WHERE (uId = ?";
        args.add(pUIdList.get(0));
        for (int i=1; i<pUIdList.size(); i++){
            query+=" OR uId = ?";
            args.add(pUIdList.get(i));
        }
        query+=")";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
        Cursor dataTable = database.rawQuery(query, selectionArgs);
        if (dataTable == null) {
        	throw new SQLException("Cursor is null.");
        }
        List<Course> result=new ArrayList<>();
        try {
            if(dataTable.getCount() > 0)
            {
                dataTable.moveToFirst();
                do {
                	Course pLesson = readLesson(dataTable);
                	result.add(pLesson);
                } while (dataTable.moveToNext());
            }
        } finally {
            if(dataTable != null) {
                dataTable.close();
            }
        }        
        return result;
    }
	
	/**
	 * Soft-deletes a subject in three bound updates sharing one timestamp: the cards of all
	 * lessons under it, the lessons, then the subject itself; selectionArgs[i] belongs to
	 * query[i]. Content rows stay. An empty id throws.
	 */
	public int softDeleteSubject(String pSubjectId) throws Exception {
		if (pSubjectId.length()<=0) throw new Exception("subjectId not valid");
        String[] query= new String[3];
        String[] selectionArgs=new String[3];
		String delTime = Long.toString(AppUtils.getCurrentTime());
		query[0] = "UPDATE tabCard";
		query[0] += " SET DeleteDate = " + delTime + ", ModificationDate = " + delTime;
		query[0] += " WHERE LessonId IN ";
		query[0]+=" (SELECT uId FROM tabLesson";
		query[0]+=" WHERE ParentId LIKE ?)";
		selectionArgs[0]=pSubjectId;
		query[1] = "UPDATE tabLesson SET [DeleteDate] = " + delTime + ", ModificationDate = " + delTime;
		query[1] += " WHERE [ParentId] LIKE ?";
		selectionArgs[1]=pSubjectId;
		query[2] = "UPDATE tabSubject SET [DeleteDate] = " + delTime + ", ModificationDate = " + delTime;
		query[2] += " WHERE [uId] LIKE ?";
		selectionArgs[2]=pSubjectId;
		return database.executeBoundBatch(query, selectionArgs);

	}

    /**
     * Applies content records to existing rows by ContId, with SyncDateCont set to the current
     * time on each record first; text fields are stored through ensureEncoded. Returns how many
     * records updated at least one row.
     */
    public long updateContents(ArrayList<CardContent> listContent) throws Exception {
		// Pruefe, ob die Parameter utligsprechend sind
		if (listContent == null) { throw new Exception("listContent is null"); }
		if (listContent.isEmpty()) return 0;

        int counter = 0;
		
		long now = AppUtils.getCurrentTime();
		for (CardContent content : listContent) {
            content.SyncDateCont = now;
            ContentValues updateValues = new ContentValues();
			updateValues.put("Question", CardContent.ensureEncoded(content.Question));
			updateValues.put("Answer", CardContent.ensureEncoded(content.Answer));
			updateValues.put("InfoQ", CardContent.ensureEncoded(content.InfoQ));
			updateValues.put("InfoA", CardContent.ensureEncoded(content.InfoA));
			updateValues.put("AdditionalInfo", CardContent.ensureEncoded(content.AdditionalInfo));
			updateValues.put("ModificationDateCont", content.ModificationDateCont);
			updateValues.put("LicenceIdCont", content.LicenceIdCont);
			updateValues.put("PictureIdQ", content.PictureIdQ);
			updateValues.put("PictureIdA", content.PictureIdA);
			updateValues.put("AudioIdQ", content.AudioIdQ);
			updateValues.put("AudioIdA", content.AudioIdA);
			updateValues.put("ChangedCont", content.ChangedCont);
			updateValues.put("CommunityCont", content.CommunityCont);
			updateValues.put("Taxonomie", content.Taxonomie);
			updateValues.put("DeleteDateCont", content.DeleteDateCont);
			updateValues.put("SyncDateCont", content.SyncDateCont);

            String[] selectionArgs = {content.ContId};
            int result = database.update("tabContent", updateValues, "ContId LIKE ?", selectionArgs);
            if (result > 0) counter++;
		}
        return counter;
	}

	/**
	 * Returns the uIds of the lessons under the user's subjects, optionally only live lessons.
	 */
	public List<String> getLessonIds(String pWhere, boolean pExcludeDeleted) {
        List<String> args=new ArrayList<>();
        String query="SELECT uId FROM tabLesson";
		query+=" WHERE tabLesson.ParentId IN (SELECT tabSubject.uId FROM tabSubject WHERE tabSubject.UserId LIKE ?)";
        args.add(pWhere);
        if (pExcludeDeleted) query+=" AND tabLesson.DeleteDate = 0";
        String[] selectionArgs={};
        selectionArgs=args.toArray(selectionArgs);
        Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
		List<String> uids=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
				dataTable.moveToFirst();
                do {
					uids.add(dataTable.getString(0));
				} while (dataTable.moveToNext());
			}
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
		return uids;
    }

	/**
	 * Fetches statistic rows by statistic uId, whatever the parameter name says. Columns are read
	 * by their position in the explicit select list (1 uId, 2 UserId through 10 NumOfWrongCards,
	 * 16 NumOfRightCards, 17 TestType, 18 DeleteDate, 19 SyncDate), so reordering that list means
	 * updating the indexes. The list must hold at least one id.
	 */
	public List<LearnSession> getStatisticsByUser(List<String> pUserIdList) {
		List<LearnSession> pStatistics = new ArrayList<>();
        List<String> args = new ArrayList<>();
		String query="SELECT [_id], [uId], [UserId], StartTime, EndTime, LearnDuration, LevelBeginAvg,";
		query+=" LevelEndAvg, NumOfCardsLearned, NumOfKnownCards, NumOfWrongCards, LearnedSubjects,";
        query+= " LearnedLessons, NewCards, NewLessons, NewSubjects, NumOfRightCards, [TestType],";
        query+=" DeleteDate, SyncDate";
		query+=" FROM tabStatistic";
		query+=" WHERE (uId = ?";
        args.add(pUserIdList.get(0));
		for (int i=1; i<pUserIdList.size(); i++) {
			query+=" OR uId = ?";
            args.add(pUserIdList.get(i));
		}
		query+=")";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int counter = 0;
                do {
                    LearnSession statistic = new LearnSession();
                    statistic.uId = cursor.getString(1);
                    statistic.UserId = cursor.getString(2);
                    statistic.StartTime = cursor.getInt(3);
                    statistic.EndTime = cursor.getInt(4);
                    statistic.LearnDuration = cursor.getInt(5);
                    statistic.LevelBeginAvg = cursor.getInt(6);
                    statistic.LevelEndAvg = cursor.getInt(7);
                    statistic.NumOfCardsLearned = cursor.getInt(8);
                    statistic.NumOfKnownCards = cursor.getInt(9);
                    statistic.NumOfWrongCards = cursor.getInt(10);
                    statistic.NumOfRightCards = cursor.getInt(16);
                    statistic.TestType = cursor.getInt(17);
                    statistic.DeleteDate = cursor.getLong(18);
                    statistic.SyncDate = cursor.getLong(19);
                    pStatistics.add(counter, statistic);
                    counter++;
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
		return pStatistics;
	}

    /**
     * Removes every tabSubject row with DeleteDate above 0 in the whole table, across all users.
     */
    public int purgeDeletedSubjects(String pSubjectId) {
        String query=" [DeleteDate] > 0 ";
        return database.delete("tabSubject", query, null);
    }

    /**
     * Applies lesson records to existing live rows by uId, with SyncDate set to the current time
     * on each record first; lessons that are soft-deleted locally are left unchanged and
     * uncounted.
     */
    public long updateLessons(ArrayList<Course> listLessons) throws Exception {
		// Pruefe, ob die Parameter utligsprechend sind
		if (listLessons == null) { throw new Exception("listLessons is null"); }
    	if (listLessons.isEmpty()) return 0;
    	
		int counterLessons = 0;
        long now = AppUtils.getCurrentTime();
        for (Course lesson : listLessons) {
            lesson.SyncDate = now;
            ContentValues updateValues = new ContentValues();
            updateValues.put("ParentId", lesson.ParentId);
            updateValues.put("Title", lesson.getName());
            updateValues.put("DeleteDate", lesson.DeleteDate);
            updateValues.put("Community", (int) lesson.Community);
            updateValues.put("SyncDate", lesson.SyncDate);
            updateValues.put("AboStartDate", lesson.AboStartDate);
            updateValues.put("AboEndDate", lesson.AboEndDate);
            updateValues.put("isAbo", lesson.IsAbo);
			updateValues.put("ModificationDate", lesson.ModificationDate);
            String[] selectionArgs={lesson.uId};
            if (database.update("tabLesson", updateValues, "uId LIKE ? AND DeleteDate = 0", selectionArgs)>0) {
                counterLessons++;
            }
        }
        return counterLessons;
    }
	
	/**
	 * Collects media ids of the cards in all lessons whose ParentId matches pWhere, a subject id.
	 * Picture fields are split at '#' and audio fields taken whole, and only trimmed values longer
	 * than 32 characters count, as in cleanUpMedia. The list is not deduplicated, so an id used by
	 * several cards appears more than once.
	 */
	public List<String> getLessonMediaIds(String pWhere, boolean pExcludeDeleted) {
        List<String> args = new ArrayList<>();
        String query="SELECT tabContent.PictureIdQ, tabContent.PictureIdA, tabContent.AudioIdQ, tabContent.AudioIdA";
        query+=" FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
        query+=" WHERE tabCard.[LessonId] IN";
        query+=" (SELECT tabLesson.uId FROM tabLesson WHERE tabLesson.ParentId LIKE ?)";
        args.add(pWhere);
        query+=" AND (tabContent.PictureIdQ != '' OR tabContent.PictureIdA != ''";
        query+=" OR tabContent.AudioIdQ != '' OR tabContent.AudioIdA != '')";
        if (pExcludeDeleted) query+=" AND tabCard.DeleteDate = 0";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
		Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
		List<String> result=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
				dataTable.moveToFirst();
				String[] temp;
				do {
					if (dataTable.getString(0).length()>32) {
						temp=dataTable.getString(0).split("#");
						if (temp.length>0) {
							for (int i=0; i<temp.length; i++) {
								temp[i]=temp[i].trim();
								if (temp[i].length()>32) result.add(temp[i]);
							}
						}
					}
					if (dataTable.getString(1).length()>32) {
						temp=dataTable.getString(1).split("#");
						if (temp.length>0) {
							for (int i=0; i<temp.length; i++) {
								temp[i]=temp[i].trim();
								if (temp[i].length()>32) result.add(temp[i]);
							}
						}
					}
					if (dataTable.getString(2).length()>32) result.add(dataTable.getString(2).trim());
					if (dataTable.getString(3).length()>32) result.add(dataTable.getString(3).trim());
				} while (dataTable.moveToNext());
			}
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
		return result;
	}

    /**
     * Fetches subjects by uId, deleted ones included, and maps them with readSubject. The list
     * must hold at least one id.
     */
    public List<Book> getSubjects(List<String> pUIdList) {
        List<String> args = new ArrayList<>();
        String query="SELECT * FROM tabSubject";
        query+=" WHERE (uId = ?";
        args.add(pUIdList.get(0));
        for (int i=1; i<pUIdList.size(); i++){
            query+=" OR uId = ?";
            args.add(pUIdList.get(i));
        }
        query+=")";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
        Cursor dataTable = database.rawQuery(query, selectionArgs);
        if (dataTable == null) {
        	throw new SQLException("Cursor is null.");
        }
        List<Book> result=new ArrayList<>();
        try {
            if(dataTable.getCount() > 0)
            {
                dataTable.moveToFirst();
                do {
                	Book subject=readSubject(dataTable);
                	result.add(subject);
                } while (dataTable.moveToNext());
            }
        } finally {
            if(dataTable != null) {
                dataTable.close();
            }
        }        
        return result;
    }

	/**
	 * Returns CurrentStorageSize of the first user matching a mail address (key contains '@') or a
	 * uId of at least 32 characters. Returns -1 for a null key, a short non-mail key or no match.
	 */
	public long getCurrentStorageSize(String pWhere) {
        if (pWhere==null) return -1;

		String where;
		if (pWhere.contains("@")) {
			where = "Mail LIKE ?";
		} else {
			if (pWhere.length()<32) return -1;
			where = "uId LIKE ?";
		}

        String[] selectionArgs={pWhere};
        String[] columns={"CurrentStorageSize"};

		Cursor cursor = database.query("tabUser", columns, where, selectionArgs, null);
		if (cursor == null) {
			throw new SQLException("Cursor is null.");
		}

		if (cursor.moveToFirst() && cursor.getCount() != 0) {
			try {
				cursor.moveToFirst();
				return cursor.getLong(0);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			cursor.close();
			return -1;
		}
    }

	/**
	 * Applies subject records to existing live rows by uId, with SyncDate set to the current time
	 * on each record first; soft-deleted subjects are left unchanged and uncounted.
	 */
	public long updateSubjects(ArrayList<Book> listSubjects) throws Exception {
		// Pruefe, ob die Parameter utligsprechend sind
		if (listSubjects == null) { throw new Exception("listSubjects is null"); }
    	if (listSubjects.isEmpty()) return 0;
    	
  		int counterSubjects = 0;
  		long now = AppUtils.getCurrentTime();
		for (Book subject : listSubjects) {
            subject.SyncDate = now;
            ContentValues updateValues = new ContentValues();
			updateValues.put("Title",  subject.getName());
			updateValues.put("DeleteDate",  subject.DeleteDate);
			updateValues.put("Community", (long) subject.Community);
			updateValues.put("SyncDate", subject.SyncDate);
			updateValues.put("AboStartDate", subject.AboStartDate);
			updateValues.put("AboEndDate", subject.AboEndDate);
			updateValues.put("IsAbo", subject.IsAbo);
			updateValues.put("ModificationDate", subject.ModificationDate);

    		String[] selectionArgs={subject.uId};
    		int result=database.update("tabSubject", updateValues, "uId LIKE ? AND DeleteDate = 0", selectionArgs);
    		if (result>0) counterSubjects++;
    	}
        return counterSubjects;
    }

	/**
	 * Same media id extraction as getLessonMediaIds, but over every lesson of every subject of the
	 * user given by pWhere.
	 */
	public List<String> getMediaFileIds(String pWhere, boolean pExcludeDeleted) {
        List<String> args = new ArrayList<>();
        String query="SELECT tabContent.PictureIdQ, tabContent.PictureIdA, tabContent.AudioIdQ, tabContent.AudioIdA";
        query+=" FROM tabCard INNER JOIN tabContent ON tabCard.ContentId = tabContent.ContId";
        query+=" WHERE tabCard.[LessonId] IN";
        query+=" (SELECT tabLesson.uId FROM tabLesson";
        query+=" WHERE tabLesson.ParentId IN (SELECT tabSubject.uId FROM tabSubject WHERE tabSubject.UserId LIKE ?))";
        args.add(pWhere);
        query+=" AND (tabContent.PictureIdQ != '' OR tabContent.PictureIdA != '' OR tabContent.AudioIdQ != '' OR tabContent.AudioIdA != '')";
        if (pExcludeDeleted) query+=" AND tabCard.DeleteDate = 0";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
        Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
		List<String> result=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
				dataTable.moveToFirst();
				String[] temp;
				do {
					if (dataTable.getString(0).length()>32) {
						temp=dataTable.getString(0).split("#");
						if (temp.length>0) {
							for (int i=0; i<temp.length; i++) {
								temp[i]=temp[i].trim();
								if (temp[i].length()>32) result.add(temp[i]);
							}
						}
					}
					if (dataTable.getString(1).length()>32) {
						temp=dataTable.getString(1).split("#");
						if (temp.length>0) {
							for (int i=0; i<temp.length; i++) {
								temp[i]=temp[i].trim();
								if (temp[i].length()>32) result.add(temp[i]);
							}
						}
					}
					if (dataTable.getString(2).length()>32) result.add(dataTable.getString(2).trim());
					if (dataTable.getString(3).length()>32) result.add(dataTable.getString(3).trim());
				} while (dataTable.moveToNext());
			}			
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
		return result;		
    }
  
	/**
	 * Fetches user rows by uId and maps them with readUser, so the positional column order of
	 * tabUser applies. The list must hold at least one id.
	 */
	public List<AppConfig> getUsers(List<String> pUserIdList) {
        List<String> args = new ArrayList<>();
        String query="SELECT * FROM tabUser";
        query+=" WHERE (uId = ?";
        args.add(pUserIdList.get(0));
        for (int i=1; i<pUserIdList.size(); i++){
            query+=" OR uId = ?";
            args.add(pUserIdList.get(i));
        }
        query+=")";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
        Cursor dataTable = database.rawQuery(query, selectionArgs);
        if (dataTable == null) {
        	throw new SQLException("Cursor is null.");
        }
        List<AppConfig> result = new ArrayList<>();
        try {
            if(dataTable.getCount() > 0)
            {
                dataTable.moveToFirst();
                do {
                	AppConfig pAppConfig=readUser(dataTable);
                	result.add(pAppConfig);
                } while (dataTable.moveToNext());
            }
        } finally {
            if(dataTable != null) {
                dataTable.close();
            }
        }        
        return result;
    }

    /**
     * Adds up the rows updated by updateUser for each config. A null element throws from
     * updateUser and stops the loop, with earlier updates already written.
     */
    public int updateUsers(ArrayList<AppConfig> listOfUser) throws Exception {
        // Pruefe, ob die Parameter utligsprechend sind
        if (listOfUser == null) { throw new Exception("listUsers is null"); }
        if (listOfUser.isEmpty()) return 0;

        int counterUsers = 0;
        for (int i=0; i<listOfUser.size(); i++) {
            counterUsers+=updateUser(listOfUser.get(i));
        }
        return counterUsers;
    }

    /**
     * Returns the uIds of the statistics whose UserId matches pWhere, optionally only live ones.
     */
    public List<String> getStatisticIds(String pWhere, boolean pExcludeDeleted) {
        List<String> args= new ArrayList<>();
        String query="SELECT uId FROM tabStatistic";
        query+=" WHERE UserId LIKE ?";
        args.add(pWhere);
        if (pExcludeDeleted) query+=" AND DeleteDate = 0";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
		Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
		List<String> uids=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
			dataTable.moveToFirst();
			do {
				uids.add(dataTable.getString(0));
				} while (dataTable.moveToNext());
			}
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
		return uids;
    }

	/**
	 * Returns the live lessons of a parent keyed by title. When several lessons share a title,
	 * only the first row read is kept. The TreeMap iterates in Java String order, which compares
	 * case-sensitively and can differ from the SQL Title order.
	 */
	public TreeMap<String, Course> getLessonsByParent(String pParentId) {
		String where;
    	String[] columns={"_id", "uId", "Title", "ParentId", "AboEndDate","IsAbo", "SourceId"};
        String[] selectionArgs={pParentId};
        TreeMap<String, Course> listLessons = new TreeMap<>();
        String orderBy="Title";
		where="ParentId LIKE ? AND DeleteDate = 0";
        Cursor cursor = database.query("tabLesson", columns, where, selectionArgs, orderBy);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do {
                    Course pLesson = new Course();
                    pLesson._id = cursor.getInt(0);
                    pLesson.uId = cursor.getString(1);
                    pLesson.setName(cursor.getString(2));
                    pLesson.ParentId = cursor.getString(3);
                    pLesson.AboEndDate = cursor.getLong(4);
                    pLesson.IsAbo = (byte)cursor.getInt(5);
                    pLesson.SourceId=cursor.getString(6);
                    if (!listLessons.containsKey(pLesson.getName())) {
						listLessons.put(pLesson.getName(), pLesson);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return listLessons; 
	}

	/**
	 * Counts live cards per level for one lesson, or for the whole table when the id is empty.
	 * Levels outside 0 to 6 are not counted, and an empty result returns all-zero counts.
	 */
	public LevelCounts getLevelCounts(String pLessonId) {
		LevelCounts counts=new LevelCounts();

    	String[] columns={"Level"};
        String[] selectionArgs;
		Cursor cursor;
		if (pLessonId.length()>0) {
			selectionArgs=new String[]{pLessonId};
			cursor = database.query("tabCard", columns, "LessonId LIKE ? AND DeleteDate = 0", selectionArgs, null);
		}
		else {
			selectionArgs=new String[]{String.valueOf(0)};
			cursor = database.query("tabCard", columns, "DeleteDate = ?", selectionArgs, null);
		}
        
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        if (cursor.getCount()==0) {
        	cursor.close();
        	return counts;
        }       
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do {
                   	switch(cursor.getInt(cursor.getColumnIndex("Level"))) {
						case 0: counts.Level0++; break;
						case 1: counts.Level1++; break;
						case 2: counts.Level2++; break;
						case 3: counts.Level3++; break;
						case 4: counts.Level4++; break;
						case 5: counts.Level5++; break;
						case 6: counts.Level6++; break;
			   		}                   
                } while (cursor.moveToNext());
               
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return counts;
	}
	
	/**
	 * Returns the uIds of the subjects whose UserId matches pWhere, optionally only live ones.
	 */
	public List<String> getSubjectIds(String pWhere, boolean pExcludeDeleted) {
        List<String> args = new ArrayList<>();
        String query = "SELECT uId FROM tabSubject";
        query += " WHERE UserId LIKE ?";
        args.add(pWhere);
        if (pExcludeDeleted) query+=" AND DeleteDate = 0";
        String[] selectionArgs={};
        selectionArgs = args.toArray(selectionArgs);
		Cursor dataTable=database.rawQuery(query, selectionArgs);
		if (dataTable == null) {
			throw new SQLException("Cursor is null.");
		}
		List<String> uids=new ArrayList<>();
		try {
			if (dataTable.getCount() > 0) {
				dataTable.moveToFirst();
				do {
					uids.add(dataTable.getString(0));
				} while (dataTable.moveToNext());
			}
		} finally {
			if (dataTable != null) {
				dataTable.close();
			}
		}
		return uids;
	}
  
	/**
	 * Returns partial Card objects holding only scheduling fields (next date, level and answer
	 * counts) for the user's live cards, ordered by level ascending; ids and content are left
	 * empty.
	 */
	public List<Card> getCardSchedules(String pUserId) {
		List<Card> result=new ArrayList<>();

        String query="SELECT [NextDate], [Level], [Repetition], [Uncorrect], [Correct] FROM tabCard";
        query+=" WHERE DeleteDate = 0";
        query+=" AND tabCard.[LessonId] IN";
        query+=" (SELECT tabLesson.[uId] FROM tabLesson WHERE tabLesson.[ParentId] IN";
        query+=" (SELECT tabSubject.[uId] FROM tabSubject WHERE tabSubject.[UserId] LIKE ?))";
        query+=" ORDER BY tabCard.Level ASC";
        String[] selectionArgs={pUserId};

        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        try {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do {
                    Card card = new Card();
                    card.NextDate=cursor.getLong(cursor.getColumnIndex("NextDate"));
                    card.Level=(byte)cursor.getInt(cursor.getColumnIndex("Level"));
                    card.setRepetition(cursor.getInt(cursor.getColumnIndex("Repetition")));
                    card.setUncorrect(cursor.getInt(cursor.getColumnIndex("Uncorrect")));
                    card.Correct=(byte)cursor.getInt(cursor.getColumnIndex("Correct"));
                    result.add(card);
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;		
	}
	
	/**
	 * Returns the mean level of the user's live, not yet learned cards (level below 6) times 100,
	 * truncated. Example: levels 1, 2 and 2 give 5 / 3 = 1.666, which returns 166. No matching
	 * card returns 0.
	 */
	public int getAverageLevel(String pUserId) {
        String query = "SELECT [Level] AS Level FROM tabCard";
        query += " WHERE tabCard.[LessonId] IN";
        query += " (SELECT tabLesson.uId FROM tabLesson";
        query += " WHERE tabLesson.ParentId IN (SELECT tabSubject.uId FROM tabSubject WHERE tabSubject.UserId LIKE ?))";
        query+=" AND tabCard.DeleteDate = 0";
        query+=" AND [Level] < 6";
		String[] selectionArgs={pUserId};
		Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
        long sum=0;
        float average=0;
        int counter=0;
        try {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                	sum+=cursor.getInt(0);
                	counter++;
                } while (cursor.moveToNext());
            }
            if (counter>0) average=(float)sum/counter;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return (int)(average*100);
	}

	/**
	 * Maps each live subject uId of the user to its PublisherId zero-padded to five digits, or ""
	 * when the id is 0 or below; example: 42 becomes "00042". The first row per uId is kept. An
	 * empty user id throws.
	 */
	public TreeMap<String, String> getSubjectPublisherMap(String pUserId) throws Exception {
		if (pUserId.length()<1) throw new Exception("UserId not correct.");
		
		String[] columns={"_id", "uId", "PublisherId"};
		String[] selectionArgs={pUserId};
		TreeMap<String, String> listPublishers = new TreeMap<>();
		Cursor cursor = database.query("tabSubject", columns, "UserId LIKE ? AND DeleteDate = 0", selectionArgs, null); 
      
		if (cursor == null) {
			throw new SQLException("Cursor is null.");
		}
		try {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				// One Book instance is reused only as a holder for the current uId; it is not put
				// into the map.
				Book pSubject=new Book();
				Short pShort=0;
				do {
					pSubject.uId=cursor.getString(1);
					pShort=cursor.getShort(2);
					String pSubjectNumber="";
					if (pShort>0) pSubjectNumber=String.format("%05d", pShort);
					if (!listPublishers.containsKey(pSubject.uId)) {
						listPublishers.put(pSubject.uId, pSubjectNumber);					
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if(cursor != null) {
			cursor.close();
			}
		}
		return listPublishers;			
	}
	
	/**
	 * Counts the user's live cards whose LicenceId has at least 32 characters. A null id or one
	 * shorter than 32 characters returns -1 without querying.
	 */
	public long countLicensedCards(String pUserId) {
		if (pUserId == null || pUserId.length()<32) return -1;
		String query = "SELECT COUNT(tabCard._id) FROM tabCard";
		query+=" WHERE tabCard.[LessonId] IN";
		query+=" (SELECT tabLesson.uId FROM tabLesson";
		query+=" WHERE tabLesson.ParentId IN (SELECT tabSubject.uId FROM tabSubject WHERE tabSubject.UserId LIKE ?))";
		query+=" AND tabCard.DeleteDate = 0";
		query+=" AND LENGTH(LicenceId) >= 32";
		String[] selectionArgs={pUserId};
		Cursor cursor = database.rawQuery(query, selectionArgs);
		if (cursor == null) {
			throw new SQLException("Cursor is null.");
		}
		int result=0;
		try {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getInt(0);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
    	return result;
	}
	
	/**
	 * Returns a Book holding only _id, uId and LicenceId of the first match. When nothing matches,
	 * a Book with its default fields is returned rather than null. An empty id throws.
	 */
	public Book getSubject(String pSubjectId) throws Exception {
		if (pSubjectId.length()<1) throw new Exception("SubjectId not correct.");
		String[] columns={"_id", "uId", "LicenceId"};
		String[] selectionArgs={pSubjectId};
		Book pSubject = new Book();
		Cursor cursor;
		cursor = database.query("tabSubject", columns, "uId LIKE ?", selectionArgs, null); 
				
		if (cursor == null) {
			throw new SQLException("Cursor is null.");
		}
		try {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				pSubject._id = cursor.getInt(0);
				pSubject.uId=cursor.getString(1);
				pSubject.LicenceId=cursor.getString(2);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return pSubject;			
	}
	
    /**
     * Returns the user's live subjects keyed by title, despite the parameter name taking a user
     * id. Only the first subject per title is kept, and the map iterates in Java String order.
     */
    public TreeMap<String, Book> getSubjectsByTitle(String pNameId) throws Exception {
        if (pNameId.length()<1) throw new Exception("UserId not correct.");

        String[] columns={"_id", "uId", "Title", "UserId", "Icon", "AboEndDate", "IsAbo", "SourceId"};
        String[] selectionArgs={pNameId};
        TreeMap<String, Book> listSubjects = new TreeMap<>();
        Cursor cursor = database.query("tabSubject", columns, "UserId LIKE ? AND DeleteDate = 0", selectionArgs, "Title");
		
        if (cursor == null) {
            throw new SQLException("Cursor is null.");
        }

		try {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Book pSubject = new Book();
					pSubject._id = cursor.getInt(0);
					pSubject.uId = cursor.getString(1);
					pSubject.setName(cursor.getString(2));
					pSubject.UserId = cursor.getString(3);
					pSubject.Icon = cursor.getString(4);
					pSubject.AboEndDate = cursor.getLong(5);
					pSubject.IsAbo = (byte)cursor.getInt(6);
					pSubject.SourceId=cursor.getString(7);
					if (!listSubjects.containsKey(pSubject.getName())) {
						listSubjects.put(pSubject.getName(), pSubject);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
        return listSubjects;
    }
    
	/**
	 * Returns the user settings of the first row matching a mail address (key contains '@') or a
	 * uId of at least 32 characters, read from all columns by position, with the same positions as
	 * readUser plus further flags. Returns null for a null or short key and when nothing matches.
	 */
	public UserSettings getUser(String pWhere) {
		if (pWhere==null) return null;

		String where;
		if (pWhere.contains("@")) {
			where = "Mail LIKE ?";
		} else {
			if (pWhere.length()<32) return null;
			where = "uId LIKE ?";
		}

        String[] selectionArgs={pWhere};
        Cursor cursor=null;

		cursor = database.query("tabUser", null, where, selectionArgs, null);
           
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }       
		if (cursor.moveToFirst() && cursor.getCount() != 0) {
			UserSettings pAppConfig=new UserSettings();
			try {
				cursor.moveToFirst();
				pAppConfig._id = cursor.getInt(0);
				pAppConfig.uId=cursor.getString(1);
				pAppConfig.Mail=cursor.getString(2);
				pAppConfig.AutoLogon=(byte)cursor.getShort(4);
				pAppConfig.SpanLevel1 = cursor.getInt(5);
				pAppConfig.SpanLevel2 = cursor.getInt(6);
				pAppConfig.SpanLevel3 = cursor.getInt(7);
				pAppConfig.SpanLevel4 = cursor.getInt(8);
				pAppConfig.SpanLevel5 = cursor.getInt(9);
				pAppConfig.SpanLevel6 = cursor.getInt(10);
				pAppConfig.SpanLevel7 = cursor.getInt(11);
				pAppConfig.SpanLevel8 = cursor.getInt(12);
				pAppConfig.Comparation=(byte)cursor.getShort(13);
				pAppConfig.IncorrectToLevel1=(byte)cursor.getShort(14);
				pAppConfig.AutoPlay=(byte)cursor.getShort(15);
				pAppConfig.ShowAdditionalInfo=(byte)cursor.getShort(16);
				pAppConfig.DailyCardLimit=cursor.getShort(17);
				pAppConfig.DailyNotification=(byte)cursor.getShort(18);
				pAppConfig.NumCardsAutoActivate=cursor.getShort(19);
				pAppConfig.NumLevels=cursor.getShort(21);
				pAppConfig.OnlySyncWLAN=(byte)cursor.getShort(22);
				pAppConfig.AutoSync=(byte)cursor.getShort(23);
				pAppConfig.PopupHelp=(byte)cursor.getShort(35);
				pAppConfig.ModificationDate = cursor.getLong(39);
				pAppConfig.SyncDate = cursor.getLong(40);
				pAppConfig.MaxStorageSize = cursor.getLong(41);
				pAppConfig.CurrentStorageSize = cursor.getLong(42);
				pAppConfig.TC_Accepted = cursor.getLong(43);
				pAppConfig.Rating = cursor.getShort(44);
				return pAppConfig;
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		} else {
			cursor.close();
			return null;
		}	
	}

    /**
     * Looks up a uId by mail through LIKE, without the '@' check of findUserId; no match returns
     * "".
     */
    public String getUserIdByMail(String pMail) {
        String where = "Mail LIKE ?";
        String[] columns={"uId, Mail"};
        String[] selectionArgs={pMail};
        Cursor cursor = database.query("tabUser", columns, where, selectionArgs, null);
        if (cursor == null) {
        	throw new SQLException("Cursor is null.");
        }
		if (cursor.moveToFirst() && cursor.getCount() != 0) {
			try {
				cursor.moveToFirst();
				return cursor.getString(0);
			} finally {
				if (cursor!=null) cursor.close();
			}
		} else {
			cursor.close();
			return "";
		}
    }

    @SneakyThrows
    public long activateLessonAbo(String pLessonId) {
		//Pruefe, ob alle Parameter utligsprechend sind
		if (pLessonId == null) throw new Exception("lessonId is null");
		if (pLessonId.isEmpty()) return 0;

		ContentValues updateValues = new ContentValues();
		updateValues.put("AboEndDate", 1);
		updateValues.put("isAbo", 1);
		String[] selectionArgs={pLessonId};
		int result=database.update("tabLesson", updateValues, "uId LIKE ? AND DeleteDate = 0", selectionArgs);
        return result > 0 ? 1 : 0;
	}

    /**
     * Same as activateLessonAbo, applied to a live subject row in tabSubject.
     */
    @SneakyThrows
    public long activateSubjectAbo(String pSubjectId) {
        //Pruefe, ob alle Parameter utligsprechend sind
        if (pSubjectId == null) throw new Exception("subjectId is null");
        if (pSubjectId.isEmpty()) return 0;

        ContentValues updateValues = new ContentValues();
        updateValues.put("AboEndDate", 1);
        updateValues.put("isAbo", 1);
        String[] selectionArgs={pSubjectId};
        int result=database.update("tabSubject", updateValues, "uId LIKE ? AND DeleteDate = 0", selectionArgs);
        return result > 0 ? 1 : 0;
    }
}
