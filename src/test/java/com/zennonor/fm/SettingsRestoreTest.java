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
		host.stop();
		Host.freshProcess();
		Host.savedPreferences().putInt("expert_mode", expert ? 1 : 0).commit();
		host = Host.start();
	}

	@Test
	public void a440AndTheBlackKeysFineTuningComeBack() throws Exception {
		Host.savedPreferences().putInt("expert_mode", 1).commit();
		host = Host.start();
		w(R.id.a440_1).inc();
		w(R.id.tempK2_1).inc();
		w(R.id.tempK11_1).dec();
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
		MainScreenTest.writeBank("mybank.syx", "MINE");
		restart(false);
		host.activity.sysex.sysex.inc();
		host.activity.sysex.sysex.inc();
		Host.idle();
		host.activity.sysex.patch.patch.setSelection(3);
		Host.idle();
		assertEquals("MINE-4", Native.dx_get_voice_name(0));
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
			Host.find(s, DxSpinnerSysex.class).get(0).setSelection(2);
			Host.idle();
			s.patch.patch.setSelection(4);
			Host.idle();
		}
		host.stop();
		// the new process's engine starts on TAG 1, with nothing to tell
		for (int side = 0; side < 2; side++) {
			Native.dx_load_int_tag(side, 0);
			while (Native.dx_get_events(side) != 0) ;
		}
		Host.freshProcess();
		host = Host.start();
		Host.poll();
		for (DxSysexPatch s : new DxSysexPatch[]{host.activity.sysex, host.activity.sysex2}) {
			assertEquals("TAG 3", s.getBank());
			assertEquals("T3-05", s.patch.getPatch().trim());
		}
	}

	@Test
	public void theScaleChosenInExpertModeComesBack() throws Exception {
		Host.savedPreferences().putInt("expert_mode", 1).commit();
		host = Host.start();
		w(R.id.temptemp_1).inc();
		restart(true);
		assertEquals(1, w(R.id.temptemp_1).getVal());
		assertEquals(137, EngineState.get(0, "cent1"));
		assertEquals(137, MyPreferences.getInt("cent1_", 0));
	}
}
