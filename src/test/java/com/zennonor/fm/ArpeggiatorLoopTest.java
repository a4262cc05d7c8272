/*
 * Drives the arpeggiator and loop widgets of both synths through inc, dec and setValNotify, and
 * plays notes straight into the engine with Native key calls. It then checks the engine values in
 * EngineState, the dialogs, the saved loop file, the keyboard's scale greying and the window's
 * keep-screen-on flag. recordLoop prepares a saved loop for tests that need one.
 */
package com.zennonor.fm;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.zennonor.fm.core.DxSpinner;
import com.zennonor.fm.core.Lit;
import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.Native;

import org.junit.Test;

import java.io.File;

import stubs.EngineState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The arpeggiator and the loop recorder of the play strip. */
public class ArpeggiatorLoopTest extends AppTest {

	private boolean screenKeptOn() {
		return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** The back key pressed and released: whether the app then leaves. */
	private boolean backLeaves() {
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling lets the queued key handling run before isFinishing is read.
		Host.idle();
		return host.activity.isFinishing();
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
		// Two confirmations: first the stop-recording question, then the save dialog with its
		// first scale.
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theArpeggiatorSettingsReachTheEngineAndItKeepsTheScreenOnAndTheAppWhileItRuns() {
		host = Host.start();
		w(R.id.arp_speed_1).setValNotify(240);
		assertEquals(240, EngineState.get(0, "arp_bpm"));
		assertFalse(screenKeptOn());
		w(R.id.arp_state_1).inc();
		// One inc gives arp_active 0 and the matching dec gives 255, which this test treats as
		// stopped.
		assertEquals(0, EngineState.get(0, "arp_active"));
		assertTrue(screenKeptOn());
		// While the arpeggiator runs, back does not leave the app; once it stops, back does.
		assertFalse(backLeaves());
		Object[][] settings = {{R.id.arp_type_1, "arp_type"}, {R.id.arp_oct_1, "arp_octave"},
				{R.id.arp_octtype_1, "arp_octtype"}, {R.id.arp_hold_1, "arp_hold"}};
		for (Object[] k : settings) {
			// Each setting starts at 0, so one inc must give 1.
			w((Integer) k[0]).inc();
			assertEquals(k[1] + " set", 1, EngineState.get(0, (String) k[1]));
		}
		w(R.id.arp_hold_1).dec();
		assertEquals(0, EngineState.get(0, "arp_hold"));
		w(R.id.arp_state_1).dec();
		assertEquals(255, EngineState.get(0, "arp_active"));
		assertFalse(screenKeptOn());
		assertTrue(backLeaves());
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
		// Each note or rest adds a step: 60, 62, a rest, 64 and 65 give 5.
		assertEquals(5, w(R.id.loop_step_1).getVal());
		w(R.id.loop_back_1).inc();
		Host.poll();
		// loop_back removes the last step, which leaves a maximum of 4.
		assertEquals(4, w(R.id.loop_step_1).getMax());
		w(R.id.loop_record_1).dec();
		AlertDialog stop = Host.dialog();
		assertEquals(host.activity.getString(R.string.dia_title_stop_rec), Host.message(stop));
		Host.answer(stop, AlertDialog.BUTTON_POSITIVE);
		AlertDialog save = Host.dialog();
		DxSpinner scales = Host.find(shadowOf(save).getView(), DxSpinner.class).get(1);
		// Notes 60, 62, 64 and 65 all lie in C major, the scale offered first.
		assertEquals("Major/C", String.valueOf(scales.getSelectedItem()).trim());
		Host.answer(save, AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(MyExtStorage.getStorage(), "loop00.spz").exists());

		// loop mode loads it: keys out of C major are greyed, and it starts in loop mode
		w(R.id.arp_mode_1).inc();
		Host.poll();
		// Note 61 lies outside C major and is greyed, while 62 lies inside it.
		assertTrue(Lit.outOfScale(host.activity.keyboard1, 61));
		assertFalse(Lit.outOfScale(host.activity.keyboard1, 62));
		w(R.id.arp_state_1).inc();
		assertEquals(1, EngineState.get(0, "arp_active"));
	}

	@Test
	public void stoppingARecordingWithNothingRecordedOffersNoSaveAndLoopModeWithoutALoopIsRefused() {
		host = Host.start();
		AlertDialog before = Host.dialog();
		w(R.id.loop_record_1).inc();
		w(R.id.loop_record_1).dec();
		// No new dialog appears: the latest one is still the dialog from before the recording.
		assertSame(before, Host.dialog());
		assertEquals(0, MyExtStorage.getNbLoops());

		w(R.id.arp_mode_1).inc();
		assertEquals(host.activity.getString(R.string.dia_please_record), Host.message(Host.dialog()));
		// After the refusal the mode widget returns to 0.
		assertEquals(0, w(R.id.arp_mode_1).getVal());
	}

	@Test
	public void aSlaveOfSynthTwoIsSyncedToSynthOneWithItsRatio() throws Exception {
		Host.savedPreferences().putInt("synth", 1).commit();
		host = Host.start();
		recordLoop(60, 62);
		// The restart in a fresh process means the second host reads the saved loop and
		// preferences back from storage.
		host.stop();
		Host.freshProcess();
		host = Host.start();
		w(R.id.arp_ratio_2).setValNotify(9);
		w(R.id.arp_phase_2).setValNotify(50);
		assertEquals(50, EngineState.get(1, "arp_phase"));
		// Two incs reach mode 2, the slave mode, which sets arp_sync on synth 2.
		w(R.id.arp_mode_2).inc();
		w(R.id.arp_mode_2).inc();
		assertEquals(2, w(R.id.arp_mode_2).getVal());
		assertEquals(1, EngineState.get(1, "arp_sync"));
		w(R.id.arp_state_2).inc();
		// The run state follows the mode: 2 here, where loop mode gave 1.
		assertEquals(2, EngineState.get(1, "arp_active"));
		assertEquals(9, EngineState.get(1, "arp_ratio"));
		// back to keys mode: synth 2 runs on its own speed again
		w(R.id.arp_mode_2).dec();
		w(R.id.arp_mode_2).dec();
		assertEquals(0, EngineState.get(1, "arp_sync"));
		assertEquals(255, EngineState.get(1, "arp_active"));
	}
}
