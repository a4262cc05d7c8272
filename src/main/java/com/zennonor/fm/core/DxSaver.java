/*
 * Builds a scrollable save panel out of labelled strips: a mode toggle, a chooser for an existing
 * sysex or a name field for a new one, a patch-name field and a chooser for the slot to replace.
 * Clicking the mode text switches between create mode, which shows only the new-sysex field, and
 * select mode, which shows the sysex chooser and the slot list. Which strip is visible is itself
 * the mode, and isNewPatch reads it back. Changing the selected sysex reloads the slot list. Each
 * attach re-reads the sysex list and enters select mode, unless storage holds no sysex.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennonor.fm.R;

import java.util.Vector;

public class DxSaver extends ScrollView implements OnChangePatch, AdapterView.OnItemSelectedListener, View.OnClickListener {
    private       DxSpinnerSysex sysex_select;
    private       DxEditText sysex_create;
    /**
     * Text of the mode toggle in select mode; _hide_create writes it back and _hide_select
     * replaces it with CREATE.
     */
    private final String select = "SELECT";

    /**
     * Strips returned by _make_strip; a mode switch only flips their visibility, so they must
     * exist before _hide_select or _hide_create runs.
     */
    private       LinearLayout l_sysex_select;
    private       LinearLayout l_sysex_create;
    private       LinearLayout l_patch_replace;
    private       DxTextView choice;

    /**
     * Patch record whose external position and slot pick the initial sysex and slot on every
     * attach.
     */
    private final DxSysexPatch syx;

    public DxSaver(Context context, DxSysexPatch syx) {
        super(context);

        this.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        this.syx = syx;

        _init(context);
    }

    private void _init(Context context) {
        LinearLayout l1 = new LinearLayout( context );
            l1.setOrientation(LinearLayout.VERTICAL);
            l1.setLayoutParams( new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ));
            l1.setWeightSum(4f);

            this.addView(l1);

        choice = new DxTextView(context);
            choice.setMaxChar(6);
            choice.setText(select);
            choice.setOnClickListener(this);

            // Only this strip passes top_line, so it alone gets the extra 1-pixel view above its
            // row.
            _make_strip( context, l1, choice, this.getResources().getString(R.string.t_mode), true );

        sysex_select = new DxSpinnerSysex(context);
            sysex_select.setSysexType(2);
            // The listener is set here, but patch_replace is created only further down, which is
            // why the selection callbacks test both fields for null.
            sysex_select.setOnItemSelectedListener(this);
            l_sysex_select = _make_strip( context, l1, sysex_select, "Select sysex:" , false);

        sysex_create = new DxEditText(context);
            l_sysex_create = _make_strip( context, l1, sysex_create, "Create sysex" , false);

        patch = new DxEditText(context);
            // Prefills the name field with the native name of voice 0.
            patch.setText(Native.dx_get_voice_name(0));
            _make_strip( context, l1, patch, "Edit patch" , false);

        patch_replace = new DxSpinnerPatch(context, true);
            l_patch_replace = _make_strip( context, l1, patch_replace, "Replace patch" , false);

        // The panel starts in create mode; onAttachedToWindow moves it to select mode once a sysex
        // exists.
        _hide_select();
    }

    /**
     * Builds one strip and appends it to parent: an optional 1-pixel line, then a horizontal row
     * with the selector on the left and the right-aligned label filling the rest, then a 1-pixel
     * line. The strip is returned so the caller can show or hide it as a whole.
     */
    private LinearLayout _make_strip(Context context, LinearLayout parent, View selector, String name, boolean top_line) {

        LinearLayout l_strip = new LinearLayout(context);
            l_strip.setOrientation(LinearLayout.VERTICAL);
            l_strip.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1) );
            l_strip.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());

            if( top_line ) {
                View line = new View( context );
                line.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1 ));
                line.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());

                l_strip.addView(line);
            }

            LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // topMargin is in raw pixels, unlike the dp-converted paddings below.
                flp.topMargin = 20;
                    ll.setLayoutParams( flp );
                ll.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
                ll.setPadding(MyPreferences.dpsToPix(10), 0, MyPreferences.dpsToPix(10), 0);

                l_strip.addView(ll);

            flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT );
                flp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
                selector.setLayoutParams( flp );
                selector.setPadding(0, MyPreferences.dpsToPix(15), 0, MyPreferences.dpsToPix(15));
                selector.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());

            ll.addView( selector );

            TextView tx = new TextView( context );
                tx.setText( name );
                tx.setTextColor(PaintBox.themeWidgetLayout.getText().getColor());
                flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
                flp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                tx.setLayoutParams( flp );

                tx.setGravity( Gravity.RIGHT|Gravity.CENTER_VERTICAL );
                tx.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());

            ll.addView( tx );

            View line = new View( context );
                line.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1 ));
                line.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());

            l_strip.addView(line);

        parent.addView( l_strip );

        return l_strip;
    }

    @Override
    public void promptSave() {}
    @Override
    public void setNewPatch(View v) {
        if( v == sysex_select ) {
            patch_replace.refreshSysex( (String) sysex_select.getSelectedItem() );
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Both selection callbacks reload the slot list from whatever entry the chooser now holds.
        if( patch_replace != null && sysex_select != null )
            patch_replace.refreshSysex( (String) sysex_select.getSelectedItem() );
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if( patch_replace != null && sysex_select != null )
            patch_replace.refreshSysex( (String) sysex_select.getSelectedItem() );
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-reads the sysex names and selects the one syx points to before the mode switch below
        // reloads the slots for it.
        sysex_select.refresh();
        int pos = syx.getExtPos();
        sysex_select.setSelection(pos);
        _hide_create();
        this.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
    }

    private void _hide_select() {
        l_sysex_select.setVisibility(View.GONE);
        l_sysex_create.setVisibility(View.VISIBLE);
        l_patch_replace.setVisibility(View.GONE);
        choice.setText("CREATE");
        this.invalidate();
    }

    private void _hide_create() {
        // With no sysex in storage there is nothing to select or replace, so the panel falls back
        // to create mode.
        int nb = MyExtStorage.getNbSysex();
        if( nb == 0 ) {
            _hide_select();
            return;
        }

        l_sysex_select.setVisibility(View.VISIBLE);
        l_sysex_create.setVisibility(View.GONE);
        l_patch_replace.setVisibility(View.VISIBLE);
        // Order matters: the slot list is reloaded for the selected sysex before the slot from syx
        // is picked in it.
        patch_replace.refreshSysex( (String) sysex_select.getSelectedItem() );
        patch_replace.setSelection( syx.getSlot() );
        choice.setText(select);
        this.invalidate();
    }

    /*
     * ================================================================
     * publics
     * ================================================================
     * */

    private DxEditText patch;
    private DxSpinnerPatch patch_replace;

    /**
     * The create strip's visibility is the only record of the mode; _hide_select and _hide_create
     * change it together with the other strips.
     */
    public boolean isNewPatch() {
        return l_sysex_create.getVisibility() == View.VISIBLE;
    }

    /**
     * Create mode returns the typed name, select mode the chooser's entry.
     */
    public String getSysex() {
        if( isNewPatch() ) {
            return sysex_create.getText().toString();
        }

        return (String) sysex_select.getSelectedItem();
    }

    public String getName() {
        return patch.getText().toString();
    }

    /**
     * The position of the slot to overwrite; it matters only in select mode, since the slot list
     * is hidden in create mode.
     */
    public int getIdx() {
        return patch_replace.getSelectedItemPosition();
    }

    /**
     * Switches to create mode and proposes a free name: mySysex, else mySysex1, mySysex2 and so
     * on, skipping names already in external storage. With mySysex and mySysex1 present, i=0 and
     * i=1 both hit, then mySysex2 misses and breaks, so mySysex2 is proposed. It then selects the
     * first sysex and reloads its slots, so they are in place if the user switches mode.
     */
    public void setInitSysex() {
        _hide_select();

        String l_sysex[];
        String new_sysex = "mySysex";

        if( (l_sysex = DxSpinnerSysex.getExternal()) != null ) {
            Vector v_sysex = new Vector();
            for( String sysex: l_sysex ) {
                if( sysex.startsWith("mySysex") ) {
                    v_sysex.addElement(sysex);
                }
            }

            int nb = v_sysex.size();
            if( nb != 0 ) {
                String testsysex = " ";
                int i = 0;
                while( i < 9999 ) {
                    testsysex = "mySysex" + (i == 0 ? "" : i);
                    i++;
                    if( !v_sysex.contains(testsysex) ) {
                        break;
                    }
                }
                new_sysex = i == 9999 ? " " : testsysex;
            }

            sysex_create.setText( new_sysex );
        } else {
            sysex_create.setText( new_sysex );
        }

        sysex_select.setSelection(0);
        patch_replace.refreshSysex(  (String) sysex_select.getSelectedItem()  );
    }

    @Override
    public void onClick(View v) {
        // Toggles on which strip is showing; switching to select mode can land back in create mode
        // when storage holds no sysex.
        if( l_sysex_select.getVisibility() == View.VISIBLE ) {
            _hide_select();
        } else {
            _hide_create();
        }
    }
}
