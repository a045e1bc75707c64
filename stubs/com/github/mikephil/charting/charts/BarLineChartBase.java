/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Keeps the chart's data, axes, legend, description, marker and selection listener for subclasses
 * to draw. Unlike MPAndroidChart, the marker and listener are only stored, the zoom and grid
 * setters do nothing, and animateY only repaints.
 */
public abstract class BarLineChartBase<T> extends View {
	protected T data;
	protected final Description description = new Description();
	protected final Legend legend = new Legend();
	protected final XAxis xAxis = new XAxis();
	protected final YAxis axisLeft = new YAxis();
	protected final YAxis axisRight = new YAxis();
	protected MarkerView marker;
	protected OnChartValueSelectedListener selectionListener;

	public BarLineChartBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(T data) {
		this.data = data;
		invalidate();
	}

	public T getData() {
		return data;
	}

	public Description getDescription() {
		return description;
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void setMarker(MarkerView marker) {
		this.marker = marker;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		this.selectionListener = listener;
	}

	public void setMaxVisibleValueCount(int count) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	public void setDrawGridBackground(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void animateY(int durationMillis) {
		invalidate();
	}
}
