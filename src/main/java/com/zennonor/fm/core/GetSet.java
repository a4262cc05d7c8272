package com.zennonor.fm.core;

public interface GetSet {

	public abstract void setVal(int val);
	
	// sets the value and notifies the listener
	public abstract void setValNotify(int val);

	public abstract int getVal();


}
