/*
 * A shared queue carries transfers from send to IN bulk reads. A read copies at most length bytes
 * and drops the rest. It returns -1 on interrupt, or when nothing arrives within timeout
 * milliseconds.
 */
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the host (Robolectric lacks it): what a USB MIDI keyboard sends. Robolectric's
 * connection treats every bulk transfer as outgoing; here a transfer on an IN endpoint hands over
 * the next USB transfer a run sends (send), or times out as the device would when nothing comes.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbMidiConnection extends ShadowUsbDeviceConnection {

	private static final BlockingQueue<byte[]> transfers = new LinkedBlockingQueue<>();

	/** One USB transfer from the keyboard: USB-MIDI packets of four bytes. */
	public static void send(int... transfer) {
		byte[] t = new byte[transfer.length];
		for (int i = 0; i < t.length; i++) t[i] = (byte) transfer[i];
		transfers.add(t);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
		try {
			byte[] t = transfers.poll(timeout, TimeUnit.MILLISECONDS);
			if (t == null) return -1;
			int n = Math.min(length, t.length);
			System.arraycopy(t, 0, buffer, offset, n);
			return n;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Resetter
	public static void reset() {
		transfers.clear();
	}
}
