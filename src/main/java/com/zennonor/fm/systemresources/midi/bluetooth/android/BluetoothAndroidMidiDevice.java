package com.zennonor.fm.systemresources.midi.bluetooth.android;

import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;

import com.zennonor.fm.systemresources.midi.MidiTools;
import com.zennonor.fm.systemresources.midi.android.AndroidMidiDevice;

public class BluetoothAndroidMidiDevice
    extends AndroidMidiDevice {

	/**
	 * this is Android device connection =>
	 * in Java layer since the Android API exposes this layer
	 * with 'openBluetoothDevice()',
	 * so this is not encapsulated in Native layer;
	 *
	 * @param id
	 * @param name
	 */
    public BluetoothAndroidMidiDevice(MidiManager manager, String id, String name) {
	    // Bluetooth devices are registered as not USB.
	    super(manager, id, name, false);
    }

	/**
	 * connects a BluetoothDevice, or the one carried by a MidiDeviceInfo
	 *
	 */
	@Override
	protected boolean connect(Object bluetoothDevice) {

		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("BluetoothAndroidMidiDevice: connecting device "+bluetoothDevice);
		}
		BluetoothDevice btDevice;
		if (!(bluetoothDevice instanceof BluetoothDevice)) {
			if (bluetoothDevice instanceof MidiDeviceInfo) {
				btDevice = (BluetoothDevice)((MidiDeviceInfo)bluetoothDevice).getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
			} else {
				btDevice = null;
			}
		} else {
			btDevice = (BluetoothDevice)bluetoothDevice;
		}

		if (btDevice==null) {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("BluetoothAndroidMidiDevice: ERR not a Bluetooth device");
			}
			return false;
		}

		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("BluetoothAndroidMidiDevice: found bluetooth device "+btDevice);
		}

		//create receiver
		receiver = new MIDITrafficReceiver();

		//open device for traffic, onDeviceOpened() is called back on the main looper
		try {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("BluetoothAndroidMidiDevice: connect bluetooth for "+bluetoothDevice);
			}

			// Only issues the request. The outcome arrives later in onDeviceOpened() on the main
			// thread.
			manager.openBluetoothDevice(
				btDevice,
				this,
				new Handler(Looper.getMainLooper())
			);
		} catch (Exception e) {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("BluetoothAndroidMidiDevice: ERR connection failed for "+id);
			}
			return false;
		}
		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("BluetoothAndroidMidiDevice: bluetooth connected for "+id);
		}
		// True means the open request was accepted, not that a port is connected.
		return true;
	}
}
