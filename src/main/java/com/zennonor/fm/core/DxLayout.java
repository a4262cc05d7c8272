/*
 * A LinearLayout that maps a touch point to the child view that should handle it. It caches the
 * children that are not GONE on attach and after every layout pass. getView uses that list to pick
 * a child along the layout axis and descends into children that can resolve points themselves.
 * Otherwise it returns the child only if that child takes motion events.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DxLayout extends LinearLayout implements GetViewer {

	private View[] visibleChildren;
	private int evis;

	public DxLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DxLayout(Context context) {
		super(context);
	}
	
	private void compute_coords() {
		// Only the first evis entries are filled.
		visibleChildren = new View[getChildCount()];
		evis = 0;
		for (int f = 0; f < visibleChildren.length; f++) {
			View v = getChildAt(f);
			if(v.getVisibility() != View.GONE)
				visibleChildren[evis++] = v; 
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		compute_coords();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		compute_coords();
	}

	@Override
	public View getView(int x, int y) {
		if (visibleChildren == null) {
			if (getChildCount() == 0)
				return null;
			else
				compute_coords();
		}
		// No visible child: nothing to hit.
		if (evis == 0)
			return null;

		int or = getOrientation();
		int hit_point = (or == LinearLayout.HORIZONTAL) ? x + getPaddingLeft()
				+ getScrollX() : y + getPaddingTop();
		int which = -1;
		View v = null;

		// Takes the last child starting at or before the hit point: with lefts 0, 50 and 100, a
		// hit at 70 stops at index 2 and picks index 1; past the last start, which ends at evis
		// and the last child is picked.
		for (which = 1; which < evis; which++) {
			int dest = (or == LinearLayout.HORIZONTAL) ? visibleChildren[which]
					.getLeft() : visibleChildren[which].getTop();
			if (hit_point < dest) {
				v = visibleChildren[which - 1];
				break;
			}
		}

		if (v == null) {
			if ((or == LinearLayout.VERTICAL) && (hit_point <= 0))
				return null;
			v = visibleChildren[which - 1];
		}
		
		if (!v.isEnabled())
			return null;

		if (v instanceof GetViewer) {
			x = ((or == LinearLayout.HORIZONTAL) ? (hit_point - v.getLeft())
					: x);
			y = ((or == LinearLayout.VERTICAL) ? (hit_point - v.getTop()) : y);
			View i = ((GetViewer) v).getView(x + getPaddingLeft(),
					y - getPaddingTop());
			if (i != null)
				return i;
		}

		// Framed layouts are never returned themselves, only views found inside them.
		return ((v instanceof MotEvDispatchable) && !(v instanceof DxLayoutFramed)) ? v
				: null;
	}	
	
	public void resetTheme() {
		this.setBackgroundColor(PaintBox.themeFrameTitle.getBackground().getColor());
	}
	
}
