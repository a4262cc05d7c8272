/*
 * Receives a connected device with its interface rank, or a disconnected device.
 */
package com.zennonor.fm.systemresources.midi;

public interface ControllerObserver
	{
	public void connectDevice (GenericMidiDevice device, int interface_rank);
	public void disconnectDevice (GenericMidiDevice device);
	}
