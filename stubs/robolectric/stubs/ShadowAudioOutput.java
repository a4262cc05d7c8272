/*
 * Reports a fixed primary output: 48000 Hz, 192 frames per buffer.
 */
package stubs;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * STAND-IN for the host (Robolectric lacks it): the primary audio output a device always has,
 * which AudioManager.getProperty reports as PROPERTY_OUTPUT_SAMPLE_RATE and
 * PROPERTY_OUTPUT_FRAMES_PER_BUFFER. Robolectric answers 0 for both, so that AudioManager gives null.
 */
@Implements(AudioSystem.class)
public class ShadowAudioOutput extends ShadowAudioSystem {

	public static final int SAMPLE_RATE = 48000, FRAMES_PER_BUFFER = 192;

	@Implementation
	protected static int getPrimaryOutputSamplingRate() {
		return SAMPLE_RATE;
	}

	@Implementation
	protected static int getPrimaryOutputFrameCount() {
		return FRAMES_PER_BUFFER;
	}
}
