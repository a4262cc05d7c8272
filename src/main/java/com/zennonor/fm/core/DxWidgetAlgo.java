/*
 * Integer widget that re-checks the activity's tamper_filter_1 after each step or setter call and
 * shows its value counted from 1.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

import com.zennonor.fm.ZennonorFMActivity;

public class DxWidgetAlgo extends DxWidgetInteger {
  public DxWidgetAlgo(Context context, AttributeSet attrs) { super(context, attrs); }

  /**
   * Runs after every value change. The Context must be a ZennonorFMActivity. tamper_filter_1 is
   * disabled exactly when native parameter 134 reads 31.
   */
  private void adjust_filter() {
    int algo_index = Native.dx_get_param(0, 134);
    ZennonorFMActivity activity = (ZennonorFMActivity)DxWidgetAlgo.this.getContext();
    activity.tamper_filter_1.disable(algo_index == 31);
  }

  @Override public void inc() { super.inc(); adjust_filter(); }
  @Override public void dec() { super.dec(); adjust_filter(); }

  @Override public void setVal(int value) { super.setVal(value); adjust_filter(); }
  @Override public void setVal2(int value) { super.setVal2(value); adjust_filter(); }
  @Override public void setValNotify(int value) { super.setValNotify(value); adjust_filter(); }

  public String getStringDisplay() {
    // Stored 0..31 shows as 1..32, right-aligned in two characters: stored 4 gives " 5", stored 31
    // gives "32", and any other value gives an empty string.
    int v = 1 + param.get();
    if (v < 1 || v > 32) return "";
    return (v < 10 ? " " : "") + v;
  }
}
