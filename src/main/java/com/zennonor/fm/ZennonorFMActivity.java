/*
 * The activity hosts the whole synth screen. onCreate loads the native library and sets up the
 * shared helpers (fonts, preferences, storage, theme) in order, then starts the audio service
 * binding and builds the views through _init_activity. The activity runs with a null service
 * reference until onServiceConnected fires. The lifecycle methods move UI state through
 * MyPreferences: onPause saves scroll offsets, the current operator and any edited voice bytes,
 * onResume restores them and switches between the two native audio back ends, and onStop commits.
 * The static handler holds this activity only between onStart and onStop. User actions end in
 * notify(), which also starts and stops audio recording, the demo and the patch save flow.
 */
package com.zennonor.fm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zennonor.fm.core.DxArpeggiator;
import com.zennonor.fm.core.DxButton;
import com.zennonor.fm.core.DxDialog;
import com.zennonor.fm.core.DxDialogListener;
import com.zennonor.fm.core.DxFiller;
import com.zennonor.fm.core.DxFont;
import com.zennonor.fm.core.DxFontDigit;
import com.zennonor.fm.core.DxIconAlgo;
import com.zennonor.fm.core.DxIconComb;
import com.zennonor.fm.core.DxIconEG;
import com.zennonor.fm.core.DxIconLFO;
import com.zennonor.fm.core.DxIconMod;
import com.zennonor.fm.core.DxIconPortamento;
import com.zennonor.fm.core.DxIconScaling;
import com.zennonor.fm.core.DxIconStep;
import com.zennonor.fm.core.DxIconVuMeter;
import com.zennonor.fm.core.DxKeyboard;
import com.zennonor.fm.core.DxLayout;
import com.zennonor.fm.core.DxLayoutRoot;
import com.zennonor.fm.core.DxLayoutStrip;
import com.zennonor.fm.core.DxSaver;
import com.zennonor.fm.core.DxSlider;
import com.zennonor.fm.core.DxSpinnerSysex;
import com.zennonor.fm.core.DxSysexPatch;
import com.zennonor.fm.core.DxWidget;
import com.zennonor.fm.core.DxWidgetAlgo;
import com.zennonor.fm.core.DxWidgetBeat;
import com.zennonor.fm.core.DxWidgetChoice;
import com.zennonor.fm.core.DxWidgetFFine;
import com.zennonor.fm.core.DxWidgetInteger;
import com.zennonor.fm.core.DxWidgetIntegerPB;
import com.zennonor.fm.core.DxWidgetIntegerSigned;
import com.zennonor.fm.core.DxWidgetKey;
import com.zennonor.fm.core.DxWidgetKeyFineTuning;
import com.zennonor.fm.core.DxWidgetKeyShuffle;
import com.zennonor.fm.core.DxWidgetOper;
import com.zennonor.fm.core.DxWidgetSpeedRatio;
import com.zennonor.fm.core.EG;
import com.zennonor.fm.core.EGOp;
import com.zennonor.fm.core.GetSet;
import com.zennonor.fm.core.GetViewer;
import com.zennonor.fm.core.Keyboard;
import com.zennonor.fm.core.ListenerPatchEdit;
import com.zennonor.fm.core.MotEv;
import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.Native;
import com.zennonor.fm.core.OnChangePatch;
import com.zennonor.fm.core.Operator;
import com.zennonor.fm.core.PaintBox;
import com.zennonor.fm.core.Patch;
import com.zennonor.fm.core.PseudoMenu;
import com.zennonor.fm.core.Renderer;
import com.zennonor.fm.core.ScreenSaverMan;
import com.zennonor.fm.core.Toaster;
import com.zennonor.fm.core.Updater;
import com.zennonor.fm.systemresources.midi.MidiService;
import com.zennonor.fm.utils.MySystem;
import com.zennonor.fm.utils.NativeLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Main screen of the synth. It builds the play, edit and second-synth strips from layout
 * resources, binds to ZennonorFMAudioService, persists UI state through MyPreferences, and handles
 * every dialog result in notify(), where the first argument is the dialog id and the second the
 * chosen button index.
 */
