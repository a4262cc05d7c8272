/*
 * Opens the Setup and Help screens from the main screen's menu and follows Android's sequence: the
 * main activity is paused and stopped, the started intent is built into a second activity, and
 * then the main activity restarts. The Setup test flips every choice and checks that each one acts
 * on the engine, MIDI tracing, window flags and theme while Setup is open. Once back on the main
 * screen, it checks the rebuilt views and the stored preferences. MidiService's private usb field
 * is read by reflection to see which USB MIDI interface is active.
 */
package com.zennonor.fm;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonor.fm.core.DxFont;
import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.Native;
import com.zennonor.fm.core.PaintBox;
import com.zennonor.fm.systemresources.midi.GenericMidiDevice;
import com.zennonor.fm.systemresources.midi.MidiService;
import com.zennonor.fm.systemresources.midi.MidiTools;
import com.zennonor.fm.systemresources.midi.usb.legacy.USBLegacyMidiInterface;
import com.zennonor.fm.systemresources.midi.usb.android.USBAndroidMidiInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;

import stubs.EngineState;
import stubs.ShadowAudioOutput;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Setup and Help screens, opened from the running main screen's menu. */
public class SetupHelpTest extends AppTest {

	private static final int MENU_HELP = 1, MENU_SETUP = 2;

