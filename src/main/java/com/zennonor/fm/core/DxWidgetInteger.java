/*
 * Base integer widget that shows the stored value right-aligned and steps it by one within [_min,
 * _max].
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

public class DxWidgetInteger extends DxWidget {
  private final String frm;

  //------------------------------------------------------------------------------------------------------------------
  public DxWidgetInteger(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Builds a format such as "%2s" for _nb_char 2, so value 5 shows as " 5".
    frm = String.format(Locale.US, "%%%ds", _nb_char);
  }

  /**
   * Unlike setVisibility, this also reports the change to the framed layout.
   */
  public void setVisibilityForward(int visibility) { super.setVisibility(visibility); if (dxFramedLayout != null) dxFramedLayout.notifVisibility(this, visibility); }

  protected String getStringDisplay() {
    final int arg = param.get();
    return String.format(Locale.US, frm, arg);
  }

  //------------------------------------------------------------------------------------------------------------------
  @Override public void inc() {
    int v = param.get();
    // At a bound the step is ignored and nothing is redrawn.
    if (v >= _max) return;
    param.set(1 + v);
    updateView();
  }
  @Override public void dec() {
    int v = param.get();
    if (v <= _min) return;
    param.set(-1 + v);
    updateView();
  }

  public void setHigh(boolean fl) {
    display.setHigh(fl);
  }
}
