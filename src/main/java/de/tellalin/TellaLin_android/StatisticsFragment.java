/*
 * Shows learning statistics for seven consecutive periods (days, weeks or months) in three cards
 * of seven rows each, plus one count per card level. onResume and each period-button click call
 * openDatabaseAndLoad, which gets a DataAdapter and starts a background thread that runs
 * loadStatistics. loadStatistics calls buildStats once per period and stores the results in
 * periodStats0 to periodStats6. The thread then posts to the main-thread handler, which runs
 * updateTexts to fill the TextViews and, on the first update after a resume, showLevelCounts.
 * loadSeq and loadLock together let only the newest load do its work, and periodMode, set by
 * onClick, chooses the period kind for both loading and labelling.
 */
package de.tellalin.TellaLin_android;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.data.Stats;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.model.LevelCounts;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.tellalin_android.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * onAttach requires the hosting context to implement OnFragmentInteractionListener, and the
 * fragment itself handles clicks on the three period buttons.
 */
public class StatisticsFragment extends Fragment implements View.OnClickListener {
    /**
     * Passed to DataAdapter.getStatistics to pick the user's sessions. onCreate sets it from the
     * "param1" argument and onViewCreated then overwrites it from "userId", so the "userId" value
     * is the one in place when onResume starts the first load.
     */
    private String userId;

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment after
     * configuration changes or process death.
     */
    public StatisticsFragment() {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {}

    // -----------
    // onViewCreated
    // -----------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when the fragment has no arguments bundle,
        // and getString yields null when the key is absent. Because this runs after onCreate, it
        // replaces the value read there from "param1".
        userId = requireArguments().getString("userId");
    }


    /**
     * Captured in onCreate; openDatabaseAndLoad uses it for DataAdapter.getInstance and for the
     * error dialog.
     */
    private Context context;

    /**
     * Each group of seven below holds one row per period in display order: suffix 1 is the current
     * period and suffix 7 is six periods back. onCreateView binds them and updateTexts writes
     * them; the matching Stats fields are named there.
     */
    private TextView tutorialDate1;
    private TextView tutorialDate2;
    private TextView tutorialDate3;
    private TextView tutorialDate4;
    private TextView tutorialDate5;
    private TextView tutorialDate6;
    private TextView tutorialDate7;

    private TextView tutorialDuration1;
    private TextView tutorialDuration2;
    private TextView tutorialDuration3;
    private TextView tutorialDuration4;
    private TextView tutorialDuration5;
    private TextView tutorialDuration6;
    private TextView tutorialDuration7;

    private TextView tutorialSessions1;
    private TextView tutorialSessions2;
    private TextView tutorialSessions3;
    private TextView tutorialSessions4;
    private TextView tutorialSessions5;
    private TextView tutorialSessions6;
    private TextView tutorialSessions7;

    private TextView tutorialCards1;
    private TextView tutorialCards2;
    private TextView tutorialCards3;
    private TextView tutorialCards4;
    private TextView tutorialCards5;
    private TextView tutorialCards6;
    private TextView tutorialCards7;

    /**
     * Training date labels get the same text as the tutorial date labels in every mode.
     */
    private TextView trainingDate1;
    private TextView trainingDate2;
    private TextView trainingDate3;
    private TextView trainingDate4;
    private TextView trainingDate5;
    private TextView trainingDate6;
    private TextView trainingDate7;

    private TextView trainingDuration1;
    private TextView trainingDuration2;
    private TextView trainingDuration3;
    private TextView trainingDuration4;
    private TextView trainingDuration5;
    private TextView trainingDuration6;
    private TextView trainingDuration7;

    private TextView trainingSessions1;
    private TextView trainingSessions2;
    private TextView trainingSessions3;
    private TextView trainingSessions4;
    private TextView trainingSessions5;
    private TextView trainingSessions6;
    private TextView trainingSessions7;

    private TextView trainingCorrect1;
    private TextView trainingCorrect2;
    private TextView trainingCorrect3;
    private TextView trainingCorrect4;
    private TextView trainingCorrect5;
    private TextView trainingCorrect6;
    private TextView trainingCorrect7;

    private TextView trainingIncorrect1;
    private TextView trainingIncorrect2;
    private TextView trainingIncorrect3;
    private TextView trainingIncorrect4;
    private TextView trainingIncorrect5;
    private TextView trainingIncorrect6;
    private TextView trainingIncorrect7;

    private TextView trainingCards1;
    private TextView trainingCards2;
    private TextView trainingCards3;
    private TextView trainingCards4;
    private TextView trainingCards5;
    private TextView trainingCards6;
    private TextView trainingCards7;

    /**
     * Exam date labels get the same text as the tutorial date labels in every mode.
     */
    private TextView examDate1;
    private TextView examDate2;
    private TextView examDate3;
    private TextView examDate4;
    private TextView examDate5;
    private TextView examDate6;
    private TextView examDate7;

    private TextView examDuration1;
    private TextView examDuration2;
    private TextView examDuration3;
    private TextView examDuration4;
    private TextView examDuration5;
    private TextView examDuration6;
    private TextView examDuration7;

    private TextView examSessions1;
    private TextView examSessions2;
    private TextView examSessions3;
    private TextView examSessions4;
    private TextView examSessions5;
    private TextView examSessions6;
    private TextView examSessions7;

    private TextView examCorrect1;
    private TextView examCorrect2;
    private TextView examCorrect3;
    private TextView examCorrect4;
    private TextView examCorrect5;
    private TextView examCorrect6;
    private TextView examCorrect7;

    private TextView examIncorrect1;
    private TextView examIncorrect2;
    private TextView examIncorrect3;
    private TextView examIncorrect4;
    private TextView examIncorrect5;
    private TextView examIncorrect6;
    private TextView examIncorrect7;

    private TextView examCards1;
    private TextView examCards2;
    private TextView examCards3;
    private TextView examCards4;
    private TextView examCards5;
    private TextView examCards6;
    private TextView examCards7;

