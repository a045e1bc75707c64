/*
 * Shows a bundled HTML page in a WebView, taking the file name under the app's asset folder from
 * the contentFile extra. The screen closes at once if the intent has no extras. Links open inside
 * the same WebView, except URLs containing "mailto", which open a send-mail chooser instead. The
 * Back key walks the WebView history before leaving the screen, and the toolbar's Up button closes
 * it.
 */
package de.tellalin.TellaLin_android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.tellalin.tellalin_android_2.R;

public class MemoStep6Manual extends MemoStep6Base {

    private WebView webView;

    public void sendMail(String recipient, String subject, String body) {
        // Builds a plain-text ACTION_SEND with one recipient and shows it through a system chooser
        // with a fixed title.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipient});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String contentFile = extras.getString("contentFile");

            setContentView(R.layout.manual);

            webView = (WebView) findViewById(R.id.webview_manual);

            webView.setWebViewClient(new ManualWebViewClient());
            // JavaScript is turned on for every page loaded in this view.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.loadUrl("file:///android_asset/" + contentFile);
            setTitle(getString(R.string.instruction_title));
            // From SDK 11 the logo is hidden and the child toolbar becomes the action bar with an
            // Up arrow; below that, the logo image is shown instead.
            if (Build.VERSION.SDK_INT >= 11) {
                // hide the logo and use the toolbar as action bar
                View iv = findViewById(R.id.image_logo);
                iv.setVisibility(View.GONE);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_child);
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);
                }
            }
            else {
                ImageView imageView = (ImageView) findViewById(R.id.image_logo);
                imageView.setImageResource(R.drawable.logo_280x70);
            }
        } else
        {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back first returns to the previous page; only when there is no history does the
            // default behavior close the screen.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both overloads pass the URL to handleUrl. The request-based one is called from API N on, and
     * the String one on older versions.
     */
    private class ManualWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }


        private boolean handleUrl(WebView view, String url) {
            // Matches "mailto" anywhere in the URL, not only as the scheme. For example,
            // "mailto:feedback-desk" gives recipient "feedback-desk" and subject "Feedback", a
            // recipient containing "support" gets the problem-report subject, and any other
            // recipient gets an empty subject.
            if(url.contains("mailto")) {
                String recipient = url.replace("mailto:", "");
                String subject = "";

                if(recipient.contains("feedback"))
                    subject="Feedback";
                else if(recipient.contains("support"))
                    subject = "Problemmeldung";

                String body = "";

                sendMail(recipient, subject, body);
                // Reloads the current page and returns true, so the WebView never navigates to the
                // mail link itself.
                view.reload();
                return true;
            }
            // every other URL is loaded in this WebView
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close the screen on the Home/Up button.
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
