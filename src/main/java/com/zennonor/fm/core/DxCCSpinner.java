/*
 * A Spinner is filled at construction with 128 fixed entries, one for each index from 0 to 127,
 * shown through a DxArrayAdapter limited to three characters per label. The label table is static
 * and is built once for the class.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

public class DxCCSpinner extends Spinner {

	private static final String[] l_names =new String[128];
	static {
		for(int i=0; i<l_names.length; i++) l_names[i]=String.format("", i);
	}
	
	private final int max_char;

	public DxCCSpinner(Context c, AttributeSet attrs) {
		super(c, attrs);
		max_char=3;
		_init();
	}
    
	
	void _init(){  
	    ArrayList<String> obj=new ArrayList<String>();
    	// addAll copies the entries into a new list, so the adapter's list is separate from the
    	// shared static array.
    	obj.addAll(Arrays.asList(l_names));
    	ArrayAdapter<String> dataAdapter=new DxArrayAdapter(getContext(),obj,max_char);
    	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	setAdapter(dataAdapter);
	}

}
