/*
 * Checks that notes another app sends to the MIDI service's input port reach synth 0 in order,
 * including notes sent before the audio service exists. Opening the port through
 * onDeviceStatusChanged makes the service bind the audio service, which is wired here through
 * Robolectric's bindService, and then deliver what it held. keysOn drains the engine's events, so
 * each check sees only the key ons since the previous one.
 */
package com.zennonor.fm;

import android.app.Application;
import android.content.ComponentName;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Message;

import com.zennonor.fm.core.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's virtual MIDI device played by another app, the service started alone, without the
 * main screen (so in a JVM of its own: nothing has loaded the engine or made MySystem).
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualMidiDeviceTest {

	private static List<Integer> keysOn() {
		List<Integer> notes = new ArrayList<>();
		// Reads synth 0's events until the engine gives 0, keeping those whose bits from 16 up
		// equal 1 and taking the note from bits 8 to 15: (1 << 16) | (62 << 8) yields 62.
		for (int ev; (ev = Native.dx_get_events(0)) != 0; ) if (ev >> 16 == 1) notes.add((ev >> 8) & 0xFF);
		return notes;
	}

	@Test
	public void anotherAppPlaysTheSynthThroughTheInputPortInOrderFromTheFirstMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Written before the service is created, so the backend asserted running below is the one
		// this setting chooses.
		Host.savedPreferences().putInt("aaudio_mode", 1).commit();
		ServiceController<ZennonorFMMidiService> midi = Robolectric.buildService(ZennonorFMMidiService.class).create();
		// the service loaded the engine itself
		assertEquals(1, Native.dx_get_nb_dx());
		MidiReceiver port = midi.get().onGetInputPortReceivers()[0];
		// sent before the audio service is bound, from one reused buffer
		byte[] buffer = {(byte) 0x90, 60, 100};
		port.send(buffer, 0, 3);
		// The array is changed right after a send, so the expected [60, 62] holds only if the port
		// took the bytes at send time.
		buffer[1] = 62;
		port.send(buffer, 0, 3);
		assertTrue(keysOn().isEmpty());

		// the client opens the port: the service binds the audio service, which Android creates
		ServiceController<ZennonorFMAudioService> audio = Robolectric.buildService(ZennonorFMAudioService.class).create();
		// without a screen the audio thread throws the engine's events away; a handler that keeps
		// them leaves them for this test to read
		audio.get().setHandler(new HandlerForAudioThread() {
			@Override
			public void handleMessage(Message msg) {
			}
		});
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZennonorFMAudioService.class),
				audio.get().onBind(null));
		MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 0, new String[]{"input"}, new String[0],
				new Bundle(), false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
		midi.get().onDeviceStatusChanged(new MidiDeviceStatus(info, new boolean[]{true}, new int[0]));
		Host.idle();
		assertEquals(List.of(60, 62), keysOn());
		// One send carries two messages, but only 64 comes back, so the note off for 60 gives no
		// event that keysOn keeps.
		port.send(new byte[]{(byte) 0x90, 64, 100, (byte) 0x80, 60, 0}, 0, 6);
		assertEquals(List.of(64), keysOn());
		// the audio backend the settings choose is running
		assertTrue(Native.dx_aaudio_running());
		midi.get().onDeviceStatusChanged(new MidiDeviceStatus(info, new boolean[]{false}, new int[0]));
		audio.destroy();
	}
}
