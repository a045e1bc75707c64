/*
 * Keeps the app's saved settings in one shared instance that is built on first use. A few flags
 * and the last version code sit in a plain SharedPreferences file and are committed at once. All
 * other values go to a KeyValueStore opened with a secret taken from the device id. Numbers are
 * stored there as decimal strings and read back as 0 when they are missing or cannot be parsed.
 */
package de.tellalin.TellaLin_android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    /**
     * Set once by getInstance and handed out unchanged after that.
     */
    private static volatile AppPrefs instance = null;

    private SharedPreferences prefs = null;
    /**
     * One editor is shared by every setter that writes to prefs, and each of those setters commits
     * right after its put.
     */
    private SharedPreferences.Editor editor = null;
    private KeyValueStore store = null;


    private AppPrefs(Context context) {
        prefs = context.getSharedPreferences("ms6-p", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // The store needs this secret, so the device id must be available before the first
        // getInstance call.
        String secret = de.tellalin.TellaLin_android.data.GlobalData.getDeviceId(context);
        store = new KeyValueStore(context, "ms6-ps", secret, true);
    }

    /**
     * Synchronized so that threads racing on the first call still build only one instance; the
     * context passed on any later call is ignored.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    // ==================== np ====================

    public Boolean getNotificationPending() {
        return prefs.getBoolean("tellalin.np", false);
    }

    /**
     * The argument must not be null, because unboxing it for putBoolean throws
     * NullPointerException; commit writes synchronously and its result is ignored.
     */
    public void setNotificationPending(Boolean notificationPending) {
        editor.putBoolean("tellalin.np", notificationPending);
        editor.commit();
    }

    // ==================== MANDATORYUPDATE ====================

    public Boolean isMandatoryUpdate() {
        // Reads false while the key has never been written.
        return prefs.getBoolean("tellalin.mandatoryupdate", false);
    }

    public void setMandatoryUpdate(Boolean mandatoryUpdate) {
        editor.putBoolean("tellalin.mandatoryupdate", mandatoryUpdate);
        editor.commit();
    }

    // ==================== MANDATORYSYNC ====================

    public Boolean isMandatorySync() {
        return prefs.getBoolean("tellalin.mandatorysync", false);
    }

    public void setMandatorySync(Boolean mandatorySync) {
        editor.putBoolean("tellalin.mandatorysync", mandatorySync);
        editor.commit();
    }

    // ==================== TIMESTAMP ====================

    public Long getTimestamp() {

        String mLong = store.getValue("te");
        // Missing or empty values read as 0, so callers cannot tell "never set" from a stored 0.
        if (mLong == null || mLong.length() <= 0) {
            return 0L;
        }

        try {
            // A string that is not a whole number, such as "12a", is caught below and also reads
            // as 0.
            return Long.parseLong(mLong);
        } catch (NumberFormatException nfe) {
            return 0L;
        }
    }

    public void setTimestamp(Long timestamp) {
        // A value of 1700000000L is stored as the string "1700000000", which getTimestamp parses
        // back.
        store.putValue("te", timestamp == null ? null : timestamp.toString());
    }

    // ==================== Cid ====================

    public void setCustomerId(String customerId) {
        store.putValue("Cid", customerId);
    }

    public String getCustomerId() {
        String number = store.getValue("Cid");
        return number;
    }

    // ==================== Rs ====================

    public String getRequestState() {
        return store.getValue("Rs");
    }

    public void setRequestState(String state) {
        store.putValue("Rs", state);
    }

    // ==================== rl ====================

    public String getRetryLinkValue() {
        return store.getValue("rl");
    }

    /**
     * Reads the same "rl" key as getRetryLinkValue, so both return the same value.
     */
    public String getRetryLink() {
        return store.getValue("rl");
    }

    public void setRetryLink(String rl) {
        store.putValue("rl", rl);
    }

    // ==================== k2 ====================

    public String getSecondKey() {
        return store.getValue("k2");
    }

    public void setSecondKey(String k2) {
        store.putValue("k2", k2);
    }

    // ==================== em ====================

    public String getEmail() {
        return store.getValue("em");
    }

    public void setEmail(String em) {
        store.putValue("em", em);
    }

    // ==================== iv ====================

    public String getInitVector() {
        return store.getValue("iv");
    }

    public void setInitVector(String iv) {
        store.putValue("iv", iv);
    }

    // ==================== Uid ====================

    public String getUid() {
        return store.getValue("Uid");
    }

    public void setUid(String uid) {
        store.putValue("Uid", uid);
    }

    // ==================== id ====================

    public Long getUserId() {

        // Same parsing as getTimestamp: missing, empty or non-numeric text reads as 0.
        String mLong = store.getValue("id");
        if (mLong == null || mLong.length() <= 0) {
            return 0L;
        }

        try {
            return Long.parseLong(mLong);
        } catch (NumberFormatException nfe) {
            return 0L;
        }
    }

    public void setUserId(Long userId) {
        store.putValue("id", userId == null ? null : userId.toString());
    }

    // ==================== ik ====================

    public String getInstallKey() {
        return store.getValue("ik");
    }

    public void setInstallKey(String ik) {
        store.putValue("ik", ik);
    }

    // ==================== ts ====================

    public String getTimeString() {
        return store.getValue("ts");
    }

    public void setTimeString(String ts) {
        store.putValue("ts", ts);
    }

    // ==================== dn ====================

    public Long getDataNumber() {

        // Same parsing as getTimestamp: missing, empty or non-numeric text reads as 0.
        String mLong = store.getValue("dn");
        if (mLong == null || mLong.length() <= 0) {
            return 0L;
        }

        try {
            return Long.parseLong(mLong);
        } catch (NumberFormatException nfe) {
            return 0L;
        }
    }

    public void setDataNumber(Long dataNumber) {
        store.putValue("dn", dataNumber == null ? null : dataNumber.toString());
    }

    // ==================== re ====================

    public Long getReminder() {

        // Same parsing as getTimestamp: missing, empty or non-numeric text reads as 0.
        String mLong = store.getValue("re");
        if (mLong == null || mLong.length() <= 0) {
            return 0L;
        }

        try {
            return Long.parseLong(mLong);
        } catch (NumberFormatException nfe) {
            return 0L;
        }
    }

    public void setReminder(Long reminder) {
        store.putValue("re", reminder == null ? null : reminder.toString());
    }

    // ==================== regid ====================

    public String getRegId() {
        return store.getValue("regid");
    }

    public void setRegId(String regId) {
        store.putValue("regid", regId);
    }

    // ==================== r1 ====================

    public void setRecoveryKey(String r1) {
        store.putValue("r1", r1);
    }

    // ==================== versionanddownloadstring ====================

    public String getVersionAndDownloadString() {
        return store.getValue("versionanddownloadstring");
    }

    public void setVersionAndDownloadString(String versionAndDownloadString) {
        store.putValue("versionanddownloadstring", versionAndDownloadString);
    }

    // ==================== tist ====================

    public Long getSyncTime() {

        // Same parsing as getTimestamp: missing, empty or non-numeric text reads as 0.
        String mLong = store.getValue("tist");
        if (mLong == null || mLong.length() <= 0) {
            return 0L;
        }

        try {
            return Long.parseLong(mLong);
        } catch (NumberFormatException nfe) {
            return 0L;
        }
    }

    public void setSyncTime(Long syncTime) {
        store.putValue("tist", syncTime == null ? null : syncTime.toString());
    }

    // ==================== versionforupdatedialog ====================

    public String getVersionForUpdateDialog() {
        return store.getValue("versionforupdatedialog");
    }

    public void setVersionForUpdateDialog(String versionForUpdateDialog) {
        // UpdateChecker stores the whole version and download string here when the user opts out,
        // and it compares against it on later checks.
        store.putValue("versionforupdatedialog", versionForUpdateDialog);
    }

    // ==================== lastversioncode ====================

    public int getLastVersionCode() {
        // Kept in the plain prefs file and defaults to 0 before the first write.
        return prefs.getInt("tellalin.lastversioncode", 0);
    }

    public void setLastVersionCode(int versionCode) {
        editor.putInt("tellalin.lastversioncode", versionCode);
        editor.commit();
    }

    // ==================== pc ====================

    public void setProductCount(Long productCount) {
        // Written as a decimal string, in the same way as the other Long values in the store.
        store.putValue("pc", productCount == null ? null : productCount.toString());
    }
}
