/*
 * Draws a velocity icon as a split bar around the centre: one bar runs right from the centre in
 * the upper half and a mirrored bar runs left in the lower half. Their length follows the value
 * last received through update.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class DxIconVel extends DxIcon {

	private int width, height;
	private int val = 4;

	public DxIconVel(Context context, AttributeSet a) {
		super(context, a);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0f, 0f, width - 2, height - 2,
				PaintBox.themeIcon.getBackground());
		canvas.drawLine(0f, (float) (height / 2d), width - 2,
				(float) (height / 2d), PaintBox.themeIcon.getLine());
		// Each value step is a seventh of half the width; at width 100 that is 7 pixels, so the
		// default 4 gives 28, and 7 is widened to 49 to fill the half.
		int w = width / 2 / 7;
		if (val == 7)
			w = width / 2 - 1;
		else
			w *= val;
		canvas.drawRect((float) (width / 2d), 1, (float) (width / 2d + w - 1),
				(float) (height / 2d - 1), PaintBox.themeIcon.getLine1());
		canvas.drawRect((float) (width / 2d - w), (float) (height / 2d + 1),
				(float) (width / 2d) - 1, height - 3,
				PaintBox.themeIcon.getLine2());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		height = MyPreferences.getActualMeasure(heightMeasureSpec, 80);
		width = MyPreferences.getActualMeasure(widthMeasureSpec, 100);
		setMeasuredDimension(width, height);
	}

	@Override
	public void update(GetSet w) {
		val = ((GetSet) w).getVal();
		invalidate();
	}

}
