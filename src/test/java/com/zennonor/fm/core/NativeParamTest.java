/*
 * Calls Native.dx_set_param on the loaded native library and reads each value back through
 * EngineState.
 */
package com.zennonor.fm.core;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.EngineState;

import static org.junit.Assert.assertEquals;

/** Native.dx_set_param: each engine id reaches its setter on the synth it is written for. */
public class NativeParamTest {

	@BeforeClass
	public static void engine() {
		// Native and EngineState.get are native methods, so this library has to be loaded before
		// any test calls them.
		System.loadLibrary("ZennonorFM");
	}

	@Test
	public void aftertouchAndBothMixerIdSetsReachTheEngine() {
		Native.dx_set_param(1, Native.DX_PARAM_AT, 50);
		assertEquals(50, EngineState.get(1, "at"));
		Native.dx_set_param(1, Native.DX_PARAM_MIX_BAL_2, -20);
		Native.dx_set_param(1, Native.DX_PARAM_MIX_PHASE_2, 30);
		Native.dx_set_param(1, Native.DX_PARAM_MIX_TRANS_2, 7);
		assertEquals(-20, EngineState.get(1, "mix_bal"));
		assertEquals(30, EngineState.get(1, "mix_phase"));
		assertEquals(7, EngineState.get(1, "mix_trans"));
		// Writing the _1 mixer id on synth 0 leaves synth 1 at -20, so the two ids reach separate
		// synths.
		Native.dx_set_param(0, Native.DX_PARAM_MIX_BAL_1, 10);
		assertEquals(10, EngineState.get(0, "mix_bal"));
		assertEquals(-20, EngineState.get(1, "mix_bal"));
	}
}
