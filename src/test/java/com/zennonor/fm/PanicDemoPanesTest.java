/*
 * Drives the whole activity through Host to check the panic dialog's two choices, folded frames,
 * the sound demo and the pane selector. Each test first writes preferences, then starts the app,
 * acts through menu items, dialogs and touches, and asserts both the widgets and the engine values
 * read through EngineState and Native. Setting has_played_demo in the preferences keeps the
 * first-start demo offer away. Only the demo test leaves it unset, and it then sees the offer.
 * Tests that check persistence stop the host, call Host.freshProcess and start again on the same
 * preferences.
 */
package com.zennonor.fm;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zennonor.fm.core.DxLayoutFramed;
import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.Native;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.EngineState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The panic, the sound demo and the choice of panes. */
public class PanicDemoPanesTest extends AppTest {

	/**
	 * Menu item positions passed to host.choose.
	 */
	private static final int MENU_LAYOUT = 3, MENU_PANIC = 6, MENU_DEMO = 8;

	@Test
	public void resetEffectsPutsEveryControlBackToItsDefaultInTheEngineAndOnScreen() {
		Host.savedPreferences().putInt("expert_mode", 1).putInt("has_played_demo", 1).commit();
		host = Host.start();
		// Each of these controls is stepped down twice, so it leaves its default before the reset
		// and the assertions below prove that the reset moved it back.
		int[] ids = {R.id.fxd_1, R.id.fxw_1, R.id.mix_bal_up_1, R.id.mix_trans_up_1, R.id.tamper_1, R.id.tamper_filter_1,
				R.id.unison_1, R.id.unitune_1, R.id.modulation_wheel_amp_1, R.id.after_touch_sb_1, R.id.porta_time_sb_1,
				R.id.arp_type_1, R.id.a440_1, R.id.shuflK4_1};
		for (int id : ids) {
			w(id).dec();
			w(id).dec();
		}
		// The volume is moved off its default too. The positive button of the panic dialog is the
		// reset that this test checks.
		host.activity.vol1.setValNotify(40);
		host.choose(MENU_PANIC);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		// Each row holds a widget id, the engine key for that control and the expected default.
		// Some rows, such as fxs_1, fx_1 and arp_speed_1, were never changed, so for them the rows
		// only check that the reset leaves the default in place.
		Object[][] defaults = {{R.id.fxd_1, "fx_depth", 8}, {R.id.fxw_1, "fx_wet", 3}, {R.id.fxs_1, "fx_switch", 1},
				{R.id.fx_1, "fx", 0}, {R.id.mix_bal_up_1, "mix_bal", 0}, {R.id.mix_trans_up_1, "mix_trans", 0},
				{R.id.tamper_1, "tamper", 0}, {R.id.tamper_filter_1, "tamper_filter", 0}, {R.id.unison_1, "unison", 0},
				{R.id.unitune_1, "unison_detune", 0}, {R.id.modulation_wheel_sb_1, "mw_range", 99},
				{R.id.modulation_wheel_amp_1, "mw_ampli", 1}, {R.id.after_touch_sb_1, "at_range", 99},
				{R.id.porta_time_sb_1, "porta_time", 0}, {R.id.arp_type_1, "arp_type", 0}, {R.id.arp_speed_1, "arp_bpm", 120},
				{R.id.a440_1, "a440", 440}, {R.id.shuflK4_1, "to_key3", 3}};
		for (Object[] d : defaults) {
			// d[0] is unboxed to pick the widget, and d[2] is compared as an Integer with the
			// widget's value. The message names the control that failed.
			assertEquals(d[1] + " on screen", d[2], w((Integer) d[0]).getVal());
			assertEquals(d[1] + " in the engine", d[2], EngineState.get(0, (String) d[1]));
		}
		// Volume 90 must show both on the slider and as the engine's attenuation. The polyphony
		// and compressor checks cover engine settings that have no row in the table.
		assertEquals(90, host.activity.vol1.getVal());
		assertEquals(90, Native.dx_get_attns(0));
		assertEquals(16, Native.dx_get_poly(0));
		assertEquals(1, EngineState.get(0, "compressor"));
	}

	@Test
	public void resetLayoutPutsMovedFramesBack() {
		// flexlayout is on here, because in this test frames move only when they are tapped.
		Host.savedPreferences().putInt("flexlayout", 1).putInt("has_played_demo", 1).commit();
		host = Host.start();
		DxLayoutFramed first = (DxLayoutFramed) host.activity.play_1.getChildAt(0);
		// A tap 10 px in from the first frame's top-right corner moves it to second place. The
		// negative panic button is the layout reset that puts it back and scrolls the strip to 0.
		host.tap(first, first.getWidth() - 10, 10);
		assertSame(first, host.activity.play_1.getChildAt(1));
		host.choose(MENU_PANIC);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertSame(first, host.activity.play_1.getChildAt(0));
		assertEquals(0, host.activity.play_1.getScrollX());
	}

