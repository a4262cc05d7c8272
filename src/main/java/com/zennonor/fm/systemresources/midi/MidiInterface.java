package com.zennonor.fm.systemresources.midi;

import android.app.Activity;

import com.zennonor.fm.activities.setup.Passivable;

/*******************************************************************************************************************
 * a source of MIDI devices, started and stopped by the MIDI service
 */

public interface MidiInterface
	{
    public void start();
    public void stop();
    
    public boolean checkScanner();
    
    
    
    public default void startScanning (Activity parent, Passivable listener) {}
    }
