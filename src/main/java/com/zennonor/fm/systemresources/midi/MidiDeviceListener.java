/*
 * Callbacks for USB and Bluetooth LE MIDI devices connecting or disconnecting, given by name and
 * UUID, plus Bluetooth LE being enabled or disabled.
 */
package com.zennonor.fm.systemresources.midi;

import java.util.UUID;

public interface MidiDeviceListener
	{
	public void onUSBDeviceConnected (String p_name, UUID p_ID);
	public void onUSBDeviceDisconnected (String p_name, UUID p_ID);

	public void onBTLEBearerChange (boolean p_enabled);
	public void onBTLEDeviceConnected (String p_name, UUID p_ID);
	public void onBTLEDeviceDisconnected (String p_name, UUID p_ID);
	}