	@Test
	public void aLongTapOnATitleFoldsTheFrameToItsSliderUntilResetLayout() throws Exception {
		Host.savedPreferences().putInt("has_played_demo", 1).commit();
		host = Host.start();
		View porta = w(R.id.porta_time_sb_1);
		// The slider sits two levels inside its frame, so the grandparent is the frame that folds.
		DxLayoutFramed frame = (DxLayoutFramed) porta.getParent().getParent();
		int width = frame.getWidth();
		// The press goes at mid-width 5 px from the top, on the title. The 300 ms wait between
		// down and up turns it into a long tap.
		host.touch(frame, MotionEvent.ACTION_DOWN, width / 2, 5);
		Thread.sleep(300);
		host.touch(frame, MotionEvent.ACTION_UP, width / 2, 5);
		assertFalse(porta.isShown());
		// Once folded, the slider is hidden and the frame is exactly 50 dp wide in pixels.
		assertEquals(MyPreferences.dpsToPix(50), frame.getWidth());
		// its title is cut to whatever width it gets, down to none
		for (int w = frame.getWidth(); w > 0; w--) frame.layout(frame.getLeft(), frame.getTop(), frame.getLeft() + w, frame.getBottom());
		// folded still at the next start
		host.stop();
		// A fresh process with the same preferences must still show the frame folded. Only the
		// layout reset brings back the slider and the frame's old width.
		Host.freshProcess();
		host = Host.start();
		porta = w(R.id.porta_time_sb_1);
		assertFalse(porta.isShown());
		host.choose(MENU_PANIC);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(porta.isShown());
		assertEquals(width, ((View) porta.getParent().getParent()).getWidth());
	}

	@Test
	public void theDemoOfferedAtTheFirstStartPlaysAndATouchStopsIt() throws Exception {
		// has_played_demo is not set here, so the first start offers the demo.
		host = Host.start();
		// Patch 5 is chosen before the offer is answered. The asserts after the stop expect TAG 1
		// slot 0, not this choice.
		host.activity.sysex.patch.patch.setSelection(5);
		Host.idle();
		AlertDialog offer = Host.dialog();
		assertEquals(host.activity.getString(R.string.sound_demo_start), Host.message(offer));
		Host.answer(offer, AlertDialog.BUTTON_POSITIVE);
		// The wait and poll let the demo start, so that the demo flag and a nonzero channel map
		// can be seen.
		Thread.sleep(300);
		Host.poll();
		assertTrue(host.activity.fl_demo);
		assertNotEquals(0, Native.dx_get_chanmap(0));
		long now = SystemClock.uptimeMillis();
		// Any touch on the activity during the demo brings up the stop dialog.
		host.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
		AlertDialog stop = Host.dialog();
		assertEquals(host.activity.getString(R.string.sound_demo_stop), Host.message(stop));
		Host.answer(stop, AlertDialog.BUTTON_POSITIVE);
		Host.poll();
		assertFalse(host.activity.fl_demo);
		assertEquals("TAG 1", host.activity.sysex.getBank());
		assertEquals(0, host.activity.sysex.getSlot());
		host.stop();
		// After a demo has been played, a new start must not offer it again.
		host = Host.start();
		assertNotEquals(host.activity.getString(R.string.sound_demo_start), Host.message(Host.dialog()));
	}

	@Test
	public void theDemoFromTheMenuEndsByItself() throws Exception {
		Host.savedPreferences().putInt("has_played_demo", 1).commit();
		host = Host.start();
		host.choose(MENU_DEMO);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		Host.poll();
		assertTrue(host.activity.fl_demo);
		// A demo started from the menu must end within 2.6 s without input and announce that with
		// a toast.
		Thread.sleep(2600);
		Host.poll();
		assertFalse(host.activity.fl_demo);
		assertTrue(ShadowToast.showedToast(host.activity.getString(R.string.sound_demo_ended)));
	}

	/**
	 * Opens the layout dialog, touches one row of its selector and confirms. The dialog is laid
	 * out first so the selector has a height. The row height is that height divided by the rows
	 * shown, and the touch lands at x 10 in the middle of the row: with 40 px rows, row 0 is
	 * touched at y 20.
	 */
	private void tapPane(int row) {
		host.choose(MENU_LAYOUT);
		AlertDialog d = Host.dialog();
		View selector = shadowOf(d).getView();
		Host.layout(d);
		int rowH = selector.getHeight() / ((DxViewSelector) selector).getNb_views_to_display();
		long now = SystemClock.uptimeMillis();
		selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, row * rowH + rowH / 2, 0));
		Host.answer(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theLayoutDialogShowsAndHidesPanesAndTheChoicePersists() throws Exception {
		Host.savedPreferences().putInt("has_played_demo", 1).commit();
		host = Host.start();
		assertEquals(View.VISIBLE, host.activity.play_1.getVisibility());
		// Row 0 toggles play_1 and leaves the keyboard shown. The choice must survive a fresh
		// process, and a second tap on row 0 shows play_1 again.
		tapPane(0);
		assertEquals(View.GONE, host.activity.play_1.getVisibility());
		assertEquals(View.VISIBLE, host.activity.dxkbd1.getVisibility());
		host.stop();
		Host.freshProcess();
		host = Host.start();
		assertEquals(View.GONE, host.activity.play_1.getVisibility());
		tapPane(0);
		assertEquals(View.VISIBLE, host.activity.play_1.getVisibility());
	}

	@Test
	public void theStripCountFromSetupTakesEffect() {
		// The strip count and view set come straight from the saved preferences, as Setup would
		// store them, and no dialog is involved.
		Host.savedPreferences().putInt("has_played_demo", 1).putInt("strips", 0).putInt("views", 9).commit();
		host = Host.start();
		assertEquals(View.GONE, host.activity.play_1.getVisibility());
		assertEquals(View.VISIBLE, host.activity.dxkbd1.getVisibility());
	}
}
