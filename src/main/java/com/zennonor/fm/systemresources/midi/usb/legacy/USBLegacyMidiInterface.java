/*
 * Discovers USB devices for the legacy MIDI path. It builds USBLegacyMidiDevice instances and
 * their id and name keys for the generic interface base class. attachAllDevices passes every
 * device already plugged in to connectDevice. Between start and stop, attach and detach broadcasts
 * trigger connectDevice or disconnectDevice as devices come and go.
 */
package com.zennonor.fm.systemresources.midi.usb.legacy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.GenericMidiInterface;
import com.zennonor.fm.systemresources.midi.MidiTools;

import java.util.HashMap;

public class USBLegacyMidiInterface extends GenericMidiInterface {
    /**
     * Ignores any broadcast that lacks a device extra. Otherwise it dispatches on the action.
     */
    private class USBDeviceDetection extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiInterface onReceive");
            }
            String action = intent.getAction();

            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if( device == null ) {
                if( MidiTools.isTraced() ) {
                    MidiTools.writeStrings("USBLegacyMidiInterface no device in onReceive");
                }
                return;
            }

            if( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) ) {
                if( MidiTools.isTraced() ) {
                    MidiTools.writeStrings("attaching device: "+device);
                }
                connectDevice(device);
            } else if( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ) {
                if( MidiTools.isTraced() ) {
                    MidiTools.writeStrings("detaching devine: "+device);
                }
                disconnectDevice(device);
            }
        }
    }

    private final Activity activity;
    private final UsbManager usbManager;
    private final USBDeviceDetection deviceDetection;

    /**
     * Class.forName throws ClassNotFoundException when the system has no USB host classes, so
     * construction fails before any USB call is made.
     */
    public USBLegacyMidiInterface(Activity activity) throws ClassNotFoundException {
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiInterface Front CTOR");
        }
        this.activity = activity;
        // note: will raise an exception if UsbDevice class not found in OS
        Class.forName("android.hardware.usb.UsbDevice");
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        deviceDetection = new USBDeviceDetection();
    }

    @Override
    protected GenericMidiDevice makeGenericDevice(String id, String name) {
        return new USBLegacyMidiDevice(activity, id, name);
    }

    @Override
    protected String makeDeviceId(Object device) {
        // Returns null for any object that is not a UsbDevice. makeDeviceName below follows the
        // same rule.
        if( device instanceof UsbDevice ) {
            return USBLegacyMidiDevice.makeId((UsbDevice) device);
        }
        return null;
    }

    @Override
    protected String makeDeviceName(Object device) {
        if( device instanceof UsbDevice ) {
            return USBLegacyMidiDevice.makeName((UsbDevice) device);
        }
        return null;
    }

    @Override
    public void attachAllDevices() {
        // Snapshot of the devices connected at this moment. Devices plugged in later are handled
        // by the broadcast receiver once start has registered it.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiInterface list devices: found "+deviceList.size());
        }
        for( UsbDevice device: deviceList.values() ) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiInterface list devices: testing device "+device);
            }
            connectDevice(device);
        }
    }

    @Override
    public boolean checkScanner() {
        return false; // not relevant
    }

    @Override
    public void start() {
        super.start();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // From here on, plug and unplug events reach USBDeviceDetection until stop unregisters it.
        activity.registerReceiver(deviceDetection, filter);
    }

    @Override
    public void stop() {
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiInterface STOPPING");
        }
        super.stop();

        // unregisterReceiver throws if the receiver was never registered, for example when stop
        // runs without start. The empty catch ignores that.
        try {
            activity.unregisterReceiver(deviceDetection);
        }
        catch(Exception e) {
        }
    }
}
