/*
 * Carries the card-level columns of a card without a row id or attached content, using the same
 * names and default values as the matching fields of Card. It has no behaviour.
 */
package de.tellalin.TellaLin_android.model;

public class CardBase {

	public String uId = "";
	public String ContentId = ""; //Id of the content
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
	
}
