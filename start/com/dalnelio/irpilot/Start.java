/*
 * The start command (see README): launches MainActivity in Robolectric, the app's host here, as
 * the launcher does, and lets a person use it, one command a line on standard input. After each
 * command it prints what the screen holds and saves the screen to target/screen.png.
 */
package com.dalnelio.irpilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A JUnit test class, so that RobolectricTestRunner can host the app; main() runs it through
 * JUnitCore, and the single test run() holds the interactive session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Printed once at start and again for any unknown or empty command; the click ids are resolved
	 * by name at run time.
	 */
	static final String COMMANDS = "commands:\n"
			+ "  click ID           the view with this id: btnLoadImage, btnLoadLirc2, imageView1 (mode),\n"
			+ "                     imageHelpView, imgRotateView, imgDelView, imgAnchView, btnPage1..btnPage6\n"
			+ "  press TEXT         the dialog button, file row, button or search hit that shows TEXT\n"
			+ "  long TEXT          long press on the code button TEXT\n"
			+ "  thumb N            the N-th thumbnail, from 1\n"
			+ "  tap X Y            a tap on the picture, in screen pixels\n"
			+ "  drag X1 Y1 X2 Y2   a drag (a swipe in operation)\n"
			+ "  pinch FROM TO      two fingers around the centre, FROM pixels apart to TO\n"
			+ "  choose N ITEM      item ITEM of the database's spinner N (1-3)\n"
			+ "  type TEXT          TEXT into the database's search field\n"
			+ "  back, quit";

	public static void main(String[] args) {
		// Only the first failure's trace is printed; the exit code is 0 on success and 1
		// otherwise, and System.exit then ends the JVM.
		Result result = new JUnitCore().run(Start.class);
		if (!result.wasSuccessful()) {
			System.out.println(result.getFailures().get(0).getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws IOException {
		Driver d = new Driver();
		System.out.println(COMMANDS);
		show(d);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Stops at the end of input or at a line that is just quit, ignoring surrounding spaces.
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			String[] w = line.trim().split("\\s+");
			// rest is everything after the first word, so TEXT may hold spaces; an empty line
			// splits to one empty word, which falls through to the help text.
			String rest = line.trim().substring(w[0].length()).trim();
			try {
				command(d, w, rest);
			} catch (RuntimeException e) {
				System.out.println("could not: " + e);
			}
			show(d);
		}
	}

	private static void command(Driver d, String[] w, String rest) {
		if (w[0].equals("click")) {
			// getIdentifier returns 0 for a name that is not a resource id.
			d.click(d.top.getResources().getIdentifier(rest, "id", "com.dalnelio.irpilot"));
		} else if (w[0].equals("press")) {
			press(d, rest);
		} else if (w[0].equals("long")) {
			d.codeButton(rest).performLongClick();
		} else if (w[0].equals("thumb")) {
			// Thumbnails are numbered from 1, children from 0.
			d.click(d.main.thLayout.getChildAt(Integer.parseInt(rest) - 1));
		} else if (w[0].equals("tap")) {
			d.touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
		} else if (w[0].equals("drag")) {
			float x1 = Float.parseFloat(w[1]), y1 = Float.parseFloat(w[2]);
			float x2 = Float.parseFloat(w[3]), y2 = Float.parseFloat(w[4]);
			// The drag passes through its midpoint, so three points are sent: start, middle, end.
			d.touch(x1, y1, (x1 + x2) / 2, (y1 + y2) / 2, x2, y2);
		} else if (w[0].equals("pinch")) {
			// The fingers are centred on the middle of drawView, at xRes/2 by yRes/2.
			d.pinch(d.main.drawView.xRes / 2, d.main.drawView.yRes / 2, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
		} else if (w[0].equals("choose")) {
			// Maps spinner number 1-3 to its id; any other number throws
			// ArrayIndexOutOfBoundsException, which run() reports.
			int id = new int[] { R.id.spinner1, R.id.spinner2, R.id.spinner3 }[Integer.parseInt(w[1]) - 1];
			d.choose(id, rest.substring(w[1].length()).trim());
		} else if (w[0].equals("type")) {
			((EditText) d.top.findViewById(R.id.editText1)).setText(rest);
		} else if (w[0].equals("back")) {
			d.back();
		} else {
			System.out.println(COMMANDS);
		}
		// Every command, even an unknown one, is followed by two seconds of Driver.idle before
		// run() shows the screen.
		Driver.idle(java.time.Duration.ofSeconds(2));
	}

	private static void press(Driver d, String text) {
		// Tries in order: first a button of the showing alert dialog, matched ignoring case; then
		// a row of a list screen; then any shown Button in the top activity, matched exactly.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button b = ((AlertDialog) dialog).getButton(which);
				if (b != null && text.equalsIgnoreCase(b.getText().toString())) {
					d.dialog(which);
					return;
				}
			}
		}
		if (d.top instanceof ListActivity && d.rows().contains(text)) {
			d.pick(text);
			return;
		}
		// A typed \t becomes a real tab, the reverse of how show() prints search hits, so a hit
		// can be pressed as it was printed.
		View found = find(d.top.getWindow().getDecorView(), text.replace("\\t", "\t"));
		if (found == null) {
			throw new IllegalArgumentException("nothing shows " + text);
		}
		d.click(found);
	}

	private static View find(View v, String text) {
		// Searches depth-first in child order and returns the first match; hidden buttons and
		// other view types are skipped.
		if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Prints what the screen holds and saves it, with a dialog in front, to target/screen.png. */
	private static void show(Driver d) throws IOException {
		Activity top = d.top;
		StringBuilder s = new StringBuilder("\n[" + top.getClass().getSimpleName() + "]");
		if (top == d.main) {
			MainActivity m = d.main;
			// getMode() indexes the three names; the selected index and the page are shown
			// counting from 1, so no selection prints selected 0.
			s.append(" mode " + new String[] { "setup", "operation", "help" }[m.getMode()]);
			s.append(", pictures " + m.cfg.getList().size() + ", selected " + (m.selPilotIdxGet() + 1));
			s.append(", page " + (m.getCurrentPage() + 1));
			if (m.selPilotIdxGet() >= 0) {
				XmlConfig p = m.cfg.getList().get(m.selPilotIdxGet());
				s.append(", rotation " + p.getRotation() + ", scale " + p.getScale());
			}
			s.append(m.isAnchor ? ", anchor on" : "");
			if (m.codeButtons != null && m.getLircConfig() != null) {
				s.append("\ncodes:");
				for (int i = 0; i < m.codeButtons.size(); i++) {
					IrCode c = m.getLircConfig().getCode(i);
					// * marks the selected code button, and @ marks a code whose x position is not
					// 0.
					s.append(" " + (i == m.selectedButton ? "*" : "") + m.codeButtons.get(i).getText()
							+ (c.getxPos() != 0 ? "@" : ""));
				}
			}
		} else if (top instanceof ListActivity) {
			s.append(" " + ((TextView) top.findViewById(R.id.path)).getText() + "\nrows: " + d.rows());
		} else {
			// Any other activity is taken to be the one with three spinners and the
			// dev_search_list of hits.
			for (int id : new int[] { R.id.spinner1, R.id.spinner2, R.id.spinner3 }) {
				s.append(" | " + ((Spinner) top.findViewById(id)).getSelectedItem());
			}
			ViewGroup hits = (ViewGroup) top.findViewById(R.id.dev_search_list);
			for (int i = 0; i < hits.getChildCount(); i++) {
				s.append("\nhit: " + ((Button) hits.getChildAt(i)).getText().toString().replace("\t", "\\t"));
			}
		}
		View screen = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog has its own window, so it is drawn over the activity, centred by half the size
		// difference: a 300 x 200 dialog on a 360 x 640 screen lands at (30, 220).
		if (dialog != null && dialog.isShowing()) {
			View front = dialog.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - front.getWidth()) / 2f, (screen.getHeight() - front.getHeight()) / 2f);
			front.draw(canvas);
			s.append("\ndialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle());
		}
		List<String> sent = Driver.sent();
		for (String code : sent) {
			s.append("\nIR sent: " + code);
		}
		// The path is relative to the working directory; if target is missing, the IOException
		// ends run() as a failure, which main() prints.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(s + "\nscreen: target/screen.png\n> ");
	}
}
