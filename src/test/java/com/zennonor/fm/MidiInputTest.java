/*
 * Plays the synth from stub MIDI devices: USB keyboards through the legacy connection stub or the
 * MIDI manager stub, and Bluetooth LE peripherals reached by the menu scan. Each test switches on
 * the package features it needs, may plug devices in before Host.start, then sends bytes and waits
 * for the keyboard keys to light. Bytes read on another thread arrive late, so until polls the
 * handler every 10 ms. Device counts come from MidiService's device array, where empty places are
 * null.
 */
package com.zennonor.fm;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.media.midi.MidiDeviceInfo;
import android.view.WindowManager;

import com.zennonor.fm.core.Lit;
import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.Native;
import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.MidiService;
import com.zennonor.fm.systemresources.midi.MidiTools;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.BleMidiPeripheral;
import stubs.EngineState;
import stubs.ShadowMidiManager;
import stubs.ShadowUsbHost;
import stubs.ShadowUsbMidiConnection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Playing the synth from USB and Bluetooth LE MIDI devices, with MidiService started by the main screen. */
public class MidiInputTest extends AppTest {

	/**
	 * Menu item id of the Bluetooth scan in the activity's options menu.
	 */
	private static final int MENU_BTLE_SCAN = 7;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void fresh() throws Exception {
		Host.savedPreferences().putInt("has_played_demo", 1).commit();
	}

	private void feature(String... features) {
		for (String f : features) shadowOf(app.getPackageManager()).setSystemFeature(f, true);
	}

	/** Waits for what another thread (a USB reader) brings, polling the screen as the audio service does. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// At most 200 tries of 10 ms, about two seconds, after which the condition must hold.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			Host.poll();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int connected() {
		int n = 0;
		// Null entries are free places, so only filled ones count.
		for (GenericMidiDevice d : MidiService.get().getGenericMidiDevices()) if (d != null) n++;
		return n;
	}

	private boolean lit(int note) {
		// Lit entries are the note times 4 plus a level, so dividing by 4 gives the note.
		return Lit.keys(host.activity.keyboard1).stream().anyMatch(k -> k / 4 == note);
	}

	@Test
	public void aUsbKeyboardOnTheLegacyBackendPlaysAndMovesTheControls() throws Exception {
		feature(PackageManager.FEATURE_USB_HOST);
		// Plugged in before start, so the device is there when MidiService starts.
		UsbDevice first = ShadowUsbHost.plugKeyboard("Keys", false);
		host = Host.start();
		assertEquals(1, connected());
		assertTrue(app.getSystemService(android.hardware.usb.UsbManager.class).hasPermission(first));
		// The first keyboard sits at index 1 of the array, and its channel is 1.
		int rank = MidiService.get().getGenericMidiDevices()[1].getChannel();
		assertEquals(1, rank);
		// note on, then the volume and portamento controllers, in one transfer
		ShadowUsbMidiConnection.send(0x09, 0x90, 60, 100, 0x0B, 0xB0, 7, 64, 0x0B, 0xB0, 5, 127);
		until(() -> lit(60));
		// Controller 7 at 64 gives the scaled volume 64 * 99 / 127 = 49, and controller 5 at 127
		// puts portamento time at its top, 99.
		until(() -> host.activity.vol1.getVal() == 64 * 99 / 127);
		assertEquals(99, host.activity.portatime1.getVal());
		ShadowUsbMidiConnection.send(0x08, 0x80, 60, 0);
		until(() -> !lit(60));

		UsbDevice second = ShadowUsbHost.plugKeyboard("Pads", true);
		Host.idle();
		assertEquals(2, connected());
		ShadowUsbHost.unplug(first);
		Host.idle();
		assertEquals(1, connected());
		// After the first keyboard is unplugged, the second stays at index 2 and is named by its
		// device path.
		assertEquals("/dev", MidiService.get().getGenericMidiDevices()[2].getName().substring(0, 4));
		ShadowUsbHost.unplug(second);
		Host.idle();
		assertEquals(0, connected());
	}

	@Test
	public void aUsbKeyboardOnTheAndroidMidiBackendPlays() throws Exception {
		feature(PackageManager.FEATURE_USB_HOST, PackageManager.FEATURE_MIDI);
		Host.savedPreferences().putInt("type_midi_usb", 1).commit();
		MidiDeviceInfo keys = ShadowMidiManager.plug(MidiDeviceInfo.TYPE_USB, "Keys", null);
		host = Host.start();
		assertEquals(1, connected());
		// On this path the stub takes plain MIDI bytes, with no USB packet header.
		ShadowMidiManager.send(keys, new byte[]{(byte) 0x90, 62, 90});
		Host.poll();
		assertTrue(lit(62));
		// Setup's MIDI trace writes what is opened
		MidiTools.setTrace(true);
		MidiDeviceInfo later = ShadowMidiManager.plug(MidiDeviceInfo.TYPE_USB, "Later", null);
		Host.idle();
		MidiTools.setTrace(false);
		assertEquals(2, connected());
		// One send carries a note off for 62 and a note on for 64.
		ShadowMidiManager.send(later, new byte[]{(byte) 0x80, 62, 0, (byte) 0x90, 64, 90});
		Host.poll();
		assertFalse(lit(62));
		assertTrue(lit(64));
		ShadowMidiManager.unplug(later);
		Host.idle();
		assertEquals(1, connected());
	}

	/** Bluetooth on, the scan chosen from the menu and the Bluetooth permissions granted when asked. */
	private BleMidiPeripheral scan(String address) {
		feature(PackageManager.FEATURE_BLUETOOTH_LE);
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setState(BluetoothAdapter.STATE_ON);
		host = Host.start();
		BleMidiPeripheral peripheral = new BleMidiPeripheral(address);
		// The scan item must be visible once the feature and the adapter are on.
		assertTrue(host.menu(MENU_BTLE_SCAN).isVisible());
		host.choose(MENU_BTLE_SCAN);
		assertEquals(ZennonorFMActivity.PERMISSIONS_FOR_BLUETOOTH, shadowOf(host.activity).getLastRequestedPermission().requestCode);
		String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
		// Both permissions are asked in one request, scan first and connect second.
		assertEquals(java.util.List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), java.util.List.of(asked));
		shadowOf(app).grantPermissions(asked);
		// Grants the permissions, then delivers the result as the system would after the user
		// accepts.
		host.activity.onRequestPermissionsResult(ZennonorFMActivity.PERMISSIONS_FOR_BLUETOOTH, asked,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		Host.idle();
		return peripheral;
	}

