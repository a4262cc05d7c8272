/*
 * Splits a buffer of raw MIDI bytes into single complete messages. stream sets the buffer and its
 * byte count, and getEvent is then called repeatedly, each time returning one message (status plus
 * data bytes) until it returns null. A message cut at the end of a buffer, the running status and
 * system exclusive skipping all carry into the next buffer, because stream does not reset them.
 * Messages come back in one of three reused arrays of length 1, 2 or 3, so an event must be used
 * or copied before the next event of the same length.
 */
package com.zennonor.fm;

public class MIDIStreamer
{
	private int    _raw_idx;
	private int    _raw_len;
	private byte[] _raw;
	private byte[] _midi;
	/**
	 * Number of bytes filled into _midi; 0 means the next byte starts a message.
	 */
	private byte   _midi_idx;
	private boolean _fl_sysex;
	/**
	 * Last status byte seen, used as the status when a message starts with a data byte; 0 means
	 * none, and such bytes are then skipped.
	 */
	private byte    _running_status;

	private byte[] _midi1;
	private byte[] _midi2;
	private byte[] _midi3;

	public MIDIStreamer()
	{
		_midi1 = new byte[1];
		_midi2 = new byte[2];
		_midi3 = new byte[3];
		_midi_idx = 0;
		_fl_sysex = false;
		_running_status = 0;
		_midi = null;
	}

	/**
	 * cr, not raw.length, bounds the parse; always returns 0.
	 */
	public int stream(byte[] raw, int cr)
	{
		_raw = raw;
		_raw_len = cr;
		_raw_idx = 0;
		return 0;
	}

	public byte[] getEvent()
	{
		// Parsing goes on from where the last event ended; null once the buffer is used up.
		if (_raw_idx < _raw_len)
		{
			byte data;

			while (_raw_idx < _raw_len)
			{
				if (_fl_sysex)
				{
					if (_raw[_raw_idx] == (byte) 0xF7)
					{
						// end of system exclusive
						_fl_sysex = false;
						_midi_idx = 0;
						_midi = null;
						_running_status = 0;
					}
				}
				else
				{
					data = _raw[_raw_idx];

					switch (_midi_idx)
					{
					default:
						_midi[_midi_idx++] = data;
						break;

					case 0:
						if ((data & 0x80) == 0x80)
						{
							// become status
							_running_status = data;
						}

						if (_running_status != 0)
						{
							// The high nibble picks the length: 3 bytes for note off/on, poly
							// pressure, control change and pitch bend, 2 bytes for program change
							// and channel pressure, and system messages by their full value.
							switch (_running_status & (byte) 0xF0)
							{
							case (byte) 0xF0:
								switch (_running_status)
								{
								// The labels are signed byte values of the status shown beside
								// each.
								case -10:		// 0xF6
								case -6:			// 0xFA
								case -8:			// 0xF8
								case -2:			// 0xFE
								case -1:			// 0xFF
								case -4:			// 0xFC
								case -5:			// 0xFB
									_midi = _midi1;
									break;

								// 0xF0 starts system exclusive: no array is filled and bytes are
								// dropped until 0xF7.
								case -16:		// 0xF0
									_fl_sysex = true;
									_midi = null;
									break;

								case -15:		// 0xF1
								case -13:		// 0xF3
									_midi = _midi2;
									break;

								case -14:		// 0xF2
									_midi = _midi3;
									break;

								// Any system status not listed above, such as 0xF4, yields no
								// message.
								default:
									_midi = null;
									break;
								}
								break;

							case (byte) 0x80:
							case (byte) 0xA0:
							case (byte) 0xE0:
							case (byte) 0xB0:
							case (byte) 0x90:
								_midi = _midi3;
								break;

							case (byte) 0xC0:
							case (byte) 0xD0:
								_midi = _midi2;
								break;

							default:
								_midi = null;
								break;
							}
							if (_midi != null)			// don't want to do it for sysex
								_midi[_midi_idx++] = _running_status;
						}
						break;
					}
					// Example: 0x90 0x3C 0x40 fills slot 0 with the status and slots 1 and 2 with
					// data; at index 3 the array is returned and _raw_idx points past 0x40.
					if (_midi != null && _midi.length == _midi_idx)
					{
						// complete event is available
						byte[] ret;

						_midi_idx = 0;
						ret = _midi;
						_midi = null;
						_raw_idx++;
						return ret;
					}
				}
				_raw_idx++;
			}
		}
		return null;
	}
}
