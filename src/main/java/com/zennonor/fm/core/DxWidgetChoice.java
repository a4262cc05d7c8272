/*
 * Integer widget that cycles through labels, taken from the constructor argument or from the
 * stringRef array resource, and shows the label at the current index. The range is forced to
 * 0..length-1, and inc and dec wrap around at both ends.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zennonor.fm.R;

public class DxWidgetChoice extends DxWidgetInteger {
  private final String[] strings;

  public DxWidgetChoice(Context context, AttributeSet attrs) {
    this(context, attrs, null);
  }

  public DxWidgetChoice(Context context, AttributeSet attrs, String[] strings) {
    super(context, attrs);
    if (strings != null) {
      display.setMaxChar(makeMaxTextLength(strings));
      // _max is the last index, so four labels give the range 0..3.
      _max = strings.length - 1;
    } else {
      final TypedArray spe = context.obtainStyledAttributes(attrs, R.styleable.Zennonor);
      final int strings_as_ref = spe.getResourceId(R.styleable.Zennonor_stringRef, -1);
      // Without labels _max stays 0, so inc and dec do nothing and the padded number is shown.
      if (strings_as_ref != -1) {
        strings = getResources().getStringArray(strings_as_ref);
        display.setMaxChar(makeMaxTextLength(strings));
        _max = strings.length - 1;
      } else
        _max = 0;
      spe.recycle();
    }
    // _min is forced to 0 whatever iniMin said, to match array indexes.
    _min = 0;
    this.strings = strings;
  }

  //----------------------------------------------------------------------------------------------------------------
  private int makeMaxTextLength(String[] strings) {
    // Length of the longest label, used as the display width; an empty array gives 0.
    int len = 0;
    for (String s : strings)
      if (len < s.length()) len = s.length();
    return len;
  }

  //----------------------------------------------------------------------------------------------------------------
  public String getStringDisplay() {
    final int n = param.get();
    // An index outside 0.._max, or no labels at all, falls back to the padded number.
    if (n < 0 || n > _max || strings == null)
      return super.getStringDisplay();
    return strings[n];
  }

  //----------------------------------------------------------------------------------------------------------------
  @Override public void inc() {
    if (_max == _min) return;
    // Wraps to 0 from the top: with four labels, 3 goes to 0.
    if (param.get() >= _max)
      param.set(0);
    else
      param.set(1 + param.get());
    updateView();
  }

  @Override public void dec() {
    if (_max == _min) return;
    // Wraps to _max from 0: with four labels, 0 goes to 3.
    if (param.get() <= 0)
      param.set(_max);
    else
      param.set(-1 + param.get());
    updateView();
  }
}
