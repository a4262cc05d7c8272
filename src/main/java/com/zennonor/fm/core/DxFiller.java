/*
 * Takes its text and background colours from PaintBox's current widget theme when built.
 * resetTheme can be called again later to repaint both from the theme then in force.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Plain text in the widget colours: a label beside the bank and patch spinners, or a blank that
 * holds a slot of the arpeggiator frame while the widget it stands for is hidden.
 */
public class DxFiller extends TextView {

	public DxFiller(Context context) {
		super(context);
		resetTheme();
	}

	public DxFiller(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetTheme();
	}

	public void resetTheme() {
		setTextColor(PaintBox.themeWidgetLayout.getText().getColor());
		setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
	}
}
