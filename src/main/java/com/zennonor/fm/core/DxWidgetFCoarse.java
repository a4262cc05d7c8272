/*
 * Integer widget that labels the coarse frequency value and passes it to a listener each time the
 * label is built.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

public class DxWidgetFCoarse extends DxWidgetInteger {
	private FrequencyBlockListener operator;
	private int last_position = 0;
	private static String[] t = new String[4];
	static {
		t[0] = "1.000Hz";
		t[1] = "10.00Hz";
		t[2] = "100.0Hz";
		t[3] = "1000.Hz";
	}
	private boolean _fx = false;
	
	public DxWidgetFCoarse(Context context, AttributeSet attrs) {
		super(context, attrs);
		display.setMaxChar(7);
	}

	void setFixed(boolean fx) {
		_fx = fx;
		invalidate();
		updateView();
	}
	
	@Override
	public String getStringDisplay() {
		last_position = param.get();
		if (operator != null)
			operator.notifCoarse(last_position);
		// In fixed mode the value, taken mod 4, picks one of four decade labels, so 5 shows
		// 10.00Hz. Otherwise 0 shows 0.5 and any other value shows itself.
		if (_fx)
			return t[last_position % 4];
		if (last_position == 0)
			return "0.5";
		return "" + last_position;
	}
	
	public void setFrequencyBlockListener(FrequencyBlockListener operator) {
		this.operator = operator;

	}
	public int getCoarse() {
		return last_position;
		
	}

}
