/*
 * Formats chart values as whole numbers after a fixed prefix and a space, and shows zero as a
 * fixed word instead.
 */
package de.tellalin.TellaLin_android.statistic;

import com.github.mikephil.charting.formatter.ValueFormatter;
public class PrefixValueFormatter extends ValueFormatter {

    private String prefix = "";

    public PrefixValueFormatter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String getFormattedValue(float value) {

        // Because of truncation, any value strictly between -1 and 1, such as 0.6, also counts as
        // zero.
        int intValue = (int) value;

        if (intValue == 0) {
            return "Vorrat";
        }
        else {
            return this.prefix + " " + String.valueOf(intValue);
        }
    }
}
