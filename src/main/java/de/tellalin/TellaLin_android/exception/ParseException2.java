package de.tellalin.TellaLin_android.exception;

/** 
 * Exception-Klasse für Parser
 */
public class ParseException2 extends RuntimeException {}
