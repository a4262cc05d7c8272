/*
 * Two-entry DxSpinner choosing LEGACY or ANDROID. The names array is static, so the base
 * constructor's refresh can read it before this constructor runs.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;

public class DxSpinnerMIDISel extends DxSpinner {

    private static final String[] names = {
        "LEGACY", "ANDROID"
    };

    public DxSpinnerMIDISel(Context context) {
        super(context, 7);

        refresh();
    }

    public DxSpinnerMIDISel(Context context, AttributeSet attr) {
        super(context, attr, 7);

        refresh();
    }

    protected String[] _get_names() {
        return names;
    }
    protected void _activate_pos( int pos ) {}
}
