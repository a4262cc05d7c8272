/*
 * Starts the app through Host in an 800 by 480 landscape window, draws the decor view into a
 * bitmap and saves it as a PNG. It then prints the bank, the patch number counted from 1 and the
 * patch name, and stops the host.
 */
package com.zennonor.fm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app here as Android would (see Host), then writes a landscape picture of
 * the screen to target/zennonor-screen.png and prints the bank and patch shown. Run by the
 * README's start command alone, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = Host.start();
		ZennonorFMActivity activity = host.activity;
		View screen = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 800 by 480 px before it is drawn, so
		// the picture matches the bitmap size.
		screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 800, 480);
		Bitmap picture = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream fails if the target directory does not exist. PNG ignores the quality
		// value of 100, since it is lossless.
		try (FileOutputStream out = new FileOutputStream("target/zennonor-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// getSlot counts from 0, so 1 is added for the printed patch number.
		System.out.println("Bank: " + activity.sysex.getBank() + ", patch " + (activity.sysex.getSlot() + 1)
				+ ": " + activity.sysex.patch.patch.getSelectedItem());
		host.stop();
	}
}
