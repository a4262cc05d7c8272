/*
 * MidiInterface that does nothing: start and stop are empty and checkScanner always returns false.
 */
package com.zennonor.fm.systemresources.midi;

public class DummyMidiInterface implements MidiInterface
	{

	@Override
	public void start()
		{
		// do nothing
		}

	@Override
	public void stop()
		{
		// do nothing
		}

	@Override
	public boolean checkScanner() {return false; }
	}
