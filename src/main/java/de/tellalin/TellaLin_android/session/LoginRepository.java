package de.tellalin.TellaLin_android.session;

import android.content.Context;
import android.text.TextUtils;

import de.tellalin.TellaLin_android.cloud.DemoMigrator;
import de.tellalin.TellaLin_android.crypto.StringCipher;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.exception.NetworkException;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.ClientInfo;
import de.tellalin.TellaLin_android.model.PagedResult;
import de.tellalin.TellaLin_android.model.Result;
import de.tellalin.TellaLin_android.network.HttpService;
import de.tellalin.TellaLin_android.network.SyncRepository;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verwaltet Benutzerdaten und stellt die Verbindung zum Webserver für Anmeldung und Registrierung bereit.
 */
public class LoginRepository {

    private static volatile LoginRepository instance;
    private HttpService apiClient;
    private String tag = LoginRepository.class.getSimpleName();
    private String email = "";
    private boolean offlineMode = false;
    private String resolvedCode = "";
    private Context context;

    /**
     * Interner Konstruktor, da es nur ein Instanz geben soll
     */
    private LoginRepository(Context applicationContext) {
        this.context = applicationContext;
        apiClient = HttpService.getInstance(applicationContext);
    }

    /**
     * Liefere eine Instanz dieser Klasse
     * @param applicationContext    Der Kontext, sollte für die Einmaligkeit der Instanz auf eine Anwendung
     *                              und nicht auf eine Aktivität bezogen sein
     * @return                      Instanz des Repositories
     */
    public static LoginRepository getInstance(Context applicationContext) {
        // Later calls return the first instance and ignore their context argument, so that first
        // context is kept for the whole lifetime.
        if (instance == null) { instance = new LoginRepository(applicationContext);}
        return instance;
    }

    /**
     * Versuche, den aktuellen Token zu erneuern.
     * Liefere das Ergebnis der Serverantwort, bei Erfolg mit neuem Token und RefreshToken.
     * @param token         Das bereits existierende Anmelde-Token.
     * @param refreshToken  Das bereits existierende Anmelde-Refresh-Token.
     * @return  Objekt mit dem Anmeldetoken
     * @throws IOException  Fehler bei der Abfrage
     * @throws JSONException Fehler beim Lesen des Ergebnisses
     */
    public PagedResult<AuthSession> fetchToken(String token, String refreshToken) throws IOException, JSONException {
        // A reply that is not valid JSON ends in a JSONException, after parseTokenResponse has
        // logged the raw reply.
        return parseTokenResponse(apiClient.refreshToken(token, refreshToken));
    }

    /**
     * Melde Benutzer auf dem Server an.
     * @param request   loginRequest mit Benutzereingaben
     * @return Token-Daten (AuthSession)
     * @throws JSONException        Fehler beim Lesen des Ergebnisses
     */
    public PagedResult<AuthSession> login(LoginRequest request) throws IOException, JSONException {

        // This has the same parsing rules as fetchToken. The caller must check Succeeded before
        // reading Item, because Item is only filled on success.
        String content = apiClient.login(request);
        return parseTokenResponse(content);
    }

    /**
     * Registriere Benutzer auf dem Server
     * @param request   RegistrationRequest mit Benutzereingaben
     * @return  Token-Daten (AuthSession)
     * @throws JSONException     Fehler beim Lesen des Ergebnisses
     */
    public PagedResult<AuthSession> register(RegistrationRequest request) throws IOException, JSONException {

        String content = apiClient.register(request);
        return parseTokenResponse(content);
    }

    /**
     * Hole gespeicherten Anmeldeinformationen
     * @param cont  Der Kontext
     * @return      Email-Adresse
     */
    public String getEmail(Context cont) {

        return AppPrefs.getInstance(cont).getUid();
    }

    /**
     * Vermerke gespeicherten Anmeldeinformationen
     * @param cont      Der Kontext
     * @param determine obligatorischen Sync setzen
     */
    public void setStayLoggedIn(Context cont, boolean determine) {

        AppPrefs.getInstance(cont).setMandatorySync(determine);
    }

