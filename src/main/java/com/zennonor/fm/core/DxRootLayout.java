/*
 * Keeps a static record of the root layout's Y position inside its window, recomputed on each
 * measure, layout, size change, attach and focus change. Other code can read top without holding a
 * reference to the view.
 */
package com.zennonor.fm.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Window;

public class DxRootLayout extends DxLayout {

    /**
     * Stays -1 until a root first evaluates; with several roots, the last to evaluate wins.
     */
    public static int top = -1;
    private final Activity ctx;

    public DxRootLayout(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        // The context must be an Activity, since the window is read from it.
        this.ctx = (Activity)ctx;
    }
    public DxRootLayout(final Context ctx) {
        super(ctx);
        this.ctx = (Activity)ctx;
    }

    private void evaluate_top() {
        final Rect rect = new Rect();
        final Window win = ctx.getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        final int sb = rect.top;
        final int cv = win.findViewById(android.R.id.content).getTop();
        top = cv - sb;
        // Y of the root layout within its window
        final int[] local_win = new int[2];
        getLocationInWindow(local_win);
        // Readers see this location-in-window Y as the value of top.
        top = local_win[1];
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        evaluate_top();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        evaluate_top();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        evaluate_top();
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect rect) {
        super.onFocusChanged(gainFocus, direction, rect);
        evaluate_top();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        evaluate_top();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        evaluate_top();
    }

}
