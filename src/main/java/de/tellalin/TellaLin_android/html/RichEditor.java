/*
 * Wraps a WebView around a local html editor page and drives it with JavaScript strings. Every
 * setter builds a call to the page's RE object, quoting text with JSONObject.quote, and hands it
 * to exec. exec runs the script at once after onPageFinished, and before that it queues the script
 * in pendingScripts. The page calls back through Bridge on a WebView thread: onTextChange stores
 * the html and onDecorationChange parses the format list. Each one forwards to its listener
 * through mainHandler. html is updated both by setHtml and by the page, so getHtml and getText
 * return whichever came last.
 */
package de.tellalin.TellaLin_android.html;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rich text view of the card editors and the lesson screen: a WebView showing the editor page
 * assets/rich_editor/editor.html, a contenteditable area formatted with document.execCommand.
 * Java calls the page's RE functions; the page reports edited html and the formatting at the
 * cursor back through the "RichEditorBridge" interface. Calls made before the page has loaded
 * are kept and run once it has.
 */
public class RichEditor extends WebView {

	private static final String EDITOR_URL = "file:///android_asset/rich_editor/editor.html";

	/**
	 * Plain items of the reported state are matched against these names exactly, while the FS= and
	 * FC= prefixes map to FONTSIZE and FORECOLOR.
	 */
	public enum DecorationType {
		BOLD, ITALIC, UNDERLINE, ORDEREDLIST, UN_ORDERED_LIST, JUSTIFYRIGHT, JUSTIFYCENTER, STRIKETHROUGH, FONTSIZE, FORECOLOR
	}

	public interface OnTextChangeListener {
		void onTextChange(String text);
	}

	public interface InitialLoadListener {
		void onInitialLoad(boolean isReady);
	}

	public interface OnDecorationChangeListener {
		void onDecorationChange(String text, List<DecorationType> types);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Scripts waiting for the page, kept in call order; null until the constructor body assigns
	 * it, which setPadding checks.
	 */
	private List<String> pendingScripts;
	/**
	 * Set once by onEditorLoaded; from then on exec runs scripts directly.
	 */
	private boolean pageLoaded = false;
	/**
	 * volatile because Bridge writes it on the WebView's JavaScript thread while getHtml and
	 * getText read it on the main thread.
	 */
	private volatile String html = "";
	private OnTextChangeListener textChangeListener;
	private InitialLoadListener initialLoadListener;
	private OnDecorationChangeListener decorationChangeListener;

	public RichEditor(Context context) {
		this(context, null);
	}

