/*
 * Horizontal row holding one name field, indented 10 dp and centred vertically. setName replaces
 * the text and requests a new layout so the wrap_content field can resize.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

public class DxLayoutEditText extends LinearLayout
{
	public DxEditText name;
	
	public DxLayoutEditText(Context context, int dx) {
		super(context);

		setPadding(MyPreferences.dpsToPix(10),0,0,0);
		
		name = new DxEditText(context);
		name.setPadding(0,0,0,0);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
		name.setLayoutParams(lp);
		
		addView(name);
	}
	
	public void setName(String s) {
		name.setTextInvalidate(s);
		name.requestLayout();
	}
	
	public String getName() {
		return name.getText().toString();
	}

}
