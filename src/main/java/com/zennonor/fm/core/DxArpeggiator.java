/*
 * Drives the arpeggiator and loop recorder of one engine, selected by dx, from a set of widgets
 * handed over in bind, which must run before any other method. Widget changes come back through
 * update, which turns them into Native calls and switches the layout between arpeggio controls and
 * loop-record controls. Loops live in storage as numbered loopNN.spz files opened through
 * MyExtStorage. Stopping a recording with events opens a save-or-discard dialog, whose answers
 * arrive in notify and may lead to a second dialog choosing the slot.
 */
package com.zennonor.fm.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zennonor.fm.R;
import com.zennonor.fm.ZennonorFMActivity;

import java.util.Locale;

/**
 * Layout for arpeggiator and loop recorder properties
 */
public class DxArpeggiator extends DxLayoutFramed implements DxDialogListener, RecordOver, Updater {
	
	private final Context context;
	
	/**
	 * Dialog ids, matched again in notify to tell the two dialogs apart.
	 */
	private final int DIALOG_LOOP = 1;
	private final int DIALOG_SAVE_LOOP = 2;

	/**
	 * Values of arp_state; ARP_DEACTIVATE goes to the engine to stop it, while switching on sends
	 * the mode value instead.
	 */
	private final int ARP_OFF = 0;
	private final int ARP_ON = 1;
	private final int ARP_DEACTIVATE = 255;
	
	/**
	 * Mode bits: bit 0 picks keys or loop, bit 1 marks a slave, so MODE_LOOP_SLAVE is 3.
	 */
	private final int MODE_KEYS = 0;
	private final int MODE_LOOP = 1;
	private final int MODE_FLAG_SLAVE = 2;
	private final int MODE_KEYS_SLAVE = MODE_KEYS | MODE_FLAG_SLAVE;
	private final int MODE_LOOP_SLAVE = MODE_LOOP | MODE_FLAG_SLAVE;

	private DxWidgetInteger arp_bpm;
	private DxWidgetSpeedRatio arp_ratio;
	private DxLoopSaver loop_saver;
	private DxWidgetChoice arp_state;
	private DxWidgetChoice arp_mode;
	private DxWidgetChoice arp_hold;
	private DxWidgetInteger arp_loop;
	private DxWidgetChoice arp_type;
	private DxWidgetChoice arp_oct;
	private DxWidgetChoice arp_octtype;
	private DxWidgetInteger arp_phase;
	private DxFiller fillerLeft;
	private DxFiller fillerRight;
	
	private DxWidgetInteger loop_step;
	private DxWidgetChoice loop_rest;
	private DxWidgetChoice loop_back;
	private DxWidgetChoice loop_record;
	private DxWidgetChoice loop_duration;
	private DxWidgetChoice loop_dots;
	private DxWidgetChoice loop_tuplets;
	private DxWidgetBeat loop_beats;
	private Keyboard keyboard;

	// current loop in memory
	private int current_loop = -1;
	/**
	 * Engine index; only engine 0 offers loop recording and only a non-zero engine can run as
	 * slave.
	 */
	private byte dx;

	/**
	 * While set, update ignores every widget callback.
	 */
	private boolean inhibitUpdate = false;
	/**
	 * True between grantRecording and the stop handled in update, so a reset of loop_record that
	 * is not a real stop does not end a recording.
	 */
	private boolean loop_recording = false;

	public DxArpeggiator(Context p_context, AttributeSet attrs) {
		super(p_context, attrs);
		context = p_context;
	}

	private boolean predicateRecord() {
		return loop_record.getVal() != 0; 
	}

	private boolean predicateSlave() {
		return (arp_mode.getVal() & MODE_FLAG_SLAVE) != 0;
	}

	private boolean predicateMaster() {
		return !predicateSlave();
	}

	private boolean predicateKey() {
		// Masks out the slave flag, so mode 2 counts as keys and mode 3 as loop.
		return (arp_mode.getVal() & ~MODE_FLAG_SLAVE) == MODE_KEYS;
	}
	
