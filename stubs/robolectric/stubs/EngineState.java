package stubs;

/**
 * STAND-IN side door: the engine stand-in (stubs/engine) makes no sound, so the tests read what it
 * holds here, by the name of the setting in its source (e.g. "porta_time", "a440", "cent3").
 */
public final class EngineState {

	/**
	 * @return synth ch's setting, or a global one, -1 for an unknown name
	 */
	public static native int get(int ch, String name);
}
