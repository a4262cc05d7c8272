/*
 * Lets the platform LE scanner or the older adapter scan run behind one contract. Found devices
 * and the end of a scan reach the notifier, not the caller.
 */
package com.zennonor.fm.systemresources.midi.bluetooth;

import android.app.Activity;

import java.util.UUID;

/**
 * A scan for Bluetooth LE devices that offer the BLE-MIDI service; each one found goes to the
 * BTLEScannerNotifier.
 */
public interface BTLEScanner {

	/**
	 * The BLE-MIDI service.
	 */
	UUID midiUUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

	/**
	 * @return true when a scan started
	 */
	boolean startScanning(Activity activity);

	/**
	 * In both implementations, stopping when no scan runs does nothing.
	 */
	void stopScanning(Activity activity);

	/**
	 * @return true when this device can scan
	 */
	boolean check();
}
