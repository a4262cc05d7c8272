/*
 * Drives Robolectric's Bluetooth shadows as one BLE-MIDI device. The constructor queues a scan
 * result naming the MIDI service, and connected exposes that service on the app's newest GATT and
 * reports it connected. send fires onCharacteristicChanged directly, while disconnected and drop
 * report the two ways a link ends. connected returns false until the app has opened a GATT on the
 * device.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the host (Robolectric lacks it): a Bluetooth LE MIDI device, over Robolectric's
 * Bluetooth shadows. It advertises the BLE-MIDI service to the next scan, offers that service and
 * its data characteristic once the app's GATT connects, sends the notifications a run gives and
 * drops its link as the system reports it.
 */
public final class BleMidiPeripheral {

	public static final UUID SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
	public static final UUID DATA = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	private final BluetoothGattCharacteristic data;

	public BleMidiPeripheral(String address) {
		BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		device = adapter.getRemoteDevice(address);
		data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		data.setValue(new byte[]{(byte) 0x80, (byte) 0x80});
		// advertising data: the complete list of 128-bit services, least significant byte first
		ByteBuffer ad = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		ad.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -40, System.nanoTime()));
	}

	private BluetoothGatt gatt() {
		java.util.List<BluetoothGatt> gatts = ((ShadowBluetoothDevice) org.robolectric.shadow.api.Shadow.extract(device)).getBluetoothGatts();
		return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
	}

	/** The app's GATT connection completes: the device offers the BLE-MIDI service. */
	public boolean connected() {
		BluetoothGatt gatt = gatt();
		if (gatt == null) return false;
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(data);
		((ShadowBluetoothGatt) org.robolectric.shadow.api.Shadow.extract(gatt)).addDiscoverableService(service);
		((ShadowBluetoothDevice) org.robolectric.shadow.api.Shadow.extract(device))
				.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		return true;
	}

	/** One BLE-MIDI packet notified to the app. */
	public void send(int... packet) {
		byte[] p = new byte[packet.length];
		for (int i = 0; i < p.length; i++) p[i] = (byte) packet[i];
		data.setValue(p);
		BluetoothGatt gatt = gatt();
		((ShadowBluetoothGatt) org.robolectric.shadow.api.Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, data);
	}

	/** The GATT link ends: the app's connection callback is told, with the status status. */
	public void disconnected(int status) {
		((ShadowBluetoothDevice) org.robolectric.shadow.api.Shadow.extract(device))
				.simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** The link is lost, as the system announces it. */
	public void drop() {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}
}
