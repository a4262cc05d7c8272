package com.zennonor.fm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.Native;
import com.zennonor.fm.utils.MySystem;
import com.zennonor.fm.utils.NativeLoader;

//The renderer thread runs inside an Android service.
//

public class ZennonorFMAudioService extends Service implements Runnable {

    // states of the audio thread
    //
    private static final int state_IDLE     = 0;
    private static final int state_STARTING = 1;
    private static final int state_RUNNING  = 2;
    private static final int state_STOPPING = 3;
    
    private volatile int state = state_IDLE;
    private volatile boolean fl_break = false;    // set TRUE to stop audio process
    private volatile HandlerForAudioThread handler;

    // number of keyboards whose events are polled
    private byte nb_kbd = 1;

    public void setNbKbd(byte nbkbd) {
    	nb_kbd = nbkbd;
    }

    public void setHandler(HandlerForAudioThread h) {
    	this.handler = h;
    }
    
    /**
     * Polls every 25 ms for at most 50 tries, about 1.25 s. Returns the number of polls it took,
     * or -1 if the state was never reached.
     */
    private int wait_state(int _state) {
        int i;
        for(i = 0;;) {
            if(i >= 50)
                break;
            if(state == _state)
                break;
            try {
                Thread.sleep(25);
            } catch(InterruptedException ex) { }
            i++;
        }
        if(state != _state)
            return -1;
        return i;
    }

    private int start() {
        // Any running thread must reach IDLE first. If it does not, no second thread is started.
        if(shutdown() == -1)
            return -1;
        state = state_STARTING;
        fl_break = false;
        th_audio = new Thread(this);
        th_audio.start();
        // If RUNNING is not reached within the wait, shutdown is attempted and -1 is returned.
        if(wait_state(state_RUNNING) != -1)
            return 0;
        shutdown();
        return -1;
    }

    private int shutdown() {
        fl_break = true;
        if(wait_state(state_IDLE) != -1)
            return 0;
        return -1;
    }

    public void run() {
    	// These defaults apply only when AudioManager reports no value for the buffer size or the
    	// sample rate.
    	int sr = 44100;
    	int block = 128;

        try {
            // now the audio thread is running
            
            // init. rendering core
            //
            AudioManager lAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    		String blockPropStr = lAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (blockPropStr != null) 
            	block = Integer.parseInt(blockPropStr);
            // default for the sample rate is 44100
            String srPropStr = lAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (srPropStr != null) 
            	sr = Integer.parseInt(srPropStr);
            Native.dx_cfg_sound(4, block,sr);
            
			Native.dx_adjust_sr(sr);

            // call ZENNONOR-module metods
            Native.start_zennonor();

			// AAudio is used only when the preference is set and the device supports it. Otherwise
			// OpenSL ES is used.
			if (MyPreferences.getBoolean("aaudio_mode", false) && MySystem.get().hasAaudio()) {
				Native.dx_aaudio_start();
			} else {
				Native.dx_opensles_start();
			}

		} catch (Throwable t) {
			// A failed start stops what it started and goes back to IDLE, so start() reports the
			// failure and later starts and shutdowns still complete.
			state = state_STOPPING;
			try { Native.stop_zennonor(); } catch (Throwable t2) { }
			state = state_IDLE;
			return;
		}

        try {
            // RUNNING is set only after the native output has started, and start() waits for
            // exactly this.
            state = state_RUNNING;
            while(true) {
                if(fl_break)
                    break;
                // fl_break is checked once per 50 ms pass, so a shutdown request can wait up to
                // one sleep.
                Thread.sleep(50);
                // events of the first keyboard
                send_msg(0);
                if (nb_kbd == 2)
                    send_msg(1);

            }
        } catch (Throwable th) {
        }
        // STOPPING makes isPlaying false before the native stop. IDLE comes last, and shutdown
        // waits for it.
        state = state_STOPPING;
        Native.stop_zennonor();
        state = state_IDLE;
    }

    private void send_msg(int n) {
        try {
            // The field is read once, so the null check and the call see the same handler.
            HandlerForAudioThread h = handler;
            if (h != null) {
    			h.sendEmptyMessage(n);
            } else {
                // Without a handler, events for keyboard n are fetched here until dx_get_events
                // returns 0.
                while(Native.dx_get_events(n) != 0)  { }
        	}
        } catch (Throwable th) {
        	// A handler that throws is dropped, and later polls use the fetch loop above.
        	handler = null;	
        }
    }

    public boolean isPlaying() {
        // STARTING counts as playing.
        return (state != state_IDLE && state != state_STOPPING);
    }

    // SYSTEM-INTEGRATION //
    //
    
    // Class used for the client Binder.
    public class AudioRenderingBinder extends Binder {
    	ZennonorFMAudioService getService() {
            // Return this instance of audio renderer thread
            // so clients can call public methods
            return ZennonorFMAudioService.this;
        }
    }

    // ACTIVITY-INTEGRATION //
	//
    
    private AudioRenderingBinder myLocalBinder;
    Thread th_audio;

	@Override
	public void onCreate() {
		// load native library
		NativeLoader.load(this, "ZennonorFM");
		// A service started by a MIDI client alone has no activity to make it.
		if (MySystem.get() == null) MySystem.make(this);
		
		super.onCreate();
		// The library is loaded above before the thread starts, because run() calls into it.
		start();
	}
	
	@Override
	public void onDestroy() {
		// forbid new thread creations
		Native.block_engine(true);
		// The engine is blocked before the audio thread is asked to stop.
		shutdown();
		super.onDestroy();
	}

    /*
     * Return the communication channel to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	// One binder per service instance is created lazily and handed to every client.
    	if (myLocalBinder == null) {
    		// Create a binder object if not yet done
    		myLocalBinder = new AudioRenderingBinder();
    	}
    	return myLocalBinder;
    }

    /*
     * called when service is unbound
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
