/*
 * Splits incoming USB MIDI packets into single MIDI messages held in one reusable buffer. The
 * caller passes each packet to stream(), which picks the format, then calls getEvent() until it
 * returns null. Each call returns the same midi array, with get_len() giving how many bytes are
 * filled, so a result must be consumed before the next call. Sysex bytes keep accumulating in the
 * buffer across packets until an end packet arrives.
 */
package com.zennonor.fm.systemresources.midi.usb.legacy;

public class USBMidiStreamer {
	
	/**
	 * Room for a long sysex; a copy that would reach the end of this array resets all state and
	 * drops the message.
	 */
	private final byte midi[] = new byte[4*1024+8];
	
	private byte raw[];
	private boolean flSysex = false;
	private int rawIndex,rawLength;
	private int midiIndex = 0;
	
	/**
	 * Last channel status byte seen; it is put back in front of data that arrives without one.
	 */
	private byte runningStatus = 0;
	
	
	public USBMidiStreamer(){
		
	}
	
	public int get_len(){
		return midiIndex;
	}
	
	/**
	 * Leaves protocol unknown, so getEvent returns null until the next stream() call.
	 */
	public void reset(){
		flSysex = false;
		midiIndex = 0;
		protocol = PROTO_UNKNOWN;
	}
	
	private int protocol;
	private static final int PROTO_UNKNOWN = 0;
	private static final int PROTO_USBMIDI = 1;
	private static final int PROTO_DOUBLELEN = 2;
	private static final int PROTO_PURE_MIDI = 3;

	/**
	 * Example: bytes {5,5,0x90,60,100,...} with length 8 give raw[0]=5, which is above 2 and below
	 * 8, so rawLength becomes 6 and reading starts at index 2. Bytes are signed, so a first byte
	 * of 0x80 or more never selects this format. In the USB-MIDI branch midiIndex is kept, so a
	 * sysex can continue from the previous packet.
	 */
	public void stream(byte in_raw[],int in_rawLength){
		raw = in_raw;
		rawLength = in_rawLength;
		rawIndex = 0;
		
		if (rawLength<2) {
			protocol = PROTO_UNKNOWN;
			return;
		}
		if (raw[0] == raw[1] && raw[0] > 2 && raw[0] < rawLength) {
			protocol = PROTO_DOUBLELEN;
			rawLength = raw[0] + 1;
			rawIndex = 2;
			midiIndex = 0;
		} else {
			protocol = PROTO_USBMIDI;
		}
		
	}
	
	/**
	 * The caller has already consumed the packet header, so after copying num data bytes the index
	 * skips the packet's 3 data bytes, whatever num is. Returns true, after a reset, when the data
	 * would run past rawLength or fill the buffer.
	 */
	private boolean is_copy_impossible(int num){
		if (rawIndex+num <= rawLength && midiIndex+num < midi.length) {
			for (int i=0;i<num;i++) 
				midi[midiIndex++] = raw[rawIndex+i];
			rawIndex += 3;
			return false;
		} else {
			reset();
			return true;
		}
	}
	
	/**
	 * Example: with runningStatus 0x90 and data 0x3C 0x40, the result is {0x90,0x3C,0x40}.
	 */
	private boolean is_copy_impossible_running_status(int num){
		midiIndex = 0;
		if (rawIndex+num > rawLength) {
			reset();
			return true;
		}
		if ((raw[rawIndex] & 0x80) == 0) {
			midi[midiIndex++] = runningStatus;
			num--;
		} else {
			runningStatus = raw[rawIndex];
		}
		for (int i=0;i<num;i++) 
			midi[midiIndex++] = raw[rawIndex+i];
		rawIndex += 3;
		return false;
	}

	/**
	 * Unknown protocol, including a packet shorter than 2 bytes, yields null.
	 */
	public byte[] getEvent(){
		switch (protocol) {
		case PROTO_DOUBLELEN:
			return getEventDoubleLen();
		case PROTO_USBMIDI:
			return getEventUSBMIDI();
		default:
			return null;
		}
	}
	
	private byte[] getEventPureMidi(){
		if (raw == null)	return null;
		
		for (       midiIndex = 0     ;     
				    midiIndex < rawLength ;  
				    midiIndex++           ) {
			midi[midiIndex] = raw[rawIndex++];
		}
		raw = null; // on ne reviendra plus
		return midi;
	}
	
	/**
	 * Reads the low nibble of each packet header. Sysex start or continue packets (4) and codes 0
	 * and 1 loop on to the next packet; the other codes return one message.
	 */
	private byte[] getEventUSBMIDI(){
		while (true) {
			if (rawIndex >= rawLength-1) return null;
			switch (raw[rawIndex++] & 0x0F) {
				case 2:
					midiIndex = 0;
					if (is_copy_impossible(2)) return null;
					return midi;

				case 3:
					midiIndex = 0;
					if (is_copy_impossible(3)) return null;
					return midi;
				
				case 4:
					// Only a packet whose first data byte is 0xF0 starts a fresh sysex; otherwise
					// its bytes are appended.
					if (raw[rawIndex] == ((byte)0xF0)) midiIndex = 0;
					flSysex = true;
					if (is_copy_impossible(3)) return null;
					continue;
					
				// A single byte ends a sysex, or is a system common message on its own.
				case 5:
					// Inside a sysex the byte is appended to the collected data; otherwise it
					// forms a new one-byte message.
					if (!flSysex) midiIndex = 0;
					flSysex = false;
					if (is_copy_impossible(1)) return null;
					return midi;

				// Codes 6 and 7 end a sysex by appending its last 2 or 3 bytes.
				case 6:
					flSysex = false;
					if (is_copy_impossible(2)) return null;
					return midi;

				case 7:
					flSysex = false;
					if (is_copy_impossible(3)) return null;
					return midi;
					
				case 8:
				case 9:
				case 10:
				case 11:
				case 14:
					if (is_copy_impossible_running_status(3)) return null;
					return midi;

				case 12:
				case 13:
					if (is_copy_impossible_running_status(2)) return null;
					return midi;

				// A single byte: clock, active sensing and the other real-time messages.
				case 15:
					midiIndex = 0;
					if (is_copy_impossible(1)) return null;
					return midi;

				default:
					rawIndex += 3;
			}
		}
	}
	
	/**
	 * Reads one channel message per call, with a status byte and then 1 or 2 data bytes. Any other
	 * status, or too few remaining bytes, ends the packet with null.
	 */
	private byte[] getEventDoubleLen () {
		
		int rawIndexMax = rawLength;
		
		// Each message starts the buffer afresh; nothing is read past the prefixed length.
		midiIndex = 0;
		if (rawIndex >= rawIndexMax)
			return null;
		byte message = raw[rawIndex++];
		switch (message & 0xf0) {
		case 0x80: // note off
		case 0x90: // note on
		case 0xa0: // note pressure
		case 0xb0: // controller
		case 0xe0: // pitch bend
			if (rawIndexMax - rawIndex < 2)
				return null;
			midi[midiIndex++] = message;
			midi[midiIndex++] = raw[rawIndex++];
			midi[midiIndex++] = raw[rawIndex++];
			return midi;

		case 0xc0: // program change
		case 0xd0: // channel pressure
			if (rawIndexMax - rawIndex < 1)
				return null;
			midi[midiIndex++] = message;
			midi[midiIndex++] = raw[rawIndex++];
			return midi;

		default:
			return null;
		}
	}

}
