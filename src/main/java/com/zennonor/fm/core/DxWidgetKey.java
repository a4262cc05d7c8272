/*
 * Integer widget that shows the value as a note name and octave after shifting it up by 24.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

// affiche le paramètre sous forme de note et d'octave.
public class DxWidgetKey extends DxWidgetInteger {
  public DxWidgetKey(Context context, AttributeSet attrs) {
    super(context, attrs);
    display.setMaxChar(4);
  }

  public static final String[] t = { "A ", "A#", "B ", "C ", "C#", "D ", "D#", "E ", "F ", "F#", "G ", "G#" };
  private static String keyToString(byte note, byte octave) {
    String keyStr;
    try {
      // A negative note index throws and falls back to "??" with the octave.
      keyStr = t[note] + octave;
    } catch (Exception e) {
      keyStr = "??" + octave;
    }
    return keyStr;
  }

  //----------------------------------------------------------------------------------------------------------------
  protected String _key_drift(byte drift) {
    final byte arg = (byte) (param.get() + drift);
    final byte key = (byte) (arg % 12);
    // Notes count from A but the octave changes at C: value 0 gives arg 24 and "A -1", while value
    // 3 gives arg 27 and "C 0".
    final byte octave = (byte) ((arg + 9) / 12 - 3);
    return keyToString(key, octave);
  }

  //----------------------------------------------------------------------------------------------------------------
  public String getStringDisplay() {
    return _key_drift((byte)24);
  }
}
