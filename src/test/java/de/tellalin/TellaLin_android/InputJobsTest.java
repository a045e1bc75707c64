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

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Jobs of the input screens, each run from the home screen of a demo user. */
@RunWith(RobolectricTestRunner.class)
public class InputJobsTest {

	static final String USER = "demo-653-4ad7-4f6c-87b6-b900fd044eea";
	DataAdapter db;
	Book subject;
	Course lesson;

	@Before
	public void freshApp() throws Exception {
		// the app's singletons outlive a test inside one sandbox
		for (String c : new String[] { "data.DataAdapter", "util.AppPrefs", "session.LoginRepository",
				"data.LocalDatabase", "cloud.DemoMigrator" }) {
			Field f = Class.forName("de.tellalin.TellaLin_android." + c).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		for (String name : new String[] { "osIdCache", "userIdCache" }) {
			Field f = GlobalData.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, "");
		}
	}

	// ---- the app's start and its screens

	/** Login screen, "demo" link, home screen; then a subject with one lesson. */
	MemoStep6Main home() throws Exception {
		MemoStep6Login login = Robolectric.buildActivity(MemoStep6Login.class).setup().get();
		login.findViewById(R.id.textViewDemo).performClick();
		MemoStep6Main main = follow(login, MemoStep6Main.class);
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

	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Lets the worker threads post to the main thread. */
	static <T> T settle(T screen) throws Exception {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Leaves the screen and comes back to it. */
	static void reopen(Activity screen) {
		android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(screen);
		in.callActivityOnResume(screen);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static void press(AlertDialog d, int which) throws Exception {
		d.getButton(which).performClick();
		settle(d);
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 21, 20, 0));
	}

	/** The rows the list shows, group and child texts joined. */
	static String rows(MemoStep6SelectInputMT input) {
		ExpandableListView list = input.findViewById(R.id.input_expandable_list);
		StringBuilder b = new StringBuilder();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			b.append(texts(list.getExpandableListAdapter().getGroupView(g, true, null, list)));
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
				b.append(" / ").append(texts(list.getExpandableListAdapter().getChildView(g, c, false, null, list)));
			b.append("\n");
		}
		return b.toString();
	}

	static String texts(View row) {
		return ((TextView) row.findViewById(row.findViewById(R.id.subject_main_text) != null ? R.id.subject_main_text : R.id.lesson_main_text)).getText()
				+ " (" + ((TextView) row.findViewById(row.findViewById(R.id.subject_bottom_text) != null ? R.id.subject_bottom_text : R.id.lesson_bottom_text)).getText() + ")";
	}

	static void addByDialog(MemoStep6SelectInputMT input, int button, String name) throws Exception {
		input.findViewById(button).performClick();
		AlertDialog d = dialog();
		TextView field = (TextView) shadowOf(d).getView();
		field.setText(name);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	static void clickLesson(MemoStep6SelectInputMT input, int group, int child) {
		ExpandableListView list = input.findViewById(R.id.input_expandable_list);
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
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
		clickSubject(input, 0);
		addByDialog(input, R.id.input_add_lesson, "Grammatik");
		assertEquals("Englisch (Lernkarten: 0) / Grammatik (Lernkarten: 0) / Vokabeln (Lernkarten: 0)\n", rows(input));
		addByDialog(input, R.id.input_add_lesson, "Vokabeln");
		assertEquals("Die Lektion „Vokabeln“ ist in diesem Fach bereits vorhanden.", message(dialog()));

		Book publisher = new Book();
		publisher.setName("Verlag");
		publisher.UserId = USER;
		db.insertSubject(publisher);
		reopen(input);
		settle(input);
		clickSubject(input, 1);
		input.findViewById(R.id.input_add_lesson).performClick();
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
		list.setSelectedChild(0, 0, true);
		// the lesson's long-press menu
		longPressDelete(input, ExpandableListView.getPackedPositionForChild(0, 0), R.id.mnudeletelesson);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Englisch (Lernkarten: 0) / Zahlen (Lernkarten: 0)\n", rows(input));

		clickSubject(input, 0);
		shadowOf(input).clickMenuItem(R.id.mnudeletesubject);
		assertEquals("Das Fach 'Englisch' wirklich löschen?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", rows(input));
		assertEquals(0, db.countCardsFiltered(lesson.uId, 0, false, false, false, false));
	}

	static void longPressDelete(MemoStep6SelectInputMT input, long packed, int item) {
		ExpandableListView list = input.findViewById(R.id.input_expandable_list);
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
		MemoStep6Main main = home();
		MemoStep6EditSubject screen = Robolectric.buildActivity(MemoStep6EditSubject.class,
				new Intent(main, MemoStep6EditSubject.class)).setup().get();
		TextView add = screen.findViewById(R.id.txtSubjectAdd);
		add.setText("Latein");
		add.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_N));
		screen.findViewById(R.id.cmdSubjectAdd).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(db.getSubjectsByTitle(USER).get("Latein").isValid());

		TextView rename = screen.findViewById(R.id.txtSubjectRename);
		rename.setText("Spanisch");
		rename.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_N));
		screen.findViewById(R.id.cmdSubjectRename).performClick();
		assertEquals("[Latein, Spanisch]", db.getSubjectsByTitle(USER).keySet().toString());

		android.widget.Spinner spinner = screen.findViewById(R.id.cboSubjectEdit);
		reopen(screen);
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Latein", spinner.getSelectedItem());
		screen.findViewById(R.id.cmdSubjectDelete).performClick();
		assertEquals("[Spanisch]", db.getSubjectsByTitle(USER).keySet().toString());
		assertFalse(screen.isFinishing());
	}
}
