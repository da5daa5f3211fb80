/*
 * Checks FileExplorer as reached from MainActivity's buttons, through Driver, on the sample files
 * in the IRpilot folder. Picking a picture adds a selected pilot with a thumbnail, browsing enters
 * a folder and climbs back, and picking code files fills the code buttons, while files without
 * codes leave none. writeFile puts extra files there for these and MainActivityTest.
 */
package com.dalnelio.irpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pictures and LIRC code files picked through FileExplorer. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

	@Test
	public void loadImageAddsSelectedPilotWithThumbnail() {
		Driver d = new Driver();
		d.click(R.id.btnLoadImage);
		assertTrue(d.top instanceof FileExplorer);
		assertEquals(Driver.dir().getPath(), ((TextView) d.top.findViewById(R.id.path)).getText().toString());
		// The picture button lists only images, the three sample pictures in name order after
		// "../"; code files such as nBox.txt are filtered out.
		assertEquals(Arrays.asList("../", "pilot_nbox.png", "sony_rm_ed016.png", "the_ugly.png"), d.rows());

		d.pick("sony_rm_ed016.png");
		assertEquals(d.main, d.top);
		// The picked path is stored whole, and the new pilot becomes the selected one at index 0
		// with one thumbnail.
		assertEquals(new File(Driver.dir(), "sony_rm_ed016.png").getPath(), d.main.cfg.getList().get(0).getImgPath());
		assertEquals(0, d.main.selPilotIdxGet());
		assertEquals(1, d.main.thLayout.getChildCount());
		assertNotNull(d.main.drawView.selectedPilot.getImg());
	}

	@Test
	public void browsesIntoFolderAndBackUp() throws IOException {
		File sub = new File(Driver.dir(), "more");
		sub.mkdirs();
		new File(sub, "tv.bmp").createNewFile();
		new File(sub, "notes.doc").createNewFile();
		Driver d = new Driver();
		d.click(R.id.btnLoadImage);
		d.pick("more/");
		assertEquals(sub.getPath(), ((TextView) d.top.findViewById(R.id.path)).getText().toString());
		// notes.doc is hidden by its extension while tv.bmp matches; "../" then leads back to
		// IRpilot.
		assertEquals(Arrays.asList("../", "tv.bmp"), d.rows());
		d.pick("../");
		assertTrue(d.rows().contains("pilot_nbox.png"));
		d.pick("more/");
		d.pick("tv.bmp");
		assertEquals(new File(sub, "tv.bmp").getPath(), d.main.cfg.getList().get(0).getImgPath());
	}

	@Test
	public void codeFilesGiveOneButtonPerCode() throws IOException {
		Driver d = new Driver();
		d.loadPicture("pilot_nbox.png");
		d.click(R.id.btnLoadLirc2);
		d.dialog(android.app.AlertDialog.BUTTON_NEUTRAL);
		// The neutral button opens FileExplorer for text files, so the pictures are not listed.
		assertFalse(d.rows().contains("pilot_nbox.png"));
		d.pick("nBox.txt");
		assertEquals(10, d.main.codesLayout.getChildCount());
		assertEquals("KEY_POWER", d.main.codeButtons.get(0).getText().toString());

		d.loadCodes("RM-ED016.txt");
		assertEquals(8, d.main.codesLayout.getChildCount());
		// A second load replaces the ten buttons with RM-ED016.txt's eight, whose labels keep the
		// "name " prefix as LircConfig reads it.
		assertEquals("name KEY_POWER", d.main.codeButtons.get(0).getText().toString());

		// A text file without LIRC blocks and an empty file both load and leave no code buttons.
		writeFile("readme.txt", "just some notes\n");
		d.loadCodes("readme.txt");
		assertEquals(0, d.main.codesLayout.getChildCount());
		writeFile("empty.txt", "");
		d.loadCodes("empty.txt");
		assertEquals(0, d.main.codesLayout.getChildCount());
	}

	/**
	 * Writes with the platform's default charset and replaces any file of that name.
	 */
	static void writeFile(String name, String text) throws IOException {
		FileWriter w = new FileWriter(new File(Driver.dir(), name));
		w.write(text);
		w.close();
	}
}
