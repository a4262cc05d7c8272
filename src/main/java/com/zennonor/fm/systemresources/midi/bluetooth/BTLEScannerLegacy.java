/*
 * Runs the older LE scan, filtered on the MIDI service UUID, with the same start, timed stop and
 * end report as BTLEScannerAndroid. Both methods are synchronized on the object.
 */
package com.zennonor.fm.systemresources.midi.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.zennonor.fm.R;
import com.zennonor.fm.core.Toaster;

import java.util.UUID;

/**
 * The scan of Android versions before Lollipop, through BluetoothAdapter.startLeScan, stopped
 * after the same 10 s as BTLEScannerAndroid.
 */
@SuppressLint("MissingPermission")
public class BTLEScannerLegacy implements BTLEScanner {

    private static final int MAX_SCAN_TIME = 10000;

    private final BluetoothAdapter adapter;
    private final BTLEScannerNotifier notifier;
    private final BluetoothAdapter.LeScanCallback callback;
    private final Handler handler = new Handler();
    private boolean scanning = false;

    public BTLEScannerLegacy(Activity activity, BluetoothAdapter adapter, BTLEScannerNotifier notifier) {
        this.adapter = adapter;
        this.notifier = notifier;
        // Signal strength and the scan record are dropped; only the device goes to the notifier.
        callback = (device, rssi, scanRecord) -> notifier.notifyDevice(activity, device);
    }

    @Override
    public synchronized boolean startScanning(Activity activity) {
        if (scanning || adapter == null) return false;
        handler.postDelayed(() -> stopScanning(activity), MAX_SCAN_TIME);
        // scanning takes startLeScan's result. A refused scan returns false but leaves the timed
        // stop queued, and that stop then finds scanning false and does nothing.
        scanning = adapter.startLeScan(new UUID[]{midiUUID}, callback);
        return scanning;
    }

    @Override
    public synchronized void stopScanning(Activity activity) {
        if (!scanning) return;
        scanning = false;
        // An early stop drops the timed stop, which would end the next scan.
        handler.removeCallbacksAndMessages(null);
        adapter.stopLeScan(callback);
        Toaster.short_toast(activity, activity.getString(R.string.toast_scan_stop));
        notifier.notifyError(activity, 0);
    }

    @Override
    public boolean check() {
        return adapter != null;
    }
}
