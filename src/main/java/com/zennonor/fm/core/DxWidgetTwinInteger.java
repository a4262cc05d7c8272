/*
 * Integer widget that adds nothing to DxWidgetInteger beyond its own type and constructor.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

public class DxWidgetTwinInteger extends DxWidgetInteger {

	public DxWidgetTwinInteger(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

}
