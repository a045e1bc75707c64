/*
 * Labels the seven x positions of a weekly chart. Indices 0 to 4 show calendar-week numbers
 * counted up from the start week given to the constructor. Indices 5 and 6 show fixed words for
 * the last and the current week, and any other index gives an empty string.
 */
package de.tellalin.TellaLin_android.statistic;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.charts.BarLineChartBase;

public class WeekLabelFormatter extends ValueFormatter {

    private final String[] labels = new String[]{"Wo.", "Wo.", "Wo.", "Wo.", "Wo.", "Letzte", "Diese"};
    /**
     * This is the week number shown at index 0, and each later position adds its index to it; a
     * start of 10 gives "KW 10" through "KW 14".
     */
    private int startWeek = 0;

    public WeekLabelFormatter(BarLineChartBase<?> chart, int startWeek) {
        this.startWeek = startWeek;

    }

    @Override
    public String getFormattedValue(float value) {

        String result = "";
        int index = (int) value;

        try {

            // Truncation makes 4.8 index 4; negative values and anything from 7 upward return an
            // empty string before the array is read.
            if (index >= labels.length || index < 0) {
                return "";
            }

            String label = labels[index];

            switch (index) {
                case 0:
                    result = "KW " + this.startWeek;
                    break;

                case 1:
                    result = "KW " + (this.startWeek + 1);
                    break;

                case 2:
                    result = "KW " + (this.startWeek + 2);
                    break;

                case 3:
                    result = "KW " + (this.startWeek + 3);
                    break;

                case 4:

                    result = "KW " + (this.startWeek + 4);
                    break;

                case 5:

                case 6:
                    result = label;
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
