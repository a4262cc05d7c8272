/*
 * Integer widget that shows a sign character before the magnitude.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

public class DxWidgetIntegerSigned extends DxWidgetInteger {
  private final String frm;

  //------------------------------------------------------------------------------------------------------------------
  public DxWidgetIntegerSigned(Context context, AttributeSet attrs) {
    super(context, attrs);

    // For _nb_char 3 this gives "%c%2s", so -5 shows "- 5", 5 shows "+ 5" and 0 shows "  0".
    frm = String.format(Locale.US, "%%c%%%ds", _nb_char - 1);
  }

  protected String getStringDisplay() {
    final int arg = param.get();
    char sign = (arg < 0) ? '-' : (arg > 0) ? '+' : ' ';
    return String.format(Locale.US, frm, sign, Math.abs(arg));
  }
}
