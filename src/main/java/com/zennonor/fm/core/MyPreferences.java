/*
 * Keeps the app's settings in an Android SharedPreferences store named "Params" behind static
 * in-memory maps, and pushes them into the native synth engine. An init call from an Activity or a
 * Service binds the store and creates the maps once. The Activity path also reads the screen
 * density and works out how many strips fit. Getters read through the cache and fill it from the
 * store on first access. Putters only change the cache and mark it dirty, so nothing reaches the
 * store until commit or apply runs. restore_prefs reads the cached values, migrates older volume
 * values, and hands everything to Native, calling restore_prefs_synth once per synth.
 */
package com.zennonor.fm.core;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.zennonor.fm.utils.MySystem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so every Activity and Service in the process shares one cache and one
 * bound store. init must run before any getter or putter, because until then the maps are null and
 * any access throws a NullPointerException.
 */
public class MyPreferences {

/* [Options] */
    public final static String cfg_midisaver = "midi_screen_saver";
    public final static String cfg_fixmark1 = "fix_mark1";
    public final static String cfg_boost = "boost";
    public final static String cfg_strips = "strips";
    public final static String cfg_theme = "theme";
    public final static String cfg_views = "views";
    public final static String cfg_sustainpolarity = "sustain_polarity";
    public final static String cfg_bytepatch = "bytepatch";
    public final static String cfg_expertmode = "expert_mode";
    public final static String cfg_aaudiomode = "aaudio_mode";
    public final static String cfg_flexlayout = "flexlayout";
/* MIDI */
    public final static String cfg_midi_interface_usb = "type_midi_usb";
    public final static String cfg_midibp = "midibp";
    public final static String cfg_midisplit = "midisplit";
/* CC */
    public final static String cfg_CC_wheel = "CC_wheel";
    public final static String cfg_CC_volume = "CC_volume";
    public final static String cfg_CC_balance = "CC_balance";
    public final static String cfg_CC_portatime = "CC_portatime";
    public final static String cfg_CC_brightness = "CC_brightness";
    public final static String cfg_CC_attacks = "CC_attacks";
    public final static String cfg_CC_releases = "CC_releases";
    public final static String cfg_CC_arpspeed = "CC_arpspeed";
/* MEMORY */
    private final static String cfg_storage = "storage";
    private final static String cfg_media = "media";
/* SYNTH */
    public final static String cfg_synth = "synth";
/* Invisible */
    public final static String cfg_has_played_demo = "has_played_demo";

    /**
     * Replaced on every _init call, so flush writes to the store passed by the most recent init.
     */
    private static SharedPreferences mySharedPreferences;

    /**
     * String values only; keys here never collide with t_int when flushed because each map is
     * written with its own typed put.
     */
    private static Map<String,String> t_string;
    /**
     * Holds both ints and booleans, booleans as 1 or 0, so a key read with getBoolean and getInt
     * shares one entry and is persisted as an int.
     */
    private static Map<String,Integer> t_int;
    /**
     * Makes sure the maps are created only once, so a later init (for example from a Service) does
     * not drop cached edits that have not been flushed.
     */
    private static boolean fl_init;
    /**
     * Set once display-dependent values have been computed from an Activity; Service inits never
     * set it.
     */
    public static boolean fl_init_gui;
    /**
     * Set and cleared by callers through the accessors below; _init resets the size and theme
     * flags on the first GUI init, but not the flexlayout flag.
     */
    private static boolean fl_newsize;
    private static boolean fl_newtheme;
    private static boolean fl_newflexilayout;
    /**
     * Set by every put and cleared by flush; while it is false, flush returns null and commit or
     * apply write nothing.
     */
    private static boolean fl_dirty;
    /**
     * Screen density; stays 0 until an Activity init, so dpsToPix returns 0 before that.
     */
    private static float scale;
    /**
     * Keeps 2 until the first Activity init replaces it with a screen-based count.
     */
    public static int opt_strip = 2;

    private static ListenerPatchEdit listener_patch_edit;

