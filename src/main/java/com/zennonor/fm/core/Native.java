/*
 * Declares the Java side of a native FM synthesis engine as static native methods, plus a table of
 * numeric setting ids and two dispatchers that turn a generic (channel, id, value) request into
 * the matching native call. Ids below DX_MAX_PARAM_PATCH are used directly as indices into a
 * channel's patch and go through dx_patch_set_idx or dx_patch_get_idx. Ids from 198 upward each
 * name a performance, effect, controller, arpeggio, tuning, mix or loop setting that has its own
 * native setter. A caller that holds only an id can use dx_set_param and dx_get_param without
 * knowing which native method backs it. No state is kept on the Java side: there are no mutable
 * fields, and every value lives behind the native calls.
 */
package com.zennonor.fm.core;

/**
 * All members are static, so callers use the class as a namespace and need no instance.
 */
public class Native {

    /**
     * Most methods below take a MIDI channel as their first argument to choose which synth
     * instance they act on; those without one, such as dx_set_cent, dx_adjust_A440 or
     * set_arp_duration, act without naming a channel.
     */
    public static native void dx_init_voice(int midi_channel, int patch);
    public static native void dx_adjust_sr(int sample_rate);
    public static native void all_off();
    public static native void midi_rev_sus_pol(boolean hold);
    public static native void dx_cfg_sound(int midi_chan, int frames_per_buffer, int sample_rate);
    public static native void dx_adjust_A440(int hertz);
    public static native void midi_set_split(boolean on);
    public static native void midi_set_break(int value);
    public static native long device(String name);
    public static native void abort_demox();
    public static native void start_demox();
    public static native void stop_demox();
    public static native void stop_zennonor();
    public static native void start_zennonor();
    public static native void dx_all_key_off_arp(int midi_channel);
    public static native void dx_reset(int midi_channel);
    public static native void dx_reset_pedals();
    /**
     * The fd arguments here and below are plain int descriptors passed to native code; file_close
     * takes the same int form.
     */
    public static native String dx_sysex_update(int fd, String name, int slot);
    public static native String dx_sysex_create(int fd, String patch_name);
    public static native String[] dx_tag_int_names();
    public static native String[] dx_sysex_int_names();
    public static native String[] dx_patch_names(int midi_channel);
    public static native String[] dx_patch_names_from_sysex(int midi_channel, int fd);
    public static native void dx_key_on(int midi_channel, int note, int velocity);
    public static native void dx_key_off(int midi_channel, int note);
    public static native String dx_get_voice_name(int midi_chan);
    public static native void dx_set_loop_step(int midi_channel, int value);
    public static native int dx_load_int_tag(int midi_channel, int index);
    public static native int dx_load_int_sysex(int midi_channel, int index);
    public static native int dx_load_sysex(int midi_channel, int position, int fd);
    public static native int dx_get_nb_dx();
    public static native int dx_set_nb_dx(int nb_dx);
    /**
     * Boundary of the patch id range: dx_set_param and dx_get_param send any id below 155 straight
     * to the patch index setter or getter, and every named setting constant in this class is 198
     * or higher, so the two ranges do not overlap.
     */
    public static final short DX_MAX_PARAM_PATCH = 155;
    public static native int dx_patch_get_idx(int midi_channel, int param);
    public static native void dx_patch_set_idx(int midi_channel, int param, int value);

    public static native float sin(float z);
    public static native int dx_get_levels(int midi_chan);
    public static native int dx_get_loaded(int midi_chan);
    public static native int dx_get_attns(int midi_chan);
    public static native int dx_get_events(int midi_chan);
    public static native int dx_get_chanmap(int midi_chan);

