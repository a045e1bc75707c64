/*
 * Describes one lesson together with its subject's id, name, info and source, plus card count,
 * exam duration and subscription data. Fields without initialisers start as null strings or zero.
 */
package de.tellalin.TellaLin_android.model;

public class LessonItem {
	public int index;
	public String lessonId;
	public String lessonLine3;
	public String lessonName;
	public String lessonInfo;
	public String additionalLessonInfo = "";
	public int AllowedExamDuration = 0;
	public int allCards = 0;
	public boolean onlyStockCards = false;
	public long AboEndDate = 0;
	public byte IsAbo = 0;
	public String lessonSourceId = "";
	public String subjectId;
	public String subjectName;
	public String subjectInfo;
	public String SubjectSourceId = "";
}
