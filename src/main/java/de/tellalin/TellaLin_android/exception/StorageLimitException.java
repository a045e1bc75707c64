package de.tellalin.TellaLin_android.exception;

/**
 * Der Cloud-Speicher des Benutzers ist voll. Ungeprüft, da sie auch aus Aufrufen ohne
 * throws-Klausel kommt.
 */
public class StorageLimitException extends RuntimeException {}
