/*
 * Checks under Robolectric that the two list adapters build their rows from the given items. Each
 * test inflates rows through getView and then reads the row's child views. For cards, the test
 * checks the front text, the back text and the level shown as "L: " plus the number. For menu
 * rows, it checks the title, the icon resource and whether the divider is visible.
 */
package de.tellalin.TellaLin_android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.tellalin.TellaLin_android.data.CardItem;
import de.tellalin.TellaLin_android.data.CardListAdapter;
import de.tellalin.TellaLin_android.menu.MenuAdapter;
import de.tellalin.TellaLin_android.menu.MenuItem2;
import de.tellalin.tellalin_android_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own fully
	 * set-up activity to inflate layouts with.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void cardRowShowsFrontBackAndLevel() {
		CardItem item = new CardItem("id", "Frage", "Antwort", 3, false);
		// Passing null as the convertView makes the adapter inflate a new row. The FrameLayout
		// parent supplies layout params without attaching the row.
		View row = new CardListAdapter(activity, Arrays.asList(item)).getView(0, null, new FrameLayout(activity));

		assertEquals("Frage", ((TextView) row.findViewById(R.id.card_list_q)).getText().toString());
		assertEquals("Antwort", ((TextView) row.findViewById(R.id.card_list_s)).getText().toString());
		assertEquals("L: 3", ((TextView) row.findViewById(R.id.card_level)).getText().toString());
	}

	@Test
	public void menuRowShowsIconTitleAndDivider() {
		// Only the first item passes true as the third argument. The test expects that item's
		// divider to be VISIBLE, and the second item, built with the two-argument constructor, to
		// have it GONE.
		MenuItem2[] items = {new MenuItem2(android.R.drawable.ic_menu_info_details, "Informationen", true),
				new MenuItem2(android.R.drawable.ic_menu_save, "Shop")};
		MenuAdapter adapter = new MenuAdapter(activity, R.layout.list_view_item_row, items);

		View first = adapter.getView(0, null, new FrameLayout(activity));
		assertEquals("Informationen", ((TextView) first.findViewById(R.id.textViewName)).getText().toString());
		// Robolectric's drawable shadow records the resource id the drawable was created from, so
		// the icon is compared by id and not by pixels.
		assertEquals(android.R.drawable.ic_menu_info_details,
				Shadows.shadowOf(((ImageView) first.findViewById(R.id.imageViewIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, first.findViewById(R.id.menu_divider).getVisibility());
		assertEquals(View.GONE, adapter.getView(1, null, new FrameLayout(activity)).findViewById(R.id.menu_divider).getVisibility());
	}
}
