/*
 * Runs the synthesizer's setup screen, which keeps its widgets in step with stored preferences and
 * pushes some changes straight to the native engine. onCreate loads the native library, inflates
 * the layout, binds the widgets and listeners, hides the MIDI block when there is no USB host, and
 * fills in the device report. Each onResume copies preferences into the widgets through
 * _restore_pref and then runs adjust_midi; each onPause writes them back through _save_pref. The
 * origin_ and init_ fields hold what was stored at resume, so that saving can tell the rest of the
 * app whether the size, layout or flex layout changed. The listener callbacks store CC mappings
 * and the theme at once and forward toggles to Native or MidiTools.
 */
package com.zennonor.fm;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zennonor.fm.core.DxCCSpinner;
import com.zennonor.fm.core.DxFontDigit;
import com.zennonor.fm.core.DxKeySpinner;
import com.zennonor.fm.core.DxSpinnerMIDISel;
import com.zennonor.fm.core.DxSpinnerStorageSel;
import com.zennonor.fm.core.DxSpinnerTheme;
import com.zennonor.fm.core.MyExtStorage;
import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.Native;
import com.zennonor.fm.core.PaintBox;
import com.zennonor.fm.systemresources.midi.MidiService;
import com.zennonor.fm.systemresources.midi.MidiTools;
import com.zennonor.fm.utils.MySystem;
import com.zennonor.fm.utils.NativeLoader;