    private static final char[] hex_array = "0123456789ABCDEF".toCharArray ();
    /**
     * Writes each byte as two uppercase hex digits, high nibble first; masking with 0x0F drops the
     * sign extension of negative bytes. Example: {0x0A, (byte) 0xFF} gives "0AFF", and an empty
     * array gives "".
     */
    public static String toHex (byte[] hex_bytes) {
        char[] hex_chars = new char[hex_bytes.length * 2];
        int nb_char = 0;
        for (byte value : hex_bytes) {
            hex_chars[nb_char++] = hex_array[(value >> 4) & 0x0F];
            hex_chars[nb_char++] = hex_array[value & 0x0F];
        }
        return new String (hex_chars);
    }
    /**
     * Returns null for an odd length or for any character that is not a hex digit; upper and lower
     * case are both accepted. Example: "0a9B" gives {0x0A, (byte) 0x9B}, because 0x9B is 155,
     * which wraps to -101 when cast to byte.
     */
    public static byte[] fromHex (String hex_string) {
        int nb_char = hex_string.length ();
        if ((nb_char & 1) != 0) return null;
        byte[] hex_byte = new byte[nb_char / 2];
        int pos = 0;
        for (int i = 0 ; i < hex_byte.length ; i++) {
            int h = Character.digit (hex_string.charAt (pos++), 16);
            int l = Character.digit (hex_string.charAt (pos++), 16);
            if ((l == -1) || (h == -1)) return null;
            hex_byte[i] = (byte) ((h << 4) + l);
        }
        return hex_byte;
    }

    /**
     * Example with an ideal size of 500: AT_MOST 300 gives 300, AT_MOST 800 gives 500, EXACTLY 300
     * gives 300 whatever the ideal is, and UNSPECIFIED gives 500.
     */
    public final static int getActualMeasure (int measure_spec, int size) {   // size as "ideal" measure
        int mode, value = size;
        mode = View.MeasureSpec.getMode (measure_spec);
        int spec_size = View.MeasureSpec.getSize (measure_spec);
        if (mode == View.MeasureSpec.AT_MOST) {
            if (spec_size < size) value = spec_size;    // not enough space, normalize to real available space
        } else if (mode == View.MeasureSpec.EXACTLY) {    // use all available space
            value = spec_size;
        } else value = size;    // wanna do everything
        return value;
    }
    /**
     * The cast truncates toward zero; with a density of 2.0, 10.7 dp gives 21 pixels.
     */
    public final static int dpsToPix (float dps) { return (int) (dps * scale); }
 
