/*
 * Walks up from a view's parent, not the view itself, and returns the nearest DxLayoutFramed. It
 * returns null for a null view or when the chain reaches a parent that is not a View first.
 */
package com.zennonor.fm.utils;

import android.view.View;
import android.view.ViewParent;

import com.zennonor.fm.core.DxLayoutFramed;

public class ViewHelpers {
	
	static public DxLayoutFramed reachFramedLayout(View view) {
		ViewParent parent;
		
		while (view != null) {
			parent = view.getParent();
			if (parent instanceof DxLayoutFramed)
				return (DxLayoutFramed)parent;
			if (!(parent instanceof View))
				return null;
			view = (View)parent;
		}
		return null;
	}
}
