package de.tellalin.TellaLin_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.PagedResult;
import de.tellalin.TellaLin_android.session.AuthSession;
import de.tellalin.TellaLin_android.session.LoginRepository;
import de.tellalin.TellaLin_android.session.RegistrationRequest;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.tellalin_android_2.R;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The sync jobs (issue 10), each run from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		newInstall();
		server = StandInServer.start(tmp.newFolder("server"));
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void syncUploadsNewContentAndASecondInstallGetsItBack() throws Exception {
		MemoStep6Main home = signedIn("anna@example.de").get();
		String uid = AppPrefs.getInstance(home).getUid();
		DataAdapter db = DataAdapter.getInstance(home);
		String picture = addSubjectWithCard(db, uid, "Englisch", "house", "Haus");
		File media = new File(GlobalData.getMediaPath(home), picture);
		media.getParentFile().mkdirs();
		Files.write(media.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));

		home.findViewById(R.id.sync).performClick();
		List<String> steps = new ArrayList<>();
		assertEquals("Die Datensynchronisation wurde erfolgreich durchgeführt.", awaitSyncResult(steps));
		System.out.println(steps);

		newInstall();
		home = signedIn("anna@example.de").get();
		home.findViewById(R.id.sync).performClick();
		assertEquals("Die Datensynchronisation wurde erfolgreich durchgeführt.", awaitSyncResult(steps));
		ListView subjects = home.findViewById(R.id.home_subject_list);
		assertEquals(1, subjects.getAdapter().getCount());
		assertEquals("jpeg bytes", new String(Files.readAllBytes(new File(GlobalData.getMediaPath(home), picture).toPath()), StandardCharsets.UTF_8));
	}

	// --- input made for the jobs ---

	/** A subject with a lesson and one card whose question shows a picture, as the editors store them. */
	private static String addSubjectWithCard(DataAdapter db, String uid, String title, String question, String answer)
			throws Exception {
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
		card.Content.Answer = answer;
		card.Content.PictureIdQ = card.Content.ContId + ".jpg";
		card.updateLicence();
		db.insertCard(card);
		return card.Content.PictureIdQ;
	}

	// --- the host's part ---

	/** A fresh install: the app's data folder is emptied and the singletons holding it are dropped. */
	private static void newInstall() throws Exception {
		for (String name : new String[] {"util.AppPrefs", "data.LocalDatabase", "cloud.DemoMigrator",
				"session.LoginRepository", "network.SyncRepository"}) {
			java.lang.reflect.Field f = Class.forName("de.tellalin.TellaLin_android." + name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		DataAdapter.resetInstance();
		GlobalData.clearUserId();
		java.lang.reflect.Field os = GlobalData.class.getDeclaredField("osIdCache");
		os.setAccessible(true);
		os.set(null, "");
		Context app = RuntimeEnvironment.getApplication();
		File prefs = new File(app.getDataDir(), "shared_prefs");
		for (String name : prefs.list() == null ? new String[0] : prefs.list())
			app.getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
		deleteTree(app.getDir("TellaLin_20", 0));
		deleteTree(app.getFilesDir());
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	/** Signs in as the login screen does on success (account registered on the stand-in); Main opened from it. */
	private ActivityController<MemoStep6Main> signedIn(String mail) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RegistrationRequest request = new RegistrationRequest();
		request.Email = mail;
		request.Password = Base64.encodeToString("geheim1".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		request.ClientId = GlobalData.getOsId(app);
		LoginRepository session = LoginRepository.getInstance(app);
		PagedResult<AuthSession> result = session.login(request);
		if (!result.Succeeded)
			result = session.register(request);
		assertTrue(session.saveLogin(app, result.Item, result.Value, mail));
		Intent main = new Intent(app, MemoStep6Main.class).putExtra("from_login", true);
		ActivityController<MemoStep6Main> controller = Robolectric.buildActivity(MemoStep6Main.class, main).setup();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return controller;
	}

	/** Waits for the sync's result message; steps collects the progress texts shown on the way. */
	private static String awaitSyncResult(List<String> steps) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
			if (dialog != null && dialog.isShowing() && message != null) {
				if ("Synchronisation".equals(shadowOf(dialog).getTitle().toString())) {
					dialog.dismiss();
					return message.toString();
				}
				if (!steps.contains(message.toString()))
					steps.add(message.toString());
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
