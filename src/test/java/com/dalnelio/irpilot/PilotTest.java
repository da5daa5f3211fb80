/*
 * Checks how Pilot converts between picture coordinates and screen pixels, and how it limits
 * panning, using a blank generated picture. Each test builds a fresh Pilot through pilot(). The
 * mapping test steps through setRotation 1 to 3 and checks both directions, and the move test
 * reads the shift back from getCfg().
 */
package com.dalnelio.irpilot;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Pilot's mapping between screen and picture for the four rotations, and its move limits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PilotTest {

	/** A 200 x 400 picture on the 360 x 640 screen: at scale 1 it spans x 20..340, y 0..640. */
	private static Pilot pilot() throws IOException {
		// Native graphics mode lets Bitmap.compress write real PNG data to this cache file.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		XmlConfig cfg = new XmlConfig();
		cfg.setImgPath(png.getPath());
		Pilot pilot = new Pilot(RuntimeEnvironment.getApplication());
		pilot.setCfg(cfg);
		return pilot;
	}

	/**
	 * Maps the point to the screen and then back again, so the two conversions must agree within
	 * 0.01.
	 */
	private static void assertMaps(Pilot p, float px, float py, float sx, float sy) {
		FPoint screen = p.transfFromAbs(new FPoint(px, py));
		assertEquals(sx, screen.x, 0.01);
		assertEquals(sy, screen.y, 0.01);
		FPoint back = p.transfToAbs(screen);
		assertEquals(px, back.x, 0.01);
		assertEquals(py, back.y, 0.01);
	}

	@Test
	public void pictureEdgesMapToScreenForEachQuarterTurn() throws IOException {
		Pilot p = pilot();
		// the middle of the picture's right edge (50, 0), and its top-left corner (-50, -50)
		assertMaps(p, 50, 0, 340, 320);
		assertMaps(p, -50, -50, 20, 0);
		p.setRotation(1); // a quarter turn to the left: the right edge comes to the top
		assertMaps(p, 50, 0, 180, 160);
		// The picture keeps its size and turns about the screen centre (180, 320): the corner's
		// offset (-160, -320) becomes (-320, 160), giving (-140, 480).
		assertMaps(p, -50, -50, -140, 480);
		p.setRotation(2);
		assertMaps(p, 50, 0, 20, 320);
		assertMaps(p, -50, -50, 340, 640);
		p.setRotation(3);
		assertMaps(p, 50, 0, 180, 480);
		assertMaps(p, -50, -50, 500, 160);
	}

	@Test
	public void moveDropsStepsThatPassTheLimits() throws IOException {
		Pilot p = pilot();
		// the centre may go 80% of the half size past each edge: x -20..120, y -40..140
		p.move(-3.6f * 60, 6.4f * 40);
		assertEquals(-10, p.getCfg().getShiftX(), 0.01);
		assertEquals(90, p.getCfg().getShiftY(), 0.01);
		// -21 and 141 would pass the limits, so neither shift changes; the -9 step below reaches
		// -19.
		p.move(-3.6f * 11, 6.4f * 51);
		assertEquals(-10, p.getCfg().getShiftX(), 0.01);
		assertEquals(90, p.getCfg().getShiftY(), 0.01);
		p.move(-3.6f * 9, 0);
		assertEquals(-19, p.getCfg().getShiftX(), 0.01);
	}
}
