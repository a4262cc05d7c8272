/*
 * Checks that settings chosen in one session reach the engine and the screen after a start in a
 * new process. restart() stops the host and puts both engine sides back on bank TAG 1 patch 1. It
 * drains their pending events, calls Host.freshProcess and starts again. The values asserted after
 * the restart can then only come from the restore run at startup from the saved preferences. Tests
 * move controls with the w(id) widgets, choose banks and patches through the spinners, and read
 * the results through EngineState and Native.
 */
package com.zennonor.fm;

import com.zennonor.fm.core.DxSpinnerSysex;
import com.zennonor.fm.core.DxSysexPatch;
import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.Native;

import org.junit.Before;
import org.junit.Test;

import stubs.EngineState;

import static org.junit.Assert.*;

/**
 * Settings saved in one session reach the engine at the next start: the service connection
 * restores them under the names the screen saved them.
 */
public class SettingsRestoreTest extends AppTest {

	@Before
	public void fresh() throws Exception {
		Host.savedPreferences().putInt("has_played_demo", 1).commit();
	}

	/** The app leaves and starts again in a new process, with the same preferences. */
	private void restart(boolean expert) throws Exception {
		// Draining each side's events until the count is 0 leaves no event from this session for
		// the new start to pick up.
		host.stop();
		// the new process's engine starts on TAG 1 patch 1, with nothing to tell
		for (int side = 0; side < 2; side++) {
			Native.dx_load_int_tag(side, 0);
			Native.dx_set_patch(side, 0);
			while (Native.dx_get_events(side) != 0) ;
		}
		Host.freshProcess();
		// expert_mode is written on every restart, so the same preferences can come back with or
		// without the edit strips.
		Host.savedPreferences().putInt("expert_mode", expert ? 1 : 0).commit();
		host = Host.start();
	}

	@Test
	public void a440AndTheBlackKeysFineTuningComeBack() throws Exception {
		Host.savedPreferences().putInt("expert_mode", 1).commit();
		host = Host.start();
		// a440 goes from 440 to 441. The tempK2 step lands in cent1 as +1 and the tempK11 step in
		// cent10 as -1, as the asserts show.
		w(R.id.a440_1).inc();
		w(R.id.tempK2_1).inc();
		w(R.id.tempK11_1).dec();
		// Writing the engine values back by hand means that only the restore can bring them back.
		Native.dx_adjust_A440(440);
		Native.dx_set_cent(1, 0);
		Native.dx_set_cent(10, 0);
		// without the edit strips, only the restore on the service connection sets them
		restart(false);
		assertEquals(441, EngineState.get(0, "a440"));
		assertEquals(1, EngineState.get(0, "cent1"));
		assertEquals(-1, EngineState.get(0, "cent10"));
	}

	@Test
	public void synthTwoKeepsItsOwnMix() throws Exception {
		Host.savedPreferences().putInt("synth", 1).commit();
		host = Host.start();
		// Synth 2 gets its own balance, transpose and phase. After the restart each side must keep
		// its own value, and synth 2's slider must show its balance too.
		w(R.id.mix_bal_up_1).setValNotify(5);
		w(R.id.mix_bal_up_2).setValNotify(-10);
		w(R.id.mix_trans_up_2).setValNotify(7);
		w(R.id.mix_phase_up_2).setValNotify(20);
		restart(false);
		assertEquals(5, EngineState.get(0, "mix_bal"));
		assertEquals(-10, EngineState.get(1, "mix_bal"));
		assertEquals(7, EngineState.get(1, "mix_trans"));
		assertEquals(20, EngineState.get(1, "mix_phase"));
		assertEquals(-10, w(R.id.mix_bal_up_2).getVal());
	}

	@Test
	public void anExternalBankComesBackWithItsPatch() throws Exception {
		host = Host.start();
		// The restart comes after the bank file is written and before the bank list is stepped.
		// Two steps then reach the new bank, and position 3 gives the voice named MINE-4.
		MainScreenTest.writeBank("mybank.syx", "MINE");
		restart(false);
		host.activity.sysex.sysex.inc();
		host.activity.sysex.sysex.inc();
		Host.idle();
		host.activity.sysex.patch.patch.setSelection(3);
		Host.idle();
		assertEquals("MINE-4", Native.dx_get_voice_name(0));
		// Switching the engine to another internal bank means that only the restore can reload the
		// external bank. It comes back under its file name without .syx, with bank_kind 2.
		Native.dx_load_int_tag(0, 1);
		restart(false);
		assertEquals("mybank", host.activity.sysex.getBank());
		assertEquals(2, EngineState.get(0, "bank_kind"));
		assertEquals("MINE-4", Native.dx_get_voice_name(0));
	}

