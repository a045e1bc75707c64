/*
 * Shows a list of CardItem objects as rows of the card_list_item layout, with each card's front,
 * back, box level and a checkbox bound to its learned flag. getView inflates a row only when no
 * recycled view is passed in, and keeps the row's child views in a ViewHolder stored as the row's
 * tag. On every call it re-tags the checkbox with the current item, so the listener attached at
 * inflation writes to whichever card the row now shows.
 */
package de.tellalin.TellaLin_android.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.tellalin.tellalin_android_2.R;

import java.util.List;

public class CardListAdapter extends ArrayAdapter<CardItem> {
	private final Activity activity;
	/**
	 * The same list handed to the ArrayAdapter superclass; getView reads the item for each
	 * position from this reference.
	 */
	private List<CardItem> items;

	static class ViewHolder {
		protected TextView question;
		protected TextView solution;
		protected CheckBox checkBox;
		protected TextView level;
	}

	public CardListAdapter(Activity activity, List<CardItem> items) {
		super(activity, R.layout.card_list_item, items);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			LayoutInflater inflator = activity.getLayoutInflater();
			view = inflator.inflate(R.layout.card_list_item, null);
			
			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.question = (TextView) view.findViewById(R.id.card_list_q);
			viewHolder.solution = (TextView) view.findViewById(R.id.card_list_s);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.check);
			viewHolder.level = (TextView) view.findViewById(R.id.card_level);
			// The listener is attached once per inflated row, not once per item, so it must not
			// capture position or an item directly.
			viewHolder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The item is looked up from the checkbox tag when the click happens,
							// because a recycled row shows different cards over time.
							CardItem element = (CardItem) viewHolder.checkBox
									.getTag();
							element.setLearned(buttonView.isChecked());

						}
					});
			
			view.setTag(viewHolder);
			// Tagging happens before setChecked below, so the listener that setChecked triggers
			// already sees the row's current item.
			viewHolder.checkBox.setTag(items.get(position));
		} else {
			view = convertView;
			((ViewHolder) view.getTag()).checkBox
					.setTag(items.get(position));
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.question.setText(items.get(position).getFront());
		holder.solution.setText(items.get(position).getBack());
		// setChecked fires the listener; since the tag already points at this item, the listener
		// only writes the item's own learned value back to it.
		holder.checkBox.setChecked(items.get(position).isLearned());
		// For a card in box 3 this shows "L: 3".
		holder.level.setText(String.format("L: %d", items.get(position).getBox()));
		return view;
	}

}
