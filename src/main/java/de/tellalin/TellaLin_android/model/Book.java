/*
 * Models a book with a generated unique id, a length-limited name and a licence string tied to
 * that id; updateLicence writes the licence and isValid checks it.
 */
package de.tellalin.TellaLin_android.model;

import de.tellalin.TellaLin_android.util.AppUtils;

public class Book {
	
	public int _id = 0;
	public String uId = "";
	public String UserId = "";
	private String Name = "";
	public String Icon = "";
	public long LastDate = 0;
	public int PublisherId = 0;
	public int EditionId = 0;
	public String LicenceId = "";
	public long DeleteDate = 0;
	public long StartTime = 0;
	public long EndTime = 0;
	public long Community = 0;
	public long SyncDate = 0;
	public String SourceId = "";
	public long AboStartDate = 0;
	public long AboEndDate = 0;
	public byte IsAbo = 0;
	public long ModificationDate = 0;
	
	public Book()
	{
		this.uId = AppUtils.newId();
	}
	
	public void setName(String value) {
		// Trims before capping at 128 characters, so a 130-character value with one leading and
		// one trailing space keeps its 128 inner characters uncut; a null value throws
		// NullPointerException.
		value = value.trim();
		if (value.length() > 128)
			value = value.substring(0, 128);
		this.Name = value;
	} 
	
	public boolean isValid() {
		boolean result = false;
		
		// Fails when either the licence or the id is empty; otherwise the licence is unwrapped by
		// decodeField and must equal uId exactly.
		if (this.LicenceId.length() == 0)
			return result;
		
		if (this.uId.length() > 0)
		{
			String licText = CardContent.decodeField(this.LicenceId);
			result = licText.equals(this.uId);
		}
		
		return result;
	}
	
	public String getName() {
		return Name;
	}

	public void updateLicence() {
		this.LicenceId = CardContent.encodeField(this.uId);
	} 	

}
