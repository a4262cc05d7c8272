/*
 * Shows a panel with an optional title band and an optional shared cursor slider. When the cursor
 * attribute is the string "true" and the first child is a DxSlider, that slider drives one bound
 * DxWidget at a time, and update syncs the two both ways. Touches in the title band go to this
 * view, where action scrolls the parent LinearLayout sideways within its content width.
 * onAttachedToWindow records the parent and whether this view is its last child, and onDraw and
 * action rely on both.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zennonor.fm.R;

public class DxFramedLayout extends DxLayout implements Updater, MotEvDispatchable {

    private String title;
    private DxSlider cursor;
    private final int h_text_pad = MyPreferences.dpsToPix(8);
    /**
     * Title band height is 12 dp of text plus 8 dp padding above and below, 28 dp in total.
     */
    protected final int h_text = MyPreferences.dpsToPix(12) + h_text_pad * 2;

    private short _prev;
    private boolean fl_last;
    private final boolean fl_cursor;

    private DxWidget wid;

    public DxFramedLayout(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        setWillNotDraw(false);
        final TypedArray at = ctx.obtainStyledAttributes(attrs, R.styleable.Zennonor);
        setTitle(at.getString(R.styleable.Zennonor_title));
        final String cur = at.getString(R.styleable.Zennonor_cursor);
        fl_cursor = (cur != null && cur.equals("true"));
        at.recycle();
        _fl_highlight = false;
    }

    @Override
    public View getView(int x, int y) {
        // Touches above y = h_text land on this view so that action receives them, and touches
        // below go to the children.
        if (title != null && y < h_text) return this;
        else return super.getView(x, y);
    }

    /**
     * Subclasses can use this to get hit-testing for children without the title-band capture.
     */
    protected View forwardGetView(int x, int y) {
        return super.getView(x, y);
    }

    private void setTitle(final String title) {
        if (title == null) return;
        this.title = title;
        // The top padding pushes the children below the title band and one extra pixel.
        setPadding(0, h_text + 1, 0, 0);
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        canvas.drawRect(0, 0, w, h, PaintBox.white); //delineate frame

        if (title != null) {
            // fill title block
            final int tr = w - (fl_last ? 1 : 0);
            final int by = h_text + 1;
            canvas.drawRect(0, 0, tr, by, PaintBox.gray);

            // side arrows
            final int len = h_text;
            // With h_text = 28 px this gives small = 28, gap = 7, y = 14 and delta = 7, so arrows
            // sit 7 px in from each edge and point outward.
            final int small = len / 1;
            final int gap = small / 4;
            final int y = len / 2;
            final int delta = small / 4;

            if (_fl_highlight) {
                PaintBox.drawArrow(canvas, gap, y, -delta, PaintBox.red);
                PaintBox.drawArrow(canvas, w-gap, y, delta, PaintBox.red);
            } else {
                PaintBox.drawArrow(canvas, gap, y, -delta, PaintBox.cyan);
                PaintBox.drawArrow(canvas, w-gap, y, delta, PaintBox.cyan);
            }

            final float offset = PaintBox.text.measureText(title);
            final float xt = w / 2 - offset / 2f;
            // The baseline for h_text = 28 and pad = 8 is 28 - (20 / 2) = 18.
            final int yt = h_text - (h_text - h_text_pad) / 2;
            canvas.drawText(title, xt, yt, PaintBox.text);
        }
    }

    /**
     * Runs at most once, since cursor must be null. Registering this view as the slider's updater
     * routes slider moves to update.
     */
    private void init_cursor() {
        if (fl_cursor && cursor == null && getChildCount() > 0 &&
                getChildAt(0) instanceof DxSlider) {
            cursor = (DxSlider)getChildAt(0);
            cursor.setUpdater(this);
        }
    }

    @Override
    public void onFinishInflate() {
        init_cursor();
        if (cursor == null) return;
        // Starting at the second child, binds the first LinearLayout whose first child is a plain
        // DxWidget, not a DxWidgetChoice or DxWidgetOper, as the initial target.
        for (int i=1; i<getChildCount(); i++) {
            final View chw = getChildAt(i);
            if (chw instanceof LinearLayout) {
                final View wid0 = ((LinearLayout) chw).getChildAt(0);
                if (wid0 instanceof DxWidget &&
                        !(wid0 instanceof DxWidgetChoice) &&
                        !(wid0 instanceof DxWidgetOper)) {
                    bindCursor((DxWidget) wid0);
                    break;
                }
            }
        }
        super.onFinishInflate();
    }

    private LinearLayout _parent;
    private int _parent_max;

    @Override
    public void onAttachedToWindow() {

        // Rebinding on attach copies the widget's current range and value back into the slider.
        if (cursor != null && wid != null) bindCursor(wid);

        _parent = (LinearLayout)getParent();

        final LinearLayout p = (LinearLayout)getParent();
        fl_last = ( p != null && p.getChildAt(p.getChildCount() - 1) == this );

        final LinearLayout.LayoutParams lp;
        try {
            lp = (LinearLayout.LayoutParams) getLayoutParams();
        } catch (ClassCastException e) {
            return;
        }
        // Margins of 1 px on top and left leave thin gaps between sibling panels.
        if (lp != null) lp.setMargins(1, 1, 0, 0);
        super.onAttachedToWindow();
    }

    /**
     * The first widget to ask while nothing is bound claims the cursor. The result reports the
     * attribute only, even if no slider was found.
     */
    public boolean hasSharedCursor(final DxWidget v) {
        if (wid == null) bindCursor(v);
        return fl_cursor;
    }

    public View boundCursor() { return wid; }

    /**
     * wid is set even without a slider, but range, value and highlight are applied only when one
     * exists. v must be non-null.
     */
    public void bindCursor(final DxWidget v) {
        if (wid != null) wid.highlight(false);
        wid = v;
        if (cursor != null) {
            cursor.setRange(v.getMin(), v.getMax());
            cursor.setVal(v.getVal());
            wid.highlight(true);
        }
    }

    // Keeps the shared cursor and the bound widget in sync
    public void update(final GetSet v) {
        // Matching is by identity, so only the exact slider or bound widget triggers a sync.
        if (v == cursor) { // cursor moved: forward to bound widget
            if (wid != null) wid.setValNotify(cursor.getVal());
        } else if (v == wid) { // bound widget changed: move cursor
            if (cursor != null) cursor.setVal(wid.getVal());
        }
    }

    public void action(final byte act, final byte idx, final short x, final short y, final float opt) {
        switch (act) {
            case 2: // drag: scroll the parent, clamped to its content
                final int prevScrollX = _parent.getScrollX();
                // Drag scrolls three times the finger movement: with _prev 100 and x 90, delta is
                // 30. From scrollX 20 a delta of -50 is clamped to -20, ending at 0.
                int delta = (_prev - x) * 3;
                int newScrollX = prevScrollX + delta;
                if (newScrollX < 0) {
                    delta = -prevScrollX;
                } else if (newScrollX > _parent_max) {
                    delta = _parent_max - prevScrollX;
                }
                _parent.scrollBy(delta, 0);
                _prev = x;
                break;
            case 0: // press
                // Limit is the last child's right edge minus the parent's width, never below 0; a
                // drag before any press uses the default limit of 0.
                _parent_max = Math.max(0, _parent.getChildAt(_parent.getChildCount() - 1).getRight() - _parent.getWidth());
                _prev = x;
                _fl_highlight = true;
                invalidate();
                break;
            case 1: // release
                _fl_highlight = false;
                invalidate();
                break;
            default:
        }
    }
    public void highcur(boolean fl) {
        if (cursor != null) cursor.high(fl);
    }
    private boolean _fl_highlight;
    public void high(boolean fl) {
        _fl_highlight = fl;
        invalidate();
    }
    /**
     * Unlike a drag, this scroll is not clamped to the content.
     */
    public void highscroll(int delta) {
        if (_parent != null) _parent.scrollBy(delta, 0);
    }
}
