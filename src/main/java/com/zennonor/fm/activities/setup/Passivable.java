package com.zennonor.fm.activities.setup;

/**
 * Implemented by activities that can reset their instance state.
 */
public interface Passivable {
	
	/** reset Activity instance state
	 */
	public void reset();
	
}
