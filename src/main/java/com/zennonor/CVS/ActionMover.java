/*
 * Turns one touch gesture into at most one inc or dec call on the listener. A vertical drag of
 * more than 25 units calls inc when upward and dec when downward, and a release with no such drag
 * calls inc.
 */
package com.zennonor.CVS;

import android.view.MotionEvent;

import com.zennonor.fm.core.IncDec;

@SuppressWarnings("UnusedDeclaration")
public class ActionMover
{
	private boolean _fl_invalidate;
	private boolean _fl_active;
	private boolean _fl_moving;
	private IncDec  _listener;
	/**
	 * Y of the latest ACTION_DOWN, which drag distance is measured from.
	 */
	private short	   _start_move;

	public ActionMover(IncDec arg_listener)
	{
		_fl_active = false;
		_fl_moving = false;
		_start_move = 0;
		_listener = arg_listener;
	}

	public boolean isToRefresh()
	{
		return _fl_invalidate;
	}

	/**
	 * Handles down, move and up, not only down. Returns true from a down until the next up.
	 */
	public boolean actionDown(byte action, short x, short y)
	{
		switch (action)
		{
			case MotionEvent.ACTION_UP:
				_fl_active = false;
				// If _fl_moving is still set, no drag crossed the threshold, so the release counts
				// as a tap and calls inc.
				if (_fl_moving)
					_listener.inc();
				_fl_invalidate = true;
				_fl_moving = false;
				break;

			case MotionEvent.ACTION_DOWN:
				_start_move = y;
				_fl_moving = true;
				_fl_invalidate = true;
				_fl_active = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if (_fl_moving)
				{
					// Example: down at y=100, then a move to 126 calls dec and a move to 74 calls
					// inc, while 75 to 125 does nothing. Clearing _fl_moving makes the gesture
					// fire once, and the later up fires nothing.
					if (y > _start_move + 25)
					{
						_fl_moving = false;
						_listener.dec();
						_fl_invalidate = true;
					}
					else if (y < _start_move - 25)
					{
						_fl_moving = false;
						_listener.inc();
						_fl_invalidate = true;
					}
				}
				break;
		}
		return _fl_active;
	}
}
