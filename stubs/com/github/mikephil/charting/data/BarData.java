/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Arrays;
import java.util.List;

public class BarData {
	private final List<BarDataSet> dataSets;
	private float valueTextSize = 10f;
	private float barWidth = 0.85f;

	public BarData(BarDataSet... dataSets) {
		this.dataSets = Arrays.asList(dataSets);
	}

	public List<BarDataSet> getDataSets() {
		return dataSets;
	}

	public int getDataSetCount() {
		return dataSets.size();
	}

	public void setValueTextSize(float size) {
		this.valueTextSize = size;
	}

	public float getValueTextSize() {
		return valueTextSize;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		for (BarDataSet set : dataSets) set.setValueFormatter(formatter);
	}

	public void setBarWidth(float width) {
		this.barWidth = width;
	}

	public float getBarWidth() {
		return barWidth;
	}
}
