/*
 * Exercises the main screen from start to finish: each test stores the preferences it needs,
 * starts the app through Host, acts by touch or by widget calls, and checks both the views and the
 * engine through Native and the EngineState stub. Effects that go through the handler show up only
 * after Host.poll, which runs what the service's poll would run. Note releases are given real time
 * with Thread.sleep before the channel map is checked. writeBank puts a bank file in storage for
 * the bank tests, and restarts read settings back from stored preferences, with freshProcess
 * clearing the static caches first.
 */
package com.zennonor.fm;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zennonor.fm.core.DxSlider;
import com.zennonor.fm.core.Lit;
import com.zennonor.fm.core.DxWidget;
import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.Native;

import org.junit.Test;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import stubs.EngineState;
import stubs.ShadowAudioOutput;

import static org.junit.Assert.*;

/**
 * The main screen from the app's start: building it, playing the keyboard, choosing banks and
 * patches, the performance controls, two synths and the live display.
 */
public class MainScreenTest extends AppTest {

	@Test
	public void startBuildsTheScreenLoadsTheEngineAndRestoresTheSettings() {
		Host.savedPreferences().putInt("openab3", 0).putInt("boost", 1).commit();
		// Operator 3 is switched on beforehand, so the check below shows that start replaced it
		// with the stored switches.
		Native.dx_op_enable(0, 3, true);
		host = Host.start();
		ZennonorFMActivity a = host.activity;
		ViewGroup root = (ViewGroup) a.findViewById(R.id.LL);
		// The play strip comes first in the root layout and the keyboard second.
		assertSame(a.play_1, root.getChildAt(0));
		assertSame(a.dxkbd1, root.getChildAt(1));
		assertEquals(View.VISIBLE, a.play_1.getVisibility());
		assertEquals(View.VISIBLE, a.dxkbd1.getVisibility());
		assertEquals(1, Native.dx_get_nb_dx());
		// the audio service configures the engine for the device's output
		assertEquals(ShadowAudioOutput.SAMPLE_RATE, EngineState.get(0, "rate"));
		assertEquals(ShadowAudioOutput.FRAMES_PER_BUFFER, EngineState.get(0, "frames"));
		// only restore_prefs, on the service connection, pushes the operator switches
		assertEquals(0, Native.dx_ops_enabled(0) & (1 << 3));
		assertEquals("TAG 1", a.sysex.getBank());
	}

	@Test
	public void aKeyTouchPlaysWithTheKeyboardVelocityAndLightsFromTheEngine() throws Exception {
		Host.savedPreferences().putInt("dyn_av", 120).putInt("dyn_range", 0).commit();
		host = Host.start();
		View kbd = host.activity.keyboard1;
		// The touch is 5 pixels above the keyboard's bottom edge, inside a key.
		host.touch(kbd, MotionEvent.ACTION_DOWN, 40, kbd.getHeight() - 5);
		Host.poll();
		List<Integer> lit = Lit.keys(host.activity.keyboard1);
		assertEquals(1, lit.size());
		// Lit entries hold the note times 4 plus a level, which division and remainder take apart.
		int note = lit.get(0) / 4;
		// With a range of 0 the stored velocity of 120 is used, so the level shown is 120 >> 5 =
		// 3.
		assertEquals(120 >> 5, lit.get(0) % 4);
		// Exactly one voice is busy in the engine's channel map.
		assertEquals(1, Integer.bitCount(Native.dx_get_chanmap(0)));
		// sliding up on the key gives aftertouch, until the finger leaves
		host.touch(kbd, MotionEvent.ACTION_MOVE, 40, kbd.getHeight() - 80);
		assertTrue(EngineState.get(0, "at") > 0);
		host.touch(kbd, MotionEvent.ACTION_UP, 40, kbd.getHeight() - 80);
		assertEquals(0, EngineState.get(0, "at"));
		Host.poll();
		assertTrue(Lit.keys(host.activity.keyboard1).isEmpty());
		// The release needs real time before its voice leaves the channel map.
		Thread.sleep(400);
		assertEquals(0, Native.dx_get_chanmap(0));
		assertTrue(note >= 36 && note <= 96);
	}