	public RichEditor(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public RichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Assigned after the super call, so any setPadding call made during super's construction
		// still finds null and goes to the plain view.
		this.pendingScripts = new ArrayList<String>();
		// The layout preview loads no page, so later calls only collect in the queue.
		if (this.isInEditMode()) {
			return;
		}
		this.getSettings().setJavaScriptEnabled(true);
		// Card pictures are files of the media folder, named by their absolute path.
		this.getSettings().setAllowFileAccess(true);
		// The page can reach Bridge only under this name.
		this.addJavascriptInterface(new Bridge(), "RichEditorBridge");
		this.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links in card texts don't navigate away from the editor page.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				RichEditor.this.onEditorLoaded();
			}
		});
		// Loads asynchronously; calls made until onPageFinished are queued.
		this.loadUrl(EDITOR_URL);
	}

	private void onEditorLoaded() {
		// If onPageFinished fires again, the queue is not replayed and the load listener is not
		// called a second time.
		if (this.pageLoaded) {
			return;
		}
		this.pageLoaded = true;
		// Replayed in call order, so a queued setHtml still runs after an earlier setPadding.
		for (String script : this.pendingScripts) {
			this.evaluateJavascript(script, null);
		}
		this.pendingScripts.clear();
		if (this.initialLoadListener != null) {
			this.initialLoadListener.onInitialLoad(true);
		}
	}

	private void exec(String script) {
		if (this.pageLoaded) {
			this.evaluateJavascript(script, null);
		} else {
			this.pendingScripts.add(script);
		}
	}

	private void execCommand(String command, String value) {
		// Both arguments become JavaScript string literals, and a null value becomes JavaScript
		// null; for example execCommand("fontSize", "3") runs RE.exec("fontSize", "3");.
		this.exec("RE.exec(" + JSONObject.quote(command) + ", " + (value == null ? "null" : JSONObject.quote(value)) + ");");
	}

	private static String cssColor(int color) {
		// Alpha 0 maps to the CSS keyword, whatever the color channels hold.
		if (Color.alpha(color) == 0) {
			return "transparent";
		}
		if (Color.alpha(color) == 255) {
			// Opaque colors drop their alpha, so 0xFFFF0000 gives "#FF0000".
			return String.format("#%06X", 0xFFFFFF & color);
		}
		// Partial alpha becomes a fraction with three decimals, so 0x80FF0000 gives "rgba(255, 0,
		// 0, 0.502)". Locale.US keeps the decimal point a dot.
		return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
	}

	// ---- content

	public void setHtml(String html) {
		if (html == null) {
			html = "";
		}
		// Stored before the page runs the script, so getHtml returns the new html even while the
		// call waits in the queue.
		this.html = html;
		this.exec("RE.setHtml(" + JSONObject.quote(html) + ");");
	}

	/**
	 * The last html set or reported by the page; never null.
	 */
	public String getHtml() {
		return this.html;
	}

	/**
	 * The text of the html without markup.
	 */
	@SuppressWarnings("deprecation")
	public String getText() {
		// API 24 and later need the mode argument; older devices use the one-argument form.
		CharSequence text = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(this.html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(this.html);
		// Images come out of fromHtml as U+FFFC characters; removing them lets a card holding only
		// an image give "".
		return text.toString().replace("\uFFFC", "").trim();
	}

	// ---- appearance of the editor

	public void setEditorHeight(int px) {
		this.exec("RE.setHeight(" + px + ");");
	}

	public void setEditorFontSize(int px) {
		this.exec("RE.setFontSize(" + px + ");");
	}

	public void setEditorFontColor(int color) {
		this.exec("RE.setFontColor(" + JSONObject.quote(cssColor(color)) + ");");
	}

	/**
	 * The padding is applied inside the editor page.
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		if (this.pendingScripts == null) {
			// called by the view's own construction
			super.setPadding(left, top, right, bottom);
			return;
		}
		this.exec("RE.setPadding(" + left + ", " + top + ", " + right + ", " + bottom + ");");
	}

	public void setPlaceholder(String placeholder) {
		this.exec("RE.setPlaceholder(" + JSONObject.quote(placeholder == null ? "" : placeholder) + ");");
	}

	public void setInputEnabled(boolean inputEnabled) {
		this.exec("RE.setInputEnabled(" + inputEnabled + ");");
	}

	public void setTextZoom(int textZoom) {
		// Changes the WebView settings directly, so unlike the other setters it is not queued.
		this.getSettings().setTextZoom(textZoom);
	}

	public void focusEditor() {
		// The view takes Android focus first, and then the page focuses its editable area.
		this.requestFocus();
		this.exec("RE.focus();");
	}

	// ---- formatting at the cursor

	public void undo() {
		this.execCommand("undo", null);
	}

	public void redo() {
		this.execCommand("redo", null);
	}

	public void setBold() {
		this.execCommand("bold", null);
	}

	public void setItalic() {
		this.execCommand("italic", null);
	}

	public void setSubscript() {
		this.execCommand("subscript", null);
	}

	public void setSuperscript() {
		this.execCommand("superscript", null);
	}

	public void setStrikeThrough() {
		this.execCommand("strikeThrough", null);
	}

	public void setUnderline() {
		this.execCommand("underline", null);
	}

	/**
	 * Size 1 to 7 of the html font element.
	 */
	public void setFontSize(int fontSize) {
		// Passed on as a string without a range check.
		this.execCommand("fontSize", String.valueOf(fontSize));
	}

	public void setTextColor(int color) {
		this.execCommand("foreColor", cssColor(color));
	}

	public void setTextBackgroundColor(int color) {
		this.execCommand("hiliteColor", cssColor(color));
	}

	public void setIndent() {
		this.execCommand("indent", null);
	}

	public void setOutdent() {
		this.execCommand("outdent", null);
	}

	public void setAlignLeft() {
		this.execCommand("justifyLeft", null);
	}

	public void setAlignCenter() {
		this.execCommand("justifyCenter", null);
	}

	public void setAlignRight() {
		this.execCommand("justifyRight", null);
	}

	public void insertBullets() {
		this.execCommand("insertUnorderedList", null);
	}

	public void insertNumbers() {
		this.execCommand("insertOrderedList", null);
	}

	public void insertImage(String url, String alt) {
		this.exec("RE.insertImage(" + JSONObject.quote(url) + ", " + JSONObject.quote(alt == null ? "" : alt) + ");");
	}

	// ---- listeners

	public void setOnTextChangeListener(OnTextChangeListener listener) {
		this.textChangeListener = listener;
	}

	public void setOnInitialLoadListener(InitialLoadListener listener) {
		this.initialLoadListener = listener;
	}

	public void setOnDecorationChangeListener(OnDecorationChangeListener listener) {
		this.decorationChangeListener = listener;
	}

	/**
	 * Called by the editor page on its own thread; listeners are called on the main thread.
	 */
	private class Bridge {

		@JavascriptInterface
		public void onTextChange(final String text) {
			// null from the page is stored as "", so getHtml never returns null.
			RichEditor.this.html = text == null ? "" : text;
			// Captured now, so each posted call reports the html of its own change even if a later
			// change overwrites html first.
			final String reported = RichEditor.this.html;
			RichEditor.this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (RichEditor.this.textChangeListener != null) {
						RichEditor.this.textChangeListener.onTextChange(reported);
					}
				}
			});
		}

		/**
		 * state: the formats at the cursor separated by ";", e.g. "BOLD;JUSTIFYLEFT;FS=3;FC=RGB(0, 0, 0)".
		 */
		@JavascriptInterface
		public void onDecorationChange(final String state) {
			final String text = state == null ? "" : state;
			final List<DecorationType> types = new ArrayList<DecorationType>();
			// "BOLD;JUSTIFYLEFT;FS=3" gives BOLD and FONTSIZE; JUSTIFYLEFT matches no constant and
			// is dropped. An empty state splits to a single "" and gives an empty list.
			for (String item : text.split(";")) {
				if (item.startsWith("FS=")) {
					types.add(DecorationType.FONTSIZE);
				} else if (item.startsWith("FC=")) {
					types.add(DecorationType.FORECOLOR);
				} else {
					for (DecorationType type : DecorationType.values()) {
						if (type.name().equals(item)) {
							types.add(type);
						}
					}
				}
			}
			// The raw state is passed along too, so the listener can read the FS and FC values
			// itself.
			RichEditor.this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (RichEditor.this.decorationChangeListener != null) {
						RichEditor.this.decorationChangeListener.onDecorationChange(text, types);
					}
				}
			});
		}
	}
}
