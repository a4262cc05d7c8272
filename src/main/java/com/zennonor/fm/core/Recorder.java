/*
 * Counts recorded steps from 0 to 64 into a DxWidgetInteger that reset must supply first. At 64,
 * key_on notifies the RecordOver instead of counting; key_skip counts like key_on; key_back stops
 * at 0.
 */
package com.zennonor.fm.core;

class Recorder {

    private DxWidgetInteger _count;
    private int _val;

    private RecordOver recov = null;

    void setRecordOver(final RecordOver ro) {
        recov = ro;
    }

    void key_on() {
        if (_val >= 64) {
            if (recov != null)
                recov.notifyRecordOver();
            return;
        }
        _count.setValNotify(++_val);
    }

    void key_skip() {
        key_on();
    }
    void key_back() {
        if (_val == 0) return;
        _count.setValNotify(--_val);
    }
    void reset(final DxWidgetInteger cnt) {
        _count = cnt;
        _val = 0;
        _count.setValNotify(_val);
    }
}
