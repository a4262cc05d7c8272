/*
 * Feeds raw USB-MIDI transfers to USBMidiStreamer and checks the MIDI messages it hands back, in
 * order and as hex text. Each test builds one transfer in which a clock, system common or sysex
 * packet comes before a channel message, and asserts that the channel message still comes out
 * whole after it. The helper streams the whole transfer once, then drains events until none is
 * left.
 */
package com.zennonor.fm;

import com.zennonor.fm.systemresources.midi.usb.legacy.USBMidiStreamer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** USB-MIDI transfers turned into MIDI messages: the packets around the channel messages. */
public class MidiParserTest {

	/**
	 * Each int is cast to a byte, so values above 0x7F such as 0x90 become negative bytes. The
	 * whole array goes to one stream call, and the events are then drained in order.
	 */
	private static List<String> messages(int... transfer) {
		byte[] raw = new byte[transfer.length];
		for (int i = 0; i < raw.length; i++) raw[i] = (byte) transfer[i];
		USBMidiStreamer streamer = new USBMidiStreamer();
		streamer.stream(raw, raw.length);
		List<String> out = new ArrayList<>();
		// Draining stops at a null event or a zero length. Each event's length is read after
		// getEvent, and only that many bytes of the returned array are printed.
		for (byte[] m; (m = streamer.getEvent()) != null && streamer.get_len() != 0; ) {
			StringBuilder s = new StringBuilder();
			// Masking with 0xFF keeps a status byte such as (byte) 0x90 printing as "90" rather
			// than "FFFFFF90".
			for (int i = 0; i < streamer.get_len(); i++) s.append(String.format("%02X", m[i] & 0xFF));
			out.add(s.toString());
		}
		return out;
	}

	@Test
	public void singleBytePacketsKeepTheNoteAfterThem() {
		// The 0x0F header is the USB-MIDI single-byte packet: only 0xF8 counts and its two padding
		// zeros are dropped, so the next packet's three bytes still form a note.
		assertEquals(Arrays.asList("F8", "903C64"), messages(0x0F, 0xF8, 0, 0, 0x09, 0x90, 0x3C, 0x64));
		assertEquals(Arrays.asList("FE", "803C00"), messages(0x0F, 0xFE, 0, 0, 0x08, 0x80, 0x3C, 0));
	}

	@Test
	public void systemCommonPacketsKeepTheRestOfTheTransfer() {
		// A two-byte and a three-byte system common packet each yield only their own bytes, and
		// the note packet that follows still yields a note.
		assertEquals(Arrays.asList("F301", "903C64"), messages(0x02, 0xF3, 0x01, 0, 0x09, 0x90, 0x3C, 0x64));
		assertEquals(Arrays.asList("F20102", "903C64"), messages(0x03, 0xF2, 0x01, 0x02, 0x09, 0x90, 0x3C, 0x64));
	}

	@Test
	public void aSysexEndingInOneBytePacketComesWhole() {
		// The sysex runs across three packets: 04 carries three bytes each time and 05 carries
		// only the closing F7. All six data bytes join into one message before the note.
		assertEquals(Arrays.asList("F04300010203F7", "903C64"),
				messages(0x04, 0xF0, 0x43, 0x00, 0x04, 0x01, 0x02, 0x03, 0x05, 0xF7, 0, 0, 0x09, 0x90, 0x3C, 0x64));
	}

	@Test
	public void aLengthPrefixedTransferGivesEachMessageAloneAndStopsAtItsEnd() {
		// Going by the test name, the leading bytes are read as a length. The transfer must yield
		// exactly the two three-byte notes after them and nothing more.
		assertEquals(Arrays.asList("903C64", "903E64"), messages(7, 7, 0x90, 0x3C, 0x64, 0x90, 0x3E, 0x64));
	}
}
