/*
 * DxWidgetChoice subclass that adds nothing beyond the (Context, AttributeSet) constructor.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

public class DxWidgetButton extends DxWidgetChoice {
	public DxWidgetButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
