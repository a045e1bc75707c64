/*
 * Loads the image_view_pager layout and reads the "test" extra into a local string. When extras
 * exist without "test", the toString call throws, and the catch prints the stack trace.
 */
package de.tellalin.TellaLin_android;

import android.os.Bundle;

import de.tellalin.tellalin_android_2.R;

public class MemoStep6ImageSlider  extends MemoStep6Base {
    String [] imageUrls = null;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_pager);

        try{
            Bundle extras = this.getIntent().getExtras();
            if (extras != null )
            {
                String test = extras.getString("test");

                test = "in onCreate test " + test.toString();
            } // if extras
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ex.getMessage();
        }
    }

}
