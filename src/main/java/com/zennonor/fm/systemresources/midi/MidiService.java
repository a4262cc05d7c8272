/*
 * Keeps one shared instance that owns a USB and a Bluetooth MIDI interface and a table of
 * connected devices. start reads the backend choice and builds each interface; when the feature is
 * absent or its classes cannot load, it falls back to a DummyMidiInterface. restart rebuilds only
 * when the choice has changed. connectDevice and disconnectDevice assign and free ranks under the
 * object's lock, then toast and reassess the screen saver outside it. scan gates both scans behind
 * runtime permissions, and grant resumes a scan left waiting.
 */
package com.zennonor.fm.systemresources.midi;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zennonor.fm.InterfaceService;
import com.zennonor.fm.R;
import com.zennonor.fm.ZennonorFMActivity;
import com.zennonor.fm.activities.setup.Passivable;
import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.ScreenSaverMan;
import com.zennonor.fm.core.Toaster;
import com.zennonor.fm.systemresources.midi.bluetooth.BTLEInterfaceScanner;
import com.zennonor.fm.systemresources.midi.bluetooth.android.BluetoothAndroidMidiInterface;
import com.zennonor.fm.systemresources.midi.bluetooth.legacy.BluetoothLegacyMidiInterface;
import com.zennonor.fm.systemresources.midi.usb.android.USBAndroidMidiInterface;
import com.zennonor.fm.systemresources.midi.usb.legacy.USBLegacyMidiInterface;
import com.zennonor.fm.utils.MySystem;

/**
 * The app's MIDI sources, driven by the main activity: one USB and one Bluetooth LE interface, each
 * the legacy or the android.media.midi backend as "type_midi_usb" says, and the devices they
 * connect. Each connected device gets a free rank, the first argument of dx_transmit_raw_midi;
 * rank 0 stays with the virtual MIDI device (ZennonorFMMidiService).
 */
public class MidiService implements InterfaceService {

	private static final int USB_LEGACY = 0;
	private static final int USB_ANDROID = 1;

	private static MidiService midiService;

	private Activity activity;
	/**
	 * Dummy interfaces until start, so the fields are never null before the first start.
	 */
	private MidiInterface usb = new DummyMidiInterface();
	private MidiInterface bluetooth = new DummyMidiInterface();
	/**
	 * -1 until start, so a restart before any start sees a change and starts the interfaces,
	 * unless the stored choice is itself -1.
	 */
	private int type = -1;
	/**
	 * Indexed by rank. connectDevice searches from 1, so slot 0 is never filled here and up to 15
	 * devices fit.
	 */
	private final GenericMidiDevice[] devices = new GenericMidiDevice[16];
	private boolean pendingScan;
	private Passivable pendingListener;

	public static synchronized MidiService get() {
		// Created lazily under the class lock, so concurrent first calls share one instance.
		if (midiService == null) midiService = new MidiService();
		return midiService;
	}

	@Override
	public void start(Activity act) {
		activity = act;
		type = MyPreferences.getMidiInterfaceUSB();
		usb = makeUsb(act);
		bluetooth = makeBluetooth(act);
		usb.start();
		bluetooth.start();
	}

	private MidiInterface makeUsb(Activity act) {
		try {
			// MySystem.make must have run first, since get() is null before it. Any other value of
			// type, or a missing feature, falls through to the dummy.
			if (type == USB_LEGACY && MySystem.get().hasUsbHost()) return new USBLegacyMidiInterface(act);
			if (type == USB_ANDROID && MySystem.get().hasAndroidMidi()) return new USBAndroidMidiInterface(act);
		} catch (ClassNotFoundException e) {
			if (MidiTools.isTraced()) MidiTools.writeStrings("MidiService: no USB classes: " + e);
		}
		return new DummyMidiInterface();
	}

	private MidiInterface makeBluetooth(Activity act) {
		if (!MySystem.get().hasBTLE()) return new DummyMidiInterface();
		try {
			// Bluetooth follows the USB choice. The platform backend is used only for choice 1
			// with the MIDI feature; the legacy backend is used in every other case.
			if (type == USB_ANDROID && MySystem.get().hasAndroidMidi()) return new BluetoothAndroidMidiInterface(act);
			return new BluetoothLegacyMidiInterface(act);
		} catch (ClassNotFoundException e) {
			if (MidiTools.isTraced()) MidiTools.writeStrings("MidiService: no Bluetooth classes: " + e);
			return new DummyMidiInterface();
		}
	}

	/**
	 * Applies a changed backend choice.
	 */
	@Override
	public void restart(Activity act) {
		activity = act;
		// With the same choice, the interfaces keep running and only the activity reference and
		// the screen saver are updated.
		if (type != MyPreferences.getMidiInterfaceUSB()) {
			stop();
			start(act);
		}
		assessScreenSaver();
	}

