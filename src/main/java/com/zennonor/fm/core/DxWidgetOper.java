/*
 * Integer widget holding an operator number from 1 to 6, shown as one LED character; inc and dec
 * step through the operators with wrap-around and skip any operator whose bit is clear in the mask
 * returned by Native.dx_ops_enabled(0).
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

public class DxWidgetOper extends DxWidgetInteger {

	public DxWidgetOper(Context context, AttributeSet attrs) {

		super(context, attrs);

		display.setMaxChar(1);
		display.setLED();
	}

	@Override
	public void inc() {
		
		int opEnabledMask = Native.dx_ops_enabled(0);
		int newval = param.get();

		// Bit n of the mask enables operator n; six steps from a value in 1..6 come back to it, so
		// with no operator enabled the value ends unchanged. Example: from 5 with mask 6 (bits 1
		// and 2), bit 6 is clear, then 1 is set, giving 1.
		for (int i = 0; i < 6; ++i) { // skip to next enabled operator

			if (newval >= 6) { newval = 1; } else { ++newval; }

			if (0 != (opEnabledMask & (1 << newval))) { break; }
		}

		// The parameter is written only when the value moved, but the view is refreshed either
		// way.
		if (newval != param.get()) { param.set(newval);	}

		updateView();
	}

	@Override
	public void dec() {
		
		int opEnabledMask = Native.dx_ops_enabled(0);
		int newval = param.get();

		for (int i = 0; i < 6; ++i) { // skip to previous enabled operator

			if (newval <= 1) { newval = 6; } else { --newval; }

			if (0 != (opEnabledMask & (1 << newval))) { break; }
		}

		if (newval != param.get()) { param.set(newval);	}

		updateView();
	}
}
