/*
 * Keeps one integer parameter in step with a native engine and, optionally, with a preference key.
 * A parameter is built from explicit values or from XML attributes, and read() then loads it. set
 * pushes changes to the engine through Native.dx_set_param and saves them. changeOper moves a
 * per-operator parameter to another operator and reloads it from the engine. An idx of -1 means no
 * engine link, and a null persist means nothing is saved.
 */
package com.zennonor.fm.core;

import android.content.res.TypedArray;

import com.zennonor.fm.R;

public class PersistableParam {
	private int idx, val, oper;
	private boolean fl_oper;
	private final int dx;
	private final String persist;
	private final int min, max;

	PersistableParam(int dx, int idx, String persist, int min, int max, int default_val) {
		this.oper = 0;
		this.fl_oper = false;
		this.dx = dx;
		this.idx = idx;
		this.persist = persist;
		this.min = min;
		this.max = max;
		// -1 means no default, so val keeps its initial 0 until read() runs.
		if (default_val != -1) {
			this.val = default_val;
		}
		read();
	}

	PersistableParam(TypedArray a) {
		oper = 0;
		fl_oper = false;
		persist = a.getString(R.styleable.Zennonor_persist);
		dx = a.getInt(R.styleable.Zennonor_dx, 0);
		min = a.getInt(R.styleable.Zennonor_min, 0);
		max = a.getInt(R.styleable.Zennonor_max, 99);
		val = a.getInt(R.styleable.Zennonor_def, 0);

		// Without param the parameter is per-operator: it uses opparam and follows changeOper.
		if ((idx = a.getInt(R.styleable.Zennonor_param, -1)) == -1) {
			idx = a.getInt(R.styleable.Zennonor_opparam, -1);
			fl_oper = true;
		}
		read();
	}

    /**
     * With a persist key, the stored preference is used (falling back to the current val), clamped
     * to min..max and pushed to the engine. Without a key, the engine value is pulled and clamped,
     * but the clamped value is not sent back. The engine index is idx - oper * 21, so idx 70 with
     * oper 2 addresses 28.
     */
    public void read() {
        if(persist != null) {
			val = MyPreferences.getInt(persist, val);
			if (val > max) {
				val = max;
			}
			if (val < min) {
				val = min;
			}
			if (idx != -1) {
				Native.dx_set_param(dx, idx - oper * 21, val);
			}
        } else {
        	if(idx != -1) {
				val = Native.dx_get_param(dx, idx - oper * 21);
	            if (val > max) {
	                val = max;
	            }
	            if (val < min) {
	                val = min;
	            }
        	}
        }
    }
	
	public void write() {
		if(persist != null) {
			MyPreferences.putInt(persist, val);
		}
	}
	
	public int get() {
		return val;
	}
	
	/**
	 * Returns false and does nothing when the value is unchanged. Otherwise it stores the value
	 * without the min..max clamp that read applies, pushes it to the engine if linked, and saves
	 * it.
	 */
	public boolean set(int val) {
		if(this.val == val) {
			return false;
		}
		this.val = val;
		if(idx != -1) {
			Native.dx_set_param(dx, idx - oper * 21, val);
		}
		write();
		return true;
	}
	
	/**
	 * Stores and saves the value, with no engine push and no unchanged check.
	 */
	public void set2(int val) {
		this.val = val;
		write();
	}

    /**
     * Only per-operator parameters take the new operator. Every linked parameter then reloads from
     * the engine at idx - this.oper * 21 and keeps its old val if the engine returns -1; the
     * reloaded value is neither clamped nor saved.
     */
    void changeOper(int oper) {
        if (fl_oper) {
            this.oper = oper;
        }
        if(idx != -1) {
            int dxInternal = Native.dx_get_param(dx, idx - this.oper * 21);
            if (dxInternal != -1) {
                this.val = dxInternal;
            }
        }
    }

	String getPersist() {
		return persist;
	}
	
	public int getIdx() {
		return idx;
	}
	
	/**
	 * True only for idx from 0 to DX_MAX_PARAM_PATCH - 1, so an unlinked parameter (idx -1) gives
	 * false.
	 */
	public boolean isDxEdit() {
		return idx >= 0 && idx < Native.DX_MAX_PARAM_PATCH;
	}
}
