/*
 * Polls the native synth engine for two keyboard sides and mirrors its state onto the activity's
 * widgets, on the thread whose looper created the handler. Each message's what field names the
 * side; handleMessage advances a peak-reset tick for side 0 and then calls refresh. refresh first
 * drains that side's event queue into keys, knobs and patch displays. Then, unless the engine is
 * rendering, it pushes changed VU levels, channel map and attenuator values. The prev_ fields
 * cache the last pushed values per side, so widgets are redrawn only on change, and events are
 * drained but dropped until setActivity is called.
 */
package com.zennonor.fm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zennonor.fm.core.Native;
import com.zennonor.fm.core.ScreenSaverMan;
import com.zennonor.fm.core.Toaster;

public class HandlerForAudioThread extends Handler {
    /**
     * Event type codes, read from bits 16 and up of each native event word; codes with no case in
     * refresh, such as hold on/off, are drained and ignored.
     */
    public static final int EVENT_KEY_ON = 1;
    public static final int EVENT_KEY_OFF = 2;
    public static final int EVENT_KEY_EOK = 3;
    public static final int EVENT_PITCH_BEND = 4;
    public static final int EVENT_PITCH_MOD = 5;
    public static final int EVENT_HOLD_ON = 6;
    public static final int EVENT_HOLD_OFF = 7;
    public static final int EVENT_PROGRAM_CHANGE = 8;
    public static final int EVENT_BANK = 9;
    public static final int EVENT_PAN = 10;
    public static final int EVENT_VOLUME = 11;
    public static final int EVENT_PORTATIME = 12;
    public static final int EVENT_FILTER = 13;
    public static final int EVENT_ATTACK = 14;
    public static final int EVENT_RELEASE = 15;
    public static final int EVENT_ARPSPEED = 16;
    public static final int EVENT_EDITED = 17;
    public static final int EVENT_SYSEX_CHANGED = 18;
    public static final int EVENT_PATCH_CHANGED = 19;
    public static final int EVENT_KEY_BASE_LOOP_ON = 20;
    public static final int EVENT_KEY_BASE_LOOP_OFF = 21;
    public static final int EVENT_SCALE = 22;
    public static final int EVENT_KEY_LOOP_ON = 23;
    public static final int EVENT_KEY_LOOP_OFF = 24;
    public static final int EVENT_REC_RT_STEP = 25;
    public static final int EVENT_REC_RT_BEAT = 26;
    public static final int EVENT_REC_RT_NUM = 27;
    public static final int EVENT_REC_RT_DENOM = 28;
    public static final int EVENT_REC_RT_BEATONLY = 29;
    public static final int EVENT_LOOP_REC_END = 30;
    public static final int EVENT_FREE_ALL = 31;
    public static final int EVENT_LOOP_MAX = 32;
    public static final int EVENT_DEMO_STARTED = 33;
    public static final int EVENT_DEMO_ENDED = 34;
    /**
     * Last values pushed per side (suffix 1 is side 0, suffix 2 the other side). The initial -1
     * makes the first poll update the widgets unless the engine itself returns -1; the rendering
     * branch sets the levels and chanmap caches to 0 after zeroing those widgets.
     */
    private int prev_levels1 = -1;
    private int prev_levels2 = -1;
    private int prev_chanmap1 = -1;
    private int prev_chanmap2 = -1;
    private int prev_volumes1 = -1;
    private int prev_volumes2 = -1;
    /**
     * Counts side-0 messages; it wraps to 0 after the tenth, and refresh clears a VU peak whenever
     * it reads 0.
     */
    private int tick = 0;
    private ZennonorFMActivity act = null;
    /**
     * True while the previous refresh saw the engine rendering, so the widget reset runs once per
     * rendering stretch rather than on every poll.
     */
    private boolean fl_rendering = false;

    /**
     * Binds to the calling thread's looper, so handleMessage, and with it every widget call, runs
     * on the thread that constructed this handler.
     */
    public HandlerForAudioThread() {
        super(Looper.myLooper());
    }

    @Override
    public void handleMessage(Message msg)
    {
        // The sender puts the side in what: 0 is the first keyboard, any other value is the
        // second.
        int side = msg.what;
        // Tick
        if (side == 0) {
            // Only side-0 messages advance the tick, so vu1's peak is cleared once per ten side-0
            // polls; a side-1 message clears vu2's peak only when it arrives while tick is 0,
            // which depends on how the two sides' messages interleave.
            tick++;
        }
        if (tick >= 10) {
            tick = 0;
        }
        refresh(side);
    }

