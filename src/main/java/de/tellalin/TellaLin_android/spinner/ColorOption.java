package de.tellalin.TellaLin_android.spinner;

/**
 * One entry of the colour spinner in the html editor: a label and the colour it applies.
 */
public class ColorOption {

	private final String label;
	private final int color;

	public ColorOption(String label, int color) {
		this.label = label;
		this.color = color;
	}

	public int getColor() {
		return this.color;
	}

	// The spinner shows the label.
	@Override
	public String toString() {
		return this.label;
	}
}
