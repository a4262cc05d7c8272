/*
 * Draws a vertical slider whose cursor position maps linearly onto _min.._max, with the highest
 * value at the top, and keeps the value in a PersistableParam. Touches arrive through action: a
 * press records the offset between finger and cursor, and each move and the release turn the
 * finger position back into a value. onMeasure sets the cursor half-height _potH and the travel
 * _limit, which both drawSlider and action rely on. onDraw stores the cursor position that
 * drawSlider returns in pos for the next press. An optional bound DxWidget mirrors the value both
 * ways.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zennonor.fm.R;
import com.zennonor.fm.utils.InterceptSlide;
import com.zennonor.fm.utils.ViewHelpers;

public class DxSlider extends View implements MotEvDispatchable, GetSet {
    /**
     * Widget mirroring this slider; rebindWidget swaps it, and setValNotify and
     * updateToBoundWidget push values to it.
     */
    private DxWidget boundWidget;
    /**
     * Cursor center y in pixels from the last onDraw; ACTION_DOWN measures the finger offset from
     * it.
     */
    private int pos;

    private PersistableParam _param;
    private boolean          _fl_active;

    private int _W;
    private int _H;

    private int _Worg;
    private int _Horg;

    /**
     * Offset from finger to cursor taken on press, so a drag moves the cursor by the finger's
     * motion instead of jumping it under the finger.
     */
    private int _deltay;

    private int _potH;
    /**
     * Pixel travel of the cursor: the height minus one cursor half at each end. It stays zero
     * until the first measure.
     */
    private int _limit;

    private int _min;
    private int _max;

    private       boolean ledCursor  = false;
    private       boolean flDisabled = false;
    /**
     * True only for the context-only constructor; drawSlider then uses the second line paint for
     * the frame.
     */
    private final boolean flHard;

    private InterceptSlide interceptSlide;

    public void setLedCursor(boolean b) {
        ledCursor = b;
        invalidate();
    }

    public boolean getLedCursor() {
        return ledCursor;
    }

    public DxSlider(Context context) {
        super(context);

        _limit = 0;

        flHard = true;

        _init(context, null, null);
    }

    public DxSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        _limit = 0;

        flHard = false;

        _init(context, attrs, null);
    }

    public DxSlider(Context context, AttributeSet attrs, PersistableParam param) {
        super(context, attrs);

        _limit = 0;

        flHard = false;

        _init(context, attrs, param);
    }

    private void _init(Context context, AttributeSet attrs, PersistableParam param) {
        if( attrs != null ) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Zennonor);

            // A param passed in wins over the attributes and skips the cursint check on that path,
            // though min and max are still read from the attributes.
            if( param != null )
                _param = param;
            else {
                // A cursint value turns on the numeric readout drawn inside the
                // cursor.
                if( a.getString(R.styleable.Zennonor_cursint) != null ) {
                    setLedCursor(true);
                }

                if( a.getString(R.styleable.Zennonor_persist) != null ) {
                    _param = new PersistableParam(a);
                }
            }

            _min = a.getInt(R.styleable.Zennonor_min, 0);
            _max = a.getInt(R.styleable.Zennonor_max, 99);

            a.recycle();
        }

        // Without a param, a default one is made and the range becomes 0..0, so _set_val clamps
        // every value to 0 until setRange or rebindWidget supplies a range.
        if( _param == null ) {
            _param = new PersistableParam(0, -1, null, 0, 99, -1);
            _min = 0;
            _max = 0;
        }

        _compute_graphics();
    }

    public void disable( boolean disabled ) {
        flDisabled = disabled;
        invalidate();
    }

    public DxWidget getBoundWidget() {
        return boundWidget;
    }

    /**
     * Unbinds the old widget before adopting the new one's range and value. setRange does not
     * redraw, so the redraw comes only from setVal, and only when the value changes.
     */
    public void rebindWidget(DxWidget newBoundWidget) {
        if (boundWidget != null) {
            boundWidget.bind(false);  // Detach bound DxWidget
        }

        boundWidget = newBoundWidget;

        if (boundWidget != null) {
            setRange(
                boundWidget.getMin(),
                boundWidget.getMax()
            );
            setVal(boundWidget.getVal());
            boundWidget.bind(true);  // Associate new bound DxWidget
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With no enclosing framed layout, interceptSlide stays null and every touch goes to the
        // slider.
        DxLayoutFramed framedLayout = ViewHelpers.reachFramedLayout(this);
        if (framedLayout != null) {
            interceptSlide = new InterceptSlide(framedLayout);
        }
    }

    //
    // from interface GetSet
    //

    /**
     * Set slider value -- as received from bound widget or internally
     */
    @Override
    public void setVal(int v) {
        _set_val(v);
    }

    /**
     * Set slider value -- notify directly input widget
     */
    @Override
    public void setValNotify( int v ) {
        // Forwards only when the stored value changed, so a value the param already holds is not
        // sent back to the widget.
        boolean change = _set_val(v);
        if (change && boundWidget != null) {
            boundWidget.setValNotify(v);
        }
    }

    @Override
    public int getVal() {
        return _param.get();
    }

    public void updateFromBoundWidget() {
        if( boundWidget == null ) {
            return;
        }

        // Pulls the value without notifying anyone, unlike updateToBoundWidget, which pushes with
        // notification.
        _set_val( boundWidget.getVal() );
    }

    public void updateToBoundWidget() {
        if( boundWidget == null )
            return;

        boundWidget.setValNotify( this.getVal() );
    }

    /**
     * No redraw here, unlike setMax; the new range shows only at the next draw.
     */
    public void setRange(int min, int max) {
        _min = min;
        _max = max;
    }

    public void setMax(int max) {
        _max = max;
        invalidate();
    }

    /**
     * Static and fed only by its arguments; returns the cursor's center y. The center is dy +
     * (_max - val) * _limit / (_max - _min), clamped to dy+1 .. _H-dy-2. With a range of 0..99,
     * _limit 400 and dy 8, value 50 gives -49*400/99 = -197 (Java truncates), so the center is at
     * 205.
     */
    static public int drawSlider( Canvas c, int _W, int _H, boolean _fl_active, int _potH, int _min, int _max, int _limit, int val, String format, boolean flHard, boolean flDisabled ) {
        Paint pt, lpt, bpt;
        int dy;

        Paint l1 = PaintBox.themeSlider.getLine1();
        Paint l2 = PaintBox.themeSlider.getLine2();

        // Frame paint is the highlight while active, else line2 for hard-built sliders and line1
        // otherwise; a disabled slider overrides it with the soft line.
        pt  = _fl_active ? PaintBox.themeSlider.getLineHigh() : ( flHard ? l2 : l1 );
        lpt = _fl_active ? PaintBox.themeSlider.getLineHigh() : PaintBox.themeSlider.getSoftLine();

        if( flDisabled )
            pt = PaintBox.themeSlider.getSoftLine();

        c.drawRect( 1, 0, (float) (_W - 2), (float) (_H - 2), PaintBox.themeSlider.getBackground() );
        c.drawRect( 2, 1, (float) (_W - 3), (float) (_H - 3), pt );

        float cx = (float) (_W / 2.0);

        c.drawLine( cx, 2, cx, (float) (_H - 2), lpt);

        // With a readout, the margin is half the font height instead of _potH.
        if( format != null )
            dy = DxFont.getH() / 2;
        else
            dy = _potH;

        int y = val - _max;
        int top = dy;

        if( _max - _min != 0 )
            top -= y * _limit / (_max - _min);

        if( top < dy + 1 )
            top = dy + 1;

        int bottom = _H - dy - 2;

        if( top > bottom )
            top = bottom;

        // A disabled slider draws only the frame and the center line, with no cursor.
        if( !flDisabled ) {
            bpt = PaintBox.themeSlider.getSoftBackground();

            float r = (float) _W - 4;
            float b = (float) _potH + top - 1;

            // The cursor rectangle spans _potH above and below the center, painted with the soft
            // background and then with pt.
            c.drawRect( 3, top - _potH, r, b, bpt );
            c.drawRect( 3, top - _potH, r, b, pt );

            if( format != null ) {
                float tx = (float) ((_W - DxFont.getW(format.length())) / 2.0 + 1);
                // Translates, draws the number centered on the cursor, then undoes the translation
                // so later drawing is unaffected.
                c.translate( tx, top - dy );
                DxFont.draw( c, format, format.length(), _fl_active, PaintBox.themeSlider );
                c.translate( -tx, -top + dy );
            } else {
                c.drawLine( 3, top, (float) (_W - 4), top, pt );
            }
        }

        return top;
    }

    @Override
    protected void onDraw(Canvas c) {
        String Pot_xx = null;

        if( ledCursor ) {
            Pot_xx = String.format("%d", _param.get());
        }

        pos = drawSlider( c, _W, _H, _fl_active, _potH, _min, _max, _limit, _param.get(), Pot_xx, flHard, flDisabled );
    }

    @Override
    protected void onMeasure( int wms, int hms ) {
        // Refreshes _Worg and _Horg, the preferred sizes passed to getActualMeasure.
        _compute_graphics();

        _W = MyPreferences.getActualMeasure(wms, _Worg);
        _H = MyPreferences.getActualMeasure(hms, _Horg);

        setMeasuredDimension(_W, _H);

        _potH = 1 + DxFont.getH() / 2;
        if( _potH < 4 ) {
            _potH = 4;
        }

        // At the preferred height, _Horg is 400dp + 2*_potH, so _limit works out to 400dp in
        // pixels.
        _limit = _H - 2 * _potH;
    }

    @Override
    public void action( byte act, byte id, short x, short y, float pressure ) {
        int val;

        // Events that interceptSlide classes as horizontal are dropped before the disabled check
        // and before any state change.
        if( interceptSlide != null && interceptSlide.isActionHorizontal(act, x, y) ) {
            return;
        }

        if( flDisabled )
            return;

        switch( act ) {
        // Release clears the highlight, then falls through so the release position also sets the
        // value.
        case MotionEvent.ACTION_UP:
            _fl_active = false;
            if (boundWidget != null) {
                boundWidget.highlightNoForward(false);
            }
            invalidate();
            // Fallthrough
        case MotionEvent.ACTION_MOVE:
            // Touches outside the width change no value, though on release the highlight is
            // already cleared.
            if (x > getWidth() || x < 0) {
                break;
            }

            // Finger y plus the press offset gives the cursor center, and subtracting _potH gives
            // the travel offset. Pressing at y 300 with pos 205 sets _deltay to -95; moving to 320
            // with _potH 8 gives 217, which is then clamped to 0.._limit.
            val = y + _deltay - _potH;

            if( val < 0 )
                val = 0;

            if( val > _limit )
                val = _limit;

            // Inverse of drawSlider, rounded so a release where the cursor was drawn keeps its
            // value: with 0..99 and _limit 400, value 50 is drawn at 197 and 197 gives
            // 99 - (197 * 99 + 200) / 400 = 50.
            setValNotify( _max - (val * (_max - _min) + _limit / 2) / _limit );
            break;
        // A press only records the offset and highlights; the value changes on the first move or
        // on release.
        case MotionEvent.ACTION_DOWN:
            _deltay = pos - y;
            _fl_active = true;

            if (boundWidget != null) {
                boundWidget.highlightNoForward(true);
            }

            invalidate();
            break;
        }
    }

    private void _compute_graphics() {
        _Worg = MyPreferences.dpsToPix(50);

        _potH = DxFont.getH() / 2 + 1;
        if( _potH < 4 ) {
            _potH = 4;
        }

        // The extra 2*_potH leaves room for half a cursor at each end of the 400dp travel.
        _Horg = MyPreferences.dpsToPix(400) + 2 * _potH;
    }

    /**
     * Returns whether the param accepted a new value, the only case that redraws.
     */
    private boolean _set_val(int v) {
        // Bound check value (!)
        if( v < _min ) {
            v = _min;
        }
        else if( v > _max ) {
            v = _max;
        }

        // Set value and notify
        if( _param.set(v) ) {
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Toggles the highlight from outside without touching the value.
     */
    public void high( boolean focus ) {
        _fl_active = focus;
        invalidate();
    }

    /**
     * Same clamping as _set_val, but writes through set2, always redraws and tells the bound
     * widget nothing.
     */
    public void setVal2(int v) {
        // Bound check value (!)
        if (v < _min) {
            v = _min;
        }
        else if (v > _max) {
            v = _max;
        }

        // Set value
        _param.set2(v);
        invalidate();
    }
}
