/*
 * Callback interface whose single method, notifySave, signals a saved patch.
 */
package com.zennonor.fm.core;

public interface OnSavedPatch {
    void notifySave();
}
