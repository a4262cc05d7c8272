/*
 * Handles the system broadcast for a lost Bluetooth link and ignores other actions and intents
 * without a device. The device is looked up in MidiService by its legacy Bluetooth id, so only a
 * registered device with an id of that form is disconnected.
 */
package com.zennonor.fm.systemresources.midi.android;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.MidiService;
import com.zennonor.fm.systemresources.midi.bluetooth.legacy.BluetoothLegacyMidiDevice;

/**
 * Disconnects the Bluetooth LE MIDI device whose link the system reports lost.
 */
public class BTLEDisconnectionDetector extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) return;
		BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (dev == null) return;
		GenericMidiDevice device = MidiService.get().getGenericMidiDevice(BluetoothLegacyMidiDevice.makeId(dev));
		if (device != null) device.disconnectDevice();
	}
}
