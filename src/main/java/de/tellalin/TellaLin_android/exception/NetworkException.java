package de.tellalin.TellaLin_android.exception;

/** 
 * Exception-Klasse für den Netzwerk Manager
 */
public class NetworkException extends Exception {}
