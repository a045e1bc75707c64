/*
 * Formats chart values as grouped whole numbers followed by a unit suffix. Axis labels carry the
 * suffix only on the y side and only for positive values.
 */
package de.tellalin.TellaLin_android.statistic;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.components.XAxis;

import java.text.DecimalFormat;

public class SuffixValueFormatter extends ValueFormatter {

    private String suffix;
    private DecimalFormat decimalFormat;

    public SuffixValueFormatter(String suffix) {
        // The pattern groups digits in threes and shows no decimals, using the default locale's
        // separators, so 1234.6 becomes "1,235" in an English locale.
        decimalFormat = new DecimalFormat("###,###,###,##0");
        this.suffix = suffix;
    }

    @Override
    public String getFormattedValue(float value) {
        return decimalFormat.format(value) + suffix;
    }

    @Override
    public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase axis) {

        // X-axis labels never get the suffix, and a y-axis value of 0 shows a plain "0".
        if (axis instanceof XAxis) {
            return decimalFormat.format(value);
        } else if (value > 0) {
            return decimalFormat.format(value) + suffix;
        } else {
            return decimalFormat.format(value);
        }
    }

}
