/*
 * Stand-in for the MPAndroidChart library, which the Maven registry does not serve: only the members
 * that this app calls. It keeps the data that it is given and draws plain bars.
 */
package com.github.mikephil.charting.components;

public class Description {
	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