	@Test
	public void thePitchBendAndWheelSlidersReachTheEngine() throws Exception {
		host = Host.start();
		ViewGroup frame = (ViewGroup) host.activity.dxkbd1.getChildAt(0);
		View pb = frame.getChildAt(0), mw = frame.getChildAt(1);
		int h = pb.getHeight();
		// Put down at the middle of the bend slider, then moved to 2 pixels from its top.
		host.touch(pb, MotionEvent.ACTION_DOWN, 10, h / 2);
		host.touch(pb, MotionEvent.ACTION_MOVE, 10, 2);
		// The top gives 16383, the 14-bit maximum; on release the bend returns to the centre,
		// 8192.
		assertEquals(16383, EngineState.get(0, "pb"));
		host.touch(pb, MotionEvent.ACTION_UP, 10, 2);
		assertEquals(8192, EngineState.get(0, "pb"));
		// The wheel starts near the bottom and stops at the middle, where it stays after release,
		// so its value falls between the bounds checked.
		host.touch(mw, MotionEvent.ACTION_DOWN, 10, h - 2);
		host.touch(mw, MotionEvent.ACTION_MOVE, 10, h / 2);
		host.touch(mw, MotionEvent.ACTION_UP, 10, h / 2);
		int wheel = EngineState.get(0, "mw");
		assertTrue("wheel " + wheel, wheel > 20 && wheel < 110);
		// a tap on a slider, without moving, keeps its value
		host.activity.vol1.setValNotify(50);
		// Redrawn after the value is set, before the slider is tapped.
		host.draw();
		host.tap(host.activity.vol1, 10, h / 3);
		assertEquals(50, EngineState.get(0, "vol"));
	}

	@Test
	public void aSlideAcrossANumberScrollsTheStripAndLeavesTheNumber() {
		host = Host.start();
		DxWidget porta = w(R.id.porta_time_sb_1);
		int before = porta.getVal();
		View number = porta.getChildAt(0);
		host.touch(number, MotionEvent.ACTION_DOWN, 10, 5);
		// Moving 60 pixels left, from 10 to -50, drags the strip rather than the number.
		host.touch(number, MotionEvent.ACTION_MOVE, -50, 5);
		host.touch(number, MotionEvent.ACTION_UP, -50, 5);
		// A positive getScrollX shows the strip moved.
		assertTrue(host.activity.play_1.getScrollX() > 0);
		assertEquals(before, porta.getVal());
		// a tap on it still steps it
		host.tap(number, 10, 5);
		assertEquals(before + 1, porta.getVal());
	}

	/** A bank of 32 voices named NAME-01.., in the public bulk-dump format. */
	static void writeBank(String file, String name) throws Exception {
		// 4104 bytes: a 6-byte header, 32 voices of 128 bytes, then a checksum and an end byte.
		byte[] d = new byte[4104];
		byte[] head = {(byte) 0xF0, 0x43, 0, 9, 0x20, 0};
		System.arraycopy(head, 0, d, 0, 6);
		int sum = 0;
		for (int k = 0; k < 32; k++) {
			// Names are padded with spaces to 10 characters; for k = 4 this gives MINE-5, which
			// the bank test reads back.
			byte[] n = String.format("%-10s", name + "-" + (k + 1)).getBytes();
			for (int i = 0; i < 10; i++) d[6 + 128 * k + 118 + i] = n[i];
			// Byte 110 of each voice gets k, which the engine reports as patch index 134, so
			// loading slot 4 gives 4.
			d[6 + 128 * k + 110] = (byte) (k % 32);
		}
		// The checksum covers the 4096 voice bytes: the negated sum in seven bits, so data plus
		// checksum is 0 modulo 128.
		for (int i = 6; i < 4102; i++) sum += d[i];
		d[4102] = (byte) (-sum & 0x7F);
		d[4103] = (byte) 0xF7;
		// Written straight into the storage directory the app lists bank files from.
		try (FileOutputStream out = new FileOutputStream(MyExtStorage.getStorage() + "/" + file)) {
			out.write(d);
		}
	}

