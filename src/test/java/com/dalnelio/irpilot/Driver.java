/*
 * Keeps track of which activity is in front and moves that as clicks start or finish activities.
 * Every action (click, dialog button, back, list pick) ends in follow(), which runs the main
 * looper, hands a finishing explorer's result code and intent to MainActivity against the intent
 * recorded in started, and builds any activity MainActivity asked to start. Touches always go to
 * MainActivity's drawView, whichever activity is in front. Sent codes collect in
 * ShadowConsumerIrManager.transmissions, which the constructor clears and sent() drains.
 */
package com.dalnelio.irpilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user does: MainActivity started as the launcher starts it, the explorers
 * that it starts, and their results handed back to it. Used by the tests and the start command.
 */
public class Driver {

	/**
	 * Folder on external storage from which the tests read pictures and code files, e.g.
	 * IRpilot/nBox.txt.
	 */
	public static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "IRpilot");
	}

	public final ActivityController<MainActivity> controller;
	public final MainActivity main;
	/** The activity in front: MainActivity, or the FileExplorer or DbExplorer that it started. */
	public Activity top;
	private Intent started;

	public Driver() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dalnelio.irpilot", MainActivity.class.getName());
		// setup() takes the activity through create, start and resume, as a launch does.
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = controller.get();
		// The list is static and outlives a Driver, so without this clear codes from an earlier
		// Driver would appear in sent().
		ShadowConsumerIrManager.transmissions.clear();
		top = main;
		// Runs what startup posted to the main looper before the test acts.
		idle(Duration.ofMillis(100));
	}

	/**
	 * The codes that the IR emitter stand-in got since the last call, each as "carrier,count,...".
	 * IrDa sends from threads of its own, so this first waits half a second for them.
	 */
	public static List<String> sent() {
		List<String> codes = new ArrayList<String>();
		// Ten sleeps of 50 ms make the half second; an interrupt ends the wait early instead of
		// failing the call.
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Reading and clearing happen under one lock on the list, so a code added under the same
		// lock lands either in this result or in the next call's.
		synchronized (ShadowConsumerIrManager.transmissions) {
			for (int[] code : ShadowConsumerIrManager.transmissions) {
				StringBuilder text = new StringBuilder();
				for (int value : code) {
					// Joins the ints with commas, e.g. {38000, 346, 173} gives "38000,346,173".
					text.append(text.length() > 0 ? "," : "").append(value);
				}
				codes.add(text.toString());
			}
			ShadowConsumerIrManager.transmissions.clear();
		}
		return codes;
	}

	public static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	public void click(int id) {
		click(top.findViewById(id));
	}

	/** Clicks the view, then follows the activity that it started or finished. */
	public void click(View view) {
		// Refuses hidden views so a test cannot press a control a user could not reach, such as
		// load-codes with no pilots.
		if (!view.isShown()) {
			throw new IllegalStateException("not shown: " + view);
		}
		view.performClick();
		follow();
	}

	/** Clicks a button (BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL) of the dialog in front. */
	public void dialog(int which) {
		// Takes the latest dialog shown anywhere, so the caller must have just opened one.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
	}

	public CharSequence dialogTitle() {
		return shadowOf(ShadowDialog.getLatestDialog()).getTitle();
	}

	public void back() {
		// Calls onBackPressed on the front activity, then follows any finish it caused, as a click
		// does.
		top.onBackPressed();
		follow();
	}

	/** Picks the FileExplorer row with this text: a file, a folder ("name/") or "../". */
	public void pick(String row) {
		ListView list = ((ListActivity) top).getListView();
		// The row's index is used as both position and id, since FileExplorer's rows and its path
		// list share indexes.
		int position = rows().indexOf(row);
		list.performItemClick(null, position, position);
		follow();
	}

	public List<String> rows() {
		ListView list = ((ListActivity) top).getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	/** The items of the DbExplorer spinner with this id. */
	public List<String> items(int id) {
		Spinner spinner = (Spinner) top.findViewById(id);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			items.add((String) spinner.getAdapter().getItem(i));
		}
		return items;
	}

	/** Chooses this item in the DbExplorer spinner with this id. */
	public void choose(int id, String item) {
		((Spinner) top.findViewById(id)).setSelection(items(id).indexOf(item));
		// A selection change reaches its listener through the looper, so this idles to let the
		// next spinner refill before the test reads it.
		idle(Duration.ofMillis(100));
	}

	/** Adds the picture IRpilot/name as a new pilot through the load-image button. */
	public void loadPicture(String name) {
		click(R.id.btnLoadImage);
		pick(name);
	}

	/** Loads the codes of IRpilot/name for the selected pilot: load-codes button, "text file". */
	public void loadCodes(String name) {
		click(R.id.btnLoadLirc2);
		dialog(AlertDialog.BUTTON_NEUTRAL);
		pick(name);
	}

	public Button codeButton(String label) {
		for (Button b : main.codeButtons) {
			if (b.getText().toString().equals(label)) {
				return b;
			}
		}
		return null;
	}

	/** One finger: down at the first point, moves through the others, up at the last. */
	public void touch(float... xy) {
		long t = SystemClock.uptimeMillis();
		// xy holds x,y pairs and last indexes the final pair: (150, 200) gives last 0, so DOWN and
		// UP fall on one point, a tap; (200, 300, 230, 340) gives last 2, a MOVE to (230, 340) and
		// the UP there, each event 10 ms per index later.
		int last = xy.length - 2;
		send(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i <= last; i += 2) {
			send(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		send(MotionEvent.obtain(t, t + xy.length * 10, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
	}

	/** Two fingers around (x, y), from distance d0 apart to d1 apart in ten steps. */
	public void pinch(float x, float y, float d0, float d1) {
		long t = SystemClock.uptimeMillis();
		// The first finger goes down alone at the left point; pointer index 1 then joins through
		// ACTION_POINTER_DOWN with the index shifted into the action's index bits.
		send(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - d0 / 2, y, 0));
		send(pinchEvent(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d0));
		for (int i = 1; i <= 10; i++) {
			// The distance grows in even steps: from 200 to 300 the moves put the fingers 210,
			// 220, ... 300 apart.
			send(pinchEvent(t, 10 + 10 * i, MotionEvent.ACTION_MOVE, x, y, d0 + (d1 - d0) * i / 10));
		}
		// The second finger lifts first, then the first finger lifts at its final left position x
		// - d1 / 2.
		send(pinchEvent(t, 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d1));
		send(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x - d1 / 2, y, 0));
	}

	private static MotionEvent pinchEvent(long t, long dt, int action, float x, float y, float d) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits d/2 left of x and finger 1 d/2 right, so x 180 with d 200 puts them at
			// 80 and 280.
			coords[i].x = x + (i == 0 ? -d : d) / 2;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Two pointers, no meta or button state, precision 1 on both axes, device, edge flags,
		// source and flags all 0.
		return MotionEvent.obtain(t, t + dt, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void send(MotionEvent event) {
		// Events go to drawView even when an explorer is in front; recycle returns each event to
		// MotionEvent's pool, so none may be kept after dispatch.
		main.drawView.dispatchTouchEvent(event);
		event.recycle();
	}

	public Bundle saveInstanceState() {
		Bundle state = new Bundle();
		// Runs MainActivity's save-state path into a fresh Bundle, as the system does before the
		// activity stops.
		controller.saveInstanceState(state);
		return state;
	}

	@SuppressWarnings("unchecked")
	private void follow() {
		idle(Duration.ofMillis(100));
		// A finishing explorer's result is delivered against started, the intent that launched it,
		// so MainActivity sees the request it made; then main is in front again.
		if (top != main && top.isFinishing()) {
			ShadowActivity shadow = shadowOf(top);
			shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
			top = main;
			idle(Duration.ofMillis(100));
		}
		// Only activities MainActivity started for a result are followed, each taken once from the
		// shadow's queue.
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		if (next != null) {
			started = next.intent;
			try {
				// The class named by the intent's component, FileExplorer or DbExplorer, is built
				// with that same intent so its extras reach onCreate.
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
				top = Robolectric.buildActivity(type, started).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			idle(Duration.ofMillis(100));
		}
	}
}
