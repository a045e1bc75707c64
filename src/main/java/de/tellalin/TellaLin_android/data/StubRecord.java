/*
 * Its only constructor takes a string, a float and a byte and keeps none of them.
 */
package de.tellalin.TellaLin_android.data;

public class StubRecord  {
    
    public StubRecord(String front, float exp, byte items) {		
        super();
    }
    
    
}
