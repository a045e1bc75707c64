/*
 * Collects name, family name, email and password, checks the consent boxes and the fields, and
 * sends a registration request built from them plus device and screen data. RegistrationTask runs
 * the server calls on a single worker thread and reduces each outcome to an integer status. It
 * posts that status to the main thread, where onPostExecute shows a message, opens the device
 * list, offers an update or closes the screen. finishWithResult reports RESULT_OK after a saved
 * login. It reports RESULT_CANCELED when the user picks a login link or onResume finds a valid
 * non-demo session.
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
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import de.tellalin.TellaLin_android.session.AuthSession;
import de.tellalin.TellaLin_android.session.LinkSpan;
import de.tellalin.TellaLin_android.session.LoginRepository;
import de.tellalin.TellaLin_android.session.RegistrationRequest;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.PagedResult;
import de.tellalin.TellaLin_android.information.MemoStep6Imprint;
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

public class MemoStep6Register extends MemoStep6Base
{
  private EditText nameField;
  private EditText familyNameField;
  private EditText emailField;
  private EditText passwordField;
  private CheckBox privacyCheckBox;
  private CheckBox termsCheckBox;
  private Button registerButton;
  /**
   * Set to this activity in onCreate. The update branch of onPostExecute casts it back to Activity
   * for the scene transition.
   */
  private Context context;

  private String contentUrl = "";
  private LoginRepository accountManager;

  /**
   * Must be registered in onCreate, before the activity starts. Results from the device list
   * opened for status 26 come back through it.
   */
  private ActivityResultLauncher<Intent> devicesLauncher;

  /**
   * A one-shot job. The executor is shut down right after its single job is queued, so a second
   * execute on the same instance would be rejected.
   */
  class RegistrationTask
  {
    RegistrationRequest request;

    private AlertDialog progressDialog = null;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written on the worker thread and read in the runnable posted to the main looper.
     */
    int resultCode = 0;

    /**
     * The dialog can't be cancelled, so the user waits until onPostExecute dismisses it.
     */
    RegistrationTask(RegistrationRequest registrationRequest)
    {
      request = registrationRequest;
      progressDialog = new AlertDialog.Builder(MemoStep6Register.this)
              .setView(R.layout.progress_dialog)
              .setTitle("Registrierung")
              .setMessage("Registrieren ...")
              .setCancelable(false)
              .create();
    }


    /**
     * Returns 1 when the availability check fails, 3 when the account status refresh fails, 4 when
     * a mandatory update is pending and 21 on no response. It returns 22 on clock skew, -6 once
     * the login is saved, and 25 to 30, 41 or 42 for codes found in the response text. A timeout
     * returns 2, and every other failure returns 0.
     */
    protected Integer doInBackground(Void... params)
    {
      int status = 0;
      Exception error;
      try
      {
        AppLogger.logStatus("Check if client is online.");
        if (!accountManager.isServerAvailable())
        {
          status = 1;
          return status;
        }

        AppLogger.logStatus("Check if server is available.");
        if (!accountManager.refreshAccountStatus())
        {
          status = 3;
          return status;
        }

        // The stored mandatory-update flag stops registration with 4, and onPostExecute then
        // offers the download.
        AppPrefs settings = AppPrefs.getInstance(getApplicationContext());
        boolean bMandatoryUpdate = settings.isMandatoryUpdate();

        if (bMandatoryUpdate)
        {
          status = 4;
          return status;
        }

        PagedResult res = accountManager.register(request);
        if (res == null)
        {
          status = 21;
          return status;
        }

        // Success needs Succeeded, a Value of at least 32 characters and a session item. The Value
        // is handed to saveLogin with the session. If saveLogin returns false, status stays 0 and
        // the generic failure text is shown.
        if (res.Succeeded && res.Value.length() >= 32 && res.Item != null)
        {
          AuthSession session = (AuthSession) res.Item;
          status = 0;
          String debug = "Token: " + session.token;
          long now = AppUtils.getCurrentTime();
          // The server time of the session must lie within ±600 seconds of the device clock. For example,
          // with now = 1000 only 400..1600 passes. Anything else gives 22, which asks the user to
          // fix the clock.
          if (session.currentUtcServerTime < (now - 600) || session.currentUtcServerTime > (now + 600))
          {
            status = 22;
            return status;
          }


          boolean ret = accountManager.saveLogin(getApplicationContext(), session, res.Value, request.Email);
          if (ret)
          {
            status = -6;
            return status;
          }
        }
        else
        {
          // On failure the response text is searched for these codes in this order, and the first
          // match wins. Text with none of them falls through to return 0.
          if (res.Value.contains("921"))
          {
            status = 25;
            return status;
          } else if (res.Value.contains("922"))
          {
            status = 26;
            return status;
          } else if (res.Value.contains("924"))
          {
            status = 28;
            return status;
          } else if (res.Value.contains("925"))
          {
            status = 30;
            return status;
          } else if (res.Value.contains("907"))
          {
            status = 27;
            return status;
          }
          else if (res.Value.contains("801"))
          {
            status = 41;
            return status;
          }
          else if (res.Value.contains("802"))
          {
            status = 42;
            return status;
          }
        }
        return status;
      }
      catch (SocketTimeoutException e)
      {
        // Timeouts are caught first so they map to 2. Every other exception falls through to the
        // shared log call below and returns 0.
        AppLogger.logConnectionError("MemoStep6Register", "", e);
        return  2;
      }
      catch (IOException e)
      {
        error = e;
        e.printStackTrace();
      }
      catch (JSONException e)
      {
        error = e;
        e.printStackTrace();
      }
      catch (Exception e)
      {
        error = e;
        e.printStackTrace();
      }
      AppLogger.logConnectionError("MemoStep6Register", "", error);
      return  0;
    }

    /**
     * Shows the dialog on the calling thread and runs doInBackground on the worker. It then posts
     * onPostExecute to the main looper, because that method touches dialogs and starts activities.
     */
    public void execute()
    {
      showProgress();
      executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          resultCode = doInBackground();
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              onPostExecute(resultCode);
            }
          });
        }
      });
      // Shutdown lets the queued job finish but accepts no new ones, so the worker thread ends
      // after this single run.
      executor.shutdown();
    }

    protected void onPostExecute(Integer resultCode)
    {
      // The progress dialog is dismissed first so it can't cover the outcome dialog or the next
      // screen.
      if (progressDialog.isShowing())
      {
        progressDialog.dismiss();
      }
      // This default text is shown unchanged only for status 21. The other cases replace it.
      String msg = "Registrierung fehlgeschlagen. Bitte versuchen Sie es sp\u00e4ter erneut.";

      try
      {
        switch (resultCode)
        {
          case 0:
          {
            msg = "Die Registrierung konnte nicht durchgef\u00fchrt werden. Bitte versuchen Sie es sp\u00e4ter erneut.";
            showMessage("Registrierung", msg, false);
            break;
          }

          // The login was saved, so the screen closes with RESULT_OK.
          case -6:
          {
            finishWithResult(false);
            break;
          }

          case 1:
          {
            msg = "Bitte stellen Sie eine funktionierende Netzwerkverbindung her und versuchen es erneut.";
            showMessage("Registrierung", msg, false);
            break;
          }

          case 2:
            msg = "Die Registrierung konnte nicht durchgef\u00fchrt werden. Bitte versuchen Sie es sp\u00e4ter erneut.";
            showMessage("Registrierung", msg, false);
            break;

          case 3:
            msg = "Der Datenserver ist momentan nicht erreichbar. Bitte versuchen Sie es zu einem sp\u00e4teren Zeitpunkt wieder.";
            showMessage("Registrierung", msg, false);
            break;

          case 21:
            showMessage("Registrierung", msg, false);
            break;

          case 22:
          {
            msg = "Bitte korrigieren Sie die Uhrzeit am Ger\u00e4t.";
            showMessage("Registrierung", msg, false);
            break;
          }
          case 25:
            msg = "Registrierung fehlgeschlagen. Bitte pr\u00fcfen Sie Benutzername und Passwort. Beachten Sie die Gro\u00df- und Kleinschreibung.";
            showMessage("Registrierung", msg, false);
            break;

          // Opens the device list with the trimmed email as userId. requestCode is set to 1 so
          // that handleActivityResult receives it when the launcher callback fires.
          case 26:
          {
            try
            {
              Intent intent = new Intent();
              intent.setClass(getApplicationContext(), MemoStep6Devices.class);
              intent.putExtra("userId", emailField.getText().toString().trim());
              requestCode = 1;
              devicesLauncher.launch(intent);
            }
            catch (Exception e)
            {
              AppLogger.logWarning("MemoStep6Register", "", e);
            }

            break;
          }

          case 28:
            msg = "Dieses Ger\u00e4t ist gesperrt bzw. wurde aus der Liste der aktiven Ger\u00e4te ausgetragen.";
            showMessage("Registrierung", msg, false);
            break;

          case 27:
            msg = "Dieses Benutzerkonto wurde aufgrund zu vieler Anmeldeversuche f\u00fcr eine bestimmte Zeitdauer gesperrt.";
            showMessage("Registrierung", msg, false);
            break;

          case 30:
            msg = "Dieses Benutzerkonto wurde gesperrt oder gel\u00f6scht. Bitte kontaktieren Sie den Support unter support@learnshop.example.";
            showMessage("Registrierung", msg, false);
            break;

          case 29:
            break;

          case 4:
          {
            // UpdateChecker is asked again with the stored flag. Only when it returns true does
            // the download page open in a viewer, with a scene transition on API 21 and above
            // (SDK_INT > 20).
            boolean mustUpdate = AppPrefs.getInstance(context).isMandatoryUpdate();
            boolean bRes = UpdateChecker.checkForUpdate(context, mustUpdate, false);
            if (bRes)
            {
              if (Build.VERSION.SDK_INT > 20)
              {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) context);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learnshop.example/t/download")), options.toBundle());
              } else
              {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learnshop.example/t/download")));
              }
            }
            break;
          }
          case 41:
            msg = "Dieser Benutzername existiert bereits.";
            showMessage("Registrierung", msg, false);
            break;

          case 42:
            msg = "Registrierung fehlgeschlagen.";
            showMessage("Registrierung", msg, false);
            break;

          // Codes without their own case get the short failure text.
          default:
            msg = "Registrierung fehlgeschlagen.";
            showMessage("Registrierung", msg, false);
            break;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        AppLogger.logErrorMessage("MemoStep6Register", "", e);
      }
    }

    protected void showProgress()
    {
      progressDialog.show();
    }
  }

  private TextWatcher textWatcher = new TextWatcher()
  {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
      updateRegisterButton();
    }
  };

  /**
   * An empty title becomes "Anmeldung". The finish flag only sets whether Back or an outside touch
   * can dismiss the dialog; it never closes the activity. The OK button only closes the dialog.
   */
  private void showMessage(String title, String msg, boolean finish)
  {
    if (title.length() == 0)
      title = "Anmeldung";
    AlertDialog.Builder adb = new AlertDialog.Builder(this)
            .setCancelable(finish)
            .setTitle(title)
            .setMessage(msg)
            .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {

              }
            });
    AlertDialog alert = adb.create();
    alert.show();
  }

  /**
   * Passing true gives RESULT_CANCELED and false gives RESULT_OK, each with an empty data intent,
   * and the screen then finishes.
   */
  private void finishWithResult(boolean error)
  {
    Intent dataIntent = new Intent();
    int result = Activity.RESULT_OK;
    if (error)
    {
      result = Activity.RESULT_CANCELED;
    }
    setResult(result, dataIntent);
    finish();
  }

  /**
   * Checks run in this order and stop at the first problem: terms box, privacy box, name, family
   * name, email presence, email format, password. A missing consent shows a dialog. A bad field
   * gets an error mark and focus, and only when every check passes is the request built and sent.
   */
  private void attemptRegister()
  {
    if (!termsCheckBox.isChecked())
    {
      showMessage("Information", getString(R.string.register_terms_of_user_message), false);
      return;
    }
    if (!privacyCheckBox.isChecked())
    {
      showMessage("Information", getString(R.string.register_privacy_policy_message), false);
      return;
    }
    String name = nameField.getText().toString().trim();
    String familyName = familyNameField.getText().toString().trim();

    String email = emailField.getText().toString().trim();
    String password = passwordField.getText().toString();

    // Validate the input fields.
    if (TextUtils.isEmpty(name))
    {
      nameField.setError("Please enter name");
      nameField.requestFocus();
      return;
    } else if (TextUtils.isEmpty(familyName))
    {
      familyNameField.setError("Please enter family name");
      familyNameField.requestFocus();
      return;
    } else if (TextUtils.isEmpty(email))
    {
      emailField.setError("Please enter your email");
      emailField.requestFocus();
      return;
    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
    {
      emailField.setError("Enter a valid email");
      emailField.requestFocus();
    } else if (TextUtils.isEmpty(password))
    {
      passwordField.setError("Please enter password");
      passwordField.requestFocus();
      return;
    } else
    {
      try
      {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        RegistrationRequest request = new RegistrationRequest();
        request.Name = name;
        request.FamilyName = familyName;
        request.Email = email;

        // The password goes out as Base64 of its UTF-8 bytes without line breaks. For example,
        // "abc" becomes "YWJj".
        request.Password = Base64.encodeToString(password.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        request.ClientId = GlobalData.getOsId(getApplicationContext());
        // C is the hash code of the display metrics object, and H and W are the screen height and
        // width in pixels.
        request.C = metrics.hashCode();
        request.H = metrics.heightPixels;
        request.W = metrics.widthPixels;

        String version = "de.tellalin.tellalin_android_2" + "-" + "2.0.5.0";
        request.ClientApp = version;
        request.ClientOS = GlobalData.getOsVersion();
        request.DeviceId = GlobalData.getDeviceId(getApplicationContext());
        request.DeviceName = GlobalData.getDeviceName();

        // Any exception while building the request is logged, and no task starts.
        new RegistrationTask(request).execute();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        AppLogger.logConnectionError("MemoStep6Register", "", e);
      }
    }
  }

  private void updateRegisterButton()
  {
    String email = emailField.getText().toString().trim();
    String password = passwordField.getText().toString();
    String name = nameField.getText().toString().trim();
    if (AppUtils.isValidEmail(email) && password.length() >= 6 && name.length() > 0)
    {
      registerButton.setEnabled(true);
    } else
      registerButton.setEnabled(false);
  }

  private void bindViews()
  {
    nameField = (EditText) findViewById(R.id.register_Username);
    familyNameField = (EditText) findViewById(R.id.register_FamilyName);
    emailField = (EditText) findViewById(R.id.register_Email);
    passwordField = (EditText) findViewById(R.id.register_Password);
    registerButton = (Button) findViewById(R.id.register_cmdRegister);
    privacyCheckBox = (CheckBox) findViewById(R.id.register_PP);
    termsCheckBox = (CheckBox) findViewById(R.id.register_TC);

    // One shared watcher on all four fields keeps the button state current as any of them changes.
    nameField.addTextChangedListener(textWatcher);
    familyNameField.addTextChangedListener(textWatcher);
    emailField.addTextChangedListener(textWatcher);
    passwordField.addTextChangedListener(textWatcher);

    registerButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        attemptRegister();
      }
    });

    // Both login links leave with RESULT_CANCELED, so the caller can tell this apart from a
    // completed registration.
    findViewById(R.id.textViewLogin).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finishWithResult(true);
      }
    });

    findViewById(R.id.goto_login).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finishWithResult(true);
      }
    });
  }

  /**
   * Stays -1 until status 26 sets it to 1, and the launcher callback passes it on unchanged.
   */
  private int requestCode = -1;

  /**
   * Results from the launcher are forwarded to the classic onActivityResult path with the stored
   * request code.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register);
    context = this;
    devicesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(ActivityResult result) {
        handleActivityResult(requestCode, result.getResultCode(), result.getData());
      }
    });


    // The logger is initialised before the repository is fetched and before anything else in this
    // screen can log.
    AppLogger.initialize(this.getApplicationContext());
    accountManager = LoginRepository.getInstance(this);

    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      contentUrl = extras.getString("contentFile");
      extras.getString("title");
    }
    // When the contentFile extra is empty or absent, the default registration address is used.
    if (contentUrl.length() == 0)
    {
      contentUrl = "https://www.learnshop.example/register";
    }
    bindViews();

    TextView textView = (TextView) findViewById(R.id.register_terms_of_use_privacy_policy);
    // Each makeLinkable call turns the given string-resource part of the text into a tappable
    // link. Tapping it opens MemoStep6Imprint with a page address in contentFile and a title.
    LinkSpan.makeLinkable(textView, getString(R.string.register_cancellation_condition_part), new LinkSpan.ClickListener()
    {

      @Override
      public void onClick()
      {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MemoStep6Imprint.class);
        intent.putExtra("contentFile", "https://www.learnshop.example/download/info/widerruf.html");
        intent.putExtra("title", getApplicationContext().getString(R.string.cancellation_title));
        MemoStep6Register.this.startActivity(intent);
      }
    });

    LinkSpan.makeLinkable(termsCheckBox, getString(R.string.register_terms_of_use_part), new LinkSpan.ClickListener()
    {

      @Override
      public void onClick()
      {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MemoStep6Imprint.class);
        intent.putExtra("contentFile", "https://www.learnshop.example/download/info/agb.html");
        intent.putExtra("title", getApplicationContext().getString(R.string.agb_title));
        MemoStep6Register.this.startActivity(intent);
      }
    });

    LinkSpan.makeLinkable(privacyCheckBox, getString(R.string.register_privacy_policy_part), new LinkSpan.ClickListener()
    {

      @Override
      public void onClick()
      {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MemoStep6Imprint.class);
        intent.putExtra("contentFile", "https://www.learnshop.example/download/info/privacy.html");
        intent.putExtra("title", getApplicationContext().getString(R.string.privacy_title));
        MemoStep6Register.this.startActivity(intent);
      }
    });

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The null check lets Back fall through to default handling when no web view is set.
    if (webView != null)
    {
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
      {
        webView.goBack();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  private WebView webView;

  @Override
  public void onResume()
  {
    // Runs each time the screen comes to the front, including on return from the device list. A
    // stored valid session closes the screen with RESULT_CANCELED, unless the stored device id is
    // "demo", which keeps the form open.
    super.onResume();
    accountManager = LoginRepository.getInstance(this);
    String loggedTxt = accountManager.getValidSessionEmail(this);
    if (loggedTxt.length() > 0)
    {
      String deviceId = accountManager.getDeviceId(this);
      if (deviceId.length() > 0 && deviceId.equals("demo"))
        return;
      else
        finishWithResult(true);
    }
  }

}
