package com.zennonor.fm.core;

/**
 *	Groups 8 widgets so that an operator change is applied to all of them.
 */
public class EG {

	private final DxWidget op[];

	public EG(DxWidgetInteger op0, DxWidgetInteger op1, DxWidgetInteger op2, DxWidgetInteger op3, DxWidgetInteger op4, DxWidgetInteger op5, DxWidgetInteger op6, DxWidgetInteger op7) {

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

	/**
	 * Null slots are skipped, so fewer than eight widgets may be passed; the command is always 0.
	 */
	public void changeOper() {

		for (DxWidget w: op) {

			if (w != null)				
				w.changeOper(0);
		}
	}
}