	@Test
	public void eachSynthsBankShowsItsOwnPatchNamesAfterARestart() throws Exception {
		Host.savedPreferences().putInt("synth", 1).commit();
		host = Host.start();
		for (DxSysexPatch s : new DxSysexPatch[]{host.activity.sysex, host.activity.sysex2}) {
			// The first DxSpinnerSysex in each strip picks the bank. Bank position 2 and patch
			// position 4 are shown as TAG 3 and T3-05, since the positions count from 0 and the
			// names from 1.
			Host.find(s, DxSpinnerSysex.class).get(0).setSelection(2);
			Host.idle();
			s.patch.patch.setSelection(4);
			Host.idle();
		}
		restart(false);
		Host.poll();
		for (DxSysexPatch s : new DxSysexPatch[]{host.activity.sysex, host.activity.sysex2}) {
			assertEquals("TAG 3", s.getBank());
			// The patch name is trimmed because it is shown padded.
			assertEquals("T3-05", s.patch.getPatch().trim());
		}
	}

	/** Expert mode with both edit strips and the keyboard shown, and patch k of bank b chosen. */
	private void startExpertOn(int bank, int k) {
		// strips 2 and views 14 bring up both edit strips and the keyboard, so their widgets exist
		// for w(id).
		Host.savedPreferences().putInt("expert_mode", 1).putInt("strips", 2).putInt("views", 14).commit();
		host = Host.start();
		Host.find(host.activity.sysex, DxSpinnerSysex.class).get(0).setSelection(bank);
		Host.idle();
		host.activity.sysex.patch.patch.setSelection(k);
		Host.idle();
	}

	@Test
	public void theEditStripsShowTheRestoredPatch() throws Exception {
		startExpertOn(0, 4);
		restart(true);
		Host.poll();
		assertEquals("T1-05", Native.dx_get_voice_name(0));
		// The algorithm and op1 output widgets must show the restored patch's bytes at offsets 134
		// and 121.
		assertEquals(Native.dx_patch_get_idx(0, 134), w(R.id.algo_1).getVal());
		assertEquals(Native.dx_patch_get_idx(0, 121), w(R.id.op1output_1).getVal());
	}

	@Test
	public void unsavedEditsOnAnotherBankComeBackWithTheDot() throws Exception {
		startExpertOn(2, 6);
		// Four algorithm steps and three feedback steps change the patch without saving it. The
		// byte snapshot taken after polling is what the restart must restore, with the unsaved dot
		// on.
		for (int i = 0; i < 4; i++) w(R.id.algo_1).inc();
		for (int i = 0; i < 3; i++) w(R.id.feedback_1).inc();
		Host.poll();
		byte[] edited = Native.dx_get_byte_patch(0);
		restart(true);
		Host.poll();
		assertTrue(host.activity.sysex.getDot());
		assertArrayEquals(edited, Native.dx_get_byte_patch(0));
		assertEquals(edited[134], w(R.id.algo_1).getVal());
	}

	@Test
	public void restoredEditsOnceDiscardedLeaveTheListsPatchesToPlay() throws Exception {
		startExpertOn(0, 2);
		w(R.id.algo_1).inc();
		Host.poll();
		restart(true);
		Host.poll();
		// In the save-as dialog the neutral and then the positive answer throw the restored edits
		// away. Choosing patch 7 must then play the list's T1-08 and not the edited patch.
		host.tap(host.activity.findViewById(R.id.saveas_1), 5, 5);
		Host.answer(Host.dialog(), android.app.AlertDialog.BUTTON_NEUTRAL);
		Host.answer(Host.dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
		host.activity.sysex.patch.patch.setSelection(7);
		Host.idle();
		assertEquals("T1-08", Native.dx_get_voice_name(0));
	}

	@Test
	public void theScaleChosenInExpertModeComesBack() throws Exception {
		Host.savedPreferences().putInt("expert_mode", 1).commit();
		host = Host.start();
		// One step of the scale list sets cent1 to 137 both in the engine and in the cent1_
		// preference. After the restart the list shows position 1.
		w(R.id.temptemp_1).inc();
		restart(true);
		assertEquals(1, w(R.id.temptemp_1).getVal());
		assertEquals(137, EngineState.get(0, "cent1"));
		assertEquals(137, MyPreferences.getInt("cent1_", 0));
	}
}
