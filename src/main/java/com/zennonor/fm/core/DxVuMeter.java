/*
 * Draws a 16-segment level meter from the bottom up, on a black 50 by 110 px background: segments
 * 0 to 7 are green, 8 to 11 orange and the rest red.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

public class DxVuMeter extends View {

	/**
	 * Static, so every meter shares one level; setVal invalidates only the instance it is called
	 * on.
	 */
	static int value;

	final static int nb_seg = 16, nb_seg_green = 8, nb_seg_orange = 4,
			nb_seg_red = 4;

	static Paint paintg = new Paint(), painto = new Paint(), paintr = new Paint(), paint0 = new Paint();
	static {
		paintg.setColor(Color.GREEN);
		paintg.setStyle(Style.FILL);
		paintr.setColor(Color.RED);
		paintr.setStyle(Style.FILL);
		painto.setColor(Color.parseColor("#FF8000"));
		painto.setStyle(Style.FILL);
		paint0.setColor(Color.BLACK);
		paint0.setStyle(Style.FILL);
	}
	static int h = 5, dh = 2, W = 50;
	/**
	 * 16 segments of 5 px with 2 px gaps, minus the last gap: 7*16-2 = 110.
	 */
	static int H = (h + dh) * nb_seg - dh;

	public DxVuMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVal(int v) {
		if (value != v) {
			value = v;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int i, y = H, x = 0;
		canvas.drawRect(0, 0, W, H, paint0);
		for (i = 0; i < value; i++) {
			Paint p;
			if (i < nb_seg_green)
				p = paintg;
			else if (i < nb_seg_green + nb_seg_orange)
				p = painto;
			else
				p = paintr;
			canvas.drawRect(x, y, x + W, y - h, p);
			y -= (h + dh);
		}
	}
}
