/*
 * A spinner that switches between three bank lists: tag names, internal sysex names, and external
 * .syx files found in storage. TypeCtx keeps a remembered position for each list. The external
 * list is one static array shared by all instances and rebuilt by refreshExtStorage. Selecting a
 * position loads that bank through Native according to the current type, then stores the selected
 * name in preferences. setSysexType and attach both clamp the remembered position to the list's
 * bounds before selecting it.
 */
package com.zennonor.fm.core;

import android.content.Context;

import java.util.Arrays;

public class DxSpinnerSysex extends DxSpinner {
    
    public static final int TYPE_TAG = 0;
    public static final int TYPE_INTERNAL = 1;
    public static final int TYPE_EXTERNAL = 2;

    /**
     * One list's names plus the position last selected in it, so switching back to a type returns
     * to the same entry.
     */
    private static class TypeCtx {
        
        public String[] items;
        public int i;
        
        public TypeCtx(String[] items) {
            this.items = items;
            this.i = 0;
        }
        
    }
    
    private int syxtype = TYPE_TAG;
    private final TypeCtx[] t_ctx;
    /**
     * Static, so a rescan from any instance replaces the array that every instance later copies
     * into its external TypeCtx.
     */
    private static String[] external = null;

    public DxSpinnerSysex(Context context) {
        super(context, 10);
        external = _refresh_external();
        t_ctx = new TypeCtx[]{
            new TypeCtx(Native.dx_tag_int_names()),
            new TypeCtx(Native.dx_sysex_int_names()),
            new TypeCtx(external)
        };
        refresh();
    }
    
    // strips the 4-character file extension from each sysex file name
    private static String[] _refresh_external() {
        String[] names = MyExtStorage.getSysexNames();
        String[] external = new String[names.length];
        for (int i = 0; i < external.length; i++)
            external[i] = names[i].substring(0, names[i].length() - 4);
        // Sorting makes positions alphabetical, so the stored position of a file changes when
        // files are added or removed.
        Arrays.sort(external);
        return external;
    }
    
    public int setSysexType(int syxtype) {
        if (syxtype == TYPE_EXTERNAL) {
            // An empty external list is rescanned once before giving up. Returning -1 means the
            // type was left unchanged.
            if (external == null || external.length == 0)
                refreshExtStorage(this);
            if (external == null || external.length == 0)
                return -1;
            t_ctx[TYPE_EXTERNAL].items = external;
        }
        // Save the position in the list being left before switching lists.
        t_ctx[this.syxtype].i = getSelectedItemPosition();
        this.syxtype = syxtype;
        refresh();
        int i = t_ctx[this.syxtype].i;
        // Clamp to the new list, e.g. a remembered 5 with only 3 names becomes 2. An empty list
        // gives -1, which is then raised to 0.
        if (i >= t_ctx[this.syxtype].items.length)
            i = t_ctx[this.syxtype].items.length - 1;
        if (i < 0)
            i = 0;
        t_ctx[this.syxtype].i = i;
        setSelection(i, false);
        return 0;
    }
    
    public boolean getInternal() {
        return syxtype != TYPE_EXTERNAL;
    }

    @Override
    protected String[] _get_names() {
        // t_ctx is null until this class's constructor assigns it, so any earlier call gets null.
        return t_ctx == null ? null : t_ctx[syxtype].items;
    }
    
    @Override
    protected void _activate_pos(int item) {
        switch (syxtype) {
            case TYPE_TAG:
                Native.dx_load_int_tag(dx, item);
                break;
            case TYPE_INTERNAL:
                Native.dx_load_int_sysex(dx, item);
                break;
            case TYPE_EXTERNAL:
                try {
                    // The displayed name has no extension, so ".syx" is added back to open the
                    // file.
                    int fd = MyExtStorage.getFileDescriptor(getSelectedItem() + ".syx", "r");
                    // A bank that does not load leaves the stored one as it was.
                    if (fd == -1 || Native.dx_load_sysex(dx, item, fd) != 0)
                        return;
                } catch (Exception e) { return; }
                break;
        }
        // Any exception while saving is swallowed so the load already done stands. The key is
        // "sysex" when dx is 0 and "sysex2" otherwise.
        try {
            MyPreferences.putString("sysex" + (dx == 0 ? "" : "2"), (String) getSelectedItem());
        } catch (Exception e) {}
    }
    
    /**
     * Linear search that returns the first position equal to name, or -1 when it is absent.
     */
    private int _index(String[] items, String name) {
        int i = 0;
        for (String s: items)
            if (s.equals(name))
                return i;
            else
                i++;
        return -1;
    }
    
    public static void refreshExtStorage(DxSpinnerSysex spinner) {
        external = _refresh_external();
        if (spinner != null)
            spinner.t_ctx[TYPE_EXTERNAL].items = external;
    }
    
    public static String[] getExternal() {
        return external;
    }
    
    /**
     * Looks up item in the current type's list. If it is missing, the list switches to internal at
     * position 0. Returns the type actually in effect so the caller can react to the fallback.
     */
    public int attach(int type, String item) {
        if (external == null) refreshExtStorage(this);
        if (external == null && type == DxSpinnerSysex.TYPE_EXTERNAL) {
            syxtype = DxSpinnerSysex.TYPE_INTERNAL;
            item = null;
        }
        int i = 0;
        if (item != null) {
            if ((i = _index(t_ctx[syxtype].items, item)) == -1) {
                syxtype = DxSpinnerSysex.TYPE_INTERNAL;
                i = 0;
            }
        }
        t_ctx[syxtype].i = i;
        refresh();
        if (i >= t_ctx[syxtype].items.length)
            i = t_ctx[syxtype].items.length - 1;
        if (i < 0)
            i = 0;
        t_ctx[syxtype].i = i;
        setSelection(i);
        return syxtype;
    }
    
    /**
     * Selects a position without changing type, except that with no external list the tag list is
     * used.
     */
    public void attach(int item) {
        if (external == null) refreshExtStorage(this);
        if (external == null) syxtype = DxSpinnerSysex.TYPE_TAG;
        refresh();
        setSelection(item);
    }
    
    /**
     * Position within the external list, or 0 whenever another type is shown.
     */
    public int getExtPos() {
        return syxtype == TYPE_EXTERNAL ? getSelectedItemPosition() : 0;
    }
    
}
