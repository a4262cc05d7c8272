/*
 * Integer widget whose value is pinned to 12 whenever a nonzero step is set through setStepVal;
 * with step 0 it steps like a plain integer widget.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

public class DxWidgetIntegerPB extends DxWidgetInteger {
  private int step = 0;

  public DxWidgetIntegerPB(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public void setVal(int value) {
    // This bypasses the base class clamping, so with step 0 any value is stored as given.
    if (step != 0) value = 12;
    param.set(value);
    updateView();
  }
  @Override public void setValNotify(int value) {
    if (step != 0) value = 12;
    super.setValNotify(value);
    updateView();
  }
  /**
   * Reapplies the current value so a new nonzero step forces 12 at once.
   */
  public void setStepVal(int np) { step = np; setVal(param.get()); }

  //----------------------------------------------------------------------------------------------------------------
  public String getStringDisplay() {
    final int n = param.get();
    // Always a two-character field, whatever nbChar says.
    return String.format(Locale.US, "%2d", n);
  }

  //----------------------------------------------------------------------------------------------------------------
  @Override public void inc() {
    if (step == 0)
      super.inc();
    else
      param.set(12);    // avec un pas actif, la valeur est forcée à 12.
    updateView();
  }

  @Override public void dec() {
    if (step == 0)
      super.dec();
    else
      setVal(12);    // avec un pas actif, la valeur est forcée à 12.
    updateView();
  }
}
