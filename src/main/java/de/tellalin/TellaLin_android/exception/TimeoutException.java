package de.tellalin.TellaLin_android.exception;

/**
 * Exception im Zusammenhang Zeitüberschreitung
 */
public class TimeoutException extends Exception { }
