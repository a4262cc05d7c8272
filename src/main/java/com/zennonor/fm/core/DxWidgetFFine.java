/*
 * Frequency widget with two display modes chosen by setFixed. In fixed mode it shows a frequency
 * in Hz from a scale of 1, 10, 100 or 1000 picked by the coarse value times a ratio from the table
 * indexed by the value. Otherwise it shows the coarse value times (1 + value/100). setCoarse and
 * setFixed both redraw, and in fixed mode the value must stay within the table's 0..99 indexes.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

public class DxWidgetFFine extends DxWidgetInteger {
  private static final double[] fxScales = { 1, 10, 100, 1000 };
  private static final double[] centRatios = {
     1.0,    1.023,  1.047,  1.072,  1.096,  1.122,  1.148,  1.175,  1.202,  1.230,  // 0- 9
     1.259,  1.288,  1.318,  1.349,  1.380,  1.413,  1.445,  1.479,  1.514,  1.549,  //10-19
     1.585,  1.622,  1.660,  1.698,  1.738,  1.778,  1.820,  1.862,  1.905,  1.950,  //20-29
     1.995,  2.042,  2.089,  2.138,  2.188,  2.239,  2.291,  2.344,  2.399,  2.455,  //30-39
     2.512,  2.570,  2.630,  2.692,  2.754,  2.818,  2.884,  2.951,  3.020,  3.090,  //40-49
     3.162,  3.236,  3.311,  3.388,  3.467,  3.548,  3.631,  3.715,  3.802,  3.890,  //50-59
     3.981,  4.074,  4.169,  4.266,  4.365,  4.467,  4.571,  4.677,  4.786,  4.898,  //60-69
     5.012,  5.129,  5.248,  5.370,  5.495,  5.623,  5.754,  5.888,  6.026,  6.166,  //70-79
     6.310,  6.457,  6.607,  6.761,  6.918,  7.079,  7.244,  7.413,  7.586,  7.762,  //80-89
     7.943,  8.128,  8.318,  8.511,  8.710,  8.913,  9.120,  9.333,  9.550,  9.772,  //90-99
  };

  /**
   * Coarse multiplier; 0.5 stands in for coarse 0 outside fixed mode.
   */
  private double _coarse = 0.5;
  private boolean _fx = false;

  //--------------------------------------------------------------------------------------------------------
  public DxWidgetFFine(Context context, AttributeSet attrs) {
    super(context, attrs);
    display.setMaxChar(7);
  }

  //--------------------------------------------------------------------------------------------------------
  void setFixed(boolean b) {
    _fx = b;
    // Leaving fixed mode with coarse 0 restores 0.5 so the ratio is never zero.
    if (!b && _coarse == 0) _coarse = 0.5;
    updateView();
  }

  void setCoarse(int cr) {
    if (!_fx && cr == 0)
      _coarse = 0.5;
    else
      _coarse = cr;
    updateView();
  }

  //--------------------------------------------------------------------------------------------------------
  public String getStringDisplay() {
    String st;
    if (_fx) {
      // The coarse value picks the scale modulo 4: coarse 2 and value 50 give 100 * 3.162 = 316.2,
      // shown as "316.2Hz"; the decimals shrink as d grows so the text keeps about the same width.
      double d = fxScales[((int)_coarse) % fxScales.length] * centRatios[param.get()];
      if (d < 10.)
        st = String.format(Locale.US, "%.3fHz", d);
      else if (d < 100.)
        st = String.format(Locale.US, "%.2fHz", d);
      else if (d < 1000.)
        st = String.format(Locale.US, "%.1fHz", d);
      else
        st = String.format(Locale.US, "%.0f.Hz", d);
    }
    else {
      double d = _coarse * (1 + param.get() / 100.);
      // With coarse 0.5 the ratio is capped at 0.99, so value 99 gives 0.995 and shows "0.99";
      // coarse 1 and value 50 give "1.50".
      if (_coarse == 0.5 && d > 0.99) d = 0.99;
      st = String.format(Locale.US, "%.2f", d);
    }
    return st;
  }
}
