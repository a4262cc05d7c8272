/*
 * Decides, for each touch gesture, whether a drag is a horizontal slide to pass to the framed
 * layout's scroller. ACTION_DOWN records the start point and prepares the scroll. The first MOVE
 * that passes a threshold fixes the direction for the rest of the gesture. Once the drag is
 * vertical, every event except a new DOWN returns false.
 */
package com.zennonor.fm.utils;

import android.view.MotionEvent;

import com.zennonor.fm.core.DxLayoutFramed;

// stratégie de scroll
public class InterceptSlide {
	private short xDown;
	private short yDown;
	
	private int direction;
	
	private static int DIR_UNKNOWN = 0;
	private static int DIR_HORIZONTAL = -1;
	private static int DIR_VERTICAL = 1;

	private DxLayoutFramed  scroller;
	
	public InterceptSlide(DxLayoutFramed scroller) {
		this.scroller = scroller;
		direction = DIR_UNKNOWN;
	}

	public boolean isActionHorizontal(byte actionOrdinal, short xPos, short yPos) {
		if (direction == DIR_VERTICAL && actionOrdinal != MotionEvent.ACTION_DOWN) {
			return false;
		}
		switch (actionOrdinal) {
		case MotionEvent.ACTION_DOWN:
			direction = DIR_UNKNOWN;
			xDown = xPos;
			yDown = yPos;
			scroller.prepare_scroll(xPos);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (direction == DIR_UNKNOWN) {
				int mx = Math.abs(xDown-xPos);
				int my = Math.abs(yDown-yPos);
				// Equal distances never decide. Example: moving 6 across and 2 down is horizontal;
				// 4 across and 8 down stays undecided until the vertical move passes 10.
				if (mx != my) {
					if (mx > 5 && mx > my) {
						// vers la gauche ou sa réciproque
						direction = DIR_HORIZONTAL;
						scroller.progress_scroll(xPos);
						return true;
					} else if (my > 10 && my > mx) {
						// vers le haut ou sa réciproque
						direction = DIR_VERTICAL;
						return false;
					}
				}
				return false;
			}
			if (direction == DIR_HORIZONTAL) {
				scroller.progress_scroll(xPos);
				return true;
			} else {
				return false;
			}
		case MotionEvent.ACTION_UP:
			// The release ends the gesture: after a horizontal slide it belongs to the scroll.
			boolean horizontal = direction == DIR_HORIZONTAL;
			direction = DIR_UNKNOWN;
			return horizontal;
		default:
			return false;
		}
	}
}
