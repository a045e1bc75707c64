/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.components;

public class Legend {
	public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

	public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

	public enum LegendOrientation { HORIZONTAL, VERTICAL }

	public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

	private boolean enabled = true;
	private float textSize = 10f;

	public void setVerticalAlignment(LegendVerticalAlignment alignment) {
	}

	public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
	}

	public void setOrientation(LegendOrientation orientation) {
	}

	public void setForm(LegendForm form) {
	}

	public void setDrawInside(boolean inside) {
	}

	public void setFormSize(float size) {
	}

	public void setXEntrySpace(float space) {
	}

	public void setTextSize(float size) {
		this.textSize = size;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
