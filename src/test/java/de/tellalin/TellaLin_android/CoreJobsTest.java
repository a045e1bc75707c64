/*
 * Robolectric tests for the data layer and the learning logic: DataAdapter storage, counts and
 * soft deletes, the level changes LearnController makes, selection settings round-tripping through
 * preferences, KeyValueStore and the error log file. Each test starts from
 * TestSupport.freshInstall with one subject owning one lesson, both made in setUp. tearDown resets
 * the DataAdapter singleton, so the next test gets a new instance. Cards are added with addCard,
 * and training() starts a session on the lesson that the tests drive through answerCard.
 */
package de.tellalin.TellaLin_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import de.tellalin.TellaLin_android.cloud.LearnController;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LevelCounts;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.TellaLin_android.util.KeyValueStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The core jobs: database, learning step, selection, stored values, log. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

	/**
	 * Owner id of the subject; training also puts it into the selection, and getCardIds is queried
	 * with it.
	 */
	private static final String USER = "0123456789abcdef0123456789abcdef";

	private Context context;
	private DataAdapter db;
	private Book subject;
	private Course lesson;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The install is reset before the DataAdapter instance is taken, so the adapter works on
		// the fresh state.
		TestSupport.freshInstall();
		db = DataAdapter.getInstance(context);
		subject = new Book();
		subject.setName("Englisch");
		subject.UserId = USER;
		subject.updateLicence();
		// Both inserts must return a positive value, so a test fails here and not later when the
		// lesson or its cards are missing.
		assertTrue(db.insertSubject(subject) > 0);
		lesson = new Course();
		lesson.setName("Lektion 1");
		lesson.ParentId = subject.uId;
		lesson.updateLicence();
		assertTrue(db.insertLesson(lesson) > 0);
	}

	@After
	public void tearDown() {
		// Drops the singleton, so the next setUp's getInstance builds a new adapter after
		// freshInstall.
		DataAdapter.resetInstance();
	}

	private Card addCard(int level) throws Exception {
		return addCard(lesson, level);
	}

	private Card addCard(Course into, int level) throws Exception {
		Card card = new Card();
		card.LessonId = into.uId;
		card.Level = (byte) level;
		card.Content.Question = "Haus";
		card.Content.Answer = "house";
		// Every insert here is asserted to return 2; a card that fails to store stops the test at
		// once.
		assertEquals(2, db.insertCard(card));
		return card;
	}

	private int countInLesson() {
		// One fixed set of filter arguments, so counts before and after soft deletes and due-date
		// changes are compared on equal terms.
		return db.countCardsInLesson(lesson.uId, 1, false, false, false, (byte) 0, (byte) 0, (byte) 0, false, false);
	}

	// the lesson screen's training: plain mode (neither shuffled nor reversed)
	private LearnController training(SelectionSettings selection) {
		// The selection fields are used as they stand: lastDate gets the lesson id and question
		// gets the user id.
		selection.lastDate = lesson.uId;
		selection.question = USER;
		selection.repeatCount = 10;
		LearnController controller = new LearnController(context, selection);
		// A session that cannot start fails the test here, before answerCard is called on it.
		assertTrue(controller.startSession(false));
		return controller;
	}

	@Test
	public void storesSubjectLessonAndCardAndCountsThem() throws Exception {
		addCard(1);

		// Subjects are keyed by title for the owner, and lessons by name under the subject's uId.
		assertTrue(db.getSubjectsByTitle(USER).containsKey("Englisch"));
		assertTrue(db.getLessonsByParent(subject.uId).containsKey("Lektion 1"));
		assertEquals(1, countInLesson());
		assertEquals(1, db.countDueCards(subject.uId, 6));
		LevelCounts counts = db.getLevelCounts(lesson.uId);
		assertEquals(1, counts.Level1);
		assertEquals(0, counts.Level0);
		Card stored = db.getCard(db.getCardIds(USER, true).get(0), false);
		assertEquals("Haus", stored.Content.Question);
		assertEquals("house", stored.Content.Answer);
	}

	@Test
	public void answerCardMovesLevelAndNextDate() throws Exception {
		Card card = addCard(2);
		SelectionSettings selection = new SelectionSettings();
		LearnController controller = training(selection);

		// Called with null, answerCard only hands out the first card; answering that card right
		// then returns null because no card is left.
		Card head = controller.answerCard(null, false);
		assertEquals(card.uId, head.uId);
		assertNull(controller.answerCard(head, false));

		Card stored = db.getCard(card.uId, false);
		// Worked example: level 2 answered right becomes 3, with NextDate from selection.levelC
		// and one correct answer and one repetition counted.
		assertEquals(3, stored.Level);
		assertEquals(AppUtils.nextDate(selection.levelC), stored.NextDate);
		assertEquals(1, stored.Correct);
		assertEquals(1, stored.Repetition);
	}

	@Test
	public void selectionRoundTripsThroughPreferences() {
		SelectionSettings selection = new SelectionSettings();
		selection.lastDate = lesson.uId;
		selection.levelC = 12;
		selection.reversed = true;
		selection.mode = 2;
		SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
		// The save only fills the editor; the values reach the preferences only after commit,
		// which is asserted on its own.
		assertTrue(GlobalData.saveSelection(editor, selection));
		assertTrue(editor.commit());

		SelectionSettings loaded = GlobalData.loadSelection(AppUtils.getPreferences(context));
		assertEquals(lesson.uId, loaded.lastDate);
		assertEquals(12, loaded.levelC);
		assertTrue(loaded.reversed);
		assertEquals(2, loaded.mode);
	}

	@Test
	public void storedValuesSurviveNewInstances() {
		AppPrefs.getInstance(context).setUid(USER);
		AppPrefs.getInstance(context).setDataNumber(1234L);

		// AppPrefs keeps these values in the "ms6-ps" file under the device id, so a new store
		// with that secret reads them back; the number comes back as the string "1234".
		KeyValueStore store = new KeyValueStore(context, "ms6-ps", GlobalData.getDeviceId(context), true);
		assertEquals(USER, store.getValue("Uid"));
		assertEquals("1234", store.getValue("dn"));
		assertEquals("", store.getValue("absent"));
		// the values are kept under the secret: another one reads nothing
		assertEquals("", new KeyValueStore(context, "ms6-ps", "anderes", true).getValue("Uid"));
	}

	@Test
	public void errorIsWrittenToTheLogFile() throws Exception {
		AppLogger.logErrorMessage("Kern", "Fehlertext", new IllegalStateException("kaputt"));

		File log = new File(GlobalData.getLogFilePath(context), AppLogger.errorPrefix + ".log");
		// The log file is polled for up to 100 × 50 ms = 5 s, then there is a further 100 ms wait
		// so the write can finish before the file is read.
		for (int i = 0; i < 100 && !log.exists(); i++)
			Thread.sleep(50);
		Thread.sleep(100);
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("[ERROR]"));
		assertTrue(text.contains("TAG: Kern"));
		assertTrue(text.contains("INFO: Fehlertext"));
		assertTrue(text.contains("kaputt"));
	}

	// ---- rules the jobs rest on ----

	@Test
	public void softDeletedCardLeavesEveryCountButStaysReadable() throws Exception {
		Card gone = addCard(1);
		Card kept = addCard(1);

		// Returns the number of cards marked, here 1 of the 2.
		assertEquals(1, db.softDeleteCards(new String[] { gone.uId }));

		assertEquals(1, countInLesson());
		assertEquals(1, db.getLevelCounts(lesson.uId).Level1);
		assertEquals(1, db.countDueCards(subject.uId, 0));
		// With false a soft-deleted card is not found; with true it is returned with its
		// DeleteDate set.
		assertNull(db.getCard(gone.uId, false));
		assertTrue(db.getCard(gone.uId, true).DeleteDate > 0);
		assertEquals(Arrays.asList(kept.uId), db.getCardIds(USER, true));
		// getCardIds with true leaves out the deleted card, and with false it lists both.
		assertEquals(2, db.getCardIds(USER, false).size());
	}

	@Test
	public void deletingLessonOrSubjectHidesItAndItsCards() throws Exception {
		addCard(1);
		Course other = new Course();
		other.setName("Lektion 2");
		other.ParentId = subject.uId;
		assertTrue(db.insertLesson(other) > 0);
		addCard(other, 2);

		// 2 is expected for this lesson holding one card; the other lesson and its card stay
		// listed and counted.
		assertEquals(2, db.softDeleteLesson(lesson.uId));
		assertFalse(db.getLessonsByParent(subject.uId).containsKey("Lektion 1"));
		assertTrue(db.getLessonsByParent(subject.uId).containsKey("Lektion 2"));
		assertEquals(0, countInLesson());
		assertEquals(1, db.countDueCards(subject.uId, 0));

		// After the subject is deleted, its title, its lessons and its due cards no longer appear.
		assertEquals(3, db.softDeleteSubject(subject.uId));
		assertTrue(db.getSubjectsByTitle(USER).isEmpty());
		assertTrue(db.getLessonsByParent(subject.uId).isEmpty());
		assertEquals(0, db.countDueCards(subject.uId, 0));
		assertEquals(0, db.getLevelCounts("").Level1 + db.getLevelCounts("").Level2);
	}

	@Test
	public void dueCountsFollowNextDateAndLevel() throws Exception {
		addCard(0);
		addCard(2);
		addCard(6);
		Card later = addCard(3);
		// Of the four cards, the level-3 card gets a future NextDate, and the counts below are
		// what the filters leave.
		later.NextDate = AppUtils.nextDate(3);
		assertEquals(1, db.updateCardProgress(later));

		assertEquals(4, countInLesson());
		assertEquals(1, db.countDueCards(subject.uId, 0));
		assertEquals(1, db.countCardsDue(lesson.uId, 1, true, true, false, (byte) 0, (byte) 0, (byte) 6, false, false));
		assertEquals(1L, db.countDueCardsInRange((short) 1, (short) 5));

		// activating the stock card makes it due today, at level 1
		assertTrue(db.activateNewCards(lesson.uId, 5, 1) > 0);
		assertEquals(2, db.countDueCards(subject.uId, 0));
		LevelCounts counts = db.getLevelCounts(lesson.uId);
		assertEquals(0, counts.Level0);
		assertEquals(1, counts.Level1);
		// A second activation with no level-0 card left is expected to return -3.
		assertEquals(-3, db.activateNewCards(lesson.uId, 5, 1));
	}

	@Test
	public void wrongAnswerResetsToLevelOneOnceAndAsksAgain() throws Exception {
		Card card = addCard(4);
		SelectionSettings selection = new SelectionSettings();
		LearnController controller = training(selection);

		Card head = controller.answerCard(null, false);
		// Worked example: a level-4 card answered wrong drops to 1, with NextDate from levelA and
		// one wrong answer counted, and comes back in the same session.
		Card again = controller.answerCard(head, true);
		assertEquals(card.uId, again.uId);
		Card stored = db.getCard(card.uId, false);
		assertEquals(1, stored.Level);
		assertEquals(AppUtils.nextDate(selection.levelA), stored.NextDate);
		assertEquals(1, stored.Uncorrect);

		// a right answer later in the same session does not raise the level
		assertNull(controller.answerCard(again, false));
		assertEquals(1, db.getCard(card.uId, false).Level);
	}

	@Test
	public void onlyOneLevelBackLowersByOneDownToLevelOne() throws Exception {
		Card high = addCard(4);
		Card low = addCard(1);
		SelectionSettings selection = new SelectionSettings();
		// With hidden set, a wrong answer lowers by one: 4 becomes 3, while 1 stays 1 because it
		// goes no lower.
		selection.hidden = true;
		LearnController controller = training(selection);

		Card head = controller.answerCard(null, false);
		Card next = controller.answerCard(head, true);
		controller.answerCard(next, true);

		assertEquals(3, db.getCard(high.uId, false).Level);
		assertEquals(1, db.getCard(low.uId, false).Level);
	}

	@Test
	public void levelIsCappedAtSix() throws Exception {
		Card six = addCard(6);
		SelectionSettings selection = new SelectionSettings();
		// the level filter at 6 is the one training that asks learned cards
		selection.sessionCount = 6;
		LearnController controller = training(selection);

		Card head = controller.answerCard(null, false);
		assertEquals(six.uId, head.uId);
		assertNull(controller.answerCard(head, false));

		Card stored = db.getCard(six.uId, false);
		assertEquals(6, stored.Level);
		// A right answer at level 6 keeps it at 6, and NextDate comes from levelF.
		assertEquals(AppUtils.nextDate(selection.levelF), stored.NextDate);
		assertEquals(1, db.getLevelCounts(lesson.uId).Level6);
	}

	@Test
	public void learnModePromotesOnlyNewCards() throws Exception {
		Card stock = addCard(0);
		Card known = addCard(3);
		SelectionSettings selection = new SelectionSettings();
		// In shuffled mode the two answers are right; only the level-0 card moves (to 1, with a
		// levelA date) while the level-3 card keeps its level and NextDate.
		selection.shuffled = true;
		LearnController controller = training(selection);

		Card head = controller.answerCard(null, false);
		controller.answerCard(controller.answerCard(head, false), false);

		Card promoted = db.getCard(stock.uId, false);
		assertEquals(1, promoted.Level);
		assertEquals(AppUtils.nextDate(selection.levelA), promoted.NextDate);
		Card same = db.getCard(known.uId, false);
		assertEquals(3, same.Level);
		assertEquals(known.NextDate, same.NextDate);
	}

	@Test
	public void missingOrUnreadableSelectionGivesDefaults() {
		SharedPreferences prefs = AppUtils.getPreferences(context);
		// With nothing stored, loadSelection gives its defaults, levelC 9 among them.
		assertEquals(9, GlobalData.loadSelection(prefs).levelC);

		prefs.edit().putString("selectionobject", "kaputt").commit();
		SelectionSettings loaded = GlobalData.loadSelection(prefs);
		assertEquals(9, loaded.levelC);
		// A stored value it cannot read gives the same defaults, lastDate "-2" among them.
		assertEquals("-2", loaded.lastDate);
	}
}
