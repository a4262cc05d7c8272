package com.zennonor.fm;

import android.app.AlertDialog;
import android.os.Environment;

import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.Native;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
		assertTrue(Host.message(start), Host.message(start).matches(".*\\d+h\\d\\d'\\d\\d\".*"));
		Host.answer(start, AlertDialog.BUTTON_POSITIVE);
		assertTrue(Native.dx_is_recording());
		for (int n : notes) Native.dx_key_on(0, n, 120);
		Thread.sleep(ms);
		for (int n : notes) Native.dx_key_off(0, n);
		host.choose(MENU_RECORD_STOP);
		assertFalse(Native.dx_is_recording());
	}

	private static File wav() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "Music/com.zennonor.fm")
				.listFiles((d, name) -> name.matches("zennonor-\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.wav"));
		assertNotNull(files);
		assertEquals(1, files.length);
		return files[0];
	}

	private void untilRendered() throws InterruptedException {
		for (int i = 0; i < 500 && !Native.is_record_render_complete(); i++) {
			Thread.sleep(10);
			Host.idle();
		}
		Thread.sleep(50);
		Host.idle();
	}

	@Test
	public void aRecordingIsRenderedToAWavOfWhatWasPlayed() throws Exception {
		record(500, 69);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = Host.dialog();
		untilRendered();
		assertEquals(host.activity.getString(R.string.dia_complete), progress.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav().toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(b.array(), 0, 4));
		assertEquals("WAVE", new String(b.array(), 8, 4));
		int rate = b.getInt(24), data = b.getInt(40);
		assertEquals(2, b.getShort(22));
		assertEquals(b.capacity() - 44, data);
		assertEquals(b.capacity() - 8, b.getInt(4));
		// the A4 held for half a second, then released: 440 rises through zero each second it sounds
		int rises = 0, sounding = 0, frames = data / 4;
		for (int f = 1; f < frames; f++) {
			short before = b.getShort(44 + 4 * (f - 1)), now = b.getShort(44 + 4 * f);
			if (before < 0 && now >= 0) rises++;
			if (now != 0) sounding++;
		}
		double seconds = sounding / (double) rate;
		assertTrue("sounding for " + seconds + " s", seconds > 0.5);
		assertEquals(440, rises / seconds, 5);
		assertEquals(0, Native.get_render_nb_errors());
		assertTrue(frames > rate / 2);
	}

	@Test
	public void abortEndsTheRenderWithAWavOfWhatWasDoneAndDiscardDeletesTheRecording() throws Exception {
		// a device with a very high output rate makes the render long enough to abort
		Native.dx_adjust_sr(4000000);
		record(1500, 60, 67);
		Host.answer(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = Host.dialog();
		Host.answer(progress, AlertDialog.BUTTON_POSITIVE);
		untilRendered();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav().toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int data = b.getInt(40);
		assertEquals(b.capacity() - 44, data);
		assertTrue("aborted after " + data / 4 + " frames", data / 4 < 4000000 * 1.5);
		assertFalse(Native.dx_is_rendering());

		Native.dx_adjust_sr(44100);
		record(100, 60);
		assertTrue(new File(MyExtStorage.getStorage(), "_record.bin").exists());
		Host.answer(Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(MyExtStorage.getStorage(), "_record.bin").exists());
	}
}
