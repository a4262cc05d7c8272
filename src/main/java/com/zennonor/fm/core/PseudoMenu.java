/*
 * Single-method callback through which an implementer receives the DxButton whose function is to
 * be launched.
 */
package com.zennonor.fm.core;

public interface PseudoMenu {
	public void launchFunction(DxButton functionButton);
}
