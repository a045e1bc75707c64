/*
 * Synchronizes the local learning data (cards, card contents, lessons, subjects, statistics and
 * user settings), media files and log files with a server over HTTP. Most public sync methods
 * follow one pattern. They read ids or modification stamps from the local DataAdapter and post
 * them to a server path. They parse the JSON reply into a PagedResult with one of the private
 * parse methods, then fetch or send the matching records in fixed-size batches and write the
 * outcome back through DataAdapter. The returned counts share a convention: the number of items
 * handled when every item is accounted for, 0 when there is nothing to do, and -1 for an
 * unsupported sync type or a count mismatch, which is logged through AppLogger. Batch loops poll
 * the progress callback's cancelled flag and throw TimeoutException, and most report progress
 * through the STEP_OF format string.
 */
package de.tellalin.TellaLin_android.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.tellalin.TellaLin_android.MemoStep6Main;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.exception.ParseException2;
import de.tellalin.TellaLin_android.exception.StorageLimitException;
import de.tellalin.TellaLin_android.exception.StorageException;
import de.tellalin.TellaLin_android.exception.TimeoutException;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.AppConfig;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.CardBase;
import de.tellalin.TellaLin_android.model.CardContent;
import de.tellalin.TellaLin_android.model.CardRecord;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.model.ModificationStamp;
import de.tellalin.TellaLin_android.model.PagedResult;
import de.tellalin.TellaLin_android.model.Result;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.tellalin_android_2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one DataAdapter, HttpService and FileHttpClient, each taken from its getInstance in the
 * constructor, plus the Context and the progress callback of one sync run. The batch loops read
 * progressCallback.cancelled and call showStep without a null check, so those methods need the
 * callback passed to the constructor to be non-null.
 */
public class SyncRepository
{
    /**
     * Format string read from resources in the constructor and always formatted with two integers,
     * the current step and the total. For example, String.format(STEP_OF, 2, 5) yields the text
     * for the second of five batches.
     */
    private String STEP_OF;
    /**
     * Receives progress text through showStep and exposes the cancelled flag that every batch loop
     * checks before its next request; a set flag ends the running method with TimeoutException.
     */
    private MemoStep6Main.SyncTask progressCallback = null;

    /**
     * Local store; it supplies the ids, modification stamps and records that are sent, and it
     * stores the records that come back.
     */
    private DataAdapter local = null;

    /**
     * JSON client for the id and record exchanges. Its methods return the reply text, and an empty
     * string is treated throughout as "no reply".
     */
    private HttpService remote = null;
    /**
     * Client for file uploads, downloads and plain-text id lists of media and log files.
     */
    private FileHttpClient remoteFile = null;
    private Context context = null;

    /**
     * Static cached instance that releaseInstance clears; the constructor does not assign it.
     */
    private static volatile SyncRepository instance = null;

	/**
	 * Drops the cached state so that the next use starts with fresh singletons. The DataAdapter
	 * singleton is reset first and unconditionally, even when no cached repository exists.
	 */
	public static void releaseInstance()
	{
		DataAdapter.resetInstance();

        if(instance != null)
        {
			// finalize is called directly on the cached object. Any Throwable it raises is printed
			// and swallowed, so the reference is still set to null afterwards.
			try { instance.finalize(); } 
			catch (Throwable e) { e.printStackTrace(); }

            instance = null;
		}
	}
	
	/**
	 * Binds the repository to one Context and one sync callback. The context must be non-null
	 * because it is used at once for the resource string and for the three singleton lookups.
	 */
	public SyncRepository(Context context, MemoStep6Main.SyncTask callback)
	{
		this.context = context;
		// Read once here, so every progress text in this instance uses the locale in effect at
		// construction time.
		STEP_OF = context.getString(R.string.step_of);
		
		// The three collaborators come from their getInstance methods. Releasing the DataAdapter
		// through releaseInstance does not update the reference held here; a new SyncRepository
		// has to be built to pick up the new adapter.
		remote = HttpService.getInstance(context);
		remoteFile = FileHttpClient.getInstance(context);
		local = DataAdapter.getInstance(context);
        
		// Stored last. Loops read its cancelled flag between requests, so a cancellation takes
		// effect only at the next batch boundary or item, not during a running request.
		progressCallback = callback;
	}

    //
    // Result for loaded users
    //

    private PagedResult<AppConfig> parseUserResponse(String text, boolean singleItem) throws JSONException
    {
        // Parses a user reply into AppConfig objects. The header keys succeeded, value and message
        // are required: the strict getters throw JSONException when one is missing, and the
        // exception reaches the caller. With singleItem true the single "item" object is read;
        // otherwise each entry of the "items" array is read. Item fields are read only when
        // succeeded is true.
        JSONObject jObj = new JSONObject(text);

        PagedResult<AppConfig> dataResult = new PagedResult<>();
        // The list is created even when nothing is parsed, so callers can call isEmpty on items
        // without a null check.
        dataResult.items = new ArrayList<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        boolean succeeded = dataResult.Succeeded;

        if(singleItem)
        {
            if(succeeded && jObj.has("item"))
            {
                // The single item is written into the item already held by the result
                AppConfig item = dataResult.Item;
                JSONObject jItem = jObj.getJSONObject("item");

                // Every user key is read with a strict getter, so a single missing key such as
                // "rating" aborts the whole parse with JSONException rather than leaving that
                // field at its default.
                item.id = jItem.getString("uId");
                item.Mail = jItem.getString("mail");

                // The int from JSON is narrowed to short, so values outside -32768..32767 wrap.
                // For example, 40000 becomes -25536.
                item.SpanLevel1 = (short)jItem.getInt("spanLevel1");
                item.SpanLevel2 = (short)jItem.getInt("spanLevel2");
                item.SpanLevel3 = jItem.getInt("spanLevel3");
                item.SpanLevel4 = jItem.getInt("spanLevel4");
                item.SpanLevel5 = jItem.getInt("spanLevel5");

                item.SpanLevel6 = jItem.getInt("spanLevel6");
                item.SpanLevel7 = jItem.getInt("spanLevel7");
                item.SpanLevel8 = jItem.getInt("spanLevel8");

                item.NumLevels = jItem.getInt("numLevels");

                // The value is narrowed to byte before being widened to short, so only its low 8
                // bits survive. For example, 200 becomes (byte) -56 and then the short -56, while
                // 5 stays 5.
                item.Comparation = (short) ((byte)jItem.getInt("comparation"));
                item.IncorrectToLevel1 = jItem.getBoolean("incorrectToLevel1");

                item.DailyCardLimit = (short)jItem.getInt("dailyCardLimit");
                item.NumCardsAutoActivate = (short)jItem.getInt("numCardsAutoActivate");

                item.ModificationDate = jItem.getLong("modificationDate");
                item.MaxStorageSize = jItem.getLong("maxStorageSize");

                item.CurrentStorageSize = jItem.getLong("currentStorageSize");
                item.SyncDate = jItem.getLong("syncDate");

                item.AboEndDate = jItem.getLong("aboEndDate");
                item.AboStartDate = jItem.getLong("aboStartDate");

                item.TC_Accepted = jItem.getLong("tC_Accepted");
                item.Rating = (short)jItem.getInt("rating");
            }
        }
        else
        {
            if(succeeded && jObj.has("items"))
            {
                // getString returns the array's JSON text whether the server sends items as a
                // nested array or as a string holding an array. Building a new JSONArray from that
                // text therefore handles both forms.
                JSONArray jResult = new JSONArray(jObj.getString("items"));

                for(int i = 0; i < jResult.length(); i++)
                {
                    // A fresh AppConfig per entry; the list keeps the server's order.
                    AppConfig item = new AppConfig();
                    JSONObject jItem = jResult.getJSONObject(i);

                    item.id = jItem.getString("uId");
                    item.Mail = jItem.getString("mail");

                    item.SpanLevel1 = (short)jItem.getInt("spanLevel1");
                    item.SpanLevel2 = (short)jItem.getInt("spanLevel2");
                    item.SpanLevel3 = jItem.getInt("spanLevel3");
                    item.SpanLevel4 = jItem.getInt("spanLevel4");
                    item.SpanLevel5 = jItem.getInt("spanLevel5");

                    item.SpanLevel6 = jItem.getInt("spanLevel6");
                    item.SpanLevel7 = jItem.getInt("spanLevel7");
                    item.SpanLevel8 = jItem.getInt("spanLevel8");

                    item.NumLevels = jItem.getInt("numLevels");

                    item.Comparation = (short) ((byte)jItem.getInt("comparation"));
                    item.IncorrectToLevel1 = jItem.getBoolean("incorrectToLevel1");

                    item.DailyCardLimit = (short)jItem.getInt("dailyCardLimit");
                    item.NumCardsAutoActivate = (short)jItem.getInt("numCardsAutoActivate");

                    item.ModificationDate = jItem.getLong("modificationDate");
                    item.MaxStorageSize = jItem.getLong("maxStorageSize");

                    item.CurrentStorageSize = jItem.getLong("currentStorageSize");
                    item.SyncDate = jItem.getLong("syncDate");

                    item.AboEndDate = jItem.getLong("aboEndDate");
                    item.AboStartDate = jItem.getLong("aboStartDate");

                    item.TC_Accepted = jItem.getLong("tC_Accepted");
                    item.Rating = (short)jItem.getInt("rating");

                    dataResult.items.add(item);
                }
            }
        }
        return dataResult;
    }

    //
    // Result for loaded cards
    //

    private PagedResult<CardBase> parseCardResponse(String text) throws JSONException
    {
        // Parses card records without their content into CardBase objects. Header keys and every
        // item key are mandatory, and items are read only when succeeded is true and the "items"
        // key is present.
        JSONObject jObj = new JSONObject(text);

        PagedResult<CardBase> dataResult = new PagedResult<>();
        dataResult.items = new ArrayList<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        // get json array
        if(dataResult.Succeeded && jObj.has("items"))
        {
            JSONArray jResult = new JSONArray(jObj.getString("items"));

            for(int i = 0; i < jResult.length(); i++)
            {
                CardBase item = new CardBase();
                JSONObject jItem = jResult.getJSONObject(i);

                item.uId = jItem.getString("uId");
                item.ContentId = jItem.getString("contentId");  
                item.LessonId = jItem.getString("lessonId");
                item.OriginDate = jItem.getLong("originDate");
                item.LastDate = jItem.getLong("lastDate");
                item.NextDate = jItem.getLong("nextDate");
                // level, bookmark, community, changed and learnDirection are narrowed to byte, so
                // each keeps only its low 8 bits. For example, 300 becomes 44.
                item.Level = (byte)jItem.getInt("level");
                item.ModificationDate = jItem.getLong("modificationDate");
                item.Bookmark = (byte)jItem.getInt("bookmark");
                item.Repetition = jItem.getInt("repetition");
                item.Uncorrect = jItem.getInt("uncorrect");
                item.Correct = jItem.getInt("correct");
                item.LicenceId = jItem.getString("licenceId");
                item.DeleteDate = jItem.getLong("deleteDate");
                item.SyncDate = jItem.getLong("syncDate");
                item.Community = (byte)jItem.getInt("community");
                item.Changed  = (byte)jItem.getInt("changed");
                item.LearnDirection  = (byte)jItem.getInt("learnDirection");
                item.SourceId = jItem.getString("sourceId");

                dataResult.items.add(item);
            }
        }
        return dataResult;
    }

