/*
 * Plain holder of card, review and selection settings that Java serialization can write and
 * restore; the constructor gives most fields a starting value. Several "not yet known" markers use
 * -2 in text or number form for the last result, interval, date and review count, and "-1" for the
 * last review time.
 */
package de.tellalin.TellaLin_android;

import java.io.Serializable;

public class SelectionSettings implements Serializable{

	public String question;
	public String answer;
	public String lastResult;
	public int lastInterval;
	public String tag;
	public String lastDate;
	public int reviewCount;
	
	public boolean reversed;
	public boolean shuffled;
	public int repeatCount;

	public byte mode;
	public int levelA;
	public int levelB;
	public int levelC;
	public int levelD;
	public int levelE;
	public int levelF;

	public String lastReviewTime;

	public byte stateA;
	public byte stateB;

	public boolean hidden;

	public String category;

	public int score;
	
	public boolean flagged;
	public boolean flagA;
	public boolean flagB;

	public int sessionCount;
	public byte stateC;
	public byte stateD;
	
	public int dailyLimit;
	
	public boolean selected;
	
	public SelectionSettings()
	{
		this.question = "";
		this.answer = "";
		this.lastResult = "-2";
		this.lastInterval = -2;
		this.tag = "";
		this.lastDate = "-2";
		this.reviewCount = -2;
		
	
				
		this.reversed = false;
		this.shuffled = false;
		this.repeatCount = 0;		
		this.mode = (byte) 1;
		this.levelA = 0;
		// Default levels rise by a factor of three from 0 to 243, one step more than the five
		// levels in SelectionObject_old.
		this.levelB = 3;
		this.levelC = 9;
		this.levelD = 27;
		this.levelE = 81;
		this.levelF = 243;
		this.lastReviewTime = "-1";	
		this.stateA = 0;
		this.stateB = 0;
		this.category = "";
		this.score = 0;

		this.flagA = false;
		this.flagB = false;
		
		this.hidden = false;
		
		this.sessionCount = -1;

		this.stateC = 0;
		this.stateD = 0;
		this.dailyLimit = 20;
		
		this.selected = false;
		
	}
	
}