	@Test
	public void theBankChoiceSwitchesListsAndThePatchChoiceLoadsTheVoice() throws Exception {
		host = Host.start();
		writeBank("mybank.syx", "MINE");
		// Restarted, so the bank written after the first start is in the list when the list is
		// built.
		host.stop();
		host = Host.start();
		ZennonorFMActivity a = host.activity;
		// Each step of the bank selector moves to the next bank: INT 1 first, then the file
		// written above.
		a.sysex.sysex.inc();
		Host.idle();
		assertEquals("INT 1", a.sysex.getBank());
		assertEquals(1, EngineState.get(0, "bank_kind"));
		a.sysex.sysex.inc();
		Host.idle();
		assertEquals("mybank", a.sysex.getBank());
		assertEquals(2, EngineState.get(0, "bank_kind"));
		a.sysex.patch.patch.setSelection(4);
		Host.idle();
		assertEquals("MINE-5", a.sysex.patch.getPatch().trim());
		assertEquals(4, a.sysex.getSlot());
		assertEquals("MINE-5", Native.dx_get_voice_name(0));
		assertEquals(4, Native.dx_patch_get_idx(0, 134));
	}

	@Test
	public void eachPerformanceControlReachesTheEngineAndComesBackAfterARestart() throws Exception {
		host = Host.start();
		Object[][] controls = {
				{R.id.porta_time_sb_1, "porta_time"}, {R.id.glissando_1, "glissando"},
				{R.id.pitch_bend_sb_1, "pb_range"}, {R.id.pitch_bend_step_1, "pb_step"},
				{R.id.modulation_wheel_sb_1, "mw_range"}, {R.id.modulation_wheel_amp_1, "mw_ampli"},
				{R.id.after_touch_sb_1, "at_range"}, {R.id.after_touch_amp_1, "at_ampli"},
				{R.id.fx_1, "fx"}, {R.id.fxd_1, "fx_depth"}, {R.id.fxw_1, "fx_wet"}, {R.id.fxs_1, "fx_switch"},
				{R.id.mix_bal_up_1, "mix_bal"}, {R.id.mix_trans_up_1, "mix_trans"},
				{R.id.tamper_1, "tamper"}, {R.id.tamper_filter_1, "tamper_filter"},
				{R.id.tamper_attack_1, "tamper_attack"}, {R.id.tamper_release_1, "tamper_release"},
				{R.id.unison_1, "unison"}, {R.id.unitype_1, "unison_type"}, {R.id.unitune_1, "unison_detune"}};
		// The value shown after the steps is what gets compared, not a fixed number, so limits at
		// either end don't matter.
		int[] shown = new int[controls.length];
		for (int i = 0; i < controls.length; i++) {
			DxWidget w = (DxWidget) host.activity.findViewById((Integer) controls[i][0]);
			w.dec();
			w.inc();
			w.inc();
			shown[i] = w.getVal();
			assertEquals(controls[i][1] + " reaches the engine", shown[i], EngineState.get(0, (String) controls[i][1]));
		}
		DxSlider vol = host.activity.vol1, poly = (DxSlider) host.activity.findViewById(R.id.slidpoly_1);
		vol.setValNotify(70);
		poly.setValNotify(5);
		// The volume slider's value reaches the engine through dx_get_attns.
		assertEquals(70, Native.dx_get_attns(0));
		assertEquals(5, Native.dx_get_poly(0));
		host.stop();
		// a fresh engine on the next start
		Native.dx_env_porta_time(0, 0);
		Native.dx_env_porta_glissando(0, false);
		Native.dx_env_pb_range(0, 0);
		Native.dx_env_pb_step(0, 0);
		Native.dx_env_mw_range(0, 0);
		Native.dx_env_mw_ampli(0, false);
		Native.dx_env_at_range(0, 0);
		Native.dx_env_at_ampli(0, false);
		Native.dx_set_fx(0, 0);
		Native.dx_set_fx_depth(0, 0);
		Native.dx_set_fx_wet(0, 0);
		Native.dx_set_fx_switch(0, 0);
		Native.dx_set_mix_bal(0, 0);
		Native.dx_set_mix_trans(0, 0);
		Native.dx_set_tamper(0, false);
		Native.dx_set_tamper_filter(0, 0);
		Native.dx_set_tamper_attack(0, 0);
		Native.dx_set_tamper_release(0, 0);
		Native.dx_set_unison_switch(0, false);
		Native.dx_set_unison_type(0, 0);
		Native.dx_set_unison_detune(0, 0);
		Native.dx_set_vol(0, 99);
		Native.dx_set_poly(0, 16);
		// Clears the static caches, so the values must come from the stored preferences and not
		// from memory.
		Host.freshProcess();
		host = Host.start();
		for (int i = 0; i < controls.length; i++) {
			DxWidget w = (DxWidget) host.activity.findViewById((Integer) controls[i][0]);
			assertEquals(controls[i][1] + " shown again", shown[i], w.getVal());
			assertEquals(controls[i][1] + " in the engine again", shown[i], EngineState.get(0, (String) controls[i][1]));
		}
		assertEquals(70, host.activity.vol1.getVal());
		assertEquals(70, Native.dx_get_attns(0));
		assertEquals(5, Native.dx_get_poly(0));
	}

