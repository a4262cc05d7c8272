/*
 * Single-method callback that hands its implementer one integer parameter.
 */
package com.zennonor.fm.core;

public interface PlateUpdater
{
    public abstract void plateUpdate(int param);

}
