/*
 * Package-private callback whose only method takes no arguments and returns nothing, so it signals
 * an event without carrying data.
 */
package com.zennonor.fm.core;

interface RecordOver {
	public void notifyRecordOver();
}
