/*
 * Groups a subject's name, text lines, image bytes and lessons; AboEndDate defaults to -1, while
 * the list and strings without initialisers start as null.
 */
package de.tellalin.TellaLin_android.model;

import java.util.List;

public class Subject {
	
	public String id;
	public int index;
	public String subjectName;
	public String subjectLine2;
	public byte[] img;
	public String subjectInfo;
	public List<LessonItem> lessonItemList;
	public String sourceId = "";
	public long AboEndDate = -1;
}
