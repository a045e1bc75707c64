/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
	private final List<BarEntry> entries;
	private final String label;
	private int[] colors = {0xFF4169E1};
	private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
	private ValueFormatter valueFormatter;

	public BarDataSet(List<BarEntry> entries, String label) {
		this.entries = entries == null ? new ArrayList<BarEntry>() : entries;
		this.label = label;
	}

	public List<BarEntry> getEntries() {
		return entries;
	}

	public String getLabel() {
		return label;
	}

	public void setColors(int... colors) {
		this.colors = colors;
	}

	public void setColor(int color) {
		this.colors = new int[]{color};
	}

	public int getColor(int index) {
		return colors[index % colors.length];
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		this.axisDependency = dependency;
	}

	public YAxis.AxisDependency getAxisDependency() {
		return axisDependency;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public float getYMax() {
		float max = 0f;
		for (BarEntry e : entries) max = Math.max(max, e.getY());
		return max;
	}
}
