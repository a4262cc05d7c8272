/*
 * An abstract base View for icons that receive touch through action() and pass each event to an
 * InterceptSlide tied to the nearest DxLayoutFramed ancestor. The interceptor is created on attach
 * and dropped on detach.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zennonor.fm.utils.InterceptSlide;
import com.zennonor.fm.utils.ViewHelpers;

public abstract class DxIcon extends View implements Updater, MotEvDispatchable {

	protected InterceptSlide interceptSlide;
	
	public DxIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DxIcon(Context context) {
		super(context);
	}

	@Override
	public void action(byte _act, byte _id, short _x, short _y, float _z) {
		// The horizontal result is discarded here, so in this class the call only feeds the event
		// to the interceptor.
		if (interceptSlide!=null) interceptSlide.isActionHorizontal(_act, _x, _y);
	}


    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        DxLayoutFramed v=ViewHelpers.reachFramedLayout(this);
        interceptSlide=v!=null ? new InterceptSlide(v) : null;
    }
    
	public void onDetachedFromWindow() {
		interceptSlide=null;
		super.onDetachedFromWindow();
    }

}
