/*
 * Shows long or short toasts from any thread by posting them to the activity's UI thread.
 */
package com.zennonor.fm.core;

import android.app.Activity;
import android.widget.Toast;

public class Toaster
	{
    public static void toast (Activity parent, String msg)
    	{
		parent.runOnUiThread (() -> Toast.makeText (parent, msg, Toast.LENGTH_LONG).show ());
    	}
    
    public static void short_toast (Activity parent, String msg)
		{
		parent.runOnUiThread (() -> Toast.makeText (parent, msg, Toast.LENGTH_SHORT).show ());
		}
	}
