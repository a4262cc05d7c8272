/*
 * Each plugged keyboard gets a new device path and serial from a static counter and is registered
 * with Robolectric's UsbManager shadow. It reveals its serial only while the app holds permission.
 * requestPermission grants at once and sends the PendingIntent with EXTRA_PERMISSION_GRANTED true,
 * with no prompt, where Android asks the user.
 */
package stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

/**
 * STAND-IN for the host (Robolectric lacks it): Android's USB host side for a USB MIDI keyboard.
 * Robolectric's UsbManager shadow lists devices; this one also answers a permission request as a
 * user saying yes would (the permission granted and the request's broadcast sent), and plugs and
 * unplugs the class-compliant keyboards a run declares, with the system's attach and detach
 * broadcasts. What a keyboard sends is handed over by ShadowUsbMidiConnection.
 */
@Implements(UsbManager.class)
public class ShadowUsbHost extends ShadowUsbManager {

	private static int nextDevice = 1;

	private static UsbManager manager() {
		return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
	}

	/**
	 * A USB MIDI keyboard: one MIDI streaming interface (audio class, subclass 3) with a bulk IN
	 * endpoint of 64 bytes. Plugged means listed; announce also sends the attach broadcast.
	 */
	public static UsbDevice plugKeyboard(String product, boolean announce) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
		midi.setEndpoints(new UsbEndpoint[]{in});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
		config.setInterfaces(new UsbInterface[]{midi});
		String serial = "000" + nextDevice;
		AtomicReference<UsbDevice> self = new AtomicReference<>();
		// As Android does, the serial number is given only once the app holds the permission.
		IUsbSerialReader reader = (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
				new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> {
					if (!method.getName().equals("getSerial")) return null;
					if (!manager().hasPermission(self.get())) throw new SecurityException("no permission for " + product);
					return serial;
				});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + nextDevice++, 0x0582, 0x0001, 0, 0, 0, "Stub",
				product, "1.00", new UsbConfiguration[]{config}, serial, false, false, true, false, false).build(reader);
		self.set(device);
		((ShadowUsbHost) Shadow.extract(manager())).addOrUpdateUsbDevice(device, false);
		if (announce) broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
		return device;
	}

	public static void unplug(UsbDevice device) {
		((ShadowUsbHost) Shadow.extract(manager())).removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
	}

	private static void broadcast(String action, UsbDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		grantPermission(device);
		Application app = RuntimeEnvironment.getApplication();
		try {
			pi.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