    private PagedResult<Card> parseCardWithContentResponse(String text) throws JSONException
    {
        // Parses cards whose content fields arrive in the same flat JSON object as the card
        // fields. The content keys are the ones with a Cont suffix or content-specific names
        // (contId, question, answer, communityCont, syncDateCont and so on). They are copied into
        // a new CardContent attached to each Card, so one reply yields cards ready for insertion
        // together with their content.
        JSONObject jObj = new JSONObject(text);

        PagedResult<Card> dataResult = new PagedResult<>();
        dataResult.items = new ArrayList<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        // get json array
        if(dataResult.Succeeded && jObj.has("items"))
        {
            JSONArray jResult = new JSONArray(jObj.getString("items"));

            for(int i = 0; i < jResult.length(); i++)
            {
                Card item = new Card();
                JSONObject jItem = jResult.getJSONObject(i);

                item.uId = jItem.getString("uId");
                item.ContentId = jItem.getString("contentId");
                item.LessonId = jItem.getString("lessonId");
                item.OriginDate = jItem.getLong("originDate");
                item.LastDate = jItem.getLong("lastDate");
                item.NextDate = jItem.getLong("nextDate");
                item.Level = (byte)jItem.getInt("level");
                item.ModificationDate = jItem.getLong("modificationDate");
                item.Bookmark = (byte)jItem.getInt("bookmark");
                item.Repetition = jItem.getInt("repetition");
                item.Uncorrect = jItem.getInt("uncorrect");
                item.Correct = jItem.getInt("correct");
                item.LicenceId = jItem.getString("licenceId");
                item.DeleteDate = jItem.getLong("deleteDate");
                item.SyncDate = jItem.getLong("syncDate");
                item.Community = (byte)jItem.getInt("community");
                item.LearnDirection  = (byte)jItem.getInt("learnDirection");
                item.SourceId = jItem.getString("sourceId");

                // A new CardContent per card; Content is never shared between two cards from one
                // reply.
                item.Content = new CardContent();

				item.Content.ContId = jItem.getString("contId");
				item.Content.Question = jItem.getString("question");
				item.Content.Answer = jItem.getString("answer");
                item.Content.InfoQ = jItem.getString("infoQ");
				item.Content.InfoA = jItem.getString("infoA");
				item.Content.AdditionalInfo = jItem.getString("additionalInfo");
				item.Content.ModificationDateCont = jItem.getLong("modificationDateCont");
				item.Content.LicenceIdCont = jItem.getString("licenceIdCont");
				item.Content.PictureIdQ = jItem.getString("pictureIdQ");
				item.Content.PictureIdA = jItem.getString("pictureIdA");
                item.Content.AudioIdQ = jItem.getString("audioIdQ");
				item.Content.AudioIdA = jItem.getString("audioIdA");
				item.Content.CommunityCont = (byte)jItem.getInt("communityCont");
				item.Content.Taxonomie = jItem.getString("taxonomie");
                item.Content.SyncDateCont = jItem.getLong("syncDateCont");

                dataResult.items.add(item);
            }
        }
        return dataResult;
    }

    //
    // Result for loaded contents
    //

    private PagedResult<CardContent> parseContentResponse(String text) throws JSONException
    {
        // Parses stand-alone card contents, using the same content key names as the flattened card
        // reply above, so both parsers must be kept in step if a key changes.
        JSONObject jObj = new JSONObject(text);

        PagedResult<CardContent> dataResult = new PagedResult<>();
        dataResult.items = new ArrayList<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        // get json array
        if(dataResult.Succeeded && jObj.has("items"))
        {
            JSONArray jResult = new JSONArray(jObj.getString("items"));

            for(int i = 0; i < jResult.length(); i++)
            {
                CardContent item = new CardContent();
                JSONObject jItem = jResult.getJSONObject(i);

                item.ContId = jItem.getString("contId");
                item.Question = jItem.getString("question");
                item.Answer = jItem.getString("answer");

                item.InfoQ = jItem.getString("infoQ");
                item.InfoA = jItem.getString("infoA");
                item.AdditionalInfo = jItem.getString("additionalInfo");

                item.ModificationDateCont = jItem.getLong("modificationDateCont");
                item.LicenceIdCont = jItem.getString("licenceIdCont");
                item.PictureIdQ = jItem.getString("pictureIdQ");
                item.PictureIdA = jItem.getString("pictureIdA");
                item.AudioIdQ = jItem.getString("audioIdQ");

                item.AudioIdA = jItem.getString("audioIdA");
                // communityCont is narrowed to byte like the other flag fields, keeping only its
                // low 8 bits.
                item.CommunityCont =(byte) jItem.getInt("communityCont");
                item.Taxonomie = jItem.getString("taxonomie");
                item.SyncDateCont = jItem.getLong("syncDateCont");

                dataResult.items.add(item);
            }
        }
        return dataResult;
    }

    //
    // Result with a list of strings
    //

    private PagedResult<String> parseStringResponse(String text) throws JSONException
    {
        // Parses a reply whose items are plain strings, normally ids. Several sync methods use it,
        // and loadVersionInfo, checkVersion and checkLogin use it only for its header fields.
        JSONObject jObj = new JSONObject(text);

        PagedResult<String> dataResult = new PagedResult<>();
        dataResult.items = new ArrayList<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        // get json array
        if(dataResult.Succeeded && jObj.has("items"))
        {
            String stringList = jObj.getString("items");

            // An empty items string adds nothing instead of reaching the JSONArray constructor, so
            // a successful reply with no ids yields an empty list.
            if(stringList != null && stringList.length() > 0)
            {
                JSONArray jResult = new JSONArray(stringList);

                for(int i = 0; i < jResult.length(); i++)
                {
                    // Each entry is read with getString, so a number in the array is taken in its
                    // text form.
                    String item = jResult.getString(i);
                    dataResult.items.add(item);
                }
            }
        }

        return dataResult;
    }

    //
    // List of subjects
    //

    private PagedResult<Book> parseSubjectResponse(String text) throws JSONException
    {
        // Parses subjects into Book objects; the JSON "title" goes through setName, not a field
        // assignment.
        JSONObject jObj = new JSONObject(text);

        PagedResult<Book> dataResult = new PagedResult<>();
        dataResult.items = new ArrayList<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        // get json array
        if(dataResult.Succeeded && jObj.has("items"))
        {
            JSONArray jResult = new JSONArray(jObj.getString("items"));

            for(int i = 0; i < jResult.length(); i++)
            {
                Book item = new Book();
                JSONObject jItem = jResult.getJSONObject(i);

                item.uId = jItem.getString("uId");
                item.UserId = jItem.getString("userId");
                item.setName(jItem.getString("title"));
                item.Icon = jItem.getString("icon");
                item.LastDate = jItem.getLong("lastDate");

                // publisherId and editionId are read as ints; a non-numeric value throws
                // JSONException.
                item.PublisherId = jItem.getInt("publisherId");
                item.EditionId = jItem.getInt("editionId");
                item.LicenceId = jItem.getString("licenceId");

                item.DeleteDate = jItem.getLong("deleteDate");
                item.StartTime = jItem.getLong("startTime");
                item.EndTime = jItem.getLong("endTime");

                item.Community = (byte)jItem.getInt("community");
                item.SyncDate = jItem.getLong("syncDate");
                item.SourceId = jItem.getString("sourceId");

                item.AboStartDate = jItem.getLong("aboStartDate");
                item.AboEndDate = jItem.getLong("aboEndDate");
                item.IsAbo =  (byte)jItem.getInt("isAbo");
                item.ModificationDate = jItem.getLong("modificationDate");

                dataResult.items.add(item);
            }
        }

        return dataResult;
    }

    //
    // List of lessons
    //

    private PagedResult<Course> parseLessonResponse(String text) throws JSONException
    {
        // Parses lessons into Course objects; parentId holds the id the server sends as the
        // lesson's parent, and the title is set through setName.
        JSONObject jObj = new JSONObject(text);

        PagedResult<Course> dataResult = new PagedResult<>();
        dataResult.items = new ArrayList<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        // get json array
        if(dataResult.Succeeded && jObj.has("items"))
        {
            JSONArray jResult = new JSONArray(jObj.getString("items"));

            for(int i = 0; i < jResult.length(); i++)
            {
                Course item = new Course();
                JSONObject jItem = jResult.getJSONObject(i);

                item.uId = jItem.getString("uId");
                item.ParentId = jItem.getString("parentId");
                item.setName(jItem.getString("title"));

                item.DeleteDate = jItem.getLong("deleteDate");
                item.Community = (byte)jItem.getInt("community");
                item.SourceId = jItem.getString("sourceId");

                item.SyncDate = jItem.getLong("syncDate");
                item.LicenceId = jItem.getString("licenceId");

                item.AboStartDate = jItem.getLong("aboStartDate");
                item.AboEndDate = jItem.getLong("aboEndDate");
                item.IsAbo =  (byte)jItem.getInt("isAbo");
                item.ModificationDate = jItem.getLong("modificationDate");

                dataResult.items.add(item);
            }
        }

        return dataResult;
    }

    //
    // Number of items
    //

    private long parseCountResponse(String text) throws JSONException
    {
        // Returns the count a server puts in "value". The number is returned only when succeeded
        // is true and value is non-empty and contains only digits. For example, "12" gives 12,
        // while "", "-3", "4.0" or a failed reply all give 0, so callers cannot tell a failure
        // from a real zero.
        JSONObject jObj = new JSONObject(text);
        // Only the header fields are needed here, so the PagedResult is used through its Result
        // type and no items list is created.
        Result dataResult = new PagedResult<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        if(dataResult.Succeeded && dataResult.Value.length() > 0 && TextUtils.isDigitsOnly(dataResult.Value))
        {
            // Long.valueOf on a digits-only string can still throw NumberFormatException when the
            // number exceeds Long.MAX_VALUE; that exception is not caught here.
            return Long.valueOf(dataResult.Value);
        }

        return 0;
    }

    //
    // Statistik items
    //

    private PagedResult<LearnSession> parseStatisticResponse(String text) throws JSONException
    {
        // Parses learning statistics into LearnSession objects with the same header and items
        // handling as the other list parsers.
        JSONObject jObj = new JSONObject(text);

        PagedResult<LearnSession> dataResult = new PagedResult<>();
        dataResult.items = new ArrayList<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        // get json array
        if(dataResult.Succeeded && jObj.has("items"))
        {
            JSONArray jResult = new JSONArray(jObj.getString("items"));

            for(int i = 0; i < jResult.length(); i++)
            {
                LearnSession item = new LearnSession();
                JSONObject jItem = jResult.getJSONObject(i);

                item.uId = jItem.getString("uId");
                item.UserId = jItem.getString("userId");
                item.StartTime = jItem.getLong("startTime");

                item.EndTime = jItem.getLong("endTime");
                // Durations, averages and card counts are read as int; startTime, endTime and
                // deleteDate as long.
                item.LearnDuration = jItem.getInt("learnDuration");
                item.LevelBeginAvg = jItem.getInt("levelBeginAvg");

                item.LevelEndAvg = jItem.getInt("levelEndAvg");
                item.NumOfCardsLearned = jItem.getInt("numOfCardsLearned");
                item.NumOfKnownCards = jItem.getInt("numOfKnownCards");

                item.NumOfWrongCards = jItem.getInt("numOfWrongCards");
                item.NumOfRightCards = jItem.getInt("numOfRightCards");

                item.TestType = jItem.getInt("testType");
                item.DeleteDate = jItem.getLong("deleteDate");
                
                dataResult.items.add(item);
            }
        }

        return dataResult;
    }
    
