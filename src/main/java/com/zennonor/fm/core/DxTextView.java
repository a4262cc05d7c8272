/*
 * A custom-drawn text field that renders its string with DxFont, or as digits with DxFontDigit in
 * LED mode. Its width is sized to a character count that setText only ever grows. Touch actions go
 * to an ActionMover built from the IncDec listener, and its answer sets the highlight. Horizontal
 * slides are left to an enclosing framed layout, and a DxWidget parent is told about highlight
 * changes. Both helpers are looked up on attach and dropped on detach.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.zennonor.fm.utils.InterceptSlide;
import com.zennonor.fm.utils.ViewHelpers;

public class DxTextView extends View implements MotEvDispatchable {

    private InterceptSlide interceptSlide;
    private ActionMover _mover;
    private int maxChar = 0;
    private String _text;
    private String voidChar = "";
    private boolean fl_high = false;
    private DxWidget parent;
    private boolean fl_led;
    private boolean disable = false;
    
    public DxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public DxTextView(Context context) {
        super(context);
    }
    
    public void setIncDecListener(IncDec dec) {
        _mover = new ActionMover(dec);
    }
    
    public void setLED() {
        fl_led = true;
    }
    
    public void disable(boolean flag) {
        disable = flag;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        c.translate(getPaddingLeft(), getPaddingBottom());
        // LED mode parses the text as an integer, so it needs numeric text. When disabled, a run
        // of spaces at full width replaces the text, so the field looks blank but keeps its size.
        if (fl_led)
            DxFontDigit.draw(c, Integer.parseInt(_text), maxChar, fl_high, false);
        else
            DxFont.draw(c, disable ? voidChar : _text, maxChar, fl_high, PaintBox.themeWidgetLayout);
        c.translate(-getPaddingLeft(), -getPaddingBottom());
        super.onDraw(c);
    }
    
    public void setText(String text) {
        // Identical text skips relayout. Longer text widens maxChar and the blank string, e.g.
        // "12345" after a maximum of 3 makes both 5. Shorter text never narrows the field.
        if (text.equals(_text)) return;
        _text = text;
        if (text.length() > maxChar) {
            maxChar = text.length();
            voidChar = new String(new char[maxChar]).replace('\0', ' ');
        }
        requestLayout();
        invalidate();
    }
    
    public String getText() {
        return _text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width set yet, the text length is used, or 2 when there is no text. Whatever is
        // chosen becomes maxChar from then on.
        int c = (maxChar == 0 ? (_text != null ? _text.length() : 2) : maxChar);
        setMeasuredDimension(
                MyPreferences.getActualMeasure(widthMeasureSpec, (fl_led ? DxFontDigit.getW(c) : DxFont.getW(c)) + (getPaddingLeft() + getPaddingRight())),
                MyPreferences.getActualMeasure(heightMeasureSpec, DxFont.getH() + getPaddingTop() + getPaddingBottom()));
        maxChar = c;
        voidChar = new String(new char[maxChar]).replace('\0', ' ');
    }
    
    public void setMaxChar(int max_char) {
        maxChar = max_char;
        voidChar = new String(new char[maxChar]).replace('\0', ' ');
    }

    @Override
    public void action(byte action, byte id, short x, short y, float f) {
        // A horizontal slide belongs to the framed layout, so it never reaches the mover.
        if (interceptSlide != null && interceptSlide.isActionHorizontal(action, x, y))
            return;
        // A disabled field ignores touches. Otherwise the mover's answer sets the highlight, and
        // the DxWidget parent mirrors it.
        if (_mover != null && !disable) {
            setHigh(_mover.actionDown(action, x, y));
            if (parent != null)
                parent.highlight(fl_high);
            if (_mover.isToRefresh())
                invalidate();
        }
    }
    
    public void setHigh(boolean mode) {
        fl_high = mode;
        invalidate();
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        DxLayoutFramed layout = ViewHelpers.reachFramedLayout(this);
        interceptSlide = (layout != null ? new InterceptSlide(layout) : null);
        // The parent is kept only when it is a DxWidget, so highlight forwarding is skipped for
        // any other parent.
        parent = ((View) getParent()) instanceof DxWidget ? (DxWidget) ((View) getParent()) : null;
    }

    @Override
    public void onDetachedFromWindow() {
        interceptSlide = null;
        parent = null;
        super.onDetachedFromWindow();
    }

}
