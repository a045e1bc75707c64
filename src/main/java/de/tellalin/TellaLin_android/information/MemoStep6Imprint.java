/*
 * Shows a titled page in a WebView, chosen by the "contentFile" and "title" intent extras: values
 * starting with "http" load as web addresses, others as paths inside the app's assets. A nested
 * WebViewClient keeps ordinary link clicks in the same WebView and hands mailto links to sendMail,
 * so the page never navigates to a mailto URL itself. The back key walks the WebView history
 * first, and the toolbar's up arrow finishes the activity.
 */
package de.tellalin.TellaLin_android.information;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.tellalin.TellaLin_android.MemoStep6Base;
import de.tellalin.tellalin_android_2.R;

public class MemoStep6Imprint extends MemoStep6Base implements View.OnClickListener {
	
	// Views
	private WebView webView;
	
	/**
	 * Empty defaults stay in place when the activity starts without extras.
	 */
	private String contentFile = "";
	private String title = "";
	
	/**
	 * Sendet eine Email mit den angegebenen Daten.
	 * @param recipient Empfaenger Adresse.
	 * @param subject E-Mail Betreff.
	 * @param message E-Mail Nachricht.
	 */
	public void sendMail(String recipient, String subject, String message) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped in one.
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{ recipient });
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, message);
		// The chooser lets the user pick which installed app sends the message.
		startActivity(Intent.createChooser(i, "Send mail..."));
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_imprint);
		// Parameter aus Intent uebernehmen
		Bundle  extras = getIntent().getExtras();
        if (extras != null) {
            this.contentFile =  extras.getString("contentFile");
			this.title = extras.getString("title");
        }
        setTitle(title);
		
		setContentView(R.layout.manual);
		
		webView = (WebView)findViewById(R.id.webview_manual);
		webView.setWebViewClient(new MailtoWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		if(contentFile.startsWith("http"))
			webView.loadUrl(this.contentFile);
		else
			webView.loadUrl("file:///android_asset/" + this.contentFile);

		// Support Toolbar korrekt darstellen
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// The toolbar replaces the logo image and becomes the action bar; its up arrow reports
			// android.R.id.home, which onOptionsItemSelected handles.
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
	}
	/**
	 * Reaktion auf die Anforderung des Menüs.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Reaktion auf Druck einer Taste.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Bei Zurück-Taste WebView-History verfolgen
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { 
			// Consumes the back key while the WebView has earlier pages; only on the first page
			// does the default handling close the activity.
			webView.goBack(); 
			return true; 
		} 
		return super.onKeyDown(keyCode, event); 
	}
	/**
	 * Struktur zum öffnen von E-Mails aus Textbereichen.
	 */
	private class MailtoWebViewClient extends android.webkit.WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// handleUrl returns true in every case, so the WebView never loads the URL on its own.
			return handleUrl(view, request.getUrl().toString());
		}

		public boolean handleUrl(WebView view, String urlString) {
			if (urlString.contains("mailto")) {
				// Example: "mailto:feedback@host" yields the recipient "feedback@host" and, below,
				// the subject "Feedback".
				String recipient = urlString.replace("mailto:", "");
				String message = "";
				String title = "";
				if (recipient.contains("feedback")) {
					title = "Feedback";
				}
				else if (recipient.contains("support")) {
					title = "Problemmeldung";
				}
				sendMail(recipient, title, message);
				// The reload keeps the current page displayed after the address is handed to the
				// mail app.
				view.reload();
				return true;
			} 
			else { 
				// Non-mail links are loaded explicitly into this same view instead of an external
				// browser.
				view.loadUrl(urlString);
			} 
			return true; 
		}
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
			return true;
		}
		// Any other menu item is left unhandled.
		return false;
	}
}
