/*
 * Slider that returns to 0x2000 on attach and after each release, once the base class has applied
 * the release position.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DxSliderPitchBend
extends DxSlider {
    private static final short center = 0x2000;

    public DxSliderPitchBend(Context context, AttributeSet attrs, PersistableParam param) {
        super(context, attrs, param);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setVal(center);
    }

    @Override
    public void action(byte act, byte id, short x, short y, float pressure) {
        super.action(act, id, x, y, pressure);

        // Spring back to center on release
        if (act == MotionEvent.ACTION_UP) {
            // setVal clamps to the range and does not notify the bound widget.
            setVal(center);
        }
    }
}
