package de.tellalin.TellaLin_android.statistic;

public class PrefixValueFormatter extends b.a.a.a.c.f {

    private String prefix = "";

    public PrefixValueFormatter(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The value is truncated, so anything between -1 and 1 shows "Vorrat". With prefix "P", 2.7
     * gives "P 2".
     */
    @Override
    public String a(float value) {

        int intValue = (int) value;

        if (intValue == 0) {
            return "Vorrat";
        }
        else {
            return this.prefix + " " + String.valueOf(intValue);
        }
    }
}
