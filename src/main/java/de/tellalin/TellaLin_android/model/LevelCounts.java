/*
 * Seven counters, one for each of levels 0 to 6, starting at zero.
 */
package de.tellalin.TellaLin_android.model;

public class LevelCounts {
	public int Level0 = 0;
	public int Level1 = 0;
	public int Level2 = 0;
	public int Level3 = 0;
	public int Level4 = 0;
	public int Level5 = 0;
	public int Level6 = 0;
}
