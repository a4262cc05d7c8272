/*
 * Connects to one Bluetooth LE MIDI peripheral over GATT and forwards the MIDI messages it
 * notifies to native code on this device's interface_rank. Control moves through the GATT
 * callbacks in a fixed chain: connect opens the link, a connected state starts service discovery,
 * discovery reads one characteristic of the MIDI service, and that read's completion enables
 * notifications on it. From then on each notified packet is split into messages by bytesToEvent.
 * notifyConnection reports the state to the base class whenever the link comes up or goes down.
 */
package com.zennonor.fm.systemresources.midi.bluetooth.legacy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.zennonor.fm.core.Native;
import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.MidiTools;
import com.zennonor.fm.systemresources.midi.bluetooth.BTLEScanner;

import java.util.List;
import java.util.UUID;

public class BluetoothLegacyMidiDevice extends GenericMidiDevice {
    private final Activity activity;
    private BluetoothGatt bluetoothGatt;
    /**
     * Timestamp of the last accepted packet; a packet whose two leading bytes give the same value
     * is dropped as a repeat.
     */
    private int prevTimestamp = -1;

    private class BluetoothCallBack extends BluetoothGattCallback {
        /**
         * Only the connected and disconnected states act; intermediate states are ignored, and a
         * connected state leads on to onServicesDiscovered.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
            // A lost link or a failed attempt releases the GATT client and is reported.
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                notifyConnection(false);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            // On a failed discovery the link stays open and no connection state is reported.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            for (BluetoothGattService service: gatt.getServices()) {
            }
            // The service is looked up by BTLEScanner.midiUUID, while the characteristic inside it
            // is chosen by serviceUUID below.
            BluetoothGattService midiService  = gatt.getService(BTLEScanner.midiUUID);
            for (BluetoothGattCharacteristic characteristic : midiService.getCharacteristics()) {
                List<BluetoothGattDescriptor> lst = characteristic.getDescriptors();

            }
            // Connection is reported as soon as the read is requested, before notifications are
            // enabled in onCharacteristicRead.
            gatt.readCharacteristic(midiService.getCharacteristic(serviceUUID));
            notifyConnection(true);
        }

        /**
         * Runs whatever the read status. setCharacteristicNotification only enables delivery on
         * the phone side; the descriptor write asks the peripheral to start sending.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
            }
            gatt.setCharacteristicNotification(characteristic, true);
            List<BluetoothGattDescriptor> lst = characteristic.getDescriptors();
            // enable notifications through the first descriptor
            BluetoothGattDescriptor descriptor = lst.get(0);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        /**
         * Every notification goes straight to bytesToEvent.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            bytesToEvent(value);
        }
    }

    /**
     * Packet layout: two leading bytes, then messages, each starting with a byte whose bit 7 is
     * set. For example, [h, t, 0x90, 0x3C, 0x64] gives one 3-byte message at offset 2. Packets
     * too short to hold a status byte are ignored.
     */
    private void bytesToEvent(byte[] values) {
        if (values.length < 3) return;
        // Both bytes are signed Java bytes, so the result can be negative; it serves only as a key
        // compared with prevTimestamp.
        int timestamp = values[0] << 8;
        timestamp += values[1];
        if (timestamp == prevTimestamp) return;
        prevTimestamp = timestamp;
        int bytesIndex = 2;
        while (bytesIndex < values.length) {
            int endOfPacket = bytesIndex + 1;
            // A message must open with a status byte; the first byte without bit 7 set drops the
            // rest of the packet.
            if ((values[bytesIndex] & 128) != 128) return;
            // Extends the message over data bytes until the next byte with bit 7 set or the end.
            // In the example above, endOfPacket moves 3, 4, 5 and stops at the array length,
            // giving 3 bytes.
            while ( (endOfPacket < values.length) && ((values[endOfPacket] & 128) == 0) ) {
                endOfPacket++;
            }
            if (MidiTools.isTraced())
                MidiTools.writeStrings("BluetoothLegacyMidiDevice received on chan " + interface_rank
                        + ", nb: " + (endOfPacket - bytesIndex) + " bytes, offset: " + bytesIndex + ", bytes: "
                        + MidiTools.bytesToHex(java.util.Arrays.copyOfRange(values, bytesIndex, endOfPacket), endOfPacket - bytesIndex));
            // The whole array is passed with an offset and length rather than a copy of the
            // message.
            Native.dx_transmit_raw_midi(interface_rank, values, bytesIndex, endOfPacket - bytesIndex);
            // The byte at endOfPacket has bit 7 set and is taken as a timestamp byte, so the next
            // message starts one past it. In [h, t, 0x90, 0x3C, 0x64, t, 0x80, 0x3C, 0x00], the
            // first message ends at 5 and the second starts at 6.
            if (endOfPacket< values.length) {
                bytesIndex = endOfPacket + 1;
                // a following message must carry the same timestamp byte
                if (values[endOfPacket] != values[1]) return;
            } else bytesIndex = endOfPacket;
        }
    }


    /**
     * bluetoothGatt stays null until connect is called.
     */
    public BluetoothLegacyMidiDevice(Activity activity, String id, String name) {
        super(id, name, false);
        this.activity = activity;
        bluetoothGatt = null;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected boolean connect(Object deviceToConnect) {
        // The caller must pass a BluetoothDevice, or the cast throws.
        BluetoothDevice dev = (BluetoothDevice)deviceToConnect;
        if (MidiTools.isTraced()) MidiTools.writeStrings("BluetoothLegacyMidiDevice: connecting device " + dev);
        // With autoConnect false this is a direct connection attempt. Returning true means only
        // that it was started; the outcome arrives through the callbacks.
        bluetoothGatt = dev.connectGatt(activity, false, new BluetoothCallBack());
        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void disconnect() {
        // Each step has its own try, so a null or already closed GATT client does not stop the
        // later steps, and notifyConnection(false) is always reached.
        try {
            bluetoothGatt.disconnect();
        }catch(Exception e) { e.printStackTrace(); }
        try {
            bluetoothGatt.close();
        }catch(Exception e) { e.printStackTrace(); }
        notifyConnection(false);

    }

    /**
     * Used as the characteristic UUID inside the MIDI service.
     */
    private static final java.util.UUID serviceUUID = java.util.UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");

    /**
     * Builds an id of the form "BT::address:…/name:…/alias:…/type:…/class:…/bound:…", with the
     * alias only on API 30 and later. If a SecurityException is thrown, it falls back to the
     * address part alone.
     */
    public static String makeId(BluetoothDevice dev) {
        String devId;
        try {
            String id = "BT::address:" + dev.getAddress() + "/name:" + dev.getName() + "/";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                id += "alias:" + dev.getAlias() + "/";
            id += "type:" + dev.getType() + "/";
            id += "class:" + dev.getBluetoothClass() + "/";
            id += "bound:" + dev.getBondState();
            devId = id;
        } catch (SecurityException e) {
            devId = "BT::address:" + dev.getAddress();
        }
        return devId;
    }

    public static String makeName(BluetoothDevice dev) {
        return dev.getName();
    }

}
