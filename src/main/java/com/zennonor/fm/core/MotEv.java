/*
 * Routes Android multi-touch events to the view under each finger. A static pool of 30 MotEv
 * entries is indexed by pointer id. On a down, the entry records the position below
 * DxLayoutRoot.top, the view returned by the GetViewer, that view's window offset and a normalised
 * pressure. Moves, ups and cancels reuse the entry and call MotEvDispatchable.action with type 0
 * for down, 2 for move and 1 for up or cancel, with coordinates local to the view. dispatch
 * returns false for an ignored action or any exception.
 */
package com.zennonor.fm.core;

import android.view.MotionEvent;
import android.view.View;

public class MotEv  {

	/**
	 * Indexed by pointer id, so an id of 30 or more throws, which dispatch catches and reports as
	 * false.
	 */
	private static final MotEv[] t_motev = new MotEv[30];
	/**
	 * Minimums start high and maximums low so the first sample sets both; the ranges are shared by
	 * all pointers and only ever widen.
	 */
	private static float min_pressure = 100000;
	private static float max_pressure=-100000;
	private static float delta_pressure = -100000 - 100000;
	private static float min_size = 100000;
	private static float max_size=-100000;
	private static float delta_size = -100000 - 100000;

	private short x;
	private short y;
	private float pressure;
	private final byte id; 
	private MotEvDispatchable view;
	/**
	 * The view's location in the window, with y shifted by DxLayoutRoot.top to match the stored
	 * touch coordinates.
	 */
	private final int off[] = new int[2];

	static { for(int i = 0; i < t_motev.length; ++i) t_motev[i] = new MotEv((byte) i); }

	private MotEv(byte id) { this.id = id; }

	/**
	 * Subtracting the offset turns layout coordinates into coordinates local to the target view.
	 */
	void action(byte event_type)  {  view.action(event_type, id, (short)(x-off[0]), (short)(y-off[1]), pressure);  }

	private static MotEv new_entry_motev(GetViewer layout, int index, MotionEvent event) {

		byte id = (byte) event.getPointerId(index);
		
		if ( (short)(event.getY(index) - DxLayoutRoot.top) < 0) return null; // ignore touches above the root layout

		MotEv m = t_motev[id];

		m.x = (short) event.getX(index);
		m.y = (short) (event.getY(index) - DxLayoutRoot.top);

		// If the found view is not a MotEvDispatchable the cast throws; if it is null the next
		// line throws; dispatch catches both and returns false.
		m.view = (MotEvDispatchable) layout.getView(m.x, m.y);

		((View) m.view).getLocationInWindow(m.off);
		
		m.off[1] -= DxLayoutRoot.top;

		float p = event.getPressure(index);
		float s = event.getSize(index);
		if (min_pressure > p) min_pressure = p;
		if (max_pressure < p) max_pressure = p;
		// Pressure is scaled by whichever range is wider, pressure or size, with ties using size.
		// Example: pressures seen from 0.2 to 0.6 give a range of 0.4, so p = 0.5 becomes 0.75.
		float dp = max_pressure - min_pressure;
		if (dp > delta_pressure) delta_pressure = dp;
		if (min_size > s) min_size = s;
		if (max_size < s) max_size = s;
		float ds = max_size - min_size;
		if (ds > delta_size) delta_size = ds;
		if (delta_pressure > delta_size) { // normalize using the wider range (avoid dividing by zero)

			if (delta_pressure == 0) m.pressure = 0; else m.pressure = (p - min_pressure) / (delta_pressure);

		} else {
			if (delta_size == 0) m.pressure = 0; else m.pressure = (s - min_size) / (delta_size);
		}
		
		return m;
	}
	
	private static MotEv get_entry_motev(int index, MotionEvent event) {

		return t_motev[event.getPointerId(index)];
	}

	public static boolean dispatch(GetViewer layout, MotionEvent event) {

		// Masking strips the pointer index bits so multi-pointer actions match their base cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:

			try {

				MotEv m = new_entry_motev(layout, 0, event);

				if (m == null) return false;

				m.action((byte)0);
			}

			catch(Exception e) { return false; }

			break;

		case MotionEvent.ACTION_POINTER_DOWN:

			try {

				// The index of the pointer that went down is held in the action's pointer-index
				// bits.
				MotEv m = new_entry_motev(layout, (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT, event);

				if (m == null) return false;

				m.action((byte)0);
			}

			catch(Exception e) { return false; }

			break;

		case MotionEvent.ACTION_MOVE:

			try {

				for (int i = 0; i < event.getPointerCount(); ++i) {

					MotEv m = get_entry_motev(i, event);

					// A pointer that went down on no view has nothing to move.
					if (m.view == null) continue;

					short x = (short) event.getX(i);
					short y = (short) (event.getY(i) - DxLayoutRoot.top);

					// One pointer above the root layout ends the whole event, leaving the
					// remaining pointers unprocessed.
					if (y < 0) return false; // ignore moves above the root layout

					// Any change in y counts, but x must move more than 5 pixels; since the stored
					// x is not updated, going from 100 to 104 is dropped while 106 is sent.
					if ((m.x != x || m.y != y) && (Math.abs(m.x - x) > 5 || m.y != y)) { // drop horizontal-only moves within 5 pixels

						m.x = x;
						m.y = y;
						m.action((byte)2);
					}
				}
			}

			catch(Exception e) { return false; }
			break;

		case MotionEvent.ACTION_CANCEL:

			try {

				for (int i = 0; i < event.getPointerCount(); ++i) {

					MotEv m = get_entry_motev(i, event);

					// Each pointer still bound to a view gets an up event and is then unbound.
					if (m != null && m.view != null) {

						m.action((byte)1);

						m.view = null;
					}
				}
			}

			catch(Exception e) { return false; }
			break;

		case MotionEvent.ACTION_POINTER_UP:

			try {

				MotEv m = get_entry_motev((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT, event);

				if  (m == null) return false;

				m.action((byte)1);

				// Clearing the view makes later moves for this pointer id skip it until the next
				// down.
				m.view = null; 
			}

			catch(Exception e) { return false; }
			break;

		case MotionEvent.ACTION_UP:

			try {

				MotEv m = get_entry_motev(0, event);

				if  (m == null) return false;

				m.action((byte)1);

				m.view = null; 

				// remember the observed pressure range
				MyPreferences.putInt("min_pressure", (int) (min_pressure*1000));
				MyPreferences.putInt("max_pressure", (int) (max_pressure*1000));

			}

			catch(Exception e) { return false; }
			break;

		default:

			return false;

		} // end switch

		return true;
	}
}
