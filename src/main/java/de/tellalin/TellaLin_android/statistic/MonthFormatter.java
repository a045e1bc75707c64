package de.tellalin.TellaLin_android.statistic;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class MonthFormatter extends ValueFormatter {

    private final String[] months = new String[]{"Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez"};
    private int startMonth = 0;
    private int startYear = 0;

    public MonthFormatter(BarLineChartBase<?> chart, int startMonth, int startYear) {
        this.startMonth = startMonth;
        this.startYear = startYear;
    }

    /**
     * Indices 0 to 11 are the 12 months from startMonth (0 = January), with the year rolling over:
     * startMonth 10 of 2026 at index 3 gives "Feb 27". Any other index gives "".
     */
    @Override
    public String getFormattedValue(float value) {

        int index = (int) value;

        if (index < 0 || index >= months.length) {
            return "";
        }
        int month = startMonth + index;
        return months[month % 12] + " " + String.format("%02d", (startYear + month / 12) % 100);
    }
}