	@Test
	public void twoSynthsGetASecondStripAndKeyboardThatPlaySynthTwo() throws Exception {
		// Stored before start, so the screen is built for two synths.
		Host.savedPreferences().putInt("synth", 1).commit();
		host = Host.start();
		ZennonorFMActivity a = host.activity;
		assertNotNull(a.play_2);
		assertNotNull(a.dxkbd2);
		assertEquals(2, Native.dx_get_nb_dx());
		assertEquals(View.VISIBLE, a.findViewById(R.id.title_arp_2).getVisibility());
		assertEquals(View.VISIBLE, a.dxkbd2.getVisibility());
		View kbd = a.keyboard2;
		host.touch(kbd, MotionEvent.ACTION_DOWN, 40, kbd.getHeight() - 5);
		Host.poll();
		// The second keyboard's note reaches engine 1 only, and only its own keys light.
		assertEquals(1, Integer.bitCount(Native.dx_get_chanmap(1)));
		assertEquals(1, Lit.keys(a.keyboard2).size());
		assertTrue(Lit.keys(a.keyboard1).isEmpty());
		host.touch(kbd, MotionEvent.ACTION_UP, 40, kbd.getHeight() - 5);
	}

	@Test
	public void pairedSynthsHaveNoSecondKeyboardArpeggiatorOrDynamics() {
		Host.savedPreferences().putInt("synth", 2).commit();
		host = Host.start();
		ZennonorFMActivity a = host.activity;
		assertNotNull(a.play_2);
		assertNull(a.dxkbd2);
		assertEquals(View.GONE, a.findViewById(R.id.title_arp_2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.dynamics_2).getVisibility());
		// The engine is set to single mode for this layout.
		assertEquals(1, EngineState.get(0, "single_mode"));
	}

	@Test
	public void theMetersVoiceMapAndVolumeFollowTheEngine() throws Exception {
		host = Host.start();
		// Notes go straight into the engine, without the keyboard view.
		Native.dx_key_on(0, 60, 120);
		Native.dx_key_on(0, 64, 120);
		Host.poll();
		Object vu = host.activity.findViewById(R.id.vu_1), map = host.activity.findViewById(R.id.vupoly_1);
		// levels and val are private fields, read by reflection.
		Field levels = vu.getClass().getDeclaredField("levels");
		levels.setAccessible(true);
		byte[] lr = (byte[]) levels.get(vu);
		assertTrue(Arrays.toString(lr), lr[0] > 0 && lr[1] > 0);
		Field val = map.getClass().getDeclaredField("val");
		val.setAccessible(true);
		assertEquals(Native.dx_get_chanmap(0), val.getInt(map));
		assertEquals(2, Integer.bitCount(val.getInt(map)));
		// Control change 7 at 64 on the first channel sets the volume; the screen scales it as 64
		// * 99 / 127 = 49.
		Native.dx_transmit_raw_midi(0, new byte[]{(byte) 0xB0, 7, 64}, 0, 3);
		Host.poll();
		assertEquals(64 * 99 / 127, host.activity.vol1.getVal());
		Native.dx_key_off(0, 60);
		Native.dx_key_off(0, 64);
		// The release needs real time before the voices are freed and the meters fall.
		Thread.sleep(400);
		Host.poll();
		assertEquals(0, val.getInt(map));
		assertEquals(0, ((byte[]) levels.get(vu))[0]);
	}
}
