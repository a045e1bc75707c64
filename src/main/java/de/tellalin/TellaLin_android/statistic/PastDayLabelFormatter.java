/*
 * Labels the seven x positions of a chart of past days, with the last position as today. Indices 0
 * to 4 put a negative day offset before the word, 5 and 6 show their word alone, and any other
 * index yields an empty string.
 */
package de.tellalin.TellaLin_android.statistic;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.charts.BarLineChartBase;

public class PastDayLabelFormatter extends ValueFormatter {

    private final String[] labels = new String[]{"Tage", "Tage", "Tage", "Tage", "Tage", "Gestern", "Heute"};

    public PastDayLabelFormatter(BarLineChartBase<?> chart) {

    }

    @Override
    public String getFormattedValue(float value) {

        String result = "";
        // Truncation maps 3.7 to index 3, giving "-3 Tage". The offset equals the index minus 6,
        // so index 0 is six days back.
        int index = (int) value;

        if (labels.length > index && index >= 0) {
            String label = labels[index];

            switch (index) {
                case 0:
                    result = "-6 " + label;
                    break;

                case 1:
                    result = "-5 " + label;
                    break;

                case 2:
                    result = "-4 " + label;
                    break;

                case 3:
                    result = "-3 " + label;
                    break;

                case 4:
                    result = "-2 " + label;
                    break;

                case 5:

                case 6:
                    result = label;
                    break;
            }
        }
        return result;
    }
}
