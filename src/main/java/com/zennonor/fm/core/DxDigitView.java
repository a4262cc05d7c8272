/*
 * A View shows an integer in the segment-digit font DxFontDigit, three digits wide. Touch events
 * pass through action() to an ActionMover built from the IncDec given to setListener. The mover's
 * return value sets the highlight, and its refresh flag decides whether to redraw, while the shown
 * number changes only through setValue.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

// this class refreshes itself with an action provided by ActionMover
// and it draws that value
// the IncDec callback provided will return that value for each interaction
public class DxDigitView extends View implements MotEvDispatchable{
	private ActionMover _mover;
	private final int maxChar;
	private int num;
	private boolean fl_dot;
	private boolean _fl_active;

	public DxDigitView(Context context) {
		super(context);
		maxChar=3;
		num=0;
		_fl_active=false;
	}
	
	public void setListener(IncDec l){
		_mover=new ActionMover(l);
	}
    
	
	protected void onDraw(Canvas canvas) {
		canvas.translate(getPaddingLeft(), 0);
	    DxFontDigit.draw(canvas, num, maxChar, _fl_active, fl_dot);
		canvas.translate(-getPaddingLeft(), 0);
	}
	
	public void setValue(int val){
		num=val;
		invalidate();
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width of three and a half digits leaves room for the dot, matching the width
		// DxFontDigit.draw fills when maxChar is above 1.
		int w=DxFontDigit.getW(maxChar+.5)+getPaddingLeft()+getPaddingRight();
		int h=DxFontDigit.getH();
		setMeasuredDimension(w, h);
		
	}
    
    public void action(byte _act, byte _id, short _x, short _y, float _z)  {
    	// Events that arrive before setListener are ignored.
    	if (_mover==null) return;
    	_fl_active=_mover.actionDown(_act, (short) _x, (short)_y);
    	if (_mover.isToRefresh()) invalidate();
	}

	public void setDot(boolean status) {
		if (fl_dot!=status){
			fl_dot=status;
			// The dot state is passed to the current mover only, so setDot called before
			// setListener is not passed to the mover created later.
			if (_mover!=null) _mover.set_no_infinite(status);
			invalidate();
		}
	}
	
}
