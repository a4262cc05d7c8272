/*
 * Callback that hands implementers a GetSet value to update from.
 */
package com.zennonor.fm.core;

public interface Updater
	{
	public void update (GetSet p_button);
	}