    /**
     * Speichere Anmeldeinformationen
     * @param cont  Der Kontext
     * @param result Inhalte des Tokenobjekts
     * @param deviceID  Als UID zu speichernde Kennung
     * @param email E-Mail-Adresse
     * @return  OK
     */
    public boolean saveLogin(final Context cont,
                                       final AuthSession result,
                                       final String deviceID,
                                       final String email)
    {
        // User ID and premium state are reset before anything is stored, so they stay cleared even
        // if saving fails further down.
        GlobalData.clearUserId();
        GlobalData.resetPremiumState();

        // The field gets the same value that is stored as Uid, which getEmail and
        // getValidSessionEmail also read back.
        this.email = deviceID;

        // Any exception, such as a null key field, is logged and returns false. Preferences
        // written before the failure stay written.
        try {

            AppPrefs.getInstance(cont).setUid(deviceID);
            AppPrefs.getInstance(cont).setDataNumber(result.dataNumber);
            AppPrefs.getInstance(cont).setEmail(email);
            AppPrefs.getInstance(cont).setUserId(result.id);
            AppPrefs.getInstance(cont).setReminder(result.refreshExpiresIn);
            AppPrefs.getInstance(cont).setRequestState(result.refreshToken);
            AppPrefs.getInstance(cont).setTimestamp(result.expiresIn);    /* Ablaufzeitpunkt des temporären Tokens */
            AppPrefs.getInstance(cont).setTimeString(result.accessToken);
            AppPrefs.getInstance(cont).setRetryLink(result.retryLink);

            /* SecondKey nicht mehr als 16 Bytes, initVector nicht länger als 16 Zeichen! */
            AppPrefs.getInstance(cont).setSecondKey(result.secondKey.length() > 16 ? result.secondKey.substring(0, 16) : result.secondKey);
            // Each value is capped at 16 characters, for example a 20-character key keeps its
            // first 16.
            AppPrefs.getInstance(cont).setInitVector(result.initVector.length() > 16 ? result.initVector.substring(0, 16) : result.initVector);
            // Both parts are cut only when both are longer than 16 (20 and 20 give 32 characters).
            // Otherwise the full values are joined (20 and 12 give 32).
            AppPrefs.getInstance(cont)
                    .setRecoveryKey(result
                            .secondKey.length() > 16 && result.initVector.length() > 16
                            ? result.secondKey.substring(0, 16) + result.initVector.substring(0, 16)
                            : result.secondKey + result.initVector);
            AppPrefs.getInstance(cont).setInstallKey(result.installKey);
            // Records whether a local database existed at save time; isOffline reports this value.
            offlineMode = !AppUtils.databaseExists(cont);

            return  true;
        }
        catch (Exception ex)
        {
            AppLogger.logError("LoginRepository", ex);
            return false;
        }
    }

    /**
     * Ermittle zum Testschlüssel den Registrierungscode, speichere ihn verschlüsselt
     * und prüfe, ob der Datenbankschlüssel vorliegt.
     * @param dataAdapter  Der Datenadapter
     * @param testKey      Der eingegebene Schlüssel
     * @return  true, wenn der Datenbankschlüssel vorhanden ist
     */
    @SneakyThrows
    public boolean activate(final DataAdapter dataAdapter, final String testKey) {

        // Dashes are removed before the lookup, so "AB-CD" is sent as "ABCD".
        String currentKey = testKey.replace("-", "");
        resolvedCode = "";

        String content = "";
        try {
            // Any lookup failure leaves content empty, which falls through to using the entered
            // key itself.
            content = apiClient.getRegistrationId(currentKey);
        }
        catch(Exception ignored) { }

        // Replies longer than 37 characters are parsed as a result object. A parse error there is
        // not caught and leaves activate. resolvedCode is taken from Message only when the reply
        // succeeded with non-empty Value and Message; otherwise it stays empty.
        if (content.length() > 37) {
            Result resp = parseStringResponse(content);
            if (resp != null && resp.Succeeded && resp.Value.length() > 0 && resp.Message.length() > 0) {
                currentKey = resp.Message;
                resolvedCode = currentKey;
            }
        } else if (content.length() > 0) {
            // A shorter, non-empty reply is used verbatim as the code.
            resolvedCode = content;
        } else {
             resolvedCode = currentKey;
        }

        // The return value depends only on whether a key prefix exists afterwards, not on whether
        // saving worked. NetworkException is rethrown; every other error is logged and gives
        // false.
        try {
            if (false) throw new NetworkException();    /* StringCipher wirft sie ohne Deklaration */
            if (resolvedCode.length() > 0) {
                saveKey(resolvedCode);
            }
            readStoredKey();
            if (resolvedCode != null && resolvedCode.length() > 0) { }
            String keyDB = StringCipher.getKeyPrefix(context);
            if (keyDB != null && keyDB.length() > 0) {
                /* Datenbankschlüssel steht fest */
                return true;
            }
        }
        catch (NetworkException e) {throw e; }
        catch (Exception ex) {
             AppLogger.logErrorWithTag(tag, "", ex); }

        return  false;
    }

