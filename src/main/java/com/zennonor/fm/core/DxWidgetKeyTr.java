package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

public class DxWidgetKeyTr extends DxWidgetKey {

	public DxWidgetKeyTr(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The range 36 to 84 spans 48 steps, four cycles of 12.
		setMax(84);
		setMin(36); 
	}

	/// GET TEXT TO DISPLAY by reading stored value
	@Override
	public String getStringDisplay() {

		return _key_drift((byte) 3);
	}

}