public class ZennonorFMActivity
	extends Activity
	implements GetViewer, OnChangePatch, DxDialogListener, PseudoMenu, Updater, ListenerPatchEdit, View.OnTouchListener, DialogInterface.OnCancelListener
{

	/**
	 * Raw recording in external storage. DIALOG_START_RECORD writes it, and DIALOG_STOP_RECORD
	 * reads it back to render a timestamped .wav. It is deleted when the take is discarded or a
	 * file step fails.
	 */
	private static final String record_file = "_record.bin";

	/**
	 * Permission request codes. Of these, onRequestPermissionsResult reacts only to
	 * AUTHO_ARPEGGIO_WRITE, by calling arpeggio1.grantRecording.
	 */
	public static final byte AUTHO_ARPEGGIO_WRITE		=15;
	public static final byte AUTHO_BLUETOOTH_CONNECT	=17;
	public static final byte AUTHO_BLUETOOTH_SCAN		=16;
	public static final byte AUTHO_FINE_LOCATION		=18;
	
	/**
	 * Request code that onRequestPermissionsResult forwards to MidiService.grant once the first
	 * result is granted.
	 */
	public static final int PERMISSIONS_FOR_BLUETOOTH = 25;

	/**
	 * Dialog ids passed to DxDialog.display and matched in notify(). DIALOG_SAVESYSEX_BAD and
	 * DIALOG_RECORD_BAD are also given to MyExtStorage.canPersist and matched as request codes in
	 * onRequestPermissionsResult, so changing their values affects both paths.
	 */
	private final byte DIALOG_INITVOICE=0;
	private final byte DIALOG_SAVESYSEX=1;
	private final byte DIALOG_SAVESYSEX_ERROR=2;
	private final byte DIALOG_SAVESYSEX_OK=3;
	private final byte DIALOG_START_RECORD=6;
	private final byte DIALOG_STOP_RECORD=7;
	private final byte DIALOG_SAVESYSEX_BAD=8;
	private final byte DIALOG_RECORD_BAD=9;
	private final byte DIALOG_PANIC_BUTTON=10;
	private final byte DIALOG_SAVESYSEX_DISCARD=13;
	private final byte DIALOG_START_DEMO=19;
	private final byte DIALOG_STOP_DEMO=20;

	/**
	 * Number of synth strips (1 or 2), as computed by read_nb_synth. It is static, and the service
	 * receives it through setNbKbd when it connects. reset_effects uses it to decide whether to
	 * touch second-synth widgets.
	 */
	private static byte nb_kbd=1;
	/**
	 * Receives messages from the audio service. setActivity gives it this activity in onStart and
	 * null in onStop, so it reaches the UI only while the activity is started.
	 */
	static HandlerForAudioThread handler=new HandlerForAudioThread();
	
	/**
	 * Value of the "patch" preference taken when the save dialog opens. Confirming a discard
	 * reloads it, falling back to patch 0 when dx_set_patch returns -1.
	 */
	int preserve_patch;

	/**
	 * Built in _init_activity on the root layout. It drives the options menu, the record menu
	 * state and the number of strips shown per screen.
	 */
	private static LayoutManager layout_man;

	/**
	 * Fields ending in 1 belong to the first synth and those ending in 2 to the second. The
	 * second-synth fields are looked up only when the "synth" preference is 1 or 2, and many are
	 * reset to null otherwise.
	 */
	DxIconComb poly1=null,poly2=null;
	private DxIconStep istep1,istep2;
	DxIconPortamento porta1,porta2;

	private DxWidgetInteger mwdepth2,atdepth2;
	private DxWidgetChoice mwpitch2,mwamp2,mwegbias2;
	private DxWidgetChoice atpitch2,atamp2,ategbias2;

	DxWidget fxmod1,fxwet1,fxdepth1;
	private DxWidget fxmod2,fxwet2,fxdepth2;
	DxWidgetInteger fxtype1;
	private DxWidgetInteger fxtype2;

	/**
	 * Groups the global voice widgets of the edit strips. It exists only once expert mode has
	 * built them, and setNewPatch calls its reset_oper.
	 */
	private Patch _patch;
	/**
	 * Operator editor shared by all six operators through changeOper. It is null until expert mode
	 * builds the edit strips.
	 */
	private Operator oper;
	private DxSaver saver;
	private DxViewSelector viewer;

	/**
	 * Root layout. It holds play_1 first, the two expert edit strips at child indexes 1 and 2 when
	 * present, play_2 just before the last child, and the second keyboard appended at the end when
	 * it is used.
	 */
	private DxLayoutRoot LL;

	//Layouts principaux
	public DxLayoutStrip play_1, play_2, editoper_1, editglob_1;

	public DxKeyboard dxkbd1,dxkbd2; 
	public Keyboard keyboard1,keyboard2; 
	public DxSlider vol1,vol2; 
	DxIconVuMeter vu1,vu2;
	private DxArpeggiator arpeggio1,arpeggio2;
	public DxWidgetChoice hold1,hold2;

	public DxWidgetIntegerSigned mix_bal_up1,mix_bal_up2; 
	private DxWidgetIntegerSigned mix_trans_up1,mix_trans_up2; 
	private DxWidgetInteger mix_phase_up1,mix_phase_up2;

	public DxWidgetInteger unison_pitch_1,unison_pitch_2;
	private DxWidgetChoice unison_type_1,unison_type_2,unison_enable_1,unison_enable_2;

	private DxWidgetChoice tamper_enable_1,tamper_enable_2;
	public DxWidgetInteger tamper_filter_1,tamper_filter_2,tamper_attacks_1,tamper_attacks_2,tamper_releases_1,tamper_releases_2;

	public DxWidgetBeat loop_beats1,loop_beats2;
	public DxWidgetChoice loop_record1;
	public DxWidgetInteger portatime1,portatime2,arpspeed1,arpspeed2,loop_step1,loop_step2;
	private DxWidgetInteger a440;

	private DxWidgetInteger mwdepth1,atdepth1;
	private DxWidgetChoice mwpitch1,mwamp1,mwegbias1;
	private DxWidgetChoice atpitch1,atamp1,ategbias1;

	private DxWidgetChoice temp;

	private DxSlider slidpoly1,slidpoly2;

	public DxSysexPatch sysex,sysex2;

	private DxIconAlgo iconalgo1;

	/**
	 * Twelve fine-tuning widgets, one per key of the octave. tempfill writes a temperament into
	 * them.
	 */
	private DxWidgetKeyFineTuning tempK[];
	/**
	 * Twelve key-shuffle widgets. reset_effects sets each one back to its own index.
	 */
	private DxWidgetKeyShuffle shufK[];

	private DxButton but_saveas,but_initvoice;


	/**
	 * Only defers to the platform. _init_activity pins orientation to landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    // Loaded before any Native call, because dx_set_nb_dx runs a few lines below.
	    NativeLoader.load(this, "ZennonorFM");
		Log.d("DxLog", "DX on create");
		super.onCreate (savedInstanceState);
		
		MySystem.make(this);
		DxFont.init(this,getResources());
		// Must come before the MyPreferences.getInt call below, which reads the "synth"
		// preference.
		MyPreferences.init(this);
		MyExtStorage.activeStorage(this);
		PaintBox.makeTheme();
		// A "synth" value of 0 gives one engine, and any other value gives two.
		Native.dx_set_nb_dx( MyPreferences.getInt ("synth", 0) == 0 ? 1 : 2);
		DxFontDigit.init(getResources());	

		// Binding completes later. Until onServiceConnected runs, audio is null, so the first
		// _init_activity skips Native.dx_single and Native.all_off.
		bindService(new Intent(this,ZennonorFMAudioService.class), audioServiceConnection, BIND_AUTO_CREATE);	
		
		_init_activity();

		// The screen saver, MIDI service and fullscreen flag are started after the views exist.
		ScreenSaverMan.create(this);
		MidiService.get().start(this);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	
	@Override
	public void onStart()
	{
		Log.i("DxLog", "DX on start");
		super.onStart ();
		getTheme ();
		// Reapplies the theme to the root layout each time the activity becomes visible.
		LL.resetTheme();
		// Gives the audio handler a target for the activity's started period; onStop clears it
		// again.
		handler.setActivity(this);

		// When the new-size flag is set, it is cleared, the engine count is recomputed from
		// "synth", and the views are rebuilt. Otherwise only the visibility of the EG bias widgets
		// is refreshed from expert mode.
		if (MyPreferences.getNewSize ())
		{
			MyPreferences.setNewSize (false);
			int nb_synth= (MyPreferences.getInt ("synth", 0) == 0 ? 1 : 2);
			Native.dx_set_nb_dx(nb_synth);
			
			if(nb_synth == 2)
			{
				// With two engines, the saved settings of the second synth are restored before the
				// rebuild looks up its widgets.
				MyPreferences.restore_prefs_synth(1);
			}

			_init_activity();
		}
		else
			_adjust_bias();

		if (MyPreferences.getNewTheme ())
		{
			MyPreferences.setNewTheme(false);
			// Walks the whole view tree, because a new theme has to reach every nested strip.
			resetTheme(LL);
		}

		// When the flexible-layout preference has just changed and is now off, all strips go back
		// to their default arrangement and scroll position.
		if (MyPreferences.getNewFlexilayout ())
		{
			if(!MyPreferences.getBoolean("flexlayout", false))
			{
				resetLayout();
			}
			MyPreferences.setNewFlexilayout (false);
		}


		// First-run prompt. notify sets "has_played_demo" whatever the answer, so the prompt
		// appears only once.
		if (!MyPreferences.getBoolean("has_played_demo", false)) {
			DxDialog.display(this, DIALOG_START_DEMO, getString(R.string.sound_demo_start), this);
		}
	}

	/**
	 * Bound audio service. It is null before connection, after a disconnect, and after onDestroy
	 * or the back key unbind it.
	 */
	private ZennonorFMAudioService audio=null;

    private final ServiceConnection audioServiceConnection=new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast relies on the service returning its own AudioRenderingBinder from onBind.
            ZennonorFMAudioService.AudioRenderingBinder myBinder = (ZennonorFMAudioService.AudioRenderingBinder) service;
            audio=myBinder.getService();
    		// The keyboard count and handler are passed before restore_prefs, so restored settings
    		// reach a service that is already configured.
    		audio.setNbKbd(nb_kbd);
            audio.setHandler(handler);
    		MyPreferences.restore_prefs();
    		// Restored edits outlast the patch list's next activation; the edit views show the voice.
    		if (sysex.getDot()) sysex.patch.patch.setBytePatch(Native.dx_get_byte_patch(0));
    		// A null view only refreshes the operator display and algorithm icon, without touching
    		// either synth's keyboard or tamper settings.
    		setNewPatch(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audio=null;
        }
    };

	@Override
	public void onResume()
	{
		Log.i("DxLog", "DX on resume");
		super.onResume ();

		// Back-end switching happens only while the service is bound. The running back end is
		// stopped before the other starts, and nothing changes when the running one already
		// matches the "aaudio_mode" preference.
		if(audio!=null)
		{
			if(Native.dx_opensles_running() && ( MyPreferences.getBoolean("aaudio_mode",false) ))
			{
				Native.dx_opensles_stop();
				Native.dx_aaudio_start();
			}
			else if(Native.dx_aaudio_running() && ( !MyPreferences.getBoolean("aaudio_mode",false) ))
			{
				Native.dx_aaudio_stop();
				Native.dx_opensles_start();
			}
		}

		// Also re-reads the synth count and strip count, so it must run after _init_activity has
		// created layout_man.
		_restore_pref ();

		ScreenSaverMan.resume(this);

		MidiService.get().restart(this);
	}

	@Override
	public void onPause()
	{
		// a440 and the edit strips exist only in expert mode, hence the null checks. play_1 always
		// exists once the views are built.
		if (a440 != null)
			MyPreferences.putInt("a440", a440.getVal ());
		MyPreferences.putInt ("xscrollplay1", play_1.getScrollX ());
		if(editglob_1!=null)
			MyPreferences.putInt ("xscrolleditglob", editglob_1.getScrollX ());
		if(editoper_1!=null)
			MyPreferences.putInt ("xscrolleditoper", editoper_1.getScrollX ());
		if(play_2!=null)
			MyPreferences.putInt ("xscrollplay2", play_2.getScrollX ());
		if(oper!=null)
			MyPreferences.putInt ("oldoper", oper.getCurrent_oper ());

		// The dot marks an edited, unsaved voice. The engine-0 voice bytes are then stored as hex,
		// so the next _init_activity sets the dot again and onServiceConnected reloads them.
		// Otherwise the stored bytes are cleared.
		if(sysex.getDot())
		{
			MyPreferences.putString ("bytepatch", MyPreferences.toHex( Native.dx_get_byte_patch(0) ) );
		}
		else MyPreferences.putString ("bytepatch", null);

		ScreenSaverMan.pause(this);

		super.onPause ();
	}

	@Override
	public void onStop()
	{
		Log.v("DxLog", "DX on stop");
		super.onStop();
		// Writes out everything put during onPause before the activity may be killed.
		MyPreferences.commit ();

		// Detaches the activity from the audio handler.
		handler.setActivity(null);
	}

	@Override
	public void onDestroy()
	{
		ScreenSaverMan.destroy(this);
		MidiService.get().stop();

		// onKeyDown may already have unbound and nulled audio, and unbinding a connection twice
		// makes unbindService throw.
		if(audio!=null)
		{
			audio.setHandler(null);
			unbindService(audioServiceConnection);
			audio=null;
		}

		Log.d("DxLog", "DX on destroy EXIT");
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Treats an empty result or a first result other than granted as a refusal and only logs
		// it. The pending action is left undone.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			if (permissions.length != 0)
			{
				Log.e("DxLog", "permission "+permissions[0]+" was denied for reason "+grantResults[0]);
			}
			else
			{
				Log.e("DxLog", "permission ??? was denied for code "+requestCode);
			}
			return;
		}

		// The request code tells which action to resume. The save and record paths are re-entered
		// with must_check false, so storage is not checked again.
		switch (requestCode) {
			case DIALOG_SAVESYSEX_BAD:
			{
				_verify_storage_and_go_to_save(false);
			}break;
			case DIALOG_RECORD_BAD:
			{
				_verify_storage_and_go_to_record(false);
			}break;
			case AUTHO_ARPEGGIO_WRITE:
			{
				arpeggio1.grantRecording();
			}break;
			case PERMISSIONS_FOR_BLUETOOTH:
			{
				MidiService.get().grant(this, PERMISSIONS_FOR_BLUETOOTH);
			}
		}
	}

	/**
	 * Maps the "synth" preference to a strip count: 1 and 2 give 2, and 0 or any other value gives
	 * 1. Example: a value of 2 returns 2. The bound service is told the count at once.
	 */
	private byte read_nb_synth()
	{
		int value = MyPreferences.getInt("synth", 0);
		byte nb_synth= (byte)( (value == 1) || (value == 2) ? 2 : 1 );
		if (audio != null)
		{
			audio.setNbKbd(nb_synth);
		}
		return nb_synth;
	}
	
	/**
	 * Turns the "strips" preference into a strip count around MyPreferences.opt_strip: 0 gives one
	 * fewer, 2 gives one more, any other value gives opt_strip itself, and the result is clamped
	 * to 1..6. Example: opt_strip 6 with "strips" 2 gives 7, clamped to 6; opt_strip 1 with
	 * "strips" 0 gives 0, clamped to 1.
	 */
	public static int read_screen_max_strip()
	{
		int ori=MyPreferences.getInt("strips", 1);
		int def=MyPreferences.opt_strip;
		
		if(ori==0) ori=def-1;
		else
		if(ori==2) ori=def+1;
		else
			ori=def;

		if(ori<1) ori=1;
		if(ori>6) ori=6;
		return ori;
	}

	/**
	 * Can be called repeatedly. It builds the first synth's views once, adds or removes the expert
	 * edit strips to match "expert_mode", and adds, reuses or removes the second synth strip and
	 * keyboard to match "synth". onCreate calls it, and onStart calls it after a size change.
	 */
	private void _init_activity()
	{
		if (audio != null)
		{
			// The engine's single flag is true only for a "synth" value of 2, the mode with two
			// engines but no second keyboard.
			Native.dx_single (MyPreferences.getInt(
					"synth", 0) == 2);
		}

		nb_kbd=read_nb_synth();

		// The first-synth views are created only when one of these references is missing, so
		// rebuilding keeps existing widget state.
		if (LL == null || play_1 == null || dxkbd1 == null)
		{
			// Clears any earlier content before setContentView, so a rebuilt layout never sits
			// alongside an old one.
			ViewGroup content_parent=(ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
			if (content_parent != null)
			{
				content_parent.removeAllViews();
			}

			setContentView(R.layout.syn1kbd1);

			LL = (DxLayoutRoot) findViewById(R.id.LL);
			layout_man = new LayoutManager(this, LL);

			play_1 = (DxLayoutStrip) findViewById(R.id.play_1);

			dxkbd1 = (DxKeyboard) findViewById(R.id.kbd_1);

			sysex = (DxSysexPatch) findViewById(R.id.sysex_1);
			sysex.setChangePatchListener(this);

			porta1 = (DxIconPortamento) findViewById(R.id.iporta_1);
			portatime1 = (DxWidgetInteger) findViewById(R.id.porta_time_sb_1);
			DxWidget glissando = (DxWidget) findViewById(R.id.glissando_1);
			porta1.bind(portatime1, glissando);

			istep1 = (DxIconStep) findViewById(R.id.istep_1);
			DxWidgetIntegerPB pitchbend1= (DxWidgetIntegerPB) findViewById(R.id.pitch_bend_sb_1);
			DxWidgetInteger pitchbendstep1 = (DxWidgetInteger) findViewById(R.id.pitch_bend_step_1);
			istep1.bind(pitchbend1, pitchbendstep1);

			vol1 = (DxSlider) findViewById(R.id.vol_1);
			poly1 = (DxIconComb) findViewById(R.id.vupoly_1);
			vu1 = (DxIconVuMeter) findViewById(R.id.vu_1);

			// keyboard1 is the inner keyboard model of the kbd_1 view. Its velocity dynamics come
			// from the two bound widgets.
			keyboard1 = (dxkbd1 = (DxKeyboard) findViewById(R.id.kbd_1)).kbd;
			arpeggio1 = (DxArpeggiator) findViewById(R.id.title_arp_1);
			hold1 = (DxWidgetChoice) findViewById(R.id.arp_hold_1);
			keyboard1.bind( (DxWidgetInteger) findViewById(R.id.dyn_av_1),
					(DxWidgetInteger) findViewById(R.id.dyn_range_1) );

			arpspeed1 = (DxWidgetInteger) findViewById(R.id.arp_speed_1);
			loop_step1 = (DxWidgetInteger) findViewById(R.id.loop_step_1);
			DxWidgetInteger
					arpgate1 = (DxWidgetInteger) findViewById(R.id.arp_loop_1),
					arpphase1 = (DxWidgetInteger) findViewById(R.id.arp_phase_1);
			loop_record1 = (DxWidgetChoice) findViewById(R.id.loop_record_1);
			DxWidgetChoice
					arpstate1 = (DxWidgetChoice) findViewById(R.id.arp_state_1),
					arpmode1 = (DxWidgetChoice) findViewById(R.id.arp_mode_1),
					arptype1 = (DxWidgetChoice) findViewById(R.id.arp_type_1),
					arpoct1 = (DxWidgetChoice) findViewById(R.id.arp_oct_1),
					arpocttype1 = (DxWidgetChoice) findViewById(R.id.arp_octtype_1),
					loop_duration1 = (DxWidgetChoice) findViewById(R.id.loop_duration_1),
					loop_dots1 = (DxWidgetChoice) findViewById(R.id.loop_dots_1),
					loop_tuplets1 = (DxWidgetChoice) findViewById(R.id.loop_tuplets_1),
					loop_rest1 = (DxWidgetChoice) findViewById(R.id.loop_rest_1),
					loop_back1 = (DxWidgetChoice) findViewById(R.id.loop_back_1);
			DxWidgetSpeedRatio arpratio1 = (DxWidgetSpeedRatio) findViewById(R.id.arp_ratio_1);
			loop_beats1 = (DxWidgetBeat) findViewById(R.id.loop_beats_1);
			DxFiller
					left_filler1 = (DxFiller) findViewById(R.id.arp_left_filler_1),
					right_filler1 = (DxFiller) findViewById(R.id.arp_right_filler_1);
			// The final argument selects the synth index, 0 here; arpeggio2 is bound with 1.
			arpeggio1.bind(arpspeed1, arpratio1, arpstate1, arpmode1, hold1, arpgate1, arptype1, arpoct1, arpocttype1,
				arpphase1, left_filler1, loop_beats1, loop_duration1, loop_dots1, loop_tuplets1,
				loop_step1, loop_rest1, loop_back1, loop_record1, right_filler1, keyboard1, (byte)0);

			mix_bal_up1 = (DxWidgetIntegerSigned) findViewById(R.id.mix_bal_up_1);
			mix_phase_up1 = (DxWidgetInteger) findViewById(R.id.mix_phase_up_1);
			// The first synth's mix phase control is always hidden. reset_effects still sets it to
			// 0.
			mix_phase_up1.setVisibility(View.GONE);
			mix_trans_up1 = (DxWidgetIntegerSigned) findViewById(R.id.mix_trans_up_1);

			fxdepth1 = (DxWidget) findViewById(R.id.fxd_1);
			fxwet1 = (DxWidget) findViewById(R.id.fxw_1);
			fxmod1 = (DxWidget) findViewById(R.id.fxs_1);
			fxtype1 = (DxWidgetInteger) findViewById(R.id.fx_1);

			mwdepth1 = (DxWidgetInteger) findViewById(R.id.modulation_wheel_sb_1);
			mwpitch1 = (DxWidgetChoice) findViewById(R.id.modulation_wheel_pitch_1);
			mwamp1 = (DxWidgetChoice) findViewById(R.id.modulation_wheel_amp_1);
			mwegbias1 = (DxWidgetChoice) findViewById(R.id.modulation_wheel_egbias_1);

			atdepth1 = (DxWidgetInteger) findViewById(R.id.after_touch_sb_1);
			atpitch1 = (DxWidgetChoice) findViewById(R.id.after_touch_pitch_1);
			atamp1 = (DxWidgetChoice) findViewById(R.id.after_touch_amp_1);
			ategbias1 = (DxWidgetChoice) findViewById(R.id.after_touch_egbias_1);

			tamper_enable_1 = (DxWidgetChoice) findViewById(R.id.tamper_1);
			tamper_filter_1 = (DxWidgetInteger) findViewById(R.id.tamper_filter_1);
			tamper_attacks_1 = (DxWidgetInteger) findViewById(R.id.tamper_attack_1);
			tamper_releases_1 = (DxWidgetInteger) findViewById(R.id.tamper_release_1);

			unison_enable_1 = (DxWidgetChoice) findViewById(R.id.unison_1);
			unison_type_1 = (DxWidgetChoice) findViewById(R.id.unitype_1);
			unison_pitch_1 = (DxWidgetInteger) findViewById(R.id.unitune_1);

			slidpoly1 = (DxSlider) findViewById(R.id.slidpoly_1);
		}

		// The expert edit strips are inflated without attaching and then inserted at indexes 1 and
		// 2. The findViewById calls below find their widgets only after the insertion.
		if (MyPreferences.getBoolean("expert_mode", false))
		{
			if (editglob_1 == null || editoper_1 == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				editglob_1 = (DxLayoutStrip) inflater.inflate(R.layout.edit1glob1,LL,false);
				editoper_1 = (DxLayoutStrip) inflater.inflate(R.layout.edit1oper1,LL,false);

				LL.addView(editglob_1, 1);
				LL.addView(editoper_1, 2);

				DxWidgetAlgo algo = (DxWidgetAlgo) findViewById(R.id.algo_1);
				iconalgo1 = (DxIconAlgo) findViewById(R.id.imagealgo_1);
				// The algorithm icon follows the algorithm widget, and sysex.bindAlgo lets patch
				// changes reach the same icon.
				algo.setUpdaterListener(iconalgo1);
				algo.changeOper(0);
				sysex.bindAlgo(iconalgo1);

				DxIconScaling iscale = (DxIconScaling) findViewById(R.id.iscale_1);
				DxWidgetInteger
						op1leftlevscal = (DxWidgetInteger) findViewById(R.id.op1leftlevscal_1),
						op1rightlevscal = (DxWidgetInteger) findViewById(R.id.op1rightlevscal_1);
				DxWidgetChoice
						op1leftc = (DxWidgetChoice) findViewById(R.id.op1leftc_1),
						op1rightc = (DxWidgetChoice) findViewById(R.id.op1rightc_1);
				iscale.bind(op1leftlevscal, op1rightlevscal, op1leftc, op1rightc);

				DxWidget
						op1velo = (DxWidget) findViewById(R.id.op1velo_1),
						op1modsens = (DxWidget) findViewById(R.id.op1modsens_1),
						op1rates = (DxWidget) findViewById(R.id.op1ratescal_1);
				// Each of these controls redraws its matching icon view through the Updater
				// interface.
				op1velo.setUpdaterListener((Updater)findViewById(R.id.ivel_1));
				op1modsens.setUpdaterListener((Updater)findViewById(R.id.imoda_1));
				op1rates.setUpdaterListener((Updater)findViewById(R.id.ikrs_1));

				DxWidgetInteger
						lfoamd = (DxWidgetInteger) findViewById(R.id.lfoamd_1),
						lfomd = (DxWidgetInteger) findViewById(R.id.lfopmd_1);
				lfoamd.setUpdaterListener((Updater)findViewById(R.id.lfoiamd_1));
				lfomd.setUpdaterListener((Updater)findViewById(R.id.lfoipmd_1));

				DxIconEG ipeg = (DxIconEG) findViewById(R.id.ipeg_1);
				DxWidgetInteger
						pr1 = (DxWidgetInteger) findViewById(R.id.pr1_1),
						pr2 = (DxWidgetInteger) findViewById(R.id.pr2_1),
						pr3 = (DxWidgetInteger) findViewById(R.id.pr3_1),
						pr4 = (DxWidgetInteger) findViewById(R.id.pr4_1),
						pl1 = (DxWidgetInteger) findViewById(R.id.pl1_1),
						pl2 = (DxWidgetInteger) findViewById(R.id.pl2_1),
						pl3 = (DxWidgetInteger) findViewById(R.id.pl3_1),
						pl4 = (DxWidgetInteger) findViewById(R.id.pl4_1);
				ipeg.bind(pr1, pr2, pr3, pr4, pl1, pl2, pl3, pl4);

				DxWidgetChoice ksync = (DxWidgetChoice) findViewById(R.id.ksync_1);
				DxIconLFO iopsync = (DxIconLFO)findViewById(R.id.iopsync_1);
				// This LFO icon receives only the key-sync choice. The other LFO widgets go to
				// ilfo further down.
				iopsync.bind (null, null, null, null, ksync);

				DxIconEG opipeg = (DxIconEG) findViewById(R.id.opipeg_1);
				DxWidgetInteger
						op1r1 = (DxWidgetInteger) findViewById(R.id.op1r1_1),
						op1r2 = (DxWidgetInteger) findViewById(R.id.op1r2_1),
						op1r3 = (DxWidgetInteger) findViewById(R.id.op1r3_1),
						op1r4 = (DxWidgetInteger) findViewById(R.id.op1r4_1),
						op1l1 = (DxWidgetInteger) findViewById(R.id.op1l1_1),
						op1l2 = (DxWidgetInteger) findViewById(R.id.op1l2_1),
						op1l3 = (DxWidgetInteger) findViewById(R.id.op1l3_1),
						op1l4 = (DxWidgetInteger) findViewById(R.id.op1l4_1);
				opipeg.bind(op1r1, op1r2, op1r3, op1r4, op1l1, op1l2, op1l3, op1l4);

				DxIconMod iout = (DxIconMod) findViewById(R.id.iout_1);
				DxWidget op1output =(DxWidget) findViewById(R.id.op1output_1);
				op1output.setUpdaterListener(iout);
				DxWidget op1det= (DxWidget) findViewById(R.id.op1det_1);
				op1det.setUpdaterListener((Updater)findViewById(R.id.idet_1));
				// One Operator instance drives the whole operator edit strip. changeOper makes the
				// same widgets show another operator, and iconalgo1.setOper lets the algorithm
				// icon switch it.
				Operator operateur = new Operator(
						(DxWidgetOper) findViewById(R.id.op1num_1),
						(DxWidgetInteger) findViewById(R.id.op1coarse_1),
						(DxWidgetFFine) findViewById(R.id.op1FFF_1),
						(DxWidgetChoice) findViewById(R.id.op1fix_1),
						op1det,
						op1output,
						op1velo,
						op1modsens,
						op1leftlevscal,
						op1rightlevscal,
						(DxWidget)findViewById(R.id.op1bp_1),
						op1rates,
						op1leftc,
						op1rightc,
						new EGOp(
								op1r1,
								op1r2,
								op1r3,
								op1r4,
								op1l1,
								op1l2,
								op1l3,
								op1l4),
						iout
				);
				oper = operateur;
				// Starts on whichever operator getActiveOp returns for 0, rather than assuming
				// operator 0 itself.
				operateur.changeOper(operateur.getActiveOp(0));
				iconalgo1.setOper(oper);

				DxIconLFO ilfo = (DxIconLFO) findViewById(R.id.ilfo_1);
				DxWidgetChoice lfosync = (DxWidgetChoice) findViewById(R.id.lfosync_1);
				DxWidgetInteger
						lfospeed = (DxWidgetInteger) findViewById(R.id.lfospeed_1),
						lfodelay = (DxWidgetInteger) findViewById(R.id.lfodelay_1);
				DxWidgetChoice waveform = (DxWidgetChoice) findViewById(R.id.wave_1);
				ilfo.bind (lfosync, lfospeed, lfodelay, waveform, null);

				DxWidgetInteger modscope = (DxWidgetInteger) findViewById(R.id.msp_1);

				modscope.setUpdaterListener((Updater)findViewById(R.id.imodf_1));

				DxIconMod ifb = (DxIconMod) findViewById(R.id.ifb_1);
				DxWidgetInteger feedback = (DxWidgetInteger) findViewById(R.id.feedback_1);
				feedback.setUpdaterListener(ifb);
				// The link runs both ways: the widget notifies the feedback icon, and the icon
				// holds the widget.
				ifb.setFeedBack(feedback);

				// Bundles the global voice widgets with the shared operator editor and the pitch
				// envelope. setNewPatch relies on it to reset the operator view after a patch
				// change.
				_patch=
						new Patch(
								algo,
								feedback,
								(DxWidgetKey) findViewById(R.id.tr_1),
								modscope,
								ksync,
								lfospeed, lfodelay, lfomd, lfoamd, lfosync, waveform,
								oper,
								new EG(pr1, pr2, pr3, pr4, pl1, pl2, pl3, pl4));

				but_saveas = (DxButton) findViewById(R.id.saveas_1);
				but_saveas.setLaunchListener(this);
				but_initvoice = (DxButton) findViewById(R.id.initvoice_1);
				but_initvoice.setLaunchListener(this);

				a440 = (DxWidgetInteger) findViewById(R.id.a440_1);

				// The widgets are collected in key order, and tempfill indexes them 0 to 11.
				tempK = new DxWidgetKeyFineTuning[12];
				tempK[0] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK1_1);
				tempK[1] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK2_1);
				tempK[2] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK3_1);
				tempK[3] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK4_1);
				tempK[4] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK5_1);
				tempK[5] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK6_1);
				tempK[6] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK7_1);
				tempK[7] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK8_1);
				tempK[8] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK9_1);
				tempK[9] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK10_1);
				tempK[10] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK11_1);
				tempK[11] = (DxWidgetKeyFineTuning) findViewById(R.id.tempK12_1);

				shufK = new DxWidgetKeyShuffle[12];
				shufK[0] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK1_1);
				shufK[1] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK2_1);
				shufK[2] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK3_1);
				shufK[3] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK4_1);
				shufK[4] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK5_1);
				shufK[5] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK6_1);
				shufK[6] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK7_1);
				shufK[7] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK8_1);
				shufK[8] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK9_1);
				shufK[9] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK10_1);
				shufK[10] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK11_1);
				shufK[11] = (DxWidgetKeyShuffle) findViewById(R.id.shuflK12_1);

				// The temperament selector. update() applies the chosen table whenever it changes.
				temp= (DxWidgetChoice) findViewById(R.id.temptemp_1);
				temp.setUpdaterListener(this);
			}
		}
		else
		{
			// Leaving expert mode removes both edit strips from the root and clears their
			// references.
			if (editglob_1 != null)
			{
				LL.removeView(editglob_1);
				editglob_1=null;
			}
			if(editoper_1!=null)
			{
				LL.removeView(editoper_1);
				editoper_1=null;
			}
		}

		int layout;
		int value = MyPreferences.getInt ("synth", 0);
		// "synth" 1 and 2 both add the second synth strip. Only 1 keeps a second keyboard; 2
		// removes it.
		if( (value == 1) || (value == 2) )
		{
			LayoutInflater inflater = getLayoutInflater();
			if (value == 1 && dxkbd2 == null)
			{
				dxkbd2 = (DxKeyboard)inflater.inflate(R.layout.kbd2,LL,false);
				LL.addView(dxkbd2);
			}
			if (value == 2 && dxkbd2 != null)
			{
				LL.removeView(dxkbd2);
				dxkbd2=null;
			}

			layout=R.layout.syn2;

			// play_2 is inflated once and otherwise detached. It is re-added just before the
			// root's current last child, which is the second keyboard when value is 1, because
			// that keyboard was appended above.
			if(play_2==null)
			{
				play_2 = (DxLayoutStrip) inflater.inflate(layout,LL,false);
			}
			else 
			{
				LL.removeView (play_2);
			}

			LL.addView(play_2,LL.getChildCount()-1);

			sysex2 = (DxSysexPatch) findViewById(R.id.sysex_2);
			sysex2.setChangePatchListener(this);

			porta2=(DxIconPortamento) findViewById(R.id.iporta_2);
			portatime2=(DxWidgetInteger ) findViewById(R.id.porta_time_sb_2);
			porta2.bind(portatime2, (DxWidget)findViewById(R.id.glissando_2));
			istep2 = (DxIconStep) findViewById(R.id.istep_2);
			istep2.bind( (DxWidgetIntegerPB) findViewById(R.id.pitch_bend_sb_2),
					(DxWidgetInteger) findViewById(R.id.pitch_bend_step_2) );
			vol2 = (DxSlider) findViewById(R.id.vol_2);
			poly2 = (DxIconComb) findViewById(R.id.vupoly_2);
			vu2 = (DxIconVuMeter) findViewById(R.id.vu_2);
			arpeggio2 = (DxArpeggiator) findViewById(R.id.title_arp_2);
			View dynamicsView = (View) findViewById(R.id.dynamics_2);
			mix_bal_up2 = (DxWidgetIntegerSigned) findViewById(R.id.mix_bal_up_2);
			mix_phase_up2 = (DxWidgetInteger) findViewById(R.id.mix_phase_up_2);
			mix_trans_up2 = (DxWidgetIntegerSigned) findViewById(R.id.mix_trans_up_2);
			// The second synth's arpeggiator and dynamics exist only with a second keyboard.
			// Without one they are hidden and their references cleared.
			if(dxkbd2!=null)
			{
				hold2 = (DxWidgetChoice) findViewById(R.id.arp_hold_2);
				keyboard2 = dxkbd2.kbd;
				keyboard2.bind( (DxWidgetInteger) findViewById(R.id.dyn_av_2),
						(DxWidgetInteger) findViewById(R.id.dyn_range_2) );
				arpspeed2=(DxWidgetInteger ) findViewById(R.id.arp_speed_2);
				loop_step2=(DxWidgetInteger ) findViewById(R.id.loop_step_2);
				DxWidgetInteger
						arpgate2=(DxWidgetInteger ) findViewById(R.id.arp_loop_2),
						arpphase2=(DxWidgetInteger ) findViewById(R.id.arp_phase_2);
				DxWidgetChoice
						arpstate2=(DxWidgetChoice) findViewById(R.id.arp_state_2),
						arpmode2=(DxWidgetChoice) findViewById(R.id.arp_mode_2),
						arptype2=(DxWidgetChoice) findViewById(R.id.arp_type_2),
						arpoct2=(DxWidgetChoice) findViewById(R.id.arp_oct_2),
						arpocttype2=(DxWidgetChoice) findViewById(R.id.arp_octtype_2),
						loop_duration2=(DxWidgetChoice ) findViewById(R.id.loop_duration_2),
						loop_dots2=(DxWidgetChoice ) findViewById(R.id.loop_dots_2),
						loop_tuplets2=(DxWidgetChoice ) findViewById(R.id.loop_tuplets_2),
						loop_rest2=(DxWidgetChoice ) findViewById(R.id.loop_rest_2),
						loop_back2=(DxWidgetChoice ) findViewById(R.id.loop_back_2),
						loop_record2=(DxWidgetChoice ) findViewById(R.id.loop_record_2);
				DxWidgetSpeedRatio arpratio2 = (DxWidgetSpeedRatio)findViewById(R.id.arp_ratio_2);
				loop_beats2 = (DxWidgetBeat)findViewById(R.id.loop_beats_2);
				DxFiller
						left_filler2=(DxFiller)findViewById(R.id.arp_left_filler_2),
						right_filler2=(DxFiller)findViewById(R.id.arp_right_filler_2);
				arpeggio2.bind(arpspeed2, arpratio2, arpstate2, arpmode2, hold2, arpgate2, arptype2, arpoct2, arpocttype2, arpphase2, left_filler2, loop_beats2,
						loop_duration2, loop_dots2, loop_tuplets2, loop_step2, loop_rest2, loop_back2, loop_record2,
						right_filler2, keyboard2, (byte)1);
				arpeggio2.setVisibility (View.VISIBLE);
				dynamicsView.setVisibility (View.VISIBLE);
			}
			else 
			{
				arpeggio2.setVisibility (View.GONE);
				dynamicsView.setVisibility (View.GONE);
				arpeggio2 = null;
				arpspeed2 = null;
				keyboard2 = null;
			}
			fxdepth2 = (DxWidget) findViewById(R.id.fxd_2);
			fxwet2 = (DxWidget) findViewById(R.id.fxw_2);
			fxmod2 = (DxWidget) findViewById(R.id.fxs_2);
			fxtype2 = (DxWidgetInteger) findViewById(R.id.fx_2);
			mwdepth2 = (DxWidgetInteger) findViewById(R.id.modulation_wheel_sb_2);
			mwpitch2 = (DxWidgetChoice) findViewById(R.id.modulation_wheel_pitch_2);
			mwamp2 = (DxWidgetChoice) findViewById(R.id.modulation_wheel_amp_2);
			mwegbias2 = (DxWidgetChoice) findViewById(R.id.modulation_wheel_egbias_2);
			atdepth2 = (DxWidgetInteger) findViewById(R.id.after_touch_sb_2);
			atpitch2 = (DxWidgetChoice) findViewById(R.id.after_touch_pitch_2);
			ategbias2 = (DxWidgetChoice) findViewById(R.id.after_touch_egbias_2);
			atamp2 = (DxWidgetChoice) findViewById(R.id.after_touch_amp_2);

			tamper_enable_2 = (DxWidgetChoice) findViewById(R.id.tamper_2);
			tamper_filter_2 = (DxWidgetInteger) findViewById(R.id.tamper_filter_2);
			tamper_attacks_2 = (DxWidgetInteger) findViewById(R.id.tamper_attack_2);
			tamper_releases_2 = (DxWidgetInteger) findViewById(R.id.tamper_release_2);
			// The tamper filter control is disabled when byte 134 of engine 1's native patch
			// equals 31. setNewPatch repeats this test each time the second synth changes patch.
			tamper_filter_2.disable(Native.dx_patch_get_idx(1,134) == 31);

			unison_enable_2 = (DxWidgetChoice) findViewById(R.id.unison_2);
			unison_pitch_2 = (DxWidgetInteger) findViewById(R.id.unitune_2);
			unison_type_2 = (DxWidgetChoice) findViewById(R.id.unitype_2);
			slidpoly2 = (DxSlider) findViewById(R.id.slidpoly_2);
		}
		else 
		{
			if (play_2 != null)
			{
				LL.removeView(play_2);
				play_2=null;
			}
			if(dxkbd2!=null)
			{
				LL.removeView(dxkbd2);
				dxkbd2=null;
			}
			fxdepth2=null;
			fxwet2=null;
			fxmod2=null;
			fxtype2=null;
			mwdepth2=null;
			mwpitch2=null;
			mwamp2=null;
			mwegbias2=null;
			atdepth2=null;
			atpitch2=null;
			ategbias2=null;
			atamp2=null;
			tamper_enable_2=null;
			tamper_filter_2=null;
			tamper_attacks_2=null;
			tamper_releases_2=null;
			unison_enable_2=null;
			unison_pitch_2=null;
			unison_type_2=null;
		}

		// Calls Native.all_off only once the service is bound.
		if(audio!=null)Native.all_off();

		// Registers for patch edits, so notifyPatchEdit marks the voice as unsaved.
		MyPreferences.setListenerPatchEdit(this);

		// Stored voice bytes left by onPause mean unsaved edits, so the dot is shown again.
		if ( MyPreferences.getString("bytepatch", null) != null)
		{
			sysex.setDot (true);
		}

		_adjust_bias();

		// In single-synth mode these second-synth references are cleared, so the code that checks
		// sysex2 or keyboard2 for null skips the second synth.
		if(nb_kbd!=2)
		{
			sysex2=null;
			poly2=null;
			vu2=null;
			keyboard2=null;
		}

		// Layouts are built for landscape only.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}



	/**
	 * Recursive theme refresh. A DxLayout resets its own theme first. Child view groups are walked
	 * the same way, DxFiller and DxIconAlgo children reset themselves, and any other view is only
	 * invalidated. Because view groups are tested first, a view group of another type never gets
	 * its own resetTheme call.
	 */
	public void resetTheme(ViewGroup LL)
	{
		if(LL instanceof DxLayout)
		{
			((DxLayout)LL).resetTheme();
		}
		LL.invalidate();
		for (int w=0,nb=LL.getChildCount(); w<nb; ++w)
		{
			Object v=LL.getChildAt(w);
			if(v instanceof ViewGroup)
			{
				resetTheme((ViewGroup) v);
			}
			else
			if(v instanceof DxFiller)
			{
				((DxFiller)v).resetTheme ();
			}
			else
			if(v instanceof DxIconAlgo)
			{
				((DxIconAlgo)v).resetTheme ();
			}
			else
			{
				((View)v).invalidate();
			}
		}
	}

	/**
	 * Runs on every resume. It refreshes the synth count and strips per screen, sets a440 (default
	 * 440), rescans the sysex list, and restores the scroll offsets and operator that onPause
	 * saved.
	 */
	private void _restore_pref()
	{
		nb_kbd=read_nb_synth();
		layout_man.adjust(this, read_screen_max_strip());

		if (a440 != null)
			a440.setVal (MyPreferences.getInt ("a440", 440));

		DxSpinnerSysex.refreshExtStorage(null);

		play_1.scrollTo (MyPreferences.getInt ("xscrollplay1", 0), 0);
		if(editglob_1 != null)
			editglob_1.scrollTo (MyPreferences.getInt ("xscrolleditglob", 0), 0);
		if(editoper_1 != null)
			editoper_1.scrollTo (MyPreferences.getInt ("xscrolleditoper", 0), 0);
		if(play_2 != null)
			play_2.scrollTo (MyPreferences.getInt ("xscrollplay2", 0), 0);

		// The saved operator goes through getActiveOp, the same lookup used when the strip was
		// first built.
		if(oper != null)
			oper.changeOper(oper.getActiveOp( MyPreferences.getInt ("oldoper", 0)));
	}

	@Override 
		public boolean onCreateOptionsMenu(Menu menu)
		{
			super.onCreateOptionsMenu (menu);

			// Menu contents and their per-display state come from layout_man.
			layout_man.make_menu (menu);

			return true;
		}

	@Override
		public boolean onPrepareOptionsMenu(Menu menu)
		{
			layout_man.opt_menu (menu);

			return true;
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back saves preferences, then finishes the activity only when neither arpeggiator is
		// running. While one runs, the key is swallowed and the screen stays.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			MyPreferences.apply();

			// leave only when no arpeggiator is running
			if (!arpeggio1.isOn() && ((arpeggio2==null)||(!arpeggio2.isOn())))
			{
				// Unbinds before finish and nulls audio, so onDestroy does not unbind again.
				if(audio!=null)
				{
					audio.setHandler(null);
					unbindService(audioServiceConnection);
					audio=null;
				}

				finish ();
			}
			// Consumed: the default handling would finish the activity on the key's release.
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The modulation-wheel and aftertouch EG bias choices are shown and enabled only in expert
	 * mode. INVISIBLE keeps their space, so the strip layout does not shift. The second synth is
	 * handled only when both of its widgets exist.
	 */
	private void _adjust_bias()
	{
		if(MyPreferences.getBoolean("expert_mode", false))
		{
			mwegbias1.setVisibility (View.VISIBLE);
			mwegbias1.disable(false);
			ategbias1.setVisibility (View.VISIBLE);
			ategbias1.disable(false);
		}
		else
		{
			mwegbias1.setVisibility (View.INVISIBLE);
			mwegbias1.disable(true);
			ategbias1.setVisibility (View.INVISIBLE);
			ategbias1.disable(true);
		}

		if(mwegbias2 == null || ategbias2 == null) return;
		if(MyPreferences.getBoolean("expert_mode", false))
		{
			mwegbias2.setVisibility (View.VISIBLE);
			mwegbias2.disable(false);
			ategbias2.setVisibility (View.VISIBLE);
			ategbias2.disable(false);
		}
		else
		{
			mwegbias2.setVisibility (View.INVISIBLE);
			mwegbias2.disable(true);
			ategbias2.setVisibility (View.INVISIBLE);
			ategbias2.disable(true);
		}
	}

	/**
	 * Opens the save-as dialog. With must_check set and storage unable to persist, it clears the
	 * unsaved dot and stops. DIALOG_SAVESYSEX_BAD is the value onRequestPermissionsResult later
	 * matches to come back here with must_check false.
	 */
	void _verify_storage_and_go_to_save(boolean must_check)
	{
		if ((( must_check)&&(!MyExtStorage.canPersist(this,DIALOG_SAVESYSEX_BAD))))
		{
			sysex.setDot(false);
			return;
		}

		try
		{
			// Captured before the dialog, so a confirmed discard can return to the patch selected
			// at this moment.
			preserve_patch=MyPreferences.getInt("patch", 0);
			saver=new DxSaver(this, sysex);
			saver.setInitSysex();
			DxDialog.display(this, DIALOG_SAVESYSEX, getString(R.string.title_save), this, saver, new String[]{getString(R.string.dia_save),getString(R.string.dia_cancel),getString(R.string.dia_discard)});
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Toggles audio recording. While recording, it stops the engine, switches the menu back, and
	 * asks whether to keep the take. Otherwise it estimates how long recording can last from free
	 * storage and asks for confirmation.
	 */
	public void _verify_storage_and_go_to_record(boolean must_check)
	{
		if((must_check) && !MyExtStorage.canPersist(this,DIALOG_RECORD_BAD))return;

		boolean recording=Native.dx_is_recording();
		if(recording)
		{
			Native.dx_record_stop ();
			layout_man.menu_record_stop();
			// This dialog cannot be dismissed by back or by an outside touch. onCancel is still
			// registered for it.
			AlertDialog dia=DxDialog.display(this, DIALOG_STOP_RECORD, getString(R.string.dia_title_stop_rec), this, null, new String[]{getString(R.string.dia_save),getString(R.string.dia_discard)});
			dia.setCancelable(false);
			dia.setCanceledOnTouchOutside(false);
			dia.setOnCancelListener(this);
		}
		else
		{
			String dir = MyExtStorage.getStorage ();
			// Stays -1 when there is no storage directory, so the duration below is computed from
			// -1.
			long autonomy = -1;
			if (dir != null)
			{
				File f= new File(dir);
				StatFs stat;
				try
				{
					stat = new StatFs(f.getPath());
				}
				catch (IllegalArgumentException e)
				{
					// A path StatFs rejects is reported with a message only. No listener is given,
					// so no reply comes back through notify.
					DxDialog.display(this, DIALOG_INITVOICE, dir + ": " + getString(R.string.syx_dirent), null);
					return;
				}
				long remaining_byte = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
				// Free bytes divided by 200000 give the seconds shown. Example: 745,000,000 free
				// bytes give 3725 s, so h=1, m=125, mn=2, s=5, formatted as 1h02'05".
				autonomy = remaining_byte/200000;
			}
			long h=autonomy/3600,m= autonomy - 3600*h;
			long mn=m/60,s=m-60*mn;
			// Locale.US keeps the digits in ASCII whatever the device locale.
			String duration=String.format(Locale.US, "%dh%02d'%02d\"",(int)h,(int)mn,(int)s);
			DxDialog.display(this, DIALOG_START_RECORD, String.format(Locale.US, getString(R.string.dia_title_start_rec), duration), this, new String[]{getString(R.string.dia_yes),getString(R.string.dia_no)});
		}
	}

	@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			return layout_man.menu_option_select(this, item);
		}

	/**
	 * Remembers the current operator, lets _patch reset its operator state, and then returns to
	 * the same operator index, so a patch change does not move the editor. A null view stops after
	 * the icon update. The first or second patch list additionally releases its keyboard's held
	 * keys, zeroes its tamper settings, and re-evaluates whether the tamper filter is usable.
	 */
	@Override
	public void setNewPatch(View v1)
	{
		int current_oper = oper != null ? oper.getCurrent_oper () : 0;
		if(_patch!=null)
			_patch.reset_oper();

		if(oper!=null)
			oper.changeOper(current_oper);
		if(iconalgo1!=null)
			iconalgo1.setNewPatch(v1);

		if(v1==null)return;

		if(v1==sysex)
		{
			keyboard1.all_up();
			tamper_filter_1.setValNotify(0);
			tamper_attacks_1.setValNotify(0);
			tamper_releases_1.setValNotify(0);
			tamper_filter_1.disable(Native.dx_patch_get_idx(0,134) == 31);
		}
		else
		if(v1==sysex2)
		{
			if (keyboard2 != null)
				keyboard2.all_up();
			tamper_filter_2.setValNotify(0);
			tamper_attacks_2.setValNotify(0);
			tamper_releases_2.setValNotify(0);
			tamper_filter_2.disable(Native.dx_patch_get_idx(1,134) == 31);
		}
	}

	/**
	 * Dispatches by dialog id, and the order of the tests does not matter, since each id matches
	 * one branch. Every branch returns except DIALOG_SAVESYSEX_DISCARD, whose fall-through matches
	 * nothing after it. Id 14 from _choose_views matches no branch.
	 */
	@Override
		public void notify(int id, int nb)
		{
			if(id==DIALOG_INITVOICE)
			{
				// A reply of 0 declines. Otherwise the engine's voice is reinitialized, all
				// operators are shown active, the voice is marked unsaved, and the first synth's
				// tamper controls are reset as a patch change would reset them.
				if(nb==0)return;
				Native.dx_init_voice(0,0);
				iconalgo1.allActive();
				this.sysex.setDot(true);
				setNewPatch(null);
				tamper_filter_1.setValNotify(0);
				tamper_attacks_1.setValNotify(0);
				tamper_releases_1.setValNotify(0);
				tamper_filter_1.disable(Native.dx_patch_get_idx(0,134) == 31);
				return;
			}
			if(id==DIALOG_SAVESYSEX_BAD)
			{
				return;
			}
			if(id==DIALOG_RECORD_BAD)
			{
				// Any reply other than 0 re-offers the stop dialog when the engine is still
				// recording.
				if(nb == 0) return;

				if (Native.dx_is_recording())
				{
					AlertDialog dia = DxDialog.display(this, DIALOG_STOP_RECORD, getString(R.string.menu_record_stop), this);
					dia.setCancelable(false);
					dia.setCanceledOnTouchOutside(false);
					dia.setOnCancelListener(this);
				}
				return;
			}
			if(id==DIALOG_SAVESYSEX_DISCARD)
			{
				// Reply 0 keeps the edit. Any other reply drops the unsaved dot, and reply 1 also
				// reloads the patch remembered when saving began, falling back to patch 0 when
				// dx_set_patch returns -1, and clears the stored voice bytes.
				if(nb==0) return;
				this.sysex.setDot (false);
				if(nb==1)
				{
					this.sysex.refreshSysex();
					if(Native.dx_set_patch(0, preserve_patch)==-1)
					{
						Native.dx_set_patch(0, 0);
					}
					setNewPatch(this.sysex);
					MyPreferences.putString ("bytepatch",null);
				}
			}
			if(id==DIALOG_SAVESYSEX)
			{
				if(nb==0) return;
				// Reply 2 asks for confirmation through DIALOG_SAVESYSEX_DISCARD instead of
				// saving.
				if(nb==2)
				{
					DxDialog.display(this, DIALOG_SAVESYSEX_DISCARD, getString(R.string.dia_title_sure), this);
					return;
				}
				// The dot is cleared before validation. Each error dialog ends in
				// DIALOG_SAVESYSEX_ERROR, which reopens the save dialog through the storage check.
				this.sysex.setDot (false);
				boolean new_id=saver.isNewPatch();
				String sysex_name=saver.getSysex();
				String patch_name=saver.getName();
				// A new bank holds the voice in its first slot.
				int patch_idx=new_id ? 0 : saver.getIdx();
				// Checks run in order: patch name, then bank name, then a slash in the bank name.
				// The bank name becomes a file name, so a slash would point into another
				// directory.
				if(patch_name.length()==0)
				{
					DxDialog.display(this, DIALOG_SAVESYSEX_ERROR, getString(R.string.patch_empty), this,null, new String[]{getString(R.string.dia_ok)});
					return;
				}
				if(sysex_name.length()==0)
				{
					DxDialog.display(this, DIALOG_SAVESYSEX_ERROR, getString(R.string.syx_empty), this,null, new String[]{getString(R.string.dia_ok)});
					return;
				}

				if(sysex_name.contains("/"))
				{
					DxDialog.display(this, DIALOG_SAVESYSEX_ERROR, getString(R.string.syx_slash), this,null, new String[]{getString(R.string.dia_ok)});
					return;
				}

				// A new bank is created or truncated with mode "wt" and filled by the native side.
				// An existing bank is opened "rw" and only the chosen slot is updated. A
				// descriptor of -1 or a non-empty native error string aborts with a message.
				if(new_id)
				{
					int fd=MyExtStorage.getFileDescriptor(sysex_name+".syx", "wt");
					if(fd==-1)
					{
						DxDialog.display(this, DIALOG_SAVESYSEX_ERROR, String.format(Locale.US, getString(R.string.syx_create)+": ", sysex_name), this,null, new String[]{getString(R.string.dia_ok)});
						return;
					}
					String err=Native.dx_sysex_create(fd, patch_name);
					if( (err!=null) && ( err.length()!=0 ))
					{
						DxDialog.display(this, DIALOG_SAVESYSEX_ERROR, String.format(Locale.US, getString(R.string.syx_create)+": ", sysex_name)+err, this, null, new String[]{getString(R.string.dia_ok)});
						return;
					}
				}
				else
				{
					int id2=MyExtStorage.getFileDescriptor(sysex_name+".syx", "rw");
					if(id2!=-1)
					{
						String err=Native.dx_sysex_update(id2, patch_name,patch_idx);
						if( (err!=null) && ( err.length()!=0 ))
						{
							DxDialog.display(this, DIALOG_SAVESYSEX_ERROR, String.format(Locale.US, getString(R.string.syx_update)+": ", sysex_name)+err,this,null, new String[]{getString(R.string.dia_ok)});
							return;
						}
					}
					else
					{
						DxDialog.display(this, DIALOG_SAVESYSEX_ERROR, String.format(Locale.US, getString(R.string.syx_update)+": ", sysex_name),this,null, new String[]{getString(R.string.dia_ok)});
						return;
					}
				}
				// On success the sysex lists are rescanned, and the first synth is pointed at the
				// saved bank and slot. The second synth's list is refreshed when it exists, since
				// both show the same banks.
				DxSpinnerSysex.refreshExtStorage(null);
				DxDialog.display(this, DIALOG_SAVESYSEX_OK,String.format(Locale.US, (getString(new_id?R.string.syx_createok:R.string.syx_updateok))+": ", sysex_name) , null);
				this.sysex.refreshSysex();
				this.sysex.selectSysexPatch(sysex_name,patch_idx);

				if(sysex2!=null)sysex2.refreshSysex();
				return;
			}
			// Reopens the save dialog, so the user can correct the rejected names.
			if(id==DIALOG_SAVESYSEX_ERROR)
			{
				_verify_storage_and_go_to_save(true);
				return;
			}
			if(id==DIALOG_SAVESYSEX_OK)
			{
				this.sysex.setDot (false);
				return;
			}
			if(id==DIALOG_START_RECORD)
			{
				// Reply 1 starts recording. Any old raw file is deleted first. If the file cannot
				// be opened or the engine does not return 0, the record flow restarts with a
				// storage check. On success the menu switches to its stop state.
				if(nb==1)
				{
					MyExtStorage.deleteFile(record_file);
					int dd=MyExtStorage.getFileDescriptor(record_file,"wt");
					if(dd==-1)
					{
						MyExtStorage.deleteFile(record_file);
						_verify_storage_and_go_to_record(true);
						return;
					}
					if(Native.dx_record_start(dd)==0)
						layout_man.menu_record_start ();
					else
						_verify_storage_and_go_to_record(true);
				}
				return;
			}
			if(id==DIALOG_STOP_RECORD)
			{
				// Reply 1 keeps the take. The raw file is reopened for reading and rendered into
				// "zennonor-" plus a yyyy_MM_dd-HH_mm_ss timestamp and ".wav", and a Renderer is
				// created with that file name. Any other reply deletes the raw file.
				if(nb==1)
				{
					int dd=MyExtStorage.getFileDescriptor(record_file,"r");
					if(dd==-1)
					{
						MyExtStorage.deleteFile(record_file);
						_verify_storage_and_go_to_record(true);
						return;
					}

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss",Locale.US);
					String sdf_file= "zennonor-" + sdf.format(new Date(System.currentTimeMillis()));

					sdf_file+=".wav";

					int dd2=MyExtStorage.getFileDescriptor(sdf_file,"wt");
					if(dd2==-1)
					{
						_verify_storage_and_go_to_record(true);
						// Closes the raw descriptor when no .wav can be created, then deletes the
						// raw file.
						Native.file_close(dd);
						MyExtStorage.deleteFile(record_file);
						return;
					}

					if(Native.dx_record_start_rendering(dd,dd2)!=0)
					{
						_verify_storage_and_go_to_record(true);
						return;
					}
					new Renderer(this,sdf_file);
				}
				else
					MyExtStorage.deleteFile(record_file);
				return;
			}
			if(id==DIALOG_PANIC_BUTTON)
			{
				// Preferences are committed before the chosen reset. Reply 2 does nothing more, 0
				// resets the strip layout, and 1 resets the sound settings.
				MyPreferences.commit();
				if(nb == 2) return;

				if(nb == 0)
					resetLayout();	

				if(nb == 1)
					reset_effects();
				return;
			}

			if (id == DIALOG_START_DEMO)
			{
				// Reply 1 resets the sound settings, starts the native demo and screen saver mode
				// 1, and arms the touch interception in dispatchTouchEvent. The first-run flag is
				// set whatever the answer.
				if (nb == 1)
				{
					reset_effects();
					Native.start_demox();
					ScreenSaverMan.start(1, this);
					fl_demo=true;
					fl_demo_and_stop_dialog = false;
					Toaster.short_toast(this, getString(R.string.sound_demo_notif));
				}

				MyPreferences.putBoolean ("has_played_demo", true);
				return;
			}

			if (id == DIALOG_STOP_DEMO)
			{
				// Clearing this flag lets the next touch open a new stop dialog. Reply 1 stops the
				// demo and screen saver mode 1.
				fl_demo_and_stop_dialog = false;
				if (nb == 1)
				{
					Native.stop_demox();
					ScreenSaverMan.stop(1, this);
				}
				return;
			}
		}

	/**
	 * Puts every performance control back to fixed defaults through setValNotify: volume 90,
	 * effect depth 8, wet 3, mod 1, type 0, mix and unison and tamper 0, wheel and aftertouch
	 * depth 99 with pitch and amp on and bias off, polyphony 16, equal temperament, A at 440, and
	 * an identity key shuffle. It also clears pedals, portamento, arpeggiators, pitch step and
	 * keyboards, and turns boost and the compressor on. Second-synth widgets are touched only when
	 * nb_kbd is not 1 or when they are non-null.
	 */
	public void reset_effects()
	{
		vol1.setValNotify(90);
		if ( nb_kbd != 1 )
			if (vol2 != null)
				vol2.setValNotify(90);
		Native.dx_reset_pedals();

		fxdepth1.setValNotify(8);
		fxwet1.setValNotify(3);
		fxmod1.setValNotify(1);
		fxtype1.setValNotify(0);

		mix_bal_up1.setValNotify(0);
		mix_phase_up1.setValNotify(0);
		mix_trans_up1.setValNotify(0);

		if ( nb_kbd != 1 )
		{
			if (fxdepth2 != null)
				fxdepth2.setValNotify(8);
			if (fxwet2 != null)
				fxwet2.setValNotify(3);
			if (fxmod2 != null)
				fxmod2.setValNotify(1);
			if (fxtype2 != null)
				fxtype2.setValNotify(0);
			
			if (mix_bal_up2 != null)
				mix_bal_up2.setValNotify(0);
			if (mix_phase_up2 != null)
				mix_phase_up2.setValNotify(0);
			if (mix_trans_up2 != null)
				mix_trans_up2.setValNotify(0);
		}

		unison_enable_1.setValNotify(0);
		unison_pitch_1.setValNotify(0);
		unison_type_1.setValNotify(0);
		if( unison_enable_2 != null )
		{
			if(unison_enable_2!=null) unison_enable_2.setValNotify(0);
			if(unison_pitch_2!=null) unison_pitch_2.setValNotify(0);
			if(unison_type_2!=null) unison_type_2.setValNotify(0);
		}

		tamper_enable_1.setValNotify(0);
		tamper_filter_1.setValNotify(0);
		tamper_attacks_1.setValNotify(0);
		tamper_releases_1.setValNotify(0);
		if( tamper_enable_2 != null )
		{
			if(tamper_enable_2!=null) tamper_enable_2.setValNotify(0);
			if(tamper_filter_2!=null) tamper_filter_2.setValNotify(0);
			if(tamper_attacks_2!=null) tamper_attacks_2.setValNotify(0);
			if(tamper_releases_2!=null) tamper_releases_2.setValNotify(0);
		}

		porta1.panic();

		if ( nb_kbd != 1 )
			if (porta2 != null)
				porta2.panic();
		arpeggio1.panic();
		if ( nb_kbd != 1 )
			if (arpeggio2 != null)
				arpeggio2.panic();

		mwdepth1.setValNotify(99);
		mwpitch1.setValNotify(1);
		mwamp1.setValNotify(1);
		mwegbias1.setValNotify(0);

		atdepth1.setValNotify(99);
		atpitch1.setValNotify(1);
		atamp1.setValNotify(1);
		ategbias1.setValNotify(0);
		istep1.panic();

		if ( nb_kbd != 1 )
		{
			if (mwdepth2 != null)
				mwdepth2.setValNotify(99);
			if (mwpitch2 != null)
				mwpitch2.setValNotify(1);
			if (mwamp2 != null)
				mwamp2.setValNotify(1);
			if (mwegbias2 != null)
				mwegbias2.setValNotify(0);
			
			if (atdepth2 != null)
				atdepth2.setValNotify(99);
			if (atpitch2 != null)
				atpitch2.setValNotify(1);
			if (atamp2 != null)
				atamp2.setValNotify(1);
			if (ategbias2 != null)
				ategbias2.setValNotify(0);
			if (istep2 != null)
				istep2.panic();
		}

		slidpoly1.setValNotify(16);
		if ( nb_kbd != 1 )
			if (slidpoly2 != null)
				slidpoly2.setValNotify(16);

		// Both keyboards are reset here and panicked further down, after the expert-only controls.
		dxkbd1.kbd.reset();
		if(dxkbd2!=null) dxkbd2.kbd.reset();
		// temp, a440, shufK and iconalgo1 exist only when the expert strips have been built, hence
		// the null checks.
		if(temp!=null) temp.setValNotify(0);

		if (a440 != null)
		{
			a440.setValNotify(440);
		}
		if (shufK != null)
		{
			for (int i=0 ; i<shufK.length ; i++)
			{
				// Each slot gets its own index, for example slot 3 gets 3, so every key maps to
				// itself.
				this.shufK[i].setValNotify(i);
			}
		}
		
		if (iconalgo1 != null)
			iconalgo1.allActive();
		
		dxkbd1.panic();
		if ( nb_kbd != 1 )
			if (dxkbd2 != null)
				if (dxkbd2 != null)
					dxkbd2.panic();

		// The "boost" preference is set true and the native compressor is turned on.
		MyPreferences.putBoolean ("boost", true);
		Native.set_compressor (true);
	}

	/**
	 * Puts every existing strip back to its default arrangement and scrolls each to the start.
	 * play_1 is scrolled without a null check, so it must already exist.
	 */
	private void resetLayout()
	{
		if(editglob_1 != null)
			editglob_1.resetStrips();
		if(editoper_1 != null)
			editoper_1.resetStrips();
		if(play_1 != null)
			play_1.resetStrips();
		if(play_2 != null)
			play_2.resetStrips();

		play_1.scrollTo (0, 0);
		if(editglob_1 != null)
			editglob_1.scrollTo (0, 0);
		if(editoper_1 != null)
			editoper_1.scrollTo (0, 0);
		if(play_2 != null)
			play_2.scrollTo (0, 0);
	}


	/**
	 * Set when the demo starts. While it is set and no stop dialog is open, the next touch is
	 * taken to offer stopping the demo.
	 */
	public boolean fl_demo = false;
	/**
	 * True while a stop-demo dialog is open, so further touches during the demo do not stack more
	 * dialogs.
	 */
	private boolean fl_demo_and_stop_dialog = false;
	/**
	 * The touch that opens the stop dialog is consumed, so it never reaches the widgets. Otherwise
	 * MotEv.dispatch sees the event first, and the normal dispatch runs only when it returns
	 * false.
	 */
	@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			if( fl_demo && !fl_demo_and_stop_dialog )
			{
				fl_demo_and_stop_dialog=true;
				AlertDialog dia = DxDialog.display(this, DIALOG_STOP_DEMO , getString(R.string.sound_demo_stop), this);
				dia.setCancelable(false);
				dia.setCanceledOnTouchOutside(false);
				dia.setOnCancelListener(this);
				return true;
			}
			return MotEv.dispatch(this,ev) || super.dispatchTouchEvent(ev);
		}

	/**
	 * Widget lookup for other components. It goes through the root layout with a synth index.
	 */
	@Override
		public View getView(int id, int nb_dx)
		{
			return LL.getView(id, nb_dx);
		}

	@Override
		public void launchFunction(DxButton button)
		{
			// Save-as goes through the storage check. Init-voice first asks for confirmation,
			// answered in notify.
			if(button==but_saveas)
				_verify_storage_and_go_to_save(true);
			if(button==but_initvoice)
			{
				DxDialog.display(this, DIALOG_INITVOICE, getString(R.string.dia_title_sure), this);
			}
		}

	/**
	 * Reset dialog. notify maps reply 0 to resetLayout, 1 to reset_effects and 2 to no action.
	 */
	public void _panic_button()
	{
		DxDialog.display(this, DIALOG_PANIC_BUTTON, getString(R.string.dia_title_panic), this, new String[]{getString(R.string.dia_choice_reset_effects), getString(R.string.dia_choice_reset_layout), getString(R.string.dia_discard) });
	}

	/**
	 * Same demo prompt as on first run, answered in the DIALOG_START_DEMO branch of notify.
	 */
	public void _demo_button()
	{
		DxDialog.display(this, DIALOG_START_DEMO, getString(R.string.sound_demo_start), this);
	}

	/**
	 * Reacts only to the temperament selector. Values 1 to 23 pick the table named in each case,
	 * and 0 or any other value applies the all-zero table.
	 */
	@Override
		public void update(GetSet widg)
	{
		if(widg==temp)
		{
			switch(temp.getVal())
			{
				case 1: tempfill(pythagore); break;
				case 2: tempfill(pythagore_zwolle); break;
				case 3: tempfill(zwolle_4TM_pure); break;
				case 4: tempfill(mesotonic_13); break;
				case 5: tempfill(mesotonic_14); break;
				case 6: tempfill(sauveur); break;
				case 7: tempfill(silbermann_16); break;
				case 8: tempfill(zarlino_27); break;
				case 9: tempfill(mesotonic_17); break;
				case 10: tempfill(mesotonic_18); break;
				case 11: tempfill(rameau_do); break;
				case 12: tempfill(rameau_sib); break;
				case 13: tempfill(kirnberger_ii); break;
				case 14: tempfill(kirnberger_iii); break;
				case 15: tempfill(werckmeister_iii); break;
				case 16: tempfill(werckmeister_iv); break;
				case 17: tempfill(werckmeister_v); break;
				case 18: tempfill(werckmeister_vi); break;
				case 19: tempfill(marpourg); break;
				case 20: tempfill(baroque_asselin); break;
				case 21: tempfill(bach_kellner); break;
				case 22: tempfill(van_biesen); break;
				case 23: tempfill(schlick); break;
				default: tempfill(equal);
			}
		}
	}

	/**
	 * The first key is always set to 0, and keys 1 to 11 take table entries 0 to 10, so only the
	 * first eleven of each sixteen-entry table are read. Example with pythagore: tempK[1] gets 137
	 * and tempK[11] gets 98.
	 */
	private void tempfill(short tmp[])
	{
		tempK[0].setValNotify(0);
		for(int i = 1 ; i < 12 ; i++ )
		{
			tempK[i].setValNotify(tmp[i-1]);
		}
	}

	/**
	 * Temperament tables of sixteen entries, passed unchanged to the fine-tuning widgets. equal is
	 * all zeros, so it clears every key's offset.
	 */
	private static final short equal[]={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	private static final short pythagore[]={137,39,176,78,-20,117,20,156,59,196,98,-98,-59,-117,-78,-39};
	private static final short pythagore_zwolle[]={-98,39,-59,78,-20,-117,20,-78,59,-39,98,-98,-59,-117,-78,-39};
	private static final short zwolle_4TM_pure[]={-86,31,-47,70,-16,-106,16,-66,51,-27,90,-86,-47,-106,-66,-31};
	private static final short mesotonic_14[]={-240,-68,103,-137,34,-205,-34,-274,-103,122,-171,64,103,44,83,68};
	private static final short mesotonic_13[]={-365,-104,156,-209,52,-313,-52,-417,-156,176,-261,117,156,98,137,104};
	private static final short sauveur[]={-164,-47,70,-94,23,-141,-23,-188,-70,90,-117,31,70,12,51,47};
	private static final short silbermann_16[]={-114,-33,49,-65,16,-98,-16,-130,-49,68,-81,10,49,-10,29,33};
	private static final short zarlino_27[]={-293,-84,126,-168,42,-251,-42,-335,-126,145,-209,87,126,67,106,84};
	private static final short mesotonic_17[]={-78,-22,34,-45,11,-67,-11,-89,-34,53,-56,-6,34,-25,14,22};
	private static final short mesotonic_18[]={-51,-15,22,-29,7,-44,-7,-59,-22,42,-37,-17,22,-37,2,15};
	private static final short rameau_do[]={-240,-68,-130,-137,-55,-205,-34,-256,-103,-75,-171,-134,-94,-153,-114,-75};	
	private static final short rameau_sib[]={-168,-68,-129,-137,34,-187,-34,-148,-103,-109,-171,-62,13,-187,-7,68};
	private static final short kirnberger_ii[]={-98,39,-59,-137,-20,-98,20,-78,-49,-39,-117,-98,-59,-117,-78,-39};
	private static final short kirnberger_iii[]={-98,-68,-59,-137,-20,-98,-34,-78,-103,-39,-117,-98,-59,-117,-78,-39};
	private static final short werckmeister_iii[]={-98,-78,-59,-98,-20,-117,-39,-78,-117,-39,-78,-98,-59,-117,-78,-39};
	private static final short werckmeister_iv[]={-176,-39,-59,-78,-20,-117,-59,-156,-98,39,-137,-20,20,-39,0,39};
	private static final short werckmeister_v[]={-39,39,0,-39,39,0,20,-78,0,20,-20,-39,0,-59,-20,20};
	private static final short werckmeister_vi[]={-98,-128,-25,-56,-20,-50,-14,-78,-75,-6,-36,-64,-25,-84,-45,-6};
	private static final short marpourg[]={-157,-68,-62,-137,34,-205,-34,-109,-103,-14,-171,-72,-33,-92,-53,-14};
	private static final short baroque_asselin[]={-39,-20,0,-39,10,-59,-10,-20,-29,20,-49,-39,0,-59,-20,20};
	private static final short bach_kellner[]={-98,-55,-59,-109,-20,-117,-27,-78,-82,-39,-90,-98,-59,-117,-78,-39};
	private static final short van_biesen[]={-59,-39,-20,-78,20,-78,-20,-39,-59,0,-98,-59,-20,-78,-39,0};
	private static final short schlick[]={-128,-47,-89,-94,23,-123,-3,-108,-70,-69,-117,-128,35,-148,-10,29};


	/**
	 * Called from MyPreferences for any patch edit. The dot makes onPause store the voice bytes
	 * and keeps the discard path available.
	 */
	@Override
		public void notifyPatchEdit()
		{
			this.sysex.setDot (true);
		}

	/**
	 * Registered on the stop-record and stop-demo dialogs. Cancelling restarts screen saver mode 1
	 * and lets a later touch open a new stop-demo dialog.
	 */
	@Override
		public void onCancel(DialogInterface dialog)	
	{
		ScreenSaverMan.start(1,this);
		fl_demo_and_stop_dialog=false;
	}

	/**
	 * Save requests from elsewhere take the same checked path as the save-as button.
	 */
	@Override
		public void promptSave()
	{
		_verify_storage_and_go_to_save(true);
	}

	/**
	 * Opens the strip picker with the per-screen strip limit. The title receives the smaller of
	 * that limit and the number of views to display, then the view count itself. Example: a limit
	 * of 3 with 5 views gives 3 and 5. Touches on the picker arrive through onTouch.
	 */
	public void _choose_views()
	{
		viewer = new DxViewSelector(this,(byte)read_screen_max_strip());
		viewer.setOnTouchListener(this);
		int nb_strips=Math.min(read_screen_max_strip(),viewer.getNb_views_to_display() );
		DxDialog.display(this, 14, String.format(getString(R.string.layout_select),nb_strips,viewer.getNb_views_to_display() ), this,viewer, new String[]{getString(R.string.dia_ok)});
	}

	/**
	 * Only a press on the strip picker is handled: its coordinates go with the root layout to
	 * notify_touch, and the event is consumed. Every other event returns false and keeps its
	 * normal handling.
	 */
	@Override
		public boolean onTouch(View v, MotionEvent me)
	{
		if( v==viewer)
		{
			if( me.getAction()==MotionEvent.ACTION_DOWN )
			{
				viewer.notify_touch(LL, me.getX(), me.getY() );
				return true;
			}
		}
		return false;
	}

}