    /**
     * Ermittle den Status des eigenen Kontos.
     * @return true, wenn der Server eine erfolgreiche Antwort geliefert hat.
     */
    public boolean refreshAccountStatus() {

        /* Prüfe, ob die Internetverbindung besteht und der Token noch gültig ist */
        String content = apiClient.checkConnection();

        /* Setze die Update-Hinweise zurück */
        AppPrefs.getInstance(context).setMandatoryUpdate(false);
        // Both update notices are reset before the reply is read, so stale notices are gone even
        // when the check fails.
        AppPrefs.getInstance(context).setVersionAndDownloadString("");
        if (content.length() > 0) {
            Result resp = parseStringResponse(content);
            if (resp != null && resp.Succeeded) {
                if (resp.Value.length() > 10) {
                    // The characters after the first ten must be digits greater than 1. For
                    // example, "abcdefghij2" yields "2", which sets the mandatory update.
                    String value = resp.Value.trim().substring(10);
                    if (TextUtils.isDigitsOnly(value) && Integer.valueOf(value) > 1) {
                        AppPrefs.getInstance(context).setMandatoryUpdate(true);
                    }
                }

                // The message is stored only when it contains "#".
                if (resp.Message.length() > 0 && resp.Message.contains("#")) {
                    AppPrefs.getInstance(context).setVersionAndDownloadString(resp.Message);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Entferne gespeicherten Anmeldeinformationen
     * @param cont  Der Kontext
     * @return  OK
     */
    public boolean logout(Context cont) {

        try
        {
            // Clears the account and token entries, then drops the data, migration and sync
            // singletons so the next login builds fresh ones. Key values written by saveLogin and
            // the RegId are not touched here.
            AppPrefs.getInstance(cont).setUid(null);
            AppPrefs.getInstance(cont).setDataNumber(null);
            AppPrefs.getInstance(cont).setEmail(null);
            AppPrefs.getInstance(cont).setUserId(null);
            AppPrefs.getInstance(cont).setReminder(null);
            AppPrefs.getInstance(cont).setRequestState(null);
            AppPrefs.getInstance(cont).setTimestamp(null);    /* Ablaufzeitpunkt des temporären Tokens */
            AppPrefs.getInstance(cont).setTimeString(null);
            email = "";

            DataAdapter.resetInstance();
            DemoMigrator.release();
            SyncRepository.releaseInstance();
            return  true;
        }
        catch (Exception ex)
        {
            AppLogger.logErrorWithTag("LoginRepository", "", ex);
            return false;
        }
    }

    /**
     * Liefere, ob beim Speichern der Anmeldung keine lokale Datenbank vorhanden war.
     * @return  true, wenn keine Datenbank vorhanden war
     */
    public boolean isOffline() {

        return offlineMode;
    }

    /**
     * Hole die gespeicherten Geräteinformationen.
     * @return  Geräteinfos
     */
    public String getDeviceId(Context cont) {

        return AppPrefs.getInstance(cont).getEmail();
    }

    /**
     * Lese den gespeicherten Schlüssel und entschlüssele ihn.
     * @return  der entschlüsselte Schlüssel oder eine leere Zeichenkette
     */
    @SneakyThrows
    public String readStoredKey() {

        // A missing or empty entry gives "". A decryption error other than NetworkException is
        // logged and also gives "".
        String item = AppPrefs.getInstance(context).getRegId();

        if (item != null && item.length() > 0) {
            try {
                if (false) throw new NetworkException();    /* StringCipher wirft sie ohne Deklaration */
                /* Entschlüssele den gespeicherten Schlüssel */
                StringCipher cipher = new StringCipher(context);
                item = cipher.decrypt(item);
                return item;
            } catch (NetworkException e) {
                throw e;
            } catch (Exception ex) {
                AppLogger.logErrorWithTag(tag, "", ex);
            }
        }

        return  "";
    }

    /**
     * Speichere den übergebenen Schlüssel verschlüsselt, sofern er sich vom gespeicherten unterscheidet.
     * @param strKey  der zu speichernde Schlüssel
     */
    @SneakyThrows
    public void saveKey(String strKey) {

        if (strKey.length() == 0) {
            return;
        }

        /* Verschlüssele den übergebenen Schlüssel und speichere das Ergebnis */

        String content = null;

        try {
            if (false) throw new NetworkException();    /* StringCipher wirft sie ohne Deklaration */
            // Nothing is written when the key matches the stored one, either by the AppUtils
            // check or by comparing with the decrypted stored value.
            if (AppUtils.isUnchangedKey(context, strKey)) return;
            String current = readStoredKey();

            if (current != null && current.length() > 0 && strKey.compareTo(current) == 0)
                return;

            /* Verschlüssele den neuen Schlüssel */
            StringCipher cipher = new StringCipher(context);
            content = cipher.encrypt(strKey);
        }
        catch (NetworkException e) {throw e; }
        catch (Exception ex) {
            AppLogger.logErrorWithTag(tag, "", ex); }
        AppPrefs.getInstance(context).setRegId(content);
    }

    /**
     * Hole die gespeicherte E-Mail-Adresse mit Prüfung, ob Sitzung noch gültig ist.
     * @param cont  Der Kontext
     * @return  E-Mail-Adresse
     */
    public String getValidSessionEmail(Context cont) {

        AuthSession reMetaData = new AuthSession();
        try {
            reMetaData.accessToken = AppPrefs.getInstance(cont).getTimeString();

            // Without a stored access token there is no session, so "" is returned.
            if (reMetaData.accessToken == null || reMetaData.accessToken.length() == 0) {
                return "";
            }
            reMetaData.expiresIn = AppPrefs.getInstance(cont).getTimestamp();   /* Ablaufzeitpunkt des Tokens */
            reMetaData.refreshExpiresIn = AppPrefs.getInstance(cont).getReminder();
            reMetaData.id = AppPrefs.getInstance(cont).getUserId();
            reMetaData.retryLink = AppPrefs.getInstance(cont).getRetryLinkValue();

            email = AppPrefs.getInstance(cont).getUid();
            long ts = AppUtils.getCurrentTime();
            // Validity is checked against the refresh expiry, not expiresIn. An expired access
            // token with a live refresh token still counts as a session.
            if (ts < reMetaData.refreshExpiresIn) {
                return email;
            }
        }
        catch (Exception ex) {
            AppLogger.logErrorWithTag("LoginRepository", "", ex); }
        return "";
    }

    /**
     * Ist Server erreichbar
     * @return OK/Fail
     */
    public boolean isServerAvailable() {

        return apiClient.isInternetAvailable();
    }

    /**
     * Parse die Serverantwort mit der Liste der registrierten Geräte.
     * @param content  Die JSON-Antwort des Servers
     * @return         Ergebnisobjekt mit den Geräten
     * @throws JSONException Bei Parsing-Fehler
     */
    private PagedResult<ClientInfo> parseDeviceList(final String content) throws JSONException {

        JSONObject objLogin;

        objLogin = new JSONObject(content);

        PagedResult<ClientInfo> resultParsed = new PagedResult<>();

        resultParsed.Item = new ClientInfo();
        resultParsed.items = new ArrayList<>();
        resultParsed.Succeeded = objLogin.getBoolean("succeeded");
        resultParsed.Value = objLogin.getString("value");
        resultParsed.Message = objLogin.getString("message");

        if (resultParsed.Succeeded && objLogin.has("items")) {
            // Reading items as a string and parsing again accepts both a nested array and a
            // JSON-encoded string. Any item missing one of the four fields throws JSONException.
            JSONArray items = new JSONArray(objLogin.getString("items"));
            for (int i = 0; i < items.length(); i++) {
                ClientInfo item = new ClientInfo();
                JSONObject obj = items.getJSONObject(i);

                item.ClientId   = obj.getString("clientId");
                item.DeviceId   = obj.getString("deviceId");
                item.DeviceName = obj.getString("deviceName");
                item.Userid     = obj.getString("userId");

                resultParsed.items.add(item);
            }
        }

        return resultParsed;
    }

    /**
     * Parse eine einfache Serverantwort, die nur den Status enthält.
     * @param content       Der zu konvertierende String
     * @return              Ergebnisobjekt
     */
    @SneakyThrows
    private PagedResult<String> parseStringResponse(final String content)
    {
        JSONObject objLogin;

        objLogin = new JSONObject(content);

        PagedResult<String> resultParsed = new PagedResult<>();

        resultParsed.Item = new String();
        resultParsed.Succeeded = objLogin.getBoolean("succeeded");
        resultParsed.Value = objLogin.getString("value");
        resultParsed.Message = objLogin.getString("message");
        return resultParsed;
    }

    /**
     * Parse eine Token-Antwort vom Server und konvertiere sie in ein Resultat-Objekt, das den eigentlichen
     * Daten-Payload mit dem Token enthält.
     * @param content       Der zu konvertierende String
     * @return              Resultat AuthSession (resultParsed)
     * @throws JSONException Bei Parsing-Fehler
     */
    private PagedResult<AuthSession> parseTokenResponse(final String content) throws JSONException {

        JSONObject objLogin;

        try {
            objLogin = new JSONObject(content);
        } catch (JSONException ex) {
            ex.printStackTrace();
            AppLogger.logErrorWithTag(tag, content, ex);
            throw ex;
        }

        PagedResult<AuthSession> resultParsed = new PagedResult<>();

        resultParsed.Item = new AuthSession();
        resultParsed.Succeeded = objLogin.getBoolean("succeeded");
        resultParsed.Value = objLogin.getString("value");
        resultParsed.Message = objLogin.getString("message");

        // These fields are required even in failed replies; if one is missing, a JSONException is
        // thrown.
        resultParsed.OverallLength = objLogin.getInt("overallLength");
        resultParsed.PageNumber = objLogin.getInt("pageNumber");
        resultParsed.PageSize = objLogin.getInt("pageSize");

        if (resultParsed.Succeeded && objLogin.has("item")) {

            // The item is reparsed the same way as device items. Every token field is required,
            // and on failure or without an item, Item stays a fresh AuthSession.
            JSONObject tokenObj = new JSONObject(objLogin.getString("item"));

            resultParsed.Item.accessToken = tokenObj.getString("accessToken");
            resultParsed.Item.refreshToken = tokenObj.getString("refreshToken");
            resultParsed.Item.expiresIn = tokenObj.getLong("expiresIn");
            resultParsed.Item.refreshExpiresIn = tokenObj.getLong("rfExpiresIn");
            resultParsed.Item.id = tokenObj.getLong("id");
            resultParsed.Item.currentUtcServerTime = tokenObj.getLong("currentUTCServerTime");
            resultParsed.Item.dataNumber = tokenObj.getLong("dn");
            resultParsed.Item.retryLink = tokenObj.getString("ri");
            resultParsed.Item.secondKey = tokenObj.getString("k2");
            resultParsed.Item.initVector = tokenObj.getString("iv");
            resultParsed.Item.installKey = tokenObj.getString("ik");
        }

        return resultParsed;
    }

    /**
     * Liefere die Listen mit den registrierten Geräten.
     * @param token             Token des Benutzers
     * @return                  Liefere die "items", bei Fehlschlag <code>null</code>
     * @throws JSONException    Fehler beim Lesen des Ergebnisses
     */
    public ArrayList<ClientInfo> getDeviceList(final String token) throws JSONException {

        String content = apiClient.loadAllDevices(token);

        PagedResult<ClientInfo> resp = parseDeviceList(content);
        // Returns null on failure, and an empty list on success when the reply has no items.
        if (resp.Succeeded) {
            return resp.items;
        }
        return null;
    }

    /**
     * Sende die Anfrage an den Server und werte die Antwort aus.
     * @param systemId  Eindeutige ID des Profils
     * @param userId    ID des Benutzers
     * @param clientId  ID des Geräts des Benutzers
     * @param otp       OTP-Code
     * @return OK/Fail
     */
    public Boolean verify(String systemId, String userId, String clientId, String otp) {

        String content = apiClient.removeDevice(systemId, userId, clientId, otp);

        PagedResult<String> result = parseStringResponse(content);
        // Returns true only for a successful reply whose Value is exactly "1". A parse error
        // propagates undeclared through @SneakyThrows.
        if (result.Succeeded && result.Value.compareTo("1") == 0) {
            return true;
        }
        return false;
    }

}
