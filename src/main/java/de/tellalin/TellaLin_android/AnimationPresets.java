/*
 * Builds ready-to-use view animations: four horizontal slides built in code, and three more loaded
 * from the app's animation resources. Each call returns a new Animation object, so callers can
 * start, configure or cancel one without affecting another.
 */
package de.tellalin.TellaLin_android;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import de.tellalin.tellalin_android_2.R;

public class AnimationPresets 
{

	public static Animation slideInFromLeft()
	{
		// The X values are fractions of the parent's width: -1.0 starts the view one full parent
		// width to the left, and 0.0 ends it at its laid-out position. Y stays at 0, so the motion
		// is purely horizontal.
		Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
		// The slide runs for 350 ms on an accelerating curve, so it starts slowly and is fastest
		// as it arrives. All four slides use the same timing, so paired in and out transitions
		// stay in step.
		animation.setDuration(350);
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        animation.setInterpolator(interpolator);

        return animation;
    }
	public static Animation slideInFromRight()
	{
		// Mirror of slideInFromLeft: starting at +1.0 places the view one parent width to the
		// right before it moves into place.
		Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(350);
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        animation.setInterpolator(interpolator);

        return animation;
    }
	public static Animation slideOutToLeft()
	{
		// Moves from the current position (0.0) to one parent width left (-1.0), which pairs with
		// slideInFromRight for a leftward page change.
		Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(350);
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        animation.setInterpolator(interpolator);

        return animation;
    }
	public static Animation slideOutToRight()
	{
		Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(350);
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        animation.setInterpolator(interpolator);

        return animation;
    }
	
	public static Animation zoomOut(Context c)
	{
		// Duration, interpolator and transforms come from the resource file, not from code;
		// loadAnimation needs the Context to resolve the resource ID.
		Animation animation = AnimationUtils.loadAnimation(c, R.anim.zoom_exit);
        
        return animation;
    }
	
	public static Animation fadeIn(Context c)
	{
		Animation animation = AnimationUtils.loadAnimation(c, R.anim.fade_in);
        
        return animation;
    }
	
	public static Animation fadeOut(Context c)
	{
		Animation animation = AnimationUtils.loadAnimation(c, R.anim.fade_out);
        
        return animation;
    }
}
