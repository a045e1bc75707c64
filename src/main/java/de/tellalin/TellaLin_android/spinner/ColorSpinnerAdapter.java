package de.tellalin.TellaLin_android.spinner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter for ColorOption entries. Each row shows the label on its own colour, with
 * black or white text, whichever stays readable.
 */
public class ColorSpinnerAdapter extends ArrayAdapter<ColorOption> {

	public ColorSpinnerAdapter(Context context, List<ColorOption> colorOptions) {
		super(context, android.R.layout.simple_spinner_item, colorOptions);
		this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return this.paint(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return this.paint(position, super.getDropDownView(position, convertView, parent));
	}

	private View paint(int position, View view) {
		int color = this.getItem(position).getColor();
		view.setBackgroundColor(color);
		if (view instanceof TextView) {
			// Luminance after ITU-R BT.601: light colours get black text, dark ones white.
			int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
			((TextView) view).setTextColor(luminance > 128 ? Color.BLACK : Color.WHITE);
		}
		return view;
	}
}