    /**
     * From here on each id constant sits next to the native setter that dx_set_param maps it to;
     * only this one and DX_MAX_PARAM_PATCH are public, and the other ids are visible only inside
     * the package.
     */
    public static final short DX_PARAM_VOLUME = 200;
    public static native void dx_set_vol(int midi_channel, int value);
    static final short DX_PARAM_FX = 201;
    public static native void dx_set_fx(int midi_channel, int value);
    static final short DX_PARAM_POLY = 202;
    /**
     * Poly is the only setting above the patch range that dx_get_param can read back, through this
     * getter.
     */
    public static native int dx_get_poly(int midi_channel);
    public static native void dx_set_poly(int midi_channel, int value);
    static final short DX_PARAM_FX_DEPTH = 203;
    public static native void dx_set_fx_depth(int midi_channel, int value);
    static final short DX_PARAM_FX_SWITCH = 204;
    public static native void dx_set_fx_switch(int midi_channel, int value);
    static final short DX_PARAM_FX_WET = 205;
    public static native void dx_set_fx_wet(int midi_channel, int value);
    /**
     * The ids 198 and 199 (DX_FINE_TUNING is declared further down) sit just below the 200 block,
     * and both map to calls that take no channel.
     */
    static final short DX_FIX_MARK1 = 198;
    public static native void set_fix_mark1(boolean on);
    public static native void set_compressor(boolean on);

    /**
     * The mod wheel (210s) and aftertouch (220s) blocks share one layout: a range, three on/off
     * routing flags and a live value; dx_set_param turns a flag on only when the value is exactly
     * 1.
     */
    static final short DX_PARAM_MW_RANGE = 210;
    public static native void dx_env_mw_range(int midi_channel, int value);
    static final short DX_PARAM_MW_PITCH = 211;
    public static native void dx_env_mw_pitch(int midi_channel, boolean on);
    static final short DX_PARAM_MW_AMPLI = 212;
    public static native void dx_env_mw_ampli(int midi_channel, boolean on);
    static final short DX_PARAM_MW_EGBIAS = 213;
    public static native void dx_env_mw_egbias(int midi_channel, boolean on);
    static final short DX_PARAM_MW = 214;
    public static native void dx_set_mw(int midi_channel, int value);

    static final short DX_PARAM_AT_RANGE = 220;
    public static native void dx_env_at_range(int midi_channel, int value);
    static final short DX_PARAM_AT_PITCH = 221;
    public static native void dx_env_at_pitch(int midi_channel, boolean on);
    static final short DX_PARAM_AT_AMPLI = 222;
    public static native void dx_env_at_ampli(int midi_channel, boolean on);
    static final short DX_PARAM_AT_EGBIAS = 223;
    public static native void dx_env_at_egbias(int midi_channel, boolean on);
    static final short DX_PARAM_AT = 224;
    public static native void dx_set_at(int midi_channel, int value);

    /**
     * Pitch bend has no routing flags: its range, step and live value all pass through as ints.
     */
    static final short DX_PARAM_PB_RANGE = 230;
    public static native void dx_env_pb_range(int midi_channel, int value);
    static final short DX_PARAM_PB_STEP = 231;
    public static native void dx_env_pb_step(int midi_channel, int value);
    static final short DX_PARAM_PB_VALUE = 232;
    public static native void dx_set_pb(int midi_channel, int value);

    static final short DX_PARAM_PORTA_TIME = 240;
    public static native void dx_env_porta_time(int midi_channel, int value);
    static final short DX_PARAM_PORTA_GLISSANDO = 241;
    public static native void dx_env_porta_glissando(int midi_channel, boolean on);

