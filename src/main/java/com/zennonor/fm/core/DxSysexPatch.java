/*
 * A vertical panel that stacks a bank selector above a patch selector, each preceded by a
 * right-aligned label, and serves as the change listener for both. On attach it restores the saved
 * bank and, when that succeeds, the saved patch slot. inc and dec step through patches and roll
 * over into the next or previous bank, except when the bank is a tag. In dot mode, stepping asks
 * the outside listener to prompt for a save instead.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zennonor.fm.R;

public class DxSysexPatch extends DxLayout implements OnChangePatch, DxDialogListener, IncDec {
    
    protected int dx;
    
    public DxLayoutSysex sysex;
    public DxLayoutPatch patch;
    private OnChangePatch patch_changer;
    private boolean fl_dot;
    private DxFiller fillerSysex, fillerPatch;
    
    public DxSysexPatch(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init(context, attrs);
    }
    
    /**
     * Adds a label and then its selector as two children of equal weight and zero height. With
     * weightSum 4 and two such pairs, each child gets a quarter of the height. Only the lower
     * label gets a 1px top margin, while every selector gets one.
     */
    void _add_tv(DxFiller tv, LinearLayout l, boolean is_top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lp.rightMargin = lp.leftMargin = 0;
        lp.topMargin = (is_top ? 0 : 1);
        lp.weight = 1;
        tv.setLayoutParams(lp);
        tv.setPadding(0,0, 10,0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyPreferences.dpsToPix(12));
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addView(tv);
        l.setPadding(0,0, 0,0);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        lp.rightMargin = lp.leftMargin = 0;
        lp.topMargin = 1;
        lp.weight = 1;
        l.setLayoutParams(lp);
        addView(l);
    }
    
    void _init(Context context, AttributeSet attrs) {
        setWeightSum(4);
        setOrientation(VERTICAL);
        // dx has to be read before the child layouts are built, because both are constructed with
        // it. It defaults to 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Zennonor);
        dx = a.getInt(R.styleable.Zennonor_dx, 0);
        a.recycle();
        sysex = new DxLayoutSysex(context, dx);
        sysex.setOnChangePatchListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sysex.setLayoutParams(lp);
        fillerSysex = new DxFiller(context);
        fillerSysex.setText(R.string.main_bank);
        _add_tv(fillerSysex, sysex, true);
        patch = new DxLayoutPatch(context, dx);
        patch.setOnChangePatchListener(this);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        patch.setLayoutParams(lp);
        fillerPatch = new DxFiller(context);
        fillerPatch.setText(R.string.main_patch);
        _add_tv(fillerPatch, patch, false);
        resetTheme();
    }
    
    @Override
    public void onAttachedToWindow() {
        int patch_pos = 0;
        String name = MyPreferences.getString("sysex" + (dx == 0 ? "" : "2"), null);
        // The saved patch slot is restored only when sysex.attach returns 0. Otherwise the patch
        // list starts at position 0.
        if (sysex.attach(name) == 0)
            patch_pos = MyPreferences.getInt("patch" + (dx == 0 ? "" : "2"), 0);
        patch.attach(patch_pos);
        resetTheme();
        super.onAttachedToWindow();
    }

    @Override
    public void setNewPatch(View who) {
        // A bank change reloads the patch names to match the new bank, and then the outside
        // listener is told.
        if (who == sysex)
            patch.patch.refresh();
        if (patch_changer != null)
            patch_changer.setNewPatch(this);
    }

    /**
     * Interface callbacks that this panel ignores.
     */
    @Override
    public void notify(int who, int patch_pos) {
    }

    @Override
    public void promptSave() {
    }
    
    /**
     * The same listener is also handed to both child layouts.
     */
    public void setChangePatchListener(OnChangePatch dc) {
        this.patch_changer = dc;
        patch.setChangePatchListener(dc);
        sysex.setChangePatchListener(dc);
    }

    public void refreshSysex() {
        sysex.refreshSysex();
        // Re-attaching the current slot reloads the patch list for the refreshed bank.
        patch.attach(patch.getSlot());
    }

    public int getPosition() {
        return sysex.getBankIdx();
    }
    
    public boolean isInternal() {
        return sysex.isInternal();
    }
    
    public String getBank() {
        return sysex.getBank();
    }
    
    public void setPatch(int slot) {
        patch.attach(slot);
    }
    
    public void setBank(byte b) {
        sysex.attach(b);
    }
    
    public int getSlot() {
        return patch.getSlot();
    }
    
    @Override
    public void inc() {
        // In dot mode, with a listener set, stepping is replaced by a save prompt.
        if (fl_dot && patch_changer != null) {
            patch_changer.promptSave();
            return;
        }
        // At the last patch, move to the next bank and select its first patch. A tag bank does not
        // roll over, so stepping stops there.
        if (patch.patch.isLast()) {
            if (sysex.isTag())
                return;
            sysex.sysex.next();
            patch.patch.selectFirst();
        } else {
            patch.patch.next();
        }
    }

    @Override
    public void dec() {
        if (fl_dot && patch_changer != null) {
            patch_changer.promptSave();
            return;
        }
        // Mirror of inc: at the first patch, move to the previous bank's last patch unless the
        // bank is a tag.
        if (patch.patch.isFirst()) {
            if (sysex.isTag())
                return;
            sysex.sysex.prev();
            patch.patch.selectLast();
        } else {
            patch.patch.prev();
        }
    }
    
    public void bindAlgo(DxIconAlgo algo) {
        patch.patch.bindAlgo(algo);
    }
    
    /**
     * Forces the external bank list, selects sysexName in it, then reloads the patch names and
     * selects pos.
     */
    public void selectSysexPatch(String sysexName, int pos) {
        sysex.setForwardExt();
        sysex.sysex.attach(DxSpinnerSysex.TYPE_EXTERNAL, sysexName);
        patch.patch.refresh();
        patch.patch.setSelection(pos);
        invalidate();
    }
    
    public void setDot(boolean mode) {
        fl_dot = mode;
        // Leaving dot mode discards any pending byte patch, so the next selection loads by index.
        if (!mode)
            patch.patch.setBytePatch(null);
        patch.setDot(mode);
        sysex.setDot(mode);
    }
    
    public boolean getDot() {
        return fl_dot;
    }
    
    public int getExtPos() {
        return sysex.getExtPos();
    }

    public void popupPatchList() {
        patch.patch.performClick();
    }
    
    public void popupPatchListClose() {
        patch.patch.selectFirst();
    }
    
    public void proxySetPrefInt(String key, int value) {
        MyPreferences.putInt(key, value);
        MyPreferences.commit();
    }

    public void proxySetPrefBool(String key, boolean value) {
        MyPreferences.putBoolean(key, value);
        // Unlike proxySetPrefInt, this also raises the new-size flag before committing.
        MyPreferences.setNewSize(true);
        MyPreferences.commit();
    }
    
    @Override
    public void resetTheme() {
        setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
        fillerPatch.setTextColor(PaintBox.themeWidgetLayout.getText().getColor());
        fillerPatch.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
        fillerSysex.setTextColor(PaintBox.themeWidgetLayout.getText().getColor());
        fillerSysex.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
        patch.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
        sysex.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
    }
    
}
