/*
 * Gives the app one Bluetooth LE MIDI interface that creates BluetoothLegacyMidiDevice objects for
 * BluetoothDevice instances and hands device scanning to a BTLEScannerNotifier. start registers
 * two broadcast receivers: one rescans through MidiService whenever the adapter turns on, and one
 * watches for dropped ACL links. If the adapter is off, start then asks the user to enable it.
 * stop unregisters both receivers, so start and stop are expected to be paired.
 */
package com.zennonor.fm.systemresources.midi.bluetooth.legacy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.zennonor.fm.activities.setup.Passivable;
import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.GenericMidiInterface;
import com.zennonor.fm.systemresources.midi.MidiService;
import com.zennonor.fm.systemresources.midi.MidiTools;
import com.zennonor.fm.systemresources.midi.android.BTLEDisconnectionDetector;
import com.zennonor.fm.systemresources.midi.bluetooth.BTLEInterfaceScanner;
import com.zennonor.fm.systemresources.midi.bluetooth.BTLEScannerNotifier;
import com.zennonor.fm.utils.Compatibility;

public class BluetoothLegacyMidiInterface extends GenericMidiInterface implements BTLEInterfaceScanner {

    private final Activity activity;
    private final MyStateReceiver bluetoothStatusReceiver;
    private final BTLEDisconnectionDetector disconnectionDetector;
    private final BluetoothManager bluetoothManager;
    private final BluetoothAdapter bluetoothAdapter;
    private final BTLEScannerNotifier scanner;

    /**
     * The constructor throws ClassNotFoundException when the BluetoothManager class cannot be
     * loaded, letting a caller skip this interface.
     */
    public BluetoothLegacyMidiInterface(Activity activity) throws ClassNotFoundException {
        super();
        if (MidiTools.isTraced()) MidiTools.writeStrings("BluetoothLegacyMidiInterface Front CTOR");
        this.activity = activity;
        bluetoothStatusReceiver = new MyStateReceiver();
        disconnectionDetector = new BTLEDisconnectionDetector();
        Class.forName("android.bluetooth.BluetoothManager");
        bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        scanner = new BTLEScannerNotifier(activity, bluetoothAdapter, this);
    }

    /**
     * Factory the base class uses to create devices of this interface.
     */
    @Override
    protected GenericMidiDevice makeGenericDevice(String id, String name) {
        return new BluetoothLegacyMidiDevice(activity, id, name);
    }

    /**
     * Any object that is not a BluetoothDevice gets the same fixed id, so all such objects share
     * one id.
     */
    @Override
    protected String makeDeviceId(Object dev) {
        if (dev instanceof BluetoothDevice) return BluetoothLegacyMidiDevice.makeId((BluetoothDevice) dev);
        return "notBluetoothDevice";
    }

    @Override
    protected String makeDeviceName(Object dev) {
        if (dev instanceof BluetoothDevice) return BluetoothLegacyMidiDevice.makeName((BluetoothDevice) dev);
        return "notBluetoothDevice";
    }

    /**
     * Rescans through MidiService with the inherited listener when the adapter reports STATE_ON.
     * The cast requires the delivered context to be an Activity.
     */
    private class MyStateReceiver extends BroadcastReceiver {

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MidiTools.isTraced()) MidiTools.writeStrings("BluetoothLegacyMidiInterface onReceive");

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra yields ERROR, which never matches STATE_ON.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (blueState == BluetoothAdapter.STATE_ON )
                    MidiService.get().scan((Activity)context, listener);
            }
        }
    }

    @Override
    public void start() {
        // The base start runs before any receiver is registered.
        super.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(bluetoothStatusReceiver, filter);
        // A link lost is reported whatever the state Bluetooth is in now.
        activity.registerReceiver(disconnectionDetector, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        // Only STATE_OFF triggers any action; STATE_ON does not start a scan here.
        @SuppressLint("SwitchIntDef") int blueEnabled = bluetoothAdapter.getState();
        switch(blueEnabled) {
            case BluetoothAdapter.STATE_OFF:
                // Without BLUETOOTH_CONNECT it returns early, with no enable prompt.
                if (Compatibility.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT")
                        != PackageManager.PERMISSION_GRANTED) return;
                // ask the user to enable bluetooth
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Started without a result request; if the user enables Bluetooth, the STATE_ON
                // broadcast reaches bluetoothStatusReceiver, which starts the scan.
                activity.startActivity(enableBtIntent);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            case BluetoothAdapter.STATE_ON:
            default:
                break;
        }
    }

    @Override
    public void stop() {
        // The base stop runs first, then both receivers are removed.
        super.stop();
        try {
            activity.unregisterReceiver(bluetoothStatusReceiver);
        }catch(Exception e) { } // receiver may not be registered
        try {
            activity.unregisterReceiver(disconnectionDetector);
        }catch(Exception e) { } // receiver may not be registered
    }

    @Override
    public void attachAllDevices() {
    }

    /**
     * Scanning and its stop are delegated to the BTLEScannerNotifier built in the constructor.
     */
    @Override
    public void startScanning(Activity act, Passivable notificator) {
        this.scanner.startScanningDevices(act, notificator);
    }

    @Override
    public boolean checkScanner() {
        // Reports whatever the scanner's check returns.
        return scanner.check();
    }

    @Override
    public void stopInterfaceScanning(Activity act) {
        this.scanner.stopScanningDevices(act);
    }

}
