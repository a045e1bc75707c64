/*
 * Shows the information screen: rows that open the manual, imprint, privacy, agb, app-rights and
 * licences pages, a bar with the used share of cloud storage, the app version and a field for
 * activating a licence code. Storage figures, user id and demo flag come from intent extras in
 * onCreate; for demo users the storage and activation block is hidden and startActivation does
 * nothing. A code of valid length creates a ProductActivator, which runs the server calls on one
 * background thread and posts progress text and a numeric result back to the main thread, where
 * the result becomes a dialog.
 */
package de.tellalin.TellaLin_android.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import de.tellalin.TellaLin_android.MemoStep6Base;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.exception.CryptoException;
import de.tellalin.TellaLin_android.exception.ParseException2;
import de.tellalin.TellaLin_android.exception.TimeoutException;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.Result;
import de.tellalin.TellaLin_android.network.AccountService;
import de.tellalin.tellalin_android_2.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MemoStep6Information extends MemoStep6Base implements View.OnClickListener {
	
	// Views
	private LinearLayout imprintLayout;
	private LinearLayout privacyLayout;
	private LinearLayout agbLayout;
	private LinearLayout rightsLayout;
	private LinearLayout licencesLayout;
	private LinearLayout manualLayout;
	private TextView dataSizeLabel;
	private ProgressBar dataSizeBar;
	private TextView versionLabel;
	private EditText licenceCodeField;
	private String userId = "";
	private Context context;
	/**
	 * Holds the running activator; the activator itself reads this field for its cancel flag and
	 * clears it once a result arrives.
	 */
	private ProductActivator activation = null;
	/**
	 * When true, the activation block is hidden and startActivation returns immediately.
	 */
	private boolean demoUser = false;

	/**
	 * Zeigt Anzahl der verwendeten Datenmenge an
	 * @param currentVal Aktuelle Datenmenge in Byte.
	 * @param maxVal Maximale Datenmenge in MB.
	 */
	private void updateDataSize(long currentVal, long maxVal) {
		// aktuelle Nutzung auf Prozent-Wert umrechnen
		int percent =  (int)(((float)(currentVal * 100) / (maxVal * 1000 * 1000)) + 0.5);
		// Usage above the limit still shows a full bar and never more.
		if(percent > 100) percent = 100;
		dataSizeBar.setProgress(percent);
		dataSizeLabel.setText("Datenspeicher: " + percent + "% von " + maxVal + " MB verwendet");

		// Wenn Plattform älter als Lollipop ist, Farben wie früher einstellen
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			Drawable dr;
			dr = DrawableCompat.wrap(dataSizeBar.getProgressDrawable());

			// More than 90 percent turns the bar red, otherwise green; exactly 90 stays green.
			if(percent > 90)
				DrawableCompat.setTint(dr, ContextCompat.getColor(getApplicationContext(), R.color.colorRed));
			else
				DrawableCompat.setTint(dr, ContextCompat.getColor(getApplicationContext(), R.color.colorGreen));

			dataSizeBar.setProgressDrawable(DrawableCompat.unwrap(dr));
		}
		// Verwende neue Farbzuweisung
		else {
			int c;
			if(percent > 90)
				c = ContextCompat.getColor(getApplicationContext(), R.color.colorRed);
			else
				c = ContextCompat.getColor(getApplicationContext(), R.color.colorGreen);

			// Ab Plattform Q den Filter verwenden
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				BlendModeColorFilter porterDuffColorFilter = new BlendModeColorFilter(c, BlendMode.SRC_IN);
				dataSizeBar.getProgressDrawable().setColorFilter(porterDuffColorFilter);
			} else {
				dataSizeBar.getProgressDrawable().setColorFilter(c, PorterDuff.Mode.SRC_IN);
			}
		}
	}	
	/**
	 * Führt die Produktaktivierung durch
	 * @param licenceCode zu verwendender Lizenzcode
	 */
	private void startActivation(String licenceCode){
		if (this.demoUser) return; //Keine Aktivierung für Demo-Benutzer
		String appId = GlobalData.getOsId(getApplicationContext());
		String deviceId = GlobalData.getDeviceId(getApplicationContext());
		// A previous activator is simply dropped; the new one replaces it in the field its
		// callbacks refer to.
		if (activation != null) {
			activation = null;
		}
		activation = new ProductActivator(userId, licenceCode, appId, deviceId);
		// execute must follow the assignment to activation, because prepareClient and the cancel
		// button read that field.
		activation.execute();
	}

	private void showDialog(String title, String message) {
		// Dialogs shown through this overload can be dismissed with back or an outside tap.
		showDialog(title,message,true);
	}

	/**
	 * Zeigt einen Dialog mit den übergebenen Daten.
	 * @param title Titel.
	 * @param message Nachricht.
	 */
	private void showDialog(String title, String message, boolean cancelable) {
		new AlertDialog.Builder(this)
				.setCancelable(cancelable)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					// The OK button only closes the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
						// do nothing
					}
				})
				.create()
				.show();
	}
	/**
	 * Initialisiert die Anzeigeobjekte.
	 * @param isDemoUser Flag, ob der typ des Benutzers vom DemoUser-Typ ist.
	 */
	private void setupViews(boolean isDemoUser) {
		 this.manualLayout = (LinearLayout)findViewById(R.id.info_manual);
		 this.imprintLayout = (LinearLayout)findViewById(R.id.info_imprint);
		 this.privacyLayout = (LinearLayout)findViewById(R.id.info_datenschutz);
		 this.agbLayout = (LinearLayout)findViewById(R.id.info_agb);
		 this.rightsLayout = (LinearLayout)findViewById(R.id.info_app_rights);
		 this.licencesLayout = (LinearLayout)findViewById(R.id.info_licences);
		 this.dataSizeLabel = (TextView)findViewById(R.id.info_datasize_label);
		 this.dataSizeBar = (ProgressBar)findViewById(R.id.info_datasize);
		 this.licenceCodeField = (EditText)findViewById(R.id.info_licence_code);
		 this.versionLabel = (TextView)findViewById(R.id.info_version);
		 
		 findViewById(R.id.info_licence_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 String licenceCode = licenceCodeField.getText().toString();
				 // Only the length is checked locally: codes that are not exactly 29 characters
				 // get an error dialog and no server call.
				 if (licenceCode.length() != 29){
					 showDialog(getString(R.string.a_p_title), getString(R.string.a_p_wrong_license));
				 }else{
					 startActivation(licenceCode);
				 }
			}
		 });
		 // Bei Demo-Benutzern werden die Elemente ausgeblendet, da Aktivierung nicht noetig.
		 if(isDemoUser)
			 findViewById(R.id.info_datasize_aktivation_layout).setVisibility(View.GONE);

		 // All six rows share this activity's onClick, which branches on the view id.
		 manualLayout.setOnClickListener(this);
		 imprintLayout.setOnClickListener(this);
		 privacyLayout.setOnClickListener(this);
		 agbLayout.setOnClickListener(this);
		 rightsLayout.setOnClickListener(this);
		 licencesLayout.setOnClickListener(this);
	}

	/**
	 * Reaktion auf Klick auf Views.
	 * @param v Angeklicktes Objekt
	 */
	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		try {
			// Imprint, privacy and agb open fixed web addresses in MemoStep6Imprint, app rights
			// and licences open paths from string resources there, and the manual goes to
			// MemoStep6Manual with only a content path and no title.
			switch(v.getId()) {
				case R.id.info_manual:
					i.setClass(this, de.tellalin.TellaLin_android.MemoStep6Manual.class);
					String manualPath = getString(R.string.manual_path);
					i.putExtra("contentFile", manualPath);
					startActivity(i);
					break;
				case R.id.info_imprint:
					i.setClass(this, MemoStep6Imprint.class);
					i.putExtra("contentFile", "https://www.vendor.example/download/info/imprint.html");
					String title = getString(R.string.imprint_title);
					i.putExtra("title", title);
					startActivity(i);
					break;
				case R.id.info_datenschutz:
					i.setClass(this, MemoStep6Imprint.class);
					i.putExtra("contentFile", "https://www.vendor.example/download/info/privacy.html");
					title = getString(R.string.privacy_title);
					i.putExtra("title", title);
					startActivity(i);
					break;
				case R.id.info_agb:
					i.setClass(this, MemoStep6Imprint.class);
					i.putExtra("contentFile", "https://www.vendor.example/download/info/agb.html");
					title = getString(R.string.agb_title);
					i.putExtra("title", title);
					startActivity(i);
					break;
				case R.id.info_app_rights:
					i.setClass(this, MemoStep6Imprint.class);
					String rights = getString(R.string.app_rights_path);
					i.putExtra("contentFile", rights);
					title = getString(R.string.app_rithts_title);
					i.putExtra("title", title);
					startActivity(i);
					break;
				case R.id.info_licences:
					i.setClass(this, MemoStep6Imprint.class);
					String licences = getString(R.string.licences_path);
					i.putExtra("contentFile", licences);
					title = getString(R.string.licences_title);
					i.putExtra("title", title);
					startActivity(i);
					break;
			}
		}
		catch(Exception e) {
			// Any exception while building or starting the intent is logged and the click is
			// ignored.
			AppLogger.logErrorWithTag("MemoStep6Information", "", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_main);
		context = this;
		// Defaults of 0 bytes used out of 100 MB apply when the extras are missing.
		long maxDataSize = 100;
		long dataSize = 0;
		
		// Titel setzen
		setTitle("TellaLin - Informationen");
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if(extras.containsKey("cloudDataSize"))
				dataSize = extras.getLong("cloudDataSize", 0);
			if(extras.containsKey("maxCloudDataSize"))
				maxDataSize = extras.getLong("maxCloudDataSize", 100);
			if (extras.containsKey("userId"))
				userId = extras.getString("userId", "");
			if(extras.containsKey("isDemoUser"))
				demoUser = extras.getBoolean("isDemoUser", false);
		}
		// Support Toolbar korrekt darstellen
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			findViewById(R.id.image_logo).setVisibility(View.GONE);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_child);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
		// setupViews must run before updateDataSize and the version label, since it looks up the
		// views those calls use.
		setupViews(this.demoUser);
		updateDataSize(dataSize, maxDataSize);
		versionLabel.setText(GlobalData.getVersion());
	}
	/**
	 * Reaktion auf die Anforderung des Menüs.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Reaktion auf die Erstellung des Menüs.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Reaktion auf die Auswahl eines Eintrages aus dem Menü.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Aktivität explizit beenden, wenn Titel geklickt wurde.
			finish();
		}
		return false;
	}

	/**
	 * Runs one licence activation: the constructor shows a progress dialog with a cancel button,
	 * execute starts the server calls on a background thread, and onActivationResult shows the
	 * outcome on the main thread.
	 */
	public class ProductActivator {
		private AlertDialog progressDialog = null;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * Written by the worker thread and read by the runnable it posts to the main looper.
		 */
		int result = 0;
		String progressTitle = "";
		String progressMainText = "";
		String licenceCode = "";
		String deviceId = "";
		String appVersion="";
		String userId = "";
		public boolean cancelled = false;
		/**
		 * volatile because prepareClient sets it on the main thread while runActivation uses it on
		 * the worker thread.
		 */
		volatile AccountService client = null;

		public ProductActivator(String userId, String licenceCode, String deviceId, String appVersion) {
			this.licenceCode = licenceCode;
			this.userId = userId;
			this.deviceId = deviceId;
			this.appVersion = appVersion;

			progressMainText = getString(R.string.progress_main_text);

			progressDialog = new AlertDialog.Builder(MemoStep6Information.this)
					.setView(R.layout.progress_dialog)
					.setTitle(context.getString(R.string.s_p_title))
					.setMessage(context.getString(R.string.s_p_text_Loading))
					.setCancelable(false)
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancelling sets the flag and swaps in a notice dialog; runActivation
							// turns an InterruptedIOException into -3 only when this flag is set,
							// and updateProgressMessage stops changing the dialog.
							activation.cancelled = true;
							dialog.dismiss();
							// Reassigning progressDialog means onActivationResult later dismisses
							// this notice rather than the original dialog.
							progressDialog = new AlertDialog.Builder(MemoStep6Information.this)
									.setView(R.layout.progress_dialog)
									.setTitle(context.getString(R.string.s_p_title))
									.setMessage("\n" + getString(R.string.a_p_cancel))
									.show();
						}
					})
					.show();
		}

		/**
		 * Returns a numeric outcome for onActivationResult: 1 when offline, 3 when the server
		 * check fails, 2 on socket timeout, -3 on cancellation or TimeoutException, -2 on a parse
		 * error, and 0 for other failures or an empty or unknown result. Requires prepareClient to
		 * have set client first.
		 */
		Integer runActivation(Void... voids) {
			try{
				AppLogger.logStatus("Check if client is online.");
				if (!client.isOnline()){
					return 1;
				}
				AppLogger.logStatus("Check if server is available.");
				if (!client.checkServerConnection()){
					return 3;
				}
				AppLogger.logStatus("Start product activation.");
				showStatus(getString(R.string.a_p__text_SendLicenseCode));
				Result result = client.activate(userId, licenceCode, deviceId, appVersion);
				showStatus("");
				if (result != null && result.Succeeded){
					// A successful result without a value counts as 0, as does an unsuccessful or
					// null result.
					if (result.Value == null || result.Value.length() == 0) return 0;
					// Server values become the local codes handled in onActivationResult; e.g. "2"
					// becomes -5, both "3" and "-3" become 32, and any value not listed falls
					// through to 0.
					switch (result.Value){
						case "1":
							return -1;
						case "2":
							return -5;
						case "3":
							return 32;
						case "-2":
							return 30;
						case "-3":
							return 32;
						case "907":
							return 27;
					}
				}
				return 0;
			} catch (SocketTimeoutException e) {
				de.tellalin.TellaLin_android.log.AppLogger.logSyncError("Activation", "", e);
				return 2;
			} catch (InterruptedIOException e) {
				if(activation != null && activation.cancelled) {
					return -3;
				}
				de.tellalin.TellaLin_android.log.AppLogger.logSyncError("Activation", "", e);
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				de.tellalin.TellaLin_android.log.AppLogger.logSyncError("Activation", "", e);
				return 0;
			} catch (ParseException2 e) {
				return -2;
			} catch (CryptoException e) {
				de.tellalin.TellaLin_android.log.AppLogger.logSyncError("Activation", "", e);
				return 0;
			} catch (TimeoutException e) {
				return -3;
			} catch (Exception e) {
				de.tellalin.TellaLin_android.log.AppLogger.logSyncError("Activation", "", e);
				return 0;
			}
		}

		/**
		 * prepareClient runs first on the calling thread, so client exists before the worker reads
		 * it.
		 */
		public void execute() {
			prepareClient();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					result = runActivation();
					// The result goes through the main-looper handler because onActivationResult
					// works with dialogs.
					handler.post(new Runnable() {
						@Override
						public void run() {
							onActivationResult(result);
						}
					});
				}
			});
		}

		/**
		 * Runs on the main thread: it closes whichever dialog progressDialog now holds, releases
		 * the client and the activation field so a new attempt can start, then picks a message by
		 * code; -1 and -5 both report success, while 0, 2, 21 and any unlisted code share the
		 * generic retry message.
		 */
		void onActivationResult(Integer result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			client = null;
			try {
				if (activation != null)
					activation.finalize();
			} catch(Throwable t) {
				t.printStackTrace();
				AppLogger.logErrorWithTag("MemoStep6Information", "", (Exception) t);
			}
			activation = null;
			switch (result)
			{
				case 32:
					showDialog(getString(R.string.a_p_title),"Produktaktivierung fehlgeschlagen.\r\nZu diesem Lizenzcode wurde kein Produkt gefunden. Bitte schicken Sie Ihren Lizenzcode samt Nachricht an den Support (support@vendor.example).");
					break;
				case 31:
					showDialog(getString(R.string.a_p_title),"Produktaktivierung fehlgeschlagen.\r\n" +  "Dieser Lizenzcode wurde bereits für andere Produktaktivierungen verwendet.");
					break;
				case 30:
					showDialog(getString(R.string.a_p_title),"Produktaktivierung fehlgeschlagen.\r\n Bitte prüfen Sie den Lizenzcode.");
					break;
				case 27:
					showDialog(getString(R.string.a_p_title),"Dieses Benutzerkonto ist gesperrt.");
					break;
				case -5:
					showDialog(getString(R.string.a_p_title), "Die Produktaktivierung wurde erfolgreich durchgeführt. Bitte melden Sie sich mit Ihrem Benutzer erneut an und starten die Synchronisierung.");
					break;
				case -1:
					showDialog(getString(R.string.a_p_title), "Die Produktaktivierung wurde erfolgreich durchgeführt. Bitte melden Sie sich mit Ihrem Benutzer erneut an und starten die Synchronisierung.");
					break;
				case -3:
					showDialog(getString(R.string.a_p_title), "Die Produktaktivierung wurde vom Benutzer abgebrochen.");
					break;
				case 2:
					showDialog(getString(R.string.a_p_title), "Die Produktaktivierung konnte nicht durchgeführt werden. Bitte versuchen Sie es später erneut.");
					break;
				case 3:
					showDialog(getString(R.string.a_p_title), "Der Datenserver ist momentan nicht erreichbar. Bitte versuchen Sie es später erneut oder kontaktieren den Support support@vendor.example.");
					break;
				case 1:
					showDialog(getString(R.string.a_p_title), "Bitte stellen Sie eine funktionierende Netzwerkverbindung her und versuchen es erneut.");
					break;
				case 0:
					showDialog(getString(R.string.a_p_title), "Die Produktaktivierung konnte nicht durchgeführt werden. Bitte versuchen Sie es später erneut.");
					break;
				case 21:
					showDialog(getString(R.string.a_p_title), "Die Produktaktivierung konnte nicht durchgeführt werden. Bitte versuchen Sie es später erneut.");
					break;
				default:
					showDialog(getString(R.string.a_p_title), "Die Produktaktivierung konnte nicht durchgeführt werden. Bitte versuchen Sie es später erneut.");
					break;
			}
		}

		public void showStatus(String msg){
			String mainText = "";
			if(progressTitle.length() > 0)
			{
				mainText = msg;
			}
			else mainText = msg;
			updateProgressMessage(progressTitle,mainText);
		}

		/**
		 * Takes one or two strings: the first is stored as progressTitle and shown under
		 * progressMainText, the second, if given, on the next line. Does nothing once the user has
		 * cancelled, so the cancel notice is not overwritten.
		 */
		public void updateProgressMessage(String... message) {
			if (activation.cancelled){ return;}
			// Posting to the main looper lets the worker thread call this while the dialog itself
			// is changed on the UI thread.
			android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					progressTitle = message[0];
					if (message.length == 2) {
						progressDialog.setMessage(progressMainText + "\n" + message[0] + " \n" + message[1]);
					} else
						progressDialog.setMessage(progressMainText + "\n" + message[0]);
				}
			});
		}
		void prepareClient() {
			// Passes the activation field, which startActivation has set to this activator, to the
			// service, and resets the cancel flag for the new attempt.
			client = new AccountService(getApplicationContext(), activation);
			activation.cancelled = false;
			progressDialog.show();
		}

		}

}
