/*
 * Receives the id passed to DxDialog.display and a code for the pressed button: 0 for negative, 1
 * for positive, 2 for neutral.
 */
package com.zennonor.fm.core;

public interface DxDialogListener {
public void notify(int id, int cmd);
}
