/*
 * Pops up over a highlighted chart entry, showing its x value through the supplied ValueFormatter
 * and its y value as a whole number. The chart passes the selected entry to refreshContent, and
 * getOffset positions the view relative to the touched point.
 */
package de.tellalin.TellaLin_android.statistic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import de.tellalin.tellalin_android_2.R;

import java.text.DecimalFormat;

@SuppressLint("ViewConstructor")
public class XYMarkerView extends MarkerView {

    private final TextView contentText;
    private final ValueFormatter formatter;
    private final DecimalFormat decimalFormat;

    public XYMarkerView(Context context, ValueFormatter formatter) {
        super (context, R.layout.statistic_marker_view);

        this.formatter = formatter;

        contentText = (TextView)findViewById(R.id.tvContent);
        // The "###" pattern drops decimals with half-even rounding, so a y of 2.5 shows as "2".
        decimalFormat = new DecimalFormat("###");
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        highlight.getX();

        contentText.setText(String.format("x: %s, y: %s", formatter.getFormattedValue(e.getX()), decimalFormat.format(e.getY())));

        // The superclass call lets MarkerView measure and lay out the view again after the text
        // changes.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifting left by half the width and up by the full height puts the marker's bottom
        // center on the entry; a 100 by 40 view is drawn at (-50, -40) from it.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

}
