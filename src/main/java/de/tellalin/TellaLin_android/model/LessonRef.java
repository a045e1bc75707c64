/*
 * Pairs a subject id with a lesson id, both empty by default.
 */
package de.tellalin.TellaLin_android.model;

public class LessonRef {
	    
	public String SubjectId = "";
	public String LessonId = "";
	
}
