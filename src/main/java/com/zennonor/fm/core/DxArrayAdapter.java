/*
 * Adapts a list to a spinner. Each item is drawn through its toString in a DxTextView capped at a
 * fixed character count, while the drop-down uses the platform's simple spinner item layout passed
 * to the base class.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter whose closed view shows the selected entry in the synth's dot font, maxChar
 * characters wide; the drop-down list is the caller's resource.
 */
public class DxArrayAdapter<T> extends ArrayAdapter<T> {

	private final int maxChar;

	public DxArrayAdapter(Context context, List<T> objects, int maxChar) {
		super(context, android.R.layout.simple_spinner_item, objects);
		this.maxChar = maxChar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any other recycled view is replaced by a new DxTextView, so every closed view gets
		// maxChar applied.
		DxTextView view = convertView instanceof DxTextView ? (DxTextView) convertView : new DxTextView(getContext());
		view.setMaxChar(maxChar);
		T item = getItem(position);
		view.setText(item == null ? "" : item.toString());
		return view;
	}

	/**
	 * ArrayAdapter.remove drops the first item equal to the one at position, so with duplicate
	 * items an earlier copy goes instead.
	 */
	public void remove_pos(int position) {
		remove(getItem(position));
	}
}
