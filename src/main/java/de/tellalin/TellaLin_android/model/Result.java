/*
 * Outcome of an operation: a success flag starting false, with a message and a value string.
 */
package de.tellalin.TellaLin_android.model;

public class Result {
	
	public boolean Succeeded = false;
	public String Message = "";
	public String Value = "";

}
