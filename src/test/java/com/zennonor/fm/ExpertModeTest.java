/*
 * Drives expert mode through the activity's widgets and checks the results through the Native
 * engine calls, the EngineState stub and the bank files written to storage. The preferences are
 * committed before Host.start, so the screen the activity builds already has expert mode and its
 * edit strips. Patch bytes are read back with dx_patch_get_idx on synth 0, and widget values with
 * getVal. Dialogs are answered through Host, which idles the main looper after each click, so
 * their handlers have run before the next assertion.
 */
package com.zennonor.fm;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zennonor.fm.core.DxEditText;
import com.zennonor.fm.core.DxIconAlgo;
import com.zennonor.fm.core.DxSpinnerPatch;
import com.zennonor.fm.core.DxTextView;
import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.Native;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubs.EngineState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Expert mode: editing the voice, saving it to a bank, discarding edits, the init voice and the
 * tuning, from the app's start with the edit strips shown. Text is measured as on a device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpertModeTest extends AppTest {

	@Before
	public void start() throws Exception {
		// expert mode, three panes: the two edit strips and the keyboard
		Host.savedPreferences().putInt("expert_mode", 1).putInt("strips", 2).putInt("views", 14).commit();
		// Started only after the commit, so this session reads the settings just stored.
		host = Host.start();
	}

	private View v(int id) {
		// Looks the view up in the running activity; findViewById gives null for an id the current
		// layout lacks.
		return host.activity.findViewById(id);
	}

	/** Steps w up once, as a tap on its number does, and says whether icon was redrawn. */
	private boolean stepRedraws(int id, int icon) {
		// Cleared first, so the check after the step reflects only that step and not earlier
		// draws.
		shadowOf(v(icon)).clearWasInvalidated();
		w(id).inc();
		return shadowOf(v(icon)).wasInvalidated();
	}

	@Test
	public void editingTheVoiceWritesThePatchAtTheRightIndexAndRedrawsTheIcons() throws Exception {
		assertEquals(View.VISIBLE, host.activity.editglob_1.getVisibility());
		assertFalse(host.activity.sysex.getDot());
		// Each row holds the widget id, the patch index it edits, and the icon that must be
		// redrawn, or null when no icon is checked; the last row has none.
		Object[][] global = {{R.id.algo_1, 134, R.id.imagealgo_1}, {R.id.feedback_1, 135, R.id.ifb_1},
				{R.id.lfospeed_1, 137, R.id.ilfo_1}, {R.id.lfoamd_1, 140, R.id.lfoiamd_1},
				{R.id.pl1_1, 126, R.id.ipeg_1}, {R.id.pl2_1, 127, R.id.ipeg_1}, {R.id.msp_1, 143, R.id.imodf_1},
				{R.id.tr_1, 144, null}};
		for (Object[] g : global) {
			// Read before the step so the check is relative: one step must add exactly one to the
			// patch byte, whatever value the loaded voice held.
			int before = Native.dx_patch_get_idx(0, (Integer) g[1]);
			if (g[2] != null) assertTrue("icon of " + g[1], stepRedraws((Integer) g[0], (Integer) g[2]));
			else w((Integer) g[0]).inc();
			assertEquals("patch index " + g[1], before + 1, Native.dx_patch_get_idx(0, (Integer) g[1]));
			assertEquals(before + 1, w((Integer) g[0]).getVal());
		}
		// operator 3: its values shown, its edits written at idx - 21 * 2
		w(R.id.op1num_1).inc();
		w(R.id.op1num_1).inc();
		assertEquals(3, w(R.id.op1num_1).getVal());
		Object[][] oper = {{R.id.op1output_1, 121, R.id.iout_1}, {R.id.op1coarse_1, 123, null}, {R.id.op1det_1, 125, R.id.idet_1},
				{R.id.op1r1_1, 109, R.id.opipeg_1}, {R.id.op1l4_1, 108, R.id.opipeg_1}, {R.id.op1leftlevscal_1, 114, R.id.iscale_1},
				{R.id.op1rightc_1, 117, R.id.iscale_1}, {R.id.op1ratescal_1, 118, R.id.ikrs_1}, {R.id.op1velo_1, 120, R.id.ivel_1},
				{R.id.op1modsens_1, 119, R.id.imoda_1}};
		for (Object[] o : oper) {
			// Rows give operator 1's index, and each operator sits 21 below the one before, so
			// operator 3 is 42 lower; for example, output 121 becomes 79.
			int idx = (Integer) o[1] - 42;
			assertEquals("operator 3 shown at " + idx, Native.dx_patch_get_idx(0, idx), w((Integer) o[0]).getVal());
			// Operator 1's byte is kept at the row's own index, to show afterwards that the edit
			// went only to the chosen operator.
			int before = Native.dx_patch_get_idx(0, idx), op1 = Native.dx_patch_get_idx(0, (Integer) o[1]);
			if (o[2] != null) assertTrue("icon of " + idx, stepRedraws((Integer) o[0], (Integer) o[2]));
			else w((Integer) o[0]).inc();
			assertEquals("patch index " + idx, before + 1, Native.dx_patch_get_idx(0, idx));
			assertEquals("operator 1 untouched", op1, Native.dx_patch_get_idx(0, (Integer) o[1]));
		}
		// The handler poll runs before the dot is read, as the screen would show it after the
		// service's next tick.
		Host.poll();
		assertTrue(host.activity.sysex.getDot());
		// the operator chosen stays chosen when another patch loads
		host.activity.sysex.patch.patch.setSelection(6);
		Host.idle();
		assertEquals(3, w(R.id.op1num_1).getVal());
		// The shown output must come from operator 3 of the newly loaded patch, index 121 - 42 =
		// 79.
		assertEquals(Native.dx_patch_get_idx(0, 121 - 42), w(R.id.op1output_1).getVal());
	}

	@Test
	public void operatorsSwitchOnAndOffOnTheAlgorithmIcon() throws Exception {
		// Drawn first, so the icon's operator rectangles hold on-screen positions before one is
		// tapped.
		host.draw();
		DxIconAlgo icon = (DxIconAlgo) v(R.id.imagealgo_1);
		// ops is a static array read by reflection; its entry 1 is tapped below, and the switch
		// checked is bit 2 of the enable mask.
		Field opsField = DxIconAlgo.class.getDeclaredField("ops");
		opsField.setAccessible(true);
		Object op2 = ((Object[]) opsField.get(null))[1];
		Field coord = op2.getClass().getDeclaredField("coord");
		coord.setAccessible(true);
		Rect r = (Rect) coord.get(op2);
		host.tap(icon, r.centerX(), r.centerY());
		assertEquals(0, Native.dx_ops_enabled(0) & (1 << 2));
		// 0x7E has bits 1 to 6 set; clearing bit 2 leaves 0x7A, and the second tap brings back
		// 0x7E.
		assertEquals(0x7E & ~(1 << 2), Native.dx_ops_enabled(0));
		host.tap(icon, r.centerX(), r.centerY());
		assertEquals(0x7E, Native.dx_ops_enabled(0));
	}

	private DxEditText[] saverTexts(AlertDialog d) {
		// The dialog's text fields in tree order; the tests use index 0 as the bank name and index
		// 1 as the voice name.
		return Host.find(shadowOf(d).getView(), DxEditText.class).toArray(new DxEditText[0]);
	}

	private byte[] bank(String name) throws Exception {
		// The name is given without its .syx extension, which is added here.
		return Files.readAllBytes(new File(MyExtStorage.getStorage(), name + ".syx").toPath());
	}

	private static String voiceName(byte[] bank, int slot) {
		// Each voice takes 128 bytes after a 6-byte header, with its 10-character name at offset
		// 118; slot 5, for example, starts its name at 6 + 640 + 118 = 764. trim drops the padding
		// spaces.
		return new String(bank, 6 + 128 * slot + 118, 10).trim();
	}

	@Test
	public void saveAsCreatesABankThenReplacingASlotRewritesThatVoice() throws Exception {
		host.activity.sysex.patch.patch.setSelection(4);
		Host.idle();
		w(R.id.feedback_1).inc();
		Host.poll();
		// stepping the patch with unsaved edits opens the save dialog
		host.activity.sysex.inc();
		AlertDialog d = Host.dialog();
		DxEditText[] texts = saverTexts(d);
		texts[0].setText("newbank");
		texts[1].setText("MY VOICE");
		Host.answer(d, AlertDialog.BUTTON_POSITIVE);
		byte[] saved = bank("newbank");
		// 4104 bytes: the 6-byte header, 32 voices of 128 bytes (4096), then a checksum and an end
		// byte.
		assertEquals(4104, saved.length);
		assertEquals("MY VOICE", voiceName(saved, 0));
		// Byte 111 of voice 0 holds feedback in its low three bits, so the masked value must equal
		// patch index 135.
		assertEquals(Native.dx_patch_get_idx(0, 135), saved[6 + 111] & 7);
		assertEquals("newbank", host.activity.sysex.getBank());
		assertEquals("MY VOICE", host.activity.sysex.patch.getPatch().trim());
		assertFalse(host.activity.sysex.getDot());
		// The dialog that follows the save is closed with its positive button before the next tap.
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);

		// "save as" on the bank now in storage: replace slot 6
		host.tap(v(R.id.saveas_1), 5, 5);
		d = Host.dialog();
		assertTrue(d.isShowing());
		DxSpinnerPatch slots = Host.find(shadowOf(d).getView(), DxSpinnerPatch.class).get(0);
		// Position 5 is the sixth slot, counting from 0.
		slots.setSelection(5);
		Host.idle();
		saverTexts(d)[1].setText("OTHER");
		Host.answer(d, AlertDialog.BUTTON_POSITIVE);
		saved = bank("newbank");
		assertEquals("OTHER", voiceName(saved, 5));
		assertEquals("MY VOICE", voiceName(saved, 0));
		// getSlot counts from 0 as well, matching the spinner position.
		assertEquals(5, host.activity.sysex.getSlot());
		assertEquals("OTHER", host.activity.sysex.patch.getPatch().trim());
		assertEquals("OTHER", Native.dx_get_voice_name(0));
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);

		// a new bank from select mode, with slot 6 chosen: the new bank's voice is selected
		host.tap(v(R.id.saveas_1), 5, 5);
		d = Host.dialog();
		// Clicked before the names are typed, so the text goes into the fields of the mode it
		// selects.
		Host.find(shadowOf(d).getView(), DxTextView.class).get(0).performClick();
		saverTexts(d)[0].setText("second");
		saverTexts(d)[1].setText("THIRD");
		Host.answer(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("THIRD", voiceName(bank("second"), 0));
		assertEquals("second", host.activity.sysex.getBank());
		// The voice goes to slot 0 of the new bank, even though slot 6 was chosen before.
		assertEquals(0, host.activity.sysex.getSlot());
		assertEquals("THIRD", Native.dx_get_voice_name(0));
	}

	@Test
	public void aBankNameThatIsEmptyOrHoldsASlashIsRefused() {
		host.tap(v(R.id.saveas_1), 5, 5);
		AlertDialog d = Host.dialog();
		saverTexts(d)[0].setText("a/b");
		Host.answer(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(host.activity.getString(R.string.syx_slash), Host.message(Host.dialog()));
		// The check shows that nothing named a was created in storage.
		assertFalse(new File(MyExtStorage.getStorage(), "a").exists());
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		// After the error is closed, the latest dialog has the name fields again, so the empty
		// name can be tried at once.
		d = Host.dialog();
		saverTexts(d)[0].setText("");
		Host.answer(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(host.activity.getString(R.string.syx_empty), Host.message(Host.dialog()));
	}

	@Test
	public void discardRestoresTheSelectedPatchAndInitVoiceResetsSynthOne() throws Exception {
		host.activity.sysex.patch.patch.setSelection(3);
		Host.idle();
		String name = Native.dx_get_voice_name(0);
		w(R.id.algo_1).inc();
		w(R.id.lfospeed_1).inc();
		Host.poll();
		assertTrue(host.activity.sysex.getDot());
		host.tap(v(R.id.saveas_1), 5, 5);
		// The neutral button discards the edits, and the dialog that follows is confirmed.
		Host.answer(Host.dialog(), AlertDialog.BUTTON_NEUTRAL);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(host.activity.sysex.getDot());
		assertTrue(host.activity.sysex.sysex.isTag());
		assertEquals(name, Native.dx_get_voice_name(0));
		// The whole patch must equal slot 3 as freshly loaded into synth 1, byte for byte.
		assertArrayEquals(reference(3), Native.dx_get_byte_patch(0));

		host.tap(v(R.id.initvoice_1), 5, 5);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("INIT VOICE", Native.dx_get_voice_name(0));
		// Init voice sets patch index 134 to 0, and the algorithm widget shows the same.
		assertEquals(0, Native.dx_patch_get_idx(0, 134));
		assertTrue(host.activity.sysex.getDot());
		assertEquals(0, w(R.id.algo_1).getVal());
	}

	/** Slot k of the loaded bank as the engine holds it. */
	private byte[] reference(int k) {
		// Synth 1 serves as scratch, so the voice under test on synth 0 is left as it is.
		Native.dx_set_patch(1, k);
		return Native.dx_get_byte_patch(1);
	}

	@Test
	public void tuningReachesTheEngine() {
		w(R.id.a440_1).inc();
		// One step from 440 gives 441.
		assertEquals(441, EngineState.get(0, "a440"));
		w(R.id.temptemp_1).inc();
		// Pythagorean: C# +13.7, D +3.9, D# +17.6 cents
		assertEquals(137, EngineState.get(0, "cent1"));
		// The engine takes tenths of a cent, so +3.9 arrives as 39.
		assertEquals(39, EngineState.get(0, "cent2"));
		assertEquals(176, EngineState.get(0, "cent3"));
		// The first key is the reference and stays at 0.
		assertEquals(0, EngineState.get(0, "cent0"));
		w(R.id.tempK5_1).inc();
		// Widgets are numbered from 1 and engine keys from 0, so K5 feeds cent4 and K2 feeds
		// to_key1.
		assertEquals(w(R.id.tempK5_1).getVal(), EngineState.get(0, "cent4"));
		w(R.id.shuflK2_1).inc();
		// One step maps key 1 to key 2, while key 0 keeps its own mapping.
		assertEquals(2, EngineState.get(0, "to_key1"));
		assertEquals(0, EngineState.get(0, "to_key0"));
	}

	@Test
	public void theTuningColumnFitsAThreeStripPaneSoEachKeyTakesATap() {
		// The column is the parent of the C# widget; every widget in it must have a height and end
		// inside the column, or its lower keys could not be tapped.
		View cSharp = v(R.id.tempK2_1), column = (View) cSharp.getParent();
		for (int id : new int[]{R.id.a440_1, R.id.temptemp_1, R.id.tempK1_1, R.id.tempK2_1})
			assertTrue(host.activity.getResources().getResourceEntryName(id), v(id).getHeight() > 0 && v(id).getBottom() <= column.getHeight());
		// The strip is scrolled to the column's left edge so that the tap lands on screen.
		host.activity.editglob_1.scrollTo(((View) column.getParent()).getLeft(), 0);
		Host.idle();
		// A tap on the widget's first child steps it from 0 to 1, a tenth of a cent in the engine.
		host.tap(((ViewGroup) cSharp).getChildAt(0), 10, 5);
		assertEquals(1, EngineState.get(0, "cent1"));
	}
}
