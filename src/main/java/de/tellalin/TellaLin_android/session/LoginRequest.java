package de.tellalin.TellaLin_android.session;

/**
 * Anmeldung mit Geräteinformation:
 * 
 * Daten für die Anmeldung.
 * Sammelstruktur für die Informationen zur Anforderung einer neuen Anmeldung
 * Neben der E-Mail-Adresse ist eine Geräteinformation anzugeben
 */
public class LoginRequest {
    /**
     * Every string field starts as an empty string rather than null, so a request sent without
     * filling some fields still carries non-null values.
     */
    public String Email = "";               /* Benutzer-ID */
    public String Password = "";            /* Kennwort */
    public String ClientId = "";            /* Code der Anwendung */
    public int W = 0;                       /* Breite des Bildschirms */
    public int H = 0;                       /* Höhe des Bildschirms */
    public int C = 0;                       /* Farbtiefe des Bildschirms */
    public String DeviceId = "";            /* Code des Geräts */
    public String ClientApp = "";           /* Name der Anwendung */
    public String ClientOS = "";            /* Art des Betriebssystems */
    public String DeviceName = "";          /* Name des Geräts */
    public String UserName = "";            /* Name des Benutzers */
}