	private boolean predicateLoop() {
		return !predicateKey();
	}

	private boolean predicateLoopExist() {
		return MyExtStorage.getNbLoops() > 0; 
	}

	private boolean predicateOff() {
		return arp_state.getVal() == ARP_OFF;
	}

	public void setInhibitUpdate(boolean p_inhibitUpdate) {
		inhibitUpdate = p_inhibitUpdate;
	}
	
	public void bind(DxWidgetInteger  p_arp_bpm,
			         DxWidgetSpeedRatio  p_arp_ratio,
			         DxWidgetChoice     p_arp_state,
			         DxWidgetChoice     p_arp_mode,
			         DxWidgetChoice     p_arp_hold,
			         DxWidgetInteger    p_arp_loop,
			         DxWidgetChoice     p_arp_type,
			         DxWidgetChoice     p_arp_oct,
			         DxWidgetChoice     p_arp_octtype,
			         DxWidgetInteger    p_arp_phase,
			         DxFiller           p_fillerLeft,
			         DxWidgetBeat       p_loop_beats,
			         DxWidgetChoice     p_loop_duration,
			         DxWidgetChoice     p_loop_dots,
			         DxWidgetChoice     p_loop_tuplets,
			         DxWidgetInteger    p_loop_step,
			         DxWidgetChoice     p_loop_rest,
			         DxWidgetChoice     p_loop_back,
			         DxWidgetChoice     p_loop_record,
			         DxFiller           p_fillerRight,
			         Keyboard           p_keyboard,
			         byte               p_dx
			         ) {
		dx = p_dx;
		// The engine is stopped before the widgets are stored, and arp_state is set to off without
		// notifying so it matches.
		Native.dx_set_arpeggio_active(dx, ARP_DEACTIVATE); // deactivate arpeggiator while widget not yet bound
		p_arp_state.setVal(ARP_OFF);  // default: OFF for later adjustement
		arp_bpm       = p_arp_bpm;
		arp_ratio     = p_arp_ratio;
		arp_state     = p_arp_state;
		arp_mode      = p_arp_mode;
		arp_hold      = p_arp_hold;
		arp_loop      = p_arp_loop;
		loop_duration = p_loop_duration;
		loop_dots     = p_loop_dots;
		loop_tuplets  = p_loop_tuplets;
		loop_beats    = p_loop_beats;
		arp_type      = p_arp_type ;
		arp_oct       = p_arp_oct  ;
		arp_octtype   = p_arp_octtype ;
		arp_phase     = p_arp_phase;
		fillerLeft    = p_fillerLeft;
		fillerRight    = p_fillerRight;
		loop_step     = p_loop_step;
		loop_rest     = p_loop_rest;
		loop_back     = p_loop_back;
		loop_record   = p_loop_record;
		keyboard      = p_keyboard;
		// The loop selector's current value is taken as the loaded loop.
		current_loop = p_arp_loop.getVal();
		// Loop-record widgets report back only for engine 0, the only one showing them.
		if (p_dx == 0) {
			loop_rest.setUpdaterListener(this);
			loop_back.setUpdaterListener(this);
			loop_record.setUpdaterListener(this);
			loop_duration.setUpdaterListener(this);
			loop_dots.setUpdaterListener(this);
			loop_tuplets.setUpdaterListener(this);
		}
		arp_loop.setUpdaterListener(this);
		arp_state.setUpdaterListener(this);
		arp_hold.setUpdaterListener(this);
		// Pushes the bound hold value to the engine and clears its loop.
		update(arp_hold);
		arp_mode.setValNotify(MODE_KEYS);
		keyboard.setAllFree();
		// Sets the selector and mode maxima from the number of stored loops before visibility is
		// computed.
		_setup_loop_nb();
		adjustComponentVisibility();
	}

