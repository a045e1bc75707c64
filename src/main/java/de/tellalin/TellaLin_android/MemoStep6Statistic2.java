/*
 * Shows a learner's statistics screen as five tab layouts holding bar charts: cards per level,
 * cards due over the coming days, learning time and cards learned per period, and right versus
 * wrong answers per period. onCreate configures the charts. loadInBackground then counts card
 * schedules on a worker thread and posts to a main-looper Handler, which fills the level and
 * preview charts from the shared levelCounts and dayCounts arrays. Period charts are built
 * synchronously by loadPeriodData: first for the seven-day range, then whenever one of six period
 * buttons is clicked. Tabs past the first are gated by checkPremium, and a StatisticsFragment that
 * receives the userId is added on create and removed on close.
 */
package de.tellalin.TellaLin_android;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.tabs.TabLayout;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.shop.MemoStep6Shop;
import de.tellalin.TellaLin_android.statistic.DayLabelFormatter;
import de.tellalin.TellaLin_android.statistic.MonthFormatter;
import de.tellalin.TellaLin_android.statistic.PastDayLabelFormatter;
import de.tellalin.TellaLin_android.statistic.PrefixValueFormatter;
import de.tellalin.TellaLin_android.statistic.SuffixValueFormatter;
import de.tellalin.TellaLin_android.statistic.WeekLabelFormatter;
import de.tellalin.TellaLin_android.statistic.XYMarkerView;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.tellalin_android_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as click listener for the six period buttons and as value-selected listener for the level
 * and preview charts. Its AdapterView callbacks do nothing, and onTouch returns false so touches
 * are not consumed.
 */
