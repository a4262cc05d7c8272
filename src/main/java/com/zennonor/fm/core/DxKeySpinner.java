/*
 * Fills a spinner with 61 note labels, each built from DxWidgetKey.t plus an octave digit, shown
 * through a DxArrayAdapter given a max_char of 3.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

public class DxKeySpinner extends Spinner {

	private static final String[] l_names = new String[61];
	private final int max_char;
	static {
		// The octave digit rises at indices 3, 15, 27 and so on: index 0 gets 0, index 3 gets 1,
		// index 60 gets 5.
		for (int f = 0; f < l_names.length; f++)
			l_names[f] = DxWidgetKey.t[f % 12] + ((f + 9) / 12);
	}

	public DxKeySpinner(Context context, AttributeSet a) {
		super(context, a);
		this.max_char = 3;
		_init();
	}

	void _init() {
		ArrayAdapter<String> adp = new DxArrayAdapter<String>(getContext(),
				new ArrayList<String>(Arrays.asList(l_names)), max_char);
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adp);
	}


}