	@Override
	public void onWindowFocusChanged(boolean p_hasFocus) {
		super.onWindowFocusChanged(p_hasFocus);
		// Focus returning re-reads the loop count so the selectors match what is in storage.
		if (p_hasFocus) {
			_setup_loop_nb();
		}
	}

	/**
	 * Enters record state: arpeggio and hold are switched off, hold is also cleared on engine 0,
	 * and native recording starts.
	 */
	public void grantRecording() {
		loop_recording = true;
		loop_record.setValNotify(1);
		arp_state.setValNotify(ARP_OFF);
		arp_hold.setValNotify(0);
		Native.dx_set_arpeggio_hold(0, false);
		Native.dx_loop_record(true);
		adjustComponentVisibility();
	}

	/**
	 * callback from the bound widgets
	 */
	public void update(GetSet w) {
		// ignore events during bulk updates
		if (inhibitUpdate) {
			return;
		}
		// Every change of the record switch resets duration, dots and tuplets to 2, 0, 0.
		if (w == loop_record) {
			loop_duration.setValNotify(2);
			loop_dots.setValNotify(0);
			loop_tuplets.setValNotify(0);
			if (loop_record.getVal() == 1) {
				// ask for permission if 
				// writing to external storage is needed
	            if (!MyExtStorage.canPersist((ZennonorFMActivity) this.context, 
	            		15)) {
	            	loop_record.setValNotify(0);
	            	return;
	            }
				grantRecording();
			} else if (loop_record.getVal() == 0) {
				if (loop_recording) {
					adjustComponentVisibility(); 
					// The count returned on stopping decides whether the save-or-discard dialog
					// appears; zero events means nothing to save.
					int nb = Native.dx_loop_record(false); // stop recording
					loop_recording = false;
					if (nb != 0) {
						Native.dx_loop_check(0);
						DxDialog.display(
								context, 
								DIALOG_LOOP,
								getContext().getString(R.string.dia_title_stop_rec),
								this, null,
								new String[] {
								getContext().getString(R.string.dia_save), 
								getContext().getString(R.string.dia_discard), 
						});
					}
				}
			}
			return;
		} else if (w == arp_hold) {
			Native.dx_set_arpeggio_hold(dx, w.getVal() != 0);
			Native.dx_loop_null(dx);
			return;
		} else if (w == loop_rest) {
			// adjust loop_step max
			loop_step.setMax(Native.dx_loop_skip());
			return;
		} else if (w == loop_back) {
			loop_step.setMax(Native.dx_loop_back());
			return;
		} else if (w == arp_state) {
			// Switching off deactivates the engine and stops the screen saver entry, 3 for a
			// non-zero engine and 2 for engine 0.
			if (arp_state.getVal() != ARP_ON) {
				Native.dx_set_arpeggio_active(dx, ARP_DEACTIVATE);
				ScreenSaverMan.stop(dx != 0 ? 
						3 :
							2, (Activity)context);
			} else {
				// A master takes its own tempo; a slave engine takes a speed ratio and syncs
				// through engine 1.
				if (predicateMaster()) {
					Native.dx_set_arpeggio_bpm(dx, arp_bpm.getVal());
				} else if (dx != 0){
					Native.dx_set_arpeggio_ratio(1, arp_ratio.getVal());
					Native.dx_set_arpeggio_sync(1, true);
				}
				// ready engine
				Native.dx_all_key_off(dx);
				// load loop for playback
				if (predicateLoop()) {
					loadLoop();
				}
				// The mode value itself activates the engine, so keys, loop and their slave forms
				// are told apart natively.
				Native.dx_set_arpeggio_active(dx, arp_mode.getVal());
				ScreenSaverMan.start(dx != 0 ? 
						3 :
							2, (Activity)context);
			}
			adjustComponentVisibility();
			return;
		} else if (w == arp_mode) {
			// Any mode change first turns the arpeggio off, so the new mode starts only when
			// switched on again.
			arp_state.setValNotify(ARP_OFF);
			Native.dx_set_arpeggio_active(dx, ARP_DEACTIVATE);
			if (predicateLoop()) {  
				// Loop mode with no stored loop falls back to keys and shows a dialog asking for a
				// recording.
				if (!predicateLoopExist()) {
					arp_mode.setValNotify(MODE_KEYS);
		    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    		builder.setTitle(context.getString(R.string.dia_no_loop));
		    		builder.setMessage(context.getString(R.string.dia_please_record));
		    		builder.setPositiveButton(getContext().getString(R.string.dia_ok), null);
		    		builder.show();
		    		return;
				}
				// Loop playback runs without hold, and the selected loop is loaded at once.
				arp_hold.setValNotify(0);
				loadLoop();
			} else {
				Native.dx_loop_null(dx);
				arp_state.setValNotify(ARP_OFF); // immediately turn off
				current_loop = -1;
			}
			if (predicateMaster()) {
				Native.dx_set_arpeggio_bpm(dx, arp_bpm.getVal());
				if (dx != 0) Native.dx_set_arpeggio_sync(1, false);
			} else if (dx != 0){
				Native.dx_set_arpeggio_ratio(1, arp_ratio.getVal());
				Native.dx_set_arpeggio_sync(1, true);
			}
			adjustComponentVisibility();
			return;
		} else if (w == arp_loop) {
			if (predicateLoop()) {
				loadLoop();
			}
			return;
		}
		super.update(w);
	}

