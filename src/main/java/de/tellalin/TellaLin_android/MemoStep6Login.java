/*
 * Runs the sign-in screen. It checks the typed email and password, builds a LoginRequest with
 * device and display details, and sends it on a background thread through the shared
 * LoginRepository. LoginTask reduces every outcome of performLogin to an integer code and posts
 * that code back to the UI thread. There showResult turns the code into an alert, an update
 * prompt, the device screen or a switch to MemoStep6Main. A demo link stores a locally built
 * session instead of contacting the server. Unless a LoginRequired extra forces the form, onCreate
 * and onResume close this screen and open MemoStep6Main whenever a valid stored session exists.
 */
package de.tellalin.TellaLin_android;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import de.tellalin.TellaLin_android.cloud.DemoMigrator;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.session.AuthSession;
import de.tellalin.TellaLin_android.session.LinkSpan;
import de.tellalin.TellaLin_android.session.LoginRepository;
import de.tellalin.TellaLin_android.session.LoginRequest;
import de.tellalin.TellaLin_android.information.MemoStep6Imprint;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.PagedResult;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.TellaLin_android.util.UpdateChecker;
import de.tellalin.tellalin_android_2.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * The {@code MemoStep6Login} activity asks the user for email and password in
 * order to authenticate on the server. After a successful login the user is
 * redirected to the {@link MemoStep6Main} activity.
 */
public class MemoStep6Login extends MemoStep6Base
{
    /**
     * Fetched again in onResume. LoginTask uses it from its background thread for the server
     * checks, the login call and saving the session.
     */
    private LoginRepository session;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    /**
     * Registered in onCreate and used for the registration and device screens, so their results
     * come back through onAuthResult.
     */
    private ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Set to this activity in onCreate. showResult uses it to read prefs, run the update check and
     * build transition options.
     */
    private Context context;
    /**
     * True only when the starting intent's LoginRequired extra is true; it keeps the form shown
     * even if a valid session is stored.
     */
    private boolean loginRequired = false;
    /**
     * Stays -1 until a child screen is launched: 1 means registration and 2 means device
     * management. The result callback passes it to onAuthResult, because the launcher itself
     * carries no request code.
     */
    private int pendingRequest = -1;

    /**
     * An empty title becomes the default sign-in title. The OK listener is empty because a neutral
     * button closes the dialog by itself. Every call in this class passes false for cancellable,
     * so only that button closes the dialog.
     */
    private void showAlert(String title, String text, boolean cancellable)
    {
        if (title.length() == 0) title = "Anmeldung";
        new AlertDialog.Builder(this)
                .setCancelable(cancellable)
                .setTitle(title)
                .setMessage(text)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Starts a LoginTask only if both fields pass. The password is checked only after the login
     * passed, so an empty login with an empty password shows just the login error, and focus goes
     * to the first failing field.
     */
    private void attemptLogin() {

        // Store values at the time of the login attempt.
        String login = usernameField.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces are sent as part of it.
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if ((TextUtils.isEmpty(login))) {
            usernameField.setError("Please enter username");
            focusView = usernameField;
            cancel = true;
        } else {
            // This is a separate check from AppUtils.isValidEmail, which updateLoginButton uses
            // to enable the button.
            boolean containsDomain = Patterns.EMAIL_ADDRESS.matcher(login).matches();
            if (!containsDomain) {
                usernameField.setError("Enter a valid email");
                focusView = usernameField;
                cancel = true;
            }
        }

        // Check that a password was entered.
        if (!cancel && TextUtils.isEmpty(password)) {
            passwordField.setError("Please enter password");
            focusView = passwordField;
            cancel = true;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            try {
                String userName = AppUtils.getUserName(this);

                DisplayMetrics m;
                m = getResources().getDisplayMetrics();
                String clientId;
                // Field C gets the hash code of the display metrics object, sent together with the
                // pixel height and width.
                int dpi = m.hashCode();
                LoginRequest newSession = new LoginRequest();
                newSession.Email = login;
                // Sent as Base64 of the UTF-8 bytes, and NO_WRAP keeps the result on one line; for
                // example "abc" becomes "YWJj".
                newSession.Password = Base64.encodeToString(password.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
                clientId = GlobalData.getOsId(getApplicationContext());
                newSession.ClientId = clientId;
                newSession.C = dpi;
                newSession.H = m.heightPixels;
                newSession.W = m.widthPixels;
                // Joins the package name and a fixed version with a hyphen.
                newSession.ClientApp = "de.tellalin.tellalin_android_2" + "-" + "2.0.5.0";
                newSession.ClientOS = GlobalData.getOsVersion();
                newSession.DeviceId = GlobalData.getDeviceId(getApplicationContext());
                newSession.DeviceName = GlobalData.getDeviceName();
                newSession.UserName = userName;


                // perform the user login attempt.
                LoginTask loginTask = new LoginTask(newSession);
                // start shows a non-cancelable progress dialog before the work moves to the
                // background, and that dialog stays up until showResult dismisses it.
                loginTask.start();



            } catch (Exception ex) {
                ex.printStackTrace();
                AppLogger.logErrorWithTag("MemoStep6Login", "", ex);
            }
        }
    }

    /**
     * The button is enabled only for an address that AppUtils accepts and a password of at least
     * 6 characters. The password is not trimmed, so spaces count towards the six.
     */
    private void updateLoginButton() {
        // Trimmed the same way as in attemptLogin, so surrounding spaces do not keep the button
        // disabled.
        String loginName = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        boolean enabled = false;
        if(AppUtils.isValidEmail(loginName) && password.length() >= 6)
            enabled = true;
        loginButton.setEnabled(enabled);
    }

    // this will get notified when usernameField or passwordField changes
    private TextWatcher textWatcher = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both fields share this watcher, so an edit in either one re-evaluates the button
            // from both values.
            updateLoginButton();
        }
    };

