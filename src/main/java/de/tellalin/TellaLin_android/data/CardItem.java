/*
 * Holds one flash card's front and back text together with lower-case copies, its box number, a
 * flag and a learned state. The copies are refreshed in the constructor and in both setters, so
 * the lower-case getters always match the current text.
 */
package de.tellalin.TellaLin_android.data;

public class CardItem
{
	private String front="";
	private String back="";
	private String frontLower = "";
	private String backLower = "";
	private String name = "";

	private boolean learned = false;
	private int box = -1;
	private boolean flagged = false;

	public CardItem(String name, String front, String back, int box, boolean flagged)
	{
		this.name = name;
		this.front = front;
		this.back = back;
		// Lower-casing uses the default locale, and a null front or back throws here.
		frontLower = front.toLowerCase();
		backLower = back.toLowerCase();
		// Every new card starts unlearned, whatever its box.
		this.learned = false;
		this.box = box;
		this.flagged = flagged;
	}

	public String getName() {
		return this.name;
	}
	public void setBox(int box) {this.box = box;}
	public void setFront(String front)
	{
		this.front = front;
		this.frontLower = front.toLowerCase();
	}
	public void setLearned(boolean learned) {this.learned = learned;}
	public int getBox() {return this.box;}
	public void setBack(String back)
	{
		this.back = back;
		this.backLower = back.toLowerCase();
	}
	public String getFront()
	{
		return this.front;
	}
	public String getFrontLower()
	{
		return this.frontLower;
	}
	public String getBack()
	{
		return this.back;
	}
	public String getBackLower()
	{
		return this.backLower;
	}
	public boolean isFlagged() {return this.flagged;}
	public boolean isLearned() {return this.learned;}
}
