/*
 * Callback contract for swapping in a new patch view or prompting a save.
 */
package com.zennonor.fm.core;

import android.view.View;

public interface OnChangePatch {
    void setNewPatch(View patch);
    void promptSave();
}
