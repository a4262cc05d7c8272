/*
 * A builder creates and at once shows an AlertDialog and reports the pressed button to a
 * DxDialogListener as notify(id, cmd), with cmd 0 for negative, 1 for positive and 2 for neutral.
 * Without a listener, only an OK button is added. The overloads that take no button text use a
 * yes/no pair that is loaded from resources on first use and cached in a static field.
 */
package com.zennonor.fm.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.zennonor.fm.R;

public class DxDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	
	/**
	 * It is filled from the Context of the first call and reused unchanged by every later call.
	 */
	private static String [] yesno;
	private final int id;
	private final DxDialogListener l;
	
	private DxDialog(Context context, DxDialogListener l, View v, int idd, String [] btnTxt){
		super(context);
		this.l=l;
		id=idd;
		setCancelable(true);
		// With no listener, btnTxt is never read, so it may be null in that case.
		if (l==null) setPositiveButton(context.getResources().getString(R.string.dia_ok), this);
		else{
		setPositiveButton(btnTxt[0], this);
		// One entry gives only a positive button and two add a negative one. Exactly three add a
		// neutral one, while four or more use only the first two.
		if (btnTxt.length>=2)
		setNegativeButton(btnTxt[1], this);
		if (btnTxt.length==3)
		setNeutralButton(btnTxt[2], this);
		}
		if (v!=null)setView(v);
		
	}
	
	public static AlertDialog display(Context context, int idd, String message, DxDialogListener l, View v){
			
		if (yesno==null) {yesno=new String[2];
		yesno[0]=context.getResources().getString(R.string.dia_yes);
		yesno[1]=context.getResources().getString(R.string.dia_no);
		}
		DxDialog a=new DxDialog(context, l, v, idd, yesno);
		// Unlike the overload that takes button text, this one sets the message even when it is
		// null.
		a.setMessage(message);
		AlertDialog b=a.create();
		b.show();
		return b;
		
		}
	
	public static AlertDialog display(Context context, int idd, String message, DxDialogListener l){
		return display(context, idd, message, l, (View)null);
		}
	
	public static AlertDialog display(Context context, int idd, String message, DxDialogListener l, String [] btnText){
		return display(context, idd, message, l, null, btnText);
		}
	
	public static AlertDialog display(Context context, int idd, String message, DxDialogListener l, View v,String [] btnText){
		DxDialog a=new DxDialog(context, l, v, idd, btnText);
		if (message!=null) a.setMessage(message);
		AlertDialog b=a.create();
		b.show();
		return b;
		
		}
	
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// arg1 is the button constant from AlertDialog, and any other value is ignored.
		switch(arg1)
		{
		case AlertDialog.BUTTON_NEGATIVE:			
			if (l!=null) l.notify(id,0);
		break;
		
		case AlertDialog.BUTTON_POSITIVE:			
			if (l!=null) l.notify(id,1);
		break;
		
		case AlertDialog.BUTTON_NEUTRAL:			
			if (l!=null) l.notify(id,2);
		break;
		}

	}
	
	
}
