package de.tellalin.TellaLin_android.statistic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

import de.tellalin.tellalin_android_2.R;

import java.text.DecimalFormat;

/**
 * Marker text has the form "x: <formatter label>, y: <whole number>".
 */
@SuppressLint("ViewConstructor")
public class XYMarkerView extends MarkerView {

    private final TextView contentText;
    private final b.a.a.a.c.f formatter;
    private final DecimalFormat decimalFormat;

    public XYMarkerView(Context context, b.a.a.a.c.f formatter) {
        super (context, R.layout.statistic_marker_view);

        this.formatter = formatter;

        contentText = (TextView)findViewById(R.id.tvContent);
        // "###" prints no decimals and no grouping, so 12.6 shows as "13".
        decimalFormat = new DecimalFormat("###");
    }

    @Override
    public void a(Entry e, b.a.a.a.d.d highlight) {

        highlight.c();

        contentText.setText(String.format("x: %s, y: %s", formatter.a(e.d()), decimalFormat.format(e.c())));

        super.a(e, highlight);
    }

    @Override
    public b.a.a.a.i.e getOffset() {
        // Negative half width and full height; a 100x40 view gives (-50, -40).
        return new b.a.a.a.i.e(-(getWidth() / 2), -getHeight());
    }

}
