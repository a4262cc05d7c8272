/*
 * Puts a patch spinner and a digit view showing its selected position, counted from one, side by
 * side in a row. Listeners are installed in onAttachedToWindow and removed in
 * onDetachedFromWindow, so callbacks only arrive while the row is attached. A selection updates
 * the digit, activates that position in the spinner and tells the listener given to
 * setOnChangePatchListener. While the dot is set, touching the spinner is consumed and asks the
 * object given to setChangePatchListener to prompt a save.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;

public class DxLayoutPatch
	extends LinearLayout
	implements AdapterView.OnItemSelectedListener,
			   View.OnTouchListener,
			   GetViewer {

	private final DxDigitView dig;

	public final DxSpinnerPatch patch;

	private OnChangePatch _listener;

	private OnChangePatch parent;

	public DxLayoutPatch(Context context,
						 int dx) {

		super(context);

		patch = new DxSpinnerPatch(context, false);
		patch.setPadding(0, 0, 0, 0);
		
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
																	  ViewGroup.LayoutParams.WRAP_CONTENT,
																	  ViewGroup.LayoutParams.WRAP_CONTENT
																	  );

		lp1.gravity = Gravity.CENTER_VERTICAL;
		lp1.topMargin = 1;
		lp1.leftMargin = 10;
		
		patch.setLayoutParams(lp1);
				
		patch.setDx(dx);

		addView(patch);
		
		dig = new DxDigitView(context);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
																	  ViewGroup.LayoutParams.MATCH_PARENT,
																	  ViewGroup.LayoutParams.WRAP_CONTENT
																	  );

		dig.setPadding(0, 0, 10, 0);
		
		lp2.topMargin = 1;
		lp2.leftMargin = 10;
		lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		dig.setLayoutParams(lp2);		

		addView(dig);

	}

	@Override
	public void onAttachedToWindow() {

		ViewParent parent = getParent();

		patch.setOnItemSelectedListener(this);
		patch.setOnTouchListener(this);
		if (parent instanceof IncDec)
			dig.setListener((IncDec)parent);

		// Position 0 shows as 1; when nothing is selected the spinner reports -1, which shows as
		// 0.
		dig.setValue(
					 1 + patch.getSelectedItemPosition()
					 );

		this.setBackgroundColor(
								PaintBox.themeWidgetLayout.getBackground().getColor()
								);

		invalidate();

		super.onAttachedToWindow();
		
	}

	@Override
	public void onDetachedFromWindow() {

		patch.setOnItemSelectedListener(null);
		patch.setOnTouchListener(null);
		
		// The digit only got a listener when the parent was an IncDec, so it is cleared under the
		// same test.
		if (getParent() instanceof IncDec)
			dig.setListener(null);
		
		super.onDetachedFromWindow();

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		dig.setValue(position + 1);
		patch._activate_pos(position);
		if (_listener != null)
			_listener.setNewPatch(this);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	
	public void setOnChangePatchListener(OnChangePatch cf) {
		
		_listener = cf;
		
	}

	public String getPatch() {

		return (String)patch.getSelectedItem();
		
	}
	
	public int getSlot() {
		
		return patch.getSelectedItemPosition();

	}
	
	public void setModeNewPatch(boolean flNew) {

		patch.setModeNewPatch(flNew);
		patch.refresh();

	}

	public void refreshPatch() {

		patch.refresh();
		patch.invalidate();

	}

	public void attach(int p) {

		patch.attach(p);

	}

	@Override
	public View getView(int x, int y) {

		// Only hits to the right of the digit view's left edge resolve to a view, since getLeft is
		// in this row's coordinates.
		if (x > dig.getLeft())
			return dig;
		else
			return null;
	}

	private boolean fl_dot = false;

	public void setDot(boolean dot) {

		dig.setDot(dot);
		fl_dot = dot;
		invalidate();

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Returning true consumes the touch, so the spinner does not react to it while the dot is
		// set and a save target exists.
		if (fl_dot && (parent != null)) {
			
			parent.promptSave();
			return true;

		} else
			return false;

	}

	public void setChangePatchListener(OnChangePatch parent) {
		
		this.parent = parent;
		
	}

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		Rect r = canvas.getClipBounds();

		// Insets the clip rectangle by two pixels on each side so the frame line is drawn just
		// inside the row.
		r.right -= 2;
		r.bottom -= 2;
		r.top += 2;
		r.left += 2;
		
		canvas.drawRect(
						r,
						PaintBox.themeWidgetLayout.getLine());
		
	}
}