	/**
	 * Opens the loop in slot arp_loop, e.g. slot 3 gives "loop03.spz"; on a failed open or a
	 * non-zero engine result it returns false and current_loop keeps its old value.
	 */
	private boolean loadLoop() {
		boolean rc = true;
		int nb = arp_loop.getVal();
		String name = String.format(Locale.ENGLISH, "loop%02d.spz", nb);
        int fd = MyExtStorage.getFileDescriptor(name, "r");
		if (fd == -1 || Native.dx_set_arpeggio_loop(dx, fd) != 0) {
			rc = false;
		} else {
			current_loop = nb;
		}
		return rc;
	}

	// impl. DxDialogListener
	// answer request
	//
	public void notify(int id, int answer) {
		switch (id) {
		case DIALOG_LOOP:
			// Answer 1 on the first dialog opens the slot chooser with the recorded key flags; any
			// other answer drops the recording.
			if (answer == 1) {
				loop_saver = new DxLoopSaver(context, Native.dx_loop_keyflags());
				DxDialog.display(context, DIALOG_SAVE_LOOP, null, this, loop_saver);
			} else {
				Native.dx_loop_abort();
			}
			break;
		case DIALOG_SAVE_LOOP:
			// On answer 1 the loop is written to the chosen slot, the selector's range grows to
			// the new loop count and the saved slot becomes selected.
			if (answer == 1) {
				int loop_nb = loop_saver.getLoopSlot();
				String name = String.format(Locale.ENGLISH, "loop%02d.spz", loop_nb);
				int fd = MyExtStorage.getFileDescriptor(name, "wt");
				Native.dx_loop_save(fd, loop_saver.getScale());
				int last_slot = MyExtStorage.getNbLoops();
				if (last_slot > 0 && arp_loop != null) {
					arp_loop.setMax(last_slot - 1);
					arp_loop.setValNotify(loop_nb);
				}
			}
			// Both dialog paths end with the record switch reset without notifying, since
			// recording already stopped.
			loop_record.setVal(0);
			adjustComponentVisibility();
			_setup_loop_nb();
			break;
		}
	}

	// impl. RecordOver
	//
	public void notifyRecordOver() {
		loop_record.setValNotify(0);
	}

