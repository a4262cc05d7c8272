/*
 * Chooses which of six panels (two keyboards, two play panels, two editors) are visible, and
 * builds and updates the options menu. adjust hides every panel and shows the saved selection from
 * the "views" preference bitmask if it is valid, otherwise the first panels in a fixed default
 * order. It then writes back what actually became visible and sets the root's weight sum to that
 * count. make_menu adds the items, opt_menu toggles their visibility from engine and MIDI state,
 * and menu_option_select forwards choices to the activity's handlers.
 */
package com.zennonor.fm;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zennonor.fm.core.DxLayoutRoot;
import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.Native;
import com.zennonor.fm.systemresources.midi.MidiService;

public class LayoutManager {
    /**
     * Bit positions in the "views" preference bitmask; bit i set means panel i is shown.
     */
    public static final int VIEW_PLAY1 = 0;
    public static final int VIEW_EDITGLOB = 1;
    public static final int VIEW_EDITOPER = 2;
    public static final int VIEW_KBD1 = 3;
    public static final int VIEW_PLAY2 = 4;
    public static final int VIEW_KBD2 = 5;

    /**
     * Menu item ids; help and setup have no case in menu_option_select and rely on the intents
     * attached in make_menu.
     */
    private static final int MENU_HELP = 1;
    private static final int MENU_SETUP = 2;
    public static final int MENU_LAYOUT = 3;
    private static final int MENU_RECORD_START = 4;
    private static final int MENU_RECORD_STOP = 5;
    private static final int MENU_PANIC = 6;
    private static final int MENU_BTLE_SCAN = 7;
    private static final int MENU_DEMO = 8;
    private final ZennonorFMActivity activity;
    private final DxLayoutRoot root;

    public LayoutManager(ZennonorFMActivity activity, DxLayoutRoot root) {
        this.activity = activity;
        this.root = root;
    }

    /**
     * Uses the passed activity rather than the field; max_views is the most panels a saved
     * selection may have before the default layout is used.
     */
    public void adjust(ZennonorFMActivity activity, int max_views) {
        int views = 0;
        boolean fl_expert = MyPreferences.getBoolean("expert_mode", false);
        // Visibility
        activity.play_1.setVisibility(View.GONE);
        if (activity.editglob_1 != null) {
            activity.editglob_1.setVisibility(View.GONE);
        }
        if (activity.editoper_1 != null) {
            activity.editoper_1.setVisibility(View.GONE);
        }
        activity.dxkbd1.setVisibility(View.GONE);
        if (activity.play_2 != null) {
            activity.play_2.setVisibility(View.GONE);
        }
        if (activity.dxkbd2 != null) {
            activity.dxkbd2.setVisibility(View.GONE);
        }
        int views_def = 0;
        int vbits = MyPreferences.getInt("views", views_def);
        // Any editor bit without expert mode, or a second-side bit whose panel does not exist,
        // makes the whole saved selection invalid (views reset to 0) rather than dropping just
        // that bit.
        for (int i = 0; i < 6; i++) {
            if (((1 << i) & vbits) != 0) {
                if (i == VIEW_EDITGLOB || i == VIEW_EDITOPER) { // editor views need expert mode
                    if (!fl_expert) {
                        views = 0;
                        break;
                    }
                }
                if (i == VIEW_PLAY2 && activity.play_2 == null) {
                    views = 0;
                    break;
                }
                if (i == VIEW_KBD2 && activity.dxkbd2 == null) {
                    views = 0;
                    break;
                }
                views++;
            }
        }
        // Also taken when nothing was saved, since the default bitmask is 0.
        if (views == 0 || views > max_views) {
            // Saved selection unusable: show the first views in default order
            View[] collection = new View[6];
            collection[0] = activity.dxkbd1;
            int order = 1;
            if (activity.dxkbd2 != null) {
                collection[order] = activity.dxkbd2;
                order++;
            }
            collection[order] = activity.play_1;
            order++;
            if (activity.play_2 != null) {
                collection[order] = activity.play_2;
                order++;
            }
            if (activity.editglob_1 != null) {
                collection[order] = activity.editglob_1;
                order++;
            }
            if (activity.editoper_1 != null) {
                collection[order] = activity.editoper_1;
                order++;
            }
            for (int i = 0; i < max_views; i++) {
                if (i < order) {
                    collection[i].setVisibility(View.VISIBLE);
                }
            }
        } else {
            if ((vbits & (1 << VIEW_KBD1)) != 0) {
                activity.dxkbd1.setVisibility(View.VISIBLE);
            }
            if (activity.editglob_1 != null) {
                if ((vbits & (1 << VIEW_EDITGLOB)) != 0) {
                    activity.editglob_1.setVisibility(View.VISIBLE);
                }
            }
            if (activity.editoper_1 != null) {
                if ((vbits & (1 << VIEW_EDITOPER)) != 0) {
                    activity.editoper_1.setVisibility(View.VISIBLE);
                }
            }
            if ((vbits & (1 << VIEW_PLAY1)) != 0) {
                activity.play_1.setVisibility(View.VISIBLE);
            }
            if (activity.play_2 != null) {
                if ((vbits & (1 << VIEW_PLAY2)) != 0) {
                    activity.play_2.setVisibility(View.VISIBLE);
                }
            }
            if (activity.dxkbd2 != null) {
                if ((vbits & (1 << VIEW_KBD2)) != 0) {
                    activity.dxkbd2.setVisibility(View.VISIBLE);
                }
            }
        }
        // Recounts from actual visibility, so the stored bitmask and weight sum match the screen
        // after either branch.
        views = 0;
        vbits = 0;
        if (activity.play_1.getVisibility() == View.VISIBLE) {
            views++;
            vbits |= 1 << VIEW_PLAY1;
        }
        if (activity.editglob_1 != null) {
            if (activity.editglob_1.getVisibility() == View.VISIBLE) {
                views++;
                vbits |= 1 << VIEW_EDITGLOB;
            }
        }
        if (activity.editoper_1 != null) {
            if (activity.editoper_1.getVisibility() == View.VISIBLE) {
                views++;
                vbits |= 1 << VIEW_EDITOPER;
            }
        }
        if (activity.dxkbd1.getVisibility() == View.VISIBLE) {
            views++;
            vbits |= 1 << VIEW_KBD1;
        }
        if (activity.play_2 != null) {
            if (activity.play_2.getVisibility() == View.VISIBLE) {
                views++;
                vbits |= 1 << VIEW_PLAY2;
            }
        }
        if (activity.dxkbd2 != null) {
            if (activity.dxkbd2.getVisibility() == View.VISIBLE) {
                views++;
                vbits |= 1 << VIEW_KBD2;
            }
        }
        MyPreferences.putInt("views", vbits);
        // The weight sum equals the number of visible panels.
        root.setWeightSum(views);
    }

