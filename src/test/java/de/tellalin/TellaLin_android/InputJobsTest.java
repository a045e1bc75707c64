/*
 * Robolectric tests that drive the input screens the way a user would: demo login, the main
 * screen, the input list, the card editor, its html editor, the administration path and the lesson
 * screen. Each screen comes from the intent that the previous one started: follow or
 * startedForResult takes it from the shadow queue, and Robolectric builds the screen from it.
 * Results travel back by hand through receiveResult, and settle runs the main looper while worker
 * threads post to it. home() sets the db, subject and lesson fields, so card() and every lesson
 * lookup need it first, either directly or through input() and newCardEditor(). Assertions read
 * row texts, dialog messages, views and the database.
 */
package de.tellalin.TellaLin_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.html.RichEditor;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.tellalin_android_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/** Jobs of the input screens, each run from the home screen of a demo user. */
@RunWith(RobolectricTestRunner.class)
public class InputJobsTest {

	/**
	 * Owner of the subjects made in home(); the input list of the demo login shows them, as the
	 * row assertions expect.
	 */
	static final String USER = "demo-653-4ad7-4f6c-87b6-b900fd044eea";
	/**
	 * Set by home(); null before it runs.
	 */
	DataAdapter db;
	Book subject;
	Course lesson;

	@Before
	public void freshApp() throws Exception {
		// Each test starts from a fresh install, so no subject, lesson, card or preference carries
		// over from another test.
		TestSupport.freshInstall();
	}

	// ---- the app's start and its screens

	/** Login screen, "demo" link, home screen; then a subject with one lesson. */
	MemoStep6Main home() throws Exception {
		MemoStep6Login login = Robolectric.buildActivity(MemoStep6Login.class).setup().get();
		// The demo link starts the main screen, and follow builds that screen from the started
		// intent.
		login.findViewById(R.id.textViewDemo).performClick();
		MemoStep6Main main = follow(login, MemoStep6Main.class);
		// The subject and lesson are inserted after the main screen is up, so only screens opened
		// later load them.
		db = DataAdapter.getInstance(main);
		subject = new Book();
		subject.setName("Englisch");
		subject.UserId = USER;
		subject.updateLicence();
		db.insertSubject(subject);
		lesson = new Course();
		lesson.setName("Vokabeln");
		lesson.ParentId = subject.uId;
		lesson.updateLicence();
		db.insertLesson(lesson);
		return main;
	}

	Card card(String question, String answer) throws Exception {
		Card card = new Card();
		card.LessonId = lesson.uId;
		card.Content.Question = question;
		card.Content.Answer = answer;
		// card() cards get level 1 and updateLicence(); the publisher-content tests insert cards
		// without that call.
		card.Level = 1;
		card.updateLicence();
		db.insertCard(card);
		return card;
	}

	MemoStep6SelectInputMT input() throws Exception {
		MemoStep6Main main = home();
		main.findViewById(R.id.input_add).performClick();
		return settle(follow(main, MemoStep6SelectInputMT.class));
	}

