/*
 * Draws a one-octave piano icon whose keys light up to show a step pattern cut off by a range
 * value, and keeps two bound integer widgets in step. bind registers the icon as updater of both
 * widgets. Each update pushes a new step into the range widget, rebuilds the 13-bit key mask and
 * repaints. bind must run before the view draws or updates, since onDraw and setMask read both
 * widgets.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class DxIconStep extends DxIcon {
	private DxWidgetIntegerPB pbRange;
	private DxWidgetInteger pbStep;
	/**
	 * Bit n stands for semitone n of the octave, 0 to 12; setMask builds it.
	 */
	private int mask = 0;
	private final Rect clip = new Rect();
	private int width, height;

	public DxIconStep(Context context, AttributeSet a) {
		super(context, a);
	}

	/**
	 * Paints the fill one pixel up and to the left of the key, then the outline paint over the
	 * exact bounds.
	 */
	private void draw_key(Canvas cnv, int x0, int y0, int x1, int y1,
			Paint pB2, Paint in) {
		cnv.drawRect(x0 - 1, y0 - 1, x1 - 1, y1 - 1, in);
		cnv.drawRect(x0, y0, x1, y1, pB2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(clip);
		clip.bottom--;
		clip.right--;
		canvas.drawRect(clip, PaintBox.themeIcon.getBackground());
		final Paint pB1 = PaintBox.themeIcon.getLine();
		final Paint pB2 = PaintBox.themeIcon.getBlock2();
		final Paint in = PaintBox.themeIcon.getBackground();

		int w = width / 8;
		// Centres the eight white keys: at width 100, w is 12 and start is 2, leaving 2 pixels on
		// each side.
		int start = (width - (w * 8)) / 2;
		int ep = start - 1;
		int b0 = height - 2;

		int es = ep + w, f = 0;
		Paint x;
		// f walks the white-key semitones 0, 2, 4, 5, 7, 9, 11, 12; the single steps after the
		// third and seventh keys skip the missing black keys.
		for (int h = 0; h < 8; h++) {
			// A key is filled only when its semitone is within the range value and its mask bit is
			// set.
			x = ((f <= pbRange.getVal()) && ((mask & (1 << f)) != 0)) ? pB2
					: in;
			draw_key(canvas, ep, 0, es, b0, pB1, x);
			f += ((h == 2) || (h == 6)) ? 1 : 2;
			ep += w;
			es += w;
		}

		// Black keys are two thirds tall and drawn after the white keys so they lie on top, each
		// centred on a white-key border; h of 2 leaves the gap and bumps f, giving semitones 1, 3,
		// 6, 8, 10.
		b0 = height - (height / 3);
		f = 1;
		es = start + w;
		ep = start;
		for (int h = 0; h < 6; h++) {
			if (h == 2)
				f++;
			else {
				x = ((f <= pbRange.getVal()) && ((mask & (1 << f)) != 0)) ? pB2
						: in;
				draw_key(canvas, ep + (w / 2) + 1, 0, es + (w / 2) - 1, b0,
						pB1, x);
				f += 2;
			}
			ep += w;
			es += w;
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		height = MyPreferences.getActualMeasure(heightMeasureSpec, 80);
		width = MyPreferences.getActualMeasure(widthMeasureSpec, 100);
		setMeasuredDimension(width, height);

	}

	public void bind(DxWidgetIntegerPB pbRange, DxWidgetInteger pbStep) {
		this.pbRange = pbRange;
		this.pbStep = pbStep;
		this.pbRange.setUpdaterListener(this);
		this.pbStep.setUpdaterListener(this);
		this.update(pbRange);
		this.update(pbStep);
	}

	@Override
	public void update(GetSet w) {
		// A step change is forwarded to the range widget before the mask is rebuilt.
		if (w == pbStep)
			pbRange.setStepVal(w.getVal());
		setMask();
		invalidate();
	}

	private void setMask() {
		int sRange = pbStep.getVal();

		// Steps of 0 or 1 light every semitone; otherwise multiples of the step up to 12 are set,
		// so step 3 gives bits 0, 3, 6, 9, 12.
		if (sRange < 2)
			mask = 0x1fff;
		else {			
			mask = 0;
			for (int f = 0; f < 13; f += sRange)
				mask |= (1 << f);
		}
	}

	public void panic() {
		pbRange.setValNotify(12);
		pbStep.setValNotify(0);
	}
}
