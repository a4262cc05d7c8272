/*
 * Reads MIDI input from a USB device through the Android USB host API, one instance per device.
 * connect first picks an interface and an IN endpoint. If permission is already held, it opens the
 * device at once. Otherwise it registers a receiver for this instance's own action and queues the
 * request in a shared static queue, which shows one permission dialog at a time. Once permission
 * is granted, attachOnceAuthorized opens the device, claims the interface and starts a thread on
 * run. That thread reads packets into a streamer and passes each event to the native engine until
 * disconnect sets isStopped, then closes the connection itself.
 */
package com.zennonor.fm.systemresources.midi.usb.legacy;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.zennonor.fm.core.Native;
import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.MidiTools;

import java.util.Vector;

/**
 * The UsbDevice arrives through connect, not the constructor, so device, intf and midi_in stay
 * unset until connect has run seemsMidi.
 */
public class USBLegacyMidiDevice extends GenericMidiDevice implements Runnable {

    /**
     * Builds a slash-separated key from descriptor fields. Each optional getter sits in its own
     * try, so a getter that throws leaves its "?" placeholder instead of failing the whole id. The
     * serial number is left out: it is readable only once permission is granted, so the same
     * device would get another id after the grant.
     */
    public static String makeId(UsbDevice device) {
        String man = "manu:?";
        try {
            // A getter that returns null still succeeds, and string concatenation turns it into
            // the text "null".
            man = "manu:" + device.getManufacturerName();
        } catch (Throwable __) {}
        String dev = "name:" + device.getDeviceName();
        String prod = "prod:?";
        try {
            prod = "prod:" + device.getProductName();
        } catch (Throwable __) {}
        String id = "id:" + device.getDeviceId();
        String vers = "vers:?";
        try {
            // getVersion exists only from API level M, so older systems keep the "vers:?"
            // placeholder.
            vers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "vers:" + device.getVersion() : vers;
        } catch (Throwable __) {}
        // class:subclass
        String cl = "cla:" + device.getDeviceClass() + ":" + device.getDeviceSubclass();
        String ret = "USB::" + man + "/" + prod + "/" + dev + "/" + id + "/"
                + vers + "/" + cl;
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("makeId: " + ret);
        }
        return ret;
    }

    public static String makeName(UsbDevice device) {
        return device.getDeviceName();
    }

    private final Activity activity;
    private final UsbManager manager;
    private final String permission;
    /**
     * Filled in by seemsMidi and read by run. It stays null until connect finds a usable endpoint.
     */
    private UsbEndpoint midi_in;
    private final UsbEndpoint midi_int;
    private UsbInterface intf;
    private UsbDeviceConnection connection;
    private USBPermissionReceiver permissionReceiver; // class at end of this file
    private UsbDevice device;
    /**
     * Volatile because disconnect writes it on the caller's thread while the reader thread polls
     * it in its loop.
     */
    private volatile boolean isStopped;
    /**
     * Caches a positive result of seemsMidi, so a later connect skips the interface scan and keeps
     * the endpoint and interface already chosen.
     */
    private boolean isMidi;

    public USBLegacyMidiDevice(Activity a,
                               String id,
                               String name) {
        super(id, name, true);

        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice CTOR: id: " + id + " name: " + name);
        }
        activity = a;
        manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Only the first manager handed to the shared queue is kept; later instances reuse it.
        USBPermissionQueue.get().setUsbManager(manager);
        midi_in = null;
        midi_int = null;
        intf = null;
        connection = null;
        // Each instance gets its own action string, so its receiver's filter matches only the
        // broadcast for its own permission request.
        permission = ("com.zennonor.fm.systemresources.midi.permission." + Math.random());
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice permission: " + permission);
        }
        permissionReceiver = null;
        isMidi = false;
    }

    /**
     * Returns false only when no usable endpoint is found. True means either attached or waiting
     * for the user's answer; the real outcome is reported later through notifyConnection.
     */
    protected boolean connect(Object device) {
        this.device = (UsbDevice)device;

        if( !seemsMidi() ) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice does not seem a MIDI device");
            }
            return false;
        }

        // check if permission already in hand
        if( !manager.hasPermission(this.device) ) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice ask permission for "+this.device);
            }
            // Without permission, register a receiver for this instance's action and queue the
            // request; the queue shows one permission dialog at a time.
            IntentFilter filter = new IntentFilter();
            filter.addAction(permission);
            permissionReceiver = new USBPermissionReceiver(USBPermissionQueue.get());
            activity.registerReceiver(permissionReceiver, filter);
            // FLAG_MUTABLE lets the system add the granted flag and the device extras to this
            // intent before broadcasting it.
            PendingIntent pi = PendingIntent.getBroadcast(activity, 0,
                    new Intent(permission), PendingIntent.FLAG_MUTABLE);
            // The queue calls requestPermission right away only if this is the sole pending
            // request. Otherwise the dialog waits until earlier requests are answered.
            USBPermissionQueue.get().push(this.device, pi);
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice request permission for device " + getId()+" on permission "+permission);
            }
            // True here means only that a request is pending. The answer arrives in
            // USBPermissionReceiver.onReceive.
            return true;
        }
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice authorized "+this.device);
        }
        attachOnceAuthorized();
        return true;
    }

    /**
     * Drops a pending permission receiver and asks the reader thread to stop. The connection is
     * not closed here. The reader thread releases and closes it after its current bulkTransfer
     * returns, which can take up to the 2000 ms timeout.
     */
    public void disconnect() {
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice DETACH USBMidiDevice");
        }
        if( permissionReceiver != null ) {
            activity.unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
        isStopped = true;
        notifyConnection(false);
    }

    public void run() {
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice entering thread for device "+getId());
        }
        // The cleanup after the loop releases and closes this captured connection.
        final UsbDeviceConnection used = connection;
        // getPlausibleEndpoint only accepts endpoints of at least 4 bytes, which is the size of
        // one USB-MIDI event packet. The buffer therefore holds at least one packet per transfer.
        int size = midi_in.getMaxPacketSize();
        byte buffer[] = new byte[size];
        USBMidiStreamer streamer = new USBMidiStreamer();
        while( !isStopped ) {
            try {
                long current = System.currentTimeMillis();
                // Blocks for up to 2000 ms. It returns the byte count, or a negative value on
                // timeout or error.
                int cr = connection.bulkTransfer(midi_in, buffer, size, 2000);
                if( MidiTools.isTraced() ) {
                    MidiTools.writeStrings("USBLegacyMidiDevice connection.bulkTransfer: sz "+size+", cr: "+cr+"/"+this);
                }
                if( cr < 0 ) { // timer elapsed or error
                    long elapsed = System.currentTimeMillis() - current;
                    // A failure after more than 1500 ms is taken as the 2000 ms timeout expiring,
                    // and the reset drops any partly received message. For example, a -1 returned
                    // after 2003 ms resets the streamer, while a -1 returned after 5 ms counts as
                    // an error and sleeps 1 s so the loop does not spin.
                    if( elapsed > 1500L ) {
                        // timeout
                        if( MidiTools.isTraced() ) {
                            MidiTools.writeStrings("USBLegacyMidiDevice bulkTransfer timeout/"+this);
                        }
                        streamer.reset();
                    }
                    else {
                        if( MidiTools.isTraced() ) {
                            MidiTools.writeStrings("USBLegacyMidiDevice bulkTransfer error: "+cr+"/"+this);
                        }
                        Thread.sleep(1000);
                    }
                }
                else {
                    if( MidiTools.isTraced() ) {
                        MidiTools.writeBytes(1, buffer, cr);
                    }
                    if( cr == 0 ) {
                        if( MidiTools.isTraced() ) {
                            MidiTools.writeStrings("USBLegacyMidiDevice no data received");
                        }
                    }
                    else {
                        // stream
                        streamer.stream(buffer, cr);
                        // The inherited interface_rank is passed as the channel that consume hands
                        // to the native call.
                        consume(streamer, interface_rank);
                    }
                }
            } catch( Exception e ) {
            }
        }
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice breaking from MIDI loop("+this+")");
        }
        // The reader is done with the device: its interface and connection are released.
        used.releaseInterface(intf);
        used.close();
    }

    /**
     * Reached from connect when permission is already held, or from the receiver after a grant. It
     * relies on device and intf having been set by seemsMidi. Each failure path reports
     * notifyConnection(false) and leaves connection null.
     */
    private void attachOnceAuthorized() {
        // we expect the external device set in this
        connection = null;
        UsbDeviceConnection local_connection = null; // local to here until claimInterface
        try {
            local_connection = manager.openDevice(device);
            connection = local_connection;
        } catch( java.lang.SecurityException e ) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice SecurityException: " + e);
            }
            notifyConnection(false);
            return;
        } catch( java.lang.IllegalArgumentException e ) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice IllegalArgumentException: " + e);
            }
            notifyConnection(false);
            return;
        }
        if( local_connection == null ) {
            // failed to get a connection handle: give up
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice openDevice failed: null connection");
            }
            notifyConnection(false);
            return;
        }
        // With force set to true, Android detaches a kernel driver holding the interface if
        // necessary.
        if( !local_connection.claimInterface(intf, true) ) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice cannot claim interface");
            }
            // Closes the handle on failure so the device is not left open with no reader.
            local_connection.close();
            connection = null;
            notifyConnection(false);
            return;
        }
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice after claim");
        }
        notifyConnection(true);
        // Cleared before the reader starts, so a disconnect from here on ends it.
        isStopped = false;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Returns the first IN bulk endpoint of at least 4 bytes. Failing that, it returns the last IN
     * interrupt endpoint of that size, or null. For example, [OUT bulk, IN interrupt 8, IN bulk
     * 64] gives the bulk endpoint, and [IN interrupt 8, IN interrupt 16] gives the 16-byte
     * interrupt endpoint.
     */
    private UsbEndpoint getPlausibleEndpoint(UsbInterface intf) {
        // prefer an IN bulk endpoint, fall back on an IN interrupt endpoint
        int ends = intf.getEndpointCount();
        UsbEndpoint interrupt = null;
        for( int j = 0; j < ends; j++ ) {
            UsbEndpoint end = intf.getEndpoint(j);
            logEndpoint(end);
            if( end.getDirection() != UsbConstants.USB_DIR_IN ) {
                if( MidiTools.isTraced() ) {
                    MidiTools.writeStrings("USBLegacyMidiDevice not IN: skip");
                }
                continue;
            }
            if( end.getMaxPacketSize() < 4 ) {
                if( MidiTools.isTraced() ) {
                    MidiTools.writeStrings("USBLegacyMidiDevice < 4: skip");
                }
                continue;
            }
            if( end.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK ) {
                if( MidiTools.isTraced() ) {
                    MidiTools.writeStrings("USBLegacyMidiDevice found bulk: return");
                }
                return end;
            }
            if( end.getType() == UsbConstants.USB_ENDPOINT_XFER_INT ) {
                if( MidiTools.isTraced() ) {
                    MidiTools.writeStrings("USBLegacyMidiDevice found int: continue for bulk");
                }
                interrupt = end;
            }
        }
        return interrupt;
    }

    /**
     * Runs two passes over the interfaces. The first takes Audio class, subclass 3 interfaces,
     * which USB audio defines as MIDIStreaming. Only if none of them yields an endpoint does the
     * second pass try every other interface, which covers devices that do not declare the standard
     * class. The first interface with a plausible endpoint wins and sets midi_in and this.intf
     * together.
     */
    private boolean seemsMidi() {
        if( isMidi )
            return true;
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice device: " + device.toString());
        }

        int count = device.getInterfaceCount();
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice first loop: search sure MIDI interfaces");
        }
        for( int i = 0; i < count; ++i ) {
            UsbInterface intf = device.getInterface(i);
            if( isInterfaceMidi(intf) ) {
                if( intf.getEndpointCount() >= 1 ) {
                    // ok, it seems it is a midi interface
                    logInterface(intf);
                    if( MidiTools.isTraced() ) {
                        MidiTools.writeStrings("USBLegacyMidiDevice supposed to be MIDI (class 1, subclass 3)");
                    }
                    UsbEndpoint plausible = getPlausibleEndpoint(intf);
                    if( plausible != null ) {
                        midi_in = plausible;
                        this.intf = intf;
                        break;
                    }
                }
            }
        }
        // now find one not known as MIDI
        if( midi_in == null ) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice second loop: search likely MIDI interfaces");
            }
            for( int i = 0; i < count; ++i ) {
                UsbInterface intf = device.getInterface(i);
                logInterface(intf);
                if( !isInterfaceMidi(intf) ) {
                    if( intf.getEndpointCount() >= 1 ) {
                        logInterface(intf);
                        UsbEndpoint plausible = getPlausibleEndpoint(intf);
                        if( plausible != null ) {
                            midi_in = plausible;
                            this.intf = intf;
                            break;
                        }
                    }
                }

            }
        }
        if( midi_in == null ) {
            midi_in = midi_int;
        }
        isMidi = !(midi_in == null);

        if( isMidi ) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice selected EP:" + midi_in + " on ITF: " + this.intf.toString());
            }
        }
        else {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice cannot find suitable EP");
            }
        }
        return isMidi;
    }

    private boolean isInterfaceMidi(UsbInterface intf) {
        return intf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                && intf.getInterfaceSubclass() == 3;
    }

    private void logInterface(UsbInterface o) {
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice INTERFACE: ID: " + o.getId() + " class: " + o.getInterfaceClass() + " protocol: " + o.getInterfaceProtocol() + ": " + o);
        }
    }

    private void logEndpoint(UsbEndpoint end) {
        if( MidiTools.isTraced() ) {
            MidiTools.writeStrings("USBLegacyMidiDevice MIDI ENDPOINT: type: " + end.getType() + " number: " + end.getEndpointNumber() + " direction: " + end.getDirection() + ", size: " + end.getMaxPacketSize() + ": " + end);
        }
    }

    /**
     * Static and synchronized, so the reader threads of all devices reach the native call one at a
     * time. It drains every event the streamer currently holds, stopping at a null event or a zero
     * length, and always sends from offset 0.
     */
    private static synchronized void consume(USBMidiStreamer streamer, int chan) {
        while( true ) {
            byte event[] = null;
            event = streamer.getEvent();
            if( event == null )
                break;
            if( streamer.get_len() == 0 )
                break;
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice received on chan "+chan+", nb: " + streamer.get_len() + " bytes, offset: " + 0 + ", bytes: " + MidiTools.bytesToHex(event, streamer.get_len()));
            }
            Native.dx_transmit_raw_midi(chan, event, 0, streamer.get_len());
        }
    }

    /**
     * Permission receiver
     */
    private class USBPermissionReceiver extends BroadcastReceiver {
        private final USBPermissionQueue queue;

        public USBPermissionReceiver(USBPermissionQueue queue) {
            this.queue = queue;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if( MidiTools.isTraced() ) {
                MidiTools.writeStrings("USBLegacyMidiDevice USB onReceive");
            }
            String action = intent.getAction();
            if( permission.equals(action) ) {
                if( MidiTools.isTraced() ) {
                    MidiTools.writeStrings("USBLegacyMidiDevice onReceive permission: " + permission);
                }
                // The system sets this extra to true only when the user grants permission. A
                // missing extra counts as a refusal.
                if( intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ) {
                    // user said Yes: connect for real
                    if( MidiTools.isTraced() ) {
                        MidiTools.writeStrings("USBLegacyMidiDevice permission just granted");
                    }
                    attachOnceAuthorized();
                } else {
                    if( MidiTools.isTraced() ) {
                        MidiTools.writeStrings("USBLegacyMidiDevice permission just refused => blacklisting");
                    }
                    notifyConnection(false);
                }
            }
            // Advances the queue after any answer, granted or refused, so the next device's dialog
            // can appear.
            queue.notifyPermission();
        }
    }

    /**
     * Serializes USB permission requests when there are several devices.
     * - singleton
     * - fifo of requests with their intent
     * - process request at head of fifo immediately and keep other in fifo,
     * as this will ask for user permission one device at a time.
     * - when a permission broadcast is received, remove the head from fifo
     * - if fifo is not empty after remove, then request new head device permission
     */
    private static class USBPermissionQueue {
        static class PermissionRequest {
            private final PendingIntent intent;
            private final UsbDevice device;

            PermissionRequest(PendingIntent intent, UsbDevice device) {
                this.intent = intent;
                this.device = device;
            }

            public PendingIntent getIntent() {
                return intent;
            }

            public UsbDevice getDevice() {
                return device;
            }
        }

        /**
         * Created lazily by get. The synchronized getter keeps two threads from building two
         * queues.
         */
        public static USBPermissionQueue instance = null;

        public static synchronized USBPermissionQueue get() {
            if( instance == null ) {
                instance = new USBPermissionQueue();
            }
            return instance;
        }

        private UsbManager usbManager; // for permissions

        private final Vector<PermissionRequest> fifo = new Vector<>();

        private USBPermissionQueue() {
            usbManager = null;
        }

        /**
         * Keeps only the first manager supplied, so later devices reuse it.
         */
        public synchronized void setUsbManager(UsbManager usbManager) {
            if( this.usbManager == null ) {
                this.usbManager = usbManager;
            }
        }

        /**
         * Requests always go to the head entry. For example, push A asks for A at once; push B
         * only queues it; when A is answered, notifyPermission removes A and asks for B.
         */
        public synchronized void push(UsbDevice device, PendingIntent intent) {
            PermissionRequest pr = new PermissionRequest(intent, device);
            fifo.add(pr);
            if( fifo.size() == 1 ) {
                // need to request permission immediately
                usbManager.requestPermission(pr.getDevice(), pr.getIntent());
            }

        }

        // call this on each event on the permission broadcasts
        public synchronized void notifyPermission() {
            // The guard keeps an answer that arrives with an empty queue from throwing.
            if( fifo.size() > 0 ) {
                fifo.remove(0);
            }
            if( fifo.size() != 0 ) {
                // need to request permission immediately
                PermissionRequest pr = fifo.get(0);
                usbManager.requestPermission(pr.getDevice(), pr.getIntent());
            }
        }
    }
}
