/*
 * Drives the statistics screens end to end under Robolectric in the German configuration: a login
 * is saved, Main is set up, the database is filled, and a drawer click yields the intent that
 * opens MemoStep6Statistic2. Loading finishes later, so await idles the main looper until chart
 * data and table text appear; bars and text then read chart entries by x position and table cells
 * by id name. fillDatabase records session start times in fields that the weeks and months test
 * turns into expected bars with bucket. Each test starts from a fresh install with server_url set
 * and logs out afterwards.
 */
package de.tellalin.TellaLin_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.material.tabs.TabLayout;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.session.AuthSession;
import de.tellalin.TellaLin_android.session.LoginRepository;
import de.tellalin.TellaLin_android.shop.MemoStep6Shop;
import de.tellalin.tellalin_android_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Statistics, started as the app starts it: a stored session, MemoStep6Main, drawer row 2.
 * The user's database holds cards at levels 0-6 and learning sessions written through DataAdapter:
 * one training session (TestType 1) on each of the last 7 days (d days ago: d+1 minutes, d+1 cards,
 * d+1 right, d wrong), a tutorial (4) today, an exam (2) two days ago, a training two weeks before
 * this week, an exam (5) three months ago and another user's session today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class StatisticsJobsTest {

	/**
	 * Owner of every card and session but one; the other user's 100-card session appears in no
	 * expected value, so the tests check that the statistics keep to this user.
	 */
	private static final String UID = "u1234567-89ab-cdef-0123-456789abcdef";
	/**
	 * Start, in seconds, of the daily training d days ago at index d; set by fillDatabase and read
	 * by the weeks and months test.
	 */
	private final long[] sessionStarts = new long[7];
	/**
	 * One hour past the Monday two weeks before this week's Monday, in seconds.
	 */
	private long twoWeeksBack;
	private long threeMonthsBack;

	@Before
	public void pointAtThisMachine() throws Exception {
		TestSupport.freshInstall();
		// Each test gets a clean install, with this property set before any screen starts.
		System.setProperty("server_url", "http://127.0.0.1:9/");
	}

	@After
	public void reset() {
		System.clearProperty("server_url");
		Context app = RuntimeEnvironment.getApplication();
		// Drops the saved login so it does not carry into the next test.
		LoginRepository.getInstance(app).logout(app);
	}

	/** Levels 0..6 hold 2, 1, 3, 0, 1, 0, 1 cards; due: 2 today or overdue, 1 tomorrow, 1 in 2 days, 1 in 7 days. */
	private void fillDatabase(DataAdapter db) throws Exception {
		long today = dayStart(0);
		Book subject = new Book();
		subject.UserId = UID;
		subject.setName("Englisch");
		db.insertSubject(subject);
		Course lesson = new Course();
		lesson.ParentId = subject.uId;
		lesson.setName("Lektion 1");
		db.insertLesson(lesson);
		// Levels and due times pair up by index; due times are seconds from today's midnight at
		// 86400 per day, and the extra 100 seconds puts a card just past the start of its day.
		int[] levels = {0, 0, 1, 2, 2, 2, 4, 6};
		long[] due = {today, today, today - 86400, today + 3600, today + 2 * 86400 + 100, today + 9 * 86400,
				today + 7 * 86400 + 100, today + 86400 + 100};
		ArrayList<Card> cards = new ArrayList<>();
		for (int i = 0; i < levels.length; i++) {
			Card card = new Card();
			card.LessonId = lesson.uId;
			card.ContentId = card.Content.ContId;
			card.Content.Question = "Frage " + i;
			card.Level = (byte) levels[i];
			card.NextDate = due[i];
			cards.add(card);
		}
		db.insertCards(cards, new ArrayList<String>(), false);

		for (int d = 0; d < 7; d++) {
			// An hour past midnight keeps each session well inside its day.
			sessionStarts[d] = dayStart(d) + 3600;
			db.insertStatistic(session(UID, sessionStarts[d], 1, 60 * (d + 1), d + 1, d + 1, d));
		}
		db.insertStatistic(session(UID, dayStart(0) + 7200, 4, 600, 3, 0, 0));
		db.insertStatistic(session(UID, dayStart(2) + 7200, 2, 90, 6, 5, 1));
		Calendar monday = Calendar.getInstance();
		monday.setTimeInMillis(dayStart(0) * 1000);
		// set(DAY_OF_WEEK, MONDAY) stays within the calendar's current week; with weeks starting
		// on Monday, as in the German configuration, that is this week's Monday, and 14 days back
		// lands in week bar 4 of 7.
		monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		monday.add(Calendar.DAY_OF_YEAR, -14);
		twoWeeksBack = monday.getTimeInMillis() / 1000 + 3600;
		db.insertStatistic(session(UID, twoWeeksBack, 1, 300, 20, 20, 0));
		// getMonthStart(-3) starts the month three calendar months back, which is month bar 8 of
		// 12 (12 - 1 - 3).
		threeMonthsBack = GlobalData.getMonthStart(-3).getTime() / 1000 + 3600;
		db.insertStatistic(session(UID, threeMonthsBack, 5, 60, 1, 0, 1));
		db.insertStatistic(session("someone-else", dayStart(0) + 3600, 1, 600, 100, 100, 0));
	}

	private static LearnSession session(String user, long start, int type, int seconds, int cards, int right, int wrong) {
		LearnSession s = new LearnSession();
		s.UserId = user;
		s.StartTime = start;
		s.EndTime = start + seconds;
		s.LearnDuration = seconds;
		s.TestType = type;
		s.NumOfCardsLearned = cards;
		s.NumOfKnownCards = right;
		s.NumOfWrongCards = wrong;
		return s;
	}

	/** Start of the day d days ago, in seconds. */
	private static long dayStart(int d) {
		// Time fields are cleared before stepping back, so the result is midnight; add on
		// DAY_OF_YEAR also crosses into the previous year.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, -d);
		return c.getTimeInMillis() / 1000;
	}

	/** Stores the session as the app's saveLogin does, starts Main, fills the database and clicks drawer row 2. */
	private Intent statisticsIntentFromMain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A session in the shape that saveLogin stores; saveLogin must succeed or the test stops
		// here.
		AuthSession login = new AuthSession();
		login.secondKey = "0123456789abcdef";
		login.initVector = "fedcba9876543210";
		login.installKey = "00112233445566778899aabbccddeeff";
		login.timestamp = System.currentTimeMillis() / 1000;
		assertTrue(LoginRepository.getInstance(app).saveLogin(app, login, UID, "anna@example.com"));
		MemoStep6Main main = Robolectric.buildActivity(MemoStep6Main.class).setup().get();
		// The database is filled through Main's DataAdapter after Main is set up and before the
		// statistics screen opens and reads it.
		fillDatabase(DataAdapter.getInstance(main));
		ListView drawer = main.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, 3, 3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Skips started intents that name no component until the one for the statistics screen; if
		// none comes, intent ends null and the test fails.
		while (intent != null && intent.getComponent() == null)
			intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MemoStep6Statistic2.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private MemoStep6Statistic2 openStatistics() throws Exception {
		MemoStep6Statistic2 screen = Robolectric.buildActivity(MemoStep6Statistic2.class, statisticsIntentFromMain())
				.setup().get();
		BarChart levelChart = screen.findViewById(R.id.bcLevel);
		TextView tutDate = screen.findViewById(de.tellalin.tellalin_android.R.id.stat_tut_date1);
		// Both the level chart and the result table fill in later, so the test waits for each
		// before reading.
		await(() -> levelChart.getData() != null && tutDate.getText().length() > 0);
		return screen;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of a 10 ms sleep and one idle of the main looper, about five seconds or
		// more; the final check then fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int[] bars(Activity screen, int chartId, int set) {
		BarData data = ((BarChart) screen.findViewById(chartId)).getData();
		List<BarEntry> entries = data.getDataSets().get(set).getEntries();
		int[] values = new int[entries.size()];
		// Each entry lands at its x value, so the array follows bar order whatever the list order;
		// y is cut to an int.
		for (BarEntry e : entries)
			values[(int) e.getX()] = (int) e.getY();
		return values;
	}

	private static String text(Activity screen, String id) {
		// The id is looked up by name at run time, so table cells named by a prefix and a column
		// number can be read.
		int resId = screen.getResources().getIdentifier(id, "id", screen.getPackageName());
		return ((TextView) screen.findViewById(resId)).getText().toString();
	}

	/** Bucket of a session start among n periods ending with the current one, counted in whole weeks or months. */
	private static int bucket(long start, int n, boolean months) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(start * 1000);
		// The month distance counts each year as 12 months; 3 months back with n = 12 gives 12 - 1
		// - 3 = 8.
		if (months)
			return n - 1 - ((now.get(Calendar.YEAR) - then.get(Calendar.YEAR)) * 12
					+ now.get(Calendar.MONTH) - then.get(Calendar.MONTH));
		// Both times move to Monday noon of their week, so the difference is a whole number of
		// weeks and rounding absorbs a daylight-saving hour; two weeks back with n = 7 gives 7 - 1
		// - 2 = 4.
		for (Calendar c : Arrays.asList(now, then)) {
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			c.set(Calendar.HOUR_OF_DAY, 12);
		}
		return n - 1 - (int) Math.round((now.getTimeInMillis() - then.getTimeInMillis()) / (7 * 86400000.0));
	}

	@Test
	public void levelTabCountsTheUsersCardsPerLevel() throws Exception {
		MemoStep6Statistic2 screen = openStatistics();

		assertEquals(View.VISIBLE, screen.findViewById(R.id.tabLevel).getVisibility());
		// The eight cards at levels 0, 0, 1, 2, 2, 2, 4, 6 give these counts for levels 0 to 6.
		assertEquals("[2, 1, 3, 0, 1, 0, 1]", Arrays.toString(bars(screen, R.id.bcLevel, 0)));
	}

	@Test
	public void premiumTabsAskAnUnpaidUserToOrder() throws Exception {
		MemoStep6Statistic2 screen = openStatistics();
		TabLayout tabs = screen.findViewById(R.id.tabStatistic);

		// Selecting a premium tab as an unpaid user opens the order dialog and falls back to tab
		// 0, leaving the progress panel hidden.
		tabs.getTabAt(1).select();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Premium-Version erforderlich", shadowOf(dialog).getTitle().toString());
		assertEquals(0, tabs.getSelectedTabPosition());
		assertEquals(View.GONE, screen.findViewById(R.id.tabProgress).getVisibility());
		// The positive button opens the shop with a content file extra.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent shop = shadowOf(screen).getNextStartedActivity();
		assertEquals(MemoStep6Shop.class.getName(), shop.getComponent().getClassName());
		assertNotNull(shop.getStringExtra("contentFile"));

		// The negative button on tab 4 only closes the dialog; the level tab stays selected and
		// the result panel stays hidden.
		tabs.getTabAt(4).select();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, tabs.getSelectedTabPosition());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tabLevel).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.tabResult).getVisibility());
	}

	/** Behind the premium check: the charts that the progress and success tabs show, for days, weeks and months. */
	@Test
	public void progressAndSuccessChartsSumTheSessionsPerPeriod() throws Exception {
		MemoStep6Statistic2 screen = openStatistics();

		// days: bar 6 is today; today adds the tutorial (10 min, 3 cards), 2 days ago the exam (1.5 min, 6 cards)
		assertEquals("[7, 6, 5, 4, 5, 2, 11]", Arrays.toString(bars(screen, R.id.bcActivity, 0)));
		// Set 1 is cards: today 1 + 3 from the tutorial = 4, two days ago 3 + 6 from the exam = 9;
		// the other user's 100 cards are absent.
		assertEquals("[7, 6, 5, 4, 9, 2, 4]", Arrays.toString(bars(screen, R.id.bcActivity, 1)));
		// The success sets are right answers (today 1 + 0 = 1, two days ago 3 + 5 = 8), then wrong
		// ones (today 0, two days ago 2 + 1 = 3).
		assertEquals("[7, 6, 5, 4, 8, 2, 1]", Arrays.toString(bars(screen, R.id.bcSuccess, 0)));
		assertEquals("[6, 5, 4, 3, 3, 1, 0]", Arrays.toString(bars(screen, R.id.bcSuccess, 1)));

		// weeks and months: cards per calendar week (Monday to Sunday) and month, the last bar the current one;
		// the training two weeks back falls in week bar 4, the exam three months back in month bar 8
		int[] weeks = new int[7];
		int[] months = new int[12];
		for (int d = 0; d < 7; d++) {
			// Day d adds its d + 1 training cards, plus the tutorial's 3 on day 0 and the exam's 6
			// on day 2; bucket places each by calendar week and month, so days of last week land
			// in week bar 5.
			weeks[bucket(sessionStarts[d], 7, false)] += d + 1 + (d == 0 ? 3 : d == 2 ? 6 : 0);
			months[bucket(sessionStarts[d], 12, true)] += d + 1 + (d == 0 ? 3 : d == 2 ? 6 : 0);
		}
		weeks[4] += 20;
		months[bucket(twoWeeksBack, 12, true)] += 20;
		// The exam three months back adds its 1 card.
		months[8] += 1;
		screen.findViewById(R.id.stat_weeks_activity).performClick();
		assertEquals(Arrays.toString(weeks), Arrays.toString(bars(screen, R.id.bcActivity, 1)));
		screen.findViewById(R.id.stat_month_activity).performClick();
		assertEquals(Arrays.toString(months), Arrays.toString(bars(screen, R.id.bcActivity, 1)));
		screen.findViewById(R.id.stat_month_success).performClick();
		// In month mode the success chart has 12 bars, and bar 8 holds the one wrong answer of the
		// exam three months back.
		assertEquals(12, bars(screen, R.id.bcSuccess, 1).length);
		assertEquals(1, bars(screen, R.id.bcSuccess, 1)[8]);
	}

	/** Behind the premium check: the preview tab's cards due today (and overdue) and on each of the next 7 days. */
	@Test
	public void previewChartCountsDueCardsPerDay() throws Exception {
		MemoStep6Statistic2 screen = openStatistics();

		// Bar 0 collects today's and overdue cards and bars 1 to 7 the next seven days; the card
		// due in nine days falls outside.
		assertEquals("[2, 1, 1, 0, 0, 0, 0, 1]", Arrays.toString(bars(screen, R.id.bcPreview, 0)));
	}

	/** Behind the premium check: the result tab's table, one column per day, with the level counts. */
	@Test
	public void resultTabShowsEachSectionsSessions() throws Exception {
		MemoStep6Statistic2 screen = openStatistics();

		// Column 1 is today, 2 yesterday and 3 two days ago: today's tutorial ran 600 s,
		// yesterday's training 120 s with 2 right and 1 wrong, and the exam two days ago 90 s with
		// 5 of 6 right.
		assertEquals("00:10:00", text(screen, "stat_tut_duration1"));
		assertEquals("1", text(screen, "stat_tut_sessions1"));
		assertEquals("3", text(screen, "stat_tut_cards1"));
		assertEquals("00:02:00", text(screen, "stat_train_duration2"));
		assertEquals("1", text(screen, "stat_train_sessions2"));
		assertEquals("2", text(screen, "stat_train_correct2"));
		assertEquals("1", text(screen, "stat_train_uncorrect2"));
		assertEquals("2", text(screen, "stat_train_cards2"));
		assertEquals("00:01:30", text(screen, "stat_exam_duration3"));
		assertEquals("1", text(screen, "stat_exam_sessions3"));
		assertEquals("5", text(screen, "stat_exam_correct3"));
		assertEquals("6", text(screen, "stat_exam_cards3"));
		// With no exam today, the today column shows zero time.
		assertEquals("00:00:00", text(screen, "stat_exam_duration1"));
		assertEquals("3", text(screen, "stat_level_2"));
		assertEquals("1", text(screen, "stat_level_6"));
	}

	@Test
	public void valuesScreenShowsTheTableForDaysWeeksAndMonths() throws Exception {
		// Only the user id is carried over from the statistics intent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoStep6StatisticsValues.class)
				.putExtra("userId", statisticsIntentFromMain().getStringExtra("userId"));
		MemoStep6StatisticsValues screen = Robolectric.buildActivity(MemoStep6StatisticsValues.class, intent).setup().get();
		await(() -> text(screen, "stat_tut_date1").length() > 0);
		assertEquals("00:10:00", text(screen, "stat_tut_duration1"));
		assertEquals("00:01:00", text(screen, "stat_train_duration1"));
		assertEquals("6", text(screen, "stat_exam_cards3"));
		assertEquals("2", text(screen, "stat_level_0"));

		screen.findViewById(de.tellalin.tellalin_android.R.id.stat_weeks).performClick();
		// In week mode, column 1 is this week, 2 last week and 3 the week two weeks back, which
		// holds the 300-second training with 20 cards.
		await(() -> text(screen, "stat_tut_date1").equals("Diese Woche"));
		assertEquals("Vorwoche", text(screen, "stat_train_date2"));
		assertEquals("20", text(screen, "stat_train_cards3"));
		assertEquals("00:05:00", text(screen, "stat_train_duration3"));

		screen.findViewById(de.tellalin.tellalin_android.R.id.stat_month).performClick();
		await(() -> text(screen, "stat_exam_sessions4").equals("1"));
		// In month mode, column 4 is three months back, labelled with its two-digit month and
		// four-digit year.
		assertEquals(String.format("%tm-%<tY", GlobalData.getMonthStart(-3)), text(screen, "stat_exam_date4"));
		assertEquals("1", text(screen, "stat_exam_uncorrect4"));
	}

	@Test
	public void backClosesTheScreens() throws Exception {
		MemoStep6Statistic2 screen = openStatistics();
		// There are three ways out: the back button, and the home menu item on both screens; each
		// must leave its screen finishing.
		screen.findViewById(R.id.ibBack).performClick();
		assertTrue(screen.isFinishing());

		MemoStep6Statistic2 again = Robolectric.buildActivity(MemoStep6Statistic2.class, screen.getIntent()).setup().get();
		shadowOf(again).clickMenuItem(android.R.id.home);
		assertTrue(again.isFinishing());

		MemoStep6StatisticsValues values = Robolectric.buildActivity(MemoStep6StatisticsValues.class, screen.getIntent()
				.setClass(screen, MemoStep6StatisticsValues.class)).setup().get();
		shadowOf(values).clickMenuItem(android.R.id.home);
		assertTrue(values.isFinishing());
	}

	/** The windows that the tables and charts query: whole calendar weeks (Monday to Sunday) and months, the current one holding now. */
	@Test
	public void periodWindowsAreWholeWeeksAndMonths() {
		Date now = new Date();
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		// getWeekStart(-1) opens the current week here, since now lies between it and this week's
		// end and the span is 7 days.
		start.setTime(GlobalData.getWeekStart(-1));
		end.setTime(GlobalData.getWeekEnd(0));
		assertTrue(!now.before(start.getTime()) && !now.after(end.getTime()));
		assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
		assertEquals(Calendar.SUNDAY, end.get(Calendar.DAY_OF_WEEK));
		assertEquals(7, Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0));
		// getWeekStart(-7) lies 49 days, seven whole weeks, before the end of this week.
		start.setTime(GlobalData.getWeekStart(-7));
		assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
		assertEquals(49, Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0));

		start.setTime(GlobalData.getMonthStart(-11));
		end.setTime(GlobalData.getMonthEnd(0));
		assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
		// Month starts fall one second after midnight and month ends at 23:59:59, so one more
		// second reaches the first of the next month and the window spans exactly 12 months.
		assertEquals("00:00:01", String.format("%tT", start));
		assertEquals("23:59:59", String.format("%tT", end));
		end.add(Calendar.SECOND, 1);
		assertEquals(1, end.get(Calendar.DAY_OF_MONTH));
		assertEquals(12, (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH));
	}
}
