/*
 * Wraps one Android MIDI device and forwards the bytes its output port produces to the native
 * layer. makeId and makeName derive identity strings from a MidiDeviceInfo. A subclass sets
 * receiver and asks the MidiManager to open the device with this object as listener.
 * onDeviceOpened then keeps the device, connects the first output port that opens to receiver and
 * reports the outcome through notifyConnection. disconnect clears receiver before closing the port
 * and the device, so an open that completes later is closed again by onDeviceOpened.
 */
package com.zennonor.fm.systemresources.midi.android;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;

import com.zennonor.fm.core.Native;
import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.MidiTools;

import java.io.IOException;

/**
 * This is a part of Android generic managed MIDI interface.
 *
 */
public abstract class AndroidMidiDevice
	extends GenericMidiDevice
	implements MidiManager.OnDeviceOpenedListener {

	/**
	 * Subclasses open devices through it, with this object as the opened-device listener.
	 */
	protected final MidiManager manager;
	/**
	 * Set only when onDeviceOpened opens a port; disconnect closes and clears it.
	 */
	protected MidiOutputPort outputPort;
	/**
	 * Must be set before the open completes, because onDeviceOpened reads null as a disconnect
	 * that came during the open.
	 */
	protected MidiReceiver receiver;
	private MidiDevice midiDevice;

	public static String makeId(MidiDeviceInfo info) {

		Bundle properties = info.getProperties();
		StringBuilder id = new StringBuilder();
		// Each part is tagged and separated by '/', giving
		// Android::manu:M/product:P/name:N/version:V/SN:S. A property that is absent makes
		// getString return null, which StringBuilder appends as the text null.
		id
			.append("Android::manu:").append(properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER)).append("/")
			.append("product:").append(properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT)).append("/")
			.append("name:").append(properties.getString(MidiDeviceInfo.PROPERTY_NAME)).append("/")
			.append("version:").append(properties.getString(MidiDeviceInfo.PROPERTY_VERSION)).append("/")
			.append("SN:").append(properties.getString(MidiDeviceInfo.PROPERTY_SERIAL_NUMBER));

		String s_id = id.toString();
		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("AndroidMidiDevice: makeId: "+s_id);
		}
		return s_id;
	}

	public static String makeName(MidiDeviceInfo info) {
		// Null when the device declares no name property.
		String name = info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("AndroidMidiDevice: makeName: "+name);
		}
		return name;
	}

	/**
	 * this is Android device connection =>
	 * in Java layer since the Android API exposes this layer,
	 * so this is not encapsulated in Native layer;
	 *
	 * @param manager
	 * @param id
	 * @param name
	 * @param usb
	 */
	public AndroidMidiDevice(MidiManager manager, String id, String name, boolean usb) {
		super(id, name, usb);
		this.manager = manager;
		outputPort = null;
		midiDevice = null;
		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("AndroidMidiDevice: created id: "+id+" name: "+name+" usb: "+usb);
		}
	}

	@Override
	public void setChannel(int chan) {
		super.setChannel(chan);
	}

	/**
	 * close the output port and the device, then notify disconnection
	 */
	@Override
	public void disconnect() {

		//no more receiver
		receiver=null;

		//close port if any
		if (outputPort!=null) {
			try {
				if (MidiTools.isTraced()) {
					MidiTools.writeStrings("AndroidMidiDevice: non Native close output port "+id+" name "+name);
				}
				outputPort.close();
				if (MidiTools.isTraced()) {
					MidiTools.writeStrings("AndroidMidiDevice: after non Native port close "+id+" name "+name);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (MidiTools.isTraced()) {
					MidiTools.writeStrings("AndroidMidiDevice: ERR exception disconnecting "+id+" name "+name+": "+e);
				}
			}
			// Cleared even if close threw, so a second disconnect does not close the same port
			// again.
			outputPort=null;
		} else {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: ERR cannot disconnect port == null "+id+" name "+name);
			}
		}

		//close device
		try {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: Native/non Native close midi device "+id+" name "+name);
			}
			// Blocks the calling thread for one second before closing. If this wait is
			// interrupted, or close fails, control goes to the catch below, and in the interrupted
			// case close is not called.
			Thread.sleep(1000);
			midiDevice.close();
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: after Native device close "+id+" name "+name);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: ERR exception closing device "+id+" name "+name+": "+e);
			}
		}
		midiDevice=null;

		//notify anyway
		if (MidiTools.isTraced()) {
			MidiTools.writeStrings("AndroidMidiDevice: notify disconnection");
		}
		// Disconnection is reported even when nothing was open or a close failed.
		notifyConnection(false);
	}

	@Override
	public void onDeviceOpened(MidiDevice device) {
		// The manager passes null when it could not open the device, and that is reported as a
		// failed connection.
		if (device == null) {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: ERR midi could not open device for "+id+" name "+name+" notify disconnection");
			}
			notifyConnection(false);
		} else if (receiver == null) {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: ERR receiver is null for "+id+" name "+name+" notify disconnection");
			}
			// Disconnected while the device was opening: it is closed again, as disconnect would.
			try { device.close(); } catch (IOException e) { }
			notifyConnection(false);
		} else if (device.getInfo() == null) { //no info: the connection is ignored
			MidiTools.writeStrings("AndroidMidiDevice: ERR device.getInfo returns null for "+id+" name "+name+" => ignore cnx");
		} else {

			midiDevice = device;
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: Midi Device: " + device+" for "+id+" name "+name);
			}

			//connect the first output port that can be opened
			boolean done = false;
            MidiDeviceInfo.PortInfo[] ports = device.getInfo().getPorts();
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: midi open device for "+id+" name "+name+" "+ports.length);
			}

			// rank counts output ports only, because openOutputPort takes an index among output
			// ports rather than an index into getPorts. For ports [input, output, output], i=1
			// tries rank 0, and if that fails, i=2 tries rank 1.
			for (int i=0, rank=0; i<ports.length; i++) {
			
				//not an output port
				if (ports[i].getType() != MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
					continue;
				}

				//connect with Android
				if (MidiTools.isTraced()) {
					MidiTools.writeStrings("AndroidMidiDevice: before java midi connect "+id+" name "+name);
				}
				if ((outputPort=device.openOutputPort(rank))!=null) {
					MidiTools.writeStrings("AndroidMidiDevice: output port connected for "+id+" name "+name);
					done = true;
					// Connection is reported before receiver is attached to the port, so traffic
					// reaches MIDITrafficReceiver only after this notification.
					notifyConnection(true);
					outputPort.connect(receiver);
					break;
				}
				if (MidiTools.isTraced()) {
					MidiTools.writeStrings("AndroidMidiDevice: ERR cannot open output port "+id+" name "+name);
				}

				//next
				rank++;
			}
			// done stays false when the device has no output port or none of them opened, and the
			// failure is then reported.
			if (!done) {
				if (MidiTools.isTraced()) {
					MidiTools.writeStrings("AndroidMidiDevice: ERR no port to connect found for "+id+" name "+name);
				}
				notifyConnection(false);
			} else {
				if (MidiTools.isTraced()) {
					MidiTools.writeStrings("AndroidMidiDevice: connected for "+id+" name "+name);
				}
			}
		}
	}

	public class MIDITrafficReceiver extends MidiReceiver {

		public MIDITrafficReceiver() {
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: MIDITrafficReceiver traffic Receiver");
			}
		}

		/**
		 * called from MIDI Android peripherical via MIDI Android port when device sends MIDI message
		 *
		 * @param msg byte stream
		 * @param offset
		 * @param count
		 * @param timestamp
		 */
		@Override
		public void onSend(byte[] msg, int offset, int count, long timestamp) {
			// The hex dump copies only the count bytes starting at offset, which is the slice
			// delivered in this call.
			if (MidiTools.isTraced()) {
				MidiTools.writeStrings("AndroidMidiDevice: MIDITrafficReceiver: received on chan "+interface_rank+", nb: "+count+" bytes, offset: "+offset+", bytes: "+MidiTools.bytesToHex(java.util.Arrays.copyOfRange(msg, offset, offset+count), count));
			}
			Native.dx_transmit_raw_midi(interface_rank, msg, offset, count);
		}

	}
}
