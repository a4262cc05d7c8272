/*
 * Connects Bluetooth MIDI devices through the Android MIDI service. The constructor hands the
 * activity's MidiManager to AndroidMidiInterface. It then builds a BTLEScannerNotifier on the
 * default Bluetooth adapter, with this object as the interface whose connectDevice receives each
 * newly found device. Calls to start, stop and check scanning go straight to that notifier, and a
 * ClassNotFoundException raised while building it propagates out of the constructor.
 */
package com.zennonor.fm.systemresources.midi.bluetooth.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.midi.MidiManager;

import com.zennonor.fm.activities.setup.Passivable;
import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.MidiTools;
import com.zennonor.fm.systemresources.midi.android.AndroidMidiInterface;
import com.zennonor.fm.systemresources.midi.bluetooth.BTLEInterfaceScanner;
import com.zennonor.fm.systemresources.midi.bluetooth.BTLEScannerNotifier;

/**
 * This defines an Android API to connect MIDI Android interface.
 *
 */
public class BluetoothAndroidMidiInterface
	extends AndroidMidiInterface
	implements BTLEInterfaceScanner {

	private final BTLEScannerNotifier scanner;

	public BluetoothAndroidMidiInterface(Activity activity) throws ClassNotFoundException {
		super((MidiManager)activity.getSystemService(Context.MIDI_SERVICE));

		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("BluetoothAndroidMidiInterface: creation");
		}

		BluetoothAdapter adapter = ((BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		scanner = new BTLEScannerNotifier(activity, adapter, this);
	}

	@Override
	public GenericMidiDevice makeGenericDevice(String id, String name) {

		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("BluetoothAndroidMidiInterface: make device "+id+" "+name);
		}

		// Each device shares the midiManager obtained in the constructor, which it uses to open
		// the Bluetooth device.
		return new BluetoothAndroidMidiDevice(midiManager, id, name);
	}

	@Override
	public void startScanning(Activity activity, Passivable listener) {

		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("BluetoothAndroidMidiInterface: start scanning");
		}
		// The notifier keeps the listener and resets it when the scan stops on a repeated address
		// or when an error is reported.
		this.scanner.startScanningDevices(activity, listener);
	}

	@Override
	public boolean checkScanner() {
		return scanner.check();
	}

	@Override
	public void stopInterfaceScanning(Activity activity) {
		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("BluetoothAndroidMidiInterface: stop scanning");
		}
		scanner.stopScanningDevices(activity);
	}
}