    /**
     * Only showLevelCounts writes these, mapping LevelCounts.Level0 to Level6 onto them in order.
     * After each resume they are refreshed once.
     */
    private TextView level0;   // 1.Level - 7.Level
    private TextView level1;
    private TextView level2;
    private TextView level3;
    private TextView level4;
    private TextView level5;
    private TextView level6;

    /**
     * onClick maps stat_days, stat_weeks and stat_month to periodMode 0, 1 and 2.
     */
    private Button daysButton;   // Buttons
    private Button weeksButton;
    private Button monthButton;

    /**
     * Set in openDatabaseAndLoad, set again by the load thread from its captured copy, and cleared
     * after the posted update, after a failed load, in onPause and in onDestroy. buildStats and
     * showLevelCounts read this field directly, so they may only run while a load has it set.
     */
    private DataAdapter database = null;   // database wrapper
    /**
     * Bound to the main looper in onCreateView. The load thread posts its UI work through it,
     * because TextViews may only be changed on the main thread.
     */
    private Handler handler = null;        // für invoke
    /**
     * Cleared at the start of each load run. It is set when loadStatistics throws, in which case
     * no update is posted, or when the posted update itself throws.
     */
    private boolean loadFailed = false;    // load failed?

    /**
     * Serialises the loads; loadSeq identifies the newest one, older ones skip their work.
     */
    private final Object loadLock = new Object();
    /**
     * Incremented on the main thread by every openDatabaseAndLoad. It is volatile so that the load
     * thread and the posted runnable see the newest value. Example: a click on weeks then months
     * yields seq 1 and 2. If thread 1 takes the lock after loadSeq became 2, it returns at once.
     * If it was already running, its posted runnable sees 1 != 2 and skips the update.
     */
    private volatile int loadSeq = 0;

    /**
     * Slot 0 is the current period and slot 6 is six periods back. loadStatistics writes them on
     * the load thread under loadLock, and updateTexts reads them on the main thread.
     */
    private Stats periodStats0 = null;  // Statistics per period
    private Stats periodStats1 = null;
    private Stats periodStats2 = null;
    private Stats periodStats3 = null;
    private Stats periodStats4 = null;
    private Stats periodStats5 = null;
    private Stats periodStats6 = null;

    /**
     * Working bounds that loadStatistics steps back period by period, so afterwards they hold the
     * oldest window. updateTexts resets periodStart to the current time before building labels.
     */
    private Date periodStart = new Date(); // start of period 1
    private Date periodEnd = new Date();   // end of period 1

    /**
     * Read by both loadStatistics and updateTexts, so one load always uses a single mode for its
     * windows and its labels. Values other than 0, 1 and 2 match no case in either switch.
     */
    private byte periodMode = 0;           // 0 = day, 1 = week, 2 = month

    /**
     * Becomes true after the first posted update since the last resume; later updates until the
     * next resume skip showLevelCounts.
     */
    private boolean initialized = false;

    //region ==== Statistics calculations

    // ------------
    // buildStats
    // ------------
    private Stats buildStats(Date start, Date end) {
        // Queries the user's sessions between start and end and sums them into one Stats by
        // TestType: 1 feeds the training fields, 4 the tutorial fields, and 2, 3 or 5 the exam
        // fields. Any other type only affects the first and last time values. With no sessions, or
        // on ParseException, it returns a Stats with its default values.
        Stats result = new Stats();
        // The empty list is only a placeholder; it is replaced by the query result on the next
        // line.
        List<LearnSession> LearnSessions = new ArrayList<>();

        try {
            LearnSessions = database.getStatistics(start, end, userId);

            // An empty result returns before the division by 100 and the lastSessionTime step, so
            // every field keeps the value new Stats gives it.
            if (LearnSessions.size() == 0)
                return result;

            // i is the 1-based position in the list: i == 1 marks the first session and i >= size
            // marks the last. With three sessions, lastRepeatTime comes from session 1's
            // LevelBeginAvg and lastLearnTime from session 3's LevelEndAvg. With a single session,
            // both values come from that one session.
            int i = 0;
            for (LearnSession session : LearnSessions) {
                i++;
                if (i == 1)  // first session
                    result.lastRepeatTime = session.LevelBeginAvg;

                if (i >= LearnSessions.size())
                    result.lastLearnTime = session.LevelEndAvg;

                // Arrow cases do not fall through, so each session adds to exactly one group.
                switch (session.TestType) {
                    case 1 ->
                            {
                                // Each type-1 session adds 1 to skippedCount (shown as the
                                // training session count) and adds its cards learned to both
                                // learnedCount and hardCount. Example: two sessions with
                                // NumOfCardsLearned 10 and 5 give learnedCount 15, hardCount 15
                                // and skippedCount 2.
                                result.learnedCount += session.NumOfCardsLearned;
                                result.repeatCount += session.NumOfKnownCards;
                                result.newCount += session.NumOfWrongCards;
                                result.skippedCount++;
                                result.hardCount += session.NumOfCardsLearned;
                                result.learnTime += session.LearnDuration;
                            }
                    case 4 ->
                            {
                                // correctCount counts type-4 sessions, one per session, while
                                // incorrectCount and totalTime sum their cards learned and
                                // durations. These three feed the tutorial card.
                                result.correctCount++;
                                result.incorrectCount += session.NumOfCardsLearned;
                                result.totalTime += session.LearnDuration;
                            }
                    case 2, 3, 5 ->
                            {
                                // learnStart counts these sessions; easyCount and repeatStart both
                                // receive the same NumOfCardsLearned sum.
                                result.easyCount += session.NumOfCardsLearned;
                                result.mediumCount += session.NumOfKnownCards;
                                result.goodCount += session.NumOfWrongCards;
                                result.learnStart++;
                                result.repeatStart += session.NumOfCardsLearned;
                                result.repeatTime += session.LearnDuration;
                            }
                }
            }
            if ((result.repeatCount + result.newCount) > 0) {
                long learnAvg = result.learnTime / (result.repeatCount + result.newCount);
            }
            if ((result.mediumCount + result.goodCount) > 0) {
                long repeatAvg = result.repeatTime / (result.mediumCount + result.goodCount);
            }
            // Both time values are scaled down by 100 before their difference is taken. For
            // example, 4500 and 1200 become 45 and 12, so lastSessionTime becomes 33.
            result.lastLearnTime /= 100;
            result.lastRepeatTime /= 100;
            result.lastSessionTime = result.lastLearnTime - result.lastRepeatTime;
        } catch (ParseException e)  {
            // Within the try, only getStatistics can raise this checked exception, and it does so
            // before anything is summed, so the caller gets a Stats with default values. Unchecked
            // exceptions are not caught here; they reach the load thread, which marks the load
            // failed.
            AppLogger.logErrorWithTag("MS6StatisticsValues", "", e);
        }
        return result;
    }

