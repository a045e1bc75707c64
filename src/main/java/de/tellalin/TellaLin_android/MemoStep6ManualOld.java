/*
 * Shows a page from the app's asset folder, named by the "contentFile" extra, in a WebView with
 * JavaScript turned on, and closes at once if the starting intent carries no extras. Link taps go
 * through ManualWebViewClient. Mailto links open a mail chooser through sendMail, and every other
 * link loads in the same view. The Back key steps back through the view's history before leaving
 * the screen, and the toolbar's Up item closes it.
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

import de.tellalin.tellalin_android_2.R;

public class MemoStep6ManualOld extends MemoStep6Base
{
  private WebView webView;

  /**
   * Any app that accepts ACTION_SEND plain text can take the address, subject and body, and the
   * chooser lets the user pick one.
   */
  public void sendMail(String email, String subject, String body)
  {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("text/plain");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
    startActivity(Intent.createChooser(emailIntent, "Send mail..."));

  }

  private class ManualWebViewClient extends WebViewClient
  {

    /**
     * Both shouldOverrideUrlLoading variants route here, and it returns true on every path, so the
     * WebView never follows a link on its own. After the "mailto:" prefix is stripped, an address
     * containing "feedback" gets the subject "Feedback", one containing "support" gets
     * "Problemmeldung", and any other gets an empty subject.
     */
    private boolean handleUrl(WebView view, String url)
    {
      if (url.contains("mailto"))
      {
        String email = url.replace("mailto:", "");
        String subject = "";
        if (email.contains("feedback"))
          subject = "Feedback";
        else if (email.contains("support"))
          subject = "Problemmeldung";
        sendMail(email, subject, "");
        view.reload();
        return true;
      }
      else
        view.loadUrl(url);
      return true;
    }

    /**
     * Newer platforms call this request-based overload and older ones call the String overload
     * below, so both must delegate to handleUrl.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
    {
      return handleUrl(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      return handleUrl(view, url);
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    if (extras == null)
    {
      finish();
      return;
    }
    String file = extras.getString("contentFile");

    this.setContentView(R.layout.manual);
    webView = (WebView) findViewById(R.id.webview_manual);

    webView.setWebViewClient(new ManualWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl("file:///android_asset/" + file);

    setTitle(getString(R.string.instruction_title));
    // Show the Up button in the action bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      // the theme has no window action bar: the layout's toolbar serves as the action bar
      setSupportActionBar((androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar_child));
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      findViewById(R.id.image_logo).setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // While the web view has history, Back goes to the previous page. Only when there is none does
    // default handling close the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
    {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    switch (id)
    {
      case android.R.id.home:
      {
        finish();
        return false;
      }

      default:
        break;
    }

    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }


}
