/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {
	public float x;
	public float y;

	public MPPointF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static void recycleInstance(MPPointF instance) {
	}

	@Override
	public String toString() {
		return "MPPointF(" + x + ", " + y + ")";
	}
}
