/*
 * Builds the MIDI interface on the system MidiManager and creates a USBAndroidMidiDevice for each
 * device the base class reports.
 */
package com.zennonor.fm.systemresources.midi.usb.android;

import android.app.Activity;
import android.content.Context;
import android.media.midi.MidiManager;

import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.android.AndroidMidiInterface;

public class USBAndroidMidiInterface extends AndroidMidiInterface {
    public USBAndroidMidiInterface(Activity activity) {
        // The activity's MIDI_SERVICE supplies the MidiManager that is stored by the base class.
        super((MidiManager) activity.getSystemService(Context.MIDI_SERVICE));
    }

    @Override
    public GenericMidiDevice makeGenericDevice(String id, String name) {
        return new USBAndroidMidiDevice(midiManager, id, name);
    }

    @Override
    public boolean checkScanner() {
        // Always false, whatever state this interface is in.
        return false;
    }

}
