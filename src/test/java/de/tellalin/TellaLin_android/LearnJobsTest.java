/*
 * Drives the flash-card app through Robolectric, from the demo sign-in through the lesson
 * selection, the lesson screens and the administration, and checks the texts, dialogs and stored
 * data each step leaves behind. Each test builds its data with startApp, which fills the main
 * screen's fields and the DataAdapter singleton that the later helpers and asserts read. Control
 * then passes from activity to activity by taking each started Intent from the shadow and building
 * the next activity with it. Time is driven by running or advancing the paused main looper, so
 * timers, slideshows and exam limits fire only when a test asks.
 */
package de.tellalin.TellaLin_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import de.tellalin.TellaLin_android.cloud.LearnController;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.model.LevelCounts;
import com.google.android.material.tabs.TabLayout;
import java.util.List;
import de.tellalin.tellalin_android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.NullTextToast.class)
public class LearnJobsTest {

	/**
	 * User id given to the inserted subject and used to look up the demo user's statistics; it is
	 * passed on as it stands.
	 */
	static final String DEMO = "demo-653-4ad7-4f6c-87b6-b900fd044eea";
	/**
	 * Main screen and its controller, set by startApp; tests reuse main as the Context for
	 * DataAdapter.getInstance.
	 */
	MemoStep6Main main;
	ActivityController<MemoStep6Main> mainController;
	/**
	 * The single lesson startApp creates; its uId is the key for counts, card queries and
	 * sessions.
	 */
	Course lesson;

	@Before
	public void setUp() throws Exception {
		// Each test starts from TestSupport's fresh-install state.
		TestSupport.freshInstall();
	}

	@After
	public void tearDown() {
		// Drops the DataAdapter singleton so the next test's getInstance builds a new one instead
		// of reusing this test's data.
		DataAdapter.resetInstance();
	}

	/**
	 * Runs every task queued on the paused main looper that is due now, without moving the clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Demo sign-in from the login screen, one subject with one lesson of cards at the given levels, Main resumed. */
	void startApp(int... levels) throws Exception {
		// The demo click starts Main; its Intent is taken from the login's shadow and used to
		// build Main.
		MemoStep6Login login = Robolectric.buildActivity(MemoStep6Login.class).setup().get();
		login.findViewById(R.id.textViewDemo).performClick();
		mainController = Robolectric.buildActivity(MemoStep6Main.class, shadowOf(login).getNextStartedActivity()).setup();
		main = mainController.get();
		DataAdapter db = DataAdapter.getInstance(main);
		// Subject and lesson are stored before the cards, since each card takes the lesson's uId
		// and the lesson takes the subject's uId.
		Book b = new Book(); b.setName("Englisch"); b.UserId = DEMO; b.updateLicence(); db.insertSubject(b);
		lesson = new Course(); lesson.setName("Vokabeln"); lesson.ParentId = b.uId; lesson.updateLicence(); db.insertLesson(lesson);
		// Card i gets the level levels[i] and the texts Frage i+1 and Antwort i+1, so startApp(0,
		// 2) makes Frage 1 in stock at level 0 and Frage 2 at level 2.
		for (int i = 0; i < levels.length; i++) {
			Card k = new Card(); k.LessonId = lesson.uId; k.Level = (byte) levels[i];
			k.Content.Question = "Frage " + (i + 1); k.Content.Answer = "Antwort " + (i + 1);
			k.updateLicence(); db.insertCard(k);
		}
		// Main was set up before the data existed; pausing and resuming it lets the home screen
		// show the new subject.
		mainController.pause().resume();
		idle();
	}