    synchronized public static void init (Activity localActivity) {
        _init (localActivity, localActivity.getSharedPreferences ("Params", Context.MODE_PRIVATE));
    }
    /**
     * Passes no Activity, so only the store and the maps are set up; the screen scale and strip
     * count keep their current values.
     */
    public static void init (Service localService) {
        _init (null, localService.getSharedPreferences ("Params", Context.MODE_PRIVATE));
    }
    synchronized private static void _init (Activity localActivity, SharedPreferences localSharedPreferences) {
        mySharedPreferences = localSharedPreferences;
        if (!fl_init) {
            t_string = new HashMap<String, String> ();
            t_int = new HashMap<String, Integer> ();
            fl_init = true;
        }
        if (!fl_init_gui && localActivity != null) {
            // Pending size and theme changes are cleared only on the first GUI init, not on later
            // inits.
            fl_newsize = fl_newtheme = false;
            scale = localActivity.getResources ().getDisplayMetrics ().density;
            // Determine how many strips fit on the screen
            Display display = localActivity.getWindowManager ().getDefaultDisplay ();
            DisplayMetrics metrics = new DisplayMetrics ();
            // Retrieve display dimensions
            display.getMetrics (metrics);
            // Uses the shorter side so the count fits in both orientations.
            int x = Math.min (metrics.heightPixels, metrics.widthPixels);
            // Example: with a short side of 1080 and DxFont.getH() of 40, (1080 - 80) / 240 gives
            // 4 by integer division.
            opt_strip = (byte) ((x - DxFont.getH () * 2) / (DxFont.getH () * 6));
            // We need minimum one!
            if (opt_strip == 0) opt_strip = 1;
            fl_init_gui = true;
        }
    }
    public static boolean getNewSize () { return fl_newsize; }
    public static void setNewSize (boolean fnewsize) { fl_newsize = fnewsize; }
    public static boolean getNewTheme () { return fl_newtheme; }
    public static boolean getNewFlexilayout () { return fl_newflexilayout; }
    public static void setNewTheme (boolean fnewtheme) { fl_newtheme = fnewtheme; }
    public static void setNewFlexilayout (boolean fnewflexilayout) { fl_newflexilayout = fnewflexilayout; }
    /**
     * On a cache hit, the default is ignored. On a miss, the stored value is used, or the default
     * if the key is absent or holds another type; either way the result is cached. So the first
     * default passed for an unstored key wins until a put replaces it.
     */
    synchronized public static int getInt (String key, int _default) {
        if (key == null || key.equals ("")) throw new RuntimeException ();
        int v = _default;
        if (t_int.containsKey (key)) v = t_int.get (key);
        else {
            if (mySharedPreferences.contains (key)) {
                try {
                    v = mySharedPreferences.getInt (key, v);
                } catch (Exception e) {
                    // No public API to retrieve the type of a key... The different I/O functions throw a
                    // ClassCastException exception when the type doesn't match. Needs to catch them here.
                }
            }
            // Caching the default also means flush later persists it, even though it was never
            // explicitly put.
            t_int.put (key, Integer.valueOf (v));
        }
        return v;
    }
    /**
     * Works like getInt but has no key check. A null default is cached as null, and flush passes
     * that null on to putString.
     */
    synchronized public static String getString (String key, String _default) {
        String v = _default;
        if (t_string.containsKey (key)) v = t_string.get (key);
        else {
            if (mySharedPreferences.contains (key)) {
                try {
                    v = mySharedPreferences.getString (key, v);
                } catch (Exception e) {
                    // Workaround to handle type mismatch between existing value and requested type
                }
            }
            t_string.put (key, v);
        }
        return v;
    }
    /**
     * Checks only the persisted store, not the cache. A value that was put but not yet committed
     * or applied reports false.
     */
    synchronized public static boolean exists (String key) { return mySharedPreferences.contains (key); }
    /**
     * Reads the store as an int, so a key saved as a real boolean raises an exception, which is
     * swallowed, and the default is then cached.
     */
    synchronized public static boolean getBoolean (String key, boolean _default) {
        if (key == null || key.equals ("")) throw new RuntimeException ();
        boolean v = _default;
        if (t_int.containsKey (key)) v = (t_int.get (key) != 0) ? true : false;
        else {
            if (mySharedPreferences.contains (key)) {
                try {
                    v = (mySharedPreferences.getInt (key, v ? 1 : 0) != 0) ? true : false;
                } catch (Exception e) {
                    // Workaround to handle type mismatch between existing value and requested type
                }
            }
            t_int.put (key, v ? 1 : 0);
        }
        return v;
    }
    /**
     * Only updates the cache; the value is lost unless commit or apply runs afterwards.
     */
    synchronized public static void putInt (String key, int value) {
        if (key == null || key.equals ("")) throw new RuntimeException ();
        t_int.put (key, value);
        fl_dirty = true;
    }
    synchronized public static void putString (String key, String value) {
        if (key == null || key.equals ("")) throw new RuntimeException ();
        t_string.put (key, value);
        fl_dirty = true;
    }
    synchronized public static void putBoolean(String key, boolean value) {
        if (key == null || key.equals ("")) throw new RuntimeException ();
        t_int.put (key, value ? 1 : 0);
        fl_dirty = true;
    }

    /**
     * Writes synchronously through commit and ignores its result; apply below queues the same
     * writes asynchronously. The editor is built under the lock but written outside it.
     */
    public static void commit () {
        SharedPreferences.Editor mySharedPreferencesEditor = flush ();
        if (mySharedPreferencesEditor != null) mySharedPreferencesEditor.commit ();
    }
    public static void apply () {
        SharedPreferences.Editor mySharedPreferencesEditor = flush ();
        if (mySharedPreferencesEditor != null) mySharedPreferencesEditor.apply ();
    }
    /**
     * Writes every cached entry, including defaults cached by reads, not only the changed keys,
     * and writes all of t_int with putInt.
     */
    synchronized private static SharedPreferences.Editor flush () {
        if (!fl_dirty) return null;
        SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences.edit ();
        for (String key : t_string.keySet ()) mySharedPreferencesEditor.putString (key, t_string.get (key));
        for (String key : t_int.keySet ()) {
            if (key == null || key.equals ("")) throw new RuntimeException ();
            mySharedPreferencesEditor.putInt (key, t_int.get (key));
        }
        fl_dirty = false;
        return mySharedPreferencesEditor;
    }

