/*
 * Shows the help screen by setting the help layout as the content when the activity is created; it
 * keeps no state of its own.
 */
package com.zennonor.fm;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Help menu's screen: layout help.
 */
public class ZennonorFMActivityHelp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
