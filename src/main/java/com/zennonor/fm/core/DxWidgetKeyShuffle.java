package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DxWidgetKeyShuffle extends DxWidgetInteger {

	public DxWidgetKeyShuffle(Context context, AttributeSet attrs) {

		super(context, attrs);

		display.setMaxChar(2);
		_min = 0;
		_max = 11;
	}

	/// GET TEXT TO DISPLAY by reading stored value
	@Override
	public String getStringDisplay() {

		// Adding 120000, a multiple of 12, keeps the sum non-negative for values down to -120000
		// without changing the remainder: -1 gives (119999+3) % 12 = 2.
		int i = param.get() + 120000;  // ensure math works even for negative values
		return DxWidgetKey.t[ (i+3) % 12 ];
	}

	// Called as soon as view is added to ParentView
	@Override
	public void onAttachedToWindow() {

		// set margins for the widget whose row is the last child of its container
		boolean lastin = false;

		LinearLayout parentview = (LinearLayout)this.getParent();

		if (parentview != null) { // if there is a parent, it is a LinearLayout row

			LinearLayout gparentview = (LinearLayout)parentview.getParent();

			if (gparentview != null) { // if there is a grandparent, it is a LinearLayout too

				if (gparentview.getChildAt(gparentview.getChildCount()-1) == parentview) { // if the current view's parent is the last child

					lastin = true;
				}
			}
		}

		if (lastin) {

			LinearLayout.LayoutParams layoutparams;

			try {

				layoutparams = (LinearLayout.LayoutParams) this.getLayoutParams();

			} catch(ClassCastException e) {

				return;
			}

			if (layoutparams != null) {

				// Only the widget in the last row gets a zero bottom margin; the values are in
				// pixels.
				layoutparams.setMargins(1, 1, 1, 0);
			}
		}

		super.onAttachedToWindow();
	}

}
