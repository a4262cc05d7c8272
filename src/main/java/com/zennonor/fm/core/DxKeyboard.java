/*
 * Builds the control strip for one patch: a fixed frame holding a pitch-bend slider and a
 * mod-wheel slider, followed by the on-screen keyboard. The patchIx attribute picks the patch for
 * all three and the persistence name for the mod wheel. panic and the set_ methods forward to
 * these children.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zennonor.fm.R;

public class DxKeyboard extends DxLayout {
	public Keyboard kbd;
	private final DxSlider mw;
	private final DxSliderPitchBend pb;
	protected DxTextView text;

	public DxKeyboard(Context context, AttributeSet as) {
		super(context, as);

		TypedArray a = context.obtainStyledAttributes(as, R.styleable.Zennonor);
		int patIx = a.getInt(R.styleable.Zennonor_patchIx, 0);
		a.recycle();

		String title = this.getResources().getString(R.string.kbd_pitch) + "/"
				+ this.getResources().getString(R.string.kbd_mod);

		DxLayoutFramed frame = new DxLayoutFramed(context, as, title);

		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		frame.setMovable(false);

		// Pitch bend gets no persistence name; its slider spans 0 to 16383, the full 14-bit bend
		// range.
		PersistableParam ip = new PersistableParam(patIx,
				Native.DX_PARAM_PB_VALUE, null, 0, 0, -1);
		pb = new DxSliderPitchBend(context, as, ip);
		pb.setRange(0, 16383);
		frame.addView(pb, par);

		// Patch 0 and every other index store the mod wheel under separate names.
		String persist_name = patIx == 0 ? "mw_value" : "mw_value2";
		ip = new PersistableParam(patIx, Native.DX_PARAM_MW, persist_name, 0,
				99, -1);

		mw = new DxSlider(context, as, ip);
		frame.addView(mw, par);

		this.addView(frame, par);
		// The mod-wheel slider range is set to 0 to 127 after the frame has been added.
		mw.setRange(0, 127);

		kbd = new Keyboard(context, patIx);
		par = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		par.bottomMargin = 0;
		par.topMargin = 0;
		par.leftMargin = 1;
		par.rightMargin = 1;
		kbd.setLayoutParams(par);
		this.addView(kbd);

	}

	public void panic() {
		kbd.panic();
		// Panic also returns the mod wheel to 0 with notification; pitch bend is left as it is.
		mw.setValNotify(0);
	}

	public void set_mw2(byte val) {
		mw.setVal2(val);
	}

	public void set_pb2(short val) {
		pb.setVal2(val);
	}

}
