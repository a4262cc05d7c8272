/*
 * Shows a non-cancelable dialog with a progress bar and result text while a worker thread drives
 * the native render in small steps. The thread reports progress through a static Handler: 0 resets
 * the bar, 100 means complete, -1 means a fatal error, and any other value is a percentage. The
 * constructor and handler share the static fields, so they hold one render at a time. Pressing a
 * dialog button asks the native side to abort.
 */
package com.zennonor.fm.core;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennonor.fm.R;
import com.zennonor.fm.ZennonorFMActivity;

public class Renderer extends ScrollView implements Runnable, DxDialogListener
{
	private static Context context;
	private static AlertDialog dialog;
	private static ProgressBar prog;
	private static TextView result;
	private static ProgressMessage progmsg;

	/**
	 * Messages run on the looper of the thread that loads this class. The handler reads the static
	 * dialog, prog and result fields, so those must already be set.
	 */
	private static final Handler handler = new Handler (Looper.myLooper())
        {
        @Override
        public void handleMessage (Message msg)
	        {
        	if (msg.what == 100)
	        	{
        		// completed
        		dialog.getButton (AlertDialog.BUTTON_POSITIVE).setText (context.getString (R.string.dia_complete));
            		
            		String msg2;
        		int nb = Native.get_render_nb_errors();
        		if (nb != 0)
        			{
        			// completed partially with errors
        			msg2 = Native.get_render_last_error();
        			if (msg2 != null)
            				result.setText ("partial rendering with " + nb + " error/s, last one: " + msg2);
            			else
            				result.setText ("partial rendering with " + nb + " error/s");
        			}
        		// Periodic updates come about every 25 ms, so the last one may be below 100.
        		prog.setProgress (100);	// make sure that the progress bar is 100%
        		}
	        	else
	        	{
	        		
		    	if (msg.what == -1)
		    		{
		    		// crashed with fatal error
				dialog.getButton (AlertDialog.BUTTON_POSITIVE).setText (context.getString (R.string.dia_abort));
				String msg2 = Native.get_render_last_error();
				int nb = Native.get_render_nb_errors();
				if (msg2 != null)
		    				result.setText ("rendering crashed with " + nb + " error/s, fatal: " + msg2);
			    		else
				    		result.setText ("rendering crashed with " + nb + " error/s");
				}
	    			else
	    				prog.setProgress (msg.what);
	        		}
	        	}
        };
	
	/**
	 * The constructor assigns the shared prog and result fields as a side effect, so it must run
	 * before the handler receives any message.
	 */
	private static class ProgressMessage extends LinearLayout
	{
		public ProgressMessage (Context context)
			{
			super (context, null);
			setOrientation (LinearLayout.VERTICAL);

			prog = new ProgressBar (context, null, android.R.attr.progressBarStyleHorizontal);
			prog.setScrollBarStyle (ProgressBar.SCROLLBARS_INSIDE_OVERLAY);
			prog.setProgress (0);
			prog.setMax (100);
			addView (prog);

			result = new TextView (context, null);
			result.setText ("");
			result.setGravity (Gravity.CENTER_HORIZONTAL);
			result.setLayoutParams(new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView (result);
			}
	}

	public Renderer (ZennonorFMActivity parent, String filename)
		{
		super (parent);
		context = parent;	// for handler
    	
		progmsg = new ProgressMessage (context);
		// create the dialog
		String part2 = "<external storage>/" + (MyExtStorage.isMedia() ? "Music/com.zennonor.fm/" : "Android/data/com.zennonor.fm/files/");
		String title = context.getString (R.string.dia_title_rendering) + ": " + part2 + filename;
		dialog = DxDialog.display (context, 0, title, this, progmsg, new String[] {context.getString (R.string.dia_abort)});
		// The dialog stays open on back press or outside touch, so it can only end through its
		// button.
		dialog.setCancelable (false);
		dialog.setCanceledOnTouchOutside (false);
		dialog.setOnCancelListener (parent);

        // start the thread
        Thread thread = new Thread (this);
        // The thread starts last, after the dialog and views exist for the handler.
        thread.start();
        }

	
	@Override
	public void run()
		{
		int i;
		handler.sendEmptyMessage (0); // reset the progress bar
		
		long msDeadLine = System.currentTimeMillis() + 25;
		int progress;
		boolean flContinue = false;
		while (flContinue == false)
			{
			if (System.currentTimeMillis() > msDeadLine)
				{
				// update every/25ms the progress bar (before the engine does the rendering for maximum speed)
				msDeadLine += 25;
				progress = Native.record_render_percent();
				handler.sendEmptyMessage (progress);
				}
			// Ten render steps run between clock checks. A break ends this loop, and flContinue
			// then ends the outer loop.
			for (i = 0; i < 10; i++)
				{
				// render just a bit (non-zero on fatal error)
				if (Native.dx_record_render() != 0)
					{
					handler.sendEmptyMessage (-1); // dialog ended
					flContinue = true;
					break;
					}
				else
					{
					// Completion is checked only after a step that succeeded.
					if (Native.is_record_render_complete())
						{
						handler.sendEmptyMessage (100); // dialog ended
						flContinue = true;
						break;
						}
					}
				}
			}
		}

	
	@Override
	public void notify (int p_type, int p_button_number)
		{
		// Both arguments are ignored, so any button press aborts.
		Native.record_render_abort (true);	// abort the rendering
		}
	
	
}
