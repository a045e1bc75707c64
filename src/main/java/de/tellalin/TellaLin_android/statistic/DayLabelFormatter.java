/*
 * Turns the x value of a chart of upcoming days into a German day label. Indices 0 and 1 show
 * their word alone, and indices 2 to 7 put the index number in front of the word. Any index
 * outside 0 to 7 gives an empty string.
 */
package de.tellalin.TellaLin_android.statistic;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.charts.BarLineChartBase;

public class DayLabelFormatter extends ValueFormatter {

    private final String[] labels = new String[]{"Heute", "Morgen", "Tage", "Tage", "Tage", "Tage", "Tage", "Tage"};

    public DayLabelFormatter(BarLineChartBase<?> chart) {

    }

    @Override
    public String getFormattedValue(float value) {

        String result = "";
        // The float is truncated toward zero, so 2.9 becomes index 2 and the label "2Tage", with
        // no space between number and word.
        int index = (int) value;

        try {

            if (labels.length <= index || index < 0) {
                return "";
            }
            String label = labels[index];

            switch (index) {
                case 0:

                case 1:
                    result = label;
                    break;

                case 2:

                case 3:
                case 4:
                case 5:

                case 6:
                case 7:
                    result = index + label;
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
