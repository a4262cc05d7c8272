/*
 * A spinner whose entries are whatever array setNames last supplied, starting from a single
 * placeholder. Choosing an entry triggers nothing, so callers read the selection themselves.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

public class DxSpinnerStorageSel extends DxSpinner {

    private String[] names = {"??????"};

    public DxSpinnerStorageSel(Context context) {
    	super(context);
    }
    
	public DxSpinnerStorageSel(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

    public void setNames(String[] names) {
    	this.names = names;
    	refresh();
    }
    
	@Override
	protected String[] _get_names() {
		return names;
	}

	@Override
	protected void _activate_pos(int i) {
		// ne rien faire ici
	}
	
}
