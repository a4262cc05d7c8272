/*
 * Plain holder for one touched key: key number, a last value, y, pressure and dx, all set together
 * by reset and read back through getters.
 */
package com.zennonor.fm.core;

class Key {

	private byte   key = 0;
	private short  last;
	private short  y;
	private int    pressure;
	private byte   dx;

	@Override public String toString() { return "Key: " + key + " last: " + last + " y: " + y + " pres: " + pressure + " dx:" + dx; }


	/**
	 * Overwrites all five fields at once, so no value is kept from the previous touch.
	 */
	public void reset(byte key, short last, short y, int pressure, byte dx) {

		this.key = key;
		this.last = last;
		this.y = y;
		this.pressure = pressure;
		this.dx = dx;
	}

	public byte getKey() {
		
		return key;
	}
	
	public void setKey(byte key) {

		this.key = key;
	}

	public short getLast() {

		return last;
	}
	

	public void setLast(short last) {

		this.last = last;
	}

	/**
	 * Returns the stored short y widened to an int.
	 */
	public int getY() {

		return y;
	}

	public byte getDx() {

		return dx;
	}
}