	/** Taps the subject on the home screen and opens the lesson selection it starts; waits for its list. */
	MemoStep6SelectLessonSingle2 openSelection() throws Exception {
		ListView subjects = main.findViewById(R.id.home_subject_list);
		// Position 0 is the only subject startApp inserts.
		shadowOf(subjects).performItemClick(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		MemoStep6SelectLessonSingle2 sel = Robolectric.buildActivity(MemoStep6SelectLessonSingle2.class, intent).setup().get();
		ExpandableListView list = sel.findViewById(R.id.lesson_expandable_list);
		// The list adapter is set after loading, so the test polls until it exists.
		waitFor(() -> list.getAdapter() != null);
		return sel;
	}

	/**
	 * Reads a TextView's text by id from an activity; throws ClassCastException if the id is not a
	 * TextView.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Starts the lesson screen from the Intent the selection sends, lets both editors report their load, waits for the first card. */
	ActivityController<MemoStep6Lesson> startLesson(MemoStep6SelectLessonSingle2 sel) throws Exception {
		// The start button's Intent carries the selection into the lesson screen.
		sel.findViewById(R.id.lesson_select_cmdStart).performClick();
		return startLesson(shadowOf(sel).getNextStartedActivity());
	}

	ActivityController<MemoStep6Lesson> startLesson(Intent intent) throws Exception {
		ActivityController<MemoStep6Lesson> lc = Robolectric.buildActivity(MemoStep6Lesson.class, intent).setup();
		MemoStep6Lesson lesson = lc.get();
		// The question and answer editors get a simulated page-finished callback, as the shadow
		// WebView never loads the asset page on its own.
		for (int id : new int[] {R.id.lesson_txtQuestion, R.id.lesson_txtSolution}) {
			android.webkit.WebView web = lesson.findViewById(id);
			shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		}
		// Polls until the question editor holds HTML; if it never does, waitFor simply returns and
		// later asserts fail.
		waitFor(() -> !html(lesson, R.id.lesson_txtQuestion).isEmpty());
		return lc;
	}

	static String html(android.app.Activity a, int id) {
		// getHtml returns the editor's content; an empty string means nothing is shown.
		return ((de.tellalin.TellaLin_android.html.RichEditor) a.findViewById(id)).getHtml();
	}

	/** Clicks the lesson in the selection list (flat position 1: the subject is expanded) and picks a mode tab. */
	static void chooseLesson(MemoStep6SelectLessonSingle2 sel, int tab) {
		shadowOf((ExpandableListView) sel.findViewById(R.id.lesson_expandable_list)).performItemClick(1);
		((TabLayout) sel.findViewById(R.id.tabSelectLesson)).getTabAt(tab).select();
		idle();
	}

	static android.app.Dialog dialog() {
		// The latest dialog shown in any activity; null before the first one.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks one of the AlertDialog's buttons (BUTTON_POSITIVE, BUTTON_NEUTRAL) on the latest
	 * dialog, then runs what the click posted.
	 */
	static void press(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Every click is followed by idle so posted UI updates land before the next assert.
	 */
	static void click(android.app.Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	@Test
	public void lessonSelectionShowsCountsAndModes() throws Exception {
		// Levels 0,0,1,1,2 give two stock cards (level 0), two at level 1 and one at level 2, so
		// stock is 2 and three cards are due today.
		startApp(0, 0, 1, 1, 2);
		MemoStep6SelectLessonSingle2 sel = openSelection();
		ExpandableListView list = sel.findViewById(R.id.lesson_expandable_list);
		// Child 0 is the subject row, which shows the total card count and the stock.
		assertEquals("Lernkarten: 5, im Vorrat: 2", text(list.getChildAt(0), R.id.subject_bottom_text));
		chooseLesson(sel, 0);
		assertEquals("Vokabeln", text(sel, R.id.tvTitle));
		assertEquals("Lernkarten: 5, im Vorrat:2", text(list.getChildAt(1), R.id.lesson_bottom_text));
		assertEquals("Heute fällig: 3", text(list.getChildAt(1), R.id.lesson_subitem_line3));
		assertEquals("Im Vorratsspeicher: 2", text(sel, R.id.lblNumCardsStock));
		// The three level counters read 2, 2 and 1 for levels 0, 1 and 2.
		assertEquals("2 2 1", text(sel, R.id.stat_level_0) + " " + text(sel, R.id.stat_level_1) + " " + text(sel, R.id.stat_level_2));
		// The tab 0 count of 5 includes the two stock cards, while the tab 1 count below of 3
		// holds only the cards above level 0.
		assertEquals("Fällige Lernkarten: 5", text(sel, R.id.lblNumCards));
		chooseLesson(sel, 1);
		assertEquals("Lernkarten zum Trainieren: 3", text(sel, R.id.lblNumCards));
		// the card number stays between 1 and the due count
		SeekBar seek = sel.findViewById(R.id.seekNumCardsToLearn);
		// Progress 0 still shows 1 card, and three increments from there stop at 3, the due count.
		seek.setProgress(0);
		assertEquals("Anzahl Lernkarten: 1", text(sel, R.id.lblNumCardsSet));
		click(sel, R.id.cmdIncNumCards);
		click(sel, R.id.cmdIncNumCards);
		click(sel, R.id.cmdIncNumCards);
		assertEquals("Anzahl Lernkarten: 3", text(sel, R.id.lblNumCardsSet));
		// No card is bookmarked, so the favourites filter leaves 0; a second click turns it off
		// again.
		click(sel, R.id.select_lesson_chk_favourite);
		assertEquals("Lernkarten zum Trainieren: 0", text(sel, R.id.lblNumCards));
		click(sel, R.id.select_lesson_chk_favourite);
		click(sel, R.id.select_lesson_chk_cards_from_level);   // levels 2 up to the chosen level (2)
		assertEquals("Lernkarten zum Trainieren: 1", text(sel, R.id.lblNumCards));
	}

	@Test
	public void activatingNewCardsMovesStockToLevel1() throws Exception {
		// Three stock cards and one card at level 1.
		startApp(0, 0, 0, 1);
		MemoStep6SelectLessonSingle2 sel = openSelection();
		chooseLesson(sel, 1);
		// In tab 1 the back button opens a dialog whose view is a number field for how many stock
		// cards to activate.
		click(sel, R.id.lesson_select_cmdBack);
		AlertDialog d = (AlertDialog) dialog();
		EditText number = (EditText) shadowOf(d).getView();
		number.setText("2");
		press(AlertDialog.BUTTON_POSITIVE);
		// Activating 2 of 3 stock cards leaves 1 in stock and raises level 1 from 1 to 3, and
		// training then has 3 cards.
		assertEquals("Im Vorratsspeicher: 1", text(sel, R.id.lblNumCardsStock));
		assertEquals("1 3", text(sel, R.id.stat_level_0) + " " + text(sel, R.id.stat_level_1));
		assertEquals("Lernkarten zum Trainieren: 3", text(sel, R.id.lblNumCards));
	}

	@Test
	public void trainingMovesLevelsShowsResultAndWritesStatistic() throws Exception {
		// Frage 1 at level 1 and Frage 2 at level 2.
		startApp(1, 2);
		MemoStep6SelectLessonSingle2 sel = openSelection();
		chooseLesson(sel, 1);
		ActivityController<MemoStep6Lesson> lc = startLesson(sel);
		MemoStep6Lesson l = lc.get();
		// higher levels come first; the answer is shown on request
		assertEquals("Frage 2", html(l, R.id.lesson_txtQuestion));
		assertEquals("", html(l, R.id.lesson_txtSolution));
		// The edit button shows the answer of the current card.
		click(l, R.id.lesson_cmdEdit);
		assertEquals("Antwort 2", html(l, R.id.lesson_txtSolution));
		click(l, R.id.lesson_cmdTrue);
		assertEquals("Frage 1", html(l, R.id.lesson_txtQuestion));
		click(l, R.id.lesson_cmdEdit);
		// A wrong answer keeps Frage 1 as the next question, so it is asked again.
		click(l, R.id.lesson_cmdFalse);
		assertEquals("Frage 1", html(l, R.id.lesson_txtQuestion));
		click(l, R.id.lesson_cmdEdit);
		click(l, R.id.lesson_cmdTrue);
		// After the last card the result dialog appears; its text is the visible TextViews joined
		// by text(Dialog).
		assertTrue(text(dialog()).contains("Richtig:"));
		assertTrue(text(dialog()).contains("2\r\n1\r\n2\r\n"));
		// The neutral button closes the result and finishes the lesson screen; the controller is
		// then taken down so the session ends before the data is read.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(l.isFinishing());
		lc.pause().stop().destroy();
		// right: level 2 -> 3, due after the level-3 span; wrong then right: back to 1, not raised
		DataAdapter db = DataAdapter.getInstance(main);
		LevelCounts counts = db.getLevelCounts(lesson.uId);
		assertEquals(1, counts.Level1);
		assertEquals(1, counts.Level3);
		// With these arguments no card of the lesson counts as due, since both answered cards got
		// a later date.
		assertEquals(0, db.countCardsDue(lesson.uId, 1, true, true, false, (byte) 0, (byte) 0, (byte) 6, false, false));
		// One session was recorded for the demo user, with two known answers and one wrong one, as
		// the dialog also showed.
		List<LearnSession> stats = db.getStatisticsByUser(db.getStatisticIds(DEMO, true));
		assertEquals(1, stats.size());
		assertEquals(2, stats.get(0).NumOfKnownCards);
		assertEquals(1, stats.get(0).NumOfWrongCards);
	}

	static void waitSeconds(int seconds) {
		// Moves the main looper clock forward, running each delayed task that falls due, which is
		// how the slideshow and exam timers fire.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
	}

	@Test
	public void slideshowRunsPausesAndChangesSpeed() throws Exception {
		// Two level-1 cards; tab 0 runs them as a slideshow.
		startApp(1, 1);
		MemoStep6SelectLessonSingle2 sel = openSelection();
		chooseLesson(sel, 0);
		MemoStep6Lesson l = startLesson(sel).get();
		String first = html(l, R.id.lesson_txtQuestion);
		assertTrue(first.startsWith("Frage"));
		// The slideshow starts halted with the continue button shown; continue swaps it for pause.
		assertTrue(l.findViewById(R.id.lesson_cmdContinue).isShown());
		click(l, R.id.lesson_cmdContinue);
		assertTrue(l.findViewById(R.id.lesson_cmdPause).isShown());
		// The label ends in the step time, 4 seconds here: after 4 seconds the answer appears,
		// after 4 more the next question.
		assertTrue(text(l, R.id.lesson_lblExamTime).endsWith("00:04"));
		waitSeconds(4);
		assertEquals(first.replace("Frage", "Antwort"), html(l, R.id.lesson_txtSolution));
		waitSeconds(4);
		String second = html(l, R.id.lesson_txtQuestion);
		assertNotEquals(first, second);
		// Plus raises the step from 4 to 5 seconds, two minus clicks lower it to 3.
		click(l, R.id.lesson_cmdPlus);
		assertTrue(text(l, R.id.lesson_lblExamTime).endsWith("00:05"));
		click(l, R.id.lesson_cmdMinus);
		click(l, R.id.lesson_cmdMinus);
		assertTrue(text(l, R.id.lesson_lblExamTime).endsWith("00:03"));
		click(l, R.id.lesson_cmdPause);
		assertTrue(l.findViewById(R.id.lesson_cmdContinue).isShown());
		// While paused, 10 seconds pass with no change: the question stays and the answer stays
		// empty.
		waitSeconds(10);
		assertEquals(second, html(l, R.id.lesson_txtQuestion));
		assertEquals("", html(l, R.id.lesson_txtSolution));
	}

	@Test
	public void examWithTimeLimitScoresTimesOutAndReviews() throws Exception {
		startApp(4, 3, 2, 1);   // the exam asks higher levels first: free text, allocation, choice, free text
		DataAdapter db = DataAdapter.getInstance(main);
		// The last argument true gives the cards in ascending level order, so index 1 is the
		// level-2 card and index 2 the level-3 card.
		List<Card> cards = db.getCardsSorted(lesson.uId, 0, false, false, false, (byte) 0, (byte) 9, (byte) 0, 0, false, true);
		// The level-2 card gets an answer in the two-box choice form, with one box labelled Ja.
		cards.get(1).Content.Answer = "{*# Ja #*}\n{*> Nein <*}";
		db.updateContent(cards.get(1));
		// The level-3 card gets an answer in the allocation form, which the lesson shows as two
		// spinners.
		cards.get(2).Content.Answer = "<{aParisa}><{bBerlinb}>";   // cards by level: 1, 2, 3, 4
		db.updateContent(cards.get(2));
		MemoStep6SelectLessonSingle2 sel = openSelection();
		chooseLesson(sel, 2);
		// The time-limit check opens a number dialog; 20 is taken as seconds per card.
		click(sel, R.id.select_lesson_chkwithtimelimit);
		((EditText) shadowOf((AlertDialog) dialog()).getView()).setText("20");
		press(AlertDialog.BUTTON_POSITIVE);
		MemoStep6Lesson l = startLesson(sel).get();
		assertTrue(l.findViewById(R.id.lesson_layout_buttons_exam).isShown());
		// Answers the first three cards right: allocation spinners, then the choice box, else the
		// free-text field filled with the matching Antwort.
		for (int k = 0; k < 3; k++) {
			String q = html(l, R.id.lesson_txtQuestion);
			if (l.findViewById(R.id.lesson_cboAnswer1).isShown()) {
				for (int id : new int[] {R.id.lesson_cboAnswer1, R.id.lesson_cboAnswer2}) {
					Spinner alloc = l.findViewById(id);
					// Each spinner's tag holds the item the test selects as the right pair.
					for (int i = 0; i < alloc.getCount(); i++) if (alloc.getItemAtPosition(i).equals(alloc.getTag())) alloc.setSelection(i);
				}
			} else if (l.findViewById(R.id.chkAnswer1).isShown()) {
				CheckBox yes = l.findViewById(R.id.chkAnswer1);
				// The box order is not fixed, so the box labelled Ja is looked up among the two.
				if (!yes.getText().toString().equals("Ja")) yes = l.findViewById(R.id.chkAnswer2);
				yes.setChecked(true);
			} else {
				((TextView) l.findViewById(R.id.lesson_txtAnswerInput)).setText(q.replace("Frage", "Antwort"));
			}
			click(l, R.id.lesson_cmdNext);
		}
		// The fourth card gets a wrong free-text answer and is left to the clock.
		String last = html(l, R.id.lesson_txtQuestion);
		((TextView) l.findViewById(R.id.lesson_txtAnswerInput)).setText("falsch");
		// Four cards at 20 seconds make an 80-second limit; 81 seconds pass it, and a timeout
		// message is shown first.
		waitSeconds(81);   // 20 s a card
		assertTrue(text(dialog()).contains(l.getString(R.string.lesson_msg_exam_result_timeout)));
		press(AlertDialog.BUTTON_NEUTRAL);
		String result = text(dialog());
		// Three of four right gives the 75 shown in the pass message.
		assertTrue(result, result.contains(String.format(l.getString(R.string.lesson_info_exam_result_positiv), 75)));
		assertTrue(result, result.contains("3\r\n0\r\n1\r\n4"));
		press(AlertDialog.BUTTON_NEUTRAL);
		// the review shows the stored answers
		assertEquals("Frage 4", last);
		assertEquals(last, html(l, R.id.lesson_txtQuestion));
		assertEquals("falsch", text(l, R.id.lesson_txtAnswerInput));
		// the review's third card is the allocation, with its stored solution whole
		click(l, R.id.lesson_cmdNext);
		click(l, R.id.lesson_cmdNext);
		assertTrue(l.findViewById(R.id.lesson_cboAnswer2).isShown());
		// The stored solution is shown in full, ending with Berlin.
		assertTrue(html(l, R.id.lesson_txtSolution).endsWith("Berlin<br/></body></html>"));
	}

	@Test
	public void bookmarkAdditionalInfoAndAudio() throws Exception {
		startApp(1);
		DataAdapter db = DataAdapter.getInstance(main);
		// The only card of the lesson, with a bookmark, an extra note and an audio file name set
		// on its content.
		Card card = db.getCardsSorted(lesson.uId, 0, false, false, false, (byte) 0, (byte) 9, (byte) 0, 0, false, true).get(0);
		card.Content.AdditionalInfo = "Merkhilfe";
		card.Content.AudioIdQ = card.uId + ".mp3";
		db.updateContents(new java.util.ArrayList<>(java.util.Arrays.asList(card.Content)));
		// The audio file must exist in the media folder; one byte is written so the file is there.
		java.io.File audio = new java.io.File(de.tellalin.TellaLin_android.data.GlobalData.getMediaPath(main), card.Content.AudioIdQ);
		audio.getParentFile().mkdirs();
		java.nio.file.Files.write(audio.toPath(), new byte[] {1});
		// Registers the file's data source with the shadow player: 5000 ms long, no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, android.net.Uri.fromFile(audio)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// A one-element array lets the lambda store the created player's shadow for the later
		// check.
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		MemoStep6SelectLessonSingle2 sel = openSelection();
		chooseLesson(sel, 1);
		MemoStep6Lesson l = startLesson(sel).get();

		// The star marks the card; the stored card then has Bookmark 1.
		click(l, R.id.lesson_question_favorite);
		assertEquals(1, db.getCard(card.uId, false).Bookmark);

		click(l, R.id.lesson_question_add_info);
		assertTrue(text(dialog()).contains("Merkhilfe"));
		press(AlertDialog.BUTTON_NEUTRAL);

		// The play button is shown because the question has an audio id, and a click starts the
		// player.
		assertTrue(l.findViewById(R.id.lesson_question_playaudio).isShown());
		click(l, R.id.lesson_question_playaudio);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
	}

	/**
	 * Polls the condition up to 150 times with 20 ms real sleeps, running the looper each time,
	 * for at most about 3 seconds; a final idle runs what the last step posted. It never fails on
	 * its own.
	 */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
		idle();
	}

	@Test
	public void administrationListsSearchesActivatesMovesDeletesAndEdits() throws Exception {
		// Two stock cards and one at level 1.
		startApp(0, 0, 1);
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer entry 4 opens the administration screen.
		shadowOf(drawer).performItemClick(4);
		Intent toAdmin = shadowOf(main).getNextStartedActivity();
		ActivityController<MemoStep6SelectLessonAdministration> ac = Robolectric.buildActivity(MemoStep6SelectLessonAdministration.class, toAdmin).setup();
		MemoStep6SelectLessonAdministration admin = ac.get();
		ExpandableListView lessons = admin.findViewById(R.id.admin_expandable_list);
		waitFor(() -> lessons.getAdapter() != null);
		// Flat position 1 is the lesson under the expanded subject, which loads the card list.
		shadowOf(lessons).performItemClick(1);
		ListView cards = admin.findViewById(R.id.listview_card);
		waitFor(() -> cards.getAdapter() != null);
		assertEquals(3, cards.getCount());
		assertEquals("Frage 1", text(cards.getChildAt(0), R.id.card_list_q));

		EditText search = admin.findViewById(R.id.admin_txtSearch);
		search.requestFocus();
		// The search ignores case, so frage 2 matches only Frage 2; clearing it brings back all
		// three.
		search.setText("frage 2");
		assertEquals(1, cards.getAdapter().getCount());
		search.setText("");
		assertEquals(3, cards.getAdapter().getCount());

		click(admin, R.id.admin_chkSelectAll);
		// Activating the selected cards puts all three at level 1, stock cards included.
		click(admin, R.id.admin_cmdActivate);
		DataAdapter db = DataAdapter.getInstance(main);
		assertEquals(3, db.getLevelCounts(lesson.uId).Level1);
		click(admin, R.id.admin_cmdMoveLevel);
		// Choosing item 4 in the level dialog moves the selected cards to level 4, also shown in
		// the list rows.
		shadowOf((AlertDialog) dialog()).clickOnItem(4);
		idle();
		assertEquals(3, db.getLevelCounts(lesson.uId).Level4);
		assertEquals("L: 4", text(cards.getChildAt(2), R.id.card_level));

		// delete one card after confirmation
		click(admin, R.id.admin_chkSelectAll);
		((CheckBox) cards.getChildAt(2).findViewById(R.id.check)).setChecked(true);
		click(admin, R.id.admin_cmdDeleteCard);
		press(AlertDialog.BUTTON_POSITIVE);
		// Deletion updates the list later, so the test waits for the count to drop to 2.
		waitFor(() -> cards.getAdapter().getCount() == 2);
		assertEquals(2, cards.getAdapter().getCount());

		// open a card in the lesson screen, edit it there and come back to the list
		shadowOf(cards).performItemClick(1);
		Intent toLesson = shadowOf(admin).getNextStartedActivity();
		// The admin screen is paused while the lesson and edit screens run on top of it.
		ac.pause();
		MemoStep6Lesson l = startLesson(toLesson).get();
		assertEquals("Frage 2", html(l, R.id.lesson_txtQuestion));
		click(l, R.id.lesson_edit_card);
		Intent toEdit = shadowOf(l).getNextStartedActivity();
		MemoStep6Edit edit = Robolectric.buildActivity(MemoStep6Edit.class, toEdit).setup().get();
		idle();
		((de.tellalin.TellaLin_android.html.RichEditor) edit.findViewById(R.id.edit_txtQuestion)).setHtml("Frage zwei");
		click(edit, R.id.edit_cmdSave);
		assertTrue(edit.isFinishing());
		// Robolectric does not route results between activities, so the edit screen's result is
		// handed to the lesson screen by hand.
		shadowOf(l).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
		assertEquals("Frage zwei", html(l, R.id.lesson_txtQuestion));
		l.finish();
		// The lesson screen's result goes back to the admin screen, and the resume lets the list
		// show the edited question.
		shadowOf(admin).receiveResult(toLesson, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		ac.resume();
		idle();
		assertEquals("Frage zwei", text(cards.getChildAt(1), R.id.card_list_q));
	}

	@Test
	public void freeVersionRefusesToStartWithMoreThan1500Cards() throws Exception {
		// 1501 stock cards, one more than the 1500 allowed.
		startApp(new int[1501]);
		MemoStep6SelectLessonSingle2 sel = openSelection();
		chooseLesson(sel, 0);
		click(sel, R.id.lesson_select_cmdStart);
		// No lesson screen starts; a dialog with the limit message appears instead.
		assertNull(shadowOf(sel).getNextStartedActivity());
		assertTrue(text(dialog()).contains(String.format(sel.getString(R.string.main_msg_num_allowed_cards_exceeded), 1500)));
	}

	@Test
	public void htmlLessonShowsAndGradesTheSelectedCards() throws Exception {
		startApp(1, 2);
		MemoStep6SelectLessonSingle2 sel = openSelection();
		chooseLesson(sel, 1);
		click(sel, R.id.lesson_select_cmdStart);
		// The start click's Intent is not used: this screen is built with an empty Intent and
		// still shows the two training cards.
		MemoStep6Lesson_html l = Robolectric.buildActivity(MemoStep6Lesson_html.class, new Intent()).setup().get();
		android.webkit.WebView question = l.findViewById(R.id.lesson_txtQuestion);
		android.webkit.WebView answer = l.findViewById(R.id.lesson_txtSolution);
		waitFor(() -> shadowOf(question).getLastLoadData() != null);
		// Each card is loaded into the WebView as a plain html and body wrapper around its text.
		assertEquals("<html><body>Frage 2</body></html>", shadowOf(question).getLastLoadData().data);
		click(l, R.id.lesson_cmdEdit);
		assertEquals("<html><body>Antwort 2</body></html>", shadowOf(answer).getLastLoadData().data);
		click(l, R.id.lesson_cmdTrue);
		assertEquals("<html><body>Frage 1</body></html>", shadowOf(question).getLastLoadData().data);
		click(l, R.id.lesson_cmdEdit);
		click(l, R.id.lesson_cmdTrue);
		assertTrue(text(dialog()).contains(l.getString(R.string.lesson_flashcards_finish_learning)));
		// Both right answers raise each card one level: level 1 to 2 and level 2 to 3.
		LevelCounts counts = DataAdapter.getInstance(main).getLevelCounts(lesson.uId);
		assertEquals(1, counts.Level2);
		assertEquals(1, counts.Level3);
	}

	/**
	 * The activity is its own touch listener; the event has time 0, y 0 and the given action and
	 * x.
	 */
	static void swipe(android.app.Activity a, android.view.View v, int action, float x) {
		((android.view.View.OnTouchListener) a).onTouch(v, android.view.MotionEvent.obtain(0, 0, action, x, 0, 0));
	}

	@Test
	public void htmlLessonWaitsForItsFirstCardAndOneSwipeActsOnce() throws Exception {
		startApp(1);
		DataAdapter db = DataAdapter.getInstance(main);
		// Takes the lesson's only card and gives its question a picture file, which is created
		// empty.
		Card k = db.getCardsForLesson(lesson.uId, 6, 100, false, true).get(0);
		k.Content.PictureIdQ = "0123456789abcdef0123456789abcdef.jpg";
		db.updateContents(new java.util.ArrayList<>(java.util.Arrays.asList(k.Content)));
		java.io.File media = new java.io.File(de.tellalin.TellaLin_android.data.GlobalData.getMediaPath(main));
		media.mkdirs();
		new java.io.File(media, k.Content.PictureIdQ).createNewFile();
		MemoStep6SelectLessonSingle2 sel = openSelection();
		chooseLesson(sel, 1);
		click(sel, R.id.lesson_select_cmdStart);
		// Only created, not started, so the screen has no card yet when the menu and touch calls
		// run.
		ActivityController<MemoStep6Lesson_html> lc = Robolectric.buildActivity(MemoStep6Lesson_html.class, new Intent()).create();
		MemoStep6Lesson_html l = lc.get();
		android.webkit.WebView question = l.findViewById(R.id.lesson_txtQuestion);
		// Gives the WebView a 300 by 300 size so the touch coordinates fall on a laid-out view.
		question.layout(0, 0, 300, 300);
		// no card yet: the menu is prepared and a swipe to the left asks for no audio
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(l);
		l.onCreateOptionsMenu(menu);
		l.onPrepareOptionsMenu(menu);
		// Without a card the picture menu entry is disabled.
		assertFalse(menu.findItem(R.id.mnupicturequestion).isEnabled());
		swipe(l, question, android.view.MotionEvent.ACTION_DOWN, 400);
		swipe(l, question, android.view.MotionEvent.ACTION_MOVE, 250);
		lc.start().postCreate(null).resume().visible();
		waitFor(() -> shadowOf(question).getLastLoadData() != null);
		// Empties the queue of started Intents so the next check sees only what the following
		// swipe starts.
		while (shadowOf(l).getNextStartedActivity() != null) { }
		// a swipe to the left that goes on plays the audio and opens no picture
		swipe(l, question, android.view.MotionEvent.ACTION_DOWN, 400);
		swipe(l, question, android.view.MotionEvent.ACTION_MOVE, 250);
		// A further move of the same leftward swipe starts nothing, so one swipe acts once.
		swipe(l, question, android.view.MotionEvent.ACTION_MOVE, 240);
		assertNull(shadowOf(l).getNextStartedActivity());
		swipe(l, question, android.view.MotionEvent.ACTION_UP, 240);
		// A new swipe to the right, from 100 to 250, opens the picture screen.
		swipe(l, question, android.view.MotionEvent.ACTION_DOWN, 100);
		swipe(l, question, android.view.MotionEvent.ACTION_MOVE, 250);
		assertEquals(MemoStep6Image.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void htmlSlideshowStandsStillWhileTheScreenIsAway() throws Exception {
		// Two level-1 cards shown as a slideshow in the html screen.
		startApp(1, 1);
		MemoStep6SelectLessonSingle2 sel = openSelection();
		chooseLesson(sel, 0);
		click(sel, R.id.lesson_select_cmdStart);
		ActivityController<MemoStep6Lesson_html> lc = Robolectric.buildActivity(MemoStep6Lesson_html.class, new Intent()).setup();
		android.webkit.WebView question = lc.get().findViewById(R.id.lesson_txtQuestion);
		waitFor(() -> shadowOf(question).getLastLoadData() != null);
		String shown = shadowOf(question).getLastLoadData().data;
		// The last dialog before the pause; after 60 paused seconds neither the question nor the
		// latest dialog has changed.
		android.app.Dialog before = dialog();
		lc.pause();
		waitSeconds(60);
		assertEquals(shown, shadowOf(question).getLastLoadData().data);
		assertSame(before, dialog());
		lc.resume();
		// After resuming, 20 seconds are enough for the slideshow to reach its end and show the
		// finish dialog.
		waitSeconds(20);
		assertTrue(text(dialog()).contains(lc.get().getString(R.string.lesson_flashcards_finish_learning)));
	}

	/** A session over the lesson as the lesson screen starts one: the selection as the app stores it, with the mode flags set. */
	LearnController session(boolean learn, boolean exam, boolean oneLevelBack) {
		// Loads the saved selection, then writes the lesson id, the user id and a repeat count of
		// 10 into it, with the three flags in shuffled, reversed and hidden.
		SelectionSettings sel = AppUtils.loadSelection(main, new SelectionSettings());
		sel.lastDate = lesson.uId;
		sel.question = DEMO;
		sel.repeatCount = 10;
		sel.shuffled = learn;
		sel.reversed = exam;
		sel.hidden = oneLevelBack;
		LearnController lc = new LearnController(main, sel);
		// The session must start; startSession(false) returning false fails the test.
		assertTrue(lc.startSession(false));
		return lc;
	}

	Card stored(Card c) {
		// Reloads the card from the database, so asserts see the stored level and date, not the
		// session's copy.
		return DataAdapter.getInstance(main).getCard(c.uId, false);
	}

	@Test
	public void leitnerLevelsAndDueDates() throws Exception {
		// Frage 1 at level 5, Frage 2 at level 3.
		startApp(5, 3);
		// The spans levelA, levelB and levelF come from the same saved selection and give the
		// dates for levels 1, 2 and 6.
		SelectionSettings spans = AppUtils.loadSelection(main, new SelectionSettings());
		// training, one level back on a wrong answer
		LearnController lc = session(false, false, true);
		// answerCard takes the card just answered and whether it was wrong, and returns the next
		// card; null starts the session and null back means it is over.
		Card high = lc.answerCard(null, false);
		assertEquals(5, high.Level);
		// Right on level 5 moves the card to 6, with its date from span levelF.
		Card low = lc.answerCard(high, false);
		assertEquals(6, stored(high).Level);
		assertEquals(AppUtils.nextDate(spans.levelF), stored(high).NextDate);
		// Wrong on level 3 with one level back gives level 2 and the levelB date.
		assertSame(low, lc.answerCard(low, true));   // a wrong card comes again at the end
		assertEquals(2, stored(low).Level);
		assertEquals(AppUtils.nextDate(spans.levelB), stored(low).NextDate);
		assertNull(lc.answerCard(low, false));        // right after wrong: not raised again
		assertEquals(2, stored(low).Level);
		assertEquals(1, stored(low).Uncorrect);

		// training, back to level 1 on a wrong answer
		DataAdapter db = DataAdapter.getInstance(main);
		// The earlier cards now have later dates, so the new level-4 card is the first one this
		// session asks.
		Card c4 = new Card(); c4.LessonId = lesson.uId; c4.Level = 4; c4.updateLicence(); db.insertCard(c4);
		lc = session(false, false, false);
		Card a = lc.answerCard(null, false);
		assertEquals(c4.uId, a.uId);
		// Wrong without one level back drops level 4 to 1, with the levelA date.
		lc.answerCard(a, true);
		assertEquals(1, stored(c4).Level);
		assertEquals(AppUtils.nextDate(spans.levelA), stored(c4).NextDate);

		// an exam leaves levels and dates alone
		Card c3 = new Card(); c3.LessonId = lesson.uId; c3.Level = 3; c3.updateLicence(); db.insertCard(c3);
		long due = stored(c3).NextDate;
		lc = session(false, true, false);
		// Answers every card right until answerCard returns null.
		for (Card c = lc.answerCard(null, false); c != null; c = lc.answerCard(c, false)) { }
		assertEquals(3, stored(c3).Level);
		assertEquals(due, stored(c3).NextDate);

		// learning activates a stock card to level 1; other levels stay
		Card c0 = new Card(); c0.LessonId = lesson.uId; c0.updateLicence(); db.insertCard(c0);
		lc = session(true, false, false);
		for (Card c = lc.answerCard(null, false); c != null; c = lc.answerCard(c, false)) { }
		assertEquals(1, stored(c0).Level);
		assertEquals(AppUtils.nextDate(spans.levelA), stored(c0).NextDate);
		assertEquals(3, stored(c3).Level);
	}

	@Test
	public void cardsComeGroupedByLevel() throws Exception {
		// Nine cards over levels 0, 1, 2, 3 and 6, unsorted.
		startApp(0, 3, 1, 6, 0, 3, 1, 2, 6);
		DataAdapter db = DataAdapter.getInstance(main);
		StringBuilder up = new StringBuilder(), down = new StringBuilder(), due = new StringBuilder();
		// With true the cards come ascending by level, with false descending; getCardsToStudy
		// gives the same descending order here.
		for (Card c : db.getCardsSorted(lesson.uId, 0, false, false, false, (byte) 0, (byte) 0, (byte) 6, 0, false, true)) up.append(c.Level);
		for (Card c : db.getCardsSorted(lesson.uId, 0, false, false, false, (byte) 0, (byte) 0, (byte) 6, 0, false, false)) down.append(c.Level);
		for (Card c : db.getCardsToStudy(lesson.uId, 0, false, false, false, (byte) 0, (byte) 0, (byte) 6, 0, false, false)) due.append(c.Level);
		assertEquals("001123366", up.toString());
		assertEquals("663321100", down.toString());
		assertEquals("663321100", due.toString());
	}

	/**
	 * Joins the text of every shown TextView in the dialog's view tree, each followed by a
	 * separator, so asserts use contains.
	 */
	static String text(android.app.Dialog d) {
		StringBuilder sb = new StringBuilder();
		collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}
	/**
	 * Visits the view tree depth first; hidden TextViews are skipped.
	 */
	static void collect(android.view.View v, StringBuilder sb) {
		if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
	}
}
