/*
 * Fine-tuning widget that shows the value in tenths with a sign over -500..500. Its title switches
 * between the android:text title and an alternate one according to a stored preference.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zennonor.fm.R;

import java.util.Locale;

public class DxWidgetKeyFineTuning extends DxWidgetTwinInteger {
  /**
   * Read from the title DxWidget built from android:text, which exists by the time field
   * initializers run.
   */
  private final String main_title = (String) title.getText();
  private boolean _fl_alternate;
  private final String alternate_title;

  //----------------------------------------------------------------------------------------------------------------
  public DxWidgetKeyFineTuning(Context context, AttributeSet attrs) {
    super(context, attrs);

    display.setMaxChar(5);
    // These bounds replace the ones read by the base constructor.
    _min = -500;
    _max = 500;
    _fl_alternate = false;

    // lecture du titre alternatif.
    final TypedArray spe = context.obtainStyledAttributes(attrs, R.styleable.Zennonor);
    final String alt_title = spe.getString(R.styleable.Zennonor_alternateTitle);
    // Without alternateTitle, both titles are the same text.
    if (alt_title == null)
      alternate_title = (String) title.getText();
    else
      alternate_title = alt_title;
    spe.recycle();
  }

  //----------------------------------------------------------------------------------------------------------------
  @Override public String getStringDisplay() {
    final int arg = param.get();
    String st;
    // Tenths with two integer digits: 123 shows "+12.3" and -7 shows "-00.7".
    if (arg >= 0)
      st = String.format(Locale.US, "+%02d.%d", arg / 10, arg % 10);
    else
      st = String.format(Locale.US, "-%02d.%d", (-arg) / 10, (-arg) % 10);
    return st;
  }

  // on restaure le titre selon la préférence persistée.
  @Override public void onAttachedToWindow() {
    // The key is "flalt" plus the parameter's persist name; the title is set before
    // super.onAttachedToWindow reads and displays the value.
    _fl_alternate = MyPreferences.getBoolean("flalt" + param.getPersist(), false);
    title.setText(_fl_alternate ? alternate_title : main_title);
    super.onAttachedToWindow();
  }
}