	/**
	 * Example: with 3 loops the selector runs 0 to 2 and the mode limit is 1 for engine 0 or 3 for
	 * others; with none, the selector is pinned to 0, the limit is 1 and a loop mode drops back to
	 * keys.
	 */
	private void _setup_loop_nb() {
		int last_slot = MyExtStorage.getNbLoops();
		if (arp_loop != null) {
			if (last_slot > 0) {
				arp_loop.setMax(last_slot - 1);
				if (dx == 0) {
					arp_mode.setMax(MODE_LOOP);
				} else {
					arp_mode.setMax(MODE_LOOP_SLAVE);
				}
			} else {
				arp_loop.setMax(0);
				arp_loop.setValNotify(0);
				arp_mode.setMax(MODE_LOOP);
				if (predicateLoop()) {
					arp_mode.setValNotify(0);
				}
			}
		}
	}
	
	/**
	 * Restores defaults in one pass: off, keys mode, no hold, not recording, 120 BPM, first type
	 * and octave settings.
	 */
	public void panic() {
		arp_state.setValNotify(ARP_OFF);
		arp_mode.setValNotify(0);
		arp_hold.setValNotify(0);
		loop_record.setValNotify(0);
		arp_bpm.setValNotify(120);
		arp_type.setValNotify(0);
		arp_oct.setValNotify(0);
		arp_octtype.setValNotify(0);
	}

	/**
	 * True for any non-zero arp_state value.
	 */
	public boolean isOn() {
		return arp_state.getVal() != 0;
	}

	/**
	 * Manage widget visibility and the record button color
	 */
	private void adjustComponentVisibility() {
		// call order is like layout_arpeggio

		// 1st line
		arp_bpm.setVisibilityForward((predicateRecord() || predicateSlave()) ? View.GONE : View.VISIBLE);
		arp_ratio.setVisibility((predicateRecord() || predicateMaster()) ? View.GONE : View.VISIBLE);
		loop_beats.setVisibility(predicateRecord() ? View.VISIBLE : View.GONE);
		// off must be visible when a loop is currently played !
		arp_state.setVisibility(predicateRecord() ? View.GONE : View.VISIBLE);
		loop_duration.setVisibility(predicateRecord() ? View.VISIBLE : View.GONE);

		// 2nd line
		arp_mode.setVisibility(predicateRecord() ? View.GONE : View.VISIBLE);
		loop_dots.setVisibility(predicateRecord() ? View.VISIBLE : View.GONE);

		// 3rd line
		arp_hold.setVisibility(predicateRecord() || predicateLoop() ? View.GONE : View.VISIBLE);
		arp_loop.setVisibility(!predicateRecord() && predicateLoop() && predicateLoopExist() ? View.VISIBLE : View.GONE);
		fillerLeft.setVisibility(!predicateRecord() && predicateLoop() && !predicateLoopExist() ? View.VISIBLE : View.GONE);
		loop_tuplets.setVisibility(predicateRecord() ? View.VISIBLE : View.GONE);

		// 4th line
		arp_type.setVisibility(predicateRecord() ? View.GONE : View.VISIBLE);
		loop_step.setVisibility(predicateRecord() ? View.VISIBLE : View.GONE);
		arp_oct.setVisibility(predicateRecord() ? View.GONE : View.VISIBLE);
		loop_rest.setVisibility(predicateRecord() ? View.VISIBLE : View.GONE);
		arp_octtype.setVisibility(predicateRecord() ? View.GONE : View.VISIBLE);
		loop_back.setVisibility(predicateRecord() ? View.VISIBLE : View.GONE);
		// The record switch shows only on engine 0, and only while recording, while loop mode is
		// off, or while no loop exists yet.
		loop_record.setVisibility((dx == 0) && (loop_recording || predicateLoop() && predicateOff() || !predicateLoopExist()) ? 
				View.VISIBLE : View.GONE);
		arp_phase.setVisibility(dx == 1 ? View.VISIBLE : View.GONE);
		fillerRight.setVisibility(arp_phase.getVisibility() == View.VISIBLE || loop_record.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		// The record label is drawn in the theme's highlight color while the record switch is on.
		loop_record.setTextColor((predicateRecord() ? 
				PaintBox.themeWidgetLayout.getTextHigh() : PaintBox.themeWidgetLayout.getText()).getColor());
		return;
	}
}
