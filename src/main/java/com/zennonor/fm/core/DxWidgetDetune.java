/*
 * Formats a detune parameter as a signed offset in a two-character display.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

// WidgetInteger centré sur 7, affiché avec signe +/- en tête
public class DxWidgetDetune extends DxWidgetInteger {
  public DxWidgetDetune(Context context, AttributeSet attrs) {
    super(context, attrs);
    display.setMaxChar(2);
  }

  public String getStringDisplay() {
    int arg = (param.get() - 7);
    // Value 10 gives "+3", 4 gives "-3" and 7 gives " 0".
    return (arg == 0) ? " 0" : (arg > 0 ? ("+" + arg) : ("-" + (-arg)));
  }
}
