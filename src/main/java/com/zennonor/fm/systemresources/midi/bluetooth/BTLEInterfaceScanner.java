package com.zennonor.fm.systemresources.midi.bluetooth;

import android.app.Activity;

/**
 * This interface allows to stop scanning on the client side.
 *
 */
public interface BTLEInterfaceScanner {

	/**
	 * Stops a scan that is running for this interface; the activity is passed on to the scanner.
	 */
	void stopInterfaceScanning(Activity activity);

}
