/*
 * Turns the keyboard's drawn key colours into numbers a test can compare.
 */
package com.zennonor.fm.core;

import java.util.ArrayList;
import java.util.List;

/** What the on-screen keyboard shows. */
public final class Lit {

	/**
	 * The keys of keyboard k lit by a key on, each as note * 4 + the colour index its velocity gives
	 * (velocity >> 5).
	 */
	public static List<Integer> keys(Keyboard k) {
		List<Integer> lit = new ArrayList<>();
		// Notes 36 to 96 are key indices 0 to 60; note 60 drawn in key-on colour 2 (velocity 64 to
		// 95) gives 60 * 4 + 2 = 242.
		for (int note = 36; note <= 96; note++)
			for (int c = 0; c < 4; c++)
				if (k.keyboard_keys.get_key_color(note - 36, true, PaintBox.themeColorSet) == PaintBox.themeColorSet.getKeyOns()[c])
					lit.add(note * 4 + c);
		return lit;
	}

	/** Whether note is greyed out of the scale on keyboard k. */
	public static boolean outOfScale(Keyboard k, int note) {
		return k.keyboard_keys.get_key_color(note - 36, true, PaintBox.themeColorSet) == PaintBox.themeColorSet.getDisabledNaturalKeys();
	}
}
