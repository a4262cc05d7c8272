package com.zennonor.fm;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.midi.MidiDeviceService;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.Native;
import com.zennonor.fm.systemresources.midi.MidiTools;
import com.zennonor.fm.utils.NativeLoader;

import java.util.Vector;

//
//	This MIDI Service integrates the synth engine with Android MIDI
//	(as server).
//
//	This MIDI-"APP" supports 1 input port.
//
public class ZennonorFMMidiService extends MidiDeviceService {

	private ZennonorFMAudioService audio = null; 
	/**
	 * A single receiver serves input port 0. The same array is returned on every request.
	 */
	private final Receiver[] receivers = {new Receiver(0 /* port */)};

	@Override
    public void onCreate() {
        // Called before binding to service
        // then, connect NDK library ZennonorFM
    	NativeLoader.load(this, "ZennonorFM");
    	
    	super.onCreate();
        // Preferences are initialised here, before onServiceConnected restores them.
        MyPreferences.init(this);
        // restore_prefs reads an external bank from the storage
        MyExtStorage.activeStorage(this);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
	@Override
    public MidiReceiver[] onGetInputPortReceivers() {
		return receivers;
	}

    private class Receiver extends MidiReceiver {

    	private final int port;
    	/**
    	 * Holds messages that arrive before the audio service is bound. Vector's methods are
    	 * synchronized.
    	 */
    	private final Vector<MIDIMessage> midiBuffer = new Vector<MIDIMessage>();
    	
    	private class MIDIMessage {
    		/**
    		 * A copy of the caller's slice: the caller may reuse its array once onSend returns.
    		 */
    		byte[] data;
    		int offset;
    		int count;
    		MIDIMessage(byte[] data, int offset, int count) {
    			this.data = java.util.Arrays.copyOfRange(data, offset, offset + count);
    			this.offset = 0;
    			this.count = count;
    		}
    	}

    	public Receiver(int port) {
    		this.port = port;
		}

        /*
         * transmits the MIDI messages buffered so far
         * @see android.media.midi.MidiReceiver#flush()
         */
        @Override
        public void flush() {
        	// Sends buffered messages in arrival order, then empties the buffer. The buffer's lock
        	// holds back a message arriving meanwhile until both are done.
        	synchronized (midiBuffer) {
        	for (MIDIMessage m : midiBuffer) {
    	   		Native.dx_transmit_raw_midi(port, m.data, m.offset, m.count);
        	}
        	midiBuffer.clear();
        	}
        }

        /*
         * Messages go to the engine once the audio service is bound,
         * before that they are buffered.
         * @see android.media.midi.MidiReceiver#onSend(byte[], int, int, long)
         */
        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) {
        	if (MidiTools.isTraced()) {
        		MidiTools.writeStrings("ZennonorFMMidiService received" +
        				" on chan " + this.port + 
        				", nb: " + count + " bytes" +
        				", offset: " + offset +
        				", bytes: " + MidiTools.bytesToHex(java.util.Arrays.copyOfRange(data, offset, offset + count), count));
        	}
        	// audio is non-null only between connect and disconnect. Until then, messages are kept
        	// for flush().
        	if (audio != null) {
    	   		Native.dx_transmit_raw_midi(this.port, data, offset, count);
        	} else {
        		midiBuffer.add(new MIDIMessage(data, offset, count));
        	}
        }
	}
    
    /*
     * Handle MIDI-app state change.
     * @see android.media.midi.MidiDeviceService#onDeviceStatusChanged(android.media.midi.MidiDeviceStatus)
     */
    public void onDeviceStatusChanged(MidiDeviceStatus status) {
       	// Opening port 0 binds the audio service. BIND_AUTO_CREATE creates it, and its onCreate
       	// starts the audio thread.
       	if (status.isInputPortOpen(0 /* always the first */)) {
        	if (MidiTools.isTraced()) {
        		MidiTools.writeStrings("open port 0");
        	}
    		// bind the audio service
    		Intent i = new Intent(this, ZennonorFMAudioService.class);  
    		this.bindService(i, this.audioServiceConnection,
    				Service.BIND_AUTO_CREATE);
        } else if (!status.isInputPortOpen(0)) {
        	if (MidiTools.isTraced()) {
        		MidiTools.writeStrings("!open port 0");
        	}
        	// Closing the port releases the binding taken above. An unbind calls no
        	// onServiceDisconnected, so later messages are buffered again from here.
        	this.unbindService(this.audioServiceConnection);
        	audio = null;
        }
    }

    // This handler is called after the service connection has been
    // established.
    private final ServiceConnection audioServiceConnection
       = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
            		IBinder rawBinder) {
            	// Audio Service is bound
            	ZennonorFMAudioService.AudioRenderingBinder binder
            	= 
            		(ZennonorFMAudioService.AudioRenderingBinder) rawBinder;
            	// The cast holds because the audio service's onBind always returns an
            	// AudioRenderingBinder.
            	audio = binder.getService();
				
				// Retrieve parameters stored in SharedPreferences
            	MyPreferences.restore_prefs();

            	// anything received ?
            	receivers[0].flush();
	        }
            
            public void onServiceDisconnected(ComponentName className) {
            	// After a disconnect, incoming messages are buffered again.
            	audio = null;
           }
       };
}