    // ---------------
    // showLevelCounts
    // ---------------
    private void showLevelCounts() {
        // Runs on the main thread inside the posted update, before that update's finally block
        // clears database. A null LevelCounts leaves the labels showing their previous text.
        LevelCounts levelCounts = database.getLevelCounts("");

        if (levelCounts == null)
            return;

        level0.setText(String.format("%d", levelCounts.Level0));
        level1.setText(String.format("%d", levelCounts.Level1));
        level2.setText(String.format("%d", levelCounts.Level2));
        level3.setText(String.format("%d", levelCounts.Level3));
        level4.setText(String.format("%d", levelCounts.Level4));
        level5.setText(String.format("%d", levelCounts.Level5));
        level6.setText(String.format("%d", levelCounts.Level6));
    }
    //endregion


    // -------------------
    // loadLocalStorageFlag
    // -------------------
    private void loadLocalStorageFlag() {
        AppUtils.getPreferences(getContext()).getBoolean("LocalStorage", false);
    }

    // --------------
    // loadStatistics
    // --------------
    private void loadStatistics() {
        // weekNo is the current week of the year under the default-locale Calendar. Only week mode
        // uses it, to set periodStats0.currentIndex.
        Calendar now = Calendar.getInstance();
        int weekNo = now.get(Calendar.WEEK_OF_YEAR);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        // Beginn und Ende der heutigen Periode ermitteln
        now = Calendar.getInstance();
        // The first window runs from today at 00:00:01 to 23:59:59. MILLISECOND is never reset, so
        // both bounds keep the millisecond value of the current time.
        now.setTime(new Date());
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 1);

