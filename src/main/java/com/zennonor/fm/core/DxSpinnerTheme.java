/*
 * A spinner listing PaintBox's theme names through a DxArrayAdapter limited to 8 characters and
 * the standard dropdown layout. It adds no selection handling of its own.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

public class DxSpinnerTheme extends Spinner {

    private final int max_char;
    
    public DxSpinnerTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        max_char = 8;
        _init();
    }
    
    void _init() {
        ArrayAdapter<String> adapter = new DxArrayAdapter(getContext(), new ArrayList<String>(Arrays.asList(PaintBox.getThemeNames())), max_char);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }
    
}
