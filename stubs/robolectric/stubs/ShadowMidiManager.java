/*
 * Keeps all MIDI host state in static collections shared by every MidiManager: declared devices,
 * registered callbacks with their handlers, and receivers per device. Plugging, unplugging and a
 * newly made Bluetooth device post callbacks to each handler. openDevice posts the listener a
 * device, or null for an info not listed. An opened device's port 0 routes send to the receivers
 * connected to it.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the host (Robolectric lacks it): Android's MIDI service, seen through MidiManager.
 * It lists the MIDI devices a run declares (plug), tells the registered device callbacks when one
 * is plugged or unplugged, opens them (a Bluetooth LE one is made into a MIDI device first, as
 * Android does), and hands the bytes a run sends (send) to the receivers connected to their
 * output ports. HostApplication publishes the "midi" service it answers for.
 */
@Implements(MidiManager.class)
public class ShadowMidiManager {

	private static final List<MidiDeviceInfo> devices = new ArrayList<>();
	private static final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
	private static final Map<MidiDeviceInfo, List<MidiReceiver>> receivers = new LinkedHashMap<>();
	private static int nextId = 1;

	/** A device plugged in: type is MidiDeviceInfo.TYPE_USB, TYPE_BLUETOOTH or TYPE_VIRTUAL. */
	public static synchronized MidiDeviceInfo plug(int type, String name, BluetoothDevice bluetooth) {
		MidiDeviceInfo info = declare(type, name, bluetooth);
		announce(info);
		return info;
	}

	private static MidiDeviceInfo declare(int type, String name, BluetoothDevice bluetooth) {
		Bundle properties = new Bundle();
		properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
		properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "Stub");
		properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, name);
		if (bluetooth != null) properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, bluetooth);
		MidiDeviceInfo info = new MidiDeviceInfo(type, nextId++, 0, 1, new String[0], new String[]{"out"}, properties, false,
				MidiDeviceInfo.PROTOCOL_UNKNOWN);
		devices.add(info);
		return info;
	}

	private static void announce(MidiDeviceInfo info) {
		for (Map.Entry<MidiManager.DeviceCallback, Handler> c : callbacks.entrySet())
			c.getValue().post(() -> c.getKey().onDeviceAdded(info));
	}

	/** The device Android made for a Bluetooth LE MIDI device the app opened, null if none. */
	public static synchronized MidiDeviceInfo of(BluetoothDevice bluetooth) {
		for (MidiDeviceInfo info : devices) {
			BluetoothDevice b = info.getProperties().getParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
			if (b != null && b.getAddress().equals(bluetooth.getAddress())) return info;
		}
		return null;
	}

	public static synchronized void unplug(MidiDeviceInfo info) {
		devices.remove(info);
		receivers.remove(info);
		for (Map.Entry<MidiManager.DeviceCallback, Handler> c : callbacks.entrySet())
			c.getValue().post(() -> c.getKey().onDeviceRemoved(info));
	}

	/** Bytes the device sends on its output port. */
	public static void send(MidiDeviceInfo info, byte[] data) throws IOException {
		List<MidiReceiver> to;
		synchronized (ShadowMidiManager.class) {
			to = new ArrayList<>(receivers.getOrDefault(info, List.of()));
		}
		for (MidiReceiver r : to) r.send(data, 0, data.length);
	}

	static synchronized void connect(MidiDeviceInfo info, MidiReceiver r) {
		receivers.computeIfAbsent(info, k -> new ArrayList<>()).add(r);
	}

	static synchronized void disconnect(MidiReceiver r) {
		for (List<MidiReceiver> l : receivers.values()) l.remove(r);
	}

	@Implementation
	protected synchronized MidiDeviceInfo[] getDevices() {
		return devices.toArray(new MidiDeviceInfo[0]);
	}

	@Implementation
	protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
		synchronized (ShadowMidiManager.class) {
			callbacks.put(callback, handler);
		}
	}

	@Implementation
	protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
		synchronized (ShadowMidiManager.class) {
			callbacks.remove(callback);
		}
	}

	private static MidiDevice open(MidiDeviceInfo info) {
		if (info == null || !devices.contains(info)) return null;
		MidiDevice device = Shadow.newInstanceOf(MidiDevice.class);
		// as Android's, the device holds the info it was listed with
		ReflectionHelpers.setField(device, "mDeviceInfo", info);
		return device;
	}

	@Implementation
	protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
		MidiDevice device;
		synchronized (ShadowMidiManager.class) {
			device = open(info);
		}
		handler.post(() -> listener.onDeviceOpened(device));
	}

	/** Android makes a MIDI device of the Bluetooth LE device, opens it, then announces it. */
	@Implementation
	protected void openBluetoothDevice(BluetoothDevice bluetooth, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
		MidiDeviceInfo info;
		boolean made = false;
		synchronized (ShadowMidiManager.class) {
			info = of(bluetooth);
			if (info == null) {
				info = declare(MidiDeviceInfo.TYPE_BLUETOOTH, bluetooth.getAddress(), bluetooth);
				made = true;
			}
		}
		openDevice(info, listener, handler);
		if (made) announce(info);
	}

	@Resetter
	public static synchronized void reset() {
		devices.clear();
		callbacks.clear();
		receivers.clear();
	}

	/** A device opened through the stand-in: its output port reaches ShadowMidiManager.send. */
	@Implements(MidiDevice.class)
	public static class ShadowMidiDevice {
		@RealObject
		MidiDevice device;

		@Implementation
		protected MidiOutputPort openOutputPort(int portNumber) {
			if (portNumber != 0) return null;
			MidiOutputPort port = Shadow.newInstanceOf(MidiOutputPort.class);
			((ShadowMidiOutputPort) Shadow.extract(port)).info = device.getInfo();
			return port;
		}

		/**
		 * Empty, unlike Android's MidiDevice.close, which releases the device's connection; here
		 * its port's receivers stay connected until onDisconnect.
		 */
		@Implementation
		protected void close() {
		}
	}

	@Implements(MidiOutputPort.class)
	public static class ShadowMidiOutputPort {
		MidiDeviceInfo info;

		@Implementation
		protected void onConnect(MidiReceiver receiver) {
			connect(info, receiver);
		}

		@Implementation
		protected void onDisconnect(MidiReceiver receiver) {
			disconnect(receiver);
		}

		@Implementation
		protected void close() {
		}
	}
}
