/*
 * Drives MainActivity through Driver with native graphics, so pictures decode and drawView can be
 * rendered into a bitmap. The tests build on the sample files in IRpilot: withCodes gives a
 * selected nBox pilot with ten codes, and positions are checked by mapping a code's picture
 * coordinates back to the screen. The screen works in three modes: setup, where codes are placed,
 * the picture is moved and pilots are added or removed; operation, entered and left through
 * imageView1, where taps send codes and swipes change page; and help, where controls open an
 * explaining dialog instead of acting.
 */
package com.dalnelio.irpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** The first start and the main screen's jobs, run from MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/** A started app with the nBox picture selected and its ten codes loaded from nBox.txt. */
	private static Driver withCodes() {
		Driver d = new Driver();
		d.loadPicture("pilot_nbox.png");
		d.loadCodes("nBox.txt");
		return d;
	}

	/**
	 * Codes of the selected pilot in load order; the tests below rely on index 1 being KEY_1 and
	 * index 4 KEY_OK.
	 */
	private static IrCode code(Driver d, int i) {
		return d.main.getLircConfig().getCode(i);
	}

	/**
	 * Codes keep positions in the picture's space; transfFromAbs maps them through the pilot's
	 * current shift, scale and rotation to screen pixels.
	 */
	private static FPoint onScreen(Driver d, IrCode c) {
		return d.main.drawView.selectedPilot.transfFromAbs(new FPoint(c.getxPos(), c.getyPos()));
	}

	/**
	 * The resource id the background drawable was loaded from, which tells the button states
	 * apart.
	 */
	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(Driver.dir(), name).toPath()));
	}

	@Test
	public void firstStartCopiesSamplesWithoutOverwritingThenSavedPilotsOpenInOperation() throws IOException {
		// A user's own nBox.txt exists before the first start, to show that the copied samples
		// leave it alone.
		Driver.dir().mkdirs();
		FileExplorerTest.writeFile("nBox.txt", "my own codes");
		Driver d = new Driver();
		for (String name : new String[] { "pilot_nbox.png", "sony_rm_ed016.png", "the_ugly.png", "ir_config.xml", "RM-ED016.txt" }) {
			assertTrue(name, new File(Driver.dir(), name).length() > 0);
		}
		assertEquals("my own codes", read("nBox.txt"));
		// With no saved pilots the app starts in setup and hides the load-codes button.
		assertEquals(MainActivity.MODE_SETUP, d.main.getMode());
		assertEquals(View.INVISIBLE, d.main.findViewById(R.id.btnLoadLirc2).getVisibility());

		Config saved = new Config();
		for (String name : new String[] { "pilot_nbox.png", "the_ugly.png" }) {
			XmlConfig pilot = new XmlConfig();
			pilot.setImgPath(new File(Driver.dir(), name).getPath());
			saved.getList().add(pilot);
		}
		saved.setRotation(1);
		// ir_config.xml holds a Config as XStream XML, so a hand-written one is what the next
		// start reads.
		FileExplorerTest.writeFile("ir_config.xml", new XStream().toXML(saved));
		d = new Driver();
		// With saved pilots the next start opens in operation, selects the second pilot and shows
		// one thumbnail per pilot.
		assertEquals(MainActivity.MODE_OPERATION, d.main.getMode());
		assertEquals(1, d.main.selPilotIdxGet());
		assertEquals(2, d.main.thLayout.getChildCount());
	}

	@Test
	public void tapPlacesSelectedCodeLongPressClearsAnchorRecordsDragStart() {
		Driver d = withCodes();
		d.click(d.codeButton("KEY_1"));
		// In setup a tap with a code selected places that code under the finger: it maps back to
		// (150, 200) within half a pixel, its button gets the placed-dot drawable, and the
		// rendered screen is red at that pixel.
		d.touch(150, 200);
		FPoint placed = onScreen(d, code(d, 1));
		assertEquals(150, placed.x, 0.5);
		assertEquals(200, placed.y, 0.5);
		assertEquals(R.drawable.green_dot_button, background(d.main.codeButtons.get(1)));
		Bitmap screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		d.main.drawView.draw(new Canvas(screen));
		assertTrue(Color.red(screen.getPixel(150, 200)) > 200);

		d.click(d.codeButton("KEY_2"));
		// A tap at (20, 20) leaves KEY_2's x at 0, so that point does not place it.
		d.touch(20, 20);
		assertEquals(0, code(d, 2).getxPos(), 0);

		// A long press clears the placement, back to x 0, and the button drops to the plain
		// selected drawable.
		d.codeButton("KEY_1").performLongClick();
		assertEquals(0, code(d, 1).getxPos(), 0);
		assertEquals(R.drawable.green_button, background(d.main.codeButtons.get(1)));

		float shiftX = d.main.cfg.getList().get(0).getShiftX();
		// With the anchor on, a drag places KEY_3 at its start point (200, 300) instead of moving
		// the picture, so shiftX keeps the value read before.
		d.click(R.id.imgAnchView);
		d.click(d.codeButton("KEY_3"));
		d.touch(200, 300, 230, 340);
		placed = onScreen(d, code(d, 3));
		assertEquals(200, placed.x, 0.5);
		assertEquals(300, placed.y, 0.5);
		assertEquals(shiftX, d.main.cfg.getList().get(0).getShiftX(), 0);
	}

	@Test
	public void dragMovesWithinLimitsAndPinchScalesWithinHalfToFour() {
		Driver d = withCodes();
		XmlConfig pilot = d.main.cfg.getList().get(0);
		// Three points 15 pixels apart drag 30 pixels in all, expected to add 30 / 3.6 to shiftX;
		// the 300-pixel drag after it leaves shiftX where it was.
		d.touch(150, 300, 165, 300, 180, 300);
		assertEquals(50 + 30 / 3.6f, pilot.getShiftX(), 0.01);
		d.touch(150, 300, 450, 300);
		assertEquals(50 + 30 / 3.6f, pilot.getShiftX(), 0.01);

		d.pinch(180, 320, 200, 300);
		// Spreading the fingers from 200 to 300 scales by between 1.2 and 1.6; two wide spreads
		// stop at exactly 4 and three pinches in stop at exactly 0.5.
		assertTrue(pilot.getScale() > 1.2f && pilot.getScale() < 1.6f);
		d.pinch(180, 320, 180, 600);
		d.pinch(180, 320, 180, 600);
		assertEquals(4f, pilot.getScale(), 0);
		d.pinch(180, 320, 600, 180);
		d.pinch(180, 320, 600, 180);
		d.pinch(180, 320, 600, 180);
		assertEquals(0.5f, pilot.getScale(), 0);
	}

	@Test
	public void rotateTurnsByQuartersBackToZero() {
		Driver d = withCodes();
		Pilot pilot = d.main.drawView.selectedPilot;
		int width = ((android.graphics.drawable.BitmapDrawable) pilot.getImg()).getBitmap().getWidth();
		// Each click turns a quarter more; the bitmap's sides swap on odd turns, so its height
		// then equals the original width, and the fourth click comes back to 0.
		for (int turn : new int[] { 1, 2, 3, 0 }) {
			d.click(R.id.imgRotateView);
			assertEquals(turn, d.main.cfg.getList().get(0).getRotation());
			Bitmap drawn = ((android.graphics.drawable.BitmapDrawable) pilot.getImg()).getBitmap();
			assertEquals(turn % 2 == 1 ? drawn.getHeight() : drawn.getWidth(), width);
		}
		// At a quarter turn a tap still places KEY_1 under the finger, so placing undoes the
		// rotation on the way into picture space.
		d.click(R.id.imgRotateView);
		d.click(d.codeButton("KEY_1"));
		d.touch(150, 300);
		assertEquals(150, onScreen(d, code(d, 1)).x, 0.5);
		assertEquals(300, onScreen(d, code(d, 1)).y, 0.5);
		// a quarter turn to the left brings the picture's top right to the screen's top left
		assertTrue(code(d, 1).getxPos() > 0 && code(d, 1).getyPos() < 0);
	}

	@Test
	public void deleteAsksThenRemovesSelectedPilot() {
		Driver d = new Driver();
		d.loadPicture("pilot_nbox.png");
		d.loadPicture("the_ugly.png");
		d.click(R.id.imgDelView);
		// The negative button keeps both pilots; the positive one removes the selected pilot, the
		// one added last, and selects the one left.
		d.dialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, d.main.cfg.getList().size());
		d.click(R.id.imgDelView);
		d.dialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, d.main.cfg.getList().size());
		assertEquals(1, d.main.thLayout.getChildCount());
		assertEquals(0, d.main.selPilotIdxGet());
		assertTrue(d.main.cfg.getList().get(0).getImgPath().endsWith("pilot_nbox.png"));
		// Load-codes shows while any pilot remains and hides once none does.
		assertEquals(View.VISIBLE, d.main.findViewById(R.id.btnLoadLirc2).getVisibility());
		d.click(R.id.imgDelView);
		d.dialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, d.main.cfg.getList().size());
		assertEquals(View.INVISIBLE, d.main.findViewById(R.id.btnLoadLirc2).getVisibility());
	}

	@Test
	public void pageButtonPutsPilotOnPage() {
		Driver d = withCodes();
		// btnPage3 sets page 2, so pages count from 0; the chosen button gets alpha 0.6 and the
		// rounded drawable, the others 0.2 and the plain one.
		d.click(R.id.btnPage3);
		assertEquals(2, d.main.cfg.getList().get(0).getPage());
		assertEquals(0.6f, d.main.pgb3.getAlpha(), 0);
		assertEquals(0.2f, d.main.pgb1.getAlpha(), 0);
		assertEquals(R.drawable.blue100rd, background(d.main.pgb3));
		assertEquals(R.drawable.blue100, background(d.main.pgb1));
	}

	@Test
	public void operationSavesConfigThatNextStartReadsBackSetupBackReverts() throws IOException {
		Driver d = withCodes();
		d.click(d.codeButton("KEY_1"));
		d.touch(150, 200);
		d.click(R.id.btnPage3);
		d.click(R.id.imgRotateView);
		float placedX = code(d, 1).getxPos();
		// imageView1 leaves setup: the left panel hides and ir_config.xml is written with the
		// placed code's name in it.
		d.click(R.id.imageView1);
		assertEquals(MainActivity.MODE_OPERATION, d.main.getMode());
		assertEquals(View.INVISIBLE, d.main.findViewById(R.id.leftLayout).getVisibility());
		assertTrue(read("ir_config.xml").contains("KEY_1"));

		// A new Driver starts the app again, which must read back page, rotation, the ten codes
		// and the placed x.
		d = new Driver();
		assertEquals(MainActivity.MODE_OPERATION, d.main.getMode());
		XmlConfig pilot = d.main.cfg.getList().get(0);
		assertEquals(2, pilot.getPage());
		assertEquals(1, pilot.getRotation());
		assertEquals(10, d.main.codeButtons.size());
		assertEquals(placedX, code(d, 1).getxPos(), 0);

		d.click(R.id.imageView1);
		d.click(R.id.btnPage5);
		// Back from setup drops the page change made there and returns to operation with page 2
		// still set.
		d.back();
		assertEquals(MainActivity.MODE_OPERATION, d.main.getMode());
		assertEquals(2, d.main.cfg.getList().get(0).getPage());

		d.click(R.id.imageView1);
		d.loadPicture("the_ugly.png");
		d.click(R.id.imageView1);
		assertEquals(1, d.main.selPilotIdxGet());
		// After a state save, a fresh start still selects the second pilot.
		d.saveInstanceState();
		assertEquals(1, new Driver().main.selPilotIdxGet());
	}

	@Test
	public void operationTapSendsNearestPlacedCodeOnCurrentPage() {
		Driver d = withCodes();
		d.click(d.codeButton("KEY_1"));
		d.touch(150, 200);
		d.click(d.codeButton("KEY_2"));
		d.touch(170, 210);
		d.click(R.id.imageView1);
		// Drains the codes sent while placing, since clicking a code button sends its code too.
		Driver.sent();

		// An operation tap sends the placed code nearest to it: (152, 203) is nearer KEY_1 at
		// (150, 200), (168, 209) nearer KEY_2 at (170, 210), and (250, 500) is far from both and
		// sends nothing.
		d.touch(152, 203);
		assertEquals(List.of(d.main.getLircConfig().getIrSequence("KEY_1")), Driver.sent());
		d.touch(168, 209);
		assertEquals(List.of(d.main.getLircConfig().getIrSequence("KEY_2")), Driver.sent());
		d.touch(250, 500);
		assertEquals(List.of(), Driver.sent());
	}

	@Test
	public void codeButtonSendsItsCodeAndIsHighlighted() {
		Driver d = withCodes();
		d.click(d.codeButton("KEY_OK"));
		// A click selects KEY_OK at index 4, turns its button green while the others stay blue,
		// and sends its sequence once.
		assertEquals(4, d.main.selectedButton);
		assertEquals(R.drawable.green_button, background(d.main.codeButtons.get(4)));
		assertEquals(R.drawable.blue_button, background(d.main.codeButtons.get(0)));
		assertEquals(List.of(d.main.getLircConfig().getIrSequence("KEY_OK")), Driver.sent());

		// a phone without an IR emitter: the send fails on its own thread and the app lives on
		Shadow.<ShadowContextImpl>extract(d.main.getBaseContext()).removeSystemService(Context.CONSUMER_IR_SERVICE);
		d.main.irda = new IrDa(d.main);
		List<Throwable> crashes = new ArrayList<Throwable>();
		// The default handler is swapped for one that collects crashes and put back in finally, so
		// a failing send thread is recorded instead of ending the run.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			d.click(d.codeButton("KEY_OK"));
			assertEquals(List.of(), Driver.sent());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(List.of(), crashes);
	}

	@Test
	public void swipeMovesToPageHoldingAnotherPilot() {
		Driver d = withCodes();
		d.loadPicture("the_ugly.png");
		d.click(d.main.thLayout.getChildAt(0));
		d.click(R.id.imageView1);
		// Each swipe gets two seconds of looper time before the selection is read; before any page
		// change this 100-pixel swipe leaves pilot 0 selected.
		d.touch(250, 300, 200, 300, 150, 300);
		Driver.idle(Duration.ofSeconds(2));
		assertEquals(0, d.main.selPilotIdxGet());
		d.click(R.id.imageView1);
		d.click(R.id.btnPage2);
		d.click(R.id.imageView1);
		// btnPage2 puts pilot 0 on page 1, so the two pilots now sit on different pages; a
		// 30-pixel swipe is too short to change page.
		d.touch(250, 300, 220, 300);
		Driver.idle(Duration.ofSeconds(2));
		assertEquals(0, d.main.selPilotIdxGet());
		// a second short swipe starts from nothing: the first one's distance does not add up
		d.touch(250, 300, 200, 300);
		Driver.idle(Duration.ofSeconds(2));
		assertEquals(0, d.main.selPilotIdxGet());
		// A 100-pixel swipe to the left selects the other pilot, and the same swipe to the right
		// brings pilot 0 back.
		d.touch(250, 300, 200, 300, 150, 300);
		Driver.idle(Duration.ofSeconds(2));
		assertEquals(1, d.main.selPilotIdxGet());
		d.touch(150, 300, 200, 300, 250, 300);
		Driver.idle(Duration.ofSeconds(2));
		assertEquals(0, d.main.selPilotIdxGet());
	}

	@Test
	public void thumbnailSelectsItsPilot() {
		Driver d = withCodes();
		d.loadPicture("the_ugly.png");
		// Adding the_ugly selects it with its own empty code list; thumbnail 0 brings back nBox's
		// ten codes and moves the background highlight to that thumbnail.
		assertEquals(0, d.main.codeButtons.size());
		d.click(d.main.thLayout.getChildAt(0));
		assertEquals(0, d.main.selPilotIdxGet());
		assertEquals(10, d.main.codeButtons.size());
		assertNotNull(d.main.thLayout.getChildAt(0).getBackground());
		assertNull(d.main.thLayout.getChildAt(1).getBackground());
	}

	@Test
	public void helpModeExplainsControlsInsteadOfActing() {
		Driver d = withCodes();
		// In help mode each control opens a dialog titled for it instead of acting: rotation stays
		// 0, and load-image starts no explorer.
		d.click(R.id.imageHelpView);
		assertEquals(MainActivity.MODE_HELP, d.main.getMode());
		assertEquals("Help", d.dialogTitle());
		d.click(R.id.imgRotateView);
		assertEquals("Rotate", d.dialogTitle());
		assertEquals(0, d.main.cfg.getList().get(0).getRotation());
		d.click(R.id.btnPage4);
		assertEquals("Pages", d.dialogTitle());
		d.click(d.codeButton("KEY_3"));
		assertEquals("Codes", d.dialogTitle());
		d.click(R.id.btnLoadImage);
		assertEquals("Load image", d.dialogTitle());
		assertEquals(d.main, d.top);
		d.touch(150, 200);
		assertEquals("Picture", d.dialogTitle());
		// The help button leaves help for setup, and so does back.
		d.click(R.id.imageHelpView);
		assertEquals(MainActivity.MODE_SETUP, d.main.getMode());
		d.click(R.id.imageHelpView);
		d.back();
		assertEquals(MainActivity.MODE_SETUP, d.main.getMode());
	}

	@Test
	public void codeButtonsWithTheSameShownLabelAreSentTogether() throws IOException {
		Driver d = new Driver();
		// Renaming the two channel codes gives them the long common start KEY_CHANNEL_NEXT, which
		// is all their buttons show.
		FileExplorerTest.writeFile("long.txt", read("nBox.txt").replace("KEY_CHANNELUP", "KEY_CHANNEL_NEXT_UP").replace("KEY_CHANNELDOWN", "KEY_CHANNEL_NEXT_DOWN"));
		d.loadPicture("pilot_nbox.png");
		d.loadCodes("long.txt");
		Button first = d.main.codeButtons.get(8);
		assertEquals("KEY_CHANNEL_NEXT", first.getText().toString());
		d.click(first);
		assertEquals(9, d.main.selectedButton);
		assertEquals(R.drawable.green_button, background(d.main.codeButtons.get(8)));
		assertEquals(R.drawable.green_button, background(d.main.codeButtons.get(9)));
		LircConfig codes = d.main.getLircConfig();
		// Compared as sets, since the two sends run on threads of their own in no fixed order.
		assertEquals(Set.of(codes.getIrSequence("KEY_CHANNEL_NEXT_UP"), codes.getIrSequence("KEY_CHANNEL_NEXT_DOWN")), new HashSet<String>(Driver.sent()));
	}
}
