/*
 * Holds eight widgets and passes one changeOper command to each of them in turn.
 */
package com.zennonor.fm.core;

public class EGOp {

	private final DxWidget op[];

	public EGOp(DxWidget op0, DxWidget op1, DxWidget op2, DxWidget op3, DxWidget op4, DxWidget op5, DxWidget op6, DxWidget op7) {

		// The array's runtime type is DxWidgetInteger[], so storing a DxWidget of another class
		// throws ArrayStoreException.
		op = new DxWidgetInteger[8];
		op[0] = op0;
		op[1] = op1;
		op[2] = op2;
		op[3] = op3;
		op[4] = op4;
		op[5] = op5;
		op[6] = op6;
		op[7] = op7;
	}

	public void changeOper(int cmd) {
		
		// There is no null check here, so every slot must hold a widget.
		for (DxWidget w: op)
			
			w.changeOper(cmd);
	}

}
