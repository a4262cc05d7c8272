/*
 * Receives touches from MotEv: type 0 down, 1 up, 2 move, with coordinates local to the view.
 */
package com.zennonor.fm.core;

interface MotEvDispatchable {

	public void action(byte event_type, byte id, short x, short y, float pressure);
}
