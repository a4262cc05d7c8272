/*
 * Feeds the platform MIDI service's devices of one transport into GenericMidiInterface's shared
 * connect and disconnect handling. start runs the base start and then registers the device
 * callback, and stop undoes both in the same order. Ids and names are made from either a
 * MidiDeviceInfo or a scanned BluetoothDevice.
 */
package com.zennonor.fm.systemresources.midi.android;

import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;

import com.zennonor.fm.systemresources.midi.GenericMidiInterface;
import com.zennonor.fm.systemresources.midi.bluetooth.BTLEInterfaceScanner;

/**
 * MIDI devices of the android.media.midi service for one transport: Bluetooth for the interface
 * that scans for BLE devices, USB otherwise. Those present at start are attached, and the
 * service's device callback follows the later ones. A Bluetooth device gets the same id whether
 * it comes from the scan or from the service.
 */
public abstract class AndroidMidiInterface extends GenericMidiInterface {

	protected final MidiManager midiManager;
	/**
	 * Field initialisers run after the superclass constructor, so this check sees the actual
	 * subclass of the object.
	 */
	private final int transport = this instanceof BTLEInterfaceScanner ? MidiDeviceInfo.TYPE_BLUETOOTH : MidiDeviceInfo.TYPE_USB;

	private final MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
		@Override
		public void onDeviceAdded(MidiDeviceInfo info) {
			if (info.getType() == transport) connectDevice(info);
		}

		@Override
		public void onDeviceRemoved(MidiDeviceInfo info) {
			if (info.getType() == transport) disconnectDevice(info);
		}
	};

	/**
	 * @param midiManager null where the platform has no MIDI service: nothing is attached then
	 */
	public AndroidMidiInterface(MidiManager midiManager) {
		this.midiManager = midiManager;
	}

	private static BluetoothDevice bluetoothDevice(Object info) {
		if (info instanceof BluetoothDevice) return (BluetoothDevice) info;
		if (info instanceof MidiDeviceInfo)
			return ((MidiDeviceInfo) info).getProperties().getParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
		return null;
	}

	@Override
	protected String makeDeviceId(Object info) {
		BluetoothDevice dev = bluetoothDevice(info);
		if (dev != null) return "Android::BT:" + dev.getAddress();
		// An object that is neither a Bluetooth device nor a MidiDeviceInfo gets a null id.
		return info instanceof MidiDeviceInfo ? AndroidMidiDevice.makeId((MidiDeviceInfo) info) : null;
	}

	@Override
	protected String makeDeviceName(Object info) {
		// A MidiDeviceInfo is named by AndroidMidiDevice even for Bluetooth; only a scanned
		// BluetoothDevice uses the adapter's name.
		if (info instanceof MidiDeviceInfo) return AndroidMidiDevice.makeName((MidiDeviceInfo) info);
		BluetoothDevice dev = bluetoothDevice(info);
		try {
			return dev != null ? dev.getName() : null;
		} catch (SecurityException e) {
			// getName throws SecurityException when the Bluetooth connect permission is missing,
			// and the address is shown as the name instead.
			return dev.getAddress();
		}
	}

	@Override
	protected void attachAllDevices() {
		if (midiManager == null) return;
		for (MidiDeviceInfo info : midiManager.getDevices())
			if (info.getType() == transport) connectDevice(info);
	}

	@Override
	public void start() {
		super.start();
		// A Handler on the main looper delivers added and removed events on the UI thread.
		if (midiManager != null) midiManager.registerDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
	}

	@Override
	public void stop() {
		super.stop();
		if (midiManager != null) midiManager.unregisterDeviceCallback(deviceCallback);
	}
}
