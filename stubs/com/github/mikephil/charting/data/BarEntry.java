/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
	public BarEntry(float x, float y) {
		super(x, y);
	}
}