	/** The app's GATT connection completes, and a note the device notifies lights its key. */
	private void playsOverGatt(BleMidiPeripheral peripheral, int note) {
		assertTrue(peripheral.connected());
		Host.idle();
		assertEquals(1, connected());
		// A BLE MIDI packet: header byte 0x80, timestamp byte 0x81, then the note on.
		peripheral.send(0x80, 0x81, 0x90, note, 100);
		Host.poll();
		assertTrue(lit(note));
	}

	@Test
	public void aBluetoothDeviceFoundByTheScanPlaysOverGattUntilItsLinkDrops() throws Exception {
		BleMidiPeripheral peripheral = scan("12:34:56:78:9A:BC");
		playsOverGatt(peripheral, 65);
		// one two-byte message: program change 5
		peripheral.send(0x80, 0x82, 0xC0, 5);
		Host.poll();
		// Program 5 selects slot 5 both in the engine and on screen.
		assertEquals(5, EngineState.get(0, "slot"));
		assertEquals(5, host.activity.sysex.getSlot());
		// the link times out: the GATT callback tells it first, then the system's broadcast
		peripheral.disconnected(0x08);
		Host.idle();
		// The count already drops at the callback, and the later broadcast must leave it at 0.
		assertEquals(0, connected());
		peripheral.drop();
		Host.idle();
		assertEquals(0, connected());
	}

	@Test
	public void aLostLinkIsSeenAlsoWhenBluetoothWasOffAtTheStart() throws Exception {
		feature(PackageManager.FEATURE_BLUETOOTH_LE);
		// Permissions granted up front, so the scan asks for none.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		// Off at start, and switched on only after the activity is up.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		host = Host.start();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		BleMidiPeripheral peripheral = new BleMidiPeripheral("12:34:56:78:9A:BD");
		host.choose(MENU_BTLE_SCAN);
		playsOverGatt(peripheral, 66);
		peripheral.drop();
		Host.idle();
		assertEquals(0, connected());
	}

	@Test
	public void aBluetoothDeviceOnTheAndroidMidiBackendPlaysThroughItsPort() throws Exception {
		feature(PackageManager.FEATURE_MIDI);
		Host.savedPreferences().putInt("type_midi_usb", 1).commit();
		BleMidiPeripheral peripheral = scan("AB:CD:EF:01:23:45");
		assertEquals(1, connected());
		// The peripheral's device is looked up in the MIDI manager stub, and plain MIDI bytes go
		// to its port.
		ShadowMidiManager.send(ShadowMidiManager.of(peripheral.device), new byte[]{(byte) 0x90, 67, 100});
		Host.poll();
		assertTrue(lit(67));
		ShadowMidiManager.unplug(ShadowMidiManager.of(peripheral.device));
		Host.idle();
		assertEquals(0, connected());
	}

	@Test
	public void theScreenStaysOnWhileADeviceIsConnectedAndTheTraceRecordsTheEvents() throws Exception {
		feature(PackageManager.FEATURE_USB_HOST);
		Host.savedPreferences().putInt("midi_screen_saver", 1).commit();
		host = Host.start();
		// The main activity is paused and stopped while the setup screen is open, then restarted
		// once the trace is on.
		host.controller.pause().stop();
		ZennonorFMActivitySetup setup = Robolectric.buildActivity(ZennonorFMActivitySetup.class).setup().get();
		// Switches the trace on; the same click at the end of the test is made again.
		setup.findViewById(R.id.midi_split_trace).performClick();
		host.controller.restart().resume();
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// No device is connected yet, so the keep-screen-on flag is clear.
		assertEquals(0, host.activity.getWindow().getAttributes().flags & keepOn);
		UsbDevice keys = ShadowUsbHost.plugKeyboard("Keys", true);
		Host.idle();
		assertEquals(1, connected());
		assertNotEquals(0, host.activity.getWindow().getAttributes().flags & keepOn);
		ShadowUsbMidiConnection.send(0x09, 0x90, 72, 100);
		until(() -> lit(72));
		String trace = new String(Files.readAllBytes(new File(MyExtStorage.getStorage(), "miditrace.bin").toPath()));
		// Note 72 is 0x48 and velocity 100 is 0x64, so the bytes read 904864, and the check uses
		// their first five digits.
		assertTrue(trace, trace.contains("received on chan 1, nb: 3 bytes, offset: 0, bytes: 90486"));
		ShadowUsbHost.unplug(keys);
		Host.idle();
		// Unplugging the last device clears the flag again.
		assertEquals(0, host.activity.getWindow().getAttributes().flags & keepOn);
		setup.findViewById(R.id.midi_split_trace).performClick();
	}
}
