package de.tellalin.TellaLin_android.session;

/**
 * Registrieren: Sammelstruktur für die Anforderung einer neuen Anmeldung
 */
public class RegistrationRequest extends LoginRequest
{
    /**
     * Adds the name fields to the login data. Both also default to empty strings.
     */
    public String Name = "";
    public String FamilyName = "";
}
