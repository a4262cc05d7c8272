package com.zennonor.fm.core;

public interface ListenerPatchEdit {

	// Listener notified when the patch is edited

	public void notifyPatchEdit();


}
