/*
 * Drives the app's session flows end to end under Robolectric against a local server process. Each
 * test starts from a fresh install and launches the launcher activity. It then follows the Intents
 * the app starts (Login, Register, Devices, Main), building each next activity from the recorded
 * Intent as the system would. setUp starts a StandInServer in a temporary folder and points the
 * app's clients at it, and tearDown stops it. Network work finishes on other threads, so the
 * helpers poll with await, idling the main looper, until a dialog, a started Intent or a finishing
 * activity appears; other devices of an account post JSON straight to the server.
 */
package de.tellalin.TellaLin_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.information.MemoStep6Information;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.network.HttpService;
import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.TellaLin_android.shop.MemoStep6Shop;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.tellalin_android_2.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The session jobs, each run from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

	/**
	 * TemporaryFolder gives each test its own directory, deleted afterwards, so the server's
	 * account files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started anew for each test in setUp; post builds its request URLs from this server's url().
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// Runs before the server starts; the tests that expect Login on launch depend on it
		// leaving no stored session behind.
		TestSupport.freshInstall();
		// Starting also sets the server_url property and drops the cached network clients, so the
		// app's next request is built against this instance.
		server = StandInServer.start(tmp.newFolder("server"));
	}

	@After
	public void tearDown() {
		// Destroys the process, clears the property and drops the clients again, so a later test
		// cannot reach this test's server.
		server.stop();
	}

	@Test
	public void startWithoutSessionOpensLogin() {
		// start() already asserts that Main forwarded to Login; this also checks that Login stays
		// open rather than finishing at once.
		Activity login = start();
		assertTrue(login instanceof MemoStep6Login);
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginEnablesButtonRefusesWrongPasswordAndOpensMain() throws Exception {
		// The account is created directly on the server as device "tablet", and the app then logs
		// in as a second device; the returned uid is compared with the one the app stores.
		String uid = registerOnServer("anna@example.de", "geheim1", "tablet");
		Activity login = start();
		TextView mail = login.findViewById(R.id.login_Username), pw = login.findViewById(R.id.login_Password);
		// The button is checked after each pair of edits. An address without a full domain, or the
		// five-character "gehei", keeps it disabled, while the seven-character wrong password
		// enables it, so enabling depends on format only.
		mail.setText("anna@example");
		pw.setText("geheim1");
		assertFalse(login.findViewById(R.id.login_cmdLogin).isEnabled());
		mail.setText("anna@example.de");
		pw.setText("gehei");
		assertFalse(login.findViewById(R.id.login_cmdLogin).isEnabled());
		pw.setText("falsch1");
		assertTrue(login.findViewById(R.id.login_cmdLogin).isEnabled());

		// The wrong password does reach the server; awaitDialogMessage waits past the progress
		// dialog and returns the error text.
		login.findViewById(R.id.login_cmdLogin).performClick();
		assertEquals("Anmeldung fehlgeschlagen. Bitte prüfen Sie Benutzername und Passwort. Beachten Sie die Groß- und Kleinschreibung.",
				awaitDialogMessage());

		pw.setText("geheim1");
		login.findViewById(R.id.login_cmdLogin).performClick();
		Intent main = awaitStarted(login);
		assertTrue(main.getBooleanExtra("from_login", false));
		assertEquals(uid, AppPrefs.getInstance(login).getUid());
		assertEquals("anna@example.de", AppPrefs.getInstance(login).getEmail());

		// The new account has nothing synced, and Main is expected to open with the prompt to sync
		// first while its main home text stays visible.
		Activity home = Robolectric.buildActivity(MemoStep6Main.class, main).setup().get();
		assertEquals("anna@example.de", ((TextView) home.findViewById(R.id.sidebar_header_textView)).getText().toString());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Bitte führen Sie zuerst eine Synchronisierung durch"));
		assertEquals(TextView.VISIBLE, home.findViewById(R.id.home_text_main).getVisibility());
	}

	@Test
	public void demoOpensMainWithDemoDatabase() {
		Activity login = start();
		login.findViewById(R.id.textViewDemo).performClick();
		// The demo path never contacts the server: the Intent carries demo_user and Main shows
		// "demo" in the sidebar header.
		Intent main = nextScreen(login);
		assertTrue(main.getBooleanExtra("demo_user", false));
		Activity home = Robolectric.buildActivity(MemoStep6Main.class, main).setup().get();
		assertEquals("demo", ((TextView) home.findViewById(R.id.sidebar_header_textView)).getText().toString());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog()); // no "Benutzerdaten konnten nicht geladen werden"
		// The demo database file must exist once Main has been set up, at the path GlobalData
		// gives.
		assertTrue(new java.io.File(GlobalData.getDemoDatabasePath(home)).exists());
	}

	@Test
	public void registerChecksBoxesCreatesAccountAndContinuesToMain() throws Exception {
		// The controller is kept, not just the activity, so Login can be paused and resumed after
		// registering.
		ActivityController<MemoStep6Login> loginController = startController();
		MemoStep6Login login = loginController.get();
		login.findViewById(R.id.textViewRegister).performClick();
		Intent in = nextScreen(login);
		// Register is built from the Intent Login started; with no real caller, its result is read
		// from the shadow afterwards.
		Activity reg = Robolectric.buildActivity(MemoStep6Register.class, in).setup().get();
		((TextView) reg.findViewById(R.id.register_Username)).setText("Berta");
		((TextView) reg.findViewById(R.id.register_FamilyName)).setText("Beispiel");
		((TextView) reg.findViewById(R.id.register_Email)).setText("berta@example.de");
		((TextView) reg.findViewById(R.id.register_Password)).setText("sicher12");
		// With both boxes unchecked the terms message comes first, and the privacy message only
		// once terms is ticked, so the checks run in that order.
		reg.findViewById(R.id.register_cmdRegister).performClick();
		assertEquals(reg.getString(R.string.register_terms_of_user_message), awaitDialogMessage());
		((CheckBox) reg.findViewById(R.id.register_TC)).setChecked(true);
		reg.findViewById(R.id.register_cmdRegister).performClick();
		assertEquals(reg.getString(R.string.register_privacy_policy_message), awaitDialogMessage());
		((CheckBox) reg.findViewById(R.id.register_PP)).setChecked(true);
		reg.findViewById(R.id.register_cmdRegister).performClick();
		// Finishing marks the end of the background registration.
		await(reg::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// A server login from a second device proves the account was created with exactly this
		// password.
		assertTrue(loginOnServer("berta@example.de", "sicher12", "laptop").getBoolean("succeeded"));
		// back on the login screen: the stored session moves on to Main
		loginController.pause().resume();
		assertEquals(MemoStep6Main.class.getName(), nextScreen(login).getComponent().getClassName());
	}

	@Test
	public void tooManyDevicesOpensDevicesThatRemovesOneThenLoginGoesThrough() throws Exception {
		// With two devices already on the account (one by registering, one by logging in), the
		// app's login is expected to open Devices instead of Main.
		registerOnServer("carl@example.de", "passwort", "tablet");
		loginOnServer("carl@example.de", "passwort", "laptop");
		Activity login = start();
		((TextView) login.findViewById(R.id.login_Username)).setText("carl@example.de");
		((TextView) login.findViewById(R.id.login_Password)).setText("passwort");
		login.findViewById(R.id.login_cmdLogin).performClick();
		Intent in = awaitStarted(login);
		assertEquals(MemoStep6Devices.class.getName(), in.getComponent().getClassName());

		Activity devices = Robolectric.buildActivity(MemoStep6Devices.class, in).setup().get();
		ListView list = devices.findViewById(R.id.devices_list);
		// The list loads from the server in the background; entries are the names post built,
		// "Gerät " plus the device id, the registering tablet first.
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("Gerät tablet", list.getAdapter().getItem(0));
		// Clicking row 0 asks for confirmation; the positive button removes that device, and
		// Devices then finishes with RESULT_OK.
		list.performItemClick(null, 0, 0);
		click(AlertDialog.BUTTON_POSITIVE);
		await(devices::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());

		// With one device removed, the same credentials, still in the fields, now lead to Main.
		login.findViewById(R.id.login_cmdLogin).performClick();
		assertTrue(awaitStarted(login).getBooleanExtra("from_login", false));
	}

	@Test
	public void homeListsSubjectsWithDueCountsAndOpensEachDrawerRow() throws Exception {
		Intent fromLogin = loggedIn("dora@example.de");
		String uid = AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getUid();
		DataAdapter db = DataAdapter.getInstance(RuntimeEnvironment.getApplication());
		// Subjects go into the local database before Main is built, so its list can read them
		// during setup; only the first has cards, and its id is kept for the sId check.
		String due = addSubject(db, uid, "Englisch", 2);
		addSubject(db, uid, "Latein", 0);
		addSubject(db, uid, " ", 0);   // a subject without a name is not listed
		Activity home = Robolectric.buildActivity(MemoStep6Main.class, fromLogin).setup().get();

		ListView subjects = home.findViewById(R.id.home_subject_list);
		// Two rows, not three, because the blank name is dropped; the due subject is row 0 and
		// Latein row 1.
		assertEquals(2, subjects.getAdapter().getCount());
		// The count 2 is the two cards addSubject inserted for this subject.
		assertEquals("HEUTE TRAINIEREN: 2", rowText(subjects, 0, R.id.home_subject_bottom_text));
		assertEquals("Latein", rowText(subjects, 1, R.id.home_subject_main_text));
		assertEquals("KEINE KARTEN FÄLLIG", rowText(subjects, 1, R.id.home_subject_bottom_text));
		// A subject with nothing due opens no screen; the due one opens single-lesson selection
		// with its subject id as sId.
		subjects.performItemClick(null, 1, 1);
		assertEquals(null, nextScreen(home));
		subjects.performItemClick(null, 0, 0);
		Intent lesson = nextScreen(home);
		assertEquals(MemoStep6SelectLessonSingle2.class.getName(), lesson.getComponent().getClassName());
		assertEquals(due, lesson.getStringExtra("sId"));

		// Expected screens for drawer rows 1 to 9 in order; null marks the two rows that show a
		// dialog instead, sync at index 6 and logout at index 8.
		Class<?>[] screens = {MemoStep6SelectLessonSingle2.class, MemoStep6SelectInputMT.class, MemoStep6Statistic2.class,
				MemoStep6SelectLessonAdministration.class, MemoStep6Settings2.class, MemoStep6Information.class, null,
				MemoStep6Shop.class, null};
		ListView drawer = home.findViewById(R.id.left_drawer);
		for (int row = 0; row < 9; row++) {
			// Drawer positions for these rows start at 1, so index row of screens maps to position
			// row + 1.
			drawer.performItemClick(null, row + 1, row + 1);
			if (screens[row] != null)
				assertEquals(screens[row].getName(), nextScreen(home).getComponent().getClassName());
			else if (row == 6) { // the sync, with its progress dialog until it reports
				// Sync first shows a progress dialog titled by s_p_title; await idles the looper
				// until the server's answer replaces it with a dialog titled "Synchronisation".
				assertEquals(home.getString(R.string.s_p_title), latestDialogTitle());
				await(() -> latestDialogTitle().equals("Synchronisation"));
			} else // the logout asks first
				assertEquals("Abmelden", latestDialogTitle());
		}
	}

	@Test
	public void logoutClearsSessionAndShowsLogin() throws Exception {
		// Drawer position 9 is logout; here its negative button confirms, which clears the uid and
		// time string and returns to Login.
		Activity home = Robolectric.buildActivity(MemoStep6Main.class, loggedIn("emil@example.de")).setup().get();
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 9, 9);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", AppPrefs.getInstance(home).getUid());
		assertEquals("", AppPrefs.getInstance(home).getTimeString());
		assertEquals(MemoStep6Login.class.getName(), nextScreen(home).getComponent().getClassName());
	}

	@Test
	public void demoLogoutDialogRegistersCancelsOrDiscards() {
		Activity login = start();
		login.findViewById(R.id.textViewDemo).performClick();
		Activity home = Robolectric.buildActivity(MemoStep6Main.class, nextScreen(login)).setup().get();
		ListView drawer = home.findViewById(R.id.left_drawer);

		drawer.performItemClick(null, 9, 9);
		// For a demo user the neutral button cancels, and no screen opens.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(null, nextScreen(home));
		drawer.performItemClick(null, 9, 9);
		// The negative button opens Register and keeps the demo- uid, so the demo data can become
		// a real account.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MemoStep6Register.class.getName(), nextScreen(home).getComponent().getClassName());
		assertTrue(AppPrefs.getInstance(home).getUid().startsWith("demo-"));
		drawer.performItemClick(null, 9, 9);
		// The positive button deletes the demo database, clears the uid and returns to Login.
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new java.io.File(GlobalData.getDemoDatabasePath(home)).exists());
		assertEquals("", AppPrefs.getInstance(home).getUid());
		assertEquals(MemoStep6Login.class.getName(), nextScreen(home).getComponent().getClassName());
	}

	@Test
	public void staleTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
		loggedIn("fritz@example.de");
		AppPrefs prefs = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
		// The current request state is saved to show later that the refresh replaced it.
		String refresh = prefs.getRequestState();
		// Overwrites the stored token with an invalid one; the following call is expected to
		// refresh it once and retry.
		prefs.setTimeString("abgelaufen");
		JSONObject unpaid = new JSONObject(HttpService.getInstance(RuntimeEnvironment.getApplication())
				.verifyUserProducts(prefs.getUid()));
		// The new account has bought nothing, so succeeded is false; the checks that matter
		// follow.
		assertFalse(unpaid.getBoolean("succeeded"));
		// A 64-character token and a changed request state show that both were replaced by the
		// refresh.
		assertEquals(64, prefs.getTimeString().length());
		assertFalse(refresh.equals(prefs.getRequestState()));
	}

	// --- the start and the host's part ---

	/** Launches the manifest's launcher activity and returns the screen that it opens (no session: Login). */
	private Activity start() {
		return startController().get();
	}

	/**
	 * Follows the real launch: the package manager's launcher Intent opens Main, which must
	 * forward to Login when no session is stored; the returned controller is already set up.
	 */
	private ActivityController<MemoStep6Login> startController() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = Robolectric.buildActivity(MemoStep6Main.class, launch).setup().get();
		Intent next = nextScreen(main);
		assertEquals(MemoStep6Login.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MemoStep6Login.class, next).setup();
	}

	/** A registered account logged in through the login screen; the Intent of the Main it opens. */
	private Intent loggedIn(String mail) throws Exception {
		// As in the first login test, a single registered device still lets the app's login go
		// straight to Main.
		registerOnServer(mail, "geheim1", "tablet");
		Activity login = start();
		((TextView) login.findViewById(R.id.login_Username)).setText(mail);
		((TextView) login.findViewById(R.id.login_Password)).setText("geheim1");
		login.findViewById(R.id.login_cmdLogin).performClick();
		// Returns as soon as the login task has started its next screen.
		return awaitStarted(login);
	}

	/**
	 * Writes one subject with one lesson, "Lektion 1", and dueCards cards at Level 1 into the
	 * local database, returning the subject's id; with 0 the lesson stays empty.
	 */
	private static String addSubject(DataAdapter db, String uid, String title, int dueCards) throws Exception {
		Book subject = new Book();
		subject.uId = AppUtils.newId();
		subject.UserId = uid;
		subject.setName(title);
		db.insertSubject(subject);
		Course lesson = new Course();
		lesson.uId = AppUtils.newId();
		// The lesson is linked by ParentId and each card by LessonId, so the cards count under
		// this subject.
		lesson.ParentId = subject.uId;
		lesson.setName("Lektion 1");
		db.insertLesson(lesson);
		for (int i = 0; i < dueCards; i++) {
			Card card = new Card();
			card.LessonId = lesson.uId;
			card.Level = 1;
			card.Content.ContId = AppUtils.newId();
			db.insertCard(card);
		}
		return subject.uId;
	}

	/** Clicks a button of the dialog shown last; its listener runs on the main looper. */
	private static void click(int button) {
		// Only the latest dialog is reachable, so the dialog to click must be the last one shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs the click's listener and whatever it posts before the test checks the
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogTitle() {
		// String.valueOf gives "null" for a dialog without a title, so equals inside await does
		// not fail on a null title.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static String rowText(ListView list, int position, int id) {
		// Builds the row view anew from the adapter, passing no view to reuse, and reads the text
		// of the child with the given id.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static void await(BooleanSupplier done) {
		// Gives up after 15 seconds with a failed assertion.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round lets callbacks posted by background tasks run on the main thread, then
			// sleeps 20 ms so those threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure rather than being ignored.
				throw new AssertionError(e);
			}
		}
	}

	/** The next screen that the activity opened; requests to the system (permissions) are passed over. */
	private static Intent nextScreen(Activity activity) {
		// Robolectric queues started Intents and each call removes one, so every screen is seen
		// only once; an empty queue gives null.
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Intents without a component, such as permission requests, are skipped.
		while (next != null && next.getComponent() == null)
			next = shadowOf(activity).getNextStartedActivity();
		return next;
	}

	private static Intent awaitStarted(Activity activity) {
		// The one-element array lets the lambda keep the Intent it found.
		Intent[] next = new Intent[1];
		await(() -> (next[0] = nextScreen(activity)) != null);
		return next[0];
	}

	/** Waits for the message dialog that follows a background task (past its progress dialog). */
	private static String awaitDialogMessage() {
		AlertDialog[] shown = new AlertDialog[1];
		// The dialog must be showing with a message that does not end in "...", which passes over
		// the progress message shown while the task runs.
		await(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0].isShowing()
				&& shadowOf(shown[0]).getMessage() != null && !shadowOf(shown[0]).getMessage().toString().endsWith("..."));
		String message = shadowOf(shown[0]).getMessage().toString();
		// A dismissed dialog no longer counts as showing, so the next awaitDialogMessage cannot
		// return it again.
		shown[0].dismiss();
		return message;
	}

	// --- other devices of the account, talking to the stand-in directly ---

	private String registerOnServer(String mail, String password, String device) throws Exception {
		// The register reply's value field is the new account's uid, which the login test compares
		// with the uid the app stores.
		return post("account/register/", mail, password, device).getString("value");
	}

	private JSONObject loginOnServer(String mail, String password, String device) throws Exception {
		return post("account/login/", mail, password, device);
	}

	private JSONObject post(String route, String mail, String password, String device) throws Exception {
		// The device id serves as both ClientId and DeviceId, the device name is "Gerät " plus it,
		// and the password goes Base64-encoded from its UTF-8 bytes.
		JSONObject req = new JSONObject().put("Email", mail).put("ClientId", device).put("DeviceId", device)
				.put("DeviceName", "Gerät " + device).put("Name", "Test")
				.put("Password", Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
		// url() ends in "/", so the route is appended directly.
		HttpURLConnection con = (HttpURLConnection) new URL(server.url() + route).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		try (OutputStream os = con.getOutputStream()) {
			os.write(req.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an HTTP error status, which fails the calling test.
		try (Scanner in = new Scanner(con.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole body as one token.
			JSONObject reply = new JSONObject(in.useDelimiter("\\A").next());
			assertNotNull(reply);
			return reply;
		}
	}
}
