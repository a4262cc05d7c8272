/*
 * Contract for a service that an activity starts, restarts and stops.
 */
package com.zennonor.fm;

import android.app.Activity;

public interface InterfaceService {
    void start(Activity act);

    void restart(Activity act);

    void stop();
}
