/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
	public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

	public enum AxisDependency { LEFT, RIGHT }

	private float spaceTop = 10f;

	public void setPosition(YAxisLabelPosition position) {
	}

	public void setSpaceTop(float percent) {
		this.spaceTop = percent;
	}

	public float getSpaceTop() {
		return spaceTop;
	}
}
