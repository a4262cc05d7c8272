/*
 * Holds a snapshot of device capabilities in one static instance. make reads the feature flags and
 * the output sample rate from the Context once, and the getters return those stored values. The
 * exceptions are the Android release, the SDK level and the AAudio check, which read Build at each
 * call. Calling make again replaces the earlier snapshot.
 */
package com.zennonor.fm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

/**
 * What the device offers, read once from the platform when made: USB host, Android MIDI, AAudio,
 * Bluetooth LE, low-latency and pro audio, the output sample rate and the Android release.
 * get() is null until make() has run.
 */
public class MySystem {

	private static MySystem mySystem;

	private final boolean usbHost;
	private final boolean androidMidi;
	private final boolean btle;
	private final boolean audioLowLatency;
	private final boolean audioPro;
	private final String audioOutputSampleRate;

	private MySystem(Context context) {
		PackageManager pm = context.getPackageManager();
		usbHost = pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
		androidMidi = pm.hasSystemFeature(PackageManager.FEATURE_MIDI);
		btle = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		audioLowLatency = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
		audioPro = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The sample rate stays in the property's string form, and is null when there is no
		// AudioManager or the property is unknown.
		audioOutputSampleRate = am != null ? am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) : null;
	}

	public static void make(Context context) {
		mySystem = new MySystem(context);
	}

	public static MySystem get() {
		// MidiService uses the result without a null check, so make must run before MIDI starts.
		return mySystem;
	}

	public boolean hasUsbHost() { return usbHost; }

	public boolean hasAndroidMidi() { return androidMidi; }

	/**
	 * AAudio is part of the platform from Android 8.0 (API 26).
	 */
	public boolean hasAaudio() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

	public boolean hasBTLE() { return btle; }

	public boolean hasAudioLowLatency() { return audioLowLatency; }

	public boolean hasAudioPro() { return audioPro; }

	public String getAudioOutputSampleRate() { return audioOutputSampleRate; }

	public String getAndroidCodeName() { return Build.VERSION.RELEASE; }

	public int getAndroidSdkCodeInt() { return Build.VERSION.SDK_INT; }
}