	@Before
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Declaring both USB host and MIDI features makes MidiService start on the Android USB
		// MIDI interface, which the first assertion checks.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
		Host.savedPreferences().putInt("has_played_demo", 1).commit();
		host = Host.start();
	}

	private Intent opened(int item) {
		host.choose(item);
		// Returns the intent the menu item sent, so the test can build that activity itself.
		return shadowOf(host.activity).getNextStartedActivity();
	}

	private static Object usbInterface() throws Exception {
		// usb is private, so reflection reads it from the running MidiService.
		Field f = MidiService.class.getDeclaredField("usb");
		f.setAccessible(true);
		return f.get(MidiService.get());
	}

	@Test
	public void everySetupChoiceIsStoredAndTakesEffect() throws Exception {
		assertTrue(usbInterface() instanceof USBAndroidMidiInterface);
		int themeColour = PaintBox.themeWidgetLayout.getBackground().getColor();
		// The keyboard connects without any USB hardware and reports its own disconnection. It
		// stays connected through the first Setup visit and is removed before the second.
		GenericMidiDevice keyboard = new GenericMidiDevice("usb-1", "keyboard", true) {
			protected boolean connect(Object caller) { return true; }
			public void disconnect() { notifyConnection(false); }
		};
		MidiService.get().connectDevice(keyboard);

		Intent intent = opened(MENU_SETUP);
		assertEquals(ZennonorFMActivitySetup.class.getName(), intent.getComponent().getClassName());
		// The main activity is paused and stopped before Setup is built, as it would be behind a
		// started activity.
		host.controller.pause().stop();
		ActivityController<ZennonorFMActivitySetup> setup = Robolectric.buildActivity(ZennonorFMActivitySetup.class, intent).setup();
		ZennonorFMActivitySetup s = setup.get();
		// The info rows print ": " before each value. USB host reads yes and BLE no, because of
		// the features declared in start().
		assertEquals(": " + s.getString(R.string.dia_yes), ((TextView) s.findViewById(R.id.device_usb_host)).getText());
		assertEquals(": " + s.getString(R.string.dia_no), ((TextView) s.findViewById(R.id.device_btle)).getText());
		assertEquals(": 35", ((TextView) s.findViewById(R.id.android_api_rel)).getText());
		assertEquals(": " + ShadowAudioOutput.SAMPLE_RATE + " Hz", ((TextView) s.findViewById(R.id.android_audio_sr)).getText());
		assertEquals(": 74", ((TextView) s.findViewById(R.id.code_version)).getText());
		assertEquals(": 2.3.6-release", ((TextView) s.findViewById(R.id.code_name)).getText());
		assertEquals(MyExtStorage.getStorage(), ((TextView) s.findViewById(R.id.storage_files)).getText());
		assertTrue(((TextView) s.findViewById(R.id.storage_waves)).getText().toString().endsWith("/Music/com.zennonor.fm"));
		// a closed controller list is three characters wide, the theme list eight
		for (int[] list : new int[][]{{R.id.cc_wheel, 3}, {R.id.theme, 8}}) {
			Spinner spinner = s.findViewById(list[0]);
			// measure(0, 0) passes UNSPECIFIED specs, so the closed list takes its natural width.
			// That width is the font width of 3 or 8 characters plus the row's left and right
			// padding.
			View shown = spinner.getAdapter().getView(spinner.getSelectedItemPosition(), null, spinner);
			shown.measure(0, 0);
			assertEquals(DxFont.getW(list[1]) + shown.getPaddingLeft() + shown.getPaddingRight(), shown.getMeasuredWidth());
		}

		// Each click flips a checkbox from its state at the start of the test.
		for (int id : new int[]{R.id.synth2, R.id.larger_screen, R.id.expert, R.id.flexlayout, R.id.mark1, R.id.boost,
				R.id.aaudio, R.id.sus_pol, R.id.midi_split_enable, R.id.midi_screen_saver, R.id.midi_split_trace})
			s.findViewById(id).performClick();
		((Spinner) s.findViewById(R.id.theme)).setSelection(1);
		((Spinner) s.findViewById(R.id.midi_split_break)).setSelection(10);
		((Spinner) s.findViewById(R.id.midi_type_selector)).setSelection(0);
		int[] cc = {R.id.cc_wheel, R.id.cc_volume, R.id.cc_balance, R.id.cc_portatime, R.id.cc_brightness, R.id.cc_attacks,
				R.id.cc_releases, R.id.cc_arpspeed};
		// Each controller list gets its own position, 20 to 27, so a value landing on the wrong
		// key shows up.
		for (int k = 0; k < cc.length; k++) ((Spinner) s.findViewById(cc[k])).setSelection(20 + k);
		Host.idle();
		assertEquals(View.VISIBLE, s.findViewById(R.id.layout_midi_split_break).getVisibility());

		// effects while in Setup
		assertEquals(1, EngineState.get(0, "mark1"));
		assertEquals(0, EngineState.get(0, "compressor"));
		assertEquals(1, EngineState.get(0, "rev_sus"));
		assertEquals(1, EngineState.get(0, "split"));
		// Split break position 10 reaches the engine as 10 + 33, so the engine value is offset by
		// 33 from the list position.
		assertEquals(10 + 33, EngineState.get(0, "split_break"));
		// The engine keys differ from the widget ids in two places: brightness is cc_filter and
		// arpspeed is cc_arpbpm.
		String[] ccNames = {"cc_wheel", "cc_volume", "cc_balance", "cc_portatime", "cc_filter", "cc_attacks", "cc_releases", "cc_arpbpm"};
		for (int k = 0; k < cc.length; k++) assertEquals(ccNames[k], 20 + k, EngineState.get(0, ccNames[k]));
		assertTrue(MidiTools.isTraced());
		assertTrue(new File(MyExtStorage.getStorage(), "miditrace.bin").length() > 0);
		// The keep-screen-on flag is checked on the main activity's window while Setup is open.
		assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertNotEquals(themeColour, PaintBox.themeWidgetLayout.getBackground().getColor());

		// back to the main screen
		setup.pause().stop().destroy();
		// Restarting and resuming the main activity applies what Setup changed: a second synth,
		// the expert edit strips, three strips, AAudio instead of OpenSL ES and the legacy USB
		// interface.
		host.controller.restart().resume();
		Host.idle();
		ZennonorFMActivity a = host.activity;
		assertNotNull(a.play_2);
		assertNotNull(a.dxkbd2);
		assertEquals(2, Native.dx_get_nb_dx());
		assertNotNull(a.editglob_1);
		assertNotNull(a.editoper_1);
		assertEquals(3, ZennonorFMActivity.read_screen_max_strip());
		assertTrue(MyPreferences.getBoolean("flexlayout", false));
		assertEquals(1, MyPreferences.getInt("theme", 0));
		assertTrue(Native.dx_aaudio_running());
		assertFalse(Native.dx_opensles_running());
		assertTrue(usbInterface() instanceof USBLegacyMidiInterface);
		// The saved preference keys use CC_ and the widget names, unlike the engine keys above.
		for (int k = 0; k < cc.length; k++) assertEquals(20 + k, MyPreferences.getInt(new String[]{"CC_wheel", "CC_volume",
				"CC_balance", "CC_portatime", "CC_brightness", "CC_attacks", "CC_releases", "CC_arpspeed"}[k], -1));

		// expert mode off again: the edit strips go
		MidiService.get().disconnectDevice(keyboard);
		host.controller.pause().stop();
		setup = Robolectric.buildActivity(ZennonorFMActivitySetup.class, opened(MENU_SETUP)).setup();
		// Expert mode must still be on when Setup is reopened, because the choice was stored.
		assertTrue(((CompoundButton) setup.get().findViewById(R.id.expert)).isChecked());
		setup.get().findViewById(R.id.expert).performClick();
		setup.get().findViewById(R.id.midi_split_trace).performClick();
		// Turning MIDI tracing off takes effect at once, while Setup is still open.
		assertFalse(MidiTools.isTraced());
		setup.pause().stop().destroy();
		host.controller.restart().resume();
		Host.idle();
		// Without expert mode the main screen drops its edit strips.
		assertNull(host.activity.editglob_1);
	}

	@Test
	public void theHelpItemOpensTheHelpScreen() {
		Intent intent = opened(MENU_HELP);
		assertEquals(ZennonorFMActivityHelp.class.getName(), intent.getComponent().getClassName());
		ZennonorFMActivityHelp help = Robolectric.buildActivity(ZennonorFMActivityHelp.class, intent).setup().get();
		assertNotNull(help.findViewById(R.id.help));
		// The first TextView in the help layout must contain the url string.
		assertTrue(Host.find(help.findViewById(R.id.help), TextView.class).get(0).getText().toString()
				.contains(help.getString(R.string.url)));
	}
}