    //
    // Result without items
    //

    private PagedResult<String> parseMessageResponse(String text) throws JSONException
    {
        // Reads only the header fields. items is set to an empty list, so any "items" content in
        // the reply is ignored.
        JSONObject jObj = new JSONObject(text);

        PagedResult<String> dataResult = new PagedResult<>();
        dataResult.items = new ArrayList<>();

        dataResult.Succeeded = jObj.getBoolean("succeeded");
        dataResult.Value = jObj.getString("value");
        dataResult.Message = jObj.getString("message");

        return dataResult;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Synchronize new items
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("DefaultLocale")
    public long loadNewItemsFromServer(String userId, int synctype) throws Exception
    {
        // Downloads items that exist on the server but not locally, for one synctype: 0 cards, 1
        // lessons, 2 subjects, 4 statistics. The local ids are posted to an id path, and the
        // server answers with the ids it has beyond them. Those ids are then posted in batches of
        // 200 to an items path, and the returned records are inserted locally. The method returns
        // the number inserted only when it equals the number of new ids, 0 when there were none,
        // and -1 otherwise.
        int MAX_BATCH_ITEMS = 200;
        
        String loadIdPath = "";
        String loadItemsPath = "";
        
        List<String> allLocalItemIds = null;                // Content ids of the local cards, only loaded for cards
        List<String> itemIds = null;

        // Sync types 3 and 5 have no case here, so itemIds stays null and the method returns -1
        // below.
        switch(synctype)
        {
            case 0:     // Cards
                // Only the card case loads the local content ids; they are passed to insertCards
                // with each batch.
                allLocalItemIds = local.getContentIds();             
                itemIds = local.getCardIds(userId, false);
                loadIdPath = "cards/loadnewcardidsforsync/" + userId;
                loadItemsPath = "cards/loadnewcardsforsync/" + userId + "/1";
                break;

            case 1:     // Lessons
                itemIds = local.getLessonIds(userId, false);
                loadIdPath = "lessons/loadnewlessonidsforsync/" + userId;
                loadItemsPath = "lessons/loadnewlessonsforsync/" + userId + "/1"; 
                break;

            case 2:     // Subjects
                itemIds = local.getSubjectIds(userId, false);
                loadIdPath = "subjects/loadnewsubjectidsforsync/" + userId;
                loadItemsPath = "subjects/loadnewsubjectsforsync/" + userId + "/1"; 
                break;
                
            case 4:     // Statistics
                itemIds = local.getStatisticIds(userId, false);
                loadIdPath = "statistics/loadnewstatisticidsforsync/" + userId;
                loadItemsPath = "statistics/loadnewstatisticsforsync/" + userId; 
                break;
        }

        if(itemIds == null) return -1;
        
        long numItemsAdded = 0;
        long numItemsUpdated = 0;

        // Load all new item ids from server

        String loadResponse = remote.postStringList(itemIds, loadIdPath);
        // Stays -1 when the id reply is empty or not successful, so a failed id request is
        // reported the same way as a count mismatch.
        long numItemsSynchronized = -1;

        if(loadResponse.length() > 0)
        {
            PagedResult<String> dataResultIds = parseStringResponse(loadResponse);

            if(dataResultIds.Succeeded && dataResultIds.items.isEmpty() == false)   // New items exist for this user on the server
            {
                int listLength = dataResultIds.items.size();
                // One batch more than the full batches of 200. For example, 450 ids give 450/200+1
                // = 3 batches: indices 0-199, 200-399 and 400-449. With exactly 400 ids the third
                // pass finds nothing and leaves the loop at the empty-batch check.
                int numBatches = listLength / MAX_BATCH_ITEMS + 1;
                             
                int startIndex = 0;
                int endIndex = 0;
                
                INITIALIZE:
                for(int counter = 1; counter <= numBatches; counter++)
                {
                    // Checked once per batch before the request; a cancelled run throws
                    // TimeoutException and leaves the batches already inserted in place.
                    if( progressCallback.cancelled ) throw new TimeoutException();
                    
                    List<String> itemIdBatch = new ArrayList<>();
                    // endIndex carries over between passes, so each batch starts where the
                    // previous one stopped.
                    startIndex = endIndex; 
                    
                    for(int i = startIndex; i < dataResultIds.items.size(); i++)
                    {
                        // The upper bound grows with the batch counter: pass 2 stops before index
                        // 400, so at most 200 ids are taken per pass.
                        if(i >= (MAX_BATCH_ITEMS * counter)) break;
                        itemIdBatch.add(dataResultIds.items.get(i)); 
                        endIndex++;
                    }      
                    
                    // Reached only when the previous pass took the last id, which happens when the
                    // id count is an exact multiple of 200.
                    if(itemIdBatch.size() == 0) break INITIALIZE;
                    
                    // The same items path serves every batch; only the posted id list changes.
                    loadResponse = remote.postStringListToPath(itemIdBatch, loadItemsPath);
                    
                    // An empty reply for one batch adds nothing and the loop goes on. The
                    // shortfall then shows up as a mismatch in the final count.
                    if(loadResponse.length() > 0)
                    {
                        switch(synctype) 
                        {
                            case 0:
                            
                                // Only the card case reports progress. Lessons, subjects and
                                // statistics batches run without a step text.
                                progressCallback.showStep(String.format(STEP_OF, counter, numBatches));
                                
                                PagedResult<Card> dataResultLoadedItems = parseCardWithContentResponse(loadResponse);
                                
                                if (dataResultLoadedItems.Succeeded && dataResultLoadedItems.items.isEmpty() == false)
                                {
                                    // Adds the count insertCards returns, not the batch size. The
                                    // final check therefore depends on the store reporting one per
                                    // inserted card.
                                    numItemsUpdated += local.insertCards(dataResultLoadedItems.items, allLocalItemIds, true);
                                }
                                break;
                                
                            case 1:
                                
                                PagedResult<Course> dataResultLoadedItems2 = parseLessonResponse(loadResponse);
                                
                                if (dataResultLoadedItems2.Succeeded && dataResultLoadedItems2.items.isEmpty() == false)
                                {
                                    numItemsUpdated += local.insertLessons(dataResultLoadedItems2.items, true);
                                }
                                break;
                                
                            case 2:
                                
                                PagedResult<Book> dataResultLoadedItems3 = parseSubjectResponse(loadResponse);
                                
                                if (dataResultLoadedItems3.Succeeded && dataResultLoadedItems3.items.isEmpty() == false)
                                {
                                    numItemsUpdated += local.insertSubjects(dataResultLoadedItems3.items, true);
                                }
                                break;
                                
                            case 4:                                
                                
                                PagedResult<LearnSession> dataResultLoadedItems4 = parseStatisticResponse(loadResponse);
                                
                                if (dataResultLoadedItems4.Succeeded && dataResultLoadedItems4.items.isEmpty() == false)
                                {
                                    numItemsUpdated += local.insertStatistics(dataResultLoadedItems4.items);
                                }
                                break;
                        }
                    }
                }

                numItemsAdded = numItemsUpdated;      
                // Success requires an exact match. For example, if the server listed 450 new ids
                // but 449 rows were inserted, the method returns -1 and logs both numbers.
                numItemsSynchronized = dataResultIds.items.size() == numItemsAdded ? numItemsAdded : -1;
                
                if(numItemsSynchronized < 0) 
                {
                    AppLogger.logStatus("Difference in loadNewItemsFromServer: \r\ndataResult.items = " + dataResultIds.items.size() + "\r\ncntAddedItems = " + numItemsAdded);
                } 
            }
            else if(dataResultIds.Succeeded)      // No new items exist for this user on the server
            {
                // A successful reply with an empty id list means nothing is new, which is reported
                // as 0 rather than -1.
                numItemsSynchronized = 0;
            }
        }
        
        return numItemsSynchronized;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Synchronize new media files
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @SneakyThrows
    public long uploadNewMediaFiles(String userId, long cloudStorageSize, long cloudStorageSizeMax) 
	{ 
        // To check for already uploaded files the existence is checked in the server by querying the id.
        List<String> allLocalMediaFileIds = local.getMediaFileIds(userId, true);
        
        // Uploads local media files that the server does not hold yet, subject by subject, while
        // keeping within the cloud storage limit. @SneakyThrows lets the checked exceptions raised
        // inside, such as TimeoutException and IOException, leave the method even though it
        // declares none. The result is the number of files the server reports as added when added
        // plus skipped equals the number of local media ids, and -1 otherwise.
        int numAllFiles = allLocalMediaFileIds.size();
        int numNotLoadedFiles = 0; 
        
        // With no local media ids the method returns 0 before touching the folder or the network.
        if(numAllFiles == 0) return 0;
        
        // Maps each subject id to a publisher id. An empty publisher id falls back to the
        // signed-in user below, so the user's own subjects are uploaded under their own id.
        TreeMap<String, String> subjectIdPublisherIdMap = local.getSubjectPublisherMap(userId);
        String mediaDirectory = GlobalData.getMediaPath(context);
		
		File mediaFolder = new File(mediaDirectory);
		
		// The folder is created when absent so that the File lookups below work on a real
		// directory. The mkdirs result is not checked.
		if(mediaFolder.exists() == false) mediaFolder.mkdirs();
        long cntAddedItems = 0;
        
        File mediaFile;
        
        for (Map.Entry<String, String> entry : subjectIdPublisherIdMap.entrySet()) 
        {
            String currentUserId = entry.getValue();
            String currentSubjectId = entry.getKey();
            
            if(currentUserId.length() == 0) currentUserId = userId;
            
            // Media ids of the lessons in this subject. Only ids that also appear in the user's
            // local list are uploaded.
            List<String> allCurrentMediaFileIds = local.getLessonMediaIds(currentSubjectId, true);
            
            if(allCurrentMediaFileIds.size() == 0) continue;
            
            // The server's media ids for the owning user are fetched once per subject, so a user
            // owning several subjects is queried once for each of them.
            String loadMediaFileIdsString = remoteFile.getText("media/loadmediaidsofuserforsync/" + currentUserId);
		    
            if(loadMediaFileIdsString.length() > 0)
    		{      
                PagedResult<String> dataResult = parseStringResponse(loadMediaFileIdsString);
                
                // The size test admits an empty list, so a successful reply with no ids makes
                // every local file of the subject a candidate for upload.
                if(dataResult.Succeeded && dataResult.items != null && dataResult.items.size() >= 0)
                {
                    // Progress is reported in steps of 50 files. For example, 120 ids give a total
                    // of 120/50 = 2, and file index 75 shows step 1 of 2.
                    int totalSteps = allCurrentMediaFileIds.size() / 50;
                    
                    for(int i = 0; i < allCurrentMediaFileIds.size(); i++)
                    {
                        if( progressCallback.cancelled ) throw new TimeoutException();
                        
                        // Ids are trimmed before lookup, so stray whitespace from the store does
                        // not break the file name or the contains checks.
                        String currentMediaId = allCurrentMediaFileIds.get(i).trim();
                    
                        // Only check the locally available media files whether they still need to be uploaded to the server
                        if(dataResult.items.contains(currentMediaId) || allLocalMediaFileIds.contains(currentMediaId) == false) 
                        {
                            numNotLoadedFiles++;
                            continue;
                        }

                        // The id is used directly as the file name inside the media folder.
                        mediaFile = new File(mediaFolder.getAbsolutePath(), currentMediaId);

                        // A listed id whose file is absent is counted as skipped, so it still
                        // balances the final count.
                        if(mediaFile.exists() == false)
                        {
                            numNotLoadedFiles++;
                            continue;
                        }
                        
                        // Integer division, so the first 50 files all show step 0.
                        int currentStep = i / 50;
                        progressCallback.showStep(String.format(STEP_OF, currentStep, totalSteps));
                        
                        // The check uses a running total that grows by each uploaded file's
                        // length. With a limit of 1000, 900 in use and a file of 150,
                        // StorageLimitException ends the whole upload, not just this file.
                        if((mediaFile.length() + cloudStorageSize) > cloudStorageSizeMax)
                        { 
                            // Thrown before any bytes are sent. Files uploaded earlier in the run
                            // stay on the server.
                            throw new StorageLimitException(); 
                        }
                        
                        String exist;
                        
                        try
                        {   
                            // The file goes to the media path of the owning user, which may differ
                            // from the signed-in user for subjects from a publisher.
                            exist = remoteFile.uploadFile(mediaFile, "media/" + currentUserId);
                        }
                        catch (ParseException2 e)
                        {
                            // Parse and I/O failures are rethrown unchanged so that they are not
                            // caught by the general handler below.
                            throw e;                           
                        }
                        catch (IOException e)
                        {
                            throw e;
                        }
                        catch(Exception ex)
                        {
                            // Other exceptions are sorted by their hash code. One specific value
                            // is turned into StorageException, and every other exception is
                            // rethrown as it is.
                            switch(ex.hashCode())
                            {
                                case 0x80131500:                                                      
                                    throw new StorageException();
                                    
                                default:    
                                    throw ex;
                            }
                        }
                        
                        // An empty reply neither counts the file nor adds its size to the running
                        // storage total.
                        if(exist.length() > 0) 
                        {
                            // Adds the count from the reply's value field; a failed reply adds 0.
                            cntAddedItems += parseCountResponse(exist);
                            cloudStorageSize += mediaFile.length();
                        }
                    }
                }
            }
        }	
        
        // For example, with 10 local media ids, 7 skipped and 3 reported as added, the method
        // returns 3. If one upload reply reports 0, the sum is 9 and the result is -1.
        long numSyncFiles = allLocalMediaFileIds.size() == cntAddedItems + numNotLoadedFiles ? cntAddedItems : -1;
        
        if(numSyncFiles < 0)
        {
            AppLogger.logStatus("Difference in transferNewMediaFilesToServer: \r\nallLocalMediaFileIds = " + allLocalMediaFileIds.size() + "\r\ncntAddedItems = " + cntAddedItems + "\r\nnumNotLoadedFiles = " + numNotLoadedFiles);
        }

        return numSyncFiles;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Synchronize items that were modified on the server
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public long updateModifiedItemsFromServer(String userId, int synctype) throws Exception
    {
        // Pulls server-side changes into the local store for one synctype: 0 cards, 1 lessons, 2
        // subjects, 3 contents, 5 users. Local modification stamps are posted in batches of 500 to
        // the "normal" id path, and the server answers with the ids it wants to update. Those ids
        // are fetched in sub-batches of 200, and the records are written locally. The result is
        // the number updated when it equals the number of ids the server returned, and -1
        // otherwise.
        String loadIdPath = "";
        String loadItemsPath = "";
        
        List<ModificationStamp> allLocalItemIds = null;
        List<ModificationStamp> itemIds = null;

        switch(synctype)
        {
            case 0:     // Cards
                allLocalItemIds = local.getModificationsForCards(userId, true, false);
                // The same list serves as the null marker and as the data source; the two
                // variables always refer to one list here.
                itemIds = allLocalItemIds;
                loadIdPath = "cards/loadmodifiedcardidsforsync/" + userId + "/normal";
                loadItemsPath = "cards/loadmodifiedcardsforsync/" + userId + "/1";
                break;
                
            case 1:     // Lessons

                allLocalItemIds = local.getLessonModifications(userId, true, false);
                itemIds = allLocalItemIds;
                loadIdPath = "lessons/loadmodifiedlessonidsforsync/" + userId + "/normal";
                loadItemsPath = "lessons/loadnewlessonsforsync/" + userId + "/1"; 
                break;
                
            case 2:     // Subjects
                allLocalItemIds = local.getSubjectModifications(userId, true, false);
                itemIds = allLocalItemIds;
                loadIdPath = "subjects/loadmodifiedsubjectidsforsync/" + userId + "/normal";
                loadItemsPath = "subjects/loadnewsubjectsforsync/" + userId + "/1"; 
                break;
                
            case 3:     // Content

                allLocalItemIds = local.getDistinctContentModifications(userId, true, false);
                itemIds = allLocalItemIds;
                loadIdPath = "cards/loadmodifiedcontentidsforsync/" + userId + "/normal";                
                loadItemsPath = "cards/loadmodifiedcontentforsync/" + userId + "/1";
                break;
            
            case 5:     // Users

                allLocalItemIds = local.getUserModifications(userId, true);
                itemIds = allLocalItemIds;
                loadIdPath = "users/loadmodifieduseridsforsync/" + userId + "/normal";                
                loadItemsPath = "users/loadnewusersforsync/" + userId + "/1";
                break;            
        }

        // Sync type 4 and any other value without a case leave itemIds null, which is reported as
        // -1.
        if(itemIds == null) return -1;

        // Without local stamps there is nothing to compare, so the server is not contacted.
        if(allLocalItemIds.size() == 0) return 0;
        
        final int MAX_BATCH_ITEMS = 500;
		
        long itemsAddedA = 0;               
        int dataResultItemsA = 0;
        
        int listLength = allLocalItemIds.size();
        int step, maxStep, itemStep, numBatches, startIndex, endIndex;
        int startItemIndex, endItemIndex;
        
        step=1;
        // Computed like the other batch counts. For example, 1200 stamps give 1200/500+1 = 3 outer
        // steps of 500, 500 and 200 stamps.
        maxStep = allLocalItemIds.size() / MAX_BATCH_ITEMS + 1;  
        startIndex = 0;
        endIndex = 0;
        
        ITERATE_PARAMETER_BATCHES:
        while(step <= maxStep)
        {
            if( progressCallback.cancelled ) throw new TimeoutException();
            
            List<ModificationStamp> itemIdsBatch = new ArrayList<>();
            startIndex = endIndex; 
            
            for(int i = startIndex; i < allLocalItemIds.size(); i++)
            {
                if(i >= (MAX_BATCH_ITEMS * step)) break;
                itemIdsBatch.add(allLocalItemIds.get(i)); 
                endIndex++;
            }
            
            // An empty batch ends the outer loop, which happens only after the final stamp has
            // already been sent.
            if(itemIdsBatch.size() == 0) break ITERATE_PARAMETER_BATCHES;
            
            // Posts the modification stamps themselves, not just ids, so the server can compare
            // them with its own.
            String syncString = remote.postItems(itemIdsBatch, loadIdPath);
            
            PagedResult<String> dataResultA = new PagedResult<>();
            
            // step must be advanced here because continue skips the increment at the loop bottom.
            // The batch bound MAX_BATCH_ITEMS * step depends on it, so without it the next pass
            // would take no items and stop.
            if(syncString.length() <= 0)
            {
                step++;
                continue;
            }
            else
            {
                dataResultA = parseStringResponse(syncString);
            }
            
            // A successful reply with no ids means nothing changed on the server for this batch,
            // and neither counter moves.
            if(dataResultA.Succeeded && dataResultA.items.isEmpty() == false)    // Results are returned from the server
            {   
                listLength = dataResultA.items.size();
                itemStep = 1;
                // Changed ids are fetched in groups of 200. For example, 450 ids give 3 inner
                // steps of 200, 200 and 50.
                numBatches = listLength / 200 + 1;  
                startItemIndex = 0;
                endItemIndex = 0;
                
                LOADITEMIDS:
                while(itemStep <= numBatches)
                {    
                    if( progressCallback.cancelled ) throw new TimeoutException();
                    
                    List<String> dataResultItemList = new ArrayList<>();
                    startItemIndex = endItemIndex; 
                    
                    for(int i = startItemIndex; i < dataResultA.items.size(); i++)
                    {
                        if(i >= (200 * itemStep)) break;
                        dataResultItemList.add(dataResultA.items.get(i)); 
                        endItemIndex++;
                    }
                            
                    // Posts the id group to the items path, which returns the full records for
                    // those ids.
                    syncString = remote.postStringListToPath(dataResultItemList, loadItemsPath);

                    if(syncString.length() > 0)
                    {
                        switch(synctype)
                        {                     
                            case 0:
                                
                                // Card progress uses the inner step, so the text counts record
                                // groups within the current stamp batch.
                                progressCallback.showStep(String.format(STEP_OF, itemStep, numBatches));
                                
                                PagedResult<CardBase> dataResultB = parseCardResponse(syncString);
                                
                                if (dataResultB.Succeeded && dataResultB.items.isEmpty() == false)
                                {
                                    // Adds the number of rows updateCardRecords reports, which is
                                    // later compared with the number of ids the server named.
                                    itemsAddedA += local.updateCardRecords(dataResultB.items);                                  
                                }
                            break;
                            
                            case 3:
                            
                                // Content progress uses the outer step and maxStep instead of the
                                // inner counters, so it shows the stamp batch being processed.
                                progressCallback.showStep(String.format(STEP_OF, step, maxStep));
                            
                                PagedResult<CardContent> dataResultB2 = parseContentResponse(syncString);
                            
                                if (dataResultB2.Succeeded && dataResultB2.items.isEmpty() == false)
                                {
                                    itemsAddedA += local.updateContents(dataResultB2.items);
                                }
                            break;

                            case 1:

                                PagedResult<Course> dataResultB3 = parseLessonResponse(syncString);
                                
                                if (dataResultB3.Succeeded && dataResultB3.items.isEmpty() == false)
                                {
                                    // After a lesson batch where every record was updated,
                                    // deleteLessons is called with the same list. Partial updates
                                    // skip that call.
                                    long updatedItems = local.updateLessons(dataResultB3.items);
                                    itemsAddedA += updatedItems;
                                    
                                    if(updatedItems > 0 && dataResultB3.items.size() == updatedItems)
                                    {
                                        String successDeleteMessage = "Removed lessons: "  + String.valueOf(local.deleteLessons(dataResultB3.items));
                                    }
                                }
                            
                            break;
                            
                            case 2:
                        
                                PagedResult<Book> dataResultB4 = parseSubjectResponse(syncString);
                            
                                if (dataResultB4.Succeeded && dataResultB4.items.isEmpty() == false)
                                {
                                    // Subjects follow the same rule as lessons: deleteSubjects
                                    // runs only when the number updated equals the number
                                    // received.
                                    long updatedItems = local.updateSubjects(dataResultB4.items);
                                    itemsAddedA += updatedItems;
                                    
                                    if(updatedItems > 0 && dataResultB4.items.size() == updatedItems)
                                    {
                                        String successDeleteMessage = "Removed subjects: "  + String.valueOf(local.deleteSubjects(dataResultB4.items));
                                    }
                                }
                            
                            break;
                            
                            case 5:
                        
                                // Users are parsed in list mode, so each record becomes a new
                                // AppConfig.
                                PagedResult<AppConfig> dataResultB5 = parseUserResponse(syncString, false);
                            
                                if (dataResultB5.Succeeded && dataResultB5.items.isEmpty() == false)
                                {
                                    itemsAddedA += local.updateUsers(dataResultB5.items);
                                }
                            
                            break;
                        }
                    }
                    
                    // The inner step advances even when the reply was empty, so a failed group is
                    // not retried and shows up as a mismatch later.
                    itemStep++;
                }
                
                // The expected total grows by every id the server named, whether or not its
                // records arrived.
                dataResultItemsA += dataResultA.items.size();
            }
            
            step++;
        }  

        // For example, if the server named 300 ids across all batches but only 298 rows were
        // updated, the method returns -1 and logs both numbers.
        long syncModificationsForArrays = dataResultItemsA == itemsAddedA ? itemsAddedA : -1;
        
        if(syncModificationsForArrays < 0) 
        {
            AppLogger.logStatus("Difference in updateModifiedItemsFromServer: \r\ndataResultItemsA = " + dataResultItemsA + "\r\ncntModifieddItemsA = " + itemsAddedA);
        } 

        return syncModificationsForArrays;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Transfer new cards to the server
    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    public long transferNewCardsToServer(String userId) throws TimeoutException, JSONException
    {
        // Sends locally created cards, with their content, that the server does not have yet. All
        // of the user's card ids on the server are fetched, and those ids are removed from the
        // local list. The remaining records are posted as JSON in batches of 100. The result is
        // the count when the server reports every card as added, 0 when nothing needs sending, and
        // -1 on an empty or failed id reply or a mismatch.
        List<String> itemIdsAll = local.getCardIds(userId, true);     
        
        if(itemIdsAll == null) return -1;
        
        if(itemIdsAll.size() == 0) return 0;
        
        // One request fetches all the user's card ids from the server, with no batching on this
        // side.
        String remoteCardIds = remote.getFrom("cards/loadcardidsofuserforsync/" + userId);
        long cntAddedItems = 0;
        
        if( remoteCardIds.length() > 0 ) 
        {
            PagedResult<String> dataResult = parseStringResponse(remoteCardIds);
        
            if( dataResult.Succeeded )
            {
                // An empty server list leaves every local id in place, so all local cards are
                // sent.
                if (dataResult.items != null && dataResult.items.size() > 0)
                {     
                    Iterator<String> iterator = itemIdsAll.iterator();

                    while(iterator.hasNext())
                    {
                        String item = iterator.next();

                        if(dataResult.items.contains(item))
                        {
                            // Removal goes through the iterator because removing from the list
                            // directly while looping would throw ConcurrentModificationException.
                            iterator.remove();
                        }
                    }
                }
                
                // Every local card is already on the server, which counts as success with nothing
                // sent.
                if(itemIdsAll.size() == 0) return 0;
                
                // Loads the full card and content records for the remaining ids; these, not the
                // ids, are what gets serialized.
                List<CardRecord> fullItemList = local.getCardWithContentRecords(itemIdsAll); 
                
                final int MAX_BATCH_ITEMS = 100;
                int listLength = fullItemList.size();
                int step = 1;
                // For example, 250 records give 3 batches of 100, 100 and 50. With exactly 200
                // records the third pass sends an empty JSON array.
                int numBatches = listLength / MAX_BATCH_ITEMS + 1;                
                int startIndex = 0;
                int endIndex = 0;
				
                while(step <= numBatches)
                {
                    if( progressCallback.cancelled ) throw new TimeoutException();
                    
                    List<CardRecord> itemBatch = new ArrayList<>(); 
                    startIndex = endIndex; 

                    for(int i = startIndex; i < fullItemList.size(); i++)
                    {
                        if(i >= (MAX_BATCH_ITEMS * step)) break;
                        itemBatch.add(fullItemList.get(i));
                        endIndex++;
                    }
                    
                    // Card uploads report progress per batch, which the lesson and subject uploads
                    // do not.
                    progressCallback.showStep(String.format(STEP_OF, step, numBatches));
                    
                    // Gson serializes the record objects field by field, so the server receives
                    // the model field names as JSON keys.
                    String addCardsString = remote.postJson(new Gson().toJson(itemBatch), "cards/addcards/");
                
                    if( addCardsString.length() > 0) 
                    {
                        // An empty reply adds nothing, so a lost batch turns the final result into
                        // -1.
                        cntAddedItems += parseCountResponse(addCardsString);
                    }
                    
                    step++;
                }

                // The comparison is against the number of ids left after filtering, not the number
                // of records loaded for them.
                if(itemIdsAll.size() == cntAddedItems) return cntAddedItems;

                AppLogger.logStatus("Difference in transferNewCardsToServer: \r\nitemIdsAll = " + itemIdsAll.size() + "\r\ncntAddedItems = " + cntAddedItems);
            }
        }
               
        return -1;
    }  
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Transfer new lessons to the server
    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    public long transferNewLessonsToServer(String userId) throws TimeoutException, JSONException
    {
        // Sends locally created lessons missing on the server in the same way as
        // transferNewCardsToServer: filter by the server's id list, then post batches of 100 to
        // the add path. Unlike the card transfer, it reports no progress text.
        List<String> itemIdsAll = local.getLessonIds(userId, true);           
        
        if(itemIdsAll == null) return -1;
        
        if(itemIdsAll.size() == 0) return 0;
        
        String remoteLessonIds = remote.getFrom("lessons/loadlessonidsofuserforsync/" + userId);
        long cntAddedItems = 0;
        
        if( remoteLessonIds.length() > 0 ) 
        {
            PagedResult<String> dataResult = parseStringResponse(remoteLessonIds);
                    
            if( dataResult.Succeeded )
            {
                if (dataResult.items != null && dataResult.items.size() > 0)
                {                    
                    Iterator<String> iterator = itemIdsAll.iterator();

                    while(iterator.hasNext())
                    {
                        String item = iterator.next();

                        if(dataResult.items.contains(item))
                        {
                            iterator.remove();
                        }
                    }
                }
                
                if(itemIdsAll.size() == 0) return 0;
                
                // The remaining ids are turned into full Course records before serialization.
                List<Course> fullItemList = local.getLessons(itemIdsAll); 
                
                final int MAX_BATCH_ITEMS = 100;
                int listLength = fullItemList.size();
                int step = 1;
                int numBatches = listLength / MAX_BATCH_ITEMS + 1;                
                int startIndex = 0;
                int endIndex = 0;
               
                while(step <= numBatches)
                {
                    if( progressCallback.cancelled ) throw new TimeoutException();
                    
                    List<Course> itemBatch = new ArrayList<>(); 
                    startIndex = endIndex; 
                    
                    for(int i = startIndex; i < fullItemList.size(); i++)
                    {
                        if(i >= (MAX_BATCH_ITEMS * step)) break;
                        itemBatch.add(fullItemList.get(i));
                        endIndex++;
                    }

                    // Each batch is posted as a JSON array of Course objects; the reply carries
                    // the count added.
                    String addCardsString = remote.postJson(new Gson().toJson(itemBatch), "lessons/addlessons/");
                    
                    if( addCardsString.length() > 0) 
                    {
                        cntAddedItems += parseCountResponse(addCardsString);
                    }
                    
                    step++;
                }

                // Success needs the server's total to equal the number of ids still present after
                // filtering.
                if(itemIdsAll.size() == cntAddedItems) return cntAddedItems;

                AppLogger.logStatus("Difference in transferNewLessonsToServer: \r\nitemIdsAll = " + itemIdsAll.size() + "\r\ncntAddedItems = " + cntAddedItems);
            }
        }
        
        return -1;
    } 
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Transfer modified items to the server
    /////////////////////////////////////////////////////////////////////////////////////////////////
           
    public long updateModifiedItemsToServer(String userId, int synctype) throws Exception
    {
        // Pushes local changes to the server for one synctype: 0 cards, 1 lessons, 2 subjects, 3
        // contents, 5 users. Local stamps go in batches of 500 to the "reverse" id path, and the
        // server answers with the ids it accepts updates for. Those records are loaded locally and
        // posted in groups of 100 to the save path. The result is the number the server reports as
        // saved when it equals the number of ids it named, and -1 otherwise.
        String loadUpdatePath = "";
        String saveItemsPath = "";

        List<ModificationStamp> itemIds = null;

        switch(synctype)
        {
            case 0:     // Cards
                // The "reverse" suffix selects the direction opposite to the "normal" path in
                // updateModifiedItemsFromServer; both use the same id endpoint.
                loadUpdatePath = "cards/loadmodifiedcardidsforsync/" + userId + "/reverse";
                saveItemsPath = "cards/updatemodifiedcardsforsync/" + userId + "/1"; 
                 
                // The two flags are passed in the opposite order from the call in
                // updateModifiedItemsFromServer, so each direction uses a different set of local
                // stamps.
                itemIds = local.getModificationsForCards(userId, false, true);
                break;
                
            case 1:     // Lessons
                loadUpdatePath = "lessons/loadmodifiedlessonidsforsync/" + userId + "/reverse";
                saveItemsPath = "lessons/updatemodifiedlessonsforsync/" + userId + "/1";                 
                 
                itemIds = local.getLessonModifications(userId, false, true);
                break;
                
            case 2:     // Subjects
                loadUpdatePath = "subjects/loadmodifiedsubjectidsforsync/" + userId + "/reverse";
                saveItemsPath = "subjects/updatemodifiedsubjectsforsync/" + userId + "/1"; 
                 
                itemIds = local.getSubjectModifications(userId, false, true);
                break;
                
            case 3:     // Content
                loadUpdatePath = "cards/loadmodifiedcontentidsforsync/" + userId + "/reverse";
                saveItemsPath = "cards/updatemodifiedcontentforsync/" + userId + "/1"; 
                 
                itemIds = local.getDistinctContentModifications(userId, false, true);
                break;
                
            case 5:     // Users
                loadUpdatePath = "users/loadmodifieduseridsforsync/" + userId + "/reverse";
                // The user save path carries no user id, unlike the other save paths.
                saveItemsPath = "users/updatemodifiedusersforsync/1"; 
                 
                itemIds = local.getUserModifications(userId, false);
                break;
        }
         
        // Sync type 4 and any other unmatched value return -1.
        if(itemIds == null) return -1;
        
        if(itemIds.size() == 0) return 0;
         
        long cntModifiedItems = 0;

        final int MAX_BATCH_ITEMS = 500;  // Ids are sent in batches of 500, the records in batches of 100
        int dataResultItemsA = 0;
        
        int listLength = itemIds.size();
        int step = 1;
        // For example, 1000 stamps give 1000/500+1 = 3 steps, and the third one is empty.
        int numBatches = listLength / MAX_BATCH_ITEMS + 1;	            
        int startIndex = 0;
        int endIndex = 0;        
        int numItemBatches, startItemIndex, endItemIndex;
        
        long modCntId;
        
        ITERATE:
        while(step <= numBatches)
        {
            if( progressCallback.cancelled ) throw new TimeoutException();
            
            List<ModificationStamp> itemIdsBatch = new ArrayList<>();
            startIndex = endIndex; 
            
            for(int i = startIndex; i < itemIds.size(); i++)
            {
                if(i >= (MAX_BATCH_ITEMS * step)) break;
                itemIdsBatch.add(itemIds.get(i)); 
                endIndex++;
            }
            
            // An empty batch advances step and continues; because step then exceeds numBatches,
            // the loop ends.
            if(itemIdsBatch.size() == 0)
            {
                step++;
                continue;
            }
			
            // The stamps of this batch are posted; the reply lists the ids whose local records
            // should be sent.
            String updateModStringA = remote.postItems(itemIdsBatch, loadUpdatePath);
			 
            if(updateModStringA.length() > 0)
            { 
                PagedResult<String> dataResultA = parseStringResponse(updateModStringA);
                
                if( dataResultA.Succeeded  )
                {
                    if(dataResultA.items != null && dataResultA.items.size() > 0)
                    {
                        // Reset for each stamp batch; it holds only the count of the latest
                        // group's reply.
                        modCntId = 0;
                        
                        int itemStep = 1;                  
                        
                        switch(synctype)
                        {
                            case 0:
                                
                                progressCallback.showStep(String.format(STEP_OF, step, numBatches));
                                
                                itemStep = 1;
                                // The server's ids are used to load full local card records. The
                                // groups below are cut from this record list, not from the id
                                // list.
                                List<CardBase> dataResultServerRecords = local.getCardRecords(dataResultA.items);
                                // For example, 230 records give 230/100+1 = 3 groups of 100, 100
                                // and 30.
                                numItemBatches = dataResultServerRecords.size() / 100 + 1;    
                                startItemIndex = 0;
                                endItemIndex = 0;    
                                
                                PROCESS_CARDS:
                                while(itemStep <= numItemBatches)
                                {
                                    if( progressCallback.cancelled ) throw new TimeoutException();
                                    
                                    List<CardBase> itemBatch = new ArrayList<>(); 
                                    startItemIndex = endItemIndex; 
                                    
                                    for(int i = startItemIndex; i < dataResultServerRecords.size(); i++)
                                    {
                                        if(i >= (100 * itemStep)) break;
                                        itemBatch.add(dataResultServerRecords.get(i));
                                        endItemIndex++;
                                    }
                                    
                                    // Each group is posted as JSON to the card save path, and the
                                    // reply's value is the number saved.
                                    String updateModStringCards = remote.postJson(new Gson().toJson(itemBatch), saveItemsPath);
                                    
                                    if(updateModStringCards.length() > 0) 
                                    { 
                                        modCntId = parseCountResponse(updateModStringCards);
                                        cntModifiedItems+=modCntId;
                                    }
                                    
                                    itemStep++;                           
                                }
                                
                            break;
                                
                            case 1:
                                
                                itemStep = 1;
                                List<Course> dataResultServerCourses = local.getLessons(dataResultA.items);
                                numItemBatches = dataResultServerCourses.size() / 100 + 1;    
                                startItemIndex = 0;
                                endItemIndex = 0;
								
								PROCESS_LESSONS:
                                while(itemStep <= numItemBatches)
                                {
                                    if( progressCallback.cancelled ) throw new TimeoutException();
                                    
                                    ArrayList<Course> itemBatch = new ArrayList<>(); 
                                    startItemIndex = endItemIndex; 
                                                                                                            
                                    for(int i = startItemIndex; i < dataResultServerCourses.size(); i++)
                                    {
                                        if(i >= (100 * itemStep)) break;
                                        itemBatch.add(dataResultServerCourses.get(i)); 
                                        endItemIndex++;
                                    }
                                            
                                    // The outer reply variable is reused for the group reply. This
                                    // works because the outer reply has already been parsed into
                                    // dataResultA.
                                    updateModStringA = remote.postJson(new Gson().toJson(itemBatch), saveItemsPath);                                    

                                    if(updateModStringA.length() > 0)
                                    { 
                                        modCntId = parseCountResponse(updateModStringA);
                                        cntModifiedItems+=modCntId;

                                        // When the server saved every lesson of the group,
                                        // deleteLessons is called with the same group. A partial
                                        // save leaves them all in place.
                                        if(modCntId == itemBatch.size())
                                        {
                                            String successDeleteMessage = "Deleted lessons: "  + String.valueOf(local.deleteLessons(itemBatch));
                                        }      
                                    }
                                    
                                    itemStep++;   
                                }
                                
                            break;
                                
                            case 2:
                                
                                itemStep = 1;
                                // Subjects are loaded by the server's ids and sent in groups of
                                // 100, like lessons.
                                List<Book> dataResultServerBooks = local.getSubjects(dataResultA.items);
                                
                                numItemBatches = dataResultServerBooks.size() / 100 + 1;    
                                startItemIndex = 0;
                                endItemIndex = 0;
								
								PROCESS_SUBJECTS:
                                while(itemStep <= numItemBatches)
                                {
                                    ArrayList<Book> itemBatch = new ArrayList<>(); 
                                    startItemIndex = endItemIndex; 
                                                                                                            
                                    for(int i = startItemIndex; i < dataResultServerBooks.size(); i++)
                                    {
                                        if(i >= (100 * itemStep)) break;
                                        itemBatch.add(dataResultServerBooks.get(i));
                                        endItemIndex++;
                                    }
                                            
                                    updateModStringA = remote.postJson(new Gson().toJson(itemBatch), saveItemsPath);                                  
                                    
                                    if(updateModStringA.length() > 0)
                                    { 
                                        modCntId = parseCountResponse(updateModStringA);
                                        cntModifiedItems+=modCntId;
                                        
                                        // As with lessons, deleteSubjects runs only for a group
                                        // the server saved completely.
                                        if(modCntId == itemBatch.size())
                                        {
                                            String successDeleteMessage = "Deleted subjects: " + String.valueOf(local.deleteSubjects(itemBatch));
                                        }    
                                    }
                                    
                                    itemStep++;   
                                }
                            
                            break;
                                
                            case 3:
                                
                                progressCallback.showStep(String.format(STEP_OF, step, numBatches));
                                
                                itemStep = 1;
                                // Contents are loaded by the server's ids; progress shows the
                                // stamp batch, not the content group.
                                List<CardContent> dataResultServerContents = local.getContents(dataResultA.items);
                                
                                numItemBatches = dataResultServerContents.size() / 100 + 1;    
                                startItemIndex = 0;
                                endItemIndex = 0;        
                                
                                PROCESS_CONTENTS:
                                while(itemStep <= numItemBatches)
                                {
                                    if( progressCallback.cancelled ) throw new TimeoutException();
                                    
                                    List<CardContent> itemBatch = new ArrayList<>(); 
                                    startItemIndex = endItemIndex; 
                                                                                                            
                                    for(int i = startItemIndex; i < dataResultServerContents.size(); i++)
                                    {
                                        if(i >= (100 * itemStep)) break;
                                        itemBatch.add(dataResultServerContents.get(i));
                                        endItemIndex++;
                                    }
                                    
                                    String updateModStringContent = remote.postJson(new Gson().toJson(itemBatch), saveItemsPath);
                            
                                    if(updateModStringContent.length() > 0) 
                                    { 
                                        modCntId = parseCountResponse(updateModStringContent);
                                        cntModifiedItems+=modCntId;
                                    }
                                    
                                    itemStep++;   
                                }
                                
                            break;
                                
                            case 5:
                                                                
                                // User settings are loaded for the ids the server named and sent
                                // in groups of 100.
                                List<AppConfig> dataResultServerUser = local.getUsers(dataResultA.items);
                                numItemBatches = dataResultServerUser.size() / 100 + 1;                  
                                startItemIndex = 0;
                                endItemIndex = 0;
                                itemStep = 1;
                                
                                PROCESS_MODIFIED_USER:
                                while(itemStep <= numItemBatches)
                                {
                                    List<AppConfig> itemBatch = new ArrayList<>(); 
                                    startItemIndex = endItemIndex; 
                                                                                                            
                                    for(int i = startItemIndex; i < dataResultServerUser.size(); i++)
                                    {
                                        if(i >= (100 * itemStep)) break;
                                        itemBatch.add(dataResultServerUser.get(i));
                                        endItemIndex++;
                                    }
                                    
                                    String updateModStringUsers = remote.postJson(new Gson().toJson(itemBatch), saveItemsPath);
                            
                                    if(updateModStringUsers.length() > 0) 
                                    { 
                                        modCntId = parseCountResponse(updateModStringUsers);
                                        cntModifiedItems+=modCntId;
                                    }
                                    
                                    itemStep++;   
                                }
                                
                            break;
                        }

                        // Counts every id the server named in this batch as expected, even if some
                        // loaded records were missing locally.
                        dataResultItemsA += dataResultA.items.size();    
                    }
                }
            }
            
            step++;
        }  

        // For example, 120 named ids and 120 reported saves give 120, while 119 saves give -1 and
        // a log entry.
        long syncModificationsForArrays = dataResultItemsA == cntModifiedItems ? cntModifiedItems : -1;
        
        if(syncModificationsForArrays < 0) 
        {
            AppLogger.logStatus("Difference in updateModifiedItemsToServer: \r\ndataResultItemsA = " + dataResultItemsA + "\r\ncntModifieddItemsA = " + cntModifiedItems);
        }        

        return syncModificationsForArrays;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Transfer new statistics to the server
    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    public long transferNewStatisticsToServer(String userId) throws TimeoutException, JSONException
    {
        // Sends new local statistics the server lacks, in batches of 100 to the add path, with the
        // same return convention as the other transfer methods.
        List<String> itemIdsAll = local.getStatisticIds(userId, true);   
        
        if(itemIdsAll == null) return -1;
        
        if(itemIdsAll.size() == 0) return 0;
        
        String remoteStatisticIds = remote.getFrom("statistics/loadstatisticidsofuserforsync/" + userId);
        long cntAddedItems = 0;
        
        if( remoteStatisticIds.length() > 0 ) 
        {
            PagedResult<String> dataResult = parseStringResponse(remoteStatisticIds);
        
            if( dataResult.Succeeded )
            {
                if (dataResult.items != null && dataResult.items.size() > 0)
                {                    
                    // When the server already holds at least as many statistic ids as there are
                    // local ones, the method returns 0 without filtering or sending, even if some
                    // local ids are absent there.
                    if (dataResult.items.size() >= itemIdsAll.size()) 
						return 0;
					else 
					{
						Iterator<String> iterator = itemIdsAll.iterator();

						while(iterator.hasNext())
						{
							String item = iterator.next();

							if(dataResult.items.contains(item))
							{
								iterator.remove();
							}
						}					
					}
                }
                
                if(itemIdsAll.size() == 0) return 0;
                
                // Full LearnSession records are loaded for the ids left after filtering.
                List<LearnSession> fullItemList = local.getStatisticsByUser(itemIdsAll); 
                
                final int MAX_BATCH_ITEMS = 100;
                int listLength = fullItemList.size();
                int step = 1;
                int numBatches = listLength / MAX_BATCH_ITEMS + 1;                
                int startIndex = 0;
                int endIndex = 0;
				
                while(step <= numBatches)
                {
                    if( progressCallback.cancelled ) throw new TimeoutException();
                    
                    List<LearnSession> itemBatch = new ArrayList<>(); 
                    startIndex = endIndex; 

                    for(int i = startIndex; i < fullItemList.size(); i++)
                    {
                        if(i >= (MAX_BATCH_ITEMS * step)) break;
                        itemBatch.add(fullItemList.get(i)); 
                        endIndex++;
                    }
                    
                    // Progress is shown per batch, as in the card transfer.
                    progressCallback.showStep(String.format(STEP_OF, step, numBatches));
                    
                    String addStatisticsString = remote.postJson(new Gson().toJson(itemBatch), "statistics/addstatistics/");

                    if( addStatisticsString.length() > 0) 
                    { 
                        cntAddedItems += parseCountResponse(addStatisticsString);
                    }
                    
                    step++;
                }

                if(itemIdsAll.size() == cntAddedItems) return cntAddedItems;

                AppLogger.logStatus("Difference in transferNewStatisticsToServer: \r\nitemIdsAll = " + itemIdsAll.size() + "\r\ncntAddedItems = " + cntAddedItems);
            }
        }
        
        return -1;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Transfer new subjects to the server
    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    public long transferNewSubjectsToServer(String userId) throws TimeoutException, JSONException
    {
        // Sends new local subjects the server lacks. Ids the server already lists are removed, the
        // rest are loaded as Book records and posted in batches of 100, and the server's counts
        // must add up to the number sent.
        List<String> itemIdsAll = local.getSubjectIds(userId, true);      
        
        if(itemIdsAll == null) return -1;
        
        if(itemIdsAll.size() == 0) return 0;
        
        String remoteSubjectIds = remote.getFrom("subjects/loadsubjectidsofuserforsync/" + userId);
        long cntAddedItems = 0;
        
        if( remoteSubjectIds.length() > 0 ) 
        {
            PagedResult<String> dataResult = parseStringResponse(remoteSubjectIds);
                    
            if( dataResult.Succeeded )
            {
                if (dataResult.items != null && dataResult.items.size() > 0)
                {                    
                    Iterator<String> iterator = itemIdsAll.iterator();

                    while(iterator.hasNext())
                    {
                        String item = iterator.next();

                        if(dataResult.items.contains(item))
                        {
                            iterator.remove();
                        }
                    }
                }
                
                if(itemIdsAll.size() == 0) return 0;
                
                // The remaining ids are turned into full Book records for serialization.
                List<Book> fullItemList = local.getSubjects(itemIdsAll); 
                
                final int MAX_BATCH_ITEMS = 100;
                int listLength = fullItemList.size();
                int step = 1;
                int numBatches = listLength / MAX_BATCH_ITEMS+ 1;                
                int startIndex = 0;
                int endIndex = 0;
                
                while(step <= numBatches)
                {
                    if( progressCallback.cancelled ) throw new TimeoutException();
                    
                    List<Book> itemBatch = new ArrayList<>(); 
                    startIndex = endIndex; 
                                        
                    for(int i = startIndex; i < fullItemList.size(); i++)
                    {
                        if(i >= (MAX_BATCH_ITEMS * step)) break;
                        itemBatch.add(fullItemList.get(i)); 
                        endIndex++;
                    }
                    
                    // Each batch goes to the subject add path; an empty reply adds nothing to the
                    // count.
                    String addCardsString = remote.postJson(new Gson().toJson(itemBatch), "subjects/addsubjects/");
                    
                    if( addCardsString.length() > 0) 
                    {
                        cntAddedItems += parseCountResponse(addCardsString);
                    }
                    
                    step++;
                } 

                if(itemIdsAll.size() == cntAddedItems) return cntAddedItems;

                AppLogger.logStatus("Difference in transferNewSubjectsToServer: \r\nitemIdsAll = " + itemIdsAll.size() + "\r\ncntAddedItems = " + cntAddedItems);
            }
        }
        
        return -1;
    }    
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Delete orphaned media files 
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public long deleteOrphanedMediaFiles(String userId)
    {
	    // Gathers the media ids the store lists for this user and lets AppUtils remove media files
	    // that are not in that list; its return value is passed through.
	    List<String> itemIdsAll = local.getMediaFileIds(userId, false);  
        
        return AppUtils.removeUnlistedMediaFiles(context, itemIdsAll);
    }
    
    //
    // Load the media files of the subscribed subjects that are missing locally.
    //
    
    public long loadNewMediaFilesFromServer(String userId) throws Exception
    {
        // Downloads the media files of each subject in the subject-publisher map that are not yet
        // in the local media folder, using the owning user's media path. The result is the number
        // of files saved when saved plus skipped equals all listed ids, and -1 otherwise.
        TreeMap<String, String> subjectIdPublisherIdMap = local.getSubjectPublisherMap(userId);
        String mediaDirectory = GlobalData.getMediaPath(context);
		
		File mediaFolder = new File(mediaDirectory);
		
		// The folder is created when absent before it is listed; the mkdirs result is not checked.
		if(mediaFolder.exists() == false) mediaFolder.mkdirs();
        
        List<String> mediaFiles = new ArrayList<>();
		// The folder is listed once, up front. Files saved during this run are caught by the
		// File.exists check below instead.
		File[] mediaFilesFound = mediaFolder.listFiles();

        for (int i = 0; i < mediaFilesFound.length; i++)
        {
            mediaFiles.add(mediaFilesFound[i].getName());
        }
        
        int numAllFiles = 0;
        int cntAddedItems = 0;
        int numNotLoadedFiles = 0;
        
        for (Map.Entry<String, String> entry : subjectIdPublisherIdMap.entrySet()) 
        {
            String currentUserId = entry.getValue();
            String currentSubjectId = entry.getKey();
            
            // An empty publisher id means the subject belongs to the signed-in user, so their own
            // id is used in the download path.
            if(currentUserId.length() == 0) currentUserId = userId;
            
            List<String> allCurrentMediaFileIds = local.getLessonMediaIds(currentSubjectId, false);
            
            if(allCurrentMediaFileIds.size() == 0) continue;
            
            // The expected total grows per subject. An id shared by two subjects is counted twice,
            // once as a download or skip each time.
            numAllFiles += allCurrentMediaFileIds.size();
            
            int currentStepMax = allCurrentMediaFileIds.size();

            // Only download the media files that do not exist locally
            for(int i = 0; i < allCurrentMediaFileIds.size(); i++)
            {        
                if( progressCallback.cancelled ) throw new TimeoutException();
                
                String currentMediaFileId = allCurrentMediaFileIds.get(i).trim();    

                // A file is skipped when its name was in the initial listing or exists now. The
                // second check catches files downloaded earlier in this same run.
                if(mediaFiles.contains(currentMediaFileId) || (new File(mediaFolder.getAbsolutePath(), currentMediaFileId)).exists()) 
                {
                    numNotLoadedFiles++;
                    continue;
                }
                
                // Progress counts from 1 within the current subject. For example, the fifth of 12
                // ids shows 5 of 12, and the count starts over with the next subject.
                progressCallback.showStep(String.format(STEP_OF, i+1, currentStepMax));
                
                // The file name doubles as the download id, and the owning user's id selects the
                // server path.
                byte[] mediaBytes = remoteFile.downloadBytes(currentMediaFileId, "media/loadmediafile/" + currentUserId + "/");
                
                // Adds the value saveMediaFile returns, so a failed save lowers the count and
                // leads to -1 at the end.
                cntAddedItems += AppUtils.saveMediaFile(context, mediaBytes, currentMediaFileId);
            }         
        }
        
        // For example, 20 listed ids with 15 skipped and 5 saved return 5; if only 4 were saved,
        // the sum is 19 and the result is -1.
        int numSyncFiles = numAllFiles == cntAddedItems + numNotLoadedFiles ? cntAddedItems : -1;
        
        if(numSyncFiles < 0)
        {
            AppLogger.logStatus("Difference in loadNewMediaFilesFromServer: \r\nnumAllFiles = " + numAllFiles + "\r\ncntAddedItems = " + cntAddedItems + "\r\nnumNotLoadedFiles = " + numNotLoadedFiles);
        }
        
        return numSyncFiles;
    }
    
    //
    // Load the version and download string from the server
    //
    
    public boolean loadVersionInfo() throws JSONException
    {
        // Asks the server for version information and stores the message as the
        // version-and-download string. The message is used only when the reply succeeded, value is
        // non-empty and message contains '#'. Returns whether a string was stored.
        String versionInfoResponse = remote.checkForUpdate();
        // The stored string is cleared first, so an empty, failed or malformed reply leaves it
        // empty rather than stale.
        AppPrefs.getInstance(context).setVersionAndDownloadString("");
        
        if(versionInfoResponse.length() > 0)
        {
            // Only the header fields are used; the string parser is used so that a reply without
            // items still parses.
            Result syncResponse = parseStringResponse(versionInfoResponse);
            
            if(syncResponse != null && syncResponse.Succeeded && syncResponse.Value.length() > 0
                    && syncResponse.Message.length() > 0 && syncResponse.Message.contains("#"))
            {
                AppPrefs.getInstance(context).setVersionAndDownloadString(syncResponse.Message);
                return true;
            }
        }
        
        return false;
    }
    
    //
    // Check for a higher version of TellaLin
    //
    
    public boolean checkVersion() throws JSONException
    {
        // Checks the server connection and version state and returns true whenever the server
        // answers with succeeded. The value and message only set preferences, and they do not
        // change the result.
        String versionUpdateByPlayAppStore = remote.checkConnection();
        // The mandatory-update flag is cleared first and set again only by a qualifying reply
        // below.
        AppPrefs.getInstance(context).setMandatoryUpdate(false);
            
        if(versionUpdateByPlayAppStore.length() > 0) 
        {
            Result syncResponse = parseStringResponse(versionUpdateByPlayAppStore);
            
            if(syncResponse != null && syncResponse.Succeeded)
            {
                if(syncResponse.Value.length() > 10)
                {
                    // The characters from index 10 of the trimmed value are read as the version
                    // number; the length test uses the value before trimming.
                    String versionNumber = syncResponse.Value.trim().substring(10);
                    
                    if(TextUtils.isDigitsOnly(versionNumber))
                    {
                        // A number above 1 marks the update as mandatory. For example, a suffix of
                        // "2" sets the flag, and "1" or "0" leaves it cleared.
                        if(Integer.valueOf(versionNumber) > 1)
                        {
                            AppPrefs.getInstance(context).setMandatoryUpdate(true);        
                        }
                    }               
                }
                
                if(syncResponse.Message.length() > 0) 
                {
                    // As in loadVersionInfo, only a message containing '#' is stored; otherwise
                    // the stored string keeps its previous value.
                    if(syncResponse.Message.contains("#"))
                    {
                        AppPrefs.getInstance(context).setVersionAndDownloadString(syncResponse.Message);
                    }
                }
                
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    //
    // Check user and last modified
    //

    public boolean checkLogin(String mail, String userId, String password) throws JSONException
    {    
        // Sends the credentials through updateSyncTime and returns true only for a successful
        // reply whose value is exactly "1". An empty reply, a failure or any other value gives
        // false.
        String loadResponse = remote.updateSyncTime(mail, userId, password);

        if(loadResponse.length() > 0) 
        {
            Result syncResponse = parseStringResponse(loadResponse);

            if(syncResponse.Succeeded && syncResponse.Value.equals("1"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else 
        {
            return false;
        }
    }
    
    //
    // Load the cloud storage size from the server and store it locally. -1 is returned if the server sends no value.
    //

    public long syncLastModified(String userId) throws JSONException
    {    
        // Reads the cloud storage size for the user and stores it locally.
        String syncResponse = remote.getCloudStorageSize(userId);
        long storageSizeOnServer;
        
        if(syncResponse.length() > 0) 
        {
            Result result = parseMessageResponse(syncResponse);
                    
            if(result != null && result.Succeeded)
            {
                // A successful reply with an empty value returns -1 without touching the store.
                if(result.Value != null && result.Value.length() == 0) return -1;
                
                // The value is used only when it contains nothing but digits; any other text, or a
                // failed reply, falls through to 0.
                if(TextUtils.isDigitsOnly(result.Value)) 
                {
                    storageSizeOnServer = Long.parseLong(result.Value);
                     
                    // Returns what updateStorageSize reports, not the size itself.
                    return local.updateStorageSize(storageSizeOnServer, userId);
                }   
            }
        }
            
        return 0;                   
    }
    
    //
    // Rotate the local log files and upload those that are not yet on the server
    //

    public long transferLocalLogFiles(String userId)
    {
        // Rotates the local log files, merges logs kept under an alternative directory into the
        // user's log directory, and uploads every file the server does not list yet. When every
        // file is accounted for, the logs are trimmed and the status and temporary ones deleted.
        // Returns the number of files reported as sent, or 0 on any failure; exceptions are logged
        // rather than thrown.
        String logFilePath = GlobalData.getLogFilePath(context);
        // Rotation runs before the directory is listed, so the files produced by it are included
        // in this upload.
        AppLogger.rotateLogFile(logFilePath, AppLogger.errorPrefix, true);
        AppLogger.rotateLogFile(logFilePath, AppLogger.connectionPrefix, true);
        AppLogger.rotateLogFile(logFilePath, AppLogger.syncPrefix, true);

        AppLogger.rotateLogFile(logFilePath, AppLogger.statusPrefix, true);
        
        // Files with these prefixes come from the alternative storage copies made in an earlier
        // run and are rotated like the regular logs.
        AppLogger.rotateLogFile(logFilePath, "temp_user_dir_Con_", true);
        AppLogger.rotateLogFile(logFilePath, "temp_user_dir_Error_", true);
        AppLogger.rotateLogFile(logFilePath, "temp_user_dir_Status_", true);
        
        final String LOG_PATH = "media/";
        long cntSentFiles = 0;
        
        try
        {
            File directory = new File(logFilePath);
            // Without a log directory there is nothing to send, and 0 is returned.
            if(directory.exists() == false) return 0;
			
			// Move the log files of the alternative storage into the user's log directory
			try 
			{          
				// The alternative directory is found by replacing the user id in the log path. Its
				// files are copied into the user's directory with the "temp_user_dir_" prefix so
				// that they can be deleted later by that prefix.
				File directoryNoDirs = new File(logFilePath.replace(userId, "temp_user_id_as_alternative_storage"));
				if(directoryNoDirs.exists())
				{
					// An empty or unreadable directory yields no copies; listFiles returns null
					// for the latter.
					File[] listOfFilesNoDirs = directoryNoDirs.listFiles();

					if(listOfFilesNoDirs.length > 0) 
					{  
						for(int i = 0; i < listOfFilesNoDirs.length; i++)
						{
							File sourceFile = new File(listOfFilesNoDirs[i].getAbsolutePath());
							File destFile = new File(directory, "temp_user_dir_" + listOfFilesNoDirs[i].getName());
							
							FileChannel source = null;
							FileChannel destination = null;

							try 
							{
								// The destination is opened first and the whole source is copied
								// through transferTo in one call.
								destination = new FileOutputStream(destFile).getChannel();
								source = new FileInputStream(sourceFile).getChannel();
								source.transferTo(0, source.size(), destination);
								
								// The source channel is closed before the delete, then the source
								// file is removed so that the next run does not copy it again.
								source.close();
								sourceFile.delete();                                
							}
							finally 
							{
								// The finally block closes both channels on any path; closing a
								// channel that is already closed has no effect.
								if (source != null) 
								{
									source.close();
								}
								if (destination != null) 
								{
									destination.close();
								}
							}
						}
					}
				}	
			} 
			catch (IOException e1) 
			{
				// A copy failure is logged and the upload still runs with whatever files are in
				// the user's directory.
				AppLogger.logError("LoadNewDataRepository", e1);
			}
            
            File[] listOfFiles = directory.listFiles();

            // Nothing to upload after the merge, so 0 is returned before any request.
            if(listOfFiles.length == 0) return 0;
            
            // Fetches the names of the log files the server already holds for this user.
            String mediaFileIdsString = remoteFile.getText(LOG_PATH + "loadlogfileidsofuserforsync/" + userId + "/m");
		    int itemsSkipped = 0;
            
            if(mediaFileIdsString.length() > 0) 
    		{   
				PagedResult<String> dataResult = parseStringResponse(mediaFileIdsString);
            
                if(dataResult.Succeeded)
                {
                    // An empty server list makes every local log file a candidate for upload.
                    if(dataResult.items != null && dataResult.items.size() >= 0)
                    {
                        long cloudStorageSize = 0;
					    // Progress is reported in steps of 50 files, as in the media upload. For
					    // example, 120 files give a total of 2.
					    int maxSteps = listOfFiles.length / 50;
					    int currentStep = 0;
              
					    for(int i=0; i < listOfFiles.length; i++)
					    {  
						    if( progressCallback.cancelled ) throw new TimeoutException();
						    
						    // Local files are matched to the server list by bare file name.
						    if(dataResult.items.contains(listOfFiles[i].getName()))
						    {
							    itemsSkipped++;
							    continue;
						    }
			               
						    currentStep = i / 50;
						    progressCallback.showStep(String.format(STEP_OF, currentStep, maxSteps));
						    
						    File toUpload = new File(listOfFiles[i].getAbsolutePath());
						    
						    // Last modification time of the file in Unix seconds
						    long unixtime = toUpload.lastModified() / 1000;
						    
						    // The modification time in seconds goes into the upload path, so the
						    // server receives the file's own timestamp.
						    String transferLogFileToServerString = remoteFile.uploadFile(toUpload, LOG_PATH + "transferlogfile/" + userId + "/m/" + Long.toString(unixtime));
						    
						    if(transferLogFileToServerString.length() > 0) 
						    {
							    // The per-file count from the reply is added to the total sent; an
							    // empty reply adds nothing.
							    cloudStorageSize = parseCountResponse(transferLogFileToServerString);
							    cntSentFiles += cloudStorageSize;					
						    }	
					    }
				    }
				
				    // Trimming and deletion run only when sent plus skipped equals the number of
				    // files. For example, 8 files with 5 skipped and 3 sent qualify, while 2 sent
				    // do not and the method returns 0.
				    if(listOfFiles.length == cntSentFiles + itemsSkipped)
				    {
                        AppLogger.trimOldLogs(logFilePath, AppLogger.errorPrefix);
                        AppLogger.trimOldLogs(logFilePath, AppLogger.connectionPrefix);
                        AppLogger.trimOldLogs(logFilePath, AppLogger.syncPrefix);

                        // Status logs are deleted outright, while error, connection and sync logs
                        // are only trimmed.
                        AppLogger.deleteLogsWithPrefix(logFilePath, AppLogger.statusPrefix);
                        
                        // Removes the copies merged in from the alternative directory, now that
                        // they are on the server.
                        AppLogger.deleteLogsWithPrefix(logFilePath, AppLogger.tempUserDir);
                        
                        return cntSentFiles;
				    }
                }
            }  
        }
        catch(Exception ex)
        {
            // Any exception, including the TimeoutException from a cancellation, is logged as a
            // sync error and the method returns 0.
            AppLogger.logSyncError("LoadNewDataRepository", "", ex);
        }
		
		return 0;
    }
	
    //
    // Verify the product of the user in the backend
    //
    
    public boolean runSync(String userId)
    {    	          
        // Passes the context and both data sources to the product verification, whose result is
        // returned unchanged.
        return ProductVerificationRepository.verifyProduct(context, userId, remote, local);
    }
    
    //
    // Synchronization in the background
    //
    
    public void syncWithServer(String userId)
    {
        // Runs the background sync. It returns early when offline or when the server check fails;
        // otherwise it verifies the product. All exceptions are dropped without logging.
        try
        {
            AppLogger.logStatus("Check if client is online.");
            // When offline, the method returns before the next sync time is written, so the stored
            // time is left as it was.
            if(isOnline() == false) return;
            
            // Next sync time: one day from now
            AppPrefs.getInstance(context).setSyncTime(AppUtils.addDays(AppUtils.currentTimeMillis(), 1));
            
            AppLogger.logStatus("Check if server is available.");
            // The next sync time has already been written at this point, so a failed server check
            // still moves the next attempt one day ahead.
            if(checkVersion() == false) return;
            
            // Uses the variant that handles its own failures; any exception that still escapes is
            // dropped by the catch below.
            ProductVerificationRepository.verifyProductSafely(context, userId, remote, local);
        }
        catch (Exception ex)
        {
            // Errors of the background synchronization are ignored
        }
    }
    
    //
    // Delete invalid items
    //
    
    public long deleteInvalidItems(String userId)
	{
		// Purges are done in dependency order: cards with their content first, then lessons, then
		// subjects. A negative count from the card or lesson step stops the run with -1 before the
		// next level is touched.
		long cntDeletedCards = local.purgeDeletedCards(userId);								// In the first step, delete all orphaned cards and corresponding content.	
		String successDeletedCardsMessage = "Deleted invalid cards and content on the client: " + String.valueOf(cntDeletedCards);
		
        if(cntDeletedCards < 0) return -1;

        long cntDeletedLessons = local.purgeDeletedLessons(userId);							// In the 2nd step, delete all orphaned lessons.
		String successDeletedLessonsMessage = "Deleted invalid lessons on the client: " + String.valueOf(cntDeletedLessons);

        // A failed lesson purge returns -1 even though the cards are already gone.
        if(cntDeletedLessons < 0) return -1;

        long cntDeletedSubjects = local.purgeDeletedSubjects(userId);						// In the 3rd step, delete all orphaned subjects.
		String successDeletedSubjectsMessage = "Deleted invalid subjects on the client: " + String.valueOf(cntDeletedSubjects);
				
		// The subject count is added as it is, so a negative subject result lowers the sum instead
		// of producing -1.
		return cntDeletedCards + cntDeletedLessons + cntDeletedSubjects;
	}
    
    //
    // Check whether the internet is available
    //
    
	public boolean isOnline()
    {
        // Delegates to the HTTP service, so the same availability check is used for the online
        // test in syncWithServer.
        return remote.isInternetAvailable();
    }
}
