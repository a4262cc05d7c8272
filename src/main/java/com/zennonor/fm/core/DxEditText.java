/*
 * An EditText draws its own content in DxFont, ten characters wide, in place of the platform text
 * rendering, and adds a blinking cursor. The blink phase comes from the clock in 512 ms steps.
 * Each draw schedules the next redraw at the next step boundary, so the view keeps repainting
 * while it is shown.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.text.InputFilter;
import android.widget.EditText;

public class DxEditText extends EditText{

	private final int max ;
	private long next_blink;
	private boolean blink;
		
	public DxEditText(Context context) {
		super(context);
		max=10;
		setCompoundDrawablePadding(0);
		setPadding(0, 0, 0, 0);
		// This only seeds the first comparison in onDraw. A value below 500 is below any current
		// time, so the first draw always computes the phase.
		next_blink=System.currentTimeMillis()%500;
		setIncludeFontPadding(false);
		setLineSpacing(0, 1);
		setSingleLine(true);
		setLines(1);
		setCursorVisible(true);
		setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
		
	}
	
	public void setTextInvalidate(String s) {
		setText(s);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long now=System.currentTimeMillis();
		if (now>next_blink){
			// Bit 9 of the time flips every 512 ms; for example, now=1536 gives 1536>>9=3, which
			// is odd, so blink is false.
			blink=((now>>9)&1)==0 ? true : false;
			// This rounds down to a multiple of 512 and adds 512; for example, now=1600 gives
			// 1536+512=2048.
			next_blink=((now>>9)<<9)+512;
		}
		
		canvas.translate(getPaddingLeft(), getPaddingBottom());
		DxFont.draw(canvas, getText().toString(), max, false, PaintBox.themeWidgetLayout);
		
		if (blink && hasFocus()){
			int i=getSelectionStart();
			// A selection just past a full ten-character text puts the cursor on the last cell:
			// i=10 becomes 9.
			i= i<max ? i : max-1;
			DxFont.draw_cursor(canvas, i, PaintBox.themeWidgetLayout);
		}
		canvas.translate(-getPaddingLeft(), -getPaddingBottom());


	    // The delay runs until the next blink boundary, and it is posted again on every draw.
	    postInvalidateDelayed(next_blink-now);
		
		
	}
	
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h= MyPreferences.getActualMeasure(heightMeasureSpec, DxFont.getH()+getPaddingTop()+getPaddingBottom());
		int w= MyPreferences.getActualMeasure(widthMeasureSpec,  DxFont.getW(max)    +getPaddingLeft()+getPaddingRight());  //max 10 char
		setMeasuredDimension(w, h);
	}
	
}
