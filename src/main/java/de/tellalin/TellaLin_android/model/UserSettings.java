/*
 * Holds a user's stored settings, largely the same options as AppConfig but with flags kept as
 * bytes set to 0 or 1 instead of booleans, plus login, sync, backup and font values. The row id
 * starts at -1 and Mail starts as null.
 */
package de.tellalin.TellaLin_android.model;

import de.tellalin.TellaLin_android.data.StubRecord;

public class UserSettings {
	  public int _id = -1;
	  public String uId = "";
	  public String Key = "";
	  public String Name = "";
	  public String Mail;
	  public byte AutoLogon = 0;
	  /**
	   * These span defaults differ from AppConfig's: level 1 starts at 0, and levels 2 to 5 go 3,
	   * 9, 27, 81, each three times the previous.
	   */
	  public int SpanLevel1 = 0;
	  public int SpanLevel2 = 3;
	  public int SpanLevel3 = 9;
	  public int SpanLevel4 = 27;
	  public int SpanLevel5 = 81;
	  public int SpanLevel6 = 160;
	  public int SpanLevel7 = 243;
	  public int SpanLevel8 = 364;
	  public int NumLevels = 6;
	  public byte Comparation = 0;
	  public byte IncorrectToLevel1 = 1;
	  public byte AutoPlay = 0; 
	  public byte ShowAdditionalInfo = 0;
	  public short DailyCardLimit = 100;
	  public byte DailyNotification = 1;
	  public short NumCardsAutoActivate = 20;
      public byte OnlySyncWLAN = 1;
      public byte AutoSync = 0;
	  public long LastLogin = 0;
	  public byte IsLoggedIn = 0;
	  public long LastBackup = 0;
	  /**
	   * Each instance gets its own StubRecord built from Arial, 11 and 0.
	   */
	  public StubRecord MyFont = new StubRecord("Arial", (float)11, (byte)0);
	  public byte PopupHelp = 0; 
	  public long ModificationDate = 0;
	  public long SyncDate = 0;
	  public long CreationDate = 0;
	  public long AboStartDate = 0;
	  public long AboEndDate = 0;
	  public String AboVersion = "10";
	  public long CurrentStorageSize = 0;
	  public long MaxStorageSize = 100;
	  public long TC_Accepted = 0;
	  public short Rating = 0;

}