public class ZennonorFMActivitySetup extends Activity
implements 	CompoundButton.OnCheckedChangeListener,
RadioGroup.OnCheckedChangeListener,
		   	AdapterView.OnItemSelectedListener
{
	private CheckBox midi_trace;
    /**
     * Static, so the trace state outlives this activity instance; _restore_pref sets the checkbox
     * from this field rather than from preferences.
     */
    private static boolean isTracingMidi;
	private DxSpinnerMIDISel midi_type_selector;
    private LinearLayout layout_midi_type_selector;
    private DxKeySpinner midi_split_break;
    private LinearLayout layout_midi_split_break;
    private LinearLayout layout_midi_split;
	private CheckBox midi_split_enable;
	private LinearLayout midi_block;
	private CheckBox midi_screen_saver;
	private DxSpinnerStorageSel storage;
	private TextView storage_files;
	private TextView storage_waves;
	private LinearLayout storage_waves_layout;
	private LinearLayout storage_files_layout;
	private CheckBox fl_boost;
	private CheckBox fl_aaudio;
	private CheckBox fl_suspol;
	private CheckBox fl_expert;
	private CheckBox fl_flexlayout;
	/**
	 * Flex-layout flag as stored when the screen was resumed; _save_pref compares it with the
	 * checkbox to report a flex-layout change.
	 */
	private boolean init_flexlayout;
	private CheckBox fl_mark1;
	private RadioGroup radio_aspect;
	private RadioGroup radio_synths;
	private TextView device_usb_host;
	private TextView device_btle;
	private TextView device_android_midi;
	private TextView device_low_latency;
	private TextView device_audio_pro;
	private TextView android_audio_sr;
	private TextView android_code_name;
	private TextView android_api_rel;
	private DxCCSpinner ccWheel;
	private DxCCSpinner ccVolume;
	private DxCCSpinner ccBalance;
	private DxCCSpinner ccPortaTime;
	private DxCCSpinner ccFilter;
	private DxCCSpinner ccAttacks;
	private DxCCSpinner ccReleases;
	private DxCCSpinner ccArpSpeed;
	private DxSpinnerTheme theme;
	/**
	 * Snapshot taken in _restore_pref before any widget is set. The byte casts keep the -1 "not
	 * stored" default as -1 when compared with the int fields.
	 */
	private byte origin_aspect;
	private byte origin_synth;
	private boolean origin_expert;
	private int origin_theme;
	/**
	 * Index of the checked synth radio button, updated by the radio listener and read by
	 * adjust_midi and _save_pref.
	 */
	private int synth;
	private int aspect;
	private int init_synth;
	/**
	 * Raw volume lists from the last restore, possibly holding null entries; onItemSelected
	 * indexes them by spinner position.
	 */
	private String[] originalStorages;
	private String[] originalStoragesAudio;
	
    /**
     * Writes every widget value back to preferences and commits once at the end, so all keys land
     * together.
     */
    private void _save_pref(){
    	// Aspect is taken as the child index of the checked button, not its id. This matches how
    	// _restore_pref checks a button by index.
    	aspect = radio_aspect.indexOfChild(
					    				radio_aspect.findViewById(
					    						radio_aspect.getCheckedRadioButtonId()));
    	
    	// A change to aspect, synth count or expert mode sets "views" to 0xff and raises the
    	// new-size flag. For example, stored strips 2 with child 3 now checked gives true. With
    	// nothing changed the flag is cleared, so no stale resize stays pending.
    	if (aspect != origin_aspect || synth != origin_synth ||
    			fl_expert.isChecked() != origin_expert) {
    		MyPreferences.putInt("views", 0xff);
    		MyPreferences.setNewSize(true);
    	} else {
    		MyPreferences.setNewSize(false);
    	}
    	MyPreferences.putInt("strips", aspect);
        MyPreferences.putInt("synth", synth);
    	
    	// The MIDI widgets are only filled in by _restore_pref under the same USB-host test, so
    	// their values are saved under that test too.
    	if (MySystem.get().hasUsbHost()) {
			MyPreferences.putBoolean("midisplit", midi_split_enable.isChecked());
			MyPreferences.putInt("midibp", midi_split_break.getSelectedItemPosition());
			if (MySystem.get().hasAndroidMidi()) {
				MyPreferences.putMidiInterfaceUSB(midi_type_selector.getSelectedItemPosition());
			}
			MyPreferences.putBoolean("sustain_polarity", fl_suspol.isChecked());
			MyPreferences.putBoolean("midi_screen_saver", midi_screen_saver.isChecked());
    	}
    	MyPreferences.putBoolean("fix_mark1", fl_mark1.isChecked());
    	MyPreferences.putBoolean("expert_mode", fl_expert.isChecked());
    	MyPreferences.putBoolean("flexlayout", fl_flexlayout.isChecked());
    	MyPreferences.putInt("theme", theme.getSelectedItemPosition());
    	MyPreferences.putBoolean("boost", fl_boost.isChecked());
		MyPreferences.putBoolean("aaudio_mode", fl_aaudio.isChecked());
		// True only when the checkbox differs from the value read at resume.
		MyPreferences.setNewFlexilayout(init_flexlayout != fl_flexlayout.isChecked());
    	MyPreferences.commit();
    }
    
    /**
     * Fills every widget from preferences and records the origin values first, so _save_pref
     * compares against what was stored rather than against edits.
     */
    private void _restore_pref(){
    	RadioButton rb;
    	
        origin_aspect = (byte)  MyPreferences.getInt("strips", -1);
        origin_synth  = (byte)  MyPreferences.getInt("synth", -1);
        origin_expert =			MyPreferences.getBoolean("expert_mode", false);
        origin_theme = 			MyPreferences.getInt("theme", 0);

    	// getChildAt returns null for an index outside the group, so a stored index with no
    	// matching button falls back to the first button.
    	rb = (RadioButton) radio_aspect.getChildAt(aspect = MyPreferences.getInt("strips", 0));
    	if (rb == null) rb = (RadioButton) radio_aspect.getChildAt(0);
        rb.setChecked(true);
        
        rb = (RadioButton) radio_synths.getChildAt(init_synth = synth = MyPreferences.getInt("synth", 0));
        if (rb == null) rb = (RadioButton) radio_synths.getChildAt(0);
        rb.setChecked(true);

    	if (MySystem.get().hasUsbHost()) {
    		// 27 is the default break position. onItemSelected adds 0x21 before sending it, so 27
    		// reaches Native as 60.
    		midi_split_break.setSelection(MyPreferences.getInt("midibp", 27));
    		midi_split_enable.setChecked(MyPreferences.getBoolean("midisplit", false));
    		if (MySystem.get().hasAndroidMidi()) {
    			midi_type_selector.setSelection(MyPreferences.getMidiInterfaceUSB());
    		}
        	fl_suspol.setChecked(MyPreferences.getBoolean("sustain_polarity", false));
        	midi_screen_saver.setChecked(MyPreferences.getBoolean("midi_screen_saver", false));
    	}
        fl_mark1.setChecked(MyPreferences.getBoolean("fix_mark1", false));
        fl_expert.setChecked(MyPreferences.getBoolean("expert_mode", false));
        fl_flexlayout.setChecked(MyPreferences.getBoolean("flexlayout", false));
        theme.setSelection(MyPreferences.getInt("theme", 0));
        fl_boost.setChecked(MyPreferences.getBoolean("boost", true));
        fl_aaudio.setChecked(MyPreferences.getBoolean("aaudio_mode", false));
        // setChecked only notifies the listener when the state changes, so the restored value is
        // pushed to Native explicitly here.
        Native.set_fix_mark1(fl_mark1.isChecked());
        
        int i = 0;
        int selectedItem = 0;
        int[] count = new int[1];
        
        // Both lists are fetched before the display names are built.
        originalStoragesAudio = MyExtStorage.listAudio(this, count);
        originalStorages = MyExtStorage.list(this, count);
        // First pass counts the non-null volumes to size the display array.
        for (String dir: originalStorages) if (dir != null) ++i;
        int found = i;
        String[] report = new String[i];
        String ext_dir = MyPreferences.getStorage();
        i=-1;
        // Second pass fills the report. Here i is the last filled slot, so the stored path's slot
        // is i+1. For example, with {"/a", null, "/b/Android/data"} and that third path stored,
        // report becomes {"/a", "/b"} and selectedItem is 1.
        for (String dir: originalStorages) {
        	if (dir != null) {
        		if (dir.equals(ext_dir)) {selectedItem = i+1;}
        		int ix;
        		// The display name is cut before "/Android" or, failing that, before
        		// "/com.zennonor.com"; the full path stays in originalStorages.
        		if ((ix = dir.indexOf("/Android")) != -1) {
        			dir = dir.substring(0, ix);
        		} else if ((ix = dir.indexOf("/com.zennonor.com")) != -1) {
        			dir = dir.substring(0, ix);
        		}
        		report[++i] = dir;
        	}
        }
        // With no volume the spinner gets a single placeholder and both path rows are hidden.
        if (found == 0) {
    		String[] report0 = new String[1];
    		report0[0] = "<no volume found!!>";
    		storage.setNames(report0);
            storage_waves_layout.setVisibility(View.GONE);
            storage_files_layout.setVisibility(View.GONE);
    	} else {
    		storage.setNames(report);
    		storage.setSelection(selectedItem);
            storage_waves_layout.setVisibility(View.VISIBLE);
            storage_files_layout.setVisibility(View.VISIBLE);        	
    	}

    	midi_trace.setChecked(isTracingMidi);

    	// Each CC spinner position is taken to be the CC number, with the default applied when the
    	// key is absent. A resulting selection change reaches onItemSelected, which stores the
    	// value and sends it to Native.
    	ccWheel.setSelection(MyPreferences.getInt("CC_wheel", 0x01));
    	ccVolume.setSelection(MyPreferences.getInt("CC_volume", 0x07));
    	ccBalance.setSelection(MyPreferences.getInt("CC_balance", 0x08));
    	ccPortaTime.setSelection(MyPreferences.getInt("CC_portatime", 0x05));
    	ccFilter.setSelection(MyPreferences.getInt("CC_brightness", 0x4A));
    	ccAttacks.setSelection(MyPreferences.getInt("CC_attacks", 0x49));
    	ccReleases.setSelection(MyPreferences.getInt("CC_releases", 0x48));
    	ccArpSpeed.setSelection(MyPreferences.getInt("CC_arpspeed", 0x5A));

    	// Read last, as the baseline for the flex-layout change test in _save_pref.
    	init_flexlayout = MyPreferences.getBoolean("flexlayout", false);
    }

	@Override
	public void onResume() {
		super.onResume();
        // Restore runs first because adjust_midi reads synth and the split checkbox state that it
        // sets.
        _restore_pref();
        adjust_midi();
        }

	@Override
	public void onPause() {
		super.onPause();
        // Called on every pause, so leaving the screen by any route saves the settings.
        _save_pref();
        }

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// Loaded before super.onCreate and before any Native call made by the listeners or by
    	// _restore_pref.
    	NativeLoader.load(this, "ZennonorFM");
    	super.onCreate(savedInstanceState);
    	
		// full-size screen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		// Must run before the first MyPreferences read, which comes in the MIDI selector setup
		// below.
		MyPreferences.init(this);

		getTheme();
		
		setContentView(R.layout.setup);
		
		midi_block =				(LinearLayout)findViewById(R.id.midi_block);
		
		midi_type_selector = (DxSpinnerMIDISel)findViewById(R.id.midi_type_selector);
		midi_split_break = (DxKeySpinner)	findViewById(R.id.midi_split_break);
        layout_midi_split =			(LinearLayout)findViewById(R.id.layout_midi_split);
		midi_split_enable =			(CheckBox)findViewById(R.id.midi_split_enable);
        midi_split_enable.setOnCheckedChangeListener(this);

        midi_screen_saver =			(CheckBox)findViewById(R.id.midi_screen_saver);
        midi_screen_saver.setOnCheckedChangeListener(this);

        midi_trace =				(CheckBox)findViewById(R.id.midi_split_trace);

		layout_midi_type_selector =	(LinearLayout)findViewById(R.id.layout_midi_type_selector);
		layout_midi_split_break =	(LinearLayout)findViewById(R.id.layout_midi_split_break);
		
		// MySystem is created on demand here so the capability tests below have an instance.
		if (MySystem.get() == null) {
			MySystem.make(this);
		}
		// Without USB host the whole MIDI block is hidden and its listeners are not attached,
		// which matches the USB-host guards in save and restore.
		if (MySystem.get().hasUsbHost()) {
			midi_block.setVisibility(View.VISIBLE);

			if (MySystem.get().hasAndroidMidi()) {
				layout_midi_type_selector.setVisibility(View.VISIBLE);
				midi_type_selector.setSelection(MyPreferences.getMidiInterfaceUSB());
				midi_type_selector.setOnItemSelectedListener(this);
			} else {
				layout_midi_type_selector.setVisibility(View.GONE);
			}
	        midi_trace.setOnCheckedChangeListener(this);
			midi_split_break.setOnItemSelectedListener(this);
		} else {
			midi_block.setVisibility(View.GONE);
		}

        
		radio_aspect =				(RadioGroup)findViewById(R.id.radio_aspect);
		((RadioButton)findViewById(R.id.auto_screen)).
			setText(String.format(
					getString(R.string.t_radio_auto), MyPreferences.opt_strip));
		// The labels show opt_strip itself and its neighbours. The larger option is hidden at 6 or
		// more and the smaller at 1 or less. For opt_strip 4 the labels read 5 and 3.
		RadioButton rb = (RadioButton) findViewById(R.id.larger_screen);
		if (MyPreferences.opt_strip < 6) {
			rb.setText(String.format(
					getString(R.string.t_radio_large), MyPreferences.opt_strip+1));
		} else {
			rb.setVisibility(View.GONE);
		}
		rb = (RadioButton) findViewById(R.id.smaller_screen);
		if (MyPreferences.opt_strip > 1) {
			rb.setText(String.format(
					getString(R.string.t_radio_small), MyPreferences.opt_strip-1));
		} else {
			rb.setVisibility(View.GONE);
		}

		radio_synths =				(RadioGroup)findViewById(R.id.radio_synths);
        // Only the synth group gets a listener; the aspect group is read when saving.
        radio_synths.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.synth1)).
			setText(getString(R.string.t_radio_1synth));
		((RadioButton) findViewById(R.id.synth2)).
			setText(getString(R.string.t_radio_2synths));
		((RadioButton) findViewById(R.id.synth2paired)).
			setText(getString(R.string.t_radio_2pairedsynths));
		
    	storage =					(DxSpinnerStorageSel)findViewById(R.id.storage);
    	storage.setOnItemSelectedListener(this);
        storage_waves =				(TextView)findViewById(R.id.storage_waves);
        storage_files =				(TextView)findViewById(R.id.storage_files);
        storage_waves_layout =		(LinearLayout)findViewById(R.id.storage_waves_layout);
        storage_files_layout =		(LinearLayout)findViewById(R.id.storage_files_layout);
		
        PackageInfo pInfo;
		try {
			// The version code and name fill the about lines.
			pInfo = getPackageManager().getPackageInfo(
					"com.zennonor.fm", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		((TextView)findViewById(R.id.code_version)).
			setText(": " + pInfo.versionCode);
		((TextView)findViewById(R.id.code_name)).
			setText(": " + pInfo.versionName);

		fl_mark1 = 					(CheckBox)findViewById(R.id.mark1);
		fl_mark1.setOnCheckedChangeListener(this);
		
		fl_suspol = 				(CheckBox)findViewById(R.id.sus_pol);
		fl_suspol.setOnCheckedChangeListener(this);

		fl_boost = 					(CheckBox)findViewById(R.id.boost);
		fl_boost.setOnCheckedChangeListener(this);

		fl_expert = 				(CheckBox)findViewById(R.id.expert);
		fl_expert.setOnCheckedChangeListener(this);

		fl_flexlayout = 				(CheckBox)findViewById(R.id.flexlayout);
		fl_flexlayout.setOnCheckedChangeListener(this);
		
		theme = (DxSpinnerTheme) findViewById(R.id.theme);
		theme.setOnItemSelectedListener(this);

		fl_aaudio = 					(CheckBox)findViewById(R.id.aaudio);
		fl_aaudio.setOnCheckedChangeListener(this);

		// The AAudio option row is shown only when MySystem reports AAudio support.
		findViewById(R.id.optionAaudio).setVisibility(MySystem.get().hasAaudio()? View.VISIBLE: View.GONE);
		
		device_usb_host = (TextView) findViewById(R.id.device_usb_host);
		device_btle = (TextView) findViewById(R.id.device_btle);
		device_android_midi = (TextView) findViewById(R.id.device_android_midi);
		device_low_latency = (TextView) findViewById(R.id.device_low_latency);
		device_audio_pro = (TextView) findViewById(R.id.device_audio_pro);
		android_audio_sr = (TextView) findViewById(R.id.android_audio_sr);
		android_code_name = (TextView) findViewById(R.id.android_code_name);
		android_api_rel = (TextView) findViewById(R.id.android_api_rel);
		
		// Each capability line shows ": " followed by the localized yes or no.
		device_usb_host.setText(": " + (MySystem.get().hasUsbHost()? getString(R.string.dia_yes): getString(R.string.dia_no)));
		device_btle.setText(": " + (MySystem.get().hasBTLE()? getString(R.string.dia_yes): getString(R.string.dia_no)));
		device_android_midi.setText(": " + (MySystem.get().hasAndroidMidi()? getString(R.string.dia_yes): getString(R.string.dia_no)));
		device_low_latency.setText(": " + (MySystem.get().hasAudioLowLatency()? getString(R.string.dia_yes): getString(R.string.dia_no)));
		device_audio_pro.setText(": " + (MySystem.get().hasAudioPro()? getString(R.string.dia_yes): getString(R.string.dia_no)));
		android_audio_sr.setText(": " + MySystem.get().getAudioOutputSampleRate() + " Hz");
		android_code_name.setText(": " + MySystem.get().getAndroidCodeName());
		android_api_rel.setText(": " + MySystem.get().getAndroidSdkCodeInt());
		
		ccWheel		= (DxCCSpinner) findViewById(R.id.cc_wheel);
        ccWheel.setOnItemSelectedListener(this);
		ccVolume	= (DxCCSpinner) findViewById(R.id.cc_volume);
        ccVolume.setOnItemSelectedListener(this);
		ccBalance	= (DxCCSpinner) findViewById(R.id.cc_balance);
        ccBalance.setOnItemSelectedListener(this);
		ccPortaTime	= (DxCCSpinner) findViewById(R.id.cc_portatime);
        ccPortaTime.setOnItemSelectedListener(this);
		ccFilter	= (DxCCSpinner) findViewById(R.id.cc_brightness);
        ccFilter.setOnItemSelectedListener(this);
		ccAttacks	= (DxCCSpinner) findViewById(R.id.cc_attacks);
        ccAttacks.setOnItemSelectedListener(this);
		ccReleases	= (DxCCSpinner) findViewById(R.id.cc_releases);
        ccReleases.setOnItemSelectedListener(this);
		ccArpSpeed	= (DxCCSpinner) findViewById(R.id.cc_arpspeed);
        ccArpSpeed.setOnItemSelectedListener(this);
		
		}

	/**
	 * One listener serves every checkbox, matched by identity. Several branches act at once, with
	 * no save step needed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == fl_mark1) Native.set_fix_mark1(isChecked);
		if (buttonView == midi_screen_saver){
			// The preference is stored before assessScreenSaver runs, so the service sees the new
			// value.
			MyPreferences.putBoolean("midi_screen_saver", isChecked);
			MidiService.get().assessScreenSaver();
		}
		if (buttonView == fl_suspol) Native.midi_rev_sus_pol(isChecked);
		if (buttonView == fl_boost) Native.set_compressor(isChecked);
		// The AAudio choice is only stored here and returns early; nothing is sent to Native.
		if (buttonView == fl_aaudio) {
			MyPreferences.putBoolean("aaudio_mode", isChecked);
			return;
		}
		// After the native split state changes, adjust_midi shows or hides the break-point row.
		if (buttonView == midi_split_enable) {
			Native.midi_set_split(isChecked);
			adjust_midi();
		}
		if (buttonView == midi_trace) {
			// Kept in the static field so the checkbox matches on the next resume.
			isTracingMidi = isChecked;
			MidiTools.setTrace(isChecked);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Converts the checked id to a child index, the same index that is saved as "synth".
		int i = group.indexOfChild(group.findViewById(checkedId));
		if (group == radio_synths) {
			// The new synth index also decides, through adjust_midi, whether the split row is
			// visible.
			synth = i;
            adjust_midi();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int position, long arg3) {
		if (spinner == midi_split_break) {
			// The position is offset by 0x21 before it reaches the engine; position 0 is sent as
			// 33.
			Native.midi_set_break(position + 0x21);
		}
		if (spinner == storage) {
			// An empty list means _restore_pref found no volume, so both path rows stay hidden.
			if (originalStorages.length != 0) {
				String files;
				try {
					// An index outside the array is caught and shown as "???", and a null or empty
					// entry is shown as "<null>".
					files = originalStorages[position];
					if (files == null || files.length() == 0) files = "<null>";
				} catch (Exception e) {
					files = "???";
				}
				String waves;
				try {
					waves = originalStoragesAudio[position];
					if (waves == null || waves.length() == 0) waves = "<null>";
				} catch (Exception e) {
					waves = "???";
				}
				try {
					// Failures while switching storage are swallowed, so the labels below are
					// updated anyway.
					MyExtStorage.renewStorage(this, files, waves);
				} catch (Exception e) {
				}
				// In media mode the wave path is shown with the "/Music/com.zennonor.fm" suffix
				// added.
				if (MyExtStorage.isMedia()) {
					storage_files.setText(files);
					storage_waves.setText(waves+"/Music/com.zennonor.fm");
				} else {
					storage_files.setText(files);
					storage_waves.setText(waves);
				}
	            storage_files_layout.setVisibility(View.VISIBLE);
	            storage_waves_layout.setVisibility(View.VISIBLE);
			} else {
	            storage_files_layout.setVisibility(View.GONE);
	            storage_waves_layout.setVisibility(View.GONE);
			}
			
		}
		// Stores the theme, rebuilds paints, raises the new-theme flag and re-initialises the
		// digit font, then returns, since no later branch applies.
		if (spinner == theme){
			MyPreferences.putInt("theme", position);
			PaintBox.makeTheme();
			MyPreferences.setNewTheme(true);
			DxFontDigit.init(getResources());
			return;
		}
    	if (spinner == ccVolume) {
    		// The mask keeps the value within 0..127; position 130 would become 2.
    		int temp = position & 0x7F;
			MyPreferences.putInt("CC_volume", temp);
			Native.set_cc_volume(temp);
    	}
    	if (spinner == ccWheel) {
    		int temp = position & 0x7F;
			MyPreferences.putInt("CC_wheel", temp);
			Native.set_cc_wheel(temp);
    	}
    	if (spinner == ccArpSpeed) {
    		int temp = position & 0x7F;
			MyPreferences.putInt("CC_arpspeed", temp);
			Native.set_cc_arpbpm(temp);
    	}
    	if (spinner == ccBalance) {
    		int temp = position & 0x7F;
			MyPreferences.putInt("CC_balance", temp);
			Native.set_cc_balance(temp);
    	}
    	if (spinner == ccPortaTime) {
    		int temp = position & 0x7F;
			MyPreferences.putInt("CC_portatime", temp);
			Native.set_cc_portatime(temp);
    	}
    	if (spinner == ccFilter) {
    		int temp = position & 0x7F;
			MyPreferences.putInt("CC_brightness", temp);
			Native.set_cc_filter(temp);
    	}
    	if (spinner == ccAttacks) {
    		int temp = position & 0x7F;
			MyPreferences.putInt("CC_attacks", temp);
			Native.set_cc_attacks(temp);
    	}
    	if (spinner == ccReleases) {
    		int temp = position & 0x7F;
			MyPreferences.putInt("CC_releases", temp);
			Native.set_cc_releases(temp);
    	}
	}

	/**
	 * Nothing to do: the previous selection and its stored value stay in effect.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	/**
	 * Shows the split row only when more than one synth is chosen (index 0 hides it), and shows
	 * the break-point row only while split is checked. The null checks keep it safe to call before
	 * the layouts are bound.
	 */
	void adjust_midi(){
    	if (layout_midi_split != null) {
        	layout_midi_split.setVisibility(synth == 0? View.GONE: View.VISIBLE);
    	}
    	if (layout_midi_split_break != null) {
        	layout_midi_split_break.setVisibility(
        			midi_split_enable.isChecked()?
        			View.VISIBLE:
        			View.GONE);
    	}
	}
}
