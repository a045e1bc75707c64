package de.tellalin.TellaLin_android.exception;

/** 
 * Exception-Klasse für den lokalen Datenspeicher
 */
public class StorageException extends Exception {}
