/*
 * Green-backed row with a one-line, 10-character edit field bound to the native voice name at
 * index 0. The field shows an empty string when the native side returns null.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EditTextName extends LinearLayout implements TextWatcher
{
    private DxEditText spin;

    public EditTextName(Context context, AttributeSet attrs)
    {
	super(context,attrs);

	setPadding(0,0,0,0);

	spin = new DxEditText(context);
	String text = Native.dx_get_voice_name(0);
	if (text!=null)
	    spin.setText(text);
	else
	    spin.setText("");
	InputFilter[] tif={new InputFilter.LengthFilter(10)};
	spin.setFilters(tif);
	spin.setIncludeFontPadding(false);
	spin.setLineSpacing((float)0.0,(float)0.0);
	spin.setSingleLine(true);
	spin.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	spin.setLines(1);
	setBackgroundColor(Color.GREEN);
	addView(spin);
	// Attached after the initial setText, so filling the field does not write back to the native
	// side.
	spin.addTextChangedListener(this);
    }

    public void changeOper()
    {
	String text= Native.dx_get_voice_name(0);
	if (text!=null)
	    spin.setTextInvalidate(text);
	else
	    spin.setTextInvalidate("");
    }

    public void afterTextChanged(Editable s)
    {
	Native.dx_set_voice_name(0,s.toString());
    }

    /**
     * Receives the text as it was before the edit, so the native name holds the old value until
     * onTextChanged and afterTextChanged write the new one.
     */
    public void beforeTextChanged(CharSequence s,int start,int count,int after)
    {
	Native.dx_set_voice_name(0,s.toString());
    }

    public void onTextChanged(CharSequence s,int start,int before,int count)
    {
	Native.dx_set_voice_name(0,s.toString());
    }
}
