/*
 * Turns touch events into steps on an IncDec listener: dragging more than 25 units down calls dec,
 * up calls inc, and a press released without any step calls inc once. actionDown returns whether a
 * press is still held, and isToRefresh reports whether an event has asked for a redraw.
 */
package com.zennonor.fm.core;

import android.view.MotionEvent;

//
// manage graphical increment and decrement event
//
//

class ActionMover {

	private boolean _fl_invalidate;
	private boolean _fl_active = false;
	private boolean _fl_moving = false;
	private boolean _fl_has_moved = false;

	private final IncDec _listener;

	private short _start_move = 0;

	private boolean _fl_no_infinite = false;
	
	public ActionMover(IncDec p_listener) {
		_listener = p_listener;
	}

	public boolean isToRefresh() {
		return _fl_invalidate;
	}

	public void set_no_infinite(boolean p_no_inf)
	{
		_fl_no_infinite = p_no_inf;
	}

	public boolean actionDown(byte action, short pointerId, short y) {
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (_fl_moving) {
				// Example: press at y=100, then a move to y=130 calls dec; unless set_no_infinite
				// was set, the anchor moves to 130 so another 26 units steps again, otherwise
				// dragging stops until the next ACTION_DOWN.
				if (y > _start_move + 25) {
					_listener.dec();
					_fl_has_moved = true;
					if (_fl_no_infinite) {
						_fl_moving = false;
					} else {
						_start_move = y;
					}
					_fl_invalidate = true;
				} else if (y < _start_move - 25) {	
					_listener.inc();
					_fl_has_moved = true;
					if (_fl_no_infinite) {
						_fl_moving = false;
					} else {
						_start_move = y;
					}
					_fl_invalidate = true;
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			_start_move = y;
			_fl_moving = true;
			_fl_invalidate = true;
			_fl_active = true;
			_fl_has_moved = false;
			break;
		case MotionEvent.ACTION_UP:
			_fl_active = false;
			if (!_fl_has_moved) {
				_listener.inc();
			}
			_fl_invalidate = true;
			_fl_moving = false;
			break;
		}
		return _fl_active;
	}
}
