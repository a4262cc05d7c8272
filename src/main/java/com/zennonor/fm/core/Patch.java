/*
 * Holds the editor widgets of one patch, so that all of them can be switched back to operator 0 in
 * one call. The constructor only stores the references it is given.
 */
package com.zennonor.fm.core;

public class Patch {
	private DxWidgetAlgo algo;
	private DxWidgetInteger feedback;
	private DxWidgetKey tr;
	private DxWidgetInteger msp;
	private DxWidgetChoice ksync;
	private DxWidgetInteger lfospeed;
	private DxWidgetInteger lfodelay;
	private DxWidgetInteger lfopmd;
	private DxWidgetInteger lfoamd;
	private DxWidgetChoice lfosync;
	private DxWidgetChoice wave;
	private Operator oper;
	private EG pitcheg;

	public Patch(DxWidgetAlgo algo, DxWidgetInteger feedback,
			DxWidgetKey tr, DxWidgetInteger msp, DxWidgetChoice ksync,
			DxWidgetInteger lfospeed, DxWidgetInteger lfodelay, DxWidgetInteger lfopmd,
			DxWidgetInteger lfoamd, DxWidgetChoice lfosync, DxWidgetChoice wave, Operator oper, 
			EG pitcheg) {

		this.algo = algo;
		this.feedback = feedback;
		this.tr = tr;
		this.msp = msp;
		this.ksync = ksync;
		this.lfospeed = lfospeed;
		this.lfodelay = lfodelay;
		this.lfopmd = lfopmd;
		this.lfoamd = lfoamd;
		this.lfosync = lfosync;
		this.wave = wave;
		this.oper = oper;
		this.pitcheg = pitcheg;
	}
	
	/**
	 * Calls changeOper(0) on every widget field except pitcheg, whose changeOper takes no operator
	 * argument.
	 */
	public void reset_oper() {
		algo.changeOper(0);
		feedback.changeOper(0);
		tr.changeOper(0);
		msp.changeOper(0);
		ksync.changeOper(0);
		lfospeed.changeOper(0);
		lfodelay.changeOper(0);
		lfopmd.changeOper(0);
		lfoamd.changeOper(0);
		lfosync.changeOper(0);
		wave.changeOper(0);
		oper.changeOper(0);
		pitcheg.changeOper();
	}
}