	/** Input list, the lesson tapped: the card editor for a new card. */
	MemoStep6Edit newCardEditor() throws Exception {
		MemoStep6SelectInputMT input = input();
		// Group 0, child 0 is "Vokabeln", the only lesson of the only subject.
		clickLesson(input, 0, 0);
		return follow(input, MemoStep6Edit.class);
	}

	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// Takes the next started intent off the queue and checks its class, so a wrong or missing
		// screen fails here; setup() runs the lifecycle up to resumed.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Lets the worker threads post to the main thread. */
	static <T> T settle(T screen) throws Exception {
		// 40 rounds of idle plus 25 ms, about 1 s of real time, give background work the chance to
		// post; the final idle runs what the last sleep let in.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** The next screen started for a result, skipping requests to the system. */
	static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> screen) {
		// Intents are taken off the queue until one names this screen; system requests (no
		// component) and other screens are dropped on the way, and an empty queue fails.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; )
			if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName()))
				return next;
		throw new AssertionError(screen.getSimpleName() + " not started");
	}

	static void assertNoEditor(Activity screen) {
		// Empties the queue of started screens; any card editor among them fails the test.
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; )
			assertFalse(String.valueOf(next.getComponent()).contains("MemoStep6Edit"));
	}

	/** Leaves the screen and comes back to it. */
	static void reopen(Activity screen) {
		// Pause and resume through the instrumentation run the screen's own onPause and onResume,
		// which the tests use to make a screen show changed data.
		android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(screen);
		in.callActivityOnResume(screen);
	}

	static AlertDialog dialog() {
		// The dialog shown last; the tests call this right after the action that opens a dialog.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static void press(AlertDialog d, int which) throws Exception {
		// The click is followed by settle, so work that the button starts on other threads reaches
		// the screen before the next assertion.
		d.getButton(which).performClick();
		settle(d);
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// A down/up pair 50 ms apart, with a 1-pixel move, is dispatched to the view itself
		// instead of calling performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 21, 20, 0));
	}

	/** The rows the list shows, group and child texts joined. */
	static String rows(MemoStep6SelectInputMT input) {
		ExpandableListView list = input.findViewById(R.id.input_expandable_list);
		StringBuilder b = new StringBuilder();
		// Worked example: one subject with one lesson and two cards gives "Englisch (Lernkarten:
		// 2) / Vokabeln (Lernkarten: 2)\n".
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			b.append(texts(list.getExpandableListAdapter().getGroupView(g, true, null, list)));
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
				b.append(" / ").append(texts(list.getExpandableListAdapter().getChildView(g, c, false, null, list)));
			b.append("\n");
		}
		return b.toString();
	}

	static String texts(View row) {
		// A row is either a subject row or a lesson row; the ids found in the view decide which
		// text fields are read.
		return ((TextView) row.findViewById(row.findViewById(R.id.subject_main_text) != null ? R.id.subject_main_text : R.id.lesson_main_text)).getText()
				+ " (" + ((TextView) row.findViewById(row.findViewById(R.id.subject_bottom_text) != null ? R.id.subject_bottom_text : R.id.lesson_bottom_text)).getText() + ")";
	}

	static void addByDialog(MemoStep6SelectInputMT input, int button, String name) throws Exception {
		input.findViewById(button).performClick();
		AlertDialog d = dialog();
		// The dialog's own view is the name field; the name is typed in and the positive button
		// confirms it.
		TextView field = (TextView) shadowOf(d).getView();
		field.setText(name);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	static void clickLesson(MemoStep6SelectInputMT input, int group, int child) {
		ExpandableListView list = input.findViewById(R.id.input_expandable_list);
		// The group is expanded first, so the child has a row in the flat list to click.
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// No view is passed; the click goes to the list's listener by flat position alone.
		list.performItemClick(null, flat, 0);
	}

	static void clickSubject(MemoStep6SelectInputMT input, int group) {
		ExpandableListView list = input.findViewById(R.id.input_expandable_list);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.performItemClick(null, flat, 0);
	}

	// ---- jobs

	@Test
	public void inputListShowsSubjectsLessonsAndCounts() throws Exception {
		MemoStep6Main main = home();
		card("Haus", "house");
		card("Baum", "tree");
		main.findViewById(R.id.input_add).performClick();
		MemoStep6SelectInputMT input = settle(follow(main, MemoStep6SelectInputMT.class));
		assertEquals("Englisch (Lernkarten: 2) / Vokabeln (Lernkarten: 2)\n", rows(input));
	}

	@Test
	public void addSubjectIsListedAndAnExistingNameIsRefused() throws Exception {
		MemoStep6SelectInputMT input = input();
		// "  Latein " is listed as "Latein", so the name is trimmed; adding "Latein" again shows a
		// message, and a blank name adds nothing, which leaves 2 subjects.
		addByDialog(input, R.id.input_add_subject, "  Latein ");
		assertEquals("Englisch (Lernkarten: 0) / Vokabeln (Lernkarten: 0)\nLatein (Lernkarten: 0)\n", rows(input));

		addByDialog(input, R.id.input_add_subject, "Latein");
		assertEquals("Das Fach „Latein“ ist bereits vorhanden.", message(dialog()));
		addByDialog(input, R.id.input_add_subject, "   ");
		assertEquals(2, db.getSubjectsByTitle(USER).size());
	}

	@Test
	public void addLessonToSelectedSubjectAndPublisherSubjectRefusesIt() throws Exception {
		MemoStep6SelectInputMT input = input();
		// The subject is selected first, and new lessons go under it; the lessons are listed by
		// name: Grammatik, Let's talk, Vokabeln.
		clickSubject(input, 0);
		addByDialog(input, R.id.input_add_lesson, "Grammatik");
		assertEquals("Englisch (Lernkarten: 0) / Grammatik (Lernkarten: 0) / Vokabeln (Lernkarten: 0)\n", rows(input));
		addByDialog(input, R.id.input_add_lesson, "Let's talk");
		assertEquals("Englisch (Lernkarten: 0) / Grammatik (Lernkarten: 0) / Let's talk (Lernkarten: 0) / Vokabeln (Lernkarten: 0)\n", rows(input));
		addByDialog(input, R.id.input_add_lesson, "Vokabeln");
		assertEquals("Die Lektion „Vokabeln“ ist in diesem Fach bereits vorhanden.", message(dialog()));

		// The subject is inserted without updateLicence, which makes it a publisher subject; after
		// reopen it is group 1, behind Englisch.
		Book publisher = new Book();
		publisher.setName("Verlag");
		publisher.UserId = USER;
		db.insertSubject(publisher);
		reopen(input);
		settle(input);
		clickSubject(input, 1);
		input.findViewById(R.id.input_add_lesson).performClick();
		// Adding a lesson there is refused with a message, and the subject gets no lesson.
		assertTrue(message(dialog()).startsWith("In einem Fach mit Verlagsinhalte können keine eigenen Lektionen"));
		assertEquals(0, db.getLessonsByParent(publisher.uId).size());
	}

	@Test
	public void deleteLessonAndSubjectAfterConfirming() throws Exception {
		MemoStep6Main main = home();
		card("Haus", "house");
		Course second = new Course();
		second.setName("Zahlen");
		second.ParentId = subject.uId;
		second.updateLicence();
		db.insertLesson(second);
		main.findViewById(R.id.input_add).performClick();
		MemoStep6SelectInputMT input = settle(follow(main, MemoStep6SelectInputMT.class));

		ExpandableListView list = input.findViewById(R.id.input_expandable_list);
		list.expandGroup(0);
		// Selects the lesson row, then sends the context-menu delete with that row's packed
		// position.
		list.setSelectedChild(0, 0, true);
		// the lesson's long-press menu
		longPressDelete(input, ExpandableListView.getPackedPositionForChild(0, 0), R.id.mnudeletelesson);
		assertEquals("Die Lektion 'Vokabeln' wirklich löschen?", message(dialog()));
		// Only after confirming is the lesson gone; its card goes with it, so the subject's count
		// falls to 0.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Englisch (Lernkarten: 0) / Zahlen (Lernkarten: 0)\n", rows(input));

		clickSubject(input, 0);
		// With the subject selected, the options-menu delete offers it, and after confirming the
		// list is empty.
		shadowOf(input).clickMenuItem(R.id.mnudeletesubject);
		assertEquals("Das Fach 'Englisch' wirklich löschen?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", rows(input));
		assertEquals(0, db.countCardsFiltered(lesson.uId, 0, false, false, false, false));
	}

	static void longPressDelete(MemoStep6SelectInputMT input, long packed, int item) {
		ExpandableListView list = input.findViewById(R.id.input_expandable_list);
		// onContextItemSelected reads the row from getMenuInfo, so the menu item is made to return
		// info built from the packed position.
		final android.view.ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null, packed, 0);
		input.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(item) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	@Test
	public void editSubjectScreenAddsRenamesAndDeletes() throws Exception {
		MemoStep6SelectInputMT input = input();
		clickSubject(input, 0);
		shadowOf(input).clickMenuItem(R.id.mnueditsubject);
		ShadowActivity.IntentForResult sent = startedForResult(input, MemoStep6EditSubject.class);
		MemoStep6EditSubject screen = Robolectric.buildActivity(MemoStep6EditSubject.class, sent.intent).setup().get();
		android.widget.Spinner spinner = screen.findViewById(R.id.cboSubjectEdit);
		// The screen opens with the subject that was selected in the input list.
		assertEquals("Englisch", spinner.getSelectedItem());
		TextView add = screen.findViewById(R.id.txtSubjectAdd);
		add.setText("Latein");
		// The key-up after setText stands in for a typed key on the field.
		add.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_N));
		AlertDialog before = dialog();
		screen.findViewById(R.id.cmdSubjectAdd).performClick();
		// No new dialog appears, so the add raised no message, and the new subject is stored as
		// valid.
		assertSame(before, dialog());
		Book latein = db.getSubjectsByTitle(USER).get("Latein");
		assertTrue(db.getSubject(latein.uId).isValid());

		TextView rename = screen.findViewById(R.id.txtSubjectRename);
		rename.setText("Spanisch");
		rename.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_N));
		screen.findViewById(R.id.cmdSubjectRename).performClick();
		// The rename applies to the spinner's selection, still Englisch, which leaves Latein and
		// Spanisch.
		assertEquals("[Latein, Spanisch]", db.getSubjectsByTitle(USER).keySet().toString());

		reopen(screen);
		// After reopen, position 0 is Latein, the first in name order.
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Latein", spinner.getSelectedItem());
		screen.findViewById(R.id.cmdSubjectDelete).performClick();
		assertEquals("[Spanisch]", db.getSubjectsByTitle(USER).keySet().toString());
		// Deleting keeps the screen open for further edits.
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.cmdBack).performClick();
		// Back closes the screen; the cancel result goes to the input list by hand, and the list
		// reloaded on reopen shows Vokabeln under the renamed subject.
		shadowOf(input).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
		reopen(input);
		settle(input);
		assertEquals("Spanisch (Lernkarten: 0) / Vokabeln (Lernkarten: 0)\n", rows(input));
	}

	/** Taps a side of the card, writes html in the html editor and comes back with its Back. */
	static MemoStep6HtmlEditor writeSide(MemoStep6Edit edit, int side, String html) throws Exception {
		// The tap starts the html editor for a result; its answer is handed back to the card
		// editor once the editor's Back has set it.
		tap(edit.findViewById(side));
		ShadowActivity.IntentForResult sent = startedForResult(edit, MemoStep6HtmlEditor.class);
		MemoStep6HtmlEditor editor = Robolectric.buildActivity(MemoStep6HtmlEditor.class, sent.intent).setup().get();
		RichEditor box = editor.findViewById(R.id.html_textbox);
		// Robolectric loads no page, so page-finished is signalled by hand; RichEditor holds back
		// its calls until then.
		shadowOf(box).getWebViewClient().onPageFinished(box, box.getUrl());
		typeInto(box, html);
		editor.onBackPressed();
		shadowOf(edit).receiveResult(sent.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return editor;
	}

	/** What the editor page reports while the user types. */
	static void typeInto(RichEditor box, String html) throws Exception {
		// The page talks to Java through the interface registered as "RichEditorBridge";
		// reflection calls onTextChange as the page would, and idle runs what it posts.
		Object bridge = shadowOf(box).getJavascriptInterface("RichEditorBridge");
		Method m = bridge.getClass().getMethod("onTextChange", String.class);
		m.setAccessible(true);
		m.invoke(bridge, html);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newCardsFromTheInputListTwoInARow() throws Exception {
		MemoStep6SelectInputMT input = input();
		clickLesson(input, 0, 0);
		MemoStep6Edit edit = follow(input, MemoStep6Edit.class);
		RichEditor question = edit.findViewById(R.id.edit_txtQuestion);
		for (int n = 1; n <= 2; n++) {
			writeSide(edit, R.id.edit_txtQuestion, "<b>Frage " + n + "</b>");
			// The typed html comes back into the card editor's side unchanged.
			assertEquals("<b>Frage " + n + "</b>", question.getHtml());
			writeSide(edit, R.id.edit_txtAnswer, "Antwort " + n);
			assertTrue(edit.findViewById(R.id.edit_cmdSave).isEnabled());
			edit.findViewById(R.id.edit_cmdSave).performClick();
			// After each save both sides are empty, ready for the next card in the same editor.
			assertEquals("", question.getHtml());
			assertEquals("", ((RichEditor) edit.findViewById(R.id.edit_txtAnswer)).getHtml());
		}
		// both at level 1
		assertEquals(2, db.countCardsInLesson(lesson.uId, 0, false, false, false, (byte) 0, (byte) 2, (byte) 1, false, false));
		edit.finish();
		// The card editor was started for a result; it is handed back as cancelled, and the list
		// is reloaded to show the two new cards.
		shadowOf(input).receiveResult(startedForResult(input, MemoStep6Edit.class).intent, Activity.RESULT_CANCELED, null);
		reopen(input);
		settle(input);
		assertEquals("Englisch (Lernkarten: 2) / Vokabeln (Lernkarten: 2)\n", rows(input));
	}

	@Test
	public void multipleChoiceCardKeepsItsMarks() throws Exception {
		MemoStep6Edit edit = newCardEditor();
		writeSide(edit, R.id.edit_txtQuestion, "Hauptstadt?");
		// Switches the answer side to multiple choice, with text fields and check boxes.
		edit.findViewById(R.id.edit_cmdMc).performClick();
		((TextView) edit.findViewById(R.id.edit_txtAnswer1)).setText("Berlin");
		((android.widget.CheckBox) edit.findViewById(R.id.edit_chkAnswer1)).setChecked(true);
		edit.findViewById(R.id.edit_txtAnswer1).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_N));
		assertTrue(edit.findViewById(R.id.edit_cmdSave).isEnabled());
		((TextView) edit.findViewById(R.id.edit_txtAnswer2)).setText(" Paris ");
		edit.findViewById(R.id.edit_txtAnswer2).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_S));
		edit.findViewById(R.id.edit_cmdSave).performClick();
		Card saved = db.getCardsForLesson(lesson.uId, 6, 100, false, true).get(0);
		String nl = System.getProperty("line.separator");
		// Worked example: checked "Berlin" is stored as "{*# Berlin #*}" and unchecked " Paris "
		// as "{*> Paris <*}", trimmed, each followed by the line separator.
		assertEquals("{*# Berlin #*}" + nl + "{*> Paris <*}" + nl, saved.Content.Answer);

		// Opening the card again reads the marks back into the fields and check boxes.
		MemoStep6Edit again = editFromAdministration(saved);
		assertEquals("Hauptstadt?", ((RichEditor) again.findViewById(R.id.edit_txtQuestion)).getHtml());
		assertEquals(View.VISIBLE, again.findViewById(R.id.edit_layout_mc).getVisibility());
		assertEquals("Berlin", ((TextView) again.findViewById(R.id.edit_txtAnswer1)).getText().toString());
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.edit_chkAnswer1)).isChecked());
		assertEquals("Paris", ((TextView) again.findViewById(R.id.edit_txtAnswer2)).getText().toString());
		assertFalse(((android.widget.CheckBox) again.findViewById(R.id.edit_chkAnswer2)).isChecked());
	}

	/** Home, drawer row "Administration", the lesson, its first card, the lesson screen's edit action. */
	MemoStep6Edit editFromAdministration(Card card) throws Exception {
		MemoStep6Lesson screen = lessonFromAdministration();
		screen.findViewById(R.id.lesson_edit_card).performClick();
		ShadowActivity.IntentForResult toEdit = startedForResult(screen, MemoStep6Edit.class);
		return settle(Robolectric.buildActivity(MemoStep6Edit.class, toEdit.intent).setup().get());
	}

	MemoStep6Lesson lessonFromAdministration() throws Exception {
		MemoStep6Main main = Robolectric.buildActivity(MemoStep6Main.class).setup().get();
		android.widget.ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer row 4 opens the administration screen.
		drawer.performItemClick(null, 4, 0);
		MemoStep6SelectLessonAdministration admin = settle(follow(main, MemoStep6SelectLessonAdministration.class));
		ExpandableListView lessons = admin.findViewById(R.id.admin_expandable_list);
		lessons.expandGroup(0);
		lessons.performItemClick(null, lessons.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		settle(admin);
		android.widget.ListView cards = admin.findViewById(R.id.listview_card);
		// The first card of the lesson opens the lesson screen for a result.
		cards.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult toLesson = startedForResult(admin, MemoStep6Lesson.class);
		MemoStep6Lesson screen = Robolectric.buildActivity(MemoStep6Lesson.class, toLesson.intent).setup().get();
		// Both sides on the lesson screen are RichEditors, and both need the page-finished signal
		// before they take content.
		for (int id : new int[] { R.id.lesson_txtQuestion, R.id.lesson_txtSolution }) {
			RichEditor box = screen.findViewById(id);
			shadowOf(box).getWebViewClient().onPageFinished(box, box.getUrl());
		}
		return settle(screen);
	}

	@Test
	public void editCardFromTheLessonScreenSavesIt() throws Exception {
		home();
		Card card = card("Haus", "house");
		MemoStep6Edit edit = editFromAdministration(card);
		assertEquals("Haus", ((RichEditor) edit.findViewById(R.id.edit_txtQuestion)).getHtml());
		assertEquals("house", ((RichEditor) edit.findViewById(R.id.edit_txtAnswer)).getHtml());
		writeSide(edit, R.id.edit_txtAnswer, "the house");
		edit.findViewById(R.id.edit_cmdSave).performClick();
		assertTrue(edit.isFinishing());
		// The default is true, so the assertion passes only when the extra is present and false.
		assertFalse(shadowOf(edit).getResultIntent().getBooleanExtra("deleted", true));
		assertEquals("the house", db.getCard(card.uId, false).Content.Answer);
	}

	@Test
	public void publisherCardIsNotEditable() throws Exception {
		home();
		Card card = new Card();
		card.LessonId = lesson.uId;
		card.Content.Question = "Verlagskarte";
		db.insertCard(card);
		MemoStep6Lesson screen = lessonFromAdministration();
		screen.findViewById(R.id.lesson_edit_card).performClick();
		// A card inserted without updateLicence is publisher content: the edit action shows a
		// message and no card editor starts.
		assertEquals(screen.getString(R.string.lesson_publisher_content_not_editable), message(dialog()));
		assertNoEditor(screen);
	}

	@Test
	public void deleteCardFromTheEditorOpenedFromAdministration() throws Exception {
		home();
		Card card = card("Haus", "house");
		MemoStep6Edit edit = editFromAdministration(card);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_cmdDeleteCard).getVisibility());
		edit.findViewById(R.id.edit_cmdDeleteCard).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		// The default is false, so the extra must be present and true; the card is then gone from
		// the lesson.
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("deleted", false));
		assertEquals(0, db.countCardsFiltered(lesson.uId, 0, false, false, false, false));
	}

	/** Input list, a lesson tapped, the question tapped: the HTML editor that the card editor starts. */
	MemoStep6HtmlEditor questionEditor() throws Exception {
		MemoStep6Edit edit = newCardEditor();
		tap(edit.findViewById(R.id.edit_txtQuestion));
		MemoStep6HtmlEditor editor = Robolectric.buildActivity(MemoStep6HtmlEditor.class,
				startedForResult(edit, MemoStep6HtmlEditor.class).intent).setup().get();
		return editor;
	}

	@Test
	public void htmlEditorSpinnersFormatAndToolbarAsksUnpaidUserForPremium() throws Exception {
		MemoStep6HtmlEditor editor = questionEditor();
		RichEditor box = editor.findViewById(R.id.html_textbox);
		shadowOf(box).getWebViewClient().onPageFinished(box, box.getUrl());
		shadowOf(Looper.getMainLooper()).idle();
		// Once the page has loaded, the editor sets font size 4; colour position 3 then sends
		// #FF0000.
		assertEquals("RE.exec(\"fontSize\", \"4\");", shadowOf(box).getLastEvaluatedJavascript());
		android.widget.Spinner colors = editor.findViewById(R.id.coloredSpinner);
		colors.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("RE.exec(\"foreColor\", \"#FF0000\");", shadowOf(box).getLastEvaluatedJavascript());

		editor.findViewById(R.id.action_bold).performClick();
		assertEquals("Premium-Version erforderlich", shadowOf(dialog()).getTitle().toString());
		// For an unpaid user, bold opens the premium dialog and sends nothing, so the last script
		// is still the colour.
		assertEquals("RE.exec(\"foreColor\", \"#FF0000\");", shadowOf(box).getLastEvaluatedJavascript());
	}

	@Test
	public void htmlEditorFollowsTheFormatAtTheCursor() throws Exception {
		MemoStep6HtmlEditor editor = questionEditor();
		RichEditor box = editor.findViewById(R.id.html_textbox);
		Object bridge = shadowOf(box).getJavascriptInterface("RichEditorBridge");
		Method m = bridge.getClass().getMethod("onDecorationChange", String.class);
		m.setAccessible(true);
		// The page reports the format at the cursor; size 6 and blue select the matching spinner
		// entries.
		m.invoke(bridge, "BOLD;FS=6;FC=RGB(0, 0, 255)");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6", ((android.widget.Spinner) editor.findViewById(R.id.fontSizeSpinner)).getSelectedItem());
		assertEquals(android.graphics.Color.BLUE, ((de.tellalin.TellaLin_android.spinner.ColorOption) ((android.widget.Spinner) editor.findViewById(R.id.coloredSpinner)).getSelectedItem()).getColor());
		// a colour that the list does not hold and a size out of range leave the spinners as they are
		m.invoke(bridge, "FS=9;FC=RGB(1, 2, 3)");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6", ((android.widget.Spinner) editor.findViewById(R.id.fontSizeSpinner)).getSelectedItem());
		// Size 9 and RGB(1, 2, 3) match no entry, so the spinners stay on "6" and position 2, the
		// position blue holds.
		assertEquals(2, ((android.widget.Spinner) editor.findViewById(R.id.coloredSpinner)).getSelectedItemPosition());
	}

	static java.io.File file(Activity screen, String name, String text) throws Exception {
		java.io.File f = new java.io.File(screen.getCacheDir(), name);
		java.nio.file.Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static java.io.File[] media(Activity screen) {
		java.io.File[] files = new java.io.File(GlobalData.getMediaPath(screen)).listFiles();
		// listFiles gives null when the media folder does not exist, and that reads as no files.
		return files == null ? new java.io.File[0] : files;
	}

	/** The side's picture button, the app's own explorer and the system's picker that it opens. */
	static void pictureThroughTheExplorer(MemoStep6Edit edit, int button, String name) throws Exception {
		edit.findViewById(button).performClick();
		ShadowActivity.IntentForResult toExplorer = startedForResult(edit, MemoStep6FileBrowser.class);
		// The explorer is asked for these picture extensions.
		assertEquals(".png,.jpg,.gif,.bmp,.gif", toExplorer.intent.getStringExtra("file_extension"));
		MemoStep6FileBrowser explorer = Robolectric.buildActivity(MemoStep6FileBrowser.class, toExplorer.intent).setup().get();
		// The explorer starts the system picker as soon as it is set up; its answer goes to the
		// explorer, and the explorer's result goes on to the card editor.
		ShadowActivity.IntentForResult toSystem = shadowOf(explorer).getNextStartedActivityForResult();
		java.io.File picture = file(edit, name, "PNG-Daten " + name);
		shadowOf(explorer).receiveResult(toSystem.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
		shadowOf(edit).receiveResult(toExplorer.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		settle(edit);
	}

	@Test
	public void pictureFromTheOwnExplorerIsCopiedShownAndRemoved() throws Exception {
		MemoStep6Main main = home();
		de.tellalin.TellaLin_android.settings.MemoStep6Settings2.getPreferences(main).edit().putBoolean("internal_explorer", true).commit();
		main.findViewById(R.id.input_add).performClick();
		MemoStep6SelectInputMT input = settle(follow(main, MemoStep6SelectInputMT.class));
		clickLesson(input, 0, 0);
		MemoStep6Edit edit = follow(input, MemoStep6Edit.class);
		pictureThroughTheExplorer(edit, R.id.edit_question_showpicture, "haus.png");
		assertEquals(1, media(edit).length);
		java.io.File copied = media(edit)[0];
		// The copy gets a name of 32 hex digits with the source extension, not the source name,
		// and the same bytes.
		assertTrue(copied.getName().matches("[0-9a-f]{32}\\.png"));
		assertEquals("PNG-Daten haus.png", new String(java.nio.file.Files.readAllBytes(copied.toPath())));

		android.widget.ImageView icon = edit.findViewById(R.id.edit_question_showpicture);
		icon.performClick();
		AlertDialog options = dialog();
		// Tapping the icon of a side with a picture shows an options dialog with a preview; its
		// positive button opens the image screen with the copied file's path.
		assertNotNull(((android.widget.ImageView) shadowOf(options).getView().findViewById(R.id.imv_picture)).getDrawable());
		press(options, DialogInterface.BUTTON_POSITIVE);
		Intent shown = startedForResult(edit, MemoStep6Image.class).intent;
		assertEquals(copied.getAbsolutePath(), shown.getStringExtra("filePath"));

		// a card of two pictures alone keeps both in its stored row, and the lesson shows it with its picture
		pictureThroughTheExplorer(edit, R.id.edit_answer_showpicture, "dach.png");
		assertTrue(edit.findViewById(R.id.edit_cmdSave).isEnabled());
		edit.findViewById(R.id.edit_cmdSave).performClick();
		Card saved = db.getCardsForLesson(lesson.uId, 6, 100, false, true).get(0);
		// The stored question refers to the picture by its copied file name.
		assertEquals(copied.getName(), saved.Content.PictureIdQ);
		assertTrue(new java.io.File(GlobalData.getMediaPath(edit), saved.Content.PictureIdA).isFile());
		assertEquals(View.VISIBLE, lessonFromAdministration().findViewById(R.id.lesson_layout_question_mi).getVisibility());

		edit = editFromAdministration(saved);
		writeSide(edit, R.id.edit_txtQuestion, "Haus");
		icon = edit.findViewById(R.id.edit_question_showpicture);
		icon.performClick();
		// The negative option asks before deleting; confirming resets the icon to image_add, and
		// the save clears only the question's picture.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(edit.getString(R.string.edit_msg_image_delete_title), shadowOf(dialog()).getTitle().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.drawable.image_add, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(edit.findViewById(R.id.edit_cmdSave).isEnabled());
		edit.findViewById(R.id.edit_cmdSave).performClick();
		assertEquals("", db.getCard(saved.uId, false).Content.PictureIdQ);
		assertEquals(saved.Content.PictureIdA, db.getCard(saved.uId, false).Content.PictureIdA);
	}

	@Test
	public void cameraPictureIsStoredWhole() throws Exception {
		MemoStep6Edit edit = newCardEditor();
		// With the camera feature and permission in place, the dialog's negative button starts the
		// capture intent.
		shadowOf(edit.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
		shadowOf(edit.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		edit.findViewById(R.id.edit_question_showpicture).performClick();
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		android.net.Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// the camera writes through the provider; the descriptor is left open (closing needs java.io opened to reflection)
		new java.io.FileOutputStream(edit.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor()).write("JPEG-Daten".getBytes());
		// The result carries no data; the picture is taken from the output that the camera wrote,
		// and the copy holds all of its bytes.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		settle(edit);
		assertEquals(1, media(edit).length);
		assertEquals("JPEG-Daten", new String(java.nio.file.Files.readAllBytes(media(edit)[0].toPath())));
	}

	@Test
	public void audioFromTheSystemPickerIsCopiedAndPlayed() throws Exception {
		final java.util.List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.ArrayList<>();
		// Every source reports 1000 ms of duration with no preparation delay, and each new
		// player's shadow is collected, so the last one is the player started by the play button.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MemoStep6Edit edit = newCardEditor();
		View play = edit.findViewById(R.id.edit_question_playaudio);
		// The play button stays hidden while the side has no sound.
		assertNotEquals(View.VISIBLE, play.getVisibility());
		tap(edit.findViewById(R.id.edit_txtQuestion));
		ShadowActivity.IntentForResult sent = startedForResult(edit, MemoStep6HtmlEditor.class);
		MemoStep6HtmlEditor editor = Robolectric.buildActivity(MemoStep6HtmlEditor.class, sent.intent).setup().get();
		// the audio action is for premium users: the test begins behind that check, at the picker's answer
		java.io.File sound = file(edit, "klang.mp3", "MP3-Daten");
		// Request code 6 delivers the picker's answer with the sound file.
		editor.handleActivityResult(6, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(sound)));
		editor.onBackPressed();
		shadowOf(edit).receiveResult(sent.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		settle(edit);
		assertEquals(1, media(edit).length);
		assertTrue(media(edit)[0].getName().matches("[0-9a-f]{32}\\.mp3"));
		// Once the sound is copied under a 32-hex-digit name, the question side shows its play
		// button.
		assertEquals(View.VISIBLE, play.getVisibility());

		play.performClick();
		org.robolectric.shadows.ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, player.getState());
		// The player plays the copied file, not the picked one.
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(edit, android.net.Uri.fromFile(media(edit)[0])), player.getDataSource());
	}

	// ---- rules and error paths of these jobs

	@Test
	public void namesAreCutTo32CharactersAndABlankLessonNameAddsNothing() throws Exception {
		MemoStep6SelectInputMT input = input();
		addByDialog(input, R.id.input_add_subject, "Eine sehr lange Bezeichnung für ein Fach");
		// Worked example: the first 32 characters are "Eine sehr lange Bezeichnung für " with a
		// trailing space, and the stored name is that cut with the space trimmed.
		assertTrue(db.getSubjectsByTitle(USER).containsKey("Eine sehr lange Bezeichnung für"));
		clickSubject(input, 0);
		addByDialog(input, R.id.input_add_lesson, " ");
		// A blank lesson name adds no lesson, so the subject keeps its one.
		assertEquals(1, db.getLessonsByParent(subject.uId).size());
	}

	@Test
	public void lessonWithPublisherCardsTakesNoOwnCards() throws Exception {
		MemoStep6Main main = home();
		Card card = new Card();
		card.LessonId = lesson.uId;
		card.Content.Question = "Verlagskarte";
		db.insertCard(card);
		main.findViewById(R.id.input_add).performClick();
		MemoStep6SelectInputMT input = settle(follow(main, MemoStep6SelectInputMT.class));
		clickLesson(input, 0, 0);
		// A lesson holding publisher content takes no new cards: a message shows and no editor
		// starts.
		assertTrue(message(dialog()).startsWith("In eine Lektion mit Verlagsinhalte können keine eigenen Lernkarten"));
		assertNoEditor(input);
	}

	@Test
	public void saveNeedsBothSidesAndBackRemindsOnce() throws Exception {
		MemoStep6Edit edit = newCardEditor();
		writeSide(edit, R.id.edit_txtQuestion, "Frage");
		// Save stays off while the answer is empty; the first Back only reminds, the second
		// leaves, and nothing is stored.
		assertFalse(edit.findViewById(R.id.edit_cmdSave).isEnabled());
		edit.onBackPressed();
		assertFalse(edit.isFinishing());
		assertTrue(message(dialog()).startsWith("Vergessen Sie nicht"));
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		assertEquals(0, db.countCardsFiltered(lesson.uId, 0, false, false, false, false));
	}

	@Test
	public void oldMultipleChoiceFormatIsReadBack() throws Exception {
		home();
		Card card = card("Farbe?", "{# rot #}\n{> blau <}\n{# gelb #}");
		MemoStep6Edit edit = editFromAdministration(card);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_layout_mc).getVisibility());
		String read = "";
		int[] texts = { R.id.edit_txtAnswer1, R.id.edit_txtAnswer2, R.id.edit_txtAnswer3 };
		int[] checks = { R.id.edit_chkAnswer1, R.id.edit_chkAnswer2, R.id.edit_chkAnswer3 };
		for (int n = 0; n < 3; n++)
			read += ((TextView) edit.findViewById(texts[n])).getText() + "=" + ((android.widget.CheckBox) edit.findViewById(checks[n])).isChecked() + " ";
		// In the older format, "{# #}" marks a checked answer and "{> <}" an unchecked one, read
		// into the three rows in order.
		assertEquals("rot=true blau=false gelb=true ", read);
	}

	@Test
	public void picturesInTheHtmlAreStoredWithoutTheDevicePath() throws Exception {
		MemoStep6Edit edit = newCardEditor();
		String folder = GlobalData.getMediaPath(edit) + "/";
		writeSide(edit, R.id.edit_txtQuestion, "Was ist das? <img src=\"" + folder + "bild.jpg\" alt=\"[Bild]\">");
		writeSide(edit, R.id.edit_txtAnswer, "Ein Haus");
		edit.findViewById(R.id.edit_cmdSave).performClick();
		Card saved = db.getCardsForLesson(lesson.uId, 6, 100, false, true).get(0);
		// The device's media folder in the html is replaced by the placeholder, and the picture id
		// is taken from the img source.
		assertEquals("Was ist das? <img src=\"###_MEDIA_FOLDER_###bild.jpg\" alt=\"[Bild]\">", saved.Content.Question);
		assertEquals("bild.jpg", saved.Content.PictureIdQ);
		MemoStep6Edit again = editFromAdministration(saved);
		// On reading back, the placeholder turns into this device's media folder again.
		assertTrue(((RichEditor) again.findViewById(R.id.edit_txtQuestion)).getHtml().contains("src=\"" + folder + "bild.jpg\""));
	}

	@Test
	public void unpaidUserAddsNoCardBeyond1500() throws Exception {
		MemoStep6Main main = home();
		java.util.ArrayList<Card> many = new java.util.ArrayList<>();
		// 1501 cards are inserted straight into the database, one more than the 1500 the save
		// allows an unpaid user.
		for (int n = 0; n < 1501; n++) {
			Card card = new Card();
			card.LessonId = lesson.uId;
			card.Content.Question = "F" + n;
			card.updateLicence();
			many.add(card);
		}
		db.insertCards(many, new java.util.ArrayList<String>(), false);
		main.findViewById(R.id.input_add).performClick();
		MemoStep6SelectInputMT input = settle(follow(main, MemoStep6SelectInputMT.class));
		clickLesson(input, 0, 0);
		MemoStep6Edit edit = follow(input, MemoStep6Edit.class);
		writeSide(edit, R.id.edit_txtQuestion, "Frage");
		writeSide(edit, R.id.edit_txtAnswer, "Antwort");
		edit.findViewById(R.id.edit_cmdSave).performClick();
		assertEquals(edit.getString(R.string.edit_msg_add_no_further_cards_in_freeversion), message(dialog()));
		// The save is refused with the free-version message, and the count stays 1501.
		assertEquals(1501, db.countCardsFiltered(lesson.uId, 0, false, false, false, false));
	}

	@Test
	public void richEditorRunsEarlyCallsOnceThePageHasLoaded() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		RichEditor box = new RichEditor(screen);
		final int[] loads = { 0 };
		box.setOnInitialLoadListener(ready -> loads[0]++);
		// A null html reads back as "".
		box.setHtml(null);
		assertEquals("", box.getHtml());
		box.setBold();
		// Calls made before the page has loaded run no script yet.
		assertNull(shadowOf(box).getLastEvaluatedJavascript());
		shadowOf(box).getWebViewClient().onPageFinished(box, box.getUrl());
		shadowOf(box).getWebViewClient().onPageFinished(box, box.getUrl());
		// Two page-finished signals run the held-back bold only once and call the load listener
		// once.
		assertEquals("RE.exec(\"bold\", null);", shadowOf(box).getLastEvaluatedJavascript());
		assertEquals(1, loads[0]);
		typeInto(box, "<p>neu</p>");
		// getText gives the typed html without its tags.
		assertEquals("neu", box.getText());
	}
}
