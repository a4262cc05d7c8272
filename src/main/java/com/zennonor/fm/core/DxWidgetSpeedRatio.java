package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

public class DxWidgetSpeedRatio extends DxWidgetInteger {

	public DxWidgetSpeedRatio(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * A stored 7 shows "= 1", above 7 shows a multiplier i-6 (9 gives "x 3"), and below 7 shows a
	 * divisor 8-i (5 gives "/ 3"), with a space padding values up to 9.
	 */
	@Override
	public String getStringDisplay() {

		String text = "";	
		int i = param.get();

		if (i == 7) {

			text = "= 1";

		} else if(i > 7) {

			i -= 6;

			text = "x" + ((i <= 9)?" ":"") + i;  

		} else {

			i = 8-i;

			text = "/" + ((i <= 9)?" ":"") + i; 
		}

		return text;
	}


}
