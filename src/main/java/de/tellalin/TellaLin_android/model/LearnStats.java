/*
 * Plain counters of all, learned, right, wrong and remaining cards, with an arrived flag.
 */
package de.tellalin.TellaLin_android.model;

public class LearnStats {
	public int All = 0;
	public int Learned = 0;
	public int Right = 0;
	public int Wrong = 0;
	public int Rest = 0;
	public boolean arrived = false;
	public int RightSystem = 0;
}
