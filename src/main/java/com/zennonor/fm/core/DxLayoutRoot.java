/*
 * Keeps the static top set to this root layout's vertical position in its window, recomputing it
 * after measure, layout, size changes, attachment and focus changes. The context must be an
 * Activity, since both constructors cast it and evaluate_top reads its window. resetTheme paints
 * the background with the frame title theme's color.
 */
package com.zennonor.fm.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Window;

public class DxLayoutRoot
	extends DxLayout  {

	private final Activity ctx;

	/**
	 * Stays -1 until evaluate_top first runs.
	 */
	public static int top = -1;

	public DxLayoutRoot(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.ctx = (Activity)context;

	}

	public DxLayoutRoot(Context context) {

		super(context);
		this.ctx = (Activity)context;

	}

	private void evaluate_top() {

		Rect rect= new Rect();
		Window window= ctx.getWindow();

		window.getDecorView().
			getWindowVisibleDisplayFrame(rect);

		int contentViewTop=
			window.findViewById(Window.ID_ANDROID_CONTENT).
			getTop();

		int lastRectTop = rect.top;
		top = contentViewTop - lastRectTop;

		int[] coord = new int[2];

		this.getLocationInWindow(coord);
		// coord[1] is the distance in pixels from the window's top to this view's top.
		top = coord[1];

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		evaluate_top();

	}

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();

		evaluate_top();

	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		evaluate_top();

	}

	@Override
	public void onFocusChanged (boolean gainFocus, int direction, Rect previouslyFocusedRect) {

		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		evaluate_top();

	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		evaluate_top();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);

		evaluate_top();

	}

	@Override
	public void resetTheme() {

		this.setBackgroundColor(
								PaintBox.themeFrameTitle.getBackground().getColor()
								);

	}
}
