/*
 * Connects a MIDI device found through Android's MidiManager. It installs a fresh traffic receiver
 * and starts an asynchronous open, with this object passed to MidiManager as the callback for the
 * open.
 */
package com.zennonor.fm.systemresources.midi.usb.android;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;

import com.zennonor.fm.systemresources.midi.MidiTools;
import com.zennonor.fm.systemresources.midi.android.AndroidMidiDevice;

public class USBAndroidMidiDevice extends AndroidMidiDevice {

    public USBAndroidMidiDevice(MidiManager midiManager, String id, String name) {
        super(midiManager, id, name, true);
    }

    @Override
    protected boolean connect(Object deviceToConnect) {
        // A new receiver is created for each connection attempt, before the open is started.
        receiver = new MIDITrafficReceiver();
        try {
            // The open callback is posted to the main thread's Handler, so true here means only
            // that the request was accepted.
            manager.openDevice((MidiDeviceInfo)deviceToConnect, this, new Handler(Looper.getMainLooper())); // asynchronous opening
        } catch(Exception e) {
            if (MidiTools.isTraced()) MidiTools.writeStrings("AndroidMidiDevice connection failed for " + id);
            return false;
        }
        if (MidiTools.isTraced()) MidiTools.writeStrings("AndroidMidiDevice connection OK for " + id);
        return true;
    }

}
