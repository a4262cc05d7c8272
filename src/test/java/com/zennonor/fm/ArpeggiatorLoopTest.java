package com.zennonor.fm;

import android.app.AlertDialog;

import com.zennonor.fm.core.DxSpinner;
import com.zennonor.fm.core.Lit;
import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.Native;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.EngineState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The arpeggiator and the loop recorder of the play strip. */
public class ArpeggiatorLoopTest extends AppTest {

	/** The notes the engine starts on side for ms milliseconds. */
	static List<Integer> played(int side, long ms) throws InterruptedException {
		List<Integer> notes = new ArrayList<>();
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5))
			for (int ev; (ev = Native.dx_get_events(side)) != 0; )
				if (ev >> 16 == 1) notes.add((ev >> 8) & 0xFF);
		return notes;
	}

	/** Records the notes (0 for a rest) with the loop recorder and saves them in the scale offered first. */
	private void recordLoop(int... notes) {
		w(R.id.loop_record_1).inc();
		for (int n : notes) {
			if (n == 0) {
				w(R.id.loop_rest_1).inc();
				continue;
			}
			Native.dx_key_on(0, n, 100);
			Native.dx_key_off(0, n);
		}
		w(R.id.loop_record_1).dec();
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theArpeggiatorPlaysTheHeldKeysByTypeOctavesAndSpeedHoldsThemAndStops() throws Exception {
		host = Host.start();
		w(R.id.arp_speed_1).setValNotify(240);
		w(R.id.arp_state_1).inc();
		assertEquals(0, EngineState.get(0, "arp_active"));
		Native.dx_key_on(0, 60, 100);
		Native.dx_key_on(0, 64, 100);
		List<Integer> up = played(0, 400);
		assertTrue(up.toString(), up.size() >= 4);
		int i = up.indexOf(60);
		assertEquals(up.toString(), Integer.valueOf(64), up.get(i + 1));
		assertEquals(Integer.valueOf(60), up.get(i + 2));

		w(R.id.arp_type_1).inc();
		w(R.id.arp_oct_1).inc();
		List<Integer> down = played(0, 600);
		i = down.indexOf(76);
		assertTrue(down.toString(), i >= 0 && i + 3 < down.size());
		assertEquals(down.toString(), List.of(76, 72, 64, 60), down.subList(i, i + 4));

		w(R.id.arp_speed_1).setValNotify(60);
		w(R.id.arp_state_1).dec();
		played(0, 50);
		w(R.id.arp_state_1).inc();
		// switching on starts from the keys pressed from then on
		assertTrue(played(0, 300).isEmpty());
		Native.dx_key_on(0, 60, 100);
		Native.dx_key_on(0, 64, 100);
		int slow = played(0, 600).size();
		assertTrue("at 60 bpm " + slow, slow >= 1 && slow <= 3);

		w(R.id.arp_hold_1).inc();
		Native.dx_key_off(0, 60);
		Native.dx_key_off(0, 64);
		assertFalse(played(0, 600).isEmpty());
		w(R.id.arp_hold_1).dec();
		played(0, 300);
		assertTrue(played(0, 600).isEmpty());

		w(R.id.arp_hold_1).inc();
		Native.dx_key_on(0, 67, 100);
		Native.dx_key_off(0, 67);
		assertFalse(played(0, 600).isEmpty());
		w(R.id.arp_state_1).dec();
		assertEquals(255, EngineState.get(0, "arp_active"));
		played(0, 400);
		assertTrue(played(0, 600).isEmpty());
		assertEquals(0, Native.dx_get_chanmap(0));
	}

	@Test
	public void aLoopIsRecordedStepByStepSavedWithItsScaleAndPlayedBack() throws Exception {
		host = Host.start();
		w(R.id.loop_record_1).inc();
		Native.dx_key_on(0, 60, 100);
		Native.dx_key_off(0, 60);
		Host.poll();
		w(R.id.loop_duration_1).inc();
		assertEquals(3, EngineState.get(0, "arp_duration"));
		Native.dx_key_on(0, 62, 100);
		Host.poll();
		w(R.id.loop_rest_1).inc();
		Native.dx_key_on(0, 64, 100);
		Host.poll();
		Native.dx_key_on(0, 65, 100);
		Host.poll();
		assertEquals(5, w(R.id.loop_step_1).getVal());
		w(R.id.loop_back_1).inc();
		Host.poll();
		assertEquals(4, w(R.id.loop_step_1).getMax());
		w(R.id.loop_record_1).dec();
		AlertDialog stop = Host.dialog();
		assertEquals(host.activity.getString(R.string.dia_title_stop_rec), Host.message(stop));
		Host.answer(stop, AlertDialog.BUTTON_POSITIVE);
		AlertDialog save = Host.dialog();
		DxSpinner scales = Host.find(shadowOf(save).getView(), DxSpinner.class).get(1);
		assertEquals("Major/C", String.valueOf(scales.getSelectedItem()).trim());
		Host.answer(save, AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(MyExtStorage.getStorage(), "loop00.spz").exists());

		// loop mode loads it: keys out of C major are greyed, and it plays in order
		w(R.id.arp_mode_1).inc();
		Host.poll();
		assertTrue(Lit.outOfScale(host.activity.keyboard1, 61));
		assertFalse(Lit.outOfScale(host.activity.keyboard1, 62));
		w(R.id.arp_speed_1).setValNotify(240);
		w(R.id.arp_state_1).inc();
		List<Integer> notes = played(0, 900);
		int i = notes.indexOf(60);
		assertTrue(notes.toString(), i >= 0 && i + 3 < notes.size());
		assertEquals(notes.toString(), List.of(60, 62, 64, 60), notes.subList(i, i + 4));
	}

	@Test
	public void stoppingARecordingWithNothingRecordedOffersNoSaveAndLoopModeWithoutALoopIsRefused() {
		host = Host.start();
		AlertDialog before = Host.dialog();
		w(R.id.loop_record_1).inc();
		w(R.id.loop_record_1).dec();
		assertSame(before, Host.dialog());
		assertEquals(0, MyExtStorage.getNbLoops());

		w(R.id.arp_mode_1).inc();
		assertEquals(host.activity.getString(R.string.dia_please_record), Host.message(Host.dialog()));
		assertEquals(0, w(R.id.arp_mode_1).getVal());
	}

	@Test
	public void aSlaveOfSynthTwoFollowsSynthOneTimesItsRatio() throws Exception {
		Host.savedPreferences().putInt("synth", 1).commit();
		host = Host.start();
		recordLoop(60, 62);
		host.stop();
		Host.freshProcess();
		host = Host.start();
		w(R.id.arp_speed_1).setValNotify(120);
		w(R.id.arp_ratio_2).setValNotify(9);
		w(R.id.arp_phase_2).setValNotify(50);
		assertEquals(50, EngineState.get(1, "arp_phase"));
		w(R.id.arp_mode_2).inc();
		w(R.id.arp_mode_2).inc();
		assertEquals(2, w(R.id.arp_mode_2).getVal());
		w(R.id.arp_state_2).inc();
		assertEquals(2, EngineState.get(1, "arp_active"));
		assertEquals(9, EngineState.get(1, "arp_ratio"));
		Native.dx_key_on(1, 48, 100);
		int fast = played(1, 600).size();
		w(R.id.arp_ratio_2).setValNotify(7);
		w(R.id.arp_state_2).dec();
		w(R.id.arp_state_2).inc();
		Native.dx_key_on(1, 48, 100);
		int even = played(1, 600).size();
		assertTrue(fast + " at x3, " + even + " at x1", fast >= 2 * even);
	}
}
