/*
 * Drives one Bluetooth LE scan for MIDI devices and turns its results into connections. The
 * constructor picks BTLEScannerAndroid from Lollipop on and BTLEScannerLegacy before that, passing
 * itself to that scanner, and results come in through notifyDevice and notifyError.
 * startScanningDevices clears the seen addresses and starts a scan only when the adapter is on.
 * Each new address is handed to the MIDI interface's connectDevice, while a repeated or null
 * address, or an error code other than success, stops the scan. The Passivable listener stored at
 * start is reset and dropped at most once per start.
 */
package com.zennonor.fm.systemresources.midi.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zennonor.fm.R;
import com.zennonor.fm.activities.setup.Passivable;
import com.zennonor.fm.core.Toaster;
import com.zennonor.fm.systemresources.midi.GenericMidiInterface;
import com.zennonor.fm.systemresources.midi.MidiTools;
import com.zennonor.fm.utils.Compatibility;

import java.util.ArrayList;
import java.util.List;

/**
 * This class scans for devices.
 * It uses the scanner API matching the Android version.
 */

public class BTLEScannerNotifier {
   
	private final BluetoothAdapter adapter;
	private final GenericMidiInterface midiInterface;
	private final BTLEScanner btleScanner;
	/**
	 * Holds the addresses already passed to connectDevice during the current scan; because it is a
	 * list, contains is a linear search.
	 */
	private final List<String> addressSentinel = new ArrayList<>();
	private Passivable listener;

	public BTLEScannerNotifier(Activity activity, BluetoothAdapter adapter, GenericMidiInterface midiInterface) throws ClassNotFoundException {

		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("BTLEScannerNotifier: creation");
		}
		this.midiInterface = midiInterface;
		this.adapter = adapter;

		//new Android API
		btleScanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new BTLEScannerAndroid(activity, adapter, this) : new BTLEScannerLegacy(activity, adapter, this);
	}

	public void startScanningDevices (Activity activity, Passivable listener) {
		this.listener = listener;
		switch (adapter.getState()) {
			case BluetoothAdapter.STATE_OFF:
				if (MidiTools.isTraced()) {
					MidiTools.writeStrings("BTLEScannerNotifier: bluetooth OFF");
				}
				// With Bluetooth off, on Android 12 and later and with BLUETOOTH_CONNECT granted,
				// this only asks the adapter to turn on. No scan starts, so the call must be
				// repeated once the state is STATE_ON.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
					Compatibility.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
					if (MidiTools.isTraced()) {
						MidiTools.writeStrings("BTLEScannerNotifier: try to turn bluetooth ON");
					}
					this.adapter.enable();
				}
				break;
			case BluetoothAdapter.STATE_ON:
				if (MidiTools.isTraced()) {
					MidiTools.writeStrings("BTLEScannerNotifier: bluetooth ON");
				}
				// Cleared for each scan, so a device seen in an earlier scan is connected again.
				addressSentinel.clear();
				if (btleScanner.startScanning(activity)) {
					Toaster.toast(activity, activity.getString(R.string.toast_scan_start));
				}
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
			case BluetoothAdapter.STATE_TURNING_ON:
			default:
				break;
		}
	}

	public void stopScanningDevices (Activity activity) {
		btleScanner.stopScanning(activity);
	}

	/**
	 * @param errCode error code
	 */
	public void notifyError(Activity activity, int errCode) {
		// A success code leaves the scan running, yet the listener is still reset below.
		if (errCode != BluetoothGatt.GATT_SUCCESS) {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("BTLEScannerNotifier ================ : must stop scanning because of notify error: " + errCode);
			}

			btleScanner.stopScanning(activity);
		}
		if (null!=listener) {
			listener.reset();
			listener=null;
		}
	}

	/**
	 * @param bluetoothDevice device ref
	 */
	public void notifyDevice(Activity activity, BluetoothDevice bluetoothDevice) {

		String name;
		// The name is only used in traces. Up to Android 11 it is not read, and on later versions
		// reading it needs BLUETOOTH_CONNECT.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			name = "<???>";
		} else if (Compatibility.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
			name = bluetoothDevice.getName();
		} else {
			name = "<????>";
		}

		String address = bluetoothDevice.getAddress();
		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("BTLEScannerNotifier: ================== scanned BluetoothDevice: " + bluetoothDevice + " name: " + name + " address: " + address);
		}

		//a new address is connected, and for any duplicated address we stop scanning
		if (address!=null && !addressSentinel.contains(address)) {
			addressSentinel.add(address);
			midiInterface.connectDevice(bluetoothDevice);
		} else {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("BTLEScannerNotifier: must stop scanning because duplicate address: " + address + " for " + name);
			}
			btleScanner.stopScanning(activity);
			if (null!=listener) {
				listener.reset();
				listener=null;
			}
		}
	}

	/**
	 * test availability of the scanner
	 * @return scanner check result
	 */
	public boolean check() {
		return btleScanner.check();
	}
}
