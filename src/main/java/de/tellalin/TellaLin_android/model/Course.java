/*
 * Models a course with a generated id, a parent id and a name; updateLicence wraps uId into
 * LicenceId through CardContent.encodeField.
 */
package de.tellalin.TellaLin_android.model;

import de.tellalin.TellaLin_android.util.AppUtils;

public class Course {
	public int _id;
	public String uId = "";
	public String ParentId = "";
	public String LessonInfo = "";
	private String name;
	public long DeleteDate = 0;
	public int Community = 0;
	public String SourceId = ""; 
	public long SyncDate = 0;
	public String LicenceId = "";
	public long AboStartDate = 0;
	public long AboEndDate = 0;
	public byte IsAbo = 0;
	public long ModificationDate = 0;
	
	public Course()
	{
		this.uId = AppUtils.newId();
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		// Trims before cutting to 128 characters; a null name throws NullPointerException.
		name = name.trim();
		if (name.length() > 128)
			name = name.substring(0, 128);
		this.name = name;
	}
	
	public void updateLicence() {
		this.LicenceId = CardContent.encodeField(this.uId);
	}
	
	
}
