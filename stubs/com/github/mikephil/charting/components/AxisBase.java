/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
	private ValueFormatter valueFormatter;
	private boolean drawGridLines = true;
	private int labelCount = 6;
	private float axisMinimum = 0f;
	private float axisMaximum = Float.NaN;

	public void setValueFormatter(ValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public void setDrawGridLines(boolean enabled) {
		this.drawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public void setGranularity(float granularity) {
	}

	public void setTypeface(Typeface typeface) {
	}

	public void setLabelCount(int count) {
		this.labelCount = count;
	}

	public void setLabelCount(int count, boolean force) {
		this.labelCount = count;
	}

	public int getLabelCount() {
		return labelCount;
	}

	public void setAxisMinimum(float min) {
		this.axisMinimum = min;
	}

	public float getAxisMinimum() {
		return axisMinimum;
	}

	public void setAxisMaximum(float max) {
		this.axisMaximum = max;
	}

	public void resetAxisMaximum() {
		this.axisMaximum = Float.NaN;
	}

	/** The maximum that was set, or NaN when the data decides. */
	public float getAxisMaximum() {
		return axisMaximum;
	}
}
