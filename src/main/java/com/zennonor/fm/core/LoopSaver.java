/*
 * Offers save slots for loop files named loop00.spz to loop99.spz: each existing file up to the
 * first gap, plus one slot to create or overwrite.
 */
package com.zennonor.fm.core;

import android.content.Context;

public class LoopSaver extends DxSpinner {

    public LoopSaver(final Context ctx) {
        super(ctx, 12);
    }

    protected String[] _get_names() {
        // find the first missing loop file
        int i=0;
        for (i=0; i< 100; i++)
            if (MyExtStorage.missingDataFile(String.format("loop%02d.spz", i)))
                break;
        // With loop00 and loop01 present and loop02 missing, sz is 3: overwrite #0, overwrite #1,
        // create #2. With all 100 present, slot 99 reads overwrite.
        final int sz = Math.min(i+1, 100);
        String[] names = new String[sz];

        for (i=0; i!=sz-1; i++)
            names[i] = "overwrite #" + i;

        i = sz - 1;
        if (MyExtStorage.missingDataFile(String.format("loop%02d.spz", i)))
            names[i] = "create #" + i;
        else
            names[i] = "overwrite #" + i;

        return names;
    }

    protected void _activate_pos(int _index) {}
}