public class MemoStep6Statistic2 extends MemoStep6Base implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, View.OnTouchListener, OnChartValueSelectedListener, StatisticsFragment.OnFragmentInteractionListener {
	/**
	 * Bar colours for the level chart, applied by bar index: level 0 blue, levels 1 to 5 orange,
	 * level 6 green. levelCounts has length 7, so the chart has seven bars and the eighth colour
	 * is not reached.
	 */
	private static int[] levelColors = {
	    Color.rgb(65, 105, 225),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(0, 128, 0),
        Color.rgb(0, 128, 0)
    };
    /**
     * Bar colours for the due-day preview, one per dayCounts slot; all eight are the same orange,
     * so slot 0 looks like the other days.
     */
    private static int[] dayColors = {
	    Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0),
        Color.rgb(255, 140, 0)
    };
    /**
     * Passed to every axis of every chart as its label font.
     */
    protected Typeface typeface;
    /**
     * Set to this activity in onCreate; used by dialogs, the premium check and the shop intent,
     * and cast to Activity for the scene transition.
     */
    private Context context;
    private TabLayout tabLayout;
    private LinearLayout levelLayout;
    private LinearLayout progressLayout;
    private LinearLayout successLayout;
    private LinearLayout previewLayout;
    private LinearLayout resultLayout;
    private BarChart levelChart;
    private BarChart activityChart;
    private BarChart successChart;
    private BarChart previewChart;
    /**
     * Holds the DataAdapter singleton while a load runs; each loader sets it from getInstance, and
     * the background load clears it to null when done.
     */
    private DataAdapter database = null;
    /**
     * Turned true after the first successful fill of the level and preview charts.
     */
    private boolean chartsLoaded = false;
    /**
     * Main-looper handler created in onCreate before loadInBackground starts; the worker thread
     * uses it to move chart work back to the UI thread.
     */
    private Handler handler = null;
    /**
     * Set by either the worker thread or the posted runnable when loading throws; the worker
     * checks it right after loadStatistics to decide whether to post the chart fill.
     */
    private boolean loadFailed = false;
    /**
     * Taken from the launching intent's userId extra; stays empty if the extra is missing, and is
     * passed to every DataAdapter query and to the fragment.
     */
    private String userId = "";
    /**
     * Reused rectangle filled by getBarBounds in onValueSelected, so a selection does not allocate
     * a new RectF.
     */
    private final RectF valueRect = new RectF();
    /**
     * Cards per level 0 to 6, written by loadStatistics on the worker thread and read by the
     * runnable it posts afterwards.
     */
    int[] levelCounts = null;
    /**
     * Index 0 counts cards due today or earlier, and indices 1 to 7 count cards due that many days
     * ahead; cards at level 0 are left out.
     */
    int[] dayCounts = null;

    /**
     * Both times are in seconds. Only dateDays and AppUtils.getTodayStart() are used. Example:
     * todayStart + 3 * 86400 + 100 gives 3.
     */
    private long daysBetween(long dateDays,long nowDays){
        // 86400 seconds per day
        long diffDays = (long) Math.floor((dateDays - AppUtils.getTodayStart()) / 86400L);

        String triggerText = "Anzahl der Tage Gerundet: " + String.valueOf(diffDays);
        // Long division truncates toward zero before Math.floor sees it, so a due time less than
        // one day before todayStart also gives 0. For example todayStart - 100 gives 0, while
        // todayStart - 86500 gives -1.
        return diffDays;
    }

    /**
     * Configures the level chart for display: no zooming or scaling, values drawn above bars, x
     * labels with a Level prefix, and both y axes starting at zero with 15 percent headroom on
     * top. It is called in onCreate and again on the main thread right before fillLevelChart, and
     * registers this activity for value selection.
     */
    private void setupLevelChart(BarChart sChart) {
		sChart.setOnChartValueSelectedListener(this);
        sChart.setDrawValueAboveBar(true);

        Description description = sChart.getDescription();
        description.setEnabled(false);
        sChart.setDrawBarShadow(false);
        sChart.setMaxVisibleValueCount(60);
        sChart.setPinchZoom(false);
        sChart.setDrawGridBackground(false);
        sChart.setScaleEnabled(false);

        PrefixValueFormatter levelFormatter = new PrefixValueFormatter("Level");

        XAxis xAxis = sChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(typeface);
		xAxis.setDrawGridLines(false);
		// Granularity 1 keeps labels on whole indices, so each bar index 0 to 6 gets exactly one
		// level label and no fractional steps.
		xAxis.setGranularity(1f);
		xAxis.setLabelCount(7);

        xAxis.setValueFormatter(levelFormatter);

        SuffixValueFormatter suffixFormatter = new SuffixValueFormatter("");

        YAxis leftAxis = sChart.getAxisLeft();
        leftAxis.setTypeface(typeface);
        // Eight labels are requested but not forced, so the library may pick round steps near that
        // count.
        leftAxis.setLabelCount(8,false);
        leftAxis.setValueFormatter(suffixFormatter);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = sChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setTypeface(typeface);
        rightAxis.setLabelCount(8,false);
        rightAxis.setValueFormatter(suffixFormatter);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        Legend l = sChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(12f);
        l.setXEntrySpace(4f);

        // The marker shows the tapped bar's x label through the same formatter, so its text
        // matches the axis.
        XYMarkerView mv = new XYMarkerView(this, levelFormatter);
		mv.setChartView(sChart); // For bounds control
		sChart.setMarker(mv); // Set the marker to the chart

		// The legend settings above stay in place, but the legend is then hidden, so this
		// single-set chart shows no legend box.
		sChart.getLegend().setEnabled(false);
    }
	
	/**
	 * Builds one bar per counts index at x = index, so bar 3 shows the number of level-3 cards.
	 * Math.ceil leaves an int unchanged; the float cast is what BarEntry takes.
	 */
	private void fillLevelChart(BarChart sChart, int[] counts) {
	     ArrayList<BarEntry> values = new ArrayList<BarEntry>();	        
	     for (int i = 0; i < counts.length; i++) {
	    	 values.add(new BarEntry(i, (float) Math.ceil(counts[i])));	    	 
	    	 String triggerText = String.valueOf(i);
	     }	
	     // Axis maxima are reset before each fill, so a cap of 12 fixed for earlier small data
	     // does not clip bars once counts have grown.
	     sChart.getAxisLeft().resetAxisMaximum();
	     sChart.getAxisRight().resetAxisMaximum();
	     
	     BarDataSet set1 = new BarDataSet(values,"Level");	     
		 set1.setColors(levelColors);
		 // Small data get a fixed top of 12 so a few cards do not stretch to full height. For
		 // example, a maximum of 3 shows on a 0 to 12 scale, while a maximum of 11 lets the axis
		 // scale itself with its 15 percent top space.
		 if (set1.getYMax() <= 10f) {
             sChart.getAxisLeft().setAxisMaximum(12f);
             sChart.getAxisRight().setAxisMaximum(12f);
         }	
		 BarData allData = new BarData(set1);
		 allData.setValueTextSize(13f);
		 // Bar value labels reuse the left axis formatter, so the numbers above bars read the same
		 // as the axis labels.
		 allData.setValueFormatter(sChart.getAxisLeft().getValueFormatter());
		 sChart.setData(allData);
		 // animateY redraws the chart with bars growing from zero over 500 ms.
		 sChart.animateY(500);
	}

	/**
	 * Shows the layout for the selected tab position and hides the other four. Positions 1 to 4
	 * need premium; without it tab 0 is reselected, which calls showTab again through the listener
	 * and shows the level layout. Unknown positions change no visibility but still bold the tab
	 * text.
	 */
	private void showTab(TabLayout.Tab tab) {
        String triggerText = String.valueOf(tab.getPosition());

        int position = tab.getPosition();
        // The premium check runs before any visibility change, so a refused tab never shows its
        // layout; checkPremium has already opened its dialog when it returns false.
        if (position > 0 && !checkPremium()) {
            tabLayout.getTabAt(0).select();
            return;
        }

        switch (position) {
	    // Each case first makes its own layout visible, then sets each other layout GONE if it is
	    // not already, leaving exactly one of the five visible.
	    case 0:
	    	levelLayout.setVisibility(View.VISIBLE);
	    	if (progressLayout.getVisibility() != View.GONE) {
	    		progressLayout.setVisibility(View.GONE);
	    	}
	    	if (successLayout.getVisibility() != View.GONE) {
	    		successLayout.setVisibility(View.GONE);
	    	}
	    	if (previewLayout.getVisibility() != View.GONE) {
	    		previewLayout.setVisibility(View.GONE);
	    	}
	    	if (resultLayout.getVisibility() != View.GONE) {
	    		resultLayout.setVisibility(View.GONE);
	    	}
	 	    break;
	    case 1:
            progressLayout.setVisibility(View.VISIBLE);
	    	if (levelLayout.getVisibility() != View.GONE) {
	    		levelLayout.setVisibility(View.GONE);
	    	}
	    	if (successLayout.getVisibility() != View.GONE) {
	    		successLayout.setVisibility(View.GONE);
	    	}
	    	if (previewLayout.getVisibility() != View.GONE) {
	    		previewLayout.setVisibility(View.GONE);
	    	}
	    	if (resultLayout.getVisibility() != View.GONE) {
	    		resultLayout.setVisibility(View.GONE);
	    	}

	 	    break;
	    case 2:
            successLayout.setVisibility(View.VISIBLE);
	    	if (levelLayout.getVisibility() != View.GONE) {
	    		levelLayout.setVisibility(View.GONE);
	    	}
	    	if (progressLayout.getVisibility() != View.GONE) {
	    		progressLayout.setVisibility(View.GONE);
	    	}
	    	if (previewLayout.getVisibility() != View.GONE) {
	    		previewLayout.setVisibility(View.GONE);
	    	}
	    	if (resultLayout.getVisibility() != View.GONE) {
	    		resultLayout.setVisibility(View.GONE);
	    	}

	 	    break;
	    case 3:
            previewLayout.setVisibility(View.VISIBLE);
	    	if (levelLayout.getVisibility() != View.GONE) {
	    		levelLayout.setVisibility(View.GONE);
	    	}
	    	if (progressLayout.getVisibility() != View.GONE) {
	    		progressLayout.setVisibility(View.GONE);
	    	}
	    	if (successLayout.getVisibility() != View.GONE) {
	    		successLayout.setVisibility(View.GONE);
	    	}
	    	if (resultLayout.getVisibility() != View.GONE) {
	    		resultLayout.setVisibility(View.GONE);
	    	}

	 	    break;	 	    
	    case 4:
            resultLayout.setVisibility(View.VISIBLE);
	    	if (levelLayout.getVisibility() != View.GONE) {
	    		levelLayout.setVisibility(View.GONE);
	    	}
	    	if (progressLayout.getVisibility() != View.GONE) {
	    		progressLayout.setVisibility(View.GONE);
	    	}
	    	if (successLayout.getVisibility() != View.GONE) {
	    		successLayout.setVisibility(View.GONE);
	    	}
	    	if (previewLayout.getVisibility() != View.GONE) {
	    		previewLayout.setVisibility(View.GONE);
	    	}

	 	    break;
	    default:
	    	break;
	}

	// Bolds the text views inside the selected tab; onTabUnselected sets the previous tab back to
	// normal, so only the current label is bold.
	for (int i = 0; i < tab.view.getChildCount(); i++) {
		View tabViewChild = tab.view.getChildAt(i);
		if (tabViewChild instanceof TextView) {
			((TextView) tabViewChild).setTypeface(null, Typeface.BOLD);
		}
	}
	}
	
	/**
	 * Fills levelCounts and dayCounts from the user's card schedules. It runs on the worker thread
	 * started by loadInBackground and touches no views. New arrays are made on every call, so an
	 * earlier result is replaced rather than added to.
	 */
	private void loadStatistics(boolean openDB) {
		levelCounts = new int[7];
		dayCounts = new int[8]; // Lerndaten + 7 Tage
 		if (database != null) {
 			database = null;
 		}
		database = DataAdapter.getInstance(this);
    	List<Card> cards = DataAdapter.getInstance(this).getCardSchedules(userId);
    	// With no schedules both arrays stay all zero, and the charts are later filled with zero
    	// bars.
    	if (cards == null) return;
    	int countCard = cards.size();
    	for (int i = 0; i < countCard; i++) {
    		Card card = cards.get(i);
    		// Levels above 6 are not counted, because levelCounts has slots 0 to 6 only.
    		if (card.Level <= 6) levelCounts[card.Level]++;
    		long triggerDate = card.NextDate;

    		long nowDate = AppUtils.getCurrentTime();
            long difference = daysBetween(triggerDate, nowDate);

            // Overdue and due-today cards go to slot 0, but only above level 0. For example, a
            // level-2 card with difference -3 counts in slot 0, while a level-0 card with the same
            // difference counts nowhere.
            if (difference <= 0 && card.Level > 0) {
                dayCounts[0]++;
            }
            else {
                // A card with difference 1 to 7 lands in slot i2; differences above 7 are not
                // counted in any slot.
                for (int i2 = 1; i2 <= 7; i2++) {
                    if (daysBetween(triggerDate, nowDate) == i2 && card.Level > 0) {
                        dayCounts[i2]++;
                    }
                }
            }
    	}
	}

	/**
	 * Rebuilds only the activity chart (isActivity true) or only the success chart, for period 1
	 * (days), 2 (weeks) or 3 (months), by calling loadPeriodData with isOnLoad false.
	 */
	private void updatePeriod(boolean isActivity, byte periodID) {
		loadPeriodData(false,isActivity,periodID,false);
	}

   /**
    * Loads learn sessions for a period, sums them into tick buckets and passes the sums to the
    * chart setup methods. It runs on the calling thread, which is the main thread for both
    * onCreate and onClick. With isOnLoad and isActivity both true it fills both period charts; any
    * exception is only printed.
    */
   private void loadPeriodData(boolean stopThreadAfterLoad, boolean isActivity, byte periodID, boolean isOnLoad) {
	   List<LearnSession> sessions = new ArrayList<LearnSession>();
	   Date periodStartDate = new Date();
	   Date periodEndDate = new Date();	   
	   
	try {
		if (database != null) {
			database = null;
		}
		database = DataAdapter.getInstance(this);	
		Calendar calendar = Calendar.getInstance();
				
		// Period 1 spans today and the six days before it, from 00:00:01 six days ago to 23:59:59
		// today; on a Wednesday that is the previous Thursday through Wednesday. Periods 2 and 3
		// take their bounds from the GlobalData week and month helpers. Any other ID keeps both
		// dates at the current moment.
		switch (periodID) {
		 case 1:
			calendar.setTime(new Date());
		   	calendar.set(Calendar.HOUR_OF_DAY, 23);
		   	calendar.set(Calendar.MINUTE, 59);
		   	calendar.set(Calendar.SECOND, 59);				
		   	periodEndDate = calendar.getTime();			   				
   		    calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 1);				
			calendar.add(Calendar.DAY_OF_YEAR, -6);				
  		    periodStartDate = calendar.getTime();
  		    break;
		 case 2:
			 periodEndDate = GlobalData.getWeekEnd(0);
             periodStartDate = GlobalData.getWeekStart(-7);
 			break;
		 case 3:
			 periodEndDate = GlobalData.getMonthEnd(0);
             periodStartDate = GlobalData.getMonthStart(-11);
			break;
		 default: break;
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm");					
		String start = dateFormat.format(periodStartDate);
		String end = dateFormat.format(periodEndDate);				

		// Seven buckets are used for days and weeks and twelve for months; any other period keeps
		// 7. Indices past the last bucket are clamped further down.
		int tick = 7;
        switch (periodID) {
		 case 1:
    		    tick = 7;
	   		    break;
		 case 2:
			 	tick = 7;
				break;
		 case 3:
			 	tick = 12;
				break;
	   	 default: break;
   		}		
		float[] entries = new float[tick];
		int[] cardEntries = new int[tick];		
		int[] knownEntries = new int[tick];
		int[] knownWrongs = new int[tick];
		// Sessions are bucketed in the order getStatistics returns them. The bucket index only
		// grows, so sessions are expected in ascending start time.
		sessions = DataAdapter.getInstance(this).getStatistics(periodStartDate, periodEndDate, userId);
		// current is the bucket index reached so far, and last is the index the present session is
		// added to. Both start at bucket 0, the period's first day, week or month.
		int current = 0;
		int last = 0;
		
		// The start day of week, week of year and month are read from periodStartDate; each bucket
		// index is the forward distance from these values.
		calendar.setTime(periodStartDate);
		int entry = calendar.get(Calendar.DAY_OF_WEEK);
        int startEntry = entry;

		int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int startWeek = week;

		int month = calendar.get(Calendar.MONTH);
        int startMonth = month;

		// December 28 always lies in the last calendar week of the year
		calendar.setTime(periodStartDate);		
		calendar.set(Calendar.MONTH, 11);
		calendar.set(Calendar.DAY_OF_MONTH, 28);

		// The week count is read in the year of periodStartDate, the year that the wrap in case 2
		// leaves.
		int maxWeeks = calendar.get(Calendar.WEEK_OF_YEAR); 
		// Week counts below 51 are replaced by 52, so the week wrap arithmetic below uses 51 or
		// more weeks per year.
		if (maxWeeks < 51) maxWeeks = 52;

        // Holds the start time of the last session that moved the bucket; a session with that same
        // start time skips the recomputation and joins the current bucket.
        long entryStartTime = 0;
		String triggerText = String.valueOf(maxWeeks);

		for (LearnSession session : sessions) {
 		   switch (periodID) {	   	 
	   	 	 case 1:
			     if (session.StartTime != entryStartTime){	
					// StartTime is in seconds and is multiplied by 1000 for the millisecond Date
					// constructor.
					calendar.setTime(new Date(session.StartTime*1000L));
					entry = calendar.get(Calendar.DAY_OF_WEEK);
					triggerText = String.valueOf(startEntry)  + " - " + String.valueOf(entry);
					// The forward day distance is added to current, wrapping around the week. For
					// example, a start on Friday (6) and a session on Tuesday (3) adds 7 - (6 - 3)
					// = 4. startEntry then moves to the new day, so the next distance is measured
					// from it.
					if (startEntry != entry) {
						if (entry > startEntry) current += (entry - startEntry);
					    else current += (7 - (startEntry - entry));						    
					    entryStartTime = session.StartTime;
					    startEntry = entry;
					  }				    
					}
				    last = current;
				    break;
	   	 	 case 2:	    	 
			     if (session.StartTime != entryStartTime){					
					calendar.setTime(new Date(session.StartTime*1000L));
					week = calendar.get(Calendar.WEEK_OF_YEAR);
					triggerText = String.valueOf(startWeek)  + " - " + String.valueOf(week);
					// Same wrap for weeks, using maxWeeks: with startWeek 51, maxWeeks 52 and a
					// session in week 2, current grows by 52 - (51 - 2) = 3.
					if (startWeek != week) {
						if (week > startWeek) current += (week - startWeek);
					    else current += (maxWeeks - (startWeek - week));						    
					    entryStartTime = session.StartTime;
					    startWeek = week;
					}				    
				 }
				 last = current;
        	 	 break;
	   	 	 case 3:
			 	if (session.StartTime != entryStartTime){	
					calendar.setTime(new Date(session.StartTime*1000L));
					month = calendar.get(Calendar.MONTH);
					triggerText = String.valueOf(startMonth)  + " - " + String.valueOf(month);
					// Months are 0-based: a start in November (10) and a session in February (1)
					// adds 12 - (10 - 1) = 3.
					if (startMonth != month) {
						if (month > startMonth) current += (month - startMonth);
					    else current += (12 - (startMonth - month));						    
					    entryStartTime = session.StartTime;
					    startMonth = month;
					  }				    
					}
				    last = current;
        	 		break;	   	 	 
        	 default:break;   	    	
		  }
 		   
	        // Any index past the last bucket is folded into it, so a range with more steps than
	        // tick never writes outside the arrays.
	        if (last > (entries.length - 1)) last = entries.length - 1;
	        // Session duration divided by 60 is summed as the learning minutes series; the other
	        // three arrays sum card counts as they are.
	        entries[last] += session.LearnDuration / 60f;
	        cardEntries[last] += session.NumOfCardsLearned;		        
	        knownEntries[last] += session.NumOfKnownCards;
	        knownWrongs[last] += session.NumOfWrongCards;			
		}	
	   // In both branches of each data check the same setup method runs, so the chart is
	   // reconfigured and refilled whether or not it already holds data.
	   if (isActivity) {
		    if ((activityChart.getData() != null) &&
               (((BarData) activityChart.getData())
		            .getDataSetCount() != 0)) {
			    setupActivityChart(entries, cardEntries, periodStartDate, periodEndDate, periodID);
		    }
	        else {
			    setupActivityChart(entries, cardEntries, periodStartDate, periodEndDate, periodID);
		}
		// On the initial load the success chart is also filled from the same sums, so onCreate
		// prepares both period charts for the day range at once.
		if (isOnLoad) {
			if ((successChart.getData() != null) &&
                    (((BarData) successChart.getData())
                            .getDataSetCount() != 0)) {
				setupSuccessChart(knownEntries, knownWrongs, periodStartDate, periodEndDate, periodID);
			}
            else {
				setupSuccessChart(knownEntries, knownWrongs, periodStartDate, periodEndDate, periodID);
			}
		}
       }
       else {
		    if ((successChart.getData() != null) &&
  	               (((BarData) successChart.getData())
  			            .getDataSetCount() != 0)) {
  				setupSuccessChart(knownEntries, knownWrongs, periodStartDate, periodEndDate, periodID);
		    }
		    else {
  				setupSuccessChart(knownEntries, knownWrongs, periodStartDate, periodEndDate, periodID);
		      }
       }
	} catch (Exception ex) {	
		ex.printStackTrace();
	}
	}
	
	 /**
	  * Applies fixed display settings to the activity chart on every call, including a visible
	  * legend at the top so the two series can be told apart, then passes the data to
	  * fillActivityChart. Both y axes get an empty suffix formatter, because learning minutes use
	  * the left axis and card counts the right.
	  */
	 private void setupActivityChart(float[] entries, int[] cardEntries, Date periodStartDate, Date periodEndDate, byte periodID) {
			activityChart.setDrawValueAboveBar(true);
	        Description description = activityChart.getDescription();
	        description.setEnabled(false);
			activityChart.setDrawBarShadow(false);
			activityChart.setMaxVisibleValueCount(40);
			activityChart.setPinchZoom(false);
			activityChart.setDrawGridBackground(false);
			activityChart.setScaleEnabled(false);
			
	        SuffixValueFormatter suffixFormatter = new SuffixValueFormatter("");

			YAxis leftAxis = activityChart.getAxisLeft();
	        leftAxis.setTypeface(typeface);
	        leftAxis.setLabelCount(8,false);
			leftAxis.setValueFormatter(suffixFormatter);
			leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
			leftAxis.setSpaceTop(15f);
			leftAxis.setAxisMinimum(0f);

			YAxis rightAxis = activityChart.getAxisRight();
			rightAxis.setDrawGridLines(false);
	        rightAxis.setTypeface(typeface);
	        rightAxis.setLabelCount(8,false);
	        rightAxis.setValueFormatter(suffixFormatter);
	        rightAxis.setSpaceTop(15f);
	        rightAxis.setAxisMinimum(0f);

            Legend l = activityChart.getLegend();
	        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
	        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
	        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
	        l.setDrawInside(false);
	        l.setForm(Legend.LegendForm.SQUARE);
	        l.setFormSize(9f);
	        l.setTextSize(12f);
	        l.setXEntrySpace(4f);
	        l.setEnabled(true);

			fillActivityChart(entries, cardEntries, periodStartDate, periodEndDate, periodID);
		}

	    /**
	     * Applies the same settings to the success chart, then calls fillSuccessChart, which plots
	     * right answers and wrong answers as two grouped series.
	     */
	    private void setupSuccessChart(int[] entries, int[] wrongs, Date periodStartDate, Date periodEndDate, byte periodID) {
			successChart.setDrawValueAboveBar(true);
	        Description description = successChart.getDescription();
	        description.setEnabled(false);
			successChart.setDrawBarShadow(false);
			successChart.setMaxVisibleValueCount(40);
			successChart.setPinchZoom(false);
			successChart.setDrawGridBackground(false);
			successChart.setScaleEnabled(false);
	        SuffixValueFormatter suffixFormatter = new SuffixValueFormatter("");

			YAxis leftAxis = successChart.getAxisLeft();
	        leftAxis.setTypeface(typeface);
	        leftAxis.setLabelCount(8,false);
			leftAxis.setValueFormatter(suffixFormatter);
			leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
			leftAxis.setSpaceTop(15f);
			leftAxis.setAxisMinimum(0f);

			YAxis rightAxis = successChart.getAxisRight();
			rightAxis.setDrawGridLines(false);
	        rightAxis.setTypeface(typeface);
	        rightAxis.setLabelCount(8,false);
	        rightAxis.setValueFormatter(suffixFormatter);
	        rightAxis.setSpaceTop(15f);
	        rightAxis.setAxisMinimum(0f);

            Legend l = successChart.getLegend();
	        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
	        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
	        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
	        l.setDrawInside(false);
	        l.setForm(Legend.LegendForm.SQUARE);
	        l.setFormSize(9f);
	        l.setTextSize(12f);
	        l.setXEntrySpace(4f);
	        l.setEnabled(true);

			fillSuccessChart(entries, wrongs, periodStartDate, periodEndDate, periodID);
		}		
	
	/**
	 * Configures the due-day preview chart like the level chart, but labels x positions with a
	 * DayLabelFormatter built on this chart, which the marker also uses. It is called in onCreate
	 * and again before each fill from the worker's posted runnable.
	 */
	private void setupPreviewChart(BarChart sChart) {
		sChart.setOnChartValueSelectedListener(this);
        sChart.setDrawValueAboveBar(true);
        Description description = sChart.getDescription();
        description.setEnabled(false);
        sChart.setDrawBarShadow(false);
        sChart.setMaxVisibleValueCount(60);
        sChart.setPinchZoom(false);
        sChart.setDrawGridBackground(false);
        sChart.setScaleEnabled(false);

        DayLabelFormatter dayFormatter = new DayLabelFormatter(sChart);

		XAxis xAxis = sChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(typeface);
		xAxis.setDrawGridLines(false);
		xAxis.setGranularity(1f);
		xAxis.setLabelCount(7);
		xAxis.setValueFormatter(dayFormatter);		
		
		SuffixValueFormatter suffixFormatter = new SuffixValueFormatter("");

		YAxis leftAxis = sChart.getAxisLeft();
        leftAxis.setTypeface(typeface);
        leftAxis.setLabelCount(8,false);
		leftAxis.setValueFormatter(suffixFormatter);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setSpaceTop(15f);
		leftAxis.setAxisMinimum(0f);

		YAxis rightAxis = sChart.getAxisRight();
		rightAxis.setDrawGridLines(false);
        rightAxis.setTypeface(typeface);
        rightAxis.setLabelCount(8,false);
        rightAxis.setValueFormatter(suffixFormatter);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        Legend l = sChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(12f);
        l.setXEntrySpace(4f);

        XYMarkerView mv = new XYMarkerView(this, dayFormatter);
		mv.setChartView(sChart); // For bounds control
		sChart.setMarker(mv); // Set the marker to the chart

		sChart.getLegend().setEnabled(false);
    }
	
	/**
	 * Plots dayCounts as eight bars: x 0 for due today or earlier, and x 1 to 7 for the days
	 * ahead. Axis maxima follow the same reset-then-cap-at-12 rule as the level chart.
	 */
	private void fillDaysChart(BarChart sChart, int[] counts) {
	     ArrayList<BarEntry> values = new ArrayList<BarEntry>();	        
	     for (int i = 0; i < counts.length; i++) {
	    	 values.add(new BarEntry(i, (float) Math.ceil(counts[i])));	    	 
	    	 String triggerText = String.valueOf(i);
	     }	
	     sChart.getAxisLeft().resetAxisMaximum();
	     sChart.getAxisRight().resetAxisMaximum();
	     
	     BarDataSet set1 = new BarDataSet(values,"Tage");	     
		 set1.setColors(dayColors);
		 if (set1.getYMax() <= 10f) {
             sChart.getAxisLeft().setAxisMaximum(12f);
             sChart.getAxisRight().setAxisMaximum(12f);
         }	
		 BarData allData = new BarData(set1);
		 allData.setValueTextSize(13f);
		 allData.setValueFormatter(sChart.getAxisLeft().getValueFormatter());
		 sChart.setData(allData);
		 sChart.animateY(500);
	}	
	

	/**
	 * Chooses the x label formatter by period: past-day labels for 1, week labels starting at the
	 * start date's week for 2, and month labels from the start date's month and year for 3. The
	 * label count equals the bucket count, giving each group one label.
	 */
	private void fillActivityChart(float[] entries, int[] cardEntries, Date start, Date end, byte period) {	
	     int count = entries.length;
	     String triggerText = "";
	     Calendar calendar = Calendar.getInstance();
	     calendar.setTime(start);
	     ValueFormatter xFormatter = null;
	     switch (period) {	   	 
		 case 1:
			 xFormatter = new PastDayLabelFormatter(activityChart); 
			 break;
		 case 2:
			 xFormatter = new WeekLabelFormatter(activityChart, calendar.get(Calendar.WEEK_OF_YEAR)); 
			 break;
		 case 3:
			 xFormatter = new MonthFormatter(activityChart, calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)); 
			 break;
		 default: 
			 break;
		 }	 
		 
 	   XAxis xAxis = activityChart.getXAxis();
	   xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
       xAxis.setTypeface(typeface);
	   xAxis.setDrawGridLines(false);
	   xAxis.setGranularity(1f);
       xAxis.setLabelCount(count);
	   xAxis.setValueFormatter(xFormatter); // data labels
	   XYMarkerView mv = new XYMarkerView(this, xFormatter);
       mv.setChartView(activityChart); // For bounds control
       activityChart.setMarker(mv); // Set the marker to the chart
	   
	   ArrayList<BarEntry> barTimes = new ArrayList<BarEntry>();
	   ArrayList<BarEntry> cardTimes = new ArrayList<BarEntry>();

	   for (int i = 0; i < entries.length; i++) {	    	 
		   // Minutes are rounded up to whole numbers, so 90 seconds (1.5 minutes) shows as 2; card
		   // counts are already whole.
		   barTimes.add(new BarEntry((float) i, (int) Math.ceil(entries[i])));
		   cardTimes.add(new BarEntry((float) i, (int) Math.ceil(cardEntries[i])));           	    	 
		   triggerText = String.valueOf(i);
	   }
	   
	   // Resetting both maxima first lets each axis scale freely. Only an axis whose own series
	   // peaks at 10 or less is fixed at 12.
	   activityChart.getAxisLeft().resetAxisMaximum();
	   activityChart.getAxisRight().resetAxisMaximum();	     
	   BarDataSet barSet1 = new BarDataSet(barTimes,"Lerndauer [min]");	
	   BarDataSet barSet2 = new BarDataSet(cardTimes,"Gelernte Karten");
	   barSet1.setColor(Color.rgb(0, 128, 0));
	   barSet2.setColor(Color.rgb(255, 140, 0));

	   // Minutes depend on the left axis and cards on the right, so two series of different size
	   // can share one chart.
	   barSet1.setAxisDependency(YAxis.AxisDependency.LEFT);
	   barSet1.setValueFormatter(activityChart.getAxisLeft().getValueFormatter());
	   if (barSet1.getYMax() <= 10f) activityChart.getAxisLeft().setAxisMaximum(12f);
	   barSet2.setAxisDependency(YAxis.AxisDependency.RIGHT);
	   barSet2.setValueFormatter(activityChart.getAxisRight().getValueFormatter());
	   if (barSet2.getYMax() <= 10f) activityChart.getAxisRight().setAxisMaximum(12f);
	    
	   BarData data = new BarData(barSet1, barSet2);
	   data.setValueTextSize(13f);	    
	   data.setBarWidth(0.34f);
	    
	   activityChart.setData(data);
	   // groupBars must follow setData because it shifts the x values of the data already set.
	   // With barWidth 0.34, barSpace 0.03 and groupSpace 0.26, one group takes (0.34 + 0.03) * 2
	   // + 0.26 = 1.0 x unit, so bucket i's pair stays near label i from the -0.4 start.
	   activityChart.groupBars(-0.4f, 0.26f, 0.03f);
	   activityChart.animateY(500);
	} 
	
	/**
	 * Builds the right and wrong answer series per bucket the same way fillActivityChart builds
	 * its series, with right answers green and wrong answers red. barSet1 keeps the data set's
	 * default left axis dependency, and barSet2 moves to the right axis.
	 */
	private void fillSuccessChart(int[] known, int[] wrong, Date start, Date end, byte period) {

		int count = known.length;
		String triggerText = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		ValueFormatter xFormatter = null;
		switch (period) {
			case 1:
				xFormatter = new PastDayLabelFormatter(successChart);
				break;
			case 2:
				xFormatter = new WeekLabelFormatter(successChart, calendar.get(Calendar.WEEK_OF_YEAR));
				break;
			case 3:
				xFormatter = new MonthFormatter(activityChart, calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
				break;
			default:
				break;
		}

		XAxis xAxis = successChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTypeface(typeface);
		xAxis.setDrawGridLines(false);
		xAxis.setGranularity(1f);
		xAxis.setLabelCount(count);
		xAxis.setValueFormatter(xFormatter); // data labels
		XYMarkerView mv = new XYMarkerView(this, xFormatter);
		mv.setChartView(successChart); // For bounds control
		successChart.setMarker(mv); // Set the marker to the chart

		ArrayList<BarEntry> knowns = new ArrayList<BarEntry>();
		ArrayList<BarEntry> wrongs = new ArrayList<BarEntry>();

		for (int i = 0; i < known.length; i++) {
			knowns.add(new BarEntry((float) i, (float) Math.ceil(known[i])));
			wrongs.add(new BarEntry((float) i, (float) Math.ceil(wrong[i])));
			triggerText = String.valueOf(i);
		}

		successChart.getAxisLeft().resetAxisMaximum();
		successChart.getAxisRight().resetAxisMaximum();
		BarDataSet barSet1 = new BarDataSet(knowns,"Richtige Antworten");
		BarDataSet barSet2 = new BarDataSet(wrongs,"Falsche Antworten");
		barSet1.setColor(Color.rgb(0, 128, 0));
		barSet2.setColor(Color.rgb(255, 0, 0));

		barSet1.setValueFormatter(successChart.getAxisLeft().getValueFormatter());
		if (barSet1.getYMax() <= 10f) successChart.getAxisLeft().setAxisMaximum(12f);
		barSet2.setAxisDependency(YAxis.AxisDependency.RIGHT);
		barSet2.setValueFormatter(successChart.getAxisRight().getValueFormatter());
		if (barSet2.getYMax() <= 10f) successChart.getAxisRight().setAxisMaximum(12f);

		BarData data = new BarData(barSet1, barSet2);
		data.setValueTextSize(13f);
		data.setBarWidth(0.34f);

		successChart.setData(data);
		// As in the activity chart, grouping runs after setData, and the widths add up to one x
		// unit per bucket.
		successChart.groupBars(-0.4f, 0.26f, 0.03f);
		successChart.animateY(500);
	}
	/**
	 * Removes the period fragment before finishing, the same two steps the home menu item takes.
	 */
	private void closeScreen(){
		removeFragment();
        finish();
	}
    
    /**
     * Fetches the DataAdapter instance on the calling thread; if that throws, it shows an error
     * dialog and finishes. Otherwise it starts a worker thread for loadStatistics. The worker
     * posts chart setup and filling to handler so that views are changed only on the main thread,
     * which is why handler must exist before this call.
     */
    private void loadInBackground(){
    	/************ Open the database ************/
	        try {
	        	if (database != null) {
	        		database = null;
	        	}
				database = DataAdapter.getInstance(this);
	        } 
	        catch (Exception ex) {
	             // The exception text is appended to the localized error message; finish is called
	             // right after show, without waiting for the button.
	             new AlertDialog.Builder(context).setTitle(getString(R.string.error_title_open_database)).setMessage(getString(R.string.error_message_open_database)+" "+ex.toString())
	   	  		 .setPositiveButton(getString(R.string.back_menu_text), null).create().show();
	   	  		 finish();
	   	  		 return;
	        }
	        // The worker only reads card data into fields; all view work happens in the Runnable
	        // posted below.
	        Thread doScreenLoading = new Thread() {        	
	        	@Override
	            public void run() {
	        		try {	        			    		    	
			    		loadStatistics(true);
	        		} catch (Exception ex) {
	        			loadFailed = true;
	        			AppLogger.logErrorWithTag("MS6Statistics",
	                            "run", ex);
	        		}

	        		// Chart filling is posted only when loading did not throw; in both paths
	        		// database is cleared at the end.
	        		if (loadFailed == false) {
	        			handler.post(new Runnable() {
	        	            @Override
	        	            public void run() { 
	        	            try {
					 	    	// Setup runs again immediately before filling, so both charts
					 	    	// carry their full configuration when the data arrive.
					 	    	setupLevelChart(levelChart);
					 	    	setupPreviewChart(previewChart);
					 	    	
					 	    	fillLevelChart(levelChart, levelCounts);					 	    	
					 	    	fillDaysChart(previewChart, dayCounts);

	                            if (chartsLoaded == false) {
								    chartsLoaded = true;
							    }
	        	            } catch (Exception ex) {
								loadFailed = true;
	                             AppLogger.logErrorWithTag("MS6Statistics",
	                                     "post", ex);
	                        } finally {
			      	      	    // database is cleared whether the fill succeeded or threw.
			      	      	    if (database != null) {
								database = null; 
							}
	                        }
	        	            }
	            });          
	        	}
	        	else {
		      	   if (database != null) {
					   database = null;
				   }
	        	}
	        }
	     };
	     doScreenLoading.start();
	}

	/**
	 * Adds a StatisticsFragment with the userId as argument into fragment_container_view.
	 * Reordering is allowed, so the fragment manager may optimise the transaction.
	 */
	private void addPeriodFragment(){	   
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
	    final FragmentTransaction trSelect = getSupportFragmentManager().beginTransaction();
	    trSelect.setReorderingAllowed(true);
	    trSelect.add(R.id.fragment_container_view, StatisticsFragment.class, bundle);
	    trSelect.commit(); 		      
	}

	/**
	 * Returns true at once for premium users. Otherwise it shows a cancelable dialog and returns
	 * false before the user answers, so callers treat false as a refusal without waiting. The
	 * order button opens the shop screen, and the back button selects tab 0 again.
	 */
	private boolean checkPremium(){
		if (GlobalData.isPremium(context) == false) {
			new AlertDialog.Builder(MemoStep6Statistic2.this)
					.setCancelable(true)
					.setTitle("Premium-Version erforderlich")
					.setMessage("Diese Funktion ist in der Premium-Version von TellaLin verfügbar.")
					.setPositiveButton(R.string.button_order, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								final Intent intent = new Intent();
								intent.setClass(context, MemoStep6Shop.class);
								intent.putExtra("contentFile", "https://shop.example/c/19/lernsoftware-lernprogramm-vokabeltrainer");
								intent.putExtra("title", getApplicationContext().getString(R.string.shop_title));
								// The scene transition is used on API 21 and up; context is this
								// activity, so the cast to Activity holds.
								if (Build.VERSION.SDK_INT > 20) {
									final ActivityOptions activityOptions = ActivityOptions
											.makeSceneTransitionAnimation((Activity) context);
									MemoStep6Statistic2.this.startActivity(intent, activityOptions.toBundle());
								} else {
									MemoStep6Statistic2.this.startActivity(intent);
								}
							}
							catch (Exception ex){
								AppLogger.logErrorWithTag("MS6Statistics",
										"", ex);
							}
						}
					})
					.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								tabLayout.getTabAt(0).select();
							} catch (Exception ex) {
								AppLogger.logErrorWithTag("MS6Statistics",
										"", ex);
							}
						}
					})
					.create()
					.show();
			return false;
		}
		return true;
	}

	/**
	 * Removes whatever fragment sits in fragment_container_view, if any. Exceptions are swallowed,
	 * so closing the screen continues even if the transaction fails.
	 */
	private void removeFragment(){
		try {
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) != null) {
			final FragmentTransaction trSelect = getSupportFragmentManager().beginTransaction();
			trSelect.remove(getSupportFragmentManager().findFragmentById(R.id.fragment_container_view));
			trSelect.commit();
		}
		}
		catch (Exception ex){
		}
	}

    /**
     * Called for taps on the level and preview charts, which both register this listener. It
     * measures the tapped bar's bounds and content position on previewChart. The MPPointF returned
     * by getPosition comes from the library's pool and is handed back with recycleInstance once
     * read.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

        // A null entry returns before the cast to BarEntry.
        if (e == null) {
            return;
        }

        final RectF onValueSelectedRectF = valueRect;

        previewChart.getBarBounds((BarEntry) e, onValueSelectedRectF);

        MPPointF contentPoint = previewChart.getPosition(e,
                YAxis.AxisDependency.LEFT);

        String tv1Text = onValueSelectedRectF.toString();
        String tv2Text = contentPoint.toString();
        String tvXText = "low: " + previewChart.getLowestVisibleX() + ", high: "
                + previewChart.getHighestVisibleX();

        MPPointF.recycleInstance(contentPoint);
    }

    @Override
    public void onNothingSelected(){
    }
	
	/**
	 * Maps the six period buttons to updatePeriod: the activity buttons rebuild the activity chart
	 * and the success buttons the success chart, with period 1 for days, 2 for weeks and 3 for
	 * months. Other view IDs are ignored.
	 */
	@Override
    public void onClick(View view) {
		String triggerText = String.valueOf(view.getId());
		switch (view.getId()) {		
		   	case R.id.stat_days_activity: {
                updatePeriod(true, (byte) 1);
                break;
		   	}
			case R.id.stat_weeks_activity: {
                updatePeriod(true, (byte) 2);
                break;
			}
			case R.id.stat_month_activity: {
                updatePeriod(true, (byte) 3);
                break;
			}
		   	case R.id.stat_days_success: {
                updatePeriod(false, (byte) 1);
                break;
		   	}
			case R.id.stat_weeks_success: {
                updatePeriod(false, (byte) 2);
                break;
			}
			case R.id.stat_month_success: {
                updatePeriod(false, (byte) 3);
                break;
			}
			default:
				break;
		}
      }

    /**
     * Order matters here. The content view is set before any findViewById and before setTitle,
     * which writes into tvTitle. The tab layouts are looked up before showTab changes them,
     * handler is created before loadInBackground posts to it, and activityChart and successChart
     * are found before loadPeriodData fills them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTransitions();

        setContentView(R.layout.statistic_tabs2);
        context = this;

        Bundle extras = getIntent().getExtras();

        // The extra is read only when present; otherwise userId keeps its empty default.
        if (extras != null && extras.containsKey("userId")) {
            userId = extras.getString("userId", "");
        }

        // The click listener that closes the screen is attached to ibBack on API 11 and up.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
    		findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	closeScreen();
                }
             });        	
        }
        // Below API 21 the back button gets the white icon.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            ((ImageButton) findViewById(R.id.ibBack)).setImageResource(R.drawable.nav_back_white);
        }
        setTitle(getString(R.string.statistic_title));

		levelLayout = (LinearLayout) findViewById(R.id.tabLevel);
		progressLayout = (LinearLayout) findViewById(R.id.tabProgress);
		successLayout = (LinearLayout) findViewById(R.id.tabSuccess);
		previewLayout = (LinearLayout) findViewById(R.id.tabPreview);
		resultLayout = (LinearLayout) findViewById(R.id.tabResult);

        // The fragment is added during creation; removeFragment takes it out again when the screen
        // closes.
        addPeriodFragment();

		tabLayout = (TabLayout) findViewById(R.id.tabStatistic);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        	@Override
            public void onTabSelected(TabLayout.Tab tab) {
				showTab(tab);	
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            	// Resets the label typeface of the tab losing selection, pairing with the bolding
            	// in showTab.
            	for (int i = 0; i < tab.view.getChildCount(); i++) {
         		   View tabViewChild = tab.view.getChildAt(i);
         		   if (tabViewChild instanceof TextView) {
         		     ((TextView) tabViewChild).setTypeface(null, Typeface.NORMAL);
         		   }
         		}
            }
            
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
    	});
		
		// Shows the level layout at start and bolds its tab label; position 0 needs no premium
		// check.
		showTab(tabLayout.getTabAt(0));		
		
        handler = new Handler(Looper.getMainLooper());
        levelChart = (BarChart) findViewById(R.id.bcLevel);
  	    // The level and preview charts are configured here, before loadInBackground, so they
  	    // already have their settings while card counts load.
  	    setupLevelChart(levelChart); 	   
  	    
	 	activityChart = (BarChart) findViewById(R.id.bcActivity);
	 	successChart = (BarChart) findViewById(R.id.bcSuccess);

	 	previewChart = (BarChart) findViewById(R.id.bcPreview);	 	
	 	setupPreviewChart(previewChart);
	 	
	 	loadInBackground();
	 	// Loads the seven-day period on the main thread; with isOnLoad true it fills both the
	 	// activity chart and the success chart.
	 	loadPeriodData(false, true, (byte) 1, true);

		findViewById(R.id.stat_days_activity).setOnClickListener(this);
		findViewById(R.id.stat_weeks_activity).setOnClickListener(this);
		findViewById(R.id.stat_month_activity).setOnClickListener(this);
		findViewById(R.id.stat_days_success).setOnClickListener(this);
		findViewById(R.id.stat_weeks_success).setOnClickListener(this);
		findViewById(R.id.stat_month_success).setOnClickListener(this);
    }

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

    /**
     * Returns false, so this listener never consumes a touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
      }  	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
         // Returns true without adding any items to the menu.
         return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        // The home item removes the fragment and finishes, like closeScreen; false is still
        // returned.
        if (item.getItemId() == android.R.id.home){
        	removeFragment();
            finish();
        } 
        return false;
    }
       
	/**
	 * Writes the title into the custom tvTitle TextView instead of calling the superclass, so the
	 * content view must already be set.
	 */
	@Override
    public void setTitle(CharSequence title) {     
    	TextView tv = findViewById(R.id.tvTitle);
    	tv.setText(title);
    }	
    
    /**
     * On API 21 and up, enter and exit use a 400 ms slide from the left edge that decelerates;
     * older versions keep the default transitions.
     */
    public void setupTransitions(){
         if (Build.VERSION.SDK_INT > 20) {
             final Slide slide = new  Slide();
             slide.setSlideEdge(Gravity.LEFT);
             slide.setDuration(400);
             slide.setInterpolator(new DecelerateInterpolator());
             getWindow().setExitTransition(slide);
             getWindow().setEnterTransition(slide);
         }
    }
}
