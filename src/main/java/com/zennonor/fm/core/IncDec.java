/*
 * Steps a control's value up or down; highlight does nothing by default.
 */
package com.zennonor.fm.core;

public interface IncDec {

	public void inc();

	public void dec();

	public default void highlight(boolean val) {}
}