	@Override
	public void stop() {
		for (MidiInterface i : new MidiInterface[]{usb, bluetooth}) {
			// A scanning interface has its scan stopped before the interface itself, and only when
			// an activity is known.
			if (i instanceof BTLEInterfaceScanner && activity != null)
				((BTLEInterfaceScanner) i).stopInterfaceScanning(activity);
			i.stop();
		}
	}

	public boolean isBTLE() {
		return usb.checkScanner() || bluetooth.checkScanner();
	}

	/**
	 * Asks for the Bluetooth permissions that are missing, with request code
	 * PERMISSIONS_FOR_BLUETOOTH, and scans once they are all granted.
	 */
	public void scan(Activity act, Passivable listener) {
		// From Android 12 (API 31), scanning needs the two Bluetooth runtime permissions; before
		// that, LE scan results need fine location.
		String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
				new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT} :
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		for (String perm : perms) {
			// One missing permission is enough to request the whole set. The listener is kept so
			// that grant can start the same scan later.
			if (act.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				pendingScan = true;
				pendingListener = listener;
				act.requestPermissions(perms, ZennonorFMActivity.PERMISSIONS_FOR_BLUETOOTH);
				return;
			}
		}
		pendingScan = false;
		usb.startScanning(act, listener);
		bluetooth.startScanning(act, listener);
	}

	public void grant(Activity act, int requestCode) {
		// scan checks the permissions again, so the scan starts only if all of them are now
		// granted.
		if (requestCode == ZennonorFMActivity.PERMISSIONS_FOR_BLUETOOTH && pendingScan) scan(act, pendingListener);
	}

	/**
	 * Keeps the screen on while the "midi_screen_saver" setting is on and a device is connected.
	 */
	public void assessScreenSaver() {
		if (activity == null) return;
		boolean any = false;
		// Works on a copy, so the lock is held only while the table is cloned.
		for (GenericMidiDevice device : getGenericMidiDevices()) any |= device != null;
		if (any && MyPreferences.getBoolean(MyPreferences.cfg_midisaver, false))
			ScreenSaverMan.start(ScreenSaverMan.SCREEN_SAVER_USB, activity);
		else
			ScreenSaverMan.stop(ScreenSaverMan.SCREEN_SAVER_USB, activity);
	}

	/**
	 * A copy of the table of connected devices by rank; free ranks are null.
	 */
	public synchronized GenericMidiDevice[] getGenericMidiDevices() {
		return devices.clone();
	}

	public synchronized GenericMidiDevice getGenericMidiDevice(String id) {
		for (GenericMidiDevice device : devices)
			if (device != null && device.getId().equals(id)) return device;
		return null;
	}

	/**
	 * Registers a device that has just connected and gives it a free rank.
	 */
	public void connectDevice(GenericMidiDevice device) {
		synchronized (this) {
			int rank = -1;
			// A device already in the table keeps its rank, so a repeated connect takes no second
			// slot. Otherwise the lowest free rank from 1 is used: with ranks 1 and 3 taken, the
			// device gets rank 2.
			for (int i = 1; i < devices.length && rank == -1; i++) if (devices[i] == device) rank = i;
			for (int i = 1; i < devices.length && rank == -1; i++) if (devices[i] == null) rank = i;
			// With all 15 ranks taken, the device is dropped with no rank, toast or screen saver
			// change.
			if (rank == -1) return;
			devices[rank] = device;
			device.setChannel(rank);
		}
		// The toast and the screen saver check run after the lock is released.
		if (activity != null) Toaster.short_toast(activity, activity.getString(R.string.toast_connect) + ": " + device.getName());
		assessScreenSaver();
	}

	/**
	 * Frees the rank of a device; a device that was never registered is ignored.
	 */
	public void disconnectDevice(GenericMidiDevice device) {
		boolean found = false;
		synchronized (this) {
			// Devices are compared by identity, so a different object with the same id is not
			// freed.
			for (int i = 0; i < devices.length; i++)
				if (devices[i] == device) { devices[i] = null; found = true; }
		}
		if (!found) return;
		if (activity != null) Toaster.short_toast(activity, activity.getString(R.string.toast_disconnect) + ": " + device.getName());
		assessScreenSaver();
	}

	public void listCurrentStatus() {
		if (!MidiTools.isTraced()) return;
		MidiTools.writeStrings("MidiService: USB " + usb.getClass().getSimpleName() + ", Bluetooth " + bluetooth.getClass().getSimpleName());
		GenericMidiDevice[] all = getGenericMidiDevices();
		for (int i = 0; i < all.length; i++)
			if (all[i] != null)
				MidiTools.writeStrings("MidiService: rank " + i + " id " + all[i].getId() + " name " + all[i].getName() + " connected " + all[i].connected);
	}
}
