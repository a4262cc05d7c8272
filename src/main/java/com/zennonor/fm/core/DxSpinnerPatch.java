/*
 * A spinner of patch names that can take its list from one of three sources. In new-patch mode it
 * shows 32 "INIT VOICE" placeholders. When a sysex name is set, it reads the names from that
 * external .syx file. Otherwise it asks Native for the names. Choosing a position loads either a
 * pending byte patch or the indexed slot through Native, then records the position in preferences.
 * A spinner built for saving does neither. setBytePatch has to come before the selection that
 * should use the bytes.
 */
package com.zennonor.fm.core;

import android.content.Context;

import java.util.Arrays;

public class DxSpinnerPatch extends DxSpinner {
    
    private boolean fl_new_patch;
    private String ext_sysex = null;
    private final boolean fl_save;
    private byte[] bp = null;
    
    public DxSpinnerPatch(Context context, boolean fl_save) {
        super(context, 10);
        this.fl_save = fl_save;
        refresh();
    }
    
    @Override
    protected String[] _get_names() {
        // New-patch mode takes priority over any external sysex name.
        if (fl_new_patch) {
            String[] tmp = new String[32];
            Arrays.fill(tmp, "INIT VOICE");
            return tmp;
        }
        if (ext_sysex != null) {
            int fd = MyExtStorage.getFileDescriptor(ext_sysex + ".syx", "r");
            // If the file cannot be opened (-1), the 32 placeholder names are used instead of an
            // empty list.
            if (fd != -1)
                return Native.dx_patch_names_from_sysex(0, fd);
            else {
                String[] tmp = new String[32];
                Arrays.fill(tmp, "INIT VOICE");
                return tmp;
            }
        } else {
            return Native.dx_patch_names(dx);
        }
    }
    
    @Override
    protected void _activate_pos(int item) {
        // A save-mode spinner only picks a target slot, so it loads nothing and stores no
        // preference.
        if (fl_save)
            return;
        // Pending bytes are used only when their length equals Native.DX_MAX_PARAM_PATCH, and only
        // once: after clearing, the next selection loads by index. An array of the wrong length
        // stays pending.
        if (bp != null && bp.length == Native.DX_MAX_PARAM_PATCH) {
            Native.dx_set_byte_patch(dx, bp);
            bp = null;
        } else {
            Native.dx_set_patch(dx, item);
        }
        // The key is "patch" when dx is 0 and "patch2" otherwise.
        MyPreferences.putInt("patch" + (dx == 0 ? "" : "2"), item);
    }
    
    public void attach(int item) {
        refresh();
        // Out-of-range positions are ignored and the current selection is kept, e.g. item 32 when
        // getCount() returns 32.
        if (item >= getCount())
            return;
        setSelection(item);
    }
    
    public void setBytePatch(byte[] bp) {
        this.bp = bp;
    }
    
    public void setModeNewPatch(boolean mode) {
        fl_new_patch = mode;
        refresh();
    }
    
    public void refreshSysex(String name) {
        ext_sysex = name;
        refresh();
    }

}
