/*
 * Draws a two-channel segmented level meter with peak hold. setVal stores clamped levels and
 * raises the held peaks, resetPeak drops the peaks back to the levels, and both repaint only when
 * something changes. onMeasure derives segment size, gap, bar width and origin from the view size.
 * The static drawVuMeter takes all geometry and the theme as arguments, so other code can paint a
 * meter too. Widget updates are ignored.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class DxIconVuMeter extends DxIcon {
	/**
	 * Segments 0 to 8 use the first paint pair, 9 and 10 the second pair, and 11 to 15 the high
	 * pair.
	 */
	private final static byte segments = 16;
	private final static byte greenSegments = 9;
	private final static byte orangeSegments = 2;
	private int height, width;
	private int barWidth;
	private int originX, originY;
	private int segmentHeight = MyPreferences.dpsToPix(5);
	private int gap = MyPreferences.dpsToPix(1);

	private final byte levels[] = new byte[2];
	private final byte peaks[] = new byte[2];

	public DxIconVuMeter(Context c) {
		super(c);
		levels[1] = 0;
		levels[0] = 0;
		peaks[1] = 0;
		peaks[0] = 0;
	}

	public DxIconVuMeter(Context context, AttributeSet a) {
		super(context, a);
		levels[1] = 0;
		levels[0] = 0;
		peaks[1] = 0;
		peaks[0] = 0;
	}

	public static void drawVuMeter(Canvas canvas, int originX, int originY,
			int width, final int height, byte[] levels, int barWidth,
			int segmentHeight, int gap, byte[] peaks, PaintBox.MicroTheme theme) {
		canvas.drawRect(1, 1, width - 2, height - 3,
				theme.getBackground());
		canvas.drawRect(0, 0, width - 1, height - 2, theme.getLine());

		int x = originX;
		// Channel 0 starts at originX; the loop update moves channel 1 to the same distance from
		// the right edge.
		for (byte channel = 0; channel < 2; channel++, x = width
				- (width / 12) - barWidth) {
			// With peaks the bar stacks up to the peak but draws only segments below the level
			// plus the topmost one, which uses the block paint.
			byte gauge = peaks != null ? peaks[channel] : levels[channel];
			int y = originY;
			for (int yC = 0; yC < gauge; yC++) {
				if (yC < levels[channel] || yC == gauge - 1) {
					boolean isPeak = yC == gauge - 1;
					canvas.drawRect(x, y - segmentHeight, x + barWidth,
							y,
							yC < greenSegments ? (isPeak ? theme
									.getBlock1() : theme.getLine1())
									: yC < greenSegments
											+ orangeSegments ? (isPeak ? theme
													.getBlock2() : theme
													.getLine2())
													: (isPeak ? theme
															.getBlockHigh() : theme
															.getLineHigh()));
				}
				// Segments grow upward from originY.
				y -= segmentHeight + gap;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawVuMeter(canvas, originX, originY, width, height, levels, barWidth,
				segmentHeight, gap, peaks, PaintBox.themeIcon);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = MyPreferences.getActualMeasure(widthMeasureSpec, MyPreferences.dpsToPix(50));
		int h = MyPreferences.getActualMeasure(heightMeasureSpec, 500);
		height = h;
		setMeasuredDimension(width, height);
		h -= 5;
		// Example at height 500: h is 495, each slot is 30, gap is 7, segmentHeight is 23, and
		// originY becomes 486 to centre the 473-pixel stack.
		gap = h / segments / 4;
		if(gap == 0)
			gap = 1;
		segmentHeight = (h / segments) - gap;
		barWidth = width * 4 / 12;
		originX = width / 12;
		originY = height - 1 - ((height - (segmentHeight + gap) * segments
				+ gap) / 2);
	}
	
	public void setVal(byte l, byte r) {
		// Levels above 16 are clamped to the segment count.
		if(l > segments)
			l = segments;
		if(r > segments)
			r = segments;
		if (l != this.levels[0]) {
			this.levels[0] = l;
			this.invalidate();
		}
		if (l > this.peaks[0]) {
			this.peaks[0] = l;
			this.invalidate();
		}
		if (r != this.levels[1]) {
			this.levels[1] = r;
			this.invalidate();
		}
		if (r > this.peaks[1]) {
			this.peaks[1] = r;
			this.invalidate();
		}
	}

	public void resetPeak() {
		if (this.peaks[0] != this.levels[0] || this.peaks[1] != this.levels[1]) {
			this.peaks[0] = this.levels[0];
			this.peaks[1] = this.levels[1];
			this.invalidate();
		}
	}

	@Override
	public void update(GetSet w) {
		// nothing to be done
	}
}
