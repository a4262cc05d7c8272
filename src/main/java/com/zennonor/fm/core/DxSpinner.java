/*
 * Base spinner whose entries come from the subclass's _get_names. refresh rebuilds the adapter
 * only when the list changes and keeps the selected index if it still fits. Width comes from
 * max_char, which grows to fit the longest entry, and next and prev wrap around the ends.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class DxSpinner extends Spinner {
    protected int dx;

    public void setDx( int dx ) {
        this.dx = dx;
    }

    /**
     * Both constructors call refresh before the subclass constructor body runs, so _get_names must
     * not rely on subclass instance fields.
     */
    DxSpinner(Context context, int max_char) {
        super(context);

        this.max_char = max_char;
        refresh();
    }

    public DxSpinner(Context context, AttributeSet attr, int max_char) {
        super(context, attr);

        this.max_char = max_char;
        refresh();
    }

    public DxSpinner(Context context) {
        this(context, 10);
    }

    public DxSpinner(Context context, AttributeSet attr) {
        this(context, attr, 10);
    }

    private String[] l_names;
    private int max_char;
    private DxIconAlgo algo = null;

    public void bindAlgo( DxIconAlgo algo ) {
        this.algo = algo;
    }

    protected abstract String[] _get_names();
    protected abstract void _activate_pos( int pos );

    /**
     * Always selects with animation, first resetting the bound algo icon through allActive.
     */
    @Override
    public void setSelection(int position) {
        if( algo != null )
            algo.allActive();

        super.setSelection( position, true );
    }

    public void refresh() {
        refresh( _get_names() );
    }

    private void refresh( String names[] ) {
        boolean same = true;
        int s;
        // A null list becomes one placeholder of max_char question marks, ten of them at the
        // default width.
        if( names == null ) {
            names = new String[1];
            names[0] = new String( new char[max_char] ).replace( '\0', '?' );
        }

        if( getAdapter() == null || !Arrays.equals(names, this.l_names) ) {
            same = false;
        }

        this.l_names = names;

        for( String name: this.l_names ) {
            if( name.length() > max_char ) {
                max_char = name.length();
            }
        }

        // The index is read before any adapter swap, and it falls back to 0 if the new list is too
        // short to hold it.
        s = getSelectedItemPosition();

            if( !same ) {
                ArrayAdapter<String> adapter = new DxArrayAdapter(getContext(),
                        new ArrayList<String>(Arrays.asList(this.l_names)), max_char);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                setAdapter(adapter);
            }

        if( s >= 0 && s < getCount() ) {
            setSelection(s);
        } else {
            setSelection(0);
        }

        this.invalidate();
    }

    public void next() {
        int pos = this.getSelectedItemPosition();
        pos++;

        if( pos >= this.getCount() )
            pos = 0;

        this.setSelection(pos);
    }

    /**
     * From the first entry it wraps: pos becomes getCount, then getCount-1.
     */
    public void prev() {
        int pos = this.getSelectedItemPosition();
        if( pos <= 0 )
            pos = this.getCount();
        pos--;
        this.setSelection(pos);
    }

    public void selectLast() {
        this.setSelection(this.getCount() - 1);
    }

    public void selectFirst() {
        this.setSelection(0);
    }

    public boolean isLast() {
        return this.getSelectedItemPosition() == this.l_names.length - 1;
    }

    public boolean isFirst() {
        return this.getSelectedItemPosition() == 0;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Preferred size is one font line high and max_char characters wide, plus padding.
        int h_meas = MyPreferences.getActualMeasure(heightMeasureSpec, DxFont.getH() + this.getPaddingTop() + this.getPaddingBottom());
        int w_meas = MyPreferences.getActualMeasure(widthMeasureSpec, DxFont.getW(max_char) + this.getPaddingRight() + this.getPaddingLeft());

		setMeasuredDimension(w_meas, h_meas);
    }

    /**
     * Only the adapter loses its first entry; l_names keeps the earlier list, and isLast and
     * refresh compare against that list.
     */
    public void remove_pos() {
        ((DxArrayAdapter) getAdapter()).remove_pos(0);
    }
}
