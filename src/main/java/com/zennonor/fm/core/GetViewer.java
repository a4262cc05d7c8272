/*
 * Finds the view at a point; MotEv routes touches through it.
 */
package com.zennonor.fm.core;

import android.view.View;

public interface GetViewer {

	public View getView(int x, int y);
	
}
