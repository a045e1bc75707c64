/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {

	public String getFormattedValue(float value) {
		return String.valueOf(value);
	}

	public String getAxisLabel(float value, AxisBase axis) {
		return getFormattedValue(value);
	}
}