    /**
     * Arpeggio ids run from 250 to 261; duration, dots and tuplets (259 to 261) go to setters that
     * take no channel.
     */
    static final short DX_PARAM_ARPEGGIO_BPM = 250;
    public static native void dx_set_arpeggio_bpm(int midi_channel, int value);
    static final short DX_PARAM_ARPEGGIO_PHASE = 251;
    public static native void dx_set_arpeggio_phase(int midi_channel, int value);
    static final short DX_PARAM_ARPEGGIO_TYPE = 252;
    public static native void dx_set_arpeggio_type(int midi_channel, int value);
    static final short DX_PARAM_ARPEGGIO_OCTTYPE = 253;
    public static native void dx_set_arpeggio_octtype(int midi_channel, int value);
    static final short DX_PARAM_ARPEGGIO_OCTAVE = 254;
    public static native void dx_set_arpeggio_octave(int midi_channel, int value);
    static final short DX_PARAM_ARPEGGIO_ACTIVE = 255;
    public static native void dx_set_arpeggio_active(int midi_channel, int value);
    public static native int dx_set_arpeggio_loop(int midi_channel, int fd);
    static final short DX_PARAM_ARPEGGIO_RATIO = 257;
    public static native void dx_set_arpeggio_ratio(int midi_channel, int value);
    static final short DX_PARAM_ARPEGGIO_DURATION = 259;
    public static native void set_arp_duration(int value);
    static final short DX_PARAM_ARPEGGIO_DOTS = 260;
    public static native void set_arp_dots(int value);
    static final short DX_PARAM_ARPEGGIO_TUPLETS = 261;
    public static native void set_arp_tuplets(int value);

    /**
     * Twelve per-note ids, one per semitone from C at 270 to B at 281; dx_set_param subtracts 270
     * to get the note index 0..11 that it passes to dx_set_cent.
     */
    static final short DX_PARAM_KEY_CENT_C = 270;
    static final short DX_PARAM_KEY_CENT_Csharp = 271;
    static final short DX_PARAM_KEY_CENT_D = 272;
    static final short DX_PARAM_KEY_CENT_Dsharp = 273;
    static final short DX_PARAM_KEY_CENT_E = 274;
    static final short DX_PARAM_KEY_CENT_F = 275;
    static final short DX_PARAM_KEY_CENT_Fsharp = 276;
    static final short DX_PARAM_KEY_CENT_G = 277;
    static final short DX_PARAM_KEY_CENT_Gsharp = 278;
    static final short DX_PARAM_KEY_CENT_A = 279;
    static final short DX_PARAM_KEY_CENT_Asharp = 280;
    static final short DX_PARAM_KEY_CENT_B = 281;
    public static native void dx_set_cent(int note, int value);

    /**
     * Same layout as the cent block, from C at 290 to B at 301; the offset from 290 becomes the
     * note argument of dx_set_to_key.
     */
    static final short DX_PARAM_KEY_TO_C = 290;
    static final short DX_PARAM_KEY_TO_Csharp = 291;
    static final short DX_PARAM_KEY_TO_D = 292;
    static final short DX_PARAM_KEY_TO_Dsharp = 293;
    static final short DX_PARAM_KEY_TO_E = 294;
    static final short DX_PARAM_KEY_TO_F = 295;
    static final short DX_PARAM_KEY_TO_Fsharp = 296;
    static final short DX_PARAM_KEY_TO_G = 297;
    static final short DX_PARAM_KEY_TO_Gsharp = 298;
    static final short DX_PARAM_KEY_TO_A = 299;
    static final short DX_PARAM_KEY_TO_Asharp = 300;
    static final short DX_PARAM_KEY_TO_B = 301;
    public static native void dx_set_to_key(int note, int value);

    /**
     * Mix settings come in pairs (310 to 312 and 320 to 322); dx_set_param sends both ids of a
     * pair to the same setter with identical arguments.
     */
    static final short DX_PARAM_MIX_BAL_1 = 310;
    static final short DX_PARAM_MIX_BAL_2 = 320;
    public static native void dx_set_mix_bal(int midi_channel, int value);
    static final short DX_PARAM_MIX_PHASE_1 = 311;
    static final short DX_PARAM_MIX_PHASE_2 = 321;
    public static native void dx_set_mix_phase(int midi_channel, int value);
    static final short DX_PARAM_MIX_TRANS_1 = 312;
    static final short DX_PARAM_MIX_TRANS_2 = 322;
    public static native void dx_set_mix_trans(int midi_channel, int value);

