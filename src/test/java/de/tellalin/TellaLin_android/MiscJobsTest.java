/*
 * Drives whole user flows of the app under Robolectric, from the home screen into settings,
 * reminders, information pages, shop, manual, lesson media, the image slider, the internal file
 * explorer and the content provider. startMain sets up a fresh install, stores a demo login and
 * starts the home screen with the demo_user extra. The helpers click drawer rows, open the
 * activity an intent names (after checking its class), write PNG files, send taps and poll the
 * main looper. tearDown resets the DataAdapter singleton so the next test does not reuse this
 * test's data access instance. Every test that stores data calls startMain first.
 */
package de.tellalin.TellaLin_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.html.RichEditor;
import de.tellalin.TellaLin_android.information.MemoStep6Imprint;
import de.tellalin.TellaLin_android.information.MemoStep6Information;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.session.AuthSession;
import de.tellalin.TellaLin_android.session.LoginRepository;
import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.TellaLin_android.shop.MemoStep6Shop;
import de.tellalin.TellaLin_android.util.BRStart;
import de.tellalin.TellaLin_android.util.BRTimer;
import de.tellalin.TellaLin_android.video.VideoFullScreenActivity;
import de.tellalin.tellalin_android_2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** The jobs of settings, reminder, information, shop, manual, images, video, file explorer and content provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.NullTextToast.class)
public class MiscJobsTest {

	/**
	 * Used both as the uid of the stored login and as the owner of the subject that addLesson
	 * creates, so that subject belongs to the logged-in demo user.
	 */
	private static final String DEMO_UID = "demo-653-4ad7-4f6c-87b6-b900fd044eea";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in a field so a test can drive the home screen's lifecycle later, for example to pause
	 * and resume it or to destroy it.
	 */
	private ActivityController<MemoStep6Main> mainController;

	/** The app's start for the demo user, with the session stored as the app's saveLogin stores it. */
	private MemoStep6Main startMain() throws Exception {
		TestSupport.freshInstall();
		AuthSession session = new AuthSession();
		session.setEmail("demo");
		session.installKey = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
		LoginRepository.getInstance(app).saveLogin(app, session, DEMO_UID, "demo");
		// setup() takes the activity through create, start, postCreate, resume and visible, so the
		// home views exist when the helpers click them.
		mainController = Robolectric.buildActivity(MemoStep6Main.class,
				new Intent(app, MemoStep6Main.class).putExtra("demo_user", true)).setup();
		return mainController.get();
	}

	/** A subject of the demo user with one lesson. */
	private Course addLesson() throws Exception {
		Book subject = new Book();
		subject.setName("Englisch");
		subject.UserId = DEMO_UID;
		// updateLicence is called on each model right before it is inserted, as is done for the
		// lesson and the cards below.
		subject.updateLicence();
		DataAdapter.getInstance(app).insertSubject(subject);
		Course lesson = new Course();
		lesson.setName("Vokabeln");
		// uId is read after insertSubject, and the lesson is tied to the subject through ParentId.
		lesson.ParentId = subject.uId;
		lesson.updateLicence();
		DataAdapter.getInstance(app).insertLesson(lesson);
		return lesson;
	}

	@After
	public void tearDown() {
		// Runs after each test, including failed ones.
		DataAdapter.resetInstance();
	}

