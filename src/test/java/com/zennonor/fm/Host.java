/*
 * Gives the tests one way to run the app under Robolectric and act on it. start builds the
 * activity, idles and draws it, then creates the audio service and hands its binder to the
 * activity's latest bound connection. Every action helper ends by idling the main looper, so
 * posted work has run before the test checks anything. An instance holds the controllers and
 * activity of one run, while the static helpers act on the current dialog, looper or preferences.
 * freshProcess clears static state, so a second start in the same test behaves like a new process.
 */
package com.zennonor.fm;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zennonor.fm.core.MyPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the main activity goes through create, start and resume, the
 * main looper runs and the screen is drawn; the audio service, created for the activity's
 * bindService, hands its binder to the activity's connection (the host's part) once it is up,
 * after that first frame.
 */
public final class Host {

	public ServiceController<ZennonorFMAudioService> service;
	public ActivityController<ZennonorFMActivity> controller;
	public ZennonorFMActivity activity;

	public static Host start() {
		Host h = new Host();
		Application app = RuntimeEnvironment.getApplication();
		ComponentName audio = new ComponentName(app, ZennonorFMAudioService.class);
		// the connection is made by hand below, as Android delivers it
		shadowOf(app).declareComponentUnbindable(audio);
		h.controller = Robolectric.buildActivity(ZennonorFMActivity.class).setup();
		h.activity = h.controller.get();
		// Idled before drawing, so messages posted during setup have run first.
		idle();
		h.draw();
		// Only onCreate runs here; onBind is called directly below instead of through bindService.
		h.service = Robolectric.buildService(ZennonorFMAudioService.class).create();
		java.util.List<android.content.ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
		// Takes the latest recorded connection, the one this activity made, in case an earlier
		// start in the same test also bound.
		bound.get(bound.size() - 1).onServiceConnected(audio, h.service.get().onBind(null));
		idle();
		return h;
	}

	/** The screen is drawn, as Android does after each layout: views keep what they drew. */
	public void draw() {
		View screen = activity.getWindow().getDecorView();
		// Each size is kept at 1 or more because createBitmap rejects zero, which a window not yet
		// laid out would give.
		screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	/** Leaves as Android would, preferences written, engine thread stopped. */
	public void stop() {
		// The activity goes through Android's teardown order before the service is destroyed.
		controller.pause().stop().destroy();
		service.destroy();
		idle();
	}

	public static void idle() {
		// Runs the main looper's pending messages, so posted work has taken effect when the caller
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The audio service's 50 ms poll, at once: the handler brings the engine's events and
	 * readings of both sides to the screen.
	 */
	public static void poll() {
		// Both messages are queued in this order and then run together by the idle.
		ZennonorFMActivity.handler.sendEmptyMessage(0);
		ZennonorFMActivity.handler.sendEmptyMessage(1);
		idle();
	}

	/** A finger on the screen at (dx, dy) inside view v: action is a MotionEvent action. */
	public void touch(View v, int action, int dx, int dy) {
		int[] at = new int[2];
		// MotionEvent takes window coordinates, so the view's position is added to the offsets.
		v.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, at[0] + dx, at[1] + dy, 0);
		// Sent through the activity, so the window's normal dispatch, parents included, decides
		// which view gets the event.
		activity.dispatchTouchEvent(ev);
		ev.recycle();
		idle();
	}

	/**
	 * The options menu as the activity builds it, for the moment it opens; item id chosen there
	 * goes to onOptionsItemSelected, and an item it leaves starts its intent, as Android does.
	 */
	public android.view.MenuItem menu(int id) {
		// A new menu on each call, so item visibility reflects the activity's state at that
		// moment.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	public void choose(int id) {
		android.view.MenuItem item = menu(id);
		// The intent is started only when the activity did not handle the item, and only if the
		// item has one.
		if (!activity.onOptionsItemSelected(item) && item.getIntent() != null) activity.startActivity(item.getIntent());
		idle();
	}

	/** A tap at (dx, dy) inside view v. */
	public void tap(View v, int dx, int dy) {
		// Down and up at the same point, each followed by an idle, with no move between them.
		touch(v, MotionEvent.ACTION_DOWN, dx, dy);
		touch(v, MotionEvent.ACTION_UP, dx, dy);
	}

	/** The views of class c under root, in tree order. */
	public static <T extends View> java.util.List<T> find(View root, Class<T> c) {
		java.util.List<T> found = new java.util.ArrayList<>();
		// The root itself counts first, then its children depth-first, which gives tree order.
		if (c.isInstance(root)) found.add(c.cast(root));
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((android.view.ViewGroup) root).getChildAt(i), c));
		return found;
	}

	/** The dialog on screen, answered with one of its buttons (AlertDialog.BUTTON_...). */
	public static void answer(android.app.AlertDialog dialog, int button) {
		// getButton returns null for a button the dialog lacks, so the click then throws.
		dialog.getButton(button).performClick();
		idle();
	}

	/** Android's layout pass on a dialog's window, which Robolectric leaves unmeasured. */
	public static void layout(android.app.Dialog d) {
		View decor = d.getWindow().getDecorView();
		// AT_MOST 800 by 480 lets the dialog take the size it wants, up to that bound.
		decor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
		decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
	}

	public static android.app.AlertDialog dialog() {
		// The most recently shown AlertDialog, whether or not it is still open.
		return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(android.app.AlertDialog dialog) {
		// String.valueOf turns a missing message into the text "null".
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Preferences as a previous session left them. */
	public static android.content.SharedPreferences.Editor savedPreferences() {
		// The Params file the app reads; edits apply only once the caller commits them.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Params", android.content.Context.MODE_PRIVATE).edit();
	}

	/**
	 * A new app process: the static state the app keeps (MyPreferences' caches of every key, the
	 * MidiService singleton with its devices) outlives a test in the same class loader, so a test
	 * that starts the app afresh, or restarts it, empties it.
	 */
	public static void freshProcess() throws Exception {
		for (String name : new String[]{"t_int", "t_string"}) {
			Field f = MyPreferences.class.getDeclaredField(name);
			f.setAccessible(true);
			// Either map may still be null if the class has not filled it, hence the check.
			if (f.get(null) != null) ((Map<?, ?>) f.get(null)).clear();
		}
		Field midi = com.zennonor.fm.systemresources.midi.MidiService.class.getDeclaredField("midiService");
		midi.setAccessible(true);
		// Clearing the field means the next start makes a new singleton with no devices.
		midi.set(null, null);
	}
}
