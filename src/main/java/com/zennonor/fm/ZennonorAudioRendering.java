/*
 * Runs the native synth's audio as an Android service: creating the service starts a worker
 * thread, and destroying it stops that thread. The worker reads the device's output sample rate
 * and buffer size, sets up and starts the native engine, then every 100 ms either posts a message
 * to a handler or drains native events. The caller and the worker share a volatile state value and
 * a stop flag, and start and shutdown poll that state to wait for the worker. A local binder hands
 * bound clients the service instance.
 */
package com.zennonor.fm;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zennonor.fm.core.Native;

public class ZennonorAudioRendering extends Service implements Runnable {

    /**
     * start moves the state from IDLE to STARTING, and the worker moves it to RUNNING after setup,
     * then to STOPPING and back to IDLE when it exits.
     */
    private static final int
        state_IDLE     = 0,
        state_STARTING = 1,
        state_RUNNING  = 2,
        state_STOPPING = 3;

    /**
     * The worker writes this field while start and shutdown poll it from another thread, so it is
     * volatile.
     */
    private volatile int state = state_IDLE;
    private volatile boolean fl_break = false;
    Thread th_audio;

    static {
        System.loadLibrary("ZennonorFM");
    }

    public void setNbKbd(byte nb) {
        nb_kbd = nb;
    }

    /**
     * When this is 2, each tick sends messages for both index 0 and index 1; any other value sends
     * only index 0.
     */
    private byte nb_kbd = 1;

    public void setHandler(HandlerForAudioThread handler) {
        this.handler = handler;
    }

    private volatile HandlerForAudioThread handler;

    /**
     * Polls up to 50 times with 25 ms sleeps, about 1.25 s. It returns the number of sleeps before
     * the state matched (0 means it already matched) or -1 on timeout.
     */
    private int wait_state(final int st) {
        int n = 50;
        int i;
        for (i = 0; i < n; i++) {
            if (state == st) break;
            try {
                Thread.sleep(50 / 2);
            } catch (InterruptedException ignored) { }
        }
        if (state != st) {
            return -1;
        } else {
            return i;
        }
    }

    private int start() {
        Log.e("JMD", "start audio");
        // Any running worker is stopped first, and if that stop times out no second thread is
        // started.
        if (shutdown() == -1) return -1;
        state = state_STARTING;
        // shutdown has just set the flag, so it must be cleared here or the new worker's loop
        // would exit at once.
        fl_break = false;
        th_audio = new Thread(this);
        th_audio.start();
        // The worker sets RUNNING only after native setup succeeds. A failed setup ends in IDLE,
        // so this wait times out and the shutdown below finds the state already IDLE.
        int out = wait_state(state_RUNNING);
        if (out != -1) {
            if (out != 0) {
                final String fmt = "AUDIO_THREAD start: started after %d iterations";
                Log.i("JMD", String.format(fmt, out));
            } else {
                Log.i("JMD", "AUDIO_THREAD start: already started");
            }
            return 0;
        } else {
            Log.e("JMD", "AUDIO_THREAD start: cannot start, final state: " + state);
            shutdown();
            return -1;
        }
    }

    private int shutdown() {
        Log.e("JMD", "audio stop");
        fl_break = true;
        int out = wait_state(state_IDLE);
        if (out != -1) {
            if (out != 0) {
                final String fmt = "AUDIO_THREAD shutdown: stopped after %d iterations";
                Log.i("JMD", String.format(fmt, out));
            } else {
                Log.i("JMD", "AUDIO_THREAD shutdown: already stopped");
            }
            return 0;
        } else {
            Log.e("JMD", "AUDIO_THREAD shutdown: cannot stop, final state: " + state);
            return -1;
        }
    }

    public void run() {
        Log.e("JMD", "audioThread run START");
        try {
            AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);

            String val = audiomanager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            // A missing property falls back to 44100 Hz, and a non-numeric one throws into the
            // catch below.
            int sr = (val != null ? Integer.parseInt(val) : 44100);
            Log.i("JMD", "audioThread sample rate: "+sr);

            val = audiomanager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            int buf_frames = (val != null ? Integer.parseInt(val) : 128);
            Log.i("JMD", "audioThread frames: "+buf_frames);

            // The engine gets its buffer size and sample rate before start_zennonor, and key-off
            // for indices 0 and 1 runs before OpenSL output starts.
            Native.dx_cfg_sound(4, buf_frames, sr);
            Native.dx_adjust_sr(sr);
            Native.start_zennonor();
            Native.dx_all_key_off(0);
            Native.dx_all_key_off(1);
            Native.dx_opensles_start();

        } catch (Throwable tt) {
            // A failed setup stops what it started and goes back to IDLE, so start() reports the
            // failure and later starts and shutdowns still complete.
            Log.e("JMD", "exception in foreplay audio: " + tt);
            state = state_STOPPING;
            try { Native.stop_zennonor(); } catch (Throwable t) { }
            state = state_IDLE;
            return;
        }
        Log.i("JMD", "start audio thread");
        try {
            state = state_RUNNING;
            // An interrupt or any other throwable in the loop leaves it and still reaches the
            // teardown below.
            while (!fl_break) {
                Thread.sleep(100);
                send_msg(0);
                if (nb_kbd == 2) send_msg(1);
            }
        } catch (Throwable tt) {
            Log.e("JMD","AUDIO_THREAD: EXCEPTION IN THREAD: " + tt);
        }
        // IDLE is set only after the native stop calls return, so a shutdown that sees IDLE knows
        // the teardown has finished.
        state = state_STOPPING;
        Native.dx_all_key_off(0);
        Native.dx_all_key_off(1);
        Native.stop_zennonor();
        Native.dx_opensles_stop();
        Log.i("JMD", "AUDIO_THREAD: audio thread stopped");
        state = state_IDLE;
    }

    /**
     * With a handler, posts an empty message whose what is dx. Without one, calls
     * dx_get_events(dx) until it returns 0. Any throwable drops the handler, so later ticks drain
     * events instead.
     */
    private void send_msg(int dx) {
        try {
            if (handler != null) {
                handler.sendEmptyMessage(dx);
            } else
                while (Native.dx_get_events(dx) != 0) ;
        } catch (Throwable tt) {
            Log.e("JMD", "exception in send_msg: "+tt);
            handler = null;
        }
    }

    public boolean isPlaying() {
        // STARTING counts as playing, so this is true before setup has finished.
        return (state != state_IDLE && state != state_STOPPING);
    }

    public class AudioRenderingBinder extends Binder {
        ZennonorAudioRendering getService() {
            return ZennonorAudioRendering.this;
        }
    }

    private final AudioRenderingBinder myLocalBinder = new AudioRenderingBinder();

    //SERVICE LIFECYCLE METHODS
    @Override
    public void onCreate() {
        Log.i("JMD","rendering on Create");
        super.onCreate();
        // The return codes of start and shutdown are ignored in the lifecycle callbacks.
        start();
    }

    @Override
    public void onDestroy() {
        Log.i("JMD","rendering on Destroy");
        super.onDestroy();
        shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("JMD","rendering on Bind");
        return myLocalBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("JMD","rendering on UNBind");
        return super.onUnbind(intent);
    }
}
