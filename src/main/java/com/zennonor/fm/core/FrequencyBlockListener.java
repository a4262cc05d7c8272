/*
 * Callbacks for a frequency widget's coarse value and fixed-mode state.
 */
package com.zennonor.fm.core;

public interface FrequencyBlockListener {
	void notifCoarse(int coarse);

	void notifFix(boolean isFix);

}