    /**
     * Called from onCreate after setContentView, because findViewById needs the inflated login
     * layout. It connects both fields to the watcher and wires the login button and the register,
     * demo and password-recovery links.
     */
    private void bindViews() {

        usernameField = (EditText) findViewById(R.id.login_Username);
        passwordField = (EditText) findViewById(R.id.login_Password);
        loginButton = (Button) findViewById(R.id.login_cmdLogin);

        // assign the listener to our two EditTexts
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                attemptLogin();
            }

        });

        findViewById(R.id.textViewRegister).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // switch to registration form activity
                Intent in = new Intent();
                in.setClass(getApplicationContext(),
                        MemoStep6Register.class);
                // Set before the launch so the result callback can report which child screen
                // returned.
                pendingRequest = 1;
                activityLauncher.launch(in);
            }
        });

        findViewById(R.id.textViewDemo).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // log in as the local demo user
                AuthSession newSession = new AuthSession();
                // Builds a session without any server call. It uses a fixed email, token and name,
                // an expiry 1900 units of AppUtils time after now, a subscription ending at that
                // same moment, no sync yet and empty text fields.
                newSession.setEmail("demo");
                newSession.token = "dt";

                newSession.name = "dt";

                newSession.timestamp = AppUtils.getCurrentTime();
                newSession.expiryDate = AppUtils.addToTimestamp(AppUtils.getCurrentTime(), 1900);
                newSession.subscriptionEnd = newSession.expiryDate;

                newSession.lastSync = 0L;
                newSession.remark = "";
                newSession.description = "";
                newSession.category = "";
                String s = "111111111010000111011101101001001101111001101101101000001100010010000100110010011000001100100110001101111101000010100100";
                newSession.installKey = s;

                // Flags are cleared and the main screen opened only when saveLogin reports
                // success; otherwise the click has no visible effect.
                if (session.saveLogin(getApplicationContext(), newSession, "demo-653-4ad7-4f6c-87b6-b900fd044eea", newSession.getEmail())) {

                    // Clears the mandatory-sync and pending-notification flags, so the demo
                    // session does not start with either one set.
                    if (AppPrefs.getInstance(getApplicationContext()).isMandatorySync()) {
                        AppPrefs.getInstance(getApplicationContext()).setMandatorySync(false);
                    }
                    if (AppPrefs.getInstance(getApplicationContext()).getNotificationPending()) {
                        AppPrefs.getInstance(getApplicationContext()).setNotificationPending(false);
                    }
                    // finish comes before startActivity so this screen leaves the back stack, and
                    // Back from the main screen does not return here.
                    finish();
                    Intent demoIn = new Intent(getApplicationContext(), MemoStep6Main.class);
                    demoIn.putExtra("demo_user", true);
                    startActivity(demoIn);
                }

            }
        });

        findViewById(R.id.textViewKeyLost).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // show the password recovery page
                Intent in = new Intent();
                in.setClass(getApplicationContext(),
                        MemoStep6Imprint.class);
                // MemoStep6Imprint receives the remote recovery page and a localized title as
                // extras.
                in.putExtra("contentFile", "https://www.portal.example/passwordrecovery");
                in.putExtra("title", getApplicationContext().getString(R.string.login_key_recovery_title));
                startActivity(in);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // make context available to inner classes
        context = this;

        // registerForActivityResult has to run before the activity is started, which is why it
        // happens here. The callback reads pendingRequest at the moment a result arrives, not at
        // registration.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                onAuthResult(pendingRequest, result.getResultCode(), result.getData());
            }
        });

        AppLogger.initialize(getApplicationContext());

        AppUtils.requestStoragePermission(this);

        session = LoginRepository.getInstance(this);
        DataAdapter.resetInstance();

        DemoMigrator.release();

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("LoginRequired")) {
            loginRequired = extras.getBoolean("LoginRequired");
        }

        // skip the login screen while a valid session exists
        if (!loginRequired && session.getValidSessionEmail(this).length() > 0) {
            // A stored session counts only if getValidSessionEmail returns a non-empty string.
            // finish does not end onCreate, so the views below are still bound before the activity
            // closes.
            finish();
            startActivity(new Intent(getApplicationContext(), MemoStep6Main.class));
        }

        bindViews();

        TextView infoText = (TextView)findViewById(R.id.login_terms_of_use_privacy_policy);

        // Makes the terms and privacy phrases inside the info text clickable. Each one opens
        // MemoStep6Imprint with its remote page and a matching title.
        LinkSpan.makeLinkable(infoText, getString(R.string.login_terms_of_use), new LinkSpan.ClickListener() {
            public void onClick() {
                Intent in = new Intent();
                in.setClass(getApplicationContext(),
                        MemoStep6Imprint.class);
                in.putExtra("contentFile", "https://www.portal.example/download/info/agb.html");
                in.putExtra("title", getApplicationContext().getString(R.string.agb_title));
                startActivity(in);
            }
        });
        LinkSpan.makeLinkable(infoText, getString(R.string.login_privacy_policy), new LinkSpan.ClickListener() {
            public void onClick() {
                Intent in = new Intent();
                in.setClass(getApplicationContext(),
                        MemoStep6Imprint.class);
                in.putExtra("contentFile", "https://www.portal.example/download/info/privacy.html");
                in.putExtra("title", getApplicationContext().getString(R.string.privacy_title));
                startActivity(in);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the session check whenever the screen comes back to the front, so a valid
        // session stored while another screen was showing leads straight to the main screen.
        session = LoginRepository.getInstance(this);

        // skip the login screen while a valid session exists
        if (!loginRequired && session.getValidSessionEmail(this).length() > 0) {
            finish();
            startActivity(new Intent(getApplicationContext(), MemoStep6Main.class));
        }
    }

    public void onAuthResult(int request, int result, Intent data) {
    }

    /**
     * Handles one login attempt. The constructor builds the progress dialog, start shows it and
     * runs performLogin on a private single-thread executor, and showResult handles the returned
     * code on the main thread. An instance serves only one attempt, because start shuts its
     * executor down after queuing the job.
     */
    class LoginTask {
        LoginRequest request;
        private AlertDialog progressDialog = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Written on the executor thread and read inside the runnable posted to the main-thread
         * handler.
         */
        int result = 0;

        LoginTask(LoginRequest r) {
            this.request = r;

            progressDialog = new AlertDialog.Builder(MemoStep6Login.this)
                    .setView(R.layout.progress_dialog)
                    .setTitle("Anmeldung")
                    .setMessage("Anmelden ...")
                    .setCancelable(false)
                    .create();
        }

        /**
         * Returns the code that showResult handles: 1 server not reachable, 3 account status
         * refresh failed, 4 mandatory update pending, 21 no login result, 22 clock mismatch, -6
         * session saved, 2 socket timeout, and 0 for other failures. Server error codes found in
         * the reply map to 25 through 33. The checks run in this order and the first failure
         * returns.
         */
        Integer performLogin(Void... params) {
            try {
                AppLogger.logStatus("Check if client is online for " + request.Email + ".");
                if (!session.isServerAvailable()) {
                    return 1;
                } else {
                    AppLogger.logStatus("Check if server is available for " + request.Email + ".");
                    if (!session.refreshAccountStatus()) {
                        return 3;
                    } else if (AppPrefs.getInstance(getApplicationContext()).isMandatoryUpdate()) {
                        return 4;
                    } else {
                        PagedResult result = session.login(request);

                        if (result == null) {
                            return 21;
                        } else {

                            // A reply counts as success only when Succeeded is set, Value has at
                            // least 32 characters and Item is present; otherwise Value is searched
                            // for known codes. If Value contains none of them, control leaves the
                            // if and ends at the final return 0.
                            if (!result.Succeeded || result.Value.length() < 32 || result.Item == null) {
                                // map the server's error codes to result codes
                                if(result.Value.contains("921")) {
                                    return 25;
                                }
                                if(result.Value.contains("922")) {
                                    return 26;
                                }
                                if(result.Value.contains("923")) {
                                    return 33;
                                }
                                if(result.Value.contains("924")) {
                                    return 28;
                                }
                                if(result.Value.contains("925")) {
                                    return 30;
                                }
                                if(result.Value.contains("907")) {
                                    return 27;
                                }
                                if(result.Value.contains("951")) {
                                    return 32;
                                }
                            } else {
                                AuthSession newSession = (AuthSession) result.Item;

                                String value = "Token: " + newSession.token;

                                long timestamp = AppUtils.getCurrentTime();

                                // server and device clock must not differ by more than 600
                                if (newSession.currentUtcServerTime < timestamp - 600 || newSession.currentUtcServerTime > timestamp + 600) {
                                    return 22;
                                } else {
                                    // If saveLogin fails, no code is returned here and control
                                    // falls through to return 0.
                                    if (session.saveLogin(getApplicationContext(), newSession, result.Value, request.Email)) {

                                        // The stay-logged-in flag is set only for an OverallLength
                                        // of exactly 9364 and the pending-notification flag only
                                        // for exactly 9363, so at most one of the two becomes
                                        // true.
                                        session.setStayLoggedIn(getApplicationContext(), result.OverallLength == 9364);
                                        AppPrefs.getInstance(getApplicationContext()).setNotificationPending(result.OverallLength == 9363);
                                        return -6;

                                    }
                                }

                            }

                        }
                    }
                }
            } catch (SocketTimeoutException ex) {
                // Timeouts get their own code, 2. IO, JSON and any other exceptions are logged and
                // end at return 0, which shows the same message as 2.
                AppLogger.logConnectionError("MemoStep6Login", "", ex);
                return 2;
            } catch (IOException | JSONException ex) {
                AppLogger.logConnectionError("MemoStep6Login", "", ex);
            } catch (Exception ex) {
                AppLogger.logConnectionError("MemoStep6Login", "", ex);
            }

            return 0;
        }

        /**
         * shutdown after execute still lets the queued job run; it only stops the executor from
         * accepting more work and lets its thread end afterwards.
         */
        public void start() {
            showProgress();

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // this is running in the background (in a background thread)
                    result = performLogin();
                    // The main-looper handler carries the code back to the UI thread, because
                    // dialogs and activity switches must run there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // this is running on the UI-thread
                            showResult(result);
                        }
                    });
                }
            });
            executor.shutdown();
        }

        void showResult(Integer result) {
            // Dismisses the dialog only if it is still showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                String alertTitle = "Anmeldung";
                String message = "Ammeldung fehlgeschlagen. Bitte versuchen Sie es später erneut.";

                // Most codes show a fixed German message in a non-cancelable alert. Code 21 reuses
                // the default message set above, and codes 0 and 2 share the same text.
                switch (result) {
                    case 0:
                        message = "Die Anmeldung konnte nicht durchgeführt werden. Bitte versuchen Sie es später erneut.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 1:
                        message = "Bitte stellen Sie eine funktionierende Netzwerkverbindung her und versuchen es erneut.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 2:
                        message = "Die Anmeldung konnte nicht durchgeführt werden. Bitte versuchen Sie es später erneut.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 3:
                        message = "Der Datenserver ist momentan nicht erreichbar. Bitte versuchen Sie es zu einem späteren Zeitpunkt wieder.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 4:
                        // Re-reads the mandatory-update flag. If UpdateChecker returns true, the
                        // download page opens in a browser; otherwise nothing is shown.
                        boolean updateAvailable = AppPrefs.getInstance(MemoStep6Login.this.context).isMandatoryUpdate();
                        if (UpdateChecker.checkForUpdate(MemoStep6Login.this.context, updateAvailable, true)) {
                            String websiteUrl = "https://www.portal.example/t/download";

                            // Transition options are built only above SDK 20, because
                            // makeSceneTransitionAnimation exists only from API 21.
                            if (Build.VERSION.SDK_INT > 20) {
                                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) MemoStep6Login.this.context);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl)), options.toBundle());
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl)));
                            }
                        }
                        break;
                    case -6:
                        // Success closes the login screen and opens the main screen with the
                        // from_login extra.
                        finish();
                        Intent intent = new Intent(getApplicationContext(), MemoStep6Main.class);
                        intent.putExtra("from_login", true);
                        startActivity(intent);
                        break;
                    case 21:
                        showAlert(alertTitle, message, false);
                        break;
                    case 22:
                        message = "Bitte korrigieren Sie die Uhrzeit am Gerät.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 25:
                        message = "Anmeldung fehlgeschlagen. Bitte prüfen Sie Benutzername und Passwort. Beachten Sie die Groß- und Kleinschreibung.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 26:
                        try {
                            // open the device management for this user
                            Intent in = new Intent();
                            in.setClass(getApplicationContext(),
                                    MemoStep6Devices.class);
                            // Passes the trimmed username as userId. pendingRequest 2 marks this
                            // launch for onAuthResult.
                            in.putExtra("userId", usernameField.getText().toString().trim());
                            pendingRequest = 2;
                            activityLauncher.launch(in);

                        } catch (Exception ex) {
                            AppLogger.logErrorWithTag("MemoStep6Login", "", ex);

                        }
                        break;
                    case 27:
                        message = "Dieses Benutzerkonto wurde aufgrund zu vieler Anmeldeversuche für eine bestimmte Zeitdauer gesperrt.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 28:
                        message = "Dieses Gerät ist gesperrt bzw. wurde aus der Liste der aktiven Geräte ausgetragen.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 30:
                        message = "Dieses Benutzerkonto wurde gesperrt oder gelöscht. " +
                                "Bitte kontaktieren Sie den Support unter support@portal.example.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 32:
                        message = "Es wurde die maximale Anzahl an gleichzeitig angemeldeten Geräten erreicht.";
                        showAlert(alertTitle, message, false);
                        break;
                    case 33:
                        message = "Anmeldung fehlgeschlagen. Bitte prüfen Sie E-Mail und Passwort.";
                        showAlert(alertTitle, message, false);
                        break;
                    default:
                        message = "Ammeldung fehlgeschlagen.";
                        showAlert(alertTitle, message, false);
                }
            } catch (Exception ex) {
                // An exception while handling the result is only logged; the progress dialog was
                // already dismissed before the try.
                ex.printStackTrace();
                AppLogger.logErrorMessage("MemoStep6Login", "", ex);
            }

        }

        void showProgress() {
            progressDialog.show();
        }
    }

}