    static final short DX_PARAM_TAMPER = 350;
    /**
     * The tamper and unison switches below are set for any non-zero value, not only for 1.
     */
    public static native void dx_set_tamper(int midi_channel, boolean on);
    static final short DX_PARAM_TAMPER_FILTER = 351;
    public static native void dx_set_tamper_filter(int midi_channel, int value);
    static final short DX_PARAM_TAMPER_ATTACK = 352;
    public static native void dx_set_tamper_attack(int midi_channel, int value);
    static final short DX_PARAM_TAMPER_RELEASE = 353;
    public static native void dx_set_tamper_release(int midi_channel, int value);

    static final short DX_PARAM_UNISON_SWITCH = 360;
    public static native void dx_set_unison_switch(int midi_channel, boolean value);
    static final short DX_PARAM_UNISON_TYPE = 361;
    public static native void dx_set_unison_type(int midi_channel, int value);
    static final short DX_PARAM_UNISON_DETUNE = 362;
    public static native void dx_set_unison_detune(int midi_channel, int value);

    static final short DX_PARAM_LOOP_STEP = 370;
    static final short DX_FINE_TUNING = 199;
    static final short DX_PARAM_ARPEGGIO_LOOP = 258;

    /**
     * Routes one setting write. A patch index (below 155) goes to dx_patch_set_idx and returns
     * early; any other id selects a native setter in the switch, and an id that matches no case is
     * ignored without error. Booleans are derived in two ways: the fix mark, glissando and the mod
     * wheel and aftertouch flags are true only for a value of 1, while the unison and tamper
     * switches are true for any non-zero value. A value of 2 therefore turns unison on but leaves
     * glissando off.
     */
    static void dx_set_param(int midi_channel, int param, int value) {
        if (param < DX_MAX_PARAM_PATCH) {
            dx_patch_set_idx(midi_channel, param, value);
            return;
        }
        switch (param) {
            // Fix mark and fine tuning act engine-wide: midi_channel is not passed on, and the
            // tuning value reaches dx_adjust_A440 as its hertz argument.
            case DX_FIX_MARK1:
                set_fix_mark1(value == 1);
                break;
            case DX_FINE_TUNING:
                dx_adjust_A440(value);
                break;
            case DX_PARAM_UNISON_SWITCH:
                dx_set_unison_switch(midi_channel, value != 0);
                break;
            case DX_PARAM_UNISON_TYPE:
                dx_set_unison_type(midi_channel, value);
                break;
            case DX_PARAM_UNISON_DETUNE:
                dx_set_unison_detune(midi_channel, value);
                break;
            case DX_PARAM_TAMPER:
                dx_set_tamper(midi_channel, value != 0);
                break;
            case DX_PARAM_TAMPER_FILTER:
                dx_set_tamper_filter(midi_channel, value);
                break;
            case DX_PARAM_TAMPER_ATTACK:
                dx_set_tamper_attack(midi_channel, value);
                break;
            case DX_PARAM_TAMPER_RELEASE:
                dx_set_tamper_release(midi_channel, value);
                break;
            // All twelve cent ids share one branch, and the offset from C is the note index:
            // DX_PARAM_KEY_CENT_F is 275, and 275 - 270 = 5, so the call is dx_set_cent(5, value).
            // The channel is dropped here.
            case DX_PARAM_KEY_CENT_C:
            case DX_PARAM_KEY_CENT_Csharp:
            case DX_PARAM_KEY_CENT_D:
            case DX_PARAM_KEY_CENT_Dsharp:
            case DX_PARAM_KEY_CENT_E:
            case DX_PARAM_KEY_CENT_F:
            case DX_PARAM_KEY_CENT_Fsharp:
            case DX_PARAM_KEY_CENT_G:
            case DX_PARAM_KEY_CENT_Gsharp:
            case DX_PARAM_KEY_CENT_A:
            case DX_PARAM_KEY_CENT_Asharp:
            case DX_PARAM_KEY_CENT_B:
                dx_set_cent(param - DX_PARAM_KEY_CENT_C, value);
                break;
            // Same offset scheme: DX_PARAM_KEY_TO_A is 299, and 299 - 290 = 9, so dx_set_to_key
            // receives note 9.
            case DX_PARAM_KEY_TO_C:
            case DX_PARAM_KEY_TO_Csharp:
            case DX_PARAM_KEY_TO_D:
            case DX_PARAM_KEY_TO_Dsharp:
            case DX_PARAM_KEY_TO_E:
            case DX_PARAM_KEY_TO_F:
            case DX_PARAM_KEY_TO_Fsharp:
            case DX_PARAM_KEY_TO_G:
            case DX_PARAM_KEY_TO_Gsharp:
            case DX_PARAM_KEY_TO_A:
            case DX_PARAM_KEY_TO_Asharp:
            case DX_PARAM_KEY_TO_B:
                dx_set_to_key(param - DX_PARAM_KEY_TO_C, value);
                break;
            case DX_PARAM_VOLUME:
                dx_set_vol(midi_channel, value);
                break;
            case DX_PARAM_FX:
                dx_set_fx(midi_channel, value);
                break;
            case DX_PARAM_FX_DEPTH:
                dx_set_fx_depth(midi_channel, value);
                break;
            case DX_PARAM_POLY:
                dx_set_poly(midi_channel, value);
                break;
            case DX_PARAM_FX_SWITCH:
                dx_set_fx_switch(midi_channel, value);
                break;
            case DX_PARAM_FX_WET:
                dx_set_fx_wet(midi_channel, value);
                break;
            case DX_PARAM_PORTA_TIME:
                dx_env_porta_time(midi_channel, value);
                break;
            case DX_PARAM_PORTA_GLISSANDO:
                dx_env_porta_glissando(midi_channel, value == 1);
                break;
            case DX_PARAM_MW_RANGE:
                dx_env_mw_range(midi_channel, value);
                break;
            case DX_PARAM_MW_PITCH:
                dx_env_mw_pitch(midi_channel, value == 1);
                break;
            case DX_PARAM_MW_AMPLI:
                dx_env_mw_ampli(midi_channel, value == 1);
                break;
            case DX_PARAM_MW_EGBIAS:
                dx_env_mw_egbias(midi_channel, value == 1);
                break;
            case DX_PARAM_MW:
                dx_set_mw(midi_channel, value);
                break;
            case DX_PARAM_AT:
                dx_set_at(midi_channel, value);
                break;
            case DX_PARAM_AT_RANGE:
                dx_env_at_range(midi_channel, value);
                break;
            case DX_PARAM_AT_PITCH:
                dx_env_at_pitch(midi_channel, value == 1);
                break;
            case DX_PARAM_AT_AMPLI:
                dx_env_at_ampli(midi_channel, value == 1);
                break;
            case DX_PARAM_AT_EGBIAS:
                dx_env_at_egbias(midi_channel, value == 1);
                break;
            case DX_PARAM_PB_RANGE:
                dx_env_pb_range(midi_channel, value);
                break;
            case DX_PARAM_PB_STEP:
                dx_env_pb_step(midi_channel, value);
                break;
            case DX_PARAM_PB_VALUE:
                dx_set_pb(midi_channel, value);
                break;
            case DX_PARAM_ARPEGGIO_BPM:
                dx_set_arpeggio_bpm(midi_channel, value);
                break;
            case DX_PARAM_ARPEGGIO_PHASE:
                dx_set_arpeggio_phase(midi_channel, value);
                break;
            case DX_PARAM_ARPEGGIO_TYPE:
                dx_set_arpeggio_type(midi_channel, value);
                break;
            case DX_PARAM_ARPEGGIO_OCTTYPE:
                dx_set_arpeggio_octtype(midi_channel, value);
                break;
            case DX_PARAM_ARPEGGIO_OCTAVE:
                dx_set_arpeggio_octave(midi_channel, value);
                break;
            case DX_PARAM_ARPEGGIO_ACTIVE:
                dx_set_arpeggio_active(midi_channel, value);
                break;
            case DX_PARAM_ARPEGGIO_RATIO:
                dx_set_arpeggio_ratio(midi_channel, value);
                break;
            // The three note-length settings take no channel, so midi_channel is ignored for these
            // ids.
            case DX_PARAM_ARPEGGIO_DURATION:
                set_arp_duration(value);
                break;
            case DX_PARAM_ARPEGGIO_DOTS:
                set_arp_dots(value);
                break;
            case DX_PARAM_ARPEGGIO_TUPLETS:
                set_arp_tuplets(value);
                break;
            case DX_PARAM_MIX_BAL_1:
            case DX_PARAM_MIX_BAL_2:
                dx_set_mix_bal(midi_channel, value);
                break;
            case DX_PARAM_MIX_PHASE_1:
            case DX_PARAM_MIX_PHASE_2:
                dx_set_mix_phase(midi_channel, value);
                break;
            case DX_PARAM_MIX_TRANS_1:
            case DX_PARAM_MIX_TRANS_2:
                dx_set_mix_trans(midi_channel, value);
                break;
            case DX_PARAM_LOOP_STEP:
                dx_set_loop_step(midi_channel, value);
                break;
        }
    }

