/*
 * Runs the app's server sync and related account jobs against a local StandInServer whose data
 * lives in a temporary folder, with each test starting from a fresh install. signedIn saves a
 * login the way the login screen does and opens Main; sync presses Main's sync button, and
 * awaitDialog runs the main looper task by task until the result dialog appears, collecting
 * progress texts on the way. otherDevice and records talk HTTP straight to the server as the
 * account's second device, to put data there or read what the app sent. newInstall between two
 * signed-in phases checks that data comes back to an empty install.
 */
package de.tellalin.TellaLin_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.information.MemoStep6Information;
import de.tellalin.TellaLin_android.model.AppConfig;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.CardContent;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.model.PagedResult;
import de.tellalin.TellaLin_android.session.AuthSession;
import de.tellalin.TellaLin_android.session.LoginRepository;
import de.tellalin.TellaLin_android.session.RegistrationRequest;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.tellalin_android_2.R;

import com.google.gson.Gson;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** The sync jobs, each run from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	/**
	 * The success message of the sync result dialog; sync returns the shown message, so tests
	 * compare it against this.
	 */
	private static final String DONE = "Die Datensynchronisation wurde erfolgreich durchgeführt.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;
	/**
	 * The server's folder: tests read server.log from it and write version.txt and mandatory.txt
	 * into it.
	 */
	private File serverData;

	@Before
	public void setUp() throws Exception {
		// Wiped before the server starts, so the app holds no login or data from an earlier test.
		newInstall();
		serverData = tmp.newFolder("server");
		server = StandInServer.start(serverData);
		// the phone's file types (the host's part): pictures upload as image/jpeg
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// --- the jobs ---

	@Test
	public void syncSendsNewContentWithPictureAndASecondInstallGetsItBack() throws Exception {
		MemoStep6Main home = signedIn("anna@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		Card card = addSubjectWithCard(home, uid, "Englisch", "house", 10);
		// a card deleted before the sync does not count as new
		Card deleted = new Card();
		deleted.LessonId = card.LessonId;
		deleted.updateLicence();
		DataAdapter.getInstance(home).insertCard(deleted);
		// Soft-deleted before the first sync, so it exists only on this install, marked deleted.
		DataAdapter.getInstance(home).softDeleteCards(new String[] {deleted.uId});

		List<String> steps = new ArrayList<>();
		assertEquals(DONE, sync(home, steps));
		// Every one of the 25 steps except step 2 must show its progress text at least once.
		for (int step = 1; step <= 25; step++)
			assertTrue("step " + step, step == 2 || String.join("|", steps).contains("Schritt " + step + " von 25: "));
		// The server counts the 10 picture bytes as the account's stored media.
		assertEquals("10", otherDevice("anna@example.de", "media/getcloudstoragesizeofuser/" + uid, null).getString("value"));
		// the sync's clean-up removes the deleted card and its content from this install
		assertEquals(null, DataAdapter.getInstance(home).getCard(deleted.uId, true));

		// In the second phase, an empty install signs into the same account and syncs everything
		// back.
		newInstall();
		home = signedIn("anna@example.de").get();
		assertEquals(DONE, sync(home, null));
		assertEquals("Englisch", rowText(home, 0));
		Card back = DataAdapter.getInstance(home).getCard(card.uId, false);
		assertEquals("house", back.Content.Question);
		assertEquals(card.Content.PictureIdQ, back.Content.PictureIdQ);
		assertEquals(null, DataAdapter.getInstance(home).getCard(deleted.uId, true));
		// The picture file comes back with its 10 bytes under the same name.
		assertEquals(10, new File(GlobalData.getMediaPath(home), card.Content.PictureIdQ).length());
		// the information screen shows the stored media size that the sync fetched
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 6, 6);
		assertEquals(10L, shadowOf(home).getNextStartedActivity().getLongExtra("cloudDataSize", -1));
	}

	@Test
	public void aChangeOnEitherSideReachesTheOtherOnTheNextSync() throws Exception {
		MemoStep6Main home = signedIn("bert@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		DataAdapter db = DataAdapter.getInstance(home);
		Card card = addSubjectWithCard(home, uid, "Englisch", "house", 0);
		Card gone = addSubjectWithCard(home, uid, "Latein", "domus", 0);
		assertEquals(DONE, sync(home, null));

		Thread.sleep(1100); // modification times count in seconds
		card = db.getCard(card.uId, false);
		card.Content.Question = "home";
		// updateContent must report one changed row.
		assertEquals(1, db.updateContent(card));
		// Deleting the Latin subject locally must also mark its card deleted on the server, as
		// checked at the end.
		db.softDeleteSubject(subjectOf(db, gone));
		// the account's other device renames the subject
		Book subject = db.getSubjects(Collections.singletonList(subjectOf(db, card))).get(0);
		subject.setName("Englisch B1");
		// A modification time of now makes the server's copy newer than the one on the phone.
		subject.ModificationDate = System.currentTimeMillis() / 1000;
		otherDevice("bert@example.de", "subjects/updatemodifiedsubjectsforsync/" + uid + "/1",
				new Gson().toJson(Collections.singletonList(subject)));

		assertEquals(DONE, sync(home, null));
		assertEquals("Englisch B1", rowText(home, 0));
		// One row is left: the deleted subject is gone from the list.
		assertEquals(1, ((ListView) home.findViewById(R.id.home_subject_list)).getAdapter().getCount());
		JSONObject content = records("bert@example.de", "cards/loadmodifiedcontentforsync/" + uid + "/1", card.ContentId)
				.getJSONObject(0);
		// The server keeps the question encoded; decodeField turns it back into text.
		assertEquals("home", CardContent.decodeField(content.getString("question")));
		JSONObject deleted = records("bert@example.de", "cards/loadmodifiedcardsforsync/" + uid + "/1", gone.uId).getJSONObject(0);
		assertTrue(deleted.getLong("deleteDate") > 0);
	}

	@Test
	public void syncAfterLoginFromItsDialogAndSilentCheckAfterAnUpdate() throws Exception {
		// the account's other device has sent a subject
		Book subject = new Book();
		// Without a route, otherDevice returns the login reply, whose value field serves as the
		// account's user id.
		subject.UserId = otherDevice("carla@example.de", null, null).getString("value");
		subject.setName("Spanisch");
		otherDevice("carla@example.de", "subjects/addsubjects/", new Gson().toJson(Collections.singletonList(subject)));

		ActivityController<MemoStep6Main> controller = signedIn("carla@example.de", false);
		// Main's first-start question asks for a sync, and its positive button starts one.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("Bitte führen Sie zuerst eine Synchronisierung durch"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(DONE, awaitSyncResult(null));
		assertEquals("Spanisch", rowText(controller.get(), 0));
		// No version code is stored after a sync started from this dialog.
		assertEquals(0, AppPrefs.getInstance(controller.get()).getLastVersionCode());

		// the app starts again after an update: a silent check, no dialog, then the version is stored
		Robolectric.buildActivity(MemoStep6Main.class).setup();
		long start = System.currentTimeMillis();
		// The loop gives the silent check up to 20 seconds to store version code 1, idling the
		// main looper between polls.
		while (AppPrefs.getInstance(controller.get()).getLastVersionCode() == 0) {
			assertTrue("timed out", System.currentTimeMillis() - start < 20000);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, AppPrefs.getInstance(controller.get()).getLastVersionCode());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(AppPrefs.getInstance(controller.get()).getSyncTime() > System.currentTimeMillis());
	}

	@Test
	public void statisticsAndUserSettingsGoUpAndComeBack() throws Exception {
		MemoStep6Main home = signedIn("dora@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		DataAdapter db = DataAdapter.getInstance(home);
		LearnSession session = new LearnSession();
		session.UserId = uid;
		session.NumOfCardsLearned = 12;
		session.NumOfRightCards = 9;
		db.insertStatistic(session);
		AppConfig settings = db.getUsers(Collections.singletonList(uid)).get(0);
		settings.DailyCardLimit = 35;
		// The new modification time marks the settings as changed.
		settings.ModificationDate = System.currentTimeMillis() / 1000;
		db.updateUsers(new ArrayList<>(Collections.singletonList(settings)));
		assertEquals(DONE, sync(home, null));

		newInstall();
		home = signedIn("dora@example.de").get();
		db = DataAdapter.getInstance(home);
		// Before its first sync the new install holds the default limit of 100; the sync brings
		// back 35.
		assertEquals(100, db.getUser(uid).DailyCardLimit);
		assertEquals(DONE, sync(home, null));
		assertEquals(35, db.getUser(uid).DailyCardLimit);
		// The session returns under its own id with its 9 right cards.
		assertEquals(Collections.singletonList(session.uId), db.getStatisticIds(uid, false));
		assertEquals(9, db.getStatisticsByUser(db.getStatisticIds(uid, false)).get(0).NumOfRightCards);
	}

	@Test
	public void productCheckFindsNothingPaidAndTheSyncGoesOn() throws Exception {
		MemoStep6Main home = signedIn("emil@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		DataAdapter db = DataAdapter.getInstance(home);
		Card card = addSubjectWithCard(home, uid, "Englisch", "house", 0);
		assertEquals(DONE, sync(home, null));
		// The product check asks the server about this user; with nothing bought, lesson and
		// subject keep IsAbo 0.
		assertTrue(serverLog().contains("GET /account/verifyusersproducts/" + uid + "/"));
		assertEquals(0, db.getLessons(Collections.singletonList(card.LessonId)).get(0).IsAbo);
		assertEquals(0, db.getSubjects(Collections.singletonList(subjectOf(db, card))).get(0).IsAbo);
	}

	@Test
	public void updateCheckAtTheSyncsEndShowsItsDialogOnlyForANewerVersion() throws Exception {
		MemoStep6Main home = signedIn("lena@example.de").get();
		// version.txt holds major, minor and patch parts and a link, separated by '#'.
		Files.write(new File(serverData, "version.txt").toPath(), "2#0#5#https://www.shop.example/t/tellalin.apk".getBytes());
		assertEquals(DONE, sync(home, null));
		assertFalse(dialogShown("Update verfügbar"));

		// older: a higher minor and patch part under a lower major part
		Files.write(new File(serverData, "version.txt").toPath(), "1#9#9#https://www.shop.example/t/tellalin.apk".getBytes());
		assertEquals(DONE, sync(home, null));
		assertFalse(dialogShown("Update verfügbar"));

		// Only this version, 2.1.0, is expected to bring the update dialog.
		Files.write(new File(serverData, "version.txt").toPath(), "2#1#0#https://www.shop.example/t/tellalin.apk".getBytes());
		assertEquals(DONE, sync(home, null));
		assertTrue(dialogShown("Update verfügbar"));
	}

	@Test
	public void aMandatoryUpdateStopsRegistrationLoginAndSyncWithItsDialog() throws Exception {
		Files.write(new File(serverData, "version.txt").toPath(), "2#1#0#https://www.shop.example/t/tellalin.apk".getBytes());
		Files.write(new File(serverData, "mandatory.txt").toPath(), "2".getBytes());
		MemoStep6Login login = Robolectric.buildActivity(MemoStep6Login.class).setup().get();
		login.findViewById(R.id.textViewRegister).performClick();
		// Registration opens from the login screen's register link and is filled in with valid
		// data and both boxes ticked.
		MemoStep6Register register = Robolectric.buildActivity(MemoStep6Register.class, shadowOf(login).getNextStartedActivity()).setup().get();
		((TextView) register.findViewById(R.id.register_Username)).setText("Mara");
		((TextView) register.findViewById(R.id.register_FamilyName)).setText("Muster");
		((TextView) register.findViewById(R.id.register_Email)).setText("mara@example.de");
		((TextView) register.findViewById(R.id.register_Password)).setText("geheim1");
		((CheckBox) register.findViewById(R.id.register_TC)).setChecked(true);
		((CheckBox) register.findViewById(R.id.register_PP)).setChecked(true);
		register.findViewById(R.id.register_cmdRegister).performClick();
		// The required update blocks registration with its own dialog.
		assertTrue(awaitDialog("Update erforderlich!", null).startsWith("Aus funktionellen Gründen"));

		((TextView) login.findViewById(R.id.login_Username)).setText("mara@example.de");
		((TextView) login.findViewById(R.id.login_Password)).setText("geheim1");
		login.findViewById(R.id.login_cmdLogin).performClick();
		// Login is blocked too, with a dialog that asks for a sync before the update.
		assertEquals("Bitte führen Sie vor dem Update eine Synchronisierung Ihrer Daten durch!", awaitDialog("Update verfügbar", null));

		// Main still opens here because signedIn saves the login without the login screen.
		MemoStep6Main home = signedIn("mara@example.de").get();
		assertEquals(DONE, sync(home, null));
		assertTrue(dialogShown("Update erforderlich!"));
		// the sync stops before its first step, the product check
		assertFalse(serverLog().contains("verifyusersproducts"));
	}

	@Test
	public void demoDataMovesToTheAccountAtLogin() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Started by the launcher intent with no login, Main opens the login screen, whose demo
		// link starts Main for the demo user.
		MemoStep6Main first = Robolectric.buildActivity(MemoStep6Main.class, launch).setup().get();
		MemoStep6Login login = Robolectric.buildActivity(MemoStep6Login.class, shadowOf(first).getNextStartedActivity())
				.setup().get();
		login.findViewById(R.id.textViewDemo).performClick();
		MemoStep6Main demo = Robolectric.buildActivity(MemoStep6Main.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		String demoUid = AppPrefs.getInstance(demo).getUid();
		// A 7-byte picture lets the end of the test check that media files move too.
		Card card = addSubjectWithCard(demo, demoUid, "Englisch", "house", 7);
		// the demo user's logout dialog: "Registrieren"
		((ListView) demo.findViewById(R.id.left_drawer)).performItemClick(null, 9, 9);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Signing in after leaving the demo moves its data to the account: the subject gets the
		// account's user id, the picture reaches the account's media folder, and the demo database
		// and media folder are gone.
		MemoStep6Main home = signedIn("fritz@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		assertEquals("Englisch", rowText(home, 0));
		assertEquals(uid, DataAdapter.getInstance(home).getSubjects(Collections.singletonList(subjectOf(
				DataAdapter.getInstance(home), card))).get(0).UserId);
		assertEquals(7, new File(GlobalData.getMediaPath(home), card.Content.PictureIdQ).length());
		assertFalse(new File(GlobalData.getDemoDatabasePath(home)).exists());
		assertFalse(new File(GlobalData.getMediaDemoPath(home)).exists());
	}

	@Test
	public void activationSendsA29CharacterCodeAndTheLicenceServerRefuses() throws Exception {
		MemoStep6Main home = signedIn("gina@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 6, 6);
		MemoStep6Information info = Robolectric.buildActivity(MemoStep6Information.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		TextView code = info.findViewById(R.id.info_licence_code);

		// A 17-character code is answered at once with the wrong-licence message.
		code.setText("ABCDE-FGHIJ-KLMNO");
		info.findViewById(R.id.info_licence_button).performClick();
		assertEquals(info.getString(R.string.a_p_wrong_license),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Five groups of five plus four dashes make 29 characters; this code goes to the server in
		// the request path, and the server's refusal brings the failure dialog.
		code.setText("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY");
		info.findViewById(R.id.info_licence_button).performClick();
		assertEquals("Die Produktaktivierung konnte nicht durchgeführt werden. Bitte versuchen Sie es später erneut.",
				awaitDialog(info.getString(R.string.a_p_title), null));
		assertTrue(serverLog().contains("POST /activation/activate/" + uid + "/ABCDE-FGHIJ-KLMNO-PQRST-UVWXY/"));
	}

	@Test
	public void syncUploadsTheDailyLogsAtItsEnd() throws Exception {
		MemoStep6Main home = signedIn("hanna@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		assertEquals(DONE, sync(home, null));
		// The other device lists the account's log file ids, and one of them must begin with
		// Status_.
		JSONArray logs = new JSONArray(otherDevice("hanna@example.de", "media/loadlogfileidsofuserforsync/" + uid + "/m", null)
				.getString("items"));
		assertTrue(logs.join(",").contains("\"Status_"));
	}

	// --- the rules the jobs rest on ---

	@Test
	public void resultCodesShowTheirMessages() throws Exception {
		MemoStep6Main home = signedIn("ida@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		DataAdapter db = DataAdapter.getInstance(home);
		String url = server.url();

		// A port taken from the system and closed again, so the connection is refused and the app
		// shows its network message.
		ServerSocket closed = new ServerSocket(0);
		pointAppAt("http://127.0.0.1:" + closed.getLocalPort() + "/");
		closed.close();
		assertEquals("Bitte stellen Sie eine funktionierende Netzwerkverbindung her und versuchen es erneut.", sync(home, null));

		try (ServerSocket silent = new ServerSocket(0)) {
			// Accepts each connection and closes it at once without a reply; closing the socket at
			// the end of the try makes accept throw and the thread return.
			Thread hangUp = new Thread(() -> {
				while (true)
					try (Socket s = silent.accept()) {
						// the host answers, its server does not
					} catch (Exception e) {
						return;
					}
			});
			hangUp.start();
			pointAppAt("http://127.0.0.1:" + silent.getLocalPort() + "/");
			assertEquals("Der Datenserver ist momentan nicht erreichbar. Bitte versuchen Sie es zu einem späteren Zeitpunkt wieder.",
					sync(home, null));
		}
		// Points back at the server for the storage checks.
		pointAppAt(url);

		// a cloud of 1 MB: the 1.2 MB picture is kept back, the rest is sent
		String full = "Die maximale Speichergröße vom Benutzerkonto wurde erreicht. Eine Synchronisation der Daten ist somit nicht möglich. "
				+ "Für mehr Speichervolumen kontaktieren Sie uns unter support@vendor.example.";
		// A 1,200,000-byte picture is larger than a 1 MB limit, so the subject goes up but the
		// stored media stays at 0.
		addSubjectWithCard(home, uid, "Englisch", "house", 1200000);
		setStorageLimit(db, uid, 1);
		assertEquals(full, sync(home, null));
		assertEquals(1, records("ida@example.de", "subjects/loadsubjectidsofuserforsync/" + uid, null).length());
		assertEquals("0", otherDevice("ida@example.de", "media/getcloudstoragesizeofuser/" + uid, null).getString("value"));

		// a full cloud: nothing is sent
		setStorageLimit(db, uid, 0);
		addSubjectWithCard(home, uid, "Latein", "domus", 0);
		assertEquals(full, sync(home, null));
		assertEquals(1, records("ida@example.de", "subjects/loadsubjectidsofuserforsync/" + uid, null).length());
	}

	@Test
	public void cardsGoUpInBatchesOf100AndComeBackInBatchesOf200() throws Exception {
		MemoStep6Main home = signedIn("jan@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		DataAdapter db = DataAdapter.getInstance(home);
		Card first = addSubjectWithCard(home, uid, "Englisch", "word 0", 0);
		// 199 more cards in the same lesson make 200 in all.
		for (int i = 1; i < 200; i++) {
			Card card = new Card();
			card.LessonId = first.LessonId;
			card.Content.Question = "word " + i;
			card.updateLicence();
			db.insertCard(card);
		}
		List<String> steps = new ArrayList<>();
		assertEquals(DONE, sync(home, steps));
		// Step 8's text must be followed directly by the three part messages in order.
		assertTrue(String.join("|", steps).contains("Schritt 8 von 25: Neue Lernkarten übertragen …|" + progress("Teil 1 von 3")
				+ "|" + progress("Teil 2 von 3") + "|" + progress("Teil 3 von 3")));

		newInstall();
		home = signedIn("jan@example.de").get();
		steps.clear();
		assertEquals(DONE, sync(home, steps));
		// Fetching the cards back shows part 1 of 2 and no part 2 of 2, and all 200 cards arrive.
		assertTrue(String.join("|", steps).contains(progress("Teil 1 von 2")));
		assertFalse(String.join("|", steps).contains(progress("Teil 2 von 2")));
		assertEquals(200, DataAdapter.getInstance(home).getCardIds(uid, true).size());
	}

	// --- input made for the jobs ---

	/**
	 * A subject with a lesson and one card, stored as the editors store them; with picture > 0 the card's
	 * question shows a picture of that many bytes from the media folder.
	 */
	private static Card addSubjectWithCard(Context context, String uid, String title, String question, int picture)
			throws Exception {
		DataAdapter db = DataAdapter.getInstance(context);
		Book subject = new Book();
		subject.setName(title);
		subject.UserId = uid;
		subject.updateLicence();
		db.insertSubject(subject);
		Course lesson = new Course();
		lesson.setName("Lektion 1");
		lesson.ParentId = subject.uId;
		lesson.updateLicence();
		db.insertLesson(lesson);
		Card card = new Card();
		card.LessonId = lesson.uId;
		card.Content.Question = question;
		if (picture > 0) {
			// The file is named after the content id, so each card's picture has its own name; its
			// bytes are zeros.
			card.Content.PictureIdQ = card.Content.ContId + ".jpg";
			File media = new File(GlobalData.getMediaPath(context), card.Content.PictureIdQ);
			// The media folder may not exist yet on a fresh install.
			media.getParentFile().mkdirs();
			Files.write(media.toPath(), new byte[picture]);
		}
		card.updateLicence();
		db.insertCard(card);
		return card;
	}

	private static String subjectOf(DataAdapter db, Card card) {
		// A card reaches its subject through its lesson's ParentId.
		return db.getLessons(Collections.singletonList(card.LessonId)).get(0).ParentId;
	}

	private static void setStorageLimit(DataAdapter db, String uid, long megabytes) throws Exception {
		// Changes the first settings row for this id and stores it locally through updateUsers.
		AppConfig settings = db.getUsers(Collections.singletonList(uid)).get(0);
		settings.MaxStorageSize = megabytes;
		db.updateUsers(new ArrayList<>(Collections.singletonList(settings)));
	}

	private static String rowText(MemoStep6Main home, int row) {
		ListView list = home.findViewById(R.id.home_subject_list);
		// The row view is built straight from the adapter, so no layout pass is needed.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.home_subject_main_text)).getText()
				.toString();
	}

	private static boolean dialogShown(String title) {
		// Searches every dialog shown so far, so a dialog that was already dismissed still counts.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return true;
		return false;
	}

	/** What the stand-in logged: one line per request it answered. */
	private String serverLog() throws Exception {
		return new String(Files.readAllBytes(new File(serverData, "server.log").toPath()), StandardCharsets.UTF_8);
	}

	private static String progress(String step) {
		// The progress dialog's text is a fixed heading, a line with one space, then the part.
		return "Datenabgleich mit dem Server\n \n" + step;
	}

	// --- the host's part ---

	/** A fresh install: the app's data folder is emptied and the singletons holding it are dropped. */
	private static void newInstall() throws Exception {
		TestSupport.freshInstall();
		Context app = RuntimeEnvironment.getApplication();
		// list() gives null when the folder is missing, which is treated as no files.
		String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
		// Every preference file is cleared through an editor, and commit writes the change at
		// once.
		for (String name : prefs == null ? new String[0] : prefs)
			app.getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
		deleteTree(app.getDir("TellaLin_20", 0));
		deleteTree(app.getFilesDir());
	}

	private static void deleteTree(File f) {
		// Children go first, so a folder is empty when its turn comes; a plain file lists as null
		// and ends the recursion.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	/** Points the app at another address (as the setting server_url does); its clients are built anew. */
	private static void pointAppAt(String url) throws Exception {
		System.setProperty("server_url", url);
		for (String name : new String[] {"network.HttpService", "network.FileHttpClient"}) {
			// The cached instance field of each HTTP client is set to null by reflection, so the
			// next use builds a client with the new address; the class and field names are plain
			// strings.
			java.lang.reflect.Field f = Class.forName("de.tellalin.TellaLin_android." + name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	private ActivityController<MemoStep6Main> signedIn(String mail) throws Exception {
		return signedIn(mail, true);
	}

	/**
	 * Signs in as the login screen does when its login succeeds (the account is registered on the stand-in
	 * first if needed), then opens Main with "from_login"; dismiss drops the sync question that Main asks.
	 */
	private ActivityController<MemoStep6Main> signedIn(String mail, boolean dismiss) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RegistrationRequest request = new RegistrationRequest();
		request.Email = mail;
		// The password goes as Base64 without line breaks, the same way otherDevice sends it.
		request.Password = Base64.encodeToString("geheim1".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		request.ClientId = GlobalData.getOsId(app);
		LoginRepository session = LoginRepository.getInstance(app);
		// Login comes first; if it fails, the account is new and is registered.
		PagedResult<AuthSession> result = session.login(request);
		if (!result.Succeeded)
			result = session.register(request);
		// saveLogin stores the session with the reply's user id and the mail, and it must succeed.
		assertTrue(session.saveLogin(app, result.Item, result.Value, mail));
		Intent main = new Intent(app, MemoStep6Main.class).putExtra("from_login", true);
		ActivityController<MemoStep6Main> controller = Robolectric.buildActivity(MemoStep6Main.class, main).setup();
		// Main asks about a sync after from_login; dismissing the question leaves the screen ready
		// for the test.
		if (dismiss)
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return controller;
	}

	/** Home's sync button; returns the sync's result message. steps (if given) collects the progress texts. */
	private static String sync(MemoStep6Main home, List<String> steps) {
		home.findViewById(R.id.sync).performClick();
		return awaitSyncResult(steps);
	}

	private static String awaitSyncResult(List<String> steps) {
		return awaitDialog("Synchronisation", steps);
	}

	/**
	 * Runs the main looper task by task until a dialog with this title shows; returns its message. steps (if
	 * given) collects each message that the progress dialog showed on the way.
	 */
	private static String awaitDialog(String title, List<String> steps) {
		// One minute is the limit for the whole wait.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Tasks run one at a time, so each progress message can be seen before the next one
			// replaces it.
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest instanceof AlertDialog && latest.isShowing()) {
				CharSequence message = shadowOf((AlertDialog) latest).getMessage();
				CharSequence shownTitle = shadowOf((AlertDialog) latest).getTitle();
				if (shownTitle != null && title.equals(shownTitle.toString())) {
					// Dismissing the matching dialog keeps the next wait from finding it again.
					latest.dismiss();
					return String.valueOf(message);
				}
				// A message is recorded only when it differs from the last one recorded, since the
				// same dialog is seen on many rounds.
				if (steps != null && message != null && (steps.isEmpty() || !steps.get(steps.size() - 1).equals(message.toString())))
					steps.add(message.toString());
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// When the looper is idle, a short sleep gives background threads time to post their
			// work.
			if (shadowOf(Looper.getMainLooper()).isIdle())
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
		}
	}

	// --- another device of the account, talking to the stand-in directly ---

	/**
	 * Logs in as the account's other device ("laptop"; registering the account if it is new) and, with a
	 * route, sends json to it (GET without json); returns the reply (without a route: the login's).
	 */
	private JSONObject otherDevice(String mail, String route, String json) throws Exception {
		JSONObject req = new JSONObject().put("Email", mail).put("ClientId", "laptop").put("DeviceId", "laptop")
				.put("Password", Base64.encodeToString("geheim1".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		JSONObject login = http("account/login/", req.toString(), null);
		// A failed login means the account is new, so it is registered with the same request.
		if (!login.getBoolean("succeeded"))
			login = http("account/register/", req.toString(), null);
		if (route == null)
			return login;
		// The item field holds the session as a JSON string, and its accessToken authorizes the
		// call.
		return http(route, json, new JSONObject(login.getString("item")).getString("accessToken"));
	}

	/** The records that a fetch route answers for the given id (or an id list route without one). */
	private JSONArray records(String mail, String route, String id) throws Exception {
		// With an id, the route gets a one-element id array by POST; without one it gets a GET;
		// items holds the records as a JSON string.
		return new JSONArray(otherDevice(mail, route, id == null ? null : new JSONArray().put(id).toString()).getString("items"));
	}

	private JSONObject http(String route, String json, String token) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(server.url() + route).openConnection();
		if (token != null)
			con.setRequestProperty("Authorization", "Bearer " + token);
		// A body makes the request a POST; without one it stays a GET.
		if (json != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = con.getOutputStream()) {
				os.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (Scanner in = new Scanner(con.getInputStream(), "UTF-8")) {
			// The start-of-input delimiter reads the whole reply as one token; an error status
			// makes getInputStream throw, which fails the test.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}
}