	/** Clicks drawer row n (the header is position 0) and returns the screen that it starts. */
	private static Intent drawerRow(MemoStep6Main main, int n) {
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Position and id are both n. Row 0 is the header, so row 5 opens settings, 6 opens
		// information and 8 opens the shop.
		drawer.performItemClick(drawer, n, n);
		// The click handlers may post work, so the main looper is drained before the
		// started-activity queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// If the intent targets the wrong class, this fails with a readable class-name mismatch
		// instead of an error from building the wrong screen. A null intent (no activity started)
		// fails here with a NullPointerException.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static File picture(File dir, String name, int width) throws Exception {
		File f = new File(dir, name);
		try (OutputStream out = new FileOutputStream(f)) {
			// The picture is width × 20 pixels, so tests tell pictures apart by width: 30 for the
			// first and 60 for the second. PNG is lossless, so the quality argument of 100 has no
			// effect.
			Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	@Test
	public void settingsListTheReadKeysAndTheReadersFollowAChange() throws Exception {
		MemoStep6Main main = startMain();
		addLesson();
		MemoStep6Settings2 settings = open(MemoStep6Settings2.class, drawerRow(main, 5));
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
				.findFragmentById(R.id.settings_container);
		// Every listed key must exist in the settings screen; the key is used as the failure
		// message.
		for (String key : Arrays.asList("text_zoom", "text_alignment", "font_size_question", "font_size_answer",
				"without_header", "autoplay", "slideshow_speed", "answer_feedback", "with_answer_input",
				"lesson_one_view_per_site", "advice_msg", "edit_one_view_per_site", "internal_explorer",
				"add_swapped_card", "autostart"))
			assertNotNull(key, fragment.findPreference(key));

		// the editor follows text_zoom
		((ListPreference) fragment.findPreference("text_zoom")).setValue("150");
		// The ListPreference change is made before the editor opens, so the editor's question
		// WebView is expected to start with a text zoom of 150.
		MemoStep6Edit editor = openEditor(main);
		assertEquals(150, ((WebView) editor.findViewById(R.id.edit_txtQuestion)).getSettings().getTextZoom());

		// autostart is on: the home screen schedules the daily alarm
		mainController = Robolectric.buildActivity(MemoStep6Main.class, new Intent(app, MemoStep6Main.class)).setup();
		// The second home screen is built without the demo_user extra. With autostart still on,
		// its setup leaves an alarm whose PendingIntent targets BRTimer.
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(BRTimer.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		// switched off in the settings, the home screen cancels it when it closes
		((CheckBoxPreference) fragment.findPreference("autostart")).setChecked(false);
		// Unchecking autostart in the still-open settings fragment changes the stored preference.
		// Closing the home screen after that is expected to leave no alarm scheduled.
		mainController.pause().stop().destroy();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	/** Home's add button, then the lesson in the subject list: the card editor. */
	private MemoStep6Edit openEditor(MemoStep6Main main) {
		main.findViewById(R.id.input_add).performClick();
		MemoStep6SelectInputMT select = open(MemoStep6SelectInputMT.class, shadowOf(main).getNextStartedActivity());
		ExpandableListView lessons = select.findViewById(R.id.input_expandable_list);
		// Group 0 is the only subject, "Englisch". After it is expanded, flat position 1 is its
		// first lesson, because position 0 is the group row itself.
		lessons.expandGroup(0);
		lessons.performItemClick(null, 1, 0);
		return open(MemoStep6Edit.class, shadowOf(select).getNextStartedActivity());
	}

	@Test
	public void reminderSchedulesOnBootAndNotifiesOfDueCards() throws Exception {
		startMain();
		Card card = new Card();
		// The card has level 1 and no lesson, which gives exactly one card for the reminder to
		// count.
		card.Level = 1;
		card.Content.Question = "Frage";
		card.Content.Answer = "Antwort";
		card.updateLicence();
		DataAdapter.getInstance(app).insertCard(card);

		// The boot broadcast is handed straight to the receiver, which is expected to schedule the
		// BRTimer alarm.
		new BRStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent timer = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(BRTimer.class.getName(), timer.getComponent().getClassName());

		// Robolectric does not fire alarms by itself, so the saved timer intent is delivered to a
		// new receiver by hand.
		new BRTimer().onReceive(app, timer);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		Intent home = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MemoStep6Main.class.getName(), home.getComponent().getClassName());
		// With the one inserted card, the notification opens home with notify = 1, and the text
		// contains that count.
		assertEquals(1, home.getIntExtra("notify", 0));
		assertTrue(shadowOf(n).getContentText().toString().contains("1"));

		// autostart off: the next alarm cancels the schedule
		MemoStep6Settings2.getPreferences(app).edit().putBoolean("autostart", false).commit();
		new BRTimer().onReceive(app, timer);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void informationShowsStorageVersionAndOpensPages() throws Exception {
		MemoStep6Main main = startMain();
		MemoStep6Information info = open(MemoStep6Information.class, drawerRow(main, 6));
		// On a fresh install nothing is stored yet, so the bar is at 0 and the label shows 0% of
		// 100 MB. The activation layout stays hidden.
		assertEquals(0, ((ProgressBar) info.findViewById(R.id.info_datasize)).getProgress());
		assertEquals("Datenspeicher: 0% von 100 MB verwendet",
				((TextView) info.findViewById(R.id.info_datasize_label)).getText().toString());
		assertEquals("Version - (2) 2.0.5.0", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.info_datasize_aktivation_layout).getVisibility());

		int[] rows = {R.id.info_imprint, R.id.info_datenschutz, R.id.info_agb, R.id.info_app_rights, R.id.info_licences};
		// Each of the five rows opens MemoStep6Imprint, which must load either an https page or a
		// file bundled in the app's assets.
		for (int row : rows) {
			info.findViewById(row).performClick();
			MemoStep6Imprint page = open(MemoStep6Imprint.class, shadowOf(info).getNextStartedActivity());
			WebView web = page.findViewById(R.id.webview_manual);
			String url = shadowOf(web).getLastLoadedUrl();
			assertTrue(url, url.startsWith("https://") || url.startsWith("file:///android_asset/"));
		}
		// links stay in the page; mail links go to a chooser
		MemoStep6Imprint imprint = open(MemoStep6Imprint.class, new Intent(app, MemoStep6Imprint.class)
				.putExtra("contentFile", "licences.html").putExtra("title", "Lizenzen"));
		WebView web = imprint.findViewById(R.id.webview_manual);
		// A link to another asset is expected to load inside the same WebView rather than start a
		// new screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap("file:///android_asset/app_rights.html"));
		assertEquals("file:///android_asset/app_rights.html", shadowOf(web).getLastLoadedUrl());
		// A mail link is expected to open a chooser whose wrapped intent carries the subject
		// "Problemmeldung".
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap("mailto:support@vendor.example"));
		Intent chooser = shadowOf(imprint).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Problemmeldung", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** A tap on a link in a page. */
	private static android.webkit.WebResourceRequest tap(String url) {
		// A request as a user tap would produce it: for the main frame, by gesture, not a
		// redirect, GET and with no headers. These are the fields a WebViewClient may check when
		// deciding how to handle a link.
		return new android.webkit.WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
		};
	}

	@Test
	public void shopHandsTheAddressToTheBrowserAndCloses() throws Exception {
		MemoStep6Main main = startMain();
		// The drawer row and the home screen's shop button must both lead to the same result: the
		// shop hands its address to an ACTION_VIEW intent and finishes at once.
		for (Intent toShop : new Intent[] {drawerRow(main, 8), clickHomeShop(main)}) {
			MemoStep6Shop shop = open(MemoStep6Shop.class, toShop);
			Intent view = shadowOf(shop).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("https://www.shop.example/shop", view.getDataString());
			assertTrue(shop.isFinishing());
		}
	}

	private static Intent clickHomeShop(MemoStep6Main main) {
		main.findViewById(R.id.home_shop).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void manualShowsItsPageAndBackWalksTheHistory() throws Exception {
		MemoStep6Main main = startMain();
		MemoStep6Information info = open(MemoStep6Information.class, drawerRow(main, 6));
		info.findViewById(R.id.info_manual).performClick();
		Intent toManual = shadowOf(info).getNextStartedActivity();
		Activity[] screens = {open(MemoStep6Manual.class, toManual),
				Robolectric.buildActivity(MemoStep6ManualOld.class, new Intent(toManual).setClass(app, MemoStep6ManualOld.class)).setup().get()};
		for (Activity screen : screens) {
			WebView web = screen.findViewById(R.id.webview_manual);
			assertEquals("file:///android_asset/manual.html", shadowOf(web).getLastLoadedUrl());
			try (InputStream page = app.getAssets().open("manual.html")) {
				// read() returns -1 at the end of the stream, so a value above 0 shows the asset
				// exists and is not empty.
				assertTrue(page.read() > 0);
			}
			// the shadow keeps no history by itself: record each loaded page as the WebView does
			shadowOf(web).pushEntryToHistory(web.getUrl());
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap("file:///android_asset/licences.html"));
			assertEquals("file:///android_asset/licences.html", shadowOf(web).getLastLoadedUrl());
			shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
			// With two history entries, back is expected to be consumed (true) and to return to
			// manual.html instead of finishing the screen.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals("file:///android_asset/manual.html", web.getUrl());
			assertTrue(!screen.isFinishing());
		}
	}

	@Test
	public void lessonOpensTheCardsPicturesAndVideoFullScreen() throws Exception {
		startMain();
		// The controller from startMain is kept because the lesson is opened from that same home
		// screen.
		ActivityController<MemoStep6Main> home = mainController;
		File media = new File(GlobalData.getMediaPath(app));
		media.mkdirs();
		String first = "0123456789abcdef0123456789abcdef.png", second = "1123456789abcdef0123456789abcdef.png";
		picture(media, first, 30);
		picture(media, second, 60);
		String video = "fedcba9876543210fedcba9876543210.mp4";
		try (OutputStream out = new FileOutputStream(new File(media, video))) {
			// The four bytes are not a playable video. The test checks only the URI given to the
			// VideoView and its state.
			out.write(new byte[] {0, 0, 0, 24});
		}
		Course lesson = addLesson();
		Card card = new Card();
		card.LessonId = lesson.uId;
		card.Level = 1;
		// The HTML refers to both pictures through the ###_MEDIA_FOLDER_### token plus the file
		// name. The test expects the lesson to resolve these references to the files written in
		// the media folder above.
		card.Content.Question = "<p>Frage</p><img src=\"###_MEDIA_FOLDER_###" + first + "\"><img src=\"###_MEDIA_FOLDER_###" + second + "\">";
		card.Content.Answer = "Antwort";
		// The video file name is stored in AudioIdQ, and the question's play button is expected to
		// open it full screen.
		card.Content.AudioIdQ = video;
		card.updateLicence();
		DataAdapter.getInstance(app).insertCard(card);
		// Pausing and resuming makes home show the data inserted after it started. Idling then
		// runs the posted updates.
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf((ListView) home.get().findViewById(R.id.home_subject_list)).performItemClick(0);
		MemoStep6SelectLessonSingle2 select = open(MemoStep6SelectLessonSingle2.class, shadowOf(home.get()).getNextStartedActivity());
		ExpandableListView lessons = select.findViewById(R.id.lesson_expandable_list);
		// The lessons may be loaded off the main thread, so the test polls until the list has an
		// adapter.
		waitFor(() -> lessons.getAdapter() != null);
		shadowOf(lessons).performItemClick(1);
		((TabLayout) select.findViewById(R.id.tabSelectLesson)).getTabAt(0).select();
		// Selecting tab 0 may post work, which must run before the start button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		select.findViewById(R.id.lesson_select_cmdStart).performClick();
		MemoStep6Lesson learn = open(MemoStep6Lesson.class, shadowOf(select).getNextStartedActivity());
		for (int id : new int[] {R.id.lesson_txtQuestion, R.id.lesson_txtSolution}) {
			WebView web = learn.findViewById(id);
			// Robolectric's WebView loads no pages, so onPageFinished is fired by hand for both
			// views so the lesson fills in the question and answer.
			shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		}
		RichEditor question = learn.findViewById(R.id.lesson_txtQuestion);
		waitFor(() -> !question.getHtml().isEmpty());

		// a tap on the question shows its pictures full screen; a swipe moves to the next
		tap(question, 10, 10);
		// The tap on the question opens the first picture, which is 30 pixels wide.
		MemoStep6Image image = open(MemoStep6Image.class, shadowOf(learn).getNextStartedActivity());
		ImageView view = image.findViewById(R.id.mageView);
		assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		long t = SystemClock.uptimeMillis();
		// The finger moves from x = 400 to x = 100 in 50 ms, a swipe to the left that is expected
		// to show the next picture, 60 pixels wide.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(60, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		// the card's video plays full screen
		learn.findViewById(R.id.lesson_question_playaudio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		VideoFullScreenActivity player = open(VideoFullScreenActivity.class, shadowOf(learn).getNextStartedActivity());
		VideoView screen = player.findViewById(R.id.video_view);
		assertEquals(Uri.fromFile(new File(media, video)).toString(), shadowOf(screen).getVideoURIString());
		// The video is expected to be playing already, not just loaded.
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(screen).getCurrentVideoState());
	}

	/**
	 * Down and up at the same point 50 ms apart count as a tap. The idle afterwards lets the click
	 * handler run and start its activity.
	 */
	private static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps (about 5 seconds), draining the main looper each
	 * time so results posted from other threads are applied. The final assert fails the test if
	 * the condition still does not hold.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void imageSliderShowsItsPager() {
		MemoStep6ImageSlider slider = open(MemoStep6ImageSlider.class, new Intent(app, MemoStep6ImageSlider.class));
		// The slider is opened with no extras, and its root content view must be a ViewPager.
		assertTrue(((android.view.ViewGroup) slider.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewPager);
	}

	@Test
	public void editorsInternalExplorerReturnsThePictureThatThenShowsFullScreen() throws Exception {
		MemoStep6Main main = startMain();
		addLesson();
		// With internal_explorer on, the add-picture button goes to MemoStep6FileBrowser instead
		// of straight to the system picker.
		MemoStep6Settings2.getPreferences(app).edit().putBoolean("internal_explorer", true).commit();
		// The permission is granted up front so no permission request interrupts the flow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		MemoStep6Edit editor = openEditor(main);
		editor.findViewById(R.id.edit_cmdAddPicture).performClick();
		Intent toExplorer = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(".png,.jpg,.gif,.bmp,.gif", toExplorer.getStringExtra("file_extension"));

		// the explorer lists the pictures (by their types) and returns the chosen one
		File picture = picture(app.getFilesDir(), "bild.png", 30);
		MemoStep6FileBrowser explorer = open(MemoStep6FileBrowser.class, toExplorer);
		Intent listing = shadowOf(explorer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, listing.getAction());
		// The explorer asks the system for content by MIME type. The four picture types are
		// expected, including image/jpeg.
		assertEquals(4, listing.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
		assertTrue(Arrays.asList(listing.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("image/jpeg"));
		// The chosen file comes back as a file URI. The explorer is expected to split it into
		// file_name and the parent directory as file_path, then finish.
		shadowOf(explorer).receiveResult(listing, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent chosen = shadowOf(explorer).getResultIntent();
		assertEquals("bild.png", chosen.getStringExtra("file_name"));
		assertEquals(picture.getParent(), chosen.getStringExtra("file_path"));
		assertTrue(explorer.isFinishing());

		// the editor takes the picture; its full-screen view shows it
		shadowOf(editor).receiveResult(toExplorer, shadowOf(explorer).getResultCode(), chosen);
		// Idling lets the editor take the returned picture before its show-picture button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		editor.findViewById(R.id.edit_question_showpicture).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MemoStep6Image image = open(MemoStep6Image.class, shadowOf(editor).getNextStartedActivity());
		assertEquals(30, ((BitmapDrawable) ((ImageView) image.findViewById(R.id.mageView)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void contentProviderHandsOutTheCameraImage() throws Exception {
		Uri uri = Uri.parse("content://de.tellalin.TellaLin_android/ms6tmpimg.jpg");
		// The URI ends in .jpg, and the provider is expected to report image/jpeg for it.
		assertEquals("image/jpeg", app.getContentResolver().getType(uri));
		// the picture the camera wrote; the descriptor is left open (closing needs java.io opened to reflection)
		try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "ms6tmpimg.jpg"))) {
			out.write(new byte[] {1, 2, 3});
		}
		// The descriptor must be for the file just written in the app's files directory, so its
		// size is those 3 bytes.
		assertEquals(3, app.getContentResolver().openFileDescriptor(uri, "r").getStatSize());
	}
}