    public static void restore_prefs () {
        // A stored synth value of 0 means one synth; any other value means two. The value 2 also
        // selects single mode further down.
        int indx, nb_dx = getInt (MyPreferences.cfg_synth, 0) == 0 ? 1 : 2;
        // Initialize Synth(s) and MIDI
        Native.dx_set_nb_dx (nb_dx);
        // No boost setting stored yet: migrate older stored values
        if (!exists (MyPreferences.cfg_boost)) {
            // Set/Apply boost
            putBoolean (MyPreferences.cfg_boost, true);
            Native.set_compressor (true);
            // Convert the old volume scale (0..16) to the new one (0..99)
            indx = getInt ("vol", -1);
            if (indx == -1) indx = 90;
            else indx = (indx * 100) / 16;
            if (indx > 99) indx = 99;
            putInt ("vol", indx);
            indx = getInt ("vol2", -1);
            if (indx == -1) indx = 90;
            else indx = (indx * 100) / 16;
            if (indx > 99) indx = 99;
            putInt ("vol2", indx);
        } else {
            // Existing parameters, no migration
            // Set/Apply boost
            Native.set_compressor (getBoolean (MyPreferences.cfg_boost, true));
            // Get stored volume value
            indx = getInt ("vol", 90);
            // Stored volumes below 20 are reset to 90 and written back into the cache.
            if (indx < 20) indx = 90;
            putInt ("vol", indx);
            indx = getInt ("vol2", 90);
            if (indx < 20) indx = 90;
            putInt ("vol2", indx);
        }
        // Set/Apply Synth mode (single/shared)
        Native.dx_single (getInt (MyPreferences.cfg_synth, 0) == 2);
        // Set/Apply output Mark1 gain boosted
        Native.set_fix_mark1 (getBoolean (MyPreferences.cfg_fixmark1, false));
        // Set/Apply MIDI options/parameters
        Native.midi_rev_sus_pol (getBoolean (MyPreferences.cfg_sustainpolarity, false));
        Native.midi_set_split (getBoolean (MyPreferences.cfg_midisplit, false));
        // The stored break point is offset by 33, so the default of 27 gives 60.
        Native.midi_set_break (getInt (MyPreferences.cfg_midibp, 27) + 33);
        // Set/Apply Control Change parameters
        Native.set_cc_wheel (getInt (MyPreferences.cfg_CC_wheel, 1));
        Native.set_cc_volume (getInt (MyPreferences.cfg_CC_volume, 7));
        Native.set_cc_balance (getInt (MyPreferences.cfg_CC_balance, 8));
        Native.set_cc_portatime (getInt (MyPreferences.cfg_CC_portatime, 5));
        Native.set_cc_filter (getInt (MyPreferences.cfg_CC_brightness, 74));
        Native.set_cc_attacks (getInt (MyPreferences.cfg_CC_attacks, 73));
        Native.set_cc_releases (getInt (MyPreferences.cfg_CC_releases, 72));
        Native.set_cc_arpbpm (getInt (MyPreferences.cfg_CC_arpspeed, 90));
        // Set/Apply Synth(s) params
        Native.dx_adjust_A440 (getInt ("a440", 440));
        // restore_prefs_synth repeats the global mode and MIDI calls made above for each synth.
        for (indx = 0 ; indx < nb_dx ; indx++) restore_prefs_synth (indx);
        // Operator enables are kept per operator 1..6 and applied to synth 0 only.
        for (indx = 1 ; indx <= 6 ; indx++) Native.dx_op_enable (0, indx, getBoolean ("openab" + indx, true));

        // Entries 0..11 each get a cent value. For 1, 3, 6, 8 and 10, a flag key chooses between
        // the "altcent" and "cent" values.
        Native.dx_set_cent (0, getInt ("cent0_", 0));
        Native.dx_set_cent (2, getInt ("cent2_", 0));
        Native.dx_set_cent (4, getInt ("cent4_", 0));
        Native.dx_set_cent (5, getInt ("cent5_", 0));
        Native.dx_set_cent (7, getInt ("cent7_", 0));
        Native.dx_set_cent (9, getInt ("cent9_", 0));
        Native.dx_set_cent (11, getInt ("cent11_", 0));
        if (getBoolean ("flaltcent1_", false)) Native.dx_set_cent (1, getInt ("altcent1_", 0));
        else Native.dx_set_cent (1, getInt ("cent1_", 0));
        if (getBoolean ("flaltcent3_", false)) Native.dx_set_cent (3, getInt ("altcent3_", 0));
        else Native.dx_set_cent (3, getInt ("cent3_", 0));
        if (getBoolean ("flaltcent6_", false)) Native.dx_set_cent (6, getInt ("altcent6_", 0));
        else Native.dx_set_cent (6, getInt ("cent6_", 0));
        if (getBoolean ("flaltcent8_", false)) Native.dx_set_cent (8, getInt ("altcent8_", 0));
        else Native.dx_set_cent (8, getInt ("cent8_", 0));
        if (getBoolean ("flaltcent10_", false)) Native.dx_set_cent (10, getInt ("altcent10_", 0));
        else Native.dx_set_cent (10, getInt ("cent10_", 0));
        // Each default maps an entry to itself, so with nothing stored, no entry is remapped.
        Native.dx_set_to_key (0, getInt ("shuf0_", 0));
        Native.dx_set_to_key (1, getInt ("shuf1_", 1));
        Native.dx_set_to_key (2, getInt ("shuf2_", 2));
        Native.dx_set_to_key (3, getInt ("shuf3_", 3));
        Native.dx_set_to_key (4, getInt ("shuf4_", 4));
        Native.dx_set_to_key (5, getInt ("shuf5_", 5));
        Native.dx_set_to_key (6, getInt ("shuf6_", 6));
        Native.dx_set_to_key (7, getInt ("shuf7_", 7));
        Native.dx_set_to_key (8, getInt ("shuf8_", 8));
        Native.dx_set_to_key (9, getInt ("shuf9_", 9));
        Native.dx_set_to_key (10, getInt ("shuf10_", 10));
        Native.dx_set_to_key (11, getInt ("shuf11_", 11));
    }
    /**
     * Synth 1 uses keys suffixed with "2" (for example "vol2"); every other index uses the plain
     * key. When called from restore_prefs, the vol and vol2 entries are already cached there, so
     * the 99 default below is not used.
     */
    public static void restore_prefs_synth (int indx) {
        int sz, found;
        String key, sysex;
        byte[] byte_patch;
        boolean fl_byte_patch = false;
        // Set up DX7 mode (single/dual)
        Native.dx_single (getInt (MyPreferences.cfg_synth, 0) == 2);
        // Set up DX7 global parameters (used by both synths)
        Native.set_fix_mark1 (getBoolean (MyPreferences.cfg_fixmark1, false));
        Native.midi_rev_sus_pol (getBoolean (MyPreferences.cfg_sustainpolarity, false));
        Native.midi_set_split (getBoolean (MyPreferences.cfg_midisplit, false));
        Native.midi_set_break (getInt (MyPreferences.cfg_midibp, 27) + 33);
        // Set DX7 parameters specific to the synth!
        key = (indx == 1) ? "2" : "";
        // Pitch bend and mod wheel are reset on each restore rather than read from the store.
        Native.dx_set_pb (indx, 8192);
        Native.dx_set_mw (indx, 0);
        Native.dx_set_mix_bal (indx, getInt ("mix_bal_up" + key, 0));
        Native.dx_set_mix_trans (indx, getInt ("mix_trans_up" + key, 0));
        Native.dx_set_mix_phase (indx, getInt ("mix_phase_up" + key, 0));
        sysex = getString ("sysex" + key, null);
        // Load the stored bank by name, first bank if not found
        if (getInt ("sysex_int" + key, 0) == 2) {
            // An external bank is the .syx file of that name, at its place in the sorted list
            DxSpinnerSysex.refreshExtStorage (null);
            // found is -1 when no name is stored or the name is not in the list.
            found = sysex == null ? -1 : Arrays.asList (DxSpinnerSysex.getExternal ()).indexOf (sysex);
            // The file is opened only for a listed name; fd stays -1 when the name is unlisted or
            // the file cannot be opened.
            int fd = found == -1 ? -1 : MyExtStorage.getFileDescriptor (sysex + ".syx", "r");
            // A nonzero load result, like a missing file, falls back to internal sysex bank 0, not
            // to the tag list.
            if (fd == -1 || Native.dx_load_sysex (indx, found, fd) != 0) Native.dx_load_int_sysex (indx, 0);
        } else if (getInt ("sysex_int" + key, 0) != 0) {
            found = -1;
            if (sysex != null) {
                // A linear scan by name; the position of the first match is the index passed to
                // the loader.
                String[] sysex_names = Native.dx_sysex_int_names ();
                if (sysex_names != null) {
                    int pos = 0;
                    for (String sysex_name : sysex_names) {
                        if (sysex.equals (sysex_name)) {
                            Native.dx_load_int_sysex (indx, pos);
                            found = pos;
                            break;
                        }
                        pos++;
                    }
                }
            }
            if (found == -1) Native.dx_load_int_sysex (indx, 0);
        } else {
            found = -1;
            if (sysex != null) {
                // The same name lookup as above, done against the internal tag names.
                String[] sysex_names = Native.dx_tag_int_names ();
                if (sysex_names != null) {
                    int pos = 0;
                    for (String sysex_name : sysex_names) {
                        if (sysex.equals (sysex_name)) {
                            Native.dx_load_int_tag (indx, pos);
                            found = pos;
                            break;
                        }
                        pos++;
                    }
                }
            }
            if (found == -1) Native.dx_load_int_tag (indx, 0);
        }
        // First synth: a stored edited patch (155 bytes) replaces the patch number
        if (indx == 0 && (sysex = getString (MyPreferences.cfg_bytepatch, null)) != null &&
            (byte_patch = fromHex (sysex)) != null && byte_patch.length == Native.DX_MAX_PARAM_PATCH) {
            // The decoded bytes replace the patch for synth 0, so the stored patch number is
            // skipped below.
            Native.dx_set_byte_patch (0, byte_patch);
            fl_byte_patch = true;
        }
        // A result of -1 means the stored number was rejected, and patch 0 is loaded instead.
        if (!fl_byte_patch && Native.dx_set_patch (indx, getInt ("patch" + key, 0)) == -1) Native.dx_set_patch (indx, 0);
        Native.dx_set_vol (indx, getInt ("vol" + key, 99));
        // Set play parameters
        Native.dx_env_pb_range (indx, getInt ("pb_range" + key, 99));
        Native.dx_env_pb_step (indx, getInt ("pb_step" + key, 99));
        Native.dx_env_at_range (indx, getInt ("at_range" + key, 99));
        Native.dx_env_at_pitch (indx, getBoolean ("at_pitch" + key, true));
        Native.dx_env_at_ampli (indx, getBoolean ("at_amp" + key, false));
        Native.dx_env_at_egbias (indx, getBoolean ("at_egbias" + key, false));
        Native.dx_env_mw_range (indx, getInt ("mw_range" + key, 99));
        Native.dx_env_mw_pitch (indx, getBoolean ("mw_pitch" + key, true));
        Native.dx_env_mw_ampli (indx, getBoolean ("mw_amp" + key, false));
        Native.dx_env_mw_egbias (indx, getBoolean ("mw_egbias" + key, false));
        Native.dx_env_porta_time (indx, getInt ("porta_time" + key, 0));
        Native.dx_env_porta_glissando (indx, getBoolean ("glissando" + key, false));
        Native.dx_set_fx (indx, getInt ("fx" + key, 1));
        Native.dx_set_fx_depth (indx, getInt ("fxd" + key, 9));
        Native.dx_set_fx_wet (indx, getInt ("fxw" + key, 3));
        Native.dx_set_fx_switch (indx, getInt ("fxs" + key, 1));
        // Polyphony is kept within 1..32
        if ((sz = getInt ("poly" + key, 8)) > 32) sz = 32;
        if (sz < 1) sz = 1;
        Native.dx_set_poly (indx, sz);
    }
    /**
     * Holds a single listener; each call replaces the previous one, and setPatchEdit does nothing
     * while none is set.
     */
    public static void setListenerPatchEdit (ListenerPatchEdit _listener) { listener_patch_edit = _listener; }
    public static void setPatchEdit () { if (listener_patch_edit != null) listener_patch_edit.notifyPatchEdit (); }

    public static int getMidiInterfaceUSB () {
        // The default is 1 when Android MIDI is present, otherwise 0 with a USB host, otherwise
        // -1. With both present, it is 1. The default applies only when nothing is stored or
        // cached.
        int def = MySystem.get ().hasUsbHost () ? 0 : -1;
        def = MySystem.get ().hasAndroidMidi () ? 1 : def;
        return getInt (MyPreferences.cfg_midi_interface_usb, def);
    }
    public static void putMidiInterfaceUSB (int interfaceId) { putInt (MyPreferences.cfg_midi_interface_usb, interfaceId);
    }

    /**
     * Both paths default to null, and that null is cached when nothing is stored.
     */
    public static String getStorage () { return getString (MyPreferences.cfg_storage, null); }
    public static void putStorage (String path) { putString (MyPreferences.cfg_storage, path); }
    public static String getMedia () { return getString (MyPreferences.cfg_media, null); }
    public static void putMedia (String path) { putString (MyPreferences.cfg_media, path); }
}