        periodStart = now.getTime();

        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);

        periodEnd = now.getTime();

        SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm");

        String dbgStart = format.format(periodStart);
        String dbgEnd = format.format(periodEnd);

        // Each case writes all seven slots, with slot 0 the current period and slot 6 the oldest.
        // In day mode both bounds move back one day per step with addDays(…, -1): slot 2 covers
        // the day before yesterday, from 00:00:01 to 23:59:59.
        switch (periodMode) {
            case 0: // days
                periodStats0 = buildStats(periodStart, periodEnd);
                periodStart = GlobalData.addDays(periodStart, -1);
                periodEnd = GlobalData.addDays(periodEnd, -1);
                periodStats1 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addDays(periodStart, -1);
                periodEnd = GlobalData.addDays(periodEnd, -1);
                periodStats2 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addDays(periodStart, -1);
                periodEnd = GlobalData.addDays(periodEnd, -1);
                periodStats3 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addDays(periodStart, -1);
                periodEnd = GlobalData.addDays(periodEnd, -1);
                periodStats4 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addDays(periodStart, -1);
                periodEnd = GlobalData.addDays(periodEnd, -1);
                periodStats5 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addDays(periodStart, -1);
                periodEnd = GlobalData.addDays(periodEnd, -1);
                periodStats6 = buildStats(periodStart, periodEnd);
                break;

            // The first window runs from GlobalData.getWeekStart(-1) to getWeekEnd(0). Each
            // following window shifts both of those bounds with addWeeks(…, -1).
            case 1: // weeks
                // Beginn und Ende der aktuellen Woche ermitteln
                periodStart = GlobalData.getWeekStart(-1);
                periodEnd = GlobalData.getWeekEnd(0);
                periodStats0 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addWeeks(periodStart, -1);
                periodEnd = GlobalData.addWeeks(periodEnd, -1);
                periodStats1 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addWeeks(periodStart, -1);
                periodEnd = GlobalData.addWeeks(periodEnd, -1);
                periodStats2 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addWeeks(periodStart, -1);
                periodEnd = GlobalData.addWeeks(periodEnd, -1);
                periodStats3 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addWeeks(periodStart, -1);
                periodEnd = GlobalData.addWeeks(periodEnd, -1);
                periodStats4 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addWeeks(periodStart, -1);
                periodEnd = GlobalData.addWeeks(periodEnd, -1);
                periodStats5 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.addWeeks(periodStart, -1);
                periodEnd = GlobalData.addWeeks(periodEnd, -1);
                periodStats6 = buildStats(periodStart, periodEnd);

                // Only week mode sets currentIndex. updateTexts then passes row numbers 2 to 6 to
                // periodStats0.distanceFrom to label rows 3 to 7.
                periodStats0.currentIndex = weekNo;
                break;

            case 2: // months
                // Month windows are not stepped from the previous one; each is taken directly from
                // GlobalData with offsets 0 to -6.
                periodStart = GlobalData.getMonthStart(0);
                periodEnd = GlobalData.getMonthEnd(0);
                periodStats0 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.getMonthStart(-1);
                periodEnd = GlobalData.getMonthEnd(-1);
                periodStats1 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.getMonthStart(-2);
                periodEnd = GlobalData.getMonthEnd(-2);
                periodStats2 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.getMonthStart(-3);
                periodEnd = GlobalData.getMonthEnd(-3);
                periodStats3 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.getMonthStart(-4);
                periodEnd = GlobalData.getMonthEnd(-4);
                periodStats4 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.getMonthStart(-5);
                periodEnd = GlobalData.getMonthEnd(-5);
                periodStats5 = buildStats(periodStart, periodEnd);

                periodStart = GlobalData.getMonthStart(-6);
                periodEnd = GlobalData.getMonthEnd(-6);
                periodStats6 = buildStats(periodStart, periodEnd);
                break;
        }
    }

    // -----------------------
    // openDatabaseAndLoad
    // -----------------------
    private void openDatabaseAndLoad() {
        // open database
        try {
            if (database != null)
                database = null;
            // If getInstance throws, the error dialog is shown and the method returns before
            // loadSeq is incremented and before any thread starts, so the labels keep their
            // previous values.
            database = DataAdapter.getInstance(context);
        } catch (Exception e) {
            // Built on the context captured in onCreate; a positive button with a null listener
            // simply closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.error_title_open_database));
            builder.setMessage(getString(R.string.error_message_open_database) + " " + e.toString());
            builder.setPositiveButton(getString(R.string.back_menu_text), null);
            builder.create().show();
            return;
        }
        // The thread gets its own copy because onPause, or an earlier load's posted update, may
        // clear the field before this thread takes the lock.
        final DataAdapter db = database;
        // Pre-increment on the main thread: this load's number becomes the newest, which
        // invalidates any earlier load that has not yet passed its checks.
        final int seq = ++loadSeq;
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                // Only one load thread at a time runs loadStatistics and writes periodStats.
                // onPause also takes this lock, so it waits until the running load has finished
                // before clearing database.
                synchronized (loadLock) {
                // A newer openDatabaseAndLoad ran while this thread was waiting for the lock, so
                // this run is dropped without touching any shared state.
                if (seq != loadSeq)
                    return;
                loadFailed = false;
                // Sets the field back from the captured copy because buildStats and
                // showLevelCounts read the field, not db.
                database = db;
                try {
                    // Any exception here, for example from the database layer, skips the posted
                    // update and clears database, so the labels keep their previous values.
                    loadStatistics();
                } catch (Exception e) {
                    loadFailed = true;
                    AppLogger.logErrorWithTag("MS6StatisticsValues", "run", e);
                }
                if (!loadFailed) {
                    // The runnable runs on the main thread after this thread has left the lock, so
                    // a newer load may already have started by then.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This second check drops the update when a newer load started after
                            // this thread finished its work.
                            if (seq != loadSeq)
                                return;
                            try {
                                // updateTexts runs first. If it throws, initialized stays false
                                // and showLevelCounts is skipped, so the next load tries to show
                                // the level counts again.
                                updateTexts();
                                // level counts are shown on the first load after each resume
                                if (!initialized) {
                                    initialized = true;
                                    showLevelCounts();
                                }
                            } catch (Exception e) {
                                loadFailed = true;
                                AppLogger.logErrorWithTag("MS6StatisticsValues", "post", e);
                            } finally {
                                // release database reference
                                if (database != null) {
                                    // Cleared only after showLevelCounts, which still needs the
                                    // adapter, has run.
                                    database = null;
                                }
                            }
                        }
                    });
                } else {
                    // On the failure path the field is cleared here, because no posted update
                    // exists to do it.
                    if (database != null) {
                        database = null;
                    }
                }
                }
            }
        };
        loadThread.start();
    }

    // ------------
    // updateTexts
    // ------------
    private void updateTexts() {
        // Runs on the main thread and expects onCreateView to have bound every TextView; out holds
        // only the day-mode label for today.
        String out = "";

        // check objects in every case
        if (periodStats0 == null) periodStats0 = new Stats();
        // buildStats never returns null, so a slot can be null only if no load has ever filled it;
        // an empty Stats then shows its default values.
        if (periodStats1 == null) periodStats1 = new Stats();
        if (periodStats2 == null) periodStats2 = new Stats();
        if (periodStats3 == null) periodStats3 = new Stats();
        if (periodStats4 == null) periodStats4 = new Stats();
        if (periodStats5 == null) periodStats5 = new Stats();
        if (periodStats6 == null) periodStats6 = new Stats();

        //===== tutorial column

        periodStart = new Date();
        // periodStart was just reset to the current time, which discards the oldest window left by
        // loadStatistics, so every label below counts back from now.
        SimpleDateFormat sdf_date = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdf_month = new SimpleDateFormat("MM-yyyy");

        // update dates
        switch (periodMode) {
            // Day mode labels row n with today minus n-1 days in dd-MM-yyyy form; row 3, for
            // example, is the day before yesterday. The same seven dates go to all three cards.
            case 0: // days
                out = sdf_date.format(periodStart.getTime()).toString(); // actual day
                tutorialDate1.setText(out);
                tutorialDate2.setText(sdf_date.format(GlobalData.addDays(periodStart, -1)).toString());
                tutorialDate3.setText(sdf_date.format(GlobalData.addDays(periodStart, -2)).toString());
                tutorialDate4.setText(sdf_date.format(GlobalData.addDays(periodStart, -3)).toString());
                tutorialDate5.setText(sdf_date.format(GlobalData.addDays(periodStart, -4)).toString());
                tutorialDate6.setText(sdf_date.format(GlobalData.addDays(periodStart, -5)).toString());
                tutorialDate7.setText(sdf_date.format(GlobalData.addDays(periodStart, -6)).toString());

                // Dates of train card
                trainingDate1.setText(sdf_date.format(periodStart.getTime()).toString()); // actual day
                trainingDate2.setText(sdf_date.format(GlobalData.addDays(periodStart, -1)).toString());
                trainingDate3.setText(sdf_date.format(GlobalData.addDays(periodStart, -2)).toString());
                trainingDate4.setText(sdf_date.format(GlobalData.addDays(periodStart, -3)).toString());
                trainingDate5.setText(sdf_date.format(GlobalData.addDays(periodStart, -4)).toString());
                trainingDate6.setText(sdf_date.format(GlobalData.addDays(periodStart, -5)).toString());
                trainingDate7.setText(sdf_date.format(GlobalData.addDays(periodStart, -6)).toString());

                // Dates of exam card
                examDate1.setText(sdf_date.format(periodStart.getTime()).toString()); // actual day
                examDate2.setText(sdf_date.format(GlobalData.addDays(periodStart, -1)).toString());
                examDate3.setText(sdf_date.format(GlobalData.addDays(periodStart, -2)).toString());
                examDate4.setText(sdf_date.format(GlobalData.addDays(periodStart, -3)).toString());
                examDate5.setText(sdf_date.format(GlobalData.addDays(periodStart, -4)).toString());
                examDate6.setText(sdf_date.format(GlobalData.addDays(periodStart, -5)).toString());
                examDate7.setText(sdf_date.format(GlobalData.addDays(periodStart, -6)).toString());
                break;

            // Rows 1 and 2 use string resources. Rows 3 to 7 use periodStats0.distanceFrom, which
            // depends on the currentIndex that week-mode loadStatistics set.
            case 1: // week
                tutorialDate1.setText(getString(R.string.statistic_actal_week)); // actual week
                tutorialDate2.setText(getString(R.string.statistic_prev_week));
                tutorialDate3.setText(String.format("KW %d", periodStats0.distanceFrom(2)));
                tutorialDate4.setText(String.format("KW %d", periodStats0.distanceFrom(3)));
                tutorialDate5.setText(String.format("KW %d", periodStats0.distanceFrom(4)));
                tutorialDate6.setText(String.format("KW %d", periodStats0.distanceFrom(5)));
                tutorialDate7.setText(String.format("KW %d", periodStats0.distanceFrom(6)));

                // Dates of train card
                trainingDate1.setText(tutorialDate1.getText()); // actual week
                // Training and exam labels copy the tutorial labels' text, so the tutorial labels
                // must be set first.
                trainingDate2.setText(tutorialDate2.getText());
                trainingDate3.setText(tutorialDate3.getText());
                trainingDate4.setText(tutorialDate4.getText());
                trainingDate5.setText(tutorialDate5.getText());
                trainingDate6.setText(tutorialDate6.getText());
                trainingDate7.setText(tutorialDate7.getText());

                // Dates of exam card
                examDate1.setText(tutorialDate1.getText()); // actual week
                examDate2.setText(tutorialDate2.getText());
                examDate3.setText(tutorialDate3.getText());
                examDate4.setText(tutorialDate4.getText());
                examDate5.setText(tutorialDate5.getText());
                examDate6.setText(tutorialDate6.getText());
                examDate7.setText(tutorialDate7.getText());
                break;

            case 2: // months
                // Month mode labels row n with the current month minus n-1 months in MM-yyyy form,
                // for all three cards.
                tutorialDate1.setText(sdf_month.format(periodStart.getTime()).toString()); // actual month
                tutorialDate2.setText(sdf_month.format(GlobalData.addMonths(periodStart, -1)).toString());
                tutorialDate3.setText(sdf_month.format(GlobalData.addMonths(periodStart, -2)).toString());
                tutorialDate4.setText(sdf_month.format(GlobalData.addMonths(periodStart, -3)).toString());
                tutorialDate5.setText(sdf_month.format(GlobalData.addMonths(periodStart, -4)).toString());
                tutorialDate6.setText(sdf_month.format(GlobalData.addMonths(periodStart, -5)).toString());
                tutorialDate7.setText(sdf_month.format(GlobalData.addMonths(periodStart, -6)).toString());

                // Dates of train card
                trainingDate1.setText(sdf_month.format(periodStart.getTime()).toString()); // actual month
                trainingDate2.setText(sdf_month.format(GlobalData.addMonths(periodStart, -1)).toString());
                trainingDate3.setText(sdf_month.format(GlobalData.addMonths(periodStart, -2)).toString());
                trainingDate4.setText(sdf_month.format(GlobalData.addMonths(periodStart, -3)).toString());
                trainingDate5.setText(sdf_month.format(GlobalData.addMonths(periodStart, -4)).toString());
                trainingDate6.setText(sdf_month.format(GlobalData.addMonths(periodStart, -5)).toString());
                trainingDate7.setText(sdf_month.format(GlobalData.addMonths(periodStart, -6)).toString());

                // Dates of exam card
                examDate1.setText(sdf_month.format(periodStart.getTime()).toString()); // actual month
                examDate2.setText(sdf_month.format(GlobalData.addMonths(periodStart, -1)).toString());
                examDate3.setText(sdf_month.format(GlobalData.addMonths(periodStart, -2)).toString());
                examDate4.setText(sdf_month.format(GlobalData.addMonths(periodStart, -3)).toString());
                examDate5.setText(sdf_month.format(GlobalData.addMonths(periodStart, -4)).toString());
                examDate6.setText(sdf_month.format(GlobalData.addMonths(periodStart, -5)).toString());
                examDate7.setText(sdf_month.format(GlobalData.addMonths(periodStart, -6)).toString());
                break;
        }

        // update durations
        tutorialDuration1.setText(periodStats0.formatTotalTime());
        // The tutorial card reads the fields buildStats fills from TestType 4 sessions: totalTime
        // here, then correctCount as the session count and incorrectCount as the card sum.
        tutorialDuration2.setText(periodStats1.formatTotalTime());
        tutorialDuration3.setText(periodStats2.formatTotalTime());
        tutorialDuration4.setText(periodStats3.formatTotalTime());
        tutorialDuration5.setText(periodStats4.formatTotalTime());
        tutorialDuration6.setText(periodStats5.formatTotalTime());
        tutorialDuration7.setText(periodStats6.formatTotalTime());

        //tutorialSessions
        tutorialSessions1.setText(String.format("%d", periodStats0.correctCount)); // (sessions) actual period
        tutorialSessions2.setText(String.format("%d", periodStats1.correctCount));
        tutorialSessions3.setText(String.format("%d", periodStats2.correctCount));
        tutorialSessions4.setText(String.format("%d", periodStats3.correctCount));
        tutorialSessions5.setText(String.format("%d", periodStats4.correctCount));
        tutorialSessions6.setText(String.format("%d", periodStats5.correctCount));
        tutorialSessions7.setText(String.format("%d", periodStats6.correctCount));

        tutorialCards1.setText(String.format("%d", periodStats0.incorrectCount)); // (cards) actual period
        tutorialCards2.setText(String.format("%d", periodStats1.incorrectCount));
        tutorialCards3.setText(String.format("%d", periodStats2.incorrectCount));
        tutorialCards4.setText(String.format("%d", periodStats3.incorrectCount));
        tutorialCards5.setText(String.format("%d", periodStats4.incorrectCount));
        tutorialCards6.setText(String.format("%d", periodStats5.incorrectCount));
        tutorialCards7.setText(String.format("%d", periodStats6.incorrectCount));

        //===== trainingduration column

        trainingDuration1.setText(periodStats0.formatLearnTime());
        // The training card reads the TestType 1 fields: learnTime, skippedCount as the session
        // count, repeatCount and newCount from the known and wrong card counts, and learnedCount
        // as the card sum.
        trainingDuration2.setText(periodStats1.formatLearnTime());
        trainingDuration3.setText(periodStats2.formatLearnTime());
        trainingDuration4.setText(periodStats3.formatLearnTime());
        trainingDuration5.setText(periodStats4.formatLearnTime());
        trainingDuration6.setText(periodStats5.formatLearnTime());
        trainingDuration7.setText(periodStats6.formatLearnTime());

        //trainingsession
        trainingSessions1.setText(String.format("%d", periodStats0.skippedCount)); // (sessions) actual period
        trainingSessions2.setText(String.format("%d", periodStats1.skippedCount));
        trainingSessions3.setText(String.format("%d", periodStats2.skippedCount));
        trainingSessions4.setText(String.format("%d", periodStats3.skippedCount));
        trainingSessions5.setText(String.format("%d", periodStats4.skippedCount));
        trainingSessions6.setText(String.format("%d", periodStats5.skippedCount));
        trainingSessions7.setText(String.format("%d", periodStats6.skippedCount));

        trainingCorrect1.setText(String.format("%d", periodStats0.repeatCount)); // correct of train
        trainingCorrect2.setText(String.format("%d", periodStats1.repeatCount));
        trainingCorrect3.setText(String.format("%d", periodStats2.repeatCount));
        trainingCorrect4.setText(String.format("%d", periodStats3.repeatCount));
        trainingCorrect5.setText(String.format("%d", periodStats4.repeatCount));
        trainingCorrect6.setText(String.format("%d", periodStats5.repeatCount));
        trainingCorrect7.setText(String.format("%d", periodStats6.repeatCount));

        trainingIncorrect1.setText(String.format("%d", periodStats0.newCount)); // uncorrect of train
        trainingIncorrect2.setText(String.format("%d", periodStats1.newCount));
        trainingIncorrect3.setText(String.format("%d", periodStats2.newCount));
        trainingIncorrect4.setText(String.format("%d", periodStats3.newCount));
        trainingIncorrect5.setText(String.format("%d", periodStats4.newCount));
        trainingIncorrect6.setText(String.format("%d", periodStats5.newCount));
        trainingIncorrect7.setText(String.format("%d", periodStats6.newCount));

        trainingCards1.setText(String.format("%d", periodStats0.learnedCount)); // (cards) actual period
        trainingCards2.setText(String.format("%d", periodStats1.learnedCount));
        trainingCards3.setText(String.format("%d", periodStats2.learnedCount));
        trainingCards4.setText(String.format("%d", periodStats3.learnedCount));
        trainingCards5.setText(String.format("%d", periodStats4.learnedCount));
        trainingCards6.setText(String.format("%d", periodStats5.learnedCount));
        trainingCards7.setText(String.format("%d", periodStats6.learnedCount));

        //===== examduration column

        examDuration1.setText(periodStats0.formatRepeatTime()); // actual period
        // The exam card reads the fields from TestType 2, 3 and 5 sessions: repeatTime, learnStart
        // as the session count, mediumCount and goodCount from the known and wrong card counts,
        // and easyCount as the card sum.
        examDuration2.setText(periodStats1.formatRepeatTime());
        examDuration3.setText(periodStats2.formatRepeatTime());
        examDuration4.setText(periodStats3.formatRepeatTime());
        examDuration5.setText(periodStats4.formatRepeatTime());
        examDuration6.setText(periodStats5.formatRepeatTime());
        examDuration7.setText(periodStats6.formatRepeatTime());

        //examSession
        examSessions1.setText(String.format("%d", periodStats0.learnStart)); // (tests) actual period
        examSessions2.setText(String.format("%d", periodStats1.learnStart));
        examSessions3.setText(String.format("%d", periodStats2.learnStart));
        examSessions4.setText(String.format("%d", periodStats3.learnStart));
        examSessions5.setText(String.format("%d", periodStats4.learnStart));
        examSessions6.setText(String.format("%d", periodStats5.learnStart));
        examSessions7.setText(String.format("%d", periodStats6.learnStart));

        examCorrect1.setText(String.format("%d", periodStats0.mediumCount)); // medium of exam
        examCorrect2.setText(String.format("%d", periodStats1.mediumCount));
        examCorrect3.setText(String.format("%d", periodStats2.mediumCount));
        examCorrect4.setText(String.format("%d", periodStats3.mediumCount));
        examCorrect5.setText(String.format("%d", periodStats4.mediumCount));
        examCorrect6.setText(String.format("%d", periodStats5.mediumCount));
        examCorrect7.setText(String.format("%d", periodStats6.mediumCount));

        examIncorrect1.setText(String.format("%d", periodStats0.goodCount)); // good of exam
        examIncorrect2.setText(String.format("%d", periodStats1.goodCount));
        examIncorrect3.setText(String.format("%d", periodStats2.goodCount));
        examIncorrect4.setText(String.format("%d", periodStats3.goodCount));
        examIncorrect5.setText(String.format("%d", periodStats4.goodCount));
        examIncorrect6.setText(String.format("%d", periodStats5.goodCount));
        examIncorrect7.setText(String.format("%d", periodStats6.goodCount));

        examCards1.setText(String.format("%d", periodStats0.easyCount)); // easy of exam
        examCards2.setText(String.format("%d", periodStats1.easyCount));
        examCards3.setText(String.format("%d", periodStats2.easyCount));
        examCards4.setText(String.format("%d", periodStats3.easyCount));
        examCards5.setText(String.format("%d", periodStats4.easyCount));
        examCards6.setText(String.format("%d", periodStats5.easyCount));
        examCards7.setText(String.format("%d", periodStats6.easyCount));
    }

    //region ==== Lifecycle ====

    @Override
    public void onAttach(Context context) {
        // Fails fast with a RuntimeException when the host does not implement the listener
        // interface.
        super.onAttach(context);
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        OnFragmentInteractionListener listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only a first value; onViewCreated later replaces it with the "userId" argument.
            userId = getArguments().getString("param1");
        }

        // Kept for openDatabaseAndLoad, which runs later from onResume and onClick.
        context = getContext();
        loadLocalStorageFlag(); // LocalStorage
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id looked up below; findViewById returns null for a
        // missing id, and the later setText or setVisibility calls would then throw.
        View view = inflater.inflate(R.layout.statistics_values, container, false);

        // do not show heading text in statistic_values
        View t = view.findViewById(R.id.statistic_header_text);
        // The statistics header text is hidden in this fragment's copy of the layout.
        t.setVisibility(View.GONE);

        // get reference to controls tutorial
        tutorialDate1 = view.findViewById(R.id.stat_tut_date1);
        tutorialDate2 = view.findViewById(R.id.stat_tut_date2);
        tutorialDate3 = view.findViewById(R.id.stat_tut_date3);
        tutorialDate4 = view.findViewById(R.id.stat_tut_date4);
        tutorialDate5 = view.findViewById(R.id.stat_tut_date5);
        tutorialDate6 = view.findViewById(R.id.stat_tut_date6);
        tutorialDate7 = view.findViewById(R.id.stat_tut_date7);

        tutorialDuration1 = view.findViewById(R.id.stat_tut_duration1);
        tutorialDuration2 = view.findViewById(R.id.stat_tut_duration2);
        tutorialDuration3 = view.findViewById(R.id.stat_tut_duration3);
        tutorialDuration4 = view.findViewById(R.id.stat_tut_duration4);
        tutorialDuration5 = view.findViewById(R.id.stat_tut_duration5);
        tutorialDuration6 = view.findViewById(R.id.stat_tut_duration6);
        tutorialDuration7 = view.findViewById(R.id.stat_tut_duration7);

        tutorialSessions1 = view.findViewById(R.id.stat_tut_sessions1);
        tutorialSessions2 = view.findViewById(R.id.stat_tut_sessions2);
        tutorialSessions3 = view.findViewById(R.id.stat_tut_sessions3);
        tutorialSessions4 = view.findViewById(R.id.stat_tut_sessions4);
        tutorialSessions5 = view.findViewById(R.id.stat_tut_sessions5);
        tutorialSessions6 = view.findViewById(R.id.stat_tut_sessions6);
        tutorialSessions7 = view.findViewById(R.id.stat_tut_sessions7);

        tutorialCards1 = view.findViewById(R.id.stat_tut_cards1);
        tutorialCards2 = view.findViewById(R.id.stat_tut_cards2);
        tutorialCards3 = view.findViewById(R.id.stat_tut_cards3);
        tutorialCards4 = view.findViewById(R.id.stat_tut_cards4);
        tutorialCards5 = view.findViewById(R.id.stat_tut_cards5);
        tutorialCards6 = view.findViewById(R.id.stat_tut_cards6);
        tutorialCards7 = view.findViewById(R.id.stat_tut_cards7);

        // trainings card
        trainingDate1 = view.findViewById(R.id.stat_train_date1);
        trainingDate2 = view.findViewById(R.id.stat_train_date2);
        trainingDate3 = view.findViewById(R.id.stat_train_date3);
        trainingDate4 = view.findViewById(R.id.stat_train_date4);
        trainingDate5 = view.findViewById(R.id.stat_train_date5);
        trainingDate6 = view.findViewById(R.id.stat_train_date6);
        trainingDate7 = view.findViewById(R.id.stat_train_date7);

        trainingDuration1 = view.findViewById(R.id.stat_train_duration1);
        trainingDuration2 = view.findViewById(R.id.stat_train_duration2);
        trainingDuration3 = view.findViewById(R.id.stat_train_duration3);
        trainingDuration4 = view.findViewById(R.id.stat_train_duration4);
        trainingDuration5 = view.findViewById(R.id.stat_train_duration5);
        trainingDuration6 = view.findViewById(R.id.stat_train_duration6);
        trainingDuration7 = view.findViewById(R.id.stat_train_duration7);

        trainingSessions1 = view.findViewById(R.id.stat_train_sessions1);
        trainingSessions2 = view.findViewById(R.id.stat_train_sessions2);
        trainingSessions3 = view.findViewById(R.id.stat_train_sessions3);
        trainingSessions4 = view.findViewById(R.id.stat_train_sessions4);
        trainingSessions5 = view.findViewById(R.id.stat_train_sessions5);
        trainingSessions6 = view.findViewById(R.id.stat_train_sessions6);
        trainingSessions7 = view.findViewById(R.id.stat_train_sessions7);

        trainingCorrect1 = view.findViewById(R.id.stat_train_correct1);
        trainingCorrect2 = view.findViewById(R.id.stat_train_correct2);
        trainingCorrect3 = view.findViewById(R.id.stat_train_correct3);
        trainingCorrect4 = view.findViewById(R.id.stat_train_correct4);
        trainingCorrect5 = view.findViewById(R.id.stat_train_correct5);
        trainingCorrect6 = view.findViewById(R.id.stat_train_correct6);
        trainingCorrect7 = view.findViewById(R.id.stat_train_correct7);

        trainingIncorrect1 = view.findViewById(R.id.stat_train_uncorrect1);
        trainingIncorrect2 = view.findViewById(R.id.stat_train_uncorrect2);
        trainingIncorrect3 = view.findViewById(R.id.stat_train_uncorrect3);
        trainingIncorrect4 = view.findViewById(R.id.stat_train_uncorrect4);
        trainingIncorrect5 = view.findViewById(R.id.stat_train_uncorrect5);
        trainingIncorrect6 = view.findViewById(R.id.stat_train_uncorrect6);
        trainingIncorrect7 = view.findViewById(R.id.stat_train_uncorrect7);

        trainingCards1 = view.findViewById(R.id.stat_train_cards1);
        trainingCards2 = view.findViewById(R.id.stat_train_cards2);
        trainingCards3 = view.findViewById(R.id.stat_train_cards3);
        trainingCards4 = view.findViewById(R.id.stat_train_cards4);
        trainingCards5 = view.findViewById(R.id.stat_train_cards5);
        trainingCards6 = view.findViewById(R.id.stat_train_cards6);
        trainingCards7 = view.findViewById(R.id.stat_train_cards7);

        // exam card
        examDate1 = view.findViewById(R.id.stat_exam_date1);
        examDate2 = view.findViewById(R.id.stat_exam_date2);
        examDate3 = view.findViewById(R.id.stat_exam_date3);
        examDate4 = view.findViewById(R.id.stat_exam_date4);
        examDate5 = view.findViewById(R.id.stat_exam_date5);
        examDate6 = view.findViewById(R.id.stat_exam_date6);
        examDate7 = view.findViewById(R.id.stat_exam_date7);

        examDuration1 = view.findViewById(R.id.stat_exam_duration1);
        examDuration2 = view.findViewById(R.id.stat_exam_duration2);
        examDuration3 = view.findViewById(R.id.stat_exam_duration3);
        examDuration4 = view.findViewById(R.id.stat_exam_duration4);
        examDuration5 = view.findViewById(R.id.stat_exam_duration5);
        examDuration6 = view.findViewById(R.id.stat_exam_duration6);
        examDuration7 = view.findViewById(R.id.stat_exam_duration7);

        examSessions1 = view.findViewById(R.id.stat_exam_sessions1);
        examSessions2 = view.findViewById(R.id.stat_exam_sessions2);
        examSessions3 = view.findViewById(R.id.stat_exam_sessions3);
        examSessions4 = view.findViewById(R.id.stat_exam_sessions4);
        examSessions5 = view.findViewById(R.id.stat_exam_sessions5);
        examSessions6 = view.findViewById(R.id.stat_exam_sessions6);
        examSessions7 = view.findViewById(R.id.stat_exam_sessions7);

        examCorrect1 = view.findViewById(R.id.stat_exam_correct1);
        examCorrect2 = view.findViewById(R.id.stat_exam_correct2);
        examCorrect3 = view.findViewById(R.id.stat_exam_correct3);
        examCorrect4 = view.findViewById(R.id.stat_exam_correct4);
        examCorrect5 = view.findViewById(R.id.stat_exam_correct5);
        examCorrect6 = view.findViewById(R.id.stat_exam_correct6);
        examCorrect7 = view.findViewById(R.id.stat_exam_correct7);

        examIncorrect1 = view.findViewById(R.id.stat_exam_uncorrect1);
        examIncorrect2 = view.findViewById(R.id.stat_exam_uncorrect2);
        examIncorrect3 = view.findViewById(R.id.stat_exam_uncorrect3);
        examIncorrect4 = view.findViewById(R.id.stat_exam_uncorrect4);
        examIncorrect5 = view.findViewById(R.id.stat_exam_uncorrect5);
        examIncorrect6 = view.findViewById(R.id.stat_exam_uncorrect6);
        examIncorrect7 = view.findViewById(R.id.stat_exam_uncorrect7);

        examCards1 = view.findViewById(R.id.stat_exam_cards1);
        examCards2 = view.findViewById(R.id.stat_exam_cards2);
        examCards3 = view.findViewById(R.id.stat_exam_cards3);
        examCards4 = view.findViewById(R.id.stat_exam_cards4);
        examCards5 = view.findViewById(R.id.stat_exam_cards5);
        examCards6 = view.findViewById(R.id.stat_exam_cards6);
        examCards7 = view.findViewById(R.id.stat_exam_cards7);

        // level count
        level0 = view.findViewById(R.id.stat_level_0);
        level1 = view.findViewById(R.id.stat_level_1);
        level2 = view.findViewById(R.id.stat_level_2);
        level3 = view.findViewById(R.id.stat_level_3);
        level4 = view.findViewById(R.id.stat_level_4);
        level5 = view.findViewById(R.id.stat_level_5);
        level6 = view.findViewById(R.id.stat_level_6);

        // get reference to Buttons
        daysButton = view.findViewById(R.id.stat_days);
        weeksButton = view.findViewById(R.id.stat_weeks);
        monthButton = view.findViewById(R.id.stat_month);

        // set listeners
        daysButton.setOnClickListener(this);
        weeksButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);

        // create handler
        handler = new Handler(Looper.getMainLooper());

        // The handler is created before the view is returned, so it exists before onResume starts
        // the first load, which posts to it.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting initialized makes the first update after this resume show the level counts
        // again.
        initialized = false;
        // Each resume starts a fresh load with the current periodMode, which replaces any older
        // load still pending.
        openDatabaseAndLoad();
    }

    @Override
    public void onPause() {
        try {
            // Holding the lock means the field is not cleared while a load thread is between
            // setting it again and finishing loadStatistics.
            synchronized (loadLock) {
                if (database != null) {
                    database = null;
                }
            }
        } catch (Exception e) {
            // Any exception while clearing the field is logged and does not stop super.onPause
            // from running.
            AppLogger.logErrorWithTag("MS6StatisticsValues", "", e);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clears the adapter reference without taking loadLock.
        if (database != null) {
            database = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    //endregion


    @Override
    public void onClick(View v) {
        // Clicking the button of the current mode still reloads. An unknown id returns without
        // starting a load. Loads started here leave initialized unchanged, so the level counts are
        // not queried again until the next resume.
        if (v.getId() == R.id.stat_days)
            periodMode = 0;
        else if (v.getId() == R.id.stat_weeks)
            periodMode = 1;
        else if (v.getId() == R.id.stat_month)
            periodMode = 2;
        else
            return;

        // The new load runs with the mode set above; any earlier load that is still pending is
        // dropped by the loadSeq checks.
        openDatabaseAndLoad();
    }
}
