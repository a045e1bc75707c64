package de.tellalin.TellaLin_android.menu;

/**
 * One drawer entry: its icon, its title and whether a divider follows it.
 */
public class MenuItem2 {
    public int iconResId;
    public String title;
    public boolean showDivider;

    public MenuItem2(int iconResId, String title) {
        this(iconResId, title, false);
    }

    public MenuItem2(int iconResId, String title, boolean showDivider) {
        this.iconResId = iconResId;
        this.title = title;
        this.showDivider = showDivider;
    }
}
