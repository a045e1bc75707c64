/*
 * Holds application-wide settings as public mutable fields with defaults: account identity, span
 * values per level, learning options, media and database locations, subscription dates and storage
 * limits. It has no behaviour, so callers read and write the fields directly.
 */
package de.tellalin.TellaLin_android.model;

public class AppConfig {
	  public String id = "";
	  public String Mail = "";
	  public String Name = "";
	  /**
	   * Span defaults rise with the level, from 1 for level 1 up to 270 for level 8, while
	   * NumLevels starts at 6 and AboStartDate, having no initialiser, starts at 0.
	   */
	  public int SpanLevel1 = 1;
	  public int SpanLevel2 = 3;
	  public int SpanLevel3 = 9;
	  public int SpanLevel4 = 30;
	  public int SpanLevel5 = 60;
	  public int SpanLevel6 = 100;
	  public int SpanLevel7 = 170;
	  public int SpanLevel8 = 270;
	  public int NumLevels = 6;
	  public short Comparation = 0;
	  public boolean IncorrectToLevel1 = false;
	  public boolean AutoPlay = false;
	  public boolean ShowAdditionalInfo = false;
	  public short DailyCardLimit = 100;
	  public boolean DailyNotification = false;
	  public short NumCardsAutoActivate = 20;
	  public boolean PopupHelp = false;
	  public String PathMediaData = "";
	  public String ServerMediaData = "";
	  public String ServerDatabase = "";
	  public String PathDatabase = "";
	  public long AboEndDate = 0;
	  public String AboVersion = "";
	  public boolean ValidAbo = false;
	  public long ModificationDate = 0;
	  public long SyncDate = 0;
	  public long AboStartDate;
	  public long MaxStorageSize = 100;
	  public long CurrentStorageSize = 0;
	  public long TC_Accepted = 0;
	  public short Rating = 0;
}
