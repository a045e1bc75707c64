/*
 * Pairs an id with its modification time; both are set through the constructor, though the fields
 * stay public and writable.
 */
package de.tellalin.TellaLin_android.model;

public class ModificationStamp {
	
	public String uId = "";
	public long ModificationDate = 0L;
	
	public ModificationStamp(String uId, long modificationDate)
	{
		this.uId = uId;
		this.ModificationDate = modificationDate;
	}

}