    /**
     * Both record hooks only invalidate the menu, so opt_menu runs again and flips the start/stop
     * items; any exception from that call is swallowed.
     */
    public void menu_record_stop() {
        try {
            activity.invalidateOptionsMenu();
        } catch (Exception ignored) {
        }
    }

    public void menu_record_start() {
        try {
            activity.invalidateOptionsMenu();
        } catch (Exception ignored) {
        }
    }

    /**
     * Help and setup carry intents. Because menu_option_select returns false for them, the
     * attached intent is left to open the help or setup activity.
     */
    public void make_menu(Menu menu) {
        MenuItem mi;
        mi = menu.add(Menu.NONE, MENU_HELP, 0, activity.getString(R.string.main_menu_help));
        mi.setIntent(new Intent(activity, ZennonorFMActivityHelp.class));
        menu.add(Menu.NONE, MENU_RECORD_START, 0, activity.getString(R.string.menu_record_start));
        menu.add(Menu.NONE, MENU_RECORD_STOP, 0, activity.getString(R.string.menu_record_stop));
        menu.add(Menu.NONE, MENU_PANIC, 0, activity.getString(R.string.menu_panic));
        mi = menu.add(Menu.NONE, MENU_SETUP, 0, activity.getString(R.string.main_menu_setup));
        mi.setIntent(new Intent(activity, ZennonorFMActivitySetup.class));
        menu.add(Menu.NONE, MENU_LAYOUT, 0, activity.getString(R.string.main_menu_layout));
        menu.add(Menu.NONE, MENU_BTLE_SCAN, 0, activity.getString(R.string.menu_scan));
        menu.add(Menu.NONE, MENU_DEMO, 0, activity.getString(R.string.menu_demo));
    }

    /**
     * Start and stop are shown exclusively from the engine's recording flag, and scan appears only
     * when the MIDI service reports BTLE. Each item is null-checked because findItem returns null
     * for an id the menu lacks.
     */
    public void opt_menu(Menu menu) {
        MenuItem mi;
        mi = menu.findItem(MENU_RECORD_START);
        if (mi != null) {
            mi.setVisible(!Native.dx_is_recording());
        }
        mi = menu.findItem(MENU_RECORD_STOP);
        if (mi != null) {
            mi.setVisible(Native.dx_is_recording());
        }
        mi = menu.findItem(MENU_BTLE_SCAN);
        if (mi != null) {
            mi.setVisible(MidiService.get().isBTLE());
        }
    }

    public boolean menu_option_select(Activity activity, MenuItem mi) {
        switch (mi.getItemId()) {
            case MENU_RECORD_START:
            case MENU_RECORD_STOP:
                // Start and stop share one handler, which receives true in both cases.
                this.activity._verify_storage_and_go_to_record(true);
                return true;
            case MENU_LAYOUT:
                this.activity._choose_views();
                return true;
            case MENU_PANIC:
                this.activity._panic_button();
                return true;
            case MENU_BTLE_SCAN:
                // The scan uses the activity passed in, not the field.
                MidiService.get().scan(activity, null);
                return true;
            case MENU_DEMO:
                this.activity._demo_button();
                return true;
        }
        return false;
    }
}
