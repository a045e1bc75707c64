/*
 * Checks the chart label formatters of the statistics screens by calling getFormattedValue, or
 * getAxisLabel with a given axis, on single values and comparing the German labels. Each test
 * builds its own formatter, passing null as the first constructor argument where there is one. The
 * only shared state is the default locale, which the suffix test sets and restores in finally.
 */
package de.tellalin.TellaLin_android;

import static org.junit.Assert.assertEquals;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import de.tellalin.TellaLin_android.statistic.DayLabelFormatter;
import de.tellalin.TellaLin_android.statistic.MonthFormatter;
import de.tellalin.TellaLin_android.statistic.PastDayLabelFormatter;
import de.tellalin.TellaLin_android.statistic.PrefixValueFormatter;
import de.tellalin.TellaLin_android.statistic.SuffixValueFormatter;
import de.tellalin.TellaLin_android.statistic.WeekLabelFormatter;

import org.junit.Test;

import java.util.Locale;

public class StatisticFormattersTest {

	@Test
	public void levelLabelsShowStockForZero() {
		PrefixValueFormatter formatter = new PrefixValueFormatter("Level");
		// 0.7 gives the stock label of level 0 and 2.7 gives level 2, so the value is cut to its
		// whole part, not rounded.
		assertEquals("Vorrat", formatter.getFormattedValue(0.7f));
		assertEquals("Level 2", formatter.getFormattedValue(2.7f));
	}

	@Test
	public void dayLabelsCountForwardFromToday() {
		DayLabelFormatter formatter = new DayLabelFormatter(null);
		assertEquals("Heute", formatter.getFormattedValue(0f));
		assertEquals("Morgen", formatter.getFormattedValue(1f));
		// 3.9 reads as day 3, and 8 lies past the covered days, so its label is empty.
		assertEquals("3Tage", formatter.getFormattedValue(3.9f));
		assertEquals("", formatter.getFormattedValue(8f));
	}

	@Test
	public void pastDayLabelsEndWithToday() {
		PastDayLabelFormatter formatter = new PastDayLabelFormatter(null);
		// Bars 0 to 6 end with today at bar 6, so bar 0 is six days back; -1 is outside and gets
		// no label.
		assertEquals("-6 Tage", formatter.getFormattedValue(0f));
		assertEquals("Gestern", formatter.getFormattedValue(5f));
		assertEquals("Heute", formatter.getFormattedValue(6f));
		assertEquals("", formatter.getFormattedValue(-1f));
	}

	@Test
	public void weekLabelsCountFromTheStartWeek() {
		WeekLabelFormatter formatter = new WeekLabelFormatter(null, 10);
		assertEquals("KW 12", formatter.getFormattedValue(2f));
		assertEquals("Letzte", formatter.getFormattedValue(5f));
		assertEquals("Diese", formatter.getFormattedValue(6f));
		assertEquals("", formatter.getFormattedValue(7f));
	}

	@Test
	public void monthLabelsRollOverTheYear() {
		MonthFormatter formatter = new MonthFormatter(null, 10, 2026);
		// Month 10 is November in Calendar's zero-based months; bar 3 reaches month 13, which
		// wraps to February of the next year, and bar 12 is past the twelve bars.
		assertEquals("Nov 26", formatter.getFormattedValue(0f));
		assertEquals("Feb 27", formatter.getFormattedValue(3f));
		assertEquals("", formatter.getFormattedValue(12f));
	}

	@Test
	public void suffixOnlyOnPositiveValueAxisLabels() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		try {
			SuffixValueFormatter formatter = new SuffixValueFormatter(" min");
			// With the English locale, 1234567.4 is rounded and grouped with commas; on a y-axis a
			// positive value gets the suffix, while 0 on a y-axis and 5 on an x-axis stay plain.
			assertEquals("1,234,567 min", formatter.getFormattedValue(1234567.4f));
			assertEquals("5 min", formatter.getAxisLabel(5f, new YAxis()));
			assertEquals("0", formatter.getAxisLabel(0f, new YAxis()));
			assertEquals("5", formatter.getAxisLabel(5f, new XAxis()));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