    /**
     * Until this is given a non-null activity, refresh still empties the native queue but drops
     * every event and skips the meters.
     */
    void setActivity(ZennonorFMActivity act_) {
        act = act_;
    }

    private void refresh(int side) {
        // Event
        int event;
        // Reads until the engine returns 0, so a burst of events is handled within one message
        // instead of waiting for later polls.
        while (true) {
            event = Native.dx_get_events(side);
            if (event == 0) {
                break;
            }
            // continue rather than break, so the queue is still emptied when there is no activity.
            if (act == null) {
                continue;
            }
            int type;
            int par;
            int note;
            int velo;
            // Event word layout: type in bits 16 and up, a 16-bit parameter below it, split into
            // note (high byte) and velocity (low byte). Example: 0x00013C64 gives type 1 (key on),
            // par 0x3C64, note 60, velocity 100.
            type = (event >> 16);
            par = event & 0xffff;
            note = (par >> 8) & 0xff;
            velo = par & 0xff;
            switch (type) {
                // Key-on and loop-on events pass velocity to the keyboard; the off-style events
                // below pass only the note.
                case EVENT_KEY_ON:
                case EVENT_KEY_LOOP_ON:
                    if (side == 0) {
                        if (act.keyboard1 != null) {
                            act.keyboard1.draw_key(type, (byte) note, (byte) velo);
                        }
                    } else {
                        if (act.keyboard2 != null) {
                            act.keyboard2.draw_key(type, (byte) note, (byte) velo);
                        }
                    }
                    break;
                case EVENT_KEY_OFF:
                case EVENT_KEY_EOK:
                case EVENT_KEY_BASE_LOOP_ON:
                case EVENT_KEY_BASE_LOOP_OFF:
                case EVENT_KEY_LOOP_OFF:
                    if (side == 0) {
                        if (act.keyboard1 != null) {
                            act.keyboard1.draw_key(type, (byte) note);
                        }
                    } else {
                        if (act.keyboard2 != null) {
                            act.keyboard2.draw_key(type, (byte) note);
                        }
                    }
                    break;
                // Casting par to short reinterprets its 16 bits as signed, so 0x8000 arrives as
                // -32768.
                case EVENT_PITCH_BEND:
                    if (side == 0) {
                        if (act.dxkbd1 != null) {
                            act.dxkbd1.set_pb2((short) par);
                        }
                    } else {
                        if (act.dxkbd2 != null) {
                            act.dxkbd2.set_pb2((short) par);
                        }
                    }
                    break;
                case EVENT_PITCH_MOD:
                    if (side == 0) {
                        if (act.dxkbd1 != null) {
                            act.dxkbd1.set_mw2((byte) par);
                        }
                    } else {
                        if (act.dxkbd2 != null) {
                            act.dxkbd2.set_mw2((byte) par);
                        }
                    }
                    break;
                // Program and bank changes go to the patch selector of the matching side: sysex
                // for side 0, sysex2 for the other.
                case EVENT_PROGRAM_CHANGE:
                    if (side == 0) {
                        if (act.sysex != null) {
                            act.sysex.setPatch(par);
                        }
                    } else {
                        if (act.sysex2 != null) {
                            act.sysex2.setPatch(par);
                        }
                    }
                    break;
                case EVENT_BANK:
                    if (side == 0) {
                        if (act.sysex != null) {
                            act.sysex.setBank((byte) par);
                        }
                    } else {
                        if (act.sysex2 != null) {
                            act.sysex2.setBank((byte) par);
                        }
                    }
                    break;
                // Pan arrives as 0..127 with 64 as centre; subtracting 64 makes it signed, e.g. 64
                // gives 0, 0 gives -64, 127 gives 63.
                case EVENT_PAN:
                    if (side == 0) {
                        if (act.mix_bal_up1 != null) {
                            act.mix_bal_up1.setVal2((byte) (par - 64));
                        }
                    } else {
                        if (act.mix_bal_up2 != null) {
                            act.mix_bal_up2.setVal2((byte) (par - 64));
                        }
                    }
                    break;
                case EVENT_VOLUME:
                    if (side == 0) {
                        if (act.vol1 != null) {
                            act.vol1.setVal2((byte) par);
                        }
                    } else {
                        if (act.vol2 != null) {
                            act.vol2.setVal2((byte) par);
                        }
                    }
                    break;
                case EVENT_PORTATIME:
                    if (side == 0) {
                        if (act.portatime1 != null) {
                            act.portatime1.setVal2((byte) par);
                        }
                    } else {
                        if (act.portatime2 != null) {
                            act.portatime2.setVal2((byte) par);
                        }
                    }
                    break;
                case EVENT_FILTER:
                    if (side == 0) {
                        if (act.tamper_filter_1 != null) {
                            act.tamper_filter_1.setVal2((byte) par);
                        }
                    } else {
                        if (act.tamper_filter_2 != null) {
                            act.tamper_filter_2.setVal2((byte) par);
                        }
                    }
                    break;
                case EVENT_ATTACK:
                    if (side == 0) {
                        if (act.tamper_attacks_1 != null) {
                            act.tamper_attacks_1.setVal2((byte) par);
                        }
                    } else {
                        if (act.tamper_attacks_2 != null) {
                            act.tamper_attacks_2.setVal2((byte) par);
                        }
                    }
                    break;
                case EVENT_RELEASE:
                    if (side == 0) {
                        if (act.tamper_releases_1 != null) {
                            act.tamper_releases_1.setVal2((byte) par);
                        }
                    } else {
                        if (act.tamper_releases_2 != null) {
                            act.tamper_releases_2.setVal2((byte) par);
                        }
                    }
                    break;
                // Arp speed passes the full 16-bit par, unlike the byte-cast controls above.
                case EVENT_ARPSPEED:
                    if (side == 0) {
                        if (act.arpspeed1 != null) {
                            act.arpspeed1.setVal2(par);
                        }
                    } else {
                        if (act.arpspeed2 != null) {
                            act.arpspeed2.setVal2(par);
                        }
                    }
                    break;
                case EVENT_EDITED:
                    // The edited flag and the beat, numerator, denominator and loop-end events
                    // concern only side 0; continue moves straight to the next event for any other
                    // side.
                    if (side != 0) {
                        continue;
                    }
                    if (act.sysex != null) {
                        act.sysex.setDot(par != 0);
                    }
                    break;
                case EVENT_SYSEX_CHANGED:
                    if (side == 0) {
                        if (act.sysex != null) {
                            // Reloads the patch view after the engine changed its sysex data.
                            act.sysex.patch.refreshPatch();
                        }
                    } else {
                        if (act.sysex2 != null) {
                            act.sysex2.patch.refreshPatch();
                        }
                    }
                    break;
                case EVENT_SCALE:
                    // Scale comes from the low 12 bits of the whole event word, not from par, so
                    // bits 12 to 15 of the parameter are dropped.
                    short scale = (short) (event & 0xfff);
                    if (side == 0) {
                        if (act.keyboard1 != null) {
                            act.keyboard1.setScale(scale);
                        }
                    } else {
                        if (act.keyboard2 != null) {
                            act.keyboard2.setScale(scale);
                        }
                    }
                    break;
                case EVENT_REC_RT_BEAT:
                case EVENT_REC_RT_BEATONLY:
                    if (side != 0) {
                        continue;
                    }
                    if (act.loop_beats1 != null) {
                        // A beat-only event zeroes numerator and denominator before the beat is
                        // set.
                        if (type == EVENT_REC_RT_BEATONLY) {
                            act.loop_beats1.setDenom(0);
                            act.loop_beats1.setNum(0);
                        }
                        act.loop_beats1.setBeat(par);
                    }
                    break;
                case EVENT_REC_RT_STEP:
                    // Step and loop-max values update both the step and beats widgets of side 0;
                    // events for the other side fall through to break and are dropped.
                    if (side == 0) {
                        if (act.loop_step1 != null) {
                            act.loop_step1.setVal2(par);
                        }
                        if (act.loop_beats1 != null) {
                            act.loop_beats1.setVal2(par);
                        }
                    }
                    break;
                case EVENT_REC_RT_NUM:
                    if (side != 0) {
                        continue;
                    }
                    if (act.loop_beats1 != null) {
                        act.loop_beats1.setNum(par);
                    }
                    break;
                case EVENT_REC_RT_DENOM:
                    if (side != 0) {
                        continue;
                    }
                    if (act.loop_beats1 != null) {
                        act.loop_beats1.setDenom(par);
                    }
                    break;
                case EVENT_LOOP_REC_END:
                    if (side != 0) {
                        continue;
                    }
                    if (act.loop_record1 != null) {
                        // When the engine ends loop recording, the record control is set to 0
                        // through its notifying setter.
                        act.loop_record1.setValNotify(0);
                    }
                    break;
                case EVENT_FREE_ALL:
                    if (side == 0) {
                        if (act.keyboard1 != null) {
                            act.keyboard1.setAllFree();
                        }
                    } else {
                        if (act.keyboard2 != null) {
                            act.keyboard2.setAllFree();
                        }
                    }
                    break;
                case EVENT_LOOP_MAX:
                    if (side == 0) {
                        if (act.loop_step1 != null) {
                            act.loop_step1.setMax(par);
                        }
                        if (act.loop_beats1 != null) {
                            act.loop_beats1.setMax(par);
                        }
                    }
                    break;
                case EVENT_DEMO_STARTED:
                    // Demo events act on the activity whatever the side; demo start tags side 0's
                    // sysex view.
                    act.fl_demo = true;
                    if (act.sysex != null) {
                        act.sysex.sysex.setTag();
                    }
                    break;
                case EVENT_DEMO_ENDED:
                    // When the demo ends, the flag is cleared, a short toast and a screen-saver
                    // stop follow, and side 0 returns to bank 0, patch 0.
                    act.fl_demo = false;
                    Toaster.short_toast(act, act.getString(R.string.sound_demo_ended));
                    ScreenSaverMan.stop(1, act);
                    if (act.sysex != null) {
                        act.sysex.setBank((byte) 0);
                        act.sysex.setPatch(0);
                    }
                    break;
                default:
                    break;
            }
        }
        // Without an activity there are no meters to draw.
        if (act == null) {
            return;
        }
        // While the engine renders, meter polling is skipped. On the first poll of a rendering
        // stretch, meters and polyphony displays are zeroed, peaks reset and all keys released,
        // and the levels and chanmap caches are set to 0, so after rendering only values that
        // differ from that zeroed state are redrawn. The volume caches keep their values.
        if (Native.dx_is_rendering()) {
            if (!fl_rendering) {
                if (act.vu1 != null) {
                    act.vu1.setVal((byte) 0, (byte) 0);
                }
                prev_levels1 = 0;
                if (act.vu2 != null) {
                    act.vu2.setVal((byte) 0, (byte) 0);
                }
                prev_levels2 = 0;
                if (act.poly1 != null) {
                    act.poly1.setVal(0);
                }
                prev_chanmap1 = 0;
                if (act.poly2 != null) {
                    act.poly2.setVal(0);
                }
                prev_chanmap2 = 0;
                if (act.vu1 != null) {
                    act.vu1.resetPeak();
                }
                if (act.vu2 != null) {
                    act.vu2.resetPeak();
                }
                if (act.keyboard1 != null) {
                    act.keyboard1.setAllFree();
                }
                if (act.keyboard2 != null) {
                    act.keyboard2.setAllFree();
                }
            }
            fl_rendering = true;
            return;
        }
        fl_rendering = false;
        // Levels
        int levels = Native.dx_get_levels(side);
        // Pushed only when the packed word changed, so an idle meter is not redrawn on every poll.
        if (side == 0) {
            if (levels != prev_levels1) {
                byte val1 = (byte) ((levels >> 5) & 0x1f);
                byte val2 = (byte) (levels & 0x1f);
                if (act.vu1 != null) {
                    act.vu1.setVal(val1, val2);
                }
                prev_levels1 = levels;
            }
        } else {
            if (levels != prev_levels2) {
                byte val1 = (byte) ((levels >> 5) & 0x1f);
                byte val2 = (byte) (levels & 0x1f);
                if (act.vu2 != null) {
                    act.vu2.setVal(val1, val2);
                }
                prev_levels2 = levels;
            }
        }
        // Chanmap
        int chanmap = Native.dx_get_chanmap(side);
        // The channel map goes to the polyphony display, again only on change.
        if (side == 0) { // Chanmap
            if (prev_chanmap1 != chanmap) {
                if (act.poly1 != null) {
                    act.poly1.setVal(chanmap);
                }
                prev_chanmap1 = chanmap;
            }
        } else {
            if (prev_chanmap2 != chanmap) {
                if (act.poly2 != null) {
                    act.poly2.setVal(chanmap);
                }
                prev_chanmap2 = chanmap;
            }
        }
        // Attenuators
        int volumes = Native.dx_get_attns(side);
        // The attenuator word goes through the volume control's setVal, a different path from the
        // setVal2 used by volume events.
        if (side == 0) { // Volumes
            if (prev_volumes1 != volumes) {
                if (act.vol1 != null) {
                    act.vol1.setVal(volumes);
                }
                prev_volumes1 = volumes;
            }
        } else {
            if (prev_volumes2 != volumes) {
                if (act.vol2 != null) {
                    act.vol2.setVal(volumes);
                }
                prev_volumes2 = volumes;
            }
        }
        // Reset Peak
        if (tick == 0) {
            // tick reads 0 before the first side-0 message and after every tenth one; at those
            // points the current side's peak hold is cleared.
            if (side == 0) {
                if (act.vu1 != null) {
                    act.vu1.resetPeak();
                }
            } else {
                if (act.vu2 != null) {
                    act.vu2.resetPeak();
                }
            }
        }
    }
}
