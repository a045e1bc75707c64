package de.tellalin.TellaLin_android.session;

/**
 * Anmeldesitzung: Sammelstruktur für die Token-Daten, die der Server bei Anmeldung,
 * Registrierung und Token-Erneuerung liefert und die gespeichert werden.
 * Zeitpunkte in Sekunden (UTC). Texte sind nie null.
 */
public class AuthSession {

    private String uid = "";                /* Als UID gespeicherte Kennung */
    private String email = "";              /* E-Mail-Adresse */

    public String token = "";               /* Anmelde-Token (gespeichert) */
    public String requestState = "";        /* Refresh-Token (gespeichert) */
    public String retryLinkValue = "";
    public long timestamp = 0;
    public long reminder = 0;
    public long userId = 0;

    public String accessToken = "";         /* Anmelde-Token (Serverantwort) */
    public String refreshToken = "";        /* Refresh-Token (Serverantwort) */
    public long expiresIn = 0;              /* Ablaufzeitpunkt des Tokens */
    public long refreshExpiresIn = 0;       /* Ablaufzeitpunkt des Refresh-Tokens */
    public long id = 0;                     /* ID des Benutzers */
    public long currentUtcServerTime = 0;   /* Uhrzeit des Servers */
    public long dataNumber = 0;
    public String retryLink = "";
    public String secondKey = "";
    public String initVector = "";
    public String installKey = "";

    public String name = "";
    public String remark = "";
    public String description = "";
    public String category = "";
    public String permissions = "";
    public long expiryDate = 0;
    public long subscriptionEnd = 0;
    public long lastSync = 0;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
