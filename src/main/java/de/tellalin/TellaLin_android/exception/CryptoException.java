package de.tellalin.TellaLin_android.exception;

/**
 * Exception im Zusammenhang mit der Verschlüsselung von Daten
 */
public class CryptoException extends Exception { }
