/*
 * Keeps one set of operator-editing widgets pointed at a single selected FM operator, numbered 0
 * to 5. The selection comes from changeOper or from the 1-based operator-number widget, which
 * update converts back to 0-based. changeOper then retargets all of the widgets together. The
 * fixed and coarse widgets copy their values into the fine-frequency widget.
 */
package com.zennonor.fm.core;

public class Operator implements Updater {
    private final DxWidgetOper opnum;
    private final DxWidgetInteger opcoarse;
    private final DxWidgetChoice opfix;
    private final DxWidgetFFine opfff;
    private final DxIconMod iout;
    private final DxWidget t_rs[];
    private final EGOp egop;
    private int current_oper;
    /**
     * Listeners are registered first; the two direct update calls seed the fine-frequency widget,
     * and the operator starts at the first enabled one, or at 0 if none is enabled.
     */
    public Operator(DxWidgetOper dxwidgetoper_in, DxWidgetInteger dxwidgetinteger, DxWidgetFFine dxwidgetffine_in, DxWidgetChoice dxwidgetchoice_in,
    DxWidget dxwidget_in_1, DxWidget dxwidget_in_2, DxWidget dxwidget_in_3, DxWidget dxwidget_in_4, DxWidget dxwidget_in_5, DxWidget dxwidget_in_6, DxWidget dxwidget_in_7, DxWidget dxwidget_in_8, DxWidget dxwidget_in_9, DxWidget dxwidget_in_10,
    EGOp egop_in, DxIconMod dxiconmod_in) {
        current_oper = 0;
        opnum = dxwidgetoper_in;
        opcoarse = dxwidgetinteger;
        opfix = dxwidgetchoice_in;
        opfff = dxwidgetffine_in;
        iout = dxiconmod_in;
        t_rs = new DxWidget[10];
        t_rs[0] = dxwidget_in_1;
        t_rs[1] = dxwidget_in_2;
        t_rs[2] = dxwidget_in_3;
        t_rs[3] = dxwidget_in_4;
        t_rs[4] = dxwidget_in_5;
        t_rs[5] = dxwidget_in_6;
        t_rs[6] = dxwidget_in_7;
        t_rs[7] = dxwidget_in_8;
        t_rs[8] = dxwidget_in_9;
        t_rs[9] = dxwidget_in_10;
        egop = egop_in;
        dxwidgetchoice_in.setUpdaterListener(this);
        dxwidgetinteger.setUpdaterListener(this);
        dxwidgetoper_in.setUpdaterListener(this);
        update(dxwidgetchoice_in);
        update(dxwidgetinteger);
        changeOper(getActiveOp(0));
    }

    public void changeOper(int new_oper) {
        // An out-of-range number changes nothing.
        if(new_oper < 0 || new_oper > 5)
            return;
        for(DxWidget widget : t_rs) {
            widget.changeOper(new_oper);
        }
        opfix.changeOper(new_oper);
        opcoarse.changeOper(new_oper);
        opfff.changeOper(new_oper);
        egop.changeOper(new_oper);
        iout.setOperator(new_oper);
        opnum.setValNotify(new_oper + 1);
        current_oper = new_oper;
    }

    public int getCurrent_oper() { return current_oper; }

    @Override
    public void update(GetSet gs) {
        if(gs == opfix) {
            boolean is_fixed = opfix.getVal() == 1;
            if(opfff != null)
                opfff.setFixed(is_fixed);
        } else if(gs == opcoarse) {
            if(opfff != null)
                opfff.setCoarse(gs.getVal());
        } else if(gs == opnum) {
            changeOper(opnum.getVal() - 1);
        }
    }

    // Operator "from" counts as active when bit (from + 1) of the enabled mask is set
    public int getActiveOp(int from) {
       // Always reads channel 0. With only bit 3 set and from 0, bits 1 and 2 miss and 2 is
       // returned; the scan wraps past 5 to 0.
       int ops = Native.dx_ops_enabled(0);
        for(int i=0; i<6; i++) {
            if(from > 5)
                from = 0;
            int next = from + 1;
            if((ops & (1 << next)) != 0)
                return from;
            from = next;
        }
        return 0;
    }

}
