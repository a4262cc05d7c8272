/*
 * Scans with the platform BluetoothLeScanner for devices advertising the BLE-MIDI service, passes
 * each result to the notifier, and ends each scan after a timeout. startScanning and stopScanning
 * share the scanning flag under the object's lock. A start queues a timed stop on the handler, and
 * any stop cancels the pending one, toasts and reports code 0. getBluetoothLeScanner can return
 * null, for example with Bluetooth off; then check is false and no scan runs.
 */
package com.zennonor.fm.systemresources.midi.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.zennonor.fm.R;
import com.zennonor.fm.core.Toaster;

import java.util.ArrayList;
import java.util.List;

/**
 * At most one scan runs per instance. Every result is passed on as it comes, so the notifier may
 * see the same device more than once.
 */
public class BTLEScannerAndroid implements BTLEScanner {

    /**
     * Scan timeout in milliseconds, 10000 ms = 10 s.
     */
    private final int MAX_SCAN_TIME = 10000;

    private final BluetoothLeScanner bluetoothLeScanner;
    private final BTLEScannerNotifier notifier;
    private final ScanCallback scanCallback;
    private final List<ScanFilter> scanFilters;
    /**
     * Bound to the Looper of the constructing thread, so this object must be built on a thread
     * that has one, and the scan timeout runs there.
     */
    private final Handler handler = new Handler();

    /**
     * The timeout for each instance, starting at MAX_SCAN_TIME.
     */
    private int maxScanTime = MAX_SCAN_TIME;
    private boolean scanning = false;

    public BTLEScannerAndroid(Activity activity, BluetoothAdapter bluetoothAdapter, BTLEScannerNotifier notifier) {
        Log.d("MIDI", "BTLEScannerAndroid Scanner LE SCANNER");
        this.bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        this.notifier = notifier;

        // Only report devices advertising the MIDI service
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(new ParcelUuid(midiUUID));
        // Create a list to hold the filters
        scanFilters = new ArrayList<>();
        scanFilters.add(builder.build());


        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // Each match reaches the notifier with the activity given at construction, not the
                // one passed to startScanning.
                notifier.notifyDevice(activity, device);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    BluetoothDevice device = result.getDevice();
                    notifier.notifyDevice(activity, device);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed start reports its nonzero code but leaves scanning set, so the queued
                // timed stop still clears it and reports 0.
                notifier.notifyError(activity, errorCode);
            }
        };
    }

    @Override
    public boolean startScanning(Activity activity) {
        Log.d("MIDI", "BTLEScannerAndroid start scanning");
        // Check and set of scanning happen under one lock so two concurrent starts cannot both
        // start a scan.
        synchronized (this) {
            if (scanning) {
                Log.d("MIDI", "BTLEScannerAndroid already scanning");
                return false;
            }
            // The timed stop is queued even without a scanner, so the stop toast and notification
            // still follow.
            handler.postDelayed(() -> stopScanning(activity), maxScanTime);
            // Set even without a scanner, so a second start before the timeout still returns
            // false.
            scanning = true;
            if (bluetoothLeScanner != null) {
                // Default scan settings
                ScanSettings scanSettings = new ScanSettings.Builder().build();
                // The filter limits results to devices that advertise the MIDI service.
                bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
            // False tells the caller no scan runs, although scanning stays true until the timed
            // stop.
            return bluetoothLeScanner != null;
        }
    }

    @Override
    public void stopScanning(Activity activity) {
        Log.d("MIDI", "BTLEScannerAndroid stop scanning");
        synchronized (this) {
            if (scanning) {
                scanning = false;
                // An early stop drops the timed stop, which would end the next scan.
                handler.removeCallbacksAndMessages(null);
                // stopScan can throw IllegalStateException, for example when the adapter is off;
                // it is swallowed so the toast and notification still run.
                try {
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(scanCallback);
                    }
                } catch (IllegalStateException ignored) {
                }
                // The timed stop toasts through the activity given to startScanning.
                Toaster.short_toast(activity, activity.getString(R.string.toast_scan_stop));
                if (notifier != null) {
                    // Error code 0 marks a normal scan end, kept apart from the nonzero codes
                    // passed by onScanFailed.
                    notifier.notifyError(activity, 0);
                }
            }
        }
    }

    @Override
    public boolean check() {
        return bluetoothLeScanner != null;
    }

    public boolean isScanning() {
        // True from a start until the next stop, including a start that had no scanner.
        return scanning;
    }

    /**
     * Read only in startScanning, so a new value applies from the next scan.
     */
    public void setMaxScanTime(int maxScanTime) {
        this.maxScanTime = maxScanTime;
    }

}
