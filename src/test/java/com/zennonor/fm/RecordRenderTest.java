/*
 * Covers recording from the menu and the WAV rendering that follows. record() drives the start
 * dialog, plays notes on synth 0 through Native and stops. The dialog that then appears either
 * renders the recording to a timestamped file under Music or discards it. untilRendered polls the
 * engine and runs the main looper so the progress dialog can catch up. wav() requires exactly one
 * rendered file, so each test may produce only one.
 */
package com.zennonor.fm;

import android.app.AlertDialog;
import android.os.Environment;

import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.Native;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

import stubs.EngineState;

import static org.junit.Assert.*;

/** Recording what is played from the menu, and rendering it to a WAV file. */
public class RecordRenderTest extends AppTest {

	private static final int MENU_RECORD_START = 4, MENU_RECORD_STOP = 5;

	@Before
	public void start() throws Exception {
		host = Host.start();
	}

	/** Record start from the menu, confirmed, then the notes played for ms, then record stop. */
	private void record(long ms, int... notes) throws InterruptedException {
		host.choose(MENU_RECORD_START);
		AlertDialog start = Host.dialog();
		// The start dialog must show a duration such as 1h02'03", so the message is passed as the
		// failure text.
		assertTrue(Host.message(start), Host.message(start).matches(".*\\d+h\\d\\d'\\d\\d\".*"));
		Host.answer(start, AlertDialog.BUTTON_POSITIVE);
		assertTrue(Native.dx_is_recording());
		// Every note goes on at velocity 120 and stays held for the whole wait before it is
		// released.
		for (int n : notes) Native.dx_key_on(0, n, 120);
		Thread.sleep(ms);
		for (int n : notes) Native.dx_key_off(0, n);
		host.choose(MENU_RECORD_STOP);
		assertFalse(Native.dx_is_recording());
	}

	private static File wav() {
		// Only names of the form zennonor-YYYY_MM_DD-HH_MM_SS.wav count, and exactly one must
		// exist.
		File[] files = new File(Environment.getExternalStorageDirectory(), "Music/com.zennonor.fm")
				.listFiles((d, name) -> name.matches("zennonor-\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.wav"));
		assertNotNull(files);
		assertEquals(1, files.length);
		return files[0];
	}

	private void untilRendered() throws InterruptedException {
		// Waits at most 500 rounds of 10 ms, about 5 s, and idles the main looper each round. The
		// last 50 ms and idle let the dialog react to the render that just completed.
		for (int i = 0; i < 500 && !Native.is_record_render_complete(); i++) {
			Thread.sleep(10);
			Host.idle();
		}
		Thread.sleep(50);
		Host.idle();
	}

	@Test
	public void aRecordingIsRenderedToAWavInTheMusicFolder() throws Exception {
		record(200, 69);
		// The positive answer to the dialog after the stop starts the render.
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = Host.dialog();
		untilRendered();
		assertEquals(host.activity.getString(R.string.dia_complete), progress.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		File wav = wav();
		assertTrue(Host.message(progress).endsWith("/Music/com.zennonor.fm/" + wav.getName()));
		assertTrue(wav.length() > 0);
		assertEquals(0, Native.get_render_nb_errors());
	}

	@Test
	public void abortAsksTheEngineToEndTheRenderAndDiscardDeletesTheRecording() throws Exception {
		record(100, 60, 67);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		// The abort flag must be clear before the progress dialog's positive button is pressed,
		// and set afterwards. The dialog closes at once, while the engine still finishes a file.
		assertEquals(0, EngineState.get(0, "render_abort"));
		AlertDialog progress = Host.dialog();
		Host.answer(progress, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, EngineState.get(0, "render_abort"));
		assertFalse(progress.isShowing());
		untilRendered();
		assertFalse(Native.dx_is_rendering());
		assertTrue(wav().exists());

		// A second recording leaves _record.bin in the app storage. The negative answer discards
		// it, and no render happens.
		record(100, 60);
		assertTrue(new File(MyExtStorage.getStorage(), "_record.bin").exists());
		Host.answer(Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(MyExtStorage.getStorage(), "_record.bin").exists());
	}
}