    /**
     * Read side of dx_set_param, but narrower: only patch indices and the poly setting can be
     * read. Every other id, volume and the effect settings included, yields -1.
     */
    static int dx_get_param(int midi_channel, int param) {
        if (param < DX_MAX_PARAM_PATCH) {
            return dx_patch_get_idx(midi_channel, param);
        }
        if (param == DX_PARAM_POLY) {
            return dx_get_poly(midi_channel);
        }
        return -1;
    }

    /**
     * Operator.getActiveOp treats the result as a mask in which operator n is bit n + 1, so that
     * check never looks at bit 0.
     */
    public static native int dx_ops_enabled(int midi_channel);
    public static native void dx_op_enable(int midi_channel, int operator, boolean enable);
    public static native int dx_set_patch(int midi_channel, int slot);
    public static native void dx_set_byte_patch(int midi_channel, byte[] data);
    public static native byte[] dx_get_byte_patch(int midi_channel);
    public static native boolean dx_is_carrier(int op_index);
    public static native int dx_loop_record(boolean start);
    public static native int dx_loop_save(int fd, short scale);
    public static native int dx_loop_check(int value);
    public static native int dx_loop_back();
    public static native int dx_loop_skip();
    public static native void dx_loop_null(int midi_channel);
    public static native void dx_loop_abort();
    public static native short dx_loop_keyflags();
    public static native void dx_set_arpeggio_sync(int midi_channel, boolean value);
    public static native void file_close(int fd);
    public static native int dx_record_start(int fd);
    public static native boolean dx_is_recording();
    public static native boolean dx_is_rendering();
    public static native int dx_record_render();
    public static native int dx_record_start_rendering(int record_fd, int wave_fd);
    public static native void record_render_abort(boolean break_mid);
    public static native int record_render_percent();
    public static native void dx_record_stop();
    public static native boolean is_record_render_complete();
    public static native String get_render_last_error();
    public static native int get_render_nb_errors();
    public static native void block_engine(boolean block);
    public static native int dx_transmit_raw_midi(int port, byte[] data, int offset, int count);
    public static native int dx_set_arpeggio_hold(int midi_channel, boolean value);
    public static native void dx_all_key_off(int midi_channel);
    public static native void dx_single(boolean on);
    public static native void dx_sync();
    public static native void set_cc_volume(int value);
    public static native void set_cc_balance(int value);
    public static native void set_cc_wheel(int value);
    public static native void set_cc_arpbpm(int value);
    public static native void set_cc_portatime(int value);
    public static native void set_cc_attacks(int value);
    public static native void set_cc_filter(int value);
    public static native void set_cc_releases(int value);
    /**
     * Two parallel sets of start, stop and running calls follow, one for AAudio and one for OpenSL
     * ES, the two Android native audio APIs.
     */
    public static native boolean aaudio_check();
    public static native void dx_aaudio_stop();
    public static native boolean dx_aaudio_running();
    public static native int dx_aaudio_start();
    public static native boolean dx_opensles_running();
    public static native int dx_opensles_start();
    public static native void dx_opensles_stop();
}
