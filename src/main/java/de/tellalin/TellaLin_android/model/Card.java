/*
 * Represents one flash card: scheduling state such as level and next date, answer counters, a
 * licence string, and the question and answer held in a CardContent. The constructor gives each
 * card a fresh id and its own content object, and updateLicence writes matching licence strings
 * into both so that isValid can check them as a pair. The fields after Content are extra working
 * values that the licence checks do not touch.
 */
package de.tellalin.TellaLin_android.model;

import de.tellalin.TellaLin_android.util.AppUtils;
import java.io.Serializable;

public class Card implements Serializable {

	public int _id = 0;
	public String uId = ""; //Unique Id
	public String ContentId = ""; //Id of the content
	public String LessonId = "";
	public long OriginDate = 0;
	public long LastDate = 0;	
	public long NextDate = 0;
	public byte Level = 0;
	public long ModificationDate = 0;
	public byte Bookmark = 0;
	public int Repetition = 0;  //maximum-value is 32.700
	public int Uncorrect = 0;
	public int Correct = 0;
	public String LicenceId = "";
	public long DeleteDate = 0;
	public long SyncDate = 0;
	public byte Community = 0;
	public byte Changed = 0;
	public byte LearnDirection = 0;
	public String SourceId = "";
	public CardContent Content = null; //Content of the Card (Question, Answer)

	public boolean wrongAnswered = false;
	public String PictureFileQuestionOld = "";
	public String PictureFileAnswerOld = "";
	public String MediaFileQuestionOld = "";
	public String MediaFileAnswerOld = "";
	public String InputAnswer = "";
	public String AdditionalInfo = "";
	public int ExamResult = 0;
	public String TempMCContent = "";
	public String TempMCTag = "";
	
	
	public Card()
	{
		this.uId = AppUtils.newId();
		this.Content = new CardContent();
	}
	
	public void setRepetition(int value)
	{
		// Caps the stored count at 32700, so setRepetition(40000) stores 32700; smaller values,
		// including negative ones, are stored unchanged.
		if (value <= 32700)
			this.Repetition = value;
		else
			this.Repetition = 32700;
	}
		
	// Both licence ids must decode to the combined card and content ids
	public boolean isValid() {
		boolean result = false;
		
		if (this.LicenceId.length() == 0)
			return result;
		// A card whose content is present but has an empty ContentId fails at once.
		if ((this.Content != null) && (this.ContentId.length() == 0))
			return result;
		
		if (this.uId.length() > 0)
		{
			String licText = CardContent.decodeField(this.LicenceId);
			// The card licence must decode to uId followed by ContId, while the content licence
			// checked below uses ContId followed by uId.
			result = licText.equals(this.uId + this.Content.ContId);
		}
		if (result == false)
			return result;
		
		result = false;
		if (this.Content != null)
			if (this.Content.ContId.length() > 0)
			{
				String licText = CardContent.decodeField(this.Content.LicenceIdCont);
				result = licText.equals(this.Content.ContId + this.uId);
			}
			
		return result;
	}
		
	public int getRepetition()
	{
		return this.Repetition;
	}
	
	public void setUncorrect(int value)
	{
		// Same 32700 cap as setRepetition, so setUncorrect(50000) stores 32700.
		if (value <= 32700)
			this.Uncorrect = value;
		else
			this.Uncorrect = 32700;
	}
	
	public int getUncorrect()
	{
		return this.Uncorrect;
	}

	public void updateLicence() {
		// Content must be set; both licences are rebuilt from the current ids, so call this again
		// after changing uId or ContId.
		this.LicenceId = CardContent.encodeField(this.uId + this.Content.ContId);
		this.Content.updateLicenceCont(this.uId);
	}
	
}
