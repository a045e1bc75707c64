/*
 * Shows a shop page inside the app, or hands a web address to an external app. onCreate reads the
 * "contentFile" and "title" extras and falls back to a fixed web address when contentFile is
 * empty. It then either starts an ACTION_VIEW intent and finishes, for values beginning with
 * "http", or loads the named asset into the WebView. Links tapped inside the WebView go through
 * ShopWebViewClient, which routes mailto links to sendMail and loads all other links in the same
 * view.
 */
package de.tellalin.TellaLin_android.shop;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import de.tellalin.TellaLin_android.MemoStep6Base;
import de.tellalin.tellalin_android_2.R;

public class MemoStep6Shop extends MemoStep6Base implements View.OnClickListener {

	/**
	 * Holds either a web address or a path under the asset folder. It is never null after
	 * onCreate, because the extra is read with an empty-string default.
	 */
	private String contentFile = "";
	private String title = "";
	private WebView webView;


    @Override
	public void onClick(View view) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.shop);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contentFile = extras.getString("contentFile", "");
            title = extras.getString("title");
        }

        // A missing extra and an empty one both end here, so there is always something to open.
        if (contentFile.length() == 0) {
			contentFile = "https://www.store.example/c/74/ihk-pr%C3%BCfungstrainer-als-komplette-weiterbildungspakete";
		}

		setTitle(title);

		webView = (WebView) findViewById(R.id.webview_shop);

		webView.setWebViewClient(new ShopWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		// web addresses are opened in the external browser
		if (contentFile.startsWith("http")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(contentFile));
			startActivity(intent);
			finish();
			return;
		}
		else {
			webView.loadUrl("file:///android_asset/" + contentFile);
		}


		// The toolbar replaces the logo image as the action bar and shows an up arrow, which
		// onOptionsItemSelected answers through android.R.id.home.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            findViewById(R.id.image_logo).setVisibility(View.GONE);

            Toolbar toolbar_child = (Toolbar) findViewById(R.id.toolbar_child);
            setSupportActionBar(toolbar_child);

            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }


	}

	private class ShopWebViewClient extends WebViewClient
	{


		/**
		 * Returns true in both branches, so the WebView never follows a link on its own. A URL
		 * containing "mailto" has every "mailto:" removed and goes to a mail chooser, after which
		 * the page reloads. The subject is "Feedback" when the address contains "feedback", which
		 * is checked first, "Problemmeldung" when it contains "support", and empty otherwise.
		 * Every other URL is loaded explicitly into the same view.
		 */
		public boolean handleUrl(WebView view, String url)
		{
			if(url.contains("mailto")) {
				String email = url.replace("mailto:", "");
				String subject = "";
				String message = "";
				if(email.contains("feedback")) {
					subject = "Feedback";
				}
				else if(email.contains("support")) {
					subject = "Problemmeldung";
				}
				sendMail(email, subject, message);
				view.reload();
				return true;
			}
			else {
				view.loadUrl(url);
				return true;
			}
		}

		/**
		 * Newer platforms call this overload with a request object; both overloads end in
		 * handleUrl.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl().toString());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return handleUrl(view, url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back walks the WebView history first; only when there is none does the default handling
		// close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
			case android.R.id.home:
				finish();
				return true;
        }
        return false;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * EXTRA_EMAIL expects an array, so the single recipient is wrapped in one. The chooser lets
	 * the user pick the app that sends the plain-text mail.
	 */
	public void sendMail(String recipient, String subject, String message)
	{
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/plain");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		mailIntent.putExtra(Intent.EXTRA_TEXT, message);

		// send the mail
		startActivity(Intent.createChooser(mailIntent, "Send mail..."));
	}
}
