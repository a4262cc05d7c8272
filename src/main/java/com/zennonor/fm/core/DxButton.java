/*
 * A custom View draws a framed button with its label from the android:text attribute, rendered in
 * the bitmap font DxFont and centred by offsets worked out while measuring. Touch events come in
 * through action() rather than onTouchEvent. A press highlights the label, and a release clears
 * the highlight and calls the PseudoMenu given to setLaunchListener. When the button is attached
 * under a DxLayoutFramed, an InterceptSlide sees each event first, and a gesture it reports as
 * horizontal is dropped, so the button does not react.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zennonor.fm.utils.InterceptSlide;
import com.zennonor.fm.utils.ViewHelpers;

public class DxButton extends View implements MotEvDispatchable{

	protected InterceptSlide interceptSlide;

	/**
	 * Target of click(); while it is null, a release redraws but launches nothing.
	 */
	private PseudoMenu _launch;
	
	/**
	 * The centring offsets are set only in onMeasure, so onDraw depends on a measure pass having
	 * run first.
	 */
	private int Hshift;
	private int Wshift;
	private final Rect clip=new Rect();
	
	private String title;
	private boolean fl_high;

	public DxButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray t=context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
		title=t.getString(0);
		// A missing text attribute falls back to a placeholder, so later title.length() calls
		// never see null.
		if (title==null) title="??";
		t.recycle(); 
		fl_high=false;
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0,0, getWidth(), getHeight(), PaintBox.themeIcon.getBackground());

		// Shrinking the clip by one pixel on the right and bottom keeps the outline's far edges
		// inside the view.
		canvas.getClipBounds(clip);clip.bottom--;clip.right--;
		canvas.drawRect(clip, PaintBox.themeIcon.getLine());
		
		canvas.translate(Wshift, Hshift);
	
		DxFont.draw(canvas, title, title.length(),fl_high,PaintBox.themeIcon);
		// Undoing the translation keeps later drawing on this canvas from being offset.
		canvas.translate(-Wshift, -Hshift);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w=MyPreferences.getActualMeasure(widthMeasureSpec, DxFont.getW(title.length())+2);
		int h=MyPreferences.getActualMeasure(heightMeasureSpec, DxFont.getH()+2);
		setMeasuredDimension(w, h);
		// For example, a measured height of 20 with DxFont.getH() giving 14 yields Hshift 3.
		Hshift=(h-DxFont.getH())/2;
		Wshift=(w-DxFont.getW(title.length()))/2;
	}
	
    public void action(byte _act, byte _id, short _x, short _y, float _z)  {
        if (interceptSlide!=null && interceptSlide.isActionHorizontal(_act, _x, _y)) return;
    	switch (_act)
        {
        case MotionEvent.ACTION_DOWN:
        	fl_high=true;
		    invalidate();
            break;

        case MotionEvent.ACTION_UP: 
		    fl_high=false;
		    // Every ACTION_UP that reaches here fires click(), with no check that the touch ended
		    // inside the button.
		    click();
		    invalidate();
            break;
        }
	}

    void click() {
    	if (_launch==null) return;
    	_launch.launchFunction(this);
	}

	public void setLaunchListener(PseudoMenu l) {
		_launch=l;
	}

	public void onAttachedToWindow() {

        super.onAttachedToWindow();
        DxLayoutFramed v=ViewHelpers.reachFramedLayout(this);
        // The interceptor is rebuilt on each attach and stays null when no framed ancestor is
        // found, which turns off the slide check.
        interceptSlide=v!=null ? new InterceptSlide(v) : null;
	    
    }
	
	public void onDetachedFromWindow() {
		interceptSlide=null;
		super.onDetachedFromWindow();
    }
}
