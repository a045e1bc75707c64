/*
 * Holds one set of card and selection values and carries them across Android component or process
 * boundaries as a Parcelable. The no-argument constructor supplies defaults, and writeToParcel
 * flattens the fields in a fixed sequence. CREATOR rebuilds an object by reading that same
 * sequence back through readFromParcel. A field added or reordered in one of those two methods
 * must be changed in the other too, or every later value lands in the wrong field.
 */
package de.tellalin.TellaLin_android;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectionObject_old implements Parcelable {

	public String front;
	public String back;
	public String hint;
	public int groupId;
	public int sessionCount;
	public int subGroupId;
	public String tags;

	public int rangeStart;
	public int rangeEnd;

	public boolean reversed;
	public boolean shuffled;
	public int repeatCount;

	public byte mode;
	public int levelA;
	public int levelB;
	public int levelC;
	public int levelD;
	public int levelE;

	public long lastReviewTime;

	public byte stateA;
	public byte stateB;

	private boolean hidden;

	public String category;

	public int score;
	
	public boolean flagA;
	public boolean flagB;

	public byte stateC;
	public byte stateD;
	public byte stateE;
	
    public SelectionObject_old(){
		this.front = "";
		this.back = "";
		this.hint = "";
		// -2 is the default for the IDs and range bounds, distinct from 0 and from any
		// non-negative ID.
		this.groupId = -2;
		this.subGroupId = -2;
		this.tags = "";
		this.rangeStart = -2;
		this.rangeEnd = -2;
				
		this.reversed = false;
		this.shuffled = false;
		this.repeatCount = 0;		
		this.mode = (byte) 1;
		this.levelA = 0;
		// Default levels grow by a factor of three: 0, 3, 9, 27, 81.
		this.levelB = 3;
		this.levelC = 9;
		this.levelD = 27;
		this.levelE = 81;
		this.lastReviewTime = -1;	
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
		this.stateE = 0;
	}
    
    /**
     * Only CREATOR calls this, and no constructor defaults are applied, because readFromParcel
     * overwrites each field it reads.
     */
    private SelectionObject_old(Parcel p){
    	readFromParcel(p);
    }
    @Override
	public int describeContents() {
		return 0;
	}
    
    /**
     * The read order is strings, then ints, then the long, then booleans as bytes, then raw bytes.
     * It must match writeToParcel exactly, since Parcel values carry no names. The strings are not
     * in declaration order: back is read fifth, after category.
     */
    public void readFromParcel(Parcel in) {
        front = in.readString();
        hint = in.readString();
        tags = in.readString();
        category = in.readString();
        back = in.readString(); 
        groupId = in.readInt();
        subGroupId = in.readInt();
        rangeStart = in.readInt();
    	rangeEnd = in.readInt();
    	repeatCount = in.readInt();
    	levelA = in.readInt();
    	levelB = in.readInt();
    	levelC = in.readInt();
    	levelD = in.readInt();
    	levelE = in.readInt();
    	score = in.readInt();
    	sessionCount = in.readInt();
    	lastReviewTime = in.readLong();
    	// Booleans travel as one byte each; any non-zero byte reads back as true.
    	reversed = in.readByte() != 0;
    	shuffled = in.readByte() != 0;
    	flagA = in.readByte() != 0;
    	flagB = in.readByte() != 0;
    	hidden = in.readByte() != 0;
    	mode = in.readByte();    	
    	stateA = in.readByte();
    	stateB = in.readByte();
    	stateC = in.readByte();
    	stateD = in.readByte();
    	stateE = in.readByte();
    }
    
    @Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeString(front);
        out.writeString(hint);
        out.writeString(tags);
        out.writeString(category);
        out.writeString(back);
		out.writeInt(groupId);
        out.writeInt(subGroupId);
        out.writeInt(rangeStart);
        out.writeInt(rangeEnd);
        out.writeInt(repeatCount);
        out.writeInt(levelA);
        out.writeInt(levelB);
        out.writeInt(levelC);
        out.writeInt(levelD);
        out.writeInt(levelE);
        out.writeInt(score);
        out.writeInt(sessionCount);
        out.writeLong(lastReviewTime);
        out.writeByte((byte) (reversed ? 1 : 0));
        out.writeByte((byte) (shuffled ? 1 : 0));
        out.writeByte((byte) (flagA ? 1 : 0));
        out.writeByte((byte) (flagB ? 1 : 0));
        // hidden is private but still travels in the parcel, so its value survives a round trip
        // even though outside code cannot read it.
        out.writeByte((byte) (hidden ? 1 : 0));
        out.writeByte(mode);        
        out.writeByte(stateA);
        out.writeByte(stateB);
        out.writeByte(stateC);
        out.writeByte(stateD);
        out.writeByte(stateE);
    }
    
	public static final Parcelable.Creator<SelectionObject_old> CREATOR = new Parcelable.Creator<SelectionObject_old>() {
        public SelectionObject_old createFromParcel(Parcel in) {
        	SelectionObject_old p = new SelectionObject_old(in);
            return p;
        }

        // The returned array's slots all start as null.
        public SelectionObject_old[] newArray(int size) {
            return new SelectionObject_old[size];
        }
    };
  
}
