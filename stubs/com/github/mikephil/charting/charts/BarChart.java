/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Draws each data set's entries as plain rectangles in equal x slots inside a fixed 40-pixel
 * margin, with value texts above and x labels below, scaled to the largest y plus the axis's top
 * space. Unlike MPAndroidChart, it ignores the bar shadow flag.
 */
public class BarChart extends BarLineChartBase<BarData> {
	private static final float LABEL_SPACE = 40f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawValueAboveBar = true;
	private boolean drawBarShadow;

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawValueAboveBar(boolean enabled) {
		this.drawValueAboveBar = enabled;
	}

	public void setDrawBarShadow(boolean enabled) {
		this.drawBarShadow = enabled;
	}

	/** Places the data sets' bars side by side within each x step. */
	public void groupBars(float fromX, float groupSpace, float barSpace) {
		// The arguments are ignored and entry x values stay as given, unlike MPAndroidChart, which
		// moves the entries' x values into groups.
		invalidate();
	}

	private int slotCount() {
		int count = 1;
		if (data != null) {
			for (BarDataSet set : data.getDataSets()) {
				for (BarEntry e : set.getEntries()) count = Math.max(count, (int) e.getX() + 1);
			}
		}
		return count;
	}

	private float maxY(YAxis.AxisDependency dependency) {
		YAxis axis = dependency == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
		float max = axis.getAxisMaximum();
		if (data != null) {
			for (BarDataSet set : data.getDataSets()) {
				if (set.getAxisDependency() == dependency || data.getDataSetCount() == 1) {
					max = Float.isNaN(max) ? set.getYMax() : Math.max(max, set.getYMax());
				}
			}
		}
		return Float.isNaN(max) || max <= 0f ? 1f : max * (1f + axis.getSpaceTop() / 100f);
	}

	/** The rectangle of an entry's bar in view pixels. */
	public void getBarBounds(BarEntry e, RectF outputRect) {
		outputRect.setEmpty();
		if (data == null) return;
		int sets = data.getDataSetCount();
		float slot = (getWidth() - 2f * LABEL_SPACE) / slotCount();
		float chartHeight = getHeight() - 2f * LABEL_SPACE;
		for (int s = 0; s < sets; s++) {
			BarDataSet set = data.getDataSets().get(s);
			if (!set.getEntries().contains(e)) continue;
			float barWidth = slot * data.getBarWidth() / (sets > 1 ? sets : 1);
			float left = LABEL_SPACE + slot * e.getX() + (slot - barWidth * sets) / 2f + barWidth * s;
			float top = LABEL_SPACE + chartHeight * (1f - e.getY() / maxY(set.getAxisDependency()));
			outputRect.set(left, top, left + barWidth, LABEL_SPACE + chartHeight);
		}
	}

	public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
		RectF rect = new RectF();
		if (e instanceof BarEntry) getBarBounds((BarEntry) e, rect);
		return new MPPointF(rect.centerX(), rect.top);
	}

	public float getLowestVisibleX() {
		return 0f;
	}

	public float getHighestVisibleX() {
		return slotCount() - 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data == null) return;
		RectF rect = new RectF();
		paint.setTextSize(data.getValueTextSize() * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
		for (BarDataSet set : data.getDataSets()) {
			int i = 0;
			for (BarEntry e : set.getEntries()) {
				getBarBounds(e, rect);
				paint.setColor(set.getColor(i++));
				canvas.drawRect(rect, paint);
				paint.setColor(Color.BLACK);
				ValueFormatter values = set.getValueFormatter();
				String text = values != null ? values.getFormattedValue(e.getY()) : String.valueOf((int) e.getY());
				if (drawValueAboveBar) canvas.drawText(text, rect.centerX(), rect.top - 4f, paint);
			}
		}
		ValueFormatter labels = xAxis.getValueFormatter();
		float slot = (getWidth() - 2f * LABEL_SPACE) / slotCount();
		for (int x = 0; x < slotCount(); x++) {
			String label = labels != null ? labels.getAxisLabel(x, xAxis) : String.valueOf(x);
			canvas.drawText(label, LABEL_SPACE + slot * (x + 0.5f), getHeight() - LABEL_SPACE / 3f, paint);
		}
	}
}
