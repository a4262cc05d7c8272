/*
 * Runs the synth's audio loop on its own thread. Output goes either to the native OpenSL ES path
 * or to an AudioTrack fed with blocks computed by the native engine, and engine events are
 * reported to the UI Handler. start() and shutdown() set a volatile flag and then poll the state
 * that run() moves through (idle, starting, running, stopping) instead of joining the thread.
 * While running, the loop drains per-keyboard key events and sends metadata and channel-map
 * changes, each packed into one message code.
 */
package com.zennonor.fm.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;

public class AudioThread implements Runnable {
	final private static int state_IDLE = 0, state_STARTING = 1, state_RUNNING = 2, state_STOPPING = 3;
	final private int sample_rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC),
			minBufSize = AudioTrack.getMinBufferSize(sample_rate,
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	private volatile int state = state_IDLE;
	private volatile boolean fl_break = false;
	Thread th_audio;
	private Handler handler;
	/**
	 * Shared by all instances; run() reports the second keyboard's channel map only when this is
	 * 2.
	 */
	private static byte nb_kbd;
	static {
		System.loadLibrary("ZennonorFMCore");
		Native.dx_init();
	}

	public AudioThread(Handler _handler) {
		handler = _handler;
	};

	public static void setNbKbd(byte nb) {
		nb_kbd = nb;
		Native.dx_set_nb_dx(nb_kbd);
	}

	/**
	 * Checks up to 50 times, sleeping timeout ms between checks. Returns the number of sleeps
	 * taken, or -1 if state never reached st; with 25 ms that is about 1.25 s.
	 */
	private int wait_state(int st, int timeout) {
		int i;
		for (i = 0; i < 50 && state != st; i++)
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
			}
		if (state == st)
			return i;
		return -1;
	}

	/**
	 * Stops any running loop first, then waits for run() to set RUNNING. If that never happens,
	 * for example because the AudioTrack could not be built, it asks the thread to stop and
	 * returns -1.
	 */
	public int start() {
		if (shutdown() == -1)
			return -1;
		state = state_STARTING;
		fl_break = false;
		th_audio = new Thread(this);
		th_audio.start();
		switch (wait_state(state_RUNNING, 25)) {
		case -1:
			shutdown();
			return -1;
		default:
			return 0;
		}
	}

	public int shutdown() {
		int r = 0;
		fl_break = true;
		switch (wait_state(state_IDLE, 25)) {
		case -1:
			r = -1;
		}
		return r;
	}

	public void run() {
		Native.start_zennonor();
		Native.dx_all_key_off(0);
		Native.dx_all_key_off(1);

		short c;
		AudioTrack track = null;
		short buff[] = null;
		boolean fl_opensl = false;
		
		if (Build.VERSION.SDK_INT >= 9)
			if (Native.dx_opensles_start() == 0)
				fl_opensl = true;
			else
				fl_opensl = false;

		if (!fl_opensl)
			try {

				track = new AudioTrack(AudioManager.STREAM_MUSIC, sample_rate,
						AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
						minBufSize, AudioTrack.MODE_STREAM);
				buff = new short[Native.dx_sound_block() * 2];
				if (sample_rate != 44100)
					Native.dx_adjust_sr(sample_rate);
			} catch (Exception e) {
				state = state_IDLE;
				return;
			}
		int prev_metadata = 0, metadata, prev_map1 = 0, prev_map2 = 0, map1, map2, i = 0;
		boolean fl_first = true;
		try {
			state = state_RUNNING;
			while (!fl_break) {
				metadata = Native.dx_compute(buff, fl_opensl || i == 32);
				if (track != null) {
					track.write(buff, 0, buff.length);
					if (fl_first) {
						fl_first = false;
						track.flush();
						track.play();
					}
				}
				// Even passes drain keyboard 0's events and odd passes keyboard 1's; 255 ends the
				// drain.
				short dx = (short) (i % 2);
				while (true) {
					c = (short) Native.dx_get_eok(dx);
					if (c == 255)
						break;
					send_msg(dx == 0 ? 3 : 4, c);
				}
				if (fl_opensl || i == 32) {
					if (metadata != prev_metadata) {
						send_msg(0, metadata);
						prev_metadata = metadata;
					}
					map1 = Native.dx_get_chanmap(0);
					if (map1 != prev_map1) {
						send_msg(1, map1);
						prev_map1 = map1;
					}
					if (nb_kbd == 2) {
						map2 = Native.dx_get_chanmap(1);
						if (map2 != prev_map2) {
							send_msg(2, map2);
							prev_map2 = map2;
						}
					}
				}
				// The old i is compared before the increment, so i cycles 0..33. In AudioTrack
				// mode status is sent once per cycle, at 32; in OpenSL mode it is sent on every
				// pass.
				if (i++ > 32)
					i = 0;
				if (fl_opensl)
					Thread.sleep(64);
			}
		} catch (Throwable e) {
			// pass silently
		}
		state = state_STOPPING;
		Native.dx_all_key_off(0);
		Native.dx_all_key_off(1);
		Native.stop_zennonor();
		if (track != null) {
			try {
				track.flush();
			} catch (Throwable e) {
				// pass silently
			}
			try {
				track.stop();
			} catch (Throwable e) {
				// pass silently
			}
			try {
				track.release();
			} catch (Throwable e) {
				// pass silently
			}
		} else
			Native.dx_opensles_stop();
		state = state_IDLE;
	}

	private void send_msg(int what, int arg) {
		// The kind goes in the low 3 bits: what 1 with arg 5 gives 5<<3|1 = 41.
		arg <<= 3;
		arg |= what;
		handler.sendEmptyMessage(arg);
	}

	public boolean isPlaying() {
		return state != state_IDLE && state != state_STOPPING;
	}
}
