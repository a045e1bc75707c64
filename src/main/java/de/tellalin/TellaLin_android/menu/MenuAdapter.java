/*
 * Renders MenuItem2 entries as menu rows, each showing the item's icon and title, with its divider
 * shown or removed according to showDivider.
 */
package de.tellalin.TellaLin_android.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.tellalin.tellalin_android_2.R;

public class MenuAdapter extends ArrayAdapter<MenuItem2> {
    private MenuItem2[] items = null;
    private Context context;
    private int layoutId;

    /**
     * The context is later cast to Activity to reach its layout inflater, so it must be an
     * Activity.
     */
    public MenuAdapter(Context context, int layoutResourceId, MenuItem2[] items) {
        super(context, layoutResourceId, items);
        this.layoutId = layoutResourceId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not used; passing parent with
        // false takes layout params from it without attaching the row.
        View menuItem = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);

        ImageView imageViewItemIcon = menuItem.findViewById(R.id.imageViewIcon);
        TextView textViewItemName = menuItem.findViewById(R.id.textViewName);

        MenuItem2 currentItem = items[position];
        imageViewItemIcon.setImageResource(currentItem.iconResId);
        textViewItemName.setText(currentItem.title);
        // GONE removes the divider from the layout so that it takes no space, unlike INVISIBLE.
        if (currentItem.showDivider)
            menuItem.findViewById(R.id.menu_divider).setVisibility(View.VISIBLE);
        else
            menuItem.findViewById(R.id.menu_divider).setVisibility(View.GONE);
        return menuItem;
    }

}
