/*
 * Shows a beat count as "beat:" followed by "num/denom" when num is nonzero, so beat 3, num 1,
 * denom 4 gives "3:1/4".
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

public class DxWidgetBeat extends DxWidgetInteger {
  public DxWidgetBeat(Context context, AttributeSet attrs) { super(context, attrs); }
  private int beat, num, denom;

  @Override protected String getStringDisplay() {
    String s = beat + ":";
    if (num != 0)
      s = s + num + "/" + denom;
    return s;
  }

  public void setBeat(int b) { beat = b; updateView(); }
  /**
   * setNum and setDenom do not redraw; only setBeat does, so set it last.
   */
  public void setNum(int n) { num = n; }
  public void setDenom(int d) { denom = d; }
}
