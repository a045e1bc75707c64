package de.tellalin.TellaLin_android.exception;

/**
 * Exception-Klasse für den Server Service
 */
public class ServiceException extends Exception { }
