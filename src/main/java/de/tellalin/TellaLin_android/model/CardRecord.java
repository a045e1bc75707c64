/*
 * Flattens a card and its content into one record: the card-level fields as in CardBase plus a row
 * id, followed by content fields named as in CardContent. It has no behaviour and no constructor,
 * so uId and ContId start empty rather than generated, unlike Card and CardContent.
 */
package de.tellalin.TellaLin_android.model;

public class CardRecord {
	public int _id = 0;
	public String uId = "";
	public String ContentId = "";

	public String LessonId = "";
	public long OriginDate = 0;
	public long LastDate = 0;
	public long NextDate = 0;
	public byte Level = 0;
	public long ModificationDate = 0;
	public byte Bookmark = 0;
	public int Repetition = 0;
	public int Uncorrect = 0;
	public int Correct = 0;
	public String LicenceId = "";
	public long DeleteDate = 0;
	public long SyncDate = 0;
	public byte Community = 0;
	public byte Changed = 0;
	public byte LearnDirection = 0;
	public String SourceId = "";
	
    public String ContId = ""; 
	public String Question = "";
	public String Answer = "";
	public String InfoQ = "";
	public String InfoA = "";
	public String AdditionalInfo = "";
	public long ModificationDateCont = 0;
	public String LicenceIdCont = "";
	public String PictureIdQ = "";
	public String PictureIdA = "";
	public String AudioIdQ = "";
	public String AudioIdA = "";
	public byte ChangedCont = 0;
	public byte CommunityCont = 0;
	public String Taxonomie = "";
	public long SyncDateCont = 0;
	
	
  }
