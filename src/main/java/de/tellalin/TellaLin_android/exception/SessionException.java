package de.tellalin.TellaLin_android.exception;

/**
 * Exception im Zusammenhang Sitzungsverlust (Token)
 */
public class SessionException extends Exception { }
