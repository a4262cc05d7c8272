/*
 * Gives each test a fresh process before it runs, and stops the started host afterwards.
 * Subclasses assign host, here from Host.start, before calling w, which casts the view with that
 * id to DxWidget.
 */
package com.zennonor.fm;

import com.zennonor.fm.core.DxWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A test of the app on a landscape screen: it starts from a new app process and leaves the app at its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class AppTest {

	protected Host host;

	@Before
	public void newProcess() throws Exception {
		Host.freshProcess();
	}

	@After
	public void leave() {
		if (host != null) host.stop();
	}

	/** The widget with that id on the main screen. */
	protected DxWidget w(int id) {
		return (DxWidget) host.activity.findViewById(id);
	}
}
