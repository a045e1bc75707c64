/*
 * Shows learning statistics for the seven most recent days, weeks or months in three groups of
 * labels (tut, train, exam), plus the number of cards in each of seven levels. onResume and the
 * three period buttons call reloadStatistics, which gets the DataAdapter and starts a worker
 * thread. Holding loadLock, the worker runs loadStatistics, which calls computeStats once per
 * period and fills periodStats0 to periodStats6. It then posts updateLabels, and showLevels on the
 * first pass, to the main thread. onCreate must have looked up the views and created uiHandler
 * before the first reload, and onResume runs after onCreate, so that order holds.
 */
package de.tellalin.TellaLin_android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.tellalin.tellalin_android.R;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.data.Stats;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.model.LevelCounts;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MemoStep6StatisticsValues extends MemoStep6Base implements
    View.OnClickListener
{
  /**
   * The tut, train and exam label groups each have seven columns: suffix 1 shows periodStats0 (the
   * current period) and suffix 7 shows periodStats6 (the oldest). updateLabels fills them all and
   * onCreate looks them up.
   */
  private TextView       tutDate1;
  private TextView       tutDate2;
  private TextView       tutDate3;
  private TextView       tutDate4;
  private TextView       tutDate5;
  private TextView       tutDate6;
  private TextView       tutDate7;
  private TextView       tutDuration1;
  private TextView       tutDuration2;
  private TextView       tutDuration3;
  private TextView       tutDuration4;
  private TextView       tutDuration5;
  private TextView       tutDuration6;
  private TextView       tutDuration7;
  private TextView       tutSessions1;
  private TextView       tutSessions2;
  private TextView       tutSessions3;
  private TextView       tutSessions4;
  private TextView       tutSessions5;
  private TextView       tutSessions6;
  private TextView       tutSessions7;
  private TextView       tutCards1;
  private TextView       tutCards2;
  private TextView       tutCards3;
  private TextView       tutCards4;
  private TextView       tutCards5;
  private TextView       tutCards6;
  private TextView       tutCards7;
  /**
   * Train labels show the totals of sessions with TestType 1; see the train block in updateLabels
   * for which Stats field goes to which label.
   */
  private TextView       trainDate1;
  private TextView       trainDate2;
  private TextView       trainDate3;
  private TextView       trainDate4;
  private TextView       trainDate5;
  private TextView       trainDate6;
  private TextView       trainDate7;
  private TextView       trainDuration1;
  private TextView       trainDuration2;
  private TextView       trainDuration3;
  private TextView       trainDuration4;
  private TextView       trainDuration5;
  private TextView       trainDuration6;
  private TextView       trainDuration7;
  private TextView       trainSessions1;
  private TextView       trainSessions2;
  private TextView       trainSessions3;
  private TextView       trainSessions4;
  private TextView       trainSessions5;
  private TextView       trainSessions6;
  private TextView       trainSessions7;
  private TextView       trainCorrect1;
  private TextView       trainCorrect2;
  private TextView       trainCorrect3;
  private TextView       trainCorrect4;
  private TextView       trainCorrect5;
  private TextView       trainCorrect6;
  private TextView       trainCorrect7;
  private TextView       trainUncorrect1;
  private TextView       trainUncorrect2;
  private TextView       trainUncorrect3;
  private TextView       trainUncorrect4;
  private TextView       trainUncorrect5;
  private TextView       trainUncorrect6;
  private TextView       trainUncorrect7;
  private TextView       trainCards1;
  private TextView       trainCards2;
  private TextView       trainCards3;
  private TextView       trainCards4;
  private TextView       trainCards5;
  private TextView       trainCards6;
  private TextView       trainCards7;
  /**
   * Exam labels show the totals of sessions with TestType 2, 3 or 5; the examLevel labels below
   * are filled separately by showLevels.
   */
  private TextView       examDate1;
  private TextView       examDate2;
  private TextView       examDate3;
  private TextView       examDate4;
  private TextView       examDate5;
  private TextView       examDate6;
  private TextView       examDate7;
  private TextView       examDuration1;
  private TextView       examDuration2;
  private TextView       examDuration3;
  private TextView       examDuration4;
  private TextView       examDuration5;
  private TextView       examDuration6;
  private TextView       examDuration7;
  private TextView       examSessions1;
  private TextView       examSessions2;
  private TextView       examSessions3;
  private TextView       examSessions4;
  private TextView       examSessions5;
  private TextView       examSessions6;
  private TextView       examSessions7;
  private TextView       examCorrect1;
  private TextView       examCorrect2;
  private TextView       examCorrect3;
  private TextView       examCorrect4;
  private TextView       examCorrect5;
  private TextView       examCorrect6;
  private TextView       examCorrect7;
  private TextView       examUncorrect1;
  private TextView       examUncorrect2;
  private TextView       examUncorrect3;
  private TextView       examUncorrect4;
  private TextView       examUncorrect5;
  private TextView       examUncorrect6;
  private TextView       examUncorrect7;
  private TextView       examCards1;
  private TextView       examCards2;
  private TextView       examCards3;
  private TextView       examCards4;
  private TextView       examCards5;
  private TextView       examCards6;
  private TextView       examCards7;
  /**
   * Card counts for levels 0 to 6 from getLevelCounts. They are set only by showLevels, so they
   * are not refreshed when the period changes.
   */
  private TextView       examLevel0;
  private TextView       examLevel1;
  private TextView       examLevel2;
  private TextView       examLevel3;
  private TextView       examLevel4;
  private TextView       examLevel5;
  private TextView       examLevel6;
  /**
   * Period selectors; onClick maps each button id to periodType 0, 1 or 2.
   */
  private Button         daysButton;
  private Button         weeksButton;
  private Button         monthButton;
  /**
   * Set to this activity in onCreate and used as the context of the database error dialog.
   */
  private Context        context;
  /**
   * Handler bound to the main looper, created at the end of onCreate. The worker thread uses it to
   * run updateLabels on the UI thread.
   */
  private Handler        uiHandler = null;
  /**
   * Reset at the start of each worker run. It is set when loadStatistics or the posted label
   * update throws, and a failed load posts no label update.
   */
  private boolean        loadFailed = false;
  /**
   * Serialises the loads; loadSeq identifies the newest one, older ones skip their work.
   */
  private final Object   loadLock = new Object();
  /**
   * Incremented only in reloadStatistics, which runs on the main thread from onResume and onClick.
   * It is volatile so the worker and the posted runnable both read the latest value when they
   * compare it with their own seq.
   */
  private volatile int   loadSeq = 0;
  /**
   * Results for the seven periods, written by the worker in loadStatistics and read on the main
   * thread by updateLabels. Slot 0 is the current period and each higher slot is one period
   * further back.
   */
  private Stats          periodStats0 = null;
  private Stats          periodStats1 = null;
  private Stats          periodStats2 = null;
  private Stats          periodStats3 = null;
  private Stats          periodStats4 = null;
  private Stats          periodStats5 = null;
  private Stats          periodStats6 = null;
  /**
   * updateLabels overwrites rangeStart with the current time; loadStatistics keeps its moving
   * cursors in local variables of the same names.
   */
  private Date           rangeStart = new Date();
  private Date           rangeEnd = new Date();
  /* 0 = days, 1 = weeks, 2 = months */
  private byte           periodType = 0;
  /**
   * Set to true just before showLevels is called, so level counts are read at most once per
   * activity instance, even if that call throws.
   */
  private boolean        levelsShown = false;
  /**
   * Set in reloadStatistics and set again by the worker from its captured copy. It is cleared
   * after the posted update, after a failed load, in onPause (under loadLock) and in onDestroy.
   * computeStats and showLevels read it, so both must run before it is cleared.
   */
  private DataAdapter    databaseHelper = null;
  /**
   * Taken from the "userId" extra in onCreate, defaulting to empty. It is passed to getStatistics
   * but not to getLevelCounts.
   */
  private String         userId = "";
  
  /* Sum up the learn sessions within the given range */
  private Stats computeStats(Date rangeStart, Date rangeEnd)
  {
    // Returns a fresh Stats with every field at its default when the query yields nothing.
    // Otherwise it adds each returned session into the counters for its TestType group. Example:
    // sessions of type 1 (cards 8, known 6, wrong 2, duration 300), type 4 (cards 5, duration 120)
    // and type 1 (cards 4, known 3, wrong 1, duration 200) give skippedCount 2, learnedCount 12,
    // repeatCount 9, newCount 3, learnTime 500, correctCount 1, incorrectCount 5 and totalTime
    // 120.
    Stats stats = new Stats();
    int idx = 0;
    List<LearnSession> statList = new ArrayList<LearnSession>();
    try
    {
      // getStatistics is the only call in the try block that can throw the checked ParseException.
      // If it does, the catch logs it and the still-empty Stats is returned.
      statList = databaseHelper.getStatistics(rangeStart, rangeEnd, userId);
      if (statList.size() == 0)
        return stats;
      for (LearnSession stat : statList)
      {
        idx++;
        // The first list entry supplies LevelBeginAvg and the last supplies LevelEndAvg. With a
        // single entry, both come from that entry, because idx is 1 and equals the size on the
        // same pass.
        if (idx == 1) stats.lastRepeatTime = stat.LevelBeginAvg;
        if (idx >= statList.size()) stats.lastLearnTime = stat.LevelEndAvg;
        // Sessions whose TestType is not 1, 2, 3, 4 or 5 match no case and add nothing.
        switch (stat.TestType)
        {
          // TestType 1 feeds the train row: skippedCount counts the sessions, and learnedCount,
          // repeatCount and newCount sum the card, known and wrong numbers. hardCount repeats
          // learnedCount.
          case 1:
            stats.learnedCount += stat.NumOfCardsLearned;
            stats.repeatCount  += stat.NumOfKnownCards;
            stats.newCount     += stat.NumOfWrongCards;
            stats.skippedCount++;
            stats.hardCount    += stat.NumOfCardsLearned;
            stats.learnTime    += stat.LearnDuration;
            break;
          // Types 2, 3 and 5 are added together and feed the exam row, with learnStart counting
          // the sessions. repeatStart receives the same sum as easyCount.
          case 2:
          case 3:
          case 5:
            stats.easyCount   += stat.NumOfCardsLearned;
            stats.mediumCount += stat.NumOfKnownCards;
            stats.goodCount   += stat.NumOfWrongCards;
            stats.learnStart++;
            stats.repeatStart += stat.NumOfCardsLearned;
            stats.repeatTime  += stat.LearnDuration;
            break;
          // TestType 4 feeds the tut row: correctCount counts the sessions, incorrectCount sums
          // their cards and totalTime sums their durations.
          case 4:
            stats.correctCount++;
            stats.incorrectCount += stat.NumOfCardsLearned;
            stats.totalTime      += stat.LearnDuration;
            break;
        }
      }
      if (stats.repeatCount + stats.newCount > 0)
      {
        long avgTime = stats.learnTime / (stats.repeatCount + stats.newCount);
      }
      if (stats.mediumCount + stats.goodCount > 0)
      {
        long avgRepeatTime = stats.repeatTime / (stats.mediumCount + stats.goodCount);
      }
      // Both boundary values are divided by 100 before their difference is taken, so
      // lastSessionTime is in those scaled units. With no sessions this code is not reached and
      // all three keep their defaults.
      stats.lastLearnTime = stats.lastLearnTime / 100;
      stats.lastRepeatTime = stats.lastRepeatTime / 100;
      stats.lastSessionTime = stats.lastLearnTime - stats.lastRepeatTime;
    }
    catch (ParseException e)
    {
      // Only a ParseException is caught here. Any other exception, such as a null databaseHelper,
      // propagates through loadStatistics to the worker's catch, which marks the load as failed.
      AppLogger.logErrorWithTag("MS6StatisticsValues", "", e);
    }
    return stats;
  }
    
  /* Show the number of cards in the seven levels */
  private void showLevels()
  {
    // The argument is a literal empty string rather than userId. A null result leaves the seven
    // level labels as they were.
    LevelCounts counts = databaseHelper.getLevelCounts("");
    if (counts == null)
      return;
    examLevel0.setText(String.format("%d", counts.Level0));
    examLevel1.setText(String.format("%d", counts.Level1));
    examLevel2.setText(String.format("%d", counts.Level2)); 
    examLevel3.setText(String.format("%d", counts.Level3));
    examLevel4.setText(String.format("%d", counts.Level4));
    examLevel5.setText(String.format("%d", counts.Level5));
    examLevel6.setText(String.format("%d", counts.Level6));
  }
  
  private void readLocalStorageFlag()
  {
    SharedPreferences strore = AppUtils.getPreferences(this);
    @SuppressWarnings("unused")
    boolean useLocalStorage = strore.getBoolean("LocalStorage", false);
  }

  /**
   * This runs on the worker thread started by reloadStatistics and fills periodStats0 to
   * periodStats6, slot 0 being the current period and slot 6 the oldest. Its range bounds are local
   * and end at the bounds of the oldest period.
   */
  private void loadStatistics()
  {
    // cal records the time at which the load started; only the weeks branch reads it, to get the
    // week-of-year number.
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdfdt = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    Calendar c = Calendar.getInstance();
    // Builds today's window from 00:00:01 to 23:59:59. Only hour, minute and second are set, so
    // the milliseconds of the current clock remain in both bounds.
    c.setTime(new Date());
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 1);
    Date rangeStart = c.getTime();
    c.set(Calendar.HOUR_OF_DAY, 23);
    c.set(Calendar.MINUTE, 59);
    c.set(Calendar.SECOND, 59);
    Date rangeEnd = c.getTime();
    SimpleDateFormat sdfdtlong = new SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm");
    sdfdtlong.format(rangeStart);
    sdfdtlong.format(rangeEnd);
    // periodType can change on the main thread at any time. It is read once here, and a newer
    // reload's seq check stops an outdated result from reaching the labels.
    switch ((int)periodType)
    {
      // Days: slot 0 is today's window and each later slot moves both bounds back one day. After
      // six steps, slot 6 covers the day six days before today.
      case 0: // days
        periodStats0 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addDays(rangeStart, -1);
        rangeEnd = GlobalData.addDays(rangeEnd, -1);
        periodStats1 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addDays(rangeStart, -1);
        rangeEnd = GlobalData.addDays(rangeEnd, -1);
        periodStats2 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addDays(rangeStart, -1);
        rangeEnd = GlobalData.addDays(rangeEnd, -1);
        periodStats3 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addDays(rangeStart, -1);
        rangeEnd = GlobalData.addDays(rangeEnd, -1);
        periodStats4 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addDays(rangeStart, -1);
        rangeEnd = GlobalData.addDays(rangeEnd, -1);
        periodStats5 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addDays(rangeStart, -1);
        rangeEnd = GlobalData.addDays(rangeEnd, -1);
        periodStats6 = computeStats(rangeStart, rangeEnd);
        break;
      case 1: // weeks
        // Weeks: slot 0 runs from getWeekStart(-1) to getWeekEnd(0), and each later slot shifts
        // both bounds back by one week with addWeeks.
        rangeStart = GlobalData.getWeekStart(-1);
        rangeEnd = GlobalData.getWeekEnd(0);
        periodStats0 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addWeeks(rangeStart, -1);
        rangeEnd = GlobalData.addWeeks(rangeEnd, -1);
        periodStats1 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addWeeks(rangeStart, -1);
        rangeEnd = GlobalData.addWeeks(rangeEnd, -1);
        periodStats2 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addWeeks(rangeStart, -1);
        rangeEnd = GlobalData.addWeeks(rangeEnd, -1);
        periodStats3 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addWeeks(rangeStart, -1);
        rangeEnd = GlobalData.addWeeks(rangeEnd, -1);
        periodStats4 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addWeeks(rangeStart, -1);
        rangeEnd = GlobalData.addWeeks(rangeEnd, -1);
        periodStats5 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.addWeeks(rangeStart, -1);
        rangeEnd = GlobalData.addWeeks(rangeEnd, -1);
        periodStats6 = computeStats(rangeStart, rangeEnd);
        // currentIndex is set only in the weeks case, and only on slot 0. That is the slot whose
        // distanceFrom updateLabels calls to build the week labels.
        periodStats0.currentIndex = cal.get(Calendar.WEEK_OF_YEAR);
        break;
      case 2: // months
        // Months are not shifted from the previous slot: slot k takes its bounds directly from
        // getMonthStart(-k) and getMonthEnd(-k).
        rangeStart = GlobalData.getMonthStart(0);
        rangeEnd = GlobalData.getMonthEnd(0);
        periodStats0 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.getMonthStart(-1);
        rangeEnd = GlobalData.getMonthEnd(-1);
        periodStats1 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.getMonthStart(-2);
        rangeEnd = GlobalData.getMonthEnd(-2);
        periodStats2 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.getMonthStart(-3);
        rangeEnd = GlobalData.getMonthEnd(-3);
        periodStats3 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.getMonthStart(-4);
        rangeEnd = GlobalData.getMonthEnd(-4);
        periodStats4 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.getMonthStart(-5);
        rangeEnd = GlobalData.getMonthEnd(-5);
        periodStats5 = computeStats(rangeStart, rangeEnd);
        rangeStart = GlobalData.getMonthStart(-6);
        rangeEnd = GlobalData.getMonthEnd(-6);
        periodStats6 = computeStats(rangeStart, rangeEnd);
        break;
    }
  }
  
  /**
   * Starts a new load for the current periodType. It may be called again before an earlier load
   * finishes; loadSeq and loadLock ensure that only the newest call's results reach the labels.
   */
  private void reloadStatistics()
  {
    try
    {
      if (databaseHelper != null)
        databaseHelper = null;
      // If getInstance throws, an error dialog is shown and the activity finishes without starting
      // a worker.
      databaseHelper = DataAdapter.getInstance(this);
    }
    catch (Exception ex)
    {
      // The dialog's only button has no listener; finish is called right after show, without
      // waiting for the user.
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
      alertDialog.setTitle(getString(R.string.error_title_open_database)).setMessage(getString(R.string.error_message_open_database) + " " + ex.toString())
        .setPositiveButton(getString(R.string.back_menu_text), null);
      alertDialog.create().show();
      finish();
      return;
    }
    // The adapter is captured here because onPause may clear the field before the worker runs; the
    // worker restores it from this copy.
    final DataAdapter db = databaseHelper;
    // This call's ticket. A later call raises loadSeq, which turns this worker and its posted
    // runnable into no-ops.
    final int seq = ++loadSeq;
    Thread loadThread = new Thread()
    {
      @Override
      public void run()
      {
        // Loads run one at a time. onPause also takes this lock, so it waits for a running load to
        // finish before clearing databaseHelper.
        synchronized (loadLock)
        {
        // A newer reload was requested while this worker waited for the lock, so this worker stops
        // without loading anything.
        if (seq != loadSeq)
          return;
        loadFailed = false;
        // Restores the adapter that onPause may have cleared, so that computeStats does not hit a
        // null databaseHelper.
        databaseHelper = db;
        try
        {
          // Any exception from loading stops the update, and the labels keep their previous
          // values.
          loadStatistics();
        }
        catch (Exception ex)
        {
          loadFailed = true;
          AppLogger.logErrorWithTag("MS6StatisticsValues", "run", ex);
        }
        if (!loadFailed)
        {
          // TextViews may only be changed on the main thread, so the results are posted there
          // through uiHandler.
          uiHandler.post(new Runnable()
          {
            @Override
            public void run()
            {
              // Checked again on the main thread because a button press between the post and this
              // run makes these results outdated.
              if (seq != loadSeq)
                return;
              try
              {
                updateLabels();
                // Level counts do not depend on the period, so they are read only once. showLevels
                // needs databaseHelper, which is why it runs before the finally clears it.
                if (!levelsShown)
                {
                  levelsShown = true;
                  showLevels();
                }
              }
              catch (Exception ex)
              {
                loadFailed = true;
                AppLogger.logErrorWithTag("MS6StatisticsValues", "post", ex);
              }
              finally
              {
                // Clears the adapter reference after the UI update, whether or not it succeeded.
                if (databaseHelper != null)
                  databaseHelper = null;
              }
            }
          });
        }
        else
          if (databaseHelper != null)
            databaseHelper = null;
        }
      }
    };
    // The query work runs on this worker so the main thread is not blocked; only the label writes
    // go back to the main thread.
    loadThread.start();
  }

  /**
   * Runs on the main thread and writes the column headings for the current periodType, then the
   * values of the seven Stats slots into the three groups of labels.
   */
  private void updateLabels()
  {
    // Replaces any slot that was never computed with an empty Stats, so the label code below never
    // reads a null.
    if (periodStats0 == null) periodStats0 = new Stats();
    if (periodStats1 == null) periodStats1 = new Stats();
    if (periodStats2 == null) periodStats2 = new Stats();
    if (periodStats3 == null) periodStats3 = new Stats();
    if (periodStats4 == null) periodStats4 = new Stats();
    if (periodStats5 == null) periodStats5 = new Stats();
    if (periodStats6 == null) periodStats6 = new Stats();
    // Headings are computed from the time of this call, not from the bounds used by
    // loadStatistics, which were kept in local variables.
    rangeStart = new Date();
    SimpleDateFormat sdfdate = new SimpleDateFormat("dd-MM-yyyy");
    SimpleDateFormat sdfmonth = new SimpleDateFormat("MM-yyyy");
    switch ((int)periodType)
    {
      // Day headings use dd-MM-yyyy for today and each of the six days before it, in the same
      // order as the slots.
      case 0: // days
        tutDate1.setText(sdfdate.format(rangeStart.getTime()).toString());
        tutDate2.setText(sdfdate.format(GlobalData.addDays(rangeStart, -1)).toString());
        tutDate3.setText(sdfdate.format(GlobalData.addDays(rangeStart, -2)).toString());
        tutDate4.setText(sdfdate.format(GlobalData.addDays(rangeStart, -3)).toString());
        tutDate5.setText(sdfdate.format(GlobalData.addDays(rangeStart, -4)).toString());
        tutDate6.setText(sdfdate.format(GlobalData.addDays(rangeStart, -5)).toString());
        tutDate7.setText(sdfdate.format(GlobalData.addDays(rangeStart, -6)).toString());
        trainDate1.setText(sdfdate.format(rangeStart.getTime()).toString());
        trainDate2.setText(sdfdate.format(GlobalData.addDays(rangeStart, -1)).toString());
        trainDate3.setText(sdfdate.format(GlobalData.addDays(rangeStart, -2)).toString());
        trainDate4.setText(sdfdate.format(GlobalData.addDays(rangeStart, -3)).toString());
        trainDate5.setText(sdfdate.format(GlobalData.addDays(rangeStart, -4)).toString());
        trainDate6.setText(sdfdate.format(GlobalData.addDays(rangeStart, -5)).toString());
        trainDate7.setText(sdfdate.format(GlobalData.addDays(rangeStart, -6)).toString());
        examDate1.setText(sdfdate.format(rangeStart.getTime()).toString());
        examDate2.setText(sdfdate.format(GlobalData.addDays(rangeStart, -1)).toString());
        examDate3.setText(sdfdate.format(GlobalData.addDays(rangeStart, -2)).toString());
        examDate4.setText(sdfdate.format(GlobalData.addDays(rangeStart, -3)).toString());
        examDate5.setText(sdfdate.format(GlobalData.addDays(rangeStart, -4)).toString());
        examDate6.setText(sdfdate.format(GlobalData.addDays(rangeStart, -5)).toString());
        examDate7.setText(sdfdate.format(GlobalData.addDays(rangeStart, -6)).toString());
        break;
      case 1: // weeks
        // The first two week headings come from string resources; the other five are "KW" followed
        // by periodStats0.distanceFrom(2) to distanceFrom(6).
        tutDate1.setText(getString(R.string.statistic_actal_week));
        tutDate2.setText(getString(R.string.statistic_prev_week));
        tutDate3.setText(String.format("KW %d", periodStats0.distanceFrom(2)));
        tutDate4.setText(String.format("KW %d", periodStats0.distanceFrom(3)));
        tutDate5.setText(String.format("KW %d", periodStats0.distanceFrom(4)));
        tutDate6.setText(String.format("KW %d", periodStats0.distanceFrom(5)));
        tutDate7.setText(String.format("KW %d", periodStats0.distanceFrom(6)));
        // In weeks mode, the train and exam headings copy the tut headings so that all three
        // groups match.
        trainDate1.setText(tutDate1.getText());
        trainDate2.setText(tutDate2.getText());
        trainDate3.setText(tutDate3.getText());
        trainDate4.setText(tutDate4.getText());
        trainDate5.setText(tutDate5.getText());
        trainDate6.setText(tutDate6.getText());
        trainDate7.setText(tutDate7.getText());
        examDate1.setText(tutDate1.getText());
        examDate2.setText(tutDate2.getText());
        examDate3.setText(tutDate3.getText());
        examDate4.setText(tutDate4.getText());
        examDate5.setText(tutDate5.getText());
        examDate6.setText(tutDate6.getText());
        examDate7.setText(tutDate7.getText());
        break;
      case 2: // months
        // Month headings use MM-yyyy for the current month and the six months before it, through
        // addMonths.
        tutDate1.setText(sdfmonth.format(rangeStart.getTime()).toString());
        tutDate2.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -1)).toString());
        tutDate3.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -2)).toString());
        tutDate4.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -3)).toString());
        tutDate5.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -4)).toString());
        tutDate6.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -5)).toString());
        tutDate7.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -6)).toString());
        trainDate1.setText(sdfmonth.format(rangeStart.getTime()).toString());
        trainDate2.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -1)).toString());
        trainDate3.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -2)).toString());
        trainDate4.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -3)).toString());
        trainDate5.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -4)).toString());
        trainDate6.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -5)).toString());
        trainDate7.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -6)).toString());
        examDate1.setText(sdfmonth.format(rangeStart.getTime()).toString());
        examDate2.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -1)).toString());
        examDate3.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -2)).toString());
        examDate4.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -3)).toString());
        examDate5.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -4)).toString());
        examDate6.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -5)).toString());
        examDate7.setText(sdfmonth.format(GlobalData.addMonths(rangeStart, -6)).toString());
        break;
    }
    // The tut group shows the TestType 4 totals: duration from totalTime, sessions from
    // correctCount and cards from incorrectCount. The field names do not describe what the labels
    // show.
    tutDuration1.setText(periodStats0.formatTotalTime());
    tutDuration2.setText(periodStats1.formatTotalTime());
    tutDuration3.setText(periodStats2.formatTotalTime()); 
    tutDuration4.setText(periodStats3.formatTotalTime());
    tutDuration5.setText(periodStats4.formatTotalTime());
    tutDuration6.setText(periodStats5.formatTotalTime());
    tutDuration7.setText(periodStats6.formatTotalTime());
    tutSessions1.setText(String.format("%d", periodStats0.correctCount));
    tutSessions2.setText(String.format("%d", periodStats1.correctCount));
    tutSessions3.setText(String.format("%d", periodStats2.correctCount)); 
    tutSessions4.setText(String.format("%d", periodStats3.correctCount));
    tutSessions5.setText(String.format("%d", periodStats4.correctCount));
    tutSessions6.setText(String.format("%d", periodStats5.correctCount));
    tutSessions7.setText(String.format("%d", periodStats6.correctCount));
    tutCards1.setText(String.format("%d", periodStats0.incorrectCount));
    tutCards2.setText(String.format("%d", periodStats1.incorrectCount));
    tutCards3.setText(String.format("%d", periodStats2.incorrectCount)); 
    tutCards4.setText(String.format("%d", periodStats3.incorrectCount));
    tutCards5.setText(String.format("%d", periodStats4.incorrectCount));
    tutCards6.setText(String.format("%d", periodStats5.incorrectCount));
    tutCards7.setText(String.format("%d", periodStats6.incorrectCount));
    // The train group shows the TestType 1 totals: learnTime, skippedCount as sessions,
    // repeatCount as correct, newCount as uncorrect and learnedCount as cards. In the computeStats
    // example, the train labels read 2 sessions, 9 correct, 3 uncorrect and 12 cards.
    trainDuration1.setText(periodStats0.formatLearnTime());
    trainDuration2.setText(periodStats1.formatLearnTime());
    trainDuration3.setText(periodStats2.formatLearnTime()); 
    trainDuration4.setText(periodStats3.formatLearnTime());
    trainDuration5.setText(periodStats4.formatLearnTime());
    trainDuration6.setText(periodStats5.formatLearnTime());
    trainDuration7.setText(periodStats6.formatLearnTime());
    trainSessions1.setText(String.format("%d", periodStats0.skippedCount));
    trainSessions2.setText(String.format("%d", periodStats1.skippedCount));
    trainSessions3.setText(String.format("%d", periodStats2.skippedCount)); 
    trainSessions4.setText(String.format("%d", periodStats3.skippedCount));
    trainSessions5.setText(String.format("%d", periodStats4.skippedCount));
    trainSessions6.setText(String.format("%d", periodStats5.skippedCount));
    trainSessions7.setText(String.format("%d", periodStats6.skippedCount));
    trainCorrect1.setText(String.format("%d", periodStats0.repeatCount));
    trainCorrect2.setText(String.format("%d", periodStats1.repeatCount));
    trainCorrect3.setText(String.format("%d", periodStats2.repeatCount)); 
    trainCorrect4.setText(String.format("%d", periodStats3.repeatCount));
    trainCorrect5.setText(String.format("%d", periodStats4.repeatCount));
    trainCorrect6.setText(String.format("%d", periodStats5.repeatCount));
    trainCorrect7.setText(String.format("%d", periodStats6.repeatCount));
    trainUncorrect1.setText(String.format("%d", periodStats0.newCount));
    trainUncorrect2.setText(String.format("%d", periodStats1.newCount));
    trainUncorrect3.setText(String.format("%d", periodStats2.newCount)); 
    trainUncorrect4.setText(String.format("%d", periodStats3.newCount));
    trainUncorrect5.setText(String.format("%d", periodStats4.newCount));
    trainUncorrect6.setText(String.format("%d", periodStats5.newCount));
    trainUncorrect7.setText(String.format("%d", periodStats6.newCount));
    trainCards1.setText(String.format("%d", periodStats0.learnedCount));
    trainCards2.setText(String.format("%d", periodStats1.learnedCount));
    trainCards3.setText(String.format("%d", periodStats2.learnedCount)); 
    trainCards4.setText(String.format("%d", periodStats3.learnedCount));
    trainCards5.setText(String.format("%d", periodStats4.learnedCount));
    trainCards6.setText(String.format("%d", periodStats5.learnedCount));
    trainCards7.setText(String.format("%d", periodStats6.learnedCount));
    // The exam group shows the totals of types 2, 3 and 5: repeatTime, learnStart as sessions,
    // mediumCount as correct, goodCount as uncorrect and easyCount as cards.
    examDuration1.setText(periodStats0.formatRepeatTime());
    examDuration2.setText(periodStats1.formatRepeatTime());
    examDuration3.setText(periodStats2.formatRepeatTime()); 
    examDuration4.setText(periodStats3.formatRepeatTime());
    examDuration5.setText(periodStats4.formatRepeatTime());
    examDuration6.setText(periodStats5.formatRepeatTime());
    examDuration7.setText(periodStats6.formatRepeatTime());
    examSessions1.setText(String.format("%d", periodStats0.learnStart));
    examSessions2.setText(String.format("%d", periodStats1.learnStart));
    examSessions3.setText(String.format("%d", periodStats2.learnStart)); 
    examSessions4.setText(String.format("%d", periodStats3.learnStart));
    examSessions5.setText(String.format("%d", periodStats4.learnStart));
    examSessions6.setText(String.format("%d", periodStats5.learnStart));
    examSessions7.setText(String.format("%d", periodStats6.learnStart));
    examCorrect1.setText(String.format("%d", periodStats0.mediumCount));
    examCorrect2.setText(String.format("%d", periodStats1.mediumCount));
    examCorrect3.setText(String.format("%d", periodStats2.mediumCount)); 
    examCorrect4.setText(String.format("%d", periodStats3.mediumCount));
    examCorrect5.setText(String.format("%d", periodStats4.mediumCount));
    examCorrect6.setText(String.format("%d", periodStats5.mediumCount));
    examCorrect7.setText(String.format("%d", periodStats6.mediumCount));
    examUncorrect1.setText(String.format("%d", periodStats0.goodCount));
    examUncorrect2.setText(String.format("%d", periodStats1.goodCount));
    examUncorrect3.setText(String.format("%d", periodStats2.goodCount)); 
    examUncorrect4.setText(String.format("%d", periodStats3.goodCount));
    examUncorrect5.setText(String.format("%d", periodStats4.goodCount));
    examUncorrect6.setText(String.format("%d", periodStats5.goodCount));
    examUncorrect7.setText(String.format("%d", periodStats6.goodCount));
    examCards1.setText(String.format("%d", periodStats0.easyCount));
    examCards2.setText(String.format("%d", periodStats1.easyCount));
    examCards3.setText(String.format("%d", periodStats2.easyCount)); 
    examCards4.setText(String.format("%d", periodStats3.easyCount));
    examCards5.setText(String.format("%d", periodStats4.easyCount));
    examCards6.setText(String.format("%d", periodStats5.easyCount));
    examCards7.setText(String.format("%d", periodStats6.easyCount));
  }
  
  /**
   * Sets up the layout, title and action bar, looks up every label and button, and creates
   * uiHandler. Loading does not start here; onResume starts it.
   */
  @Override
   public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.statistics_values);
    // Without extras, userId keeps its empty default and is passed to getStatistics as is.
    Bundle extras = getIntent().getExtras();  
    if (extras != null) 
      userId = extras.getString("userId", "");
    context = this;
    // getActionBar exists only from API level 11, so the up arrow is enabled only on those
    // versions.
    if (android.os.Build.VERSION.SDK_INT >= 11)
    {
      ActionBar actionBar = getActionBar();
      if (actionBar != null)
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    readLocalStorageFlag();
    setTitle(getString(R.string.statistic_title));
    // On API 11 and later, the header view in the layout is hidden; the title comes from the
    // setTitle call above.
    if (android.os.Build.VERSION.SDK_INT >= 11)
    {
      View head = findViewById(R.id.statistic_header_text);
      head.setVisibility(View.GONE);
    }
    // These casts assume that every id exists in statistics_values. A missing id leaves a field
    // null, and updateLabels would then fail on the main thread.
    tutDate1 = (TextView) findViewById(R.id.stat_tut_date1);
    tutDate2 = (TextView) findViewById(R.id.stat_tut_date2);
    tutDate3 = (TextView) findViewById(R.id.stat_tut_date3);
    tutDate4 = (TextView) findViewById(R.id.stat_tut_date4);
    tutDate5 = (TextView) findViewById(R.id.stat_tut_date5);
    tutDate6 = (TextView) findViewById(R.id.stat_tut_date6);
    tutDate7 = (TextView) findViewById(R.id.stat_tut_date7);
    tutDuration1 = (TextView) findViewById(R.id.stat_tut_duration1);
    tutDuration2 = (TextView) findViewById(R.id.stat_tut_duration2);
    tutDuration3 = (TextView) findViewById(R.id.stat_tut_duration3); 
    tutDuration4 = (TextView) findViewById(R.id.stat_tut_duration4);
    tutDuration5 = (TextView) findViewById(R.id.stat_tut_duration5);
    tutDuration6 = (TextView) findViewById(R.id.stat_tut_duration6);
    tutDuration7 = (TextView) findViewById(R.id.stat_tut_duration7);
    tutSessions1 = (TextView) findViewById(R.id.stat_tut_sessions1);
    tutSessions2 = (TextView) findViewById(R.id.stat_tut_sessions2);
    tutSessions3 = (TextView) findViewById(R.id.stat_tut_sessions3); 
    tutSessions4 = (TextView) findViewById(R.id.stat_tut_sessions4);
    tutSessions5 = (TextView) findViewById(R.id.stat_tut_sessions5);
    tutSessions6 = (TextView) findViewById(R.id.stat_tut_sessions6);
    tutSessions7 = (TextView) findViewById(R.id.stat_tut_sessions7);
    tutCards1 = (TextView) findViewById(R.id.stat_tut_cards1);
    tutCards2 = (TextView) findViewById(R.id.stat_tut_cards2);
    tutCards3 = (TextView) findViewById(R.id.stat_tut_cards3); 
    tutCards4 = (TextView) findViewById(R.id.stat_tut_cards4);
    tutCards5 = (TextView) findViewById(R.id.stat_tut_cards5);
    tutCards6 = (TextView) findViewById(R.id.stat_tut_cards6);
    tutCards7 = (TextView) findViewById(R.id.stat_tut_cards7);
    trainDate1 = (TextView) findViewById(R.id.stat_train_date1);
    trainDate2 = (TextView) findViewById(R.id.stat_train_date2);
    trainDate3 = (TextView) findViewById(R.id.stat_train_date3);
    trainDate4 = (TextView) findViewById(R.id.stat_train_date4);
    trainDate5 = (TextView) findViewById(R.id.stat_train_date5);
    trainDate6 = (TextView) findViewById(R.id.stat_train_date6);
    trainDate7 = (TextView) findViewById(R.id.stat_train_date7);
    trainDuration1 = (TextView) findViewById(R.id.stat_train_duration1);
    trainDuration2 = (TextView) findViewById(R.id.stat_train_duration2);
    trainDuration3 = (TextView) findViewById(R.id.stat_train_duration3); 
    trainDuration4 = (TextView) findViewById(R.id.stat_train_duration4);
    trainDuration5 = (TextView) findViewById(R.id.stat_train_duration5);
    trainDuration6 = (TextView) findViewById(R.id.stat_train_duration6);
    trainDuration7 = (TextView) findViewById(R.id.stat_train_duration7);
    trainSessions1 = (TextView) findViewById(R.id.stat_train_sessions1);
    trainSessions2 = (TextView) findViewById(R.id.stat_train_sessions2);
    trainSessions3 = (TextView) findViewById(R.id.stat_train_sessions3); 
    trainSessions4 = (TextView) findViewById(R.id.stat_train_sessions4);
    trainSessions5 = (TextView) findViewById(R.id.stat_train_sessions5);
    trainSessions6 = (TextView) findViewById(R.id.stat_train_sessions6);
    trainSessions7 = (TextView) findViewById(R.id.stat_train_sessions7);
    trainCorrect1 = (TextView) findViewById(R.id.stat_train_correct1);
    trainCorrect2 = (TextView) findViewById(R.id.stat_train_correct2);
    trainCorrect3 = (TextView) findViewById(R.id.stat_train_correct3); 
    trainCorrect4 = (TextView) findViewById(R.id.stat_train_correct4);
    trainCorrect5 = (TextView) findViewById(R.id.stat_train_correct5);
    trainCorrect6 = (TextView) findViewById(R.id.stat_train_correct6);
    trainCorrect7 = (TextView) findViewById(R.id.stat_train_correct7);
    trainUncorrect1 = (TextView) findViewById(R.id.stat_train_uncorrect1);
    trainUncorrect2 = (TextView) findViewById(R.id.stat_train_uncorrect2);
    trainUncorrect3 = (TextView) findViewById(R.id.stat_train_uncorrect3); 
    trainUncorrect4 = (TextView) findViewById(R.id.stat_train_uncorrect4);
    trainUncorrect5 = (TextView) findViewById(R.id.stat_train_uncorrect5);
    trainUncorrect6 = (TextView) findViewById(R.id.stat_train_uncorrect6);
    trainUncorrect7 = (TextView) findViewById(R.id.stat_train_uncorrect7);
    trainCards1 = (TextView) findViewById(R.id.stat_train_cards1);
    trainCards2 = (TextView) findViewById(R.id.stat_train_cards2);
    trainCards3 = (TextView) findViewById(R.id.stat_train_cards3); 
    trainCards4 = (TextView) findViewById(R.id.stat_train_cards4);
    trainCards5 = (TextView) findViewById(R.id.stat_train_cards5);
    trainCards6 = (TextView) findViewById(R.id.stat_train_cards6);
    trainCards7 = (TextView) findViewById(R.id.stat_train_cards7);
    examDate1 = (TextView) findViewById(R.id.stat_exam_date1);
    examDate2 = (TextView) findViewById(R.id.stat_exam_date2);
    examDate3 = (TextView) findViewById(R.id.stat_exam_date3);
    examDate4 = (TextView) findViewById(R.id.stat_exam_date4);
    examDate5 = (TextView) findViewById(R.id.stat_exam_date5);
    examDate6 = (TextView) findViewById(R.id.stat_exam_date6);
    examDate7 = (TextView) findViewById(R.id.stat_exam_date7);
    examDuration1 = (TextView) findViewById(R.id.stat_exam_duration1);
    examDuration2 = (TextView) findViewById(R.id.stat_exam_duration2);
    examDuration3 = (TextView) findViewById(R.id.stat_exam_duration3); 
    examDuration4 = (TextView) findViewById(R.id.stat_exam_duration4);
    examDuration5 = (TextView) findViewById(R.id.stat_exam_duration5);
    examDuration6 = (TextView) findViewById(R.id.stat_exam_duration6);
    examDuration7 = (TextView) findViewById(R.id.stat_exam_duration7);
    examSessions1 = (TextView) findViewById(R.id.stat_exam_sessions1);
    examSessions2 = (TextView) findViewById(R.id.stat_exam_sessions2);
    examSessions3 = (TextView) findViewById(R.id.stat_exam_sessions3); 
    examSessions4 = (TextView) findViewById(R.id.stat_exam_sessions4);
    examSessions5 = (TextView) findViewById(R.id.stat_exam_sessions5);
    examSessions6 = (TextView) findViewById(R.id.stat_exam_sessions6);
    examSessions7 = (TextView) findViewById(R.id.stat_exam_sessions7);
    examCorrect1 = (TextView) findViewById(R.id.stat_exam_correct1);
    examCorrect2 = (TextView) findViewById(R.id.stat_exam_correct2);
    examCorrect3 = (TextView) findViewById(R.id.stat_exam_correct3); 
    examCorrect4 = (TextView) findViewById(R.id.stat_exam_correct4);
    examCorrect5 = (TextView) findViewById(R.id.stat_exam_correct5);
    examCorrect6 = (TextView) findViewById(R.id.stat_exam_correct6);
    examCorrect7 = (TextView) findViewById(R.id.stat_exam_correct7);
    examUncorrect1 = (TextView) findViewById(R.id.stat_exam_uncorrect1);
    examUncorrect2 = (TextView) findViewById(R.id.stat_exam_uncorrect2);
    examUncorrect3 = (TextView) findViewById(R.id.stat_exam_uncorrect3); 
    examUncorrect4 = (TextView) findViewById(R.id.stat_exam_uncorrect4);
    examUncorrect5 = (TextView) findViewById(R.id.stat_exam_uncorrect5);
    examUncorrect6 = (TextView) findViewById(R.id.stat_exam_uncorrect6);
    examUncorrect7 = (TextView) findViewById(R.id.stat_exam_uncorrect7);
    examCards1 = (TextView) findViewById(R.id.stat_exam_cards1);
    examCards2 = (TextView) findViewById(R.id.stat_exam_cards2);
    examCards3 = (TextView) findViewById(R.id.stat_exam_cards3); 
    examCards4 = (TextView) findViewById(R.id.stat_exam_cards4);
    examCards5 = (TextView) findViewById(R.id.stat_exam_cards5);
    examCards6 = (TextView) findViewById(R.id.stat_exam_cards6);
    examCards7 = (TextView) findViewById(R.id.stat_exam_cards7);
    examLevel0 = (TextView) findViewById(R.id.stat_level_0);
    examLevel1 = (TextView) findViewById(R.id.stat_level_1);
    examLevel2 = (TextView) findViewById(R.id.stat_level_2); 
    examLevel3 = (TextView) findViewById(R.id.stat_level_3);
    examLevel4 = (TextView) findViewById(R.id.stat_level_4);
    examLevel5 = (TextView) findViewById(R.id.stat_level_5);
    examLevel6 = (TextView) findViewById(R.id.stat_level_6);
    daysButton = (Button)findViewById(R.id.stat_days);
    weeksButton = (Button)findViewById(R.id.stat_weeks);
    monthButton = (Button)findViewById(R.id.stat_month);
    // The activity handles all three buttons itself in onClick.
    daysButton.setOnClickListener(this);
    weeksButton.setOnClickListener(this);
    monthButton.setOnClickListener(this);
    // Created last in onCreate, but always before onResume starts the first worker that posts to
    // it.
    uiHandler = new Handler(Looper.getMainLooper());
  }
  
  /**
   * Returns true without inflating any items.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return true;
  }
  
  /**
   * Clears the adapter reference and sets RESULT_OK with an empty Intent as the result for the
   * caller.
   */
  @Override
  public void onDestroy()
  {
    if (databaseHelper != null)
      databaseHelper = null;
    setResult(RESULT_OK, new Intent());
    super.onDestroy();
  }
 
  /**
   * The action bar's up arrow (android.R.id.home) finishes the activity.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    switch (id)
    {
      case android.R.id.home:
        finish();
        break;
      default:
        break;
    }
    // Returns false for every item, including home after finish.
    return false;
  }
  
  /**
   * Clears databaseHelper under loadLock, so a load that is running finishes first and the main
   * thread blocks until it does. Exceptions are only logged, so super.onPause is still reached.
   */
  @Override
  protected void onPause()
  {
    try
    {
      synchronized (loadLock)
      {
        if (databaseHelper != null)
          databaseHelper = null;
      }
    }
    catch (Exception ex)
    {
      AppLogger.logErrorWithTag("MS6StatisticsValues", "", ex);
    }
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
    
  /**
   * Reloads every time the activity comes to the front, so results reflect sessions recorded while
   * it was in the background.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    reloadStatistics();
  }

  /**
   * Maps the clicked button to a period type and reloads. A view that is not one of the three
   * buttons returns before periodType is changed.
   */
  @Override
  public void onClick(View v)
  {
    int newPeriodType = 0;
    if (v.getId() == R.id.stat_days)
      newPeriodType = 0;
    else if (v.getId() == R.id.stat_weeks)
      newPeriodType = 1;
    else if (v.getId() == R.id.stat_month)
      newPeriodType = 2;
    else return;
    // The new type is stored before reloadStatistics, because the worker reads periodType inside
    // loadStatistics rather than taking it as an argument.
    periodType = (byte)newPeriodType;
    reloadStatistics();
  }
}
