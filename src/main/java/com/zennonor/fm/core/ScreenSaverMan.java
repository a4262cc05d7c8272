package com.zennonor.fm.core;

import android.app.Activity;
import android.view.WindowManager;

import com.zennonor.fm.R;

/**
 * Keeps the screen on while any reason flag is set. flLocked holds the last applied state, so a
 * toast shows only on a change.
 */
public class ScreenSaverMan
    {
	private static boolean flLocked;
	
	public static final int SCREEN_SAVER_USB = 0;
	public static final int SCREEN_SAVER_DEMO = 1;
	public static final int SCREEN_SAVER_ARP1 = 2;
	public static final int SCREEN_SAVER_ARP2 = 3;
	
	/**
	 * Five slots for four named reasons. start and stop ignore indices outside 0..4.
	 */
	private static final boolean[] flags = new boolean [5];
	
	/******************************************************************************************
	 * TRUE = nothing prevents the screen to go to saver
	 */
	private static boolean areAllFlagsFalse()
		{
		for (boolean flag : flags)
			{
			if (flag)
				return false;
			}
		return true;
		}
	
	/******************************************************************************************
	 * set the desired reason to keep the screen on
	 */
	public static void start (int which, Activity parent)
		{
		if ((which < 0) || (which >= flags.length))
			return;
		
		flags [which] = true;
		lockScreen (parent);
		}

	/******************************************************************************************
	 * clear the desired reason to keep the screen on
	 */
	public static void stop (int which, Activity parent)
		{
		if ((which < 0) || (which >= flags.length))
			return;
		
		flags [which] = false;
		
		// The screen unlocks only when the last active reason is cleared.
		if (areAllFlagsFalse ())
			unlockScreen (parent);
		}
	
	/******************************************************************************************
	 * app creation
	 */
	public static void create (Activity parent)
		{
		flLocked = false;
		int i;
		for (i = 0; i < flags.length; i++)
			flags[i] = false;
		
		// flLocked was just cleared, so this unlock shows no toast.
		unlockScreen (parent);
		}
	
	/******************************************************************************************
	 * a new activity replaces this one
	 */
	public static void pause (Activity parent)
		{
		if (!areAllFlagsFalse ())
			lockScreen (parent);
	    else
	    	unlockScreen (parent);
		}
	
	/******************************************************************************************
	 * the app will be destroyed
	 */
	public static void destroy (Activity parent)
		{
		unlockScreen (parent);
		}
	
	/******************************************************************************************
	 * the app comes back top view (like after a pause)
	 */
	public static void resume (Activity parent)
		{
		if (!areAllFlagsFalse ())
			lockScreen (parent);
	    else
	    	unlockScreen (parent);
		}

	
	////////////////////////////////////////////////////////////////////////////////////////////////
		

	/******************************************************************************************
	 * in this mode, the screen is continuously on
	 */
	private static void lockScreen (Activity parent)
		{
		// The flag change is posted to the UI thread, so callers may run on any thread.
		if ((parent != null) && (parent.getWindow() != null))
			parent.runOnUiThread (() -> parent.getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

		if (flLocked == false)
			Toaster.short_toast (parent, parent.getResources().getString (R.string.screen_saver_disable));
		
		flLocked = true;
		}
	
	
	/******************************************************************************************
	 * in this mode, the scree is on only if the user does something on the screen
	 */
	private static void unlockScreen (Activity parent)
		{
		if ((parent != null) && (parent.getWindow() != null))
			parent.runOnUiThread (() -> parent.getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

		if (flLocked == true)
			Toaster.short_toast (parent, parent.getResources().getString (R.string.screen_saver_enable));

		flLocked = false;
		}

    }
