/*
 * Runs DbExplorer through Driver: each test loads a picture as a pilot, then opens the database
 * from MainActivity's load-codes button by confirming the dialog with its positive button. The
 * tests check the spinner chain from manufacturer to device type to model, the search list, the
 * code buttons MainActivity builds from the chosen entry, and that reopening the explorer shows
 * the last choice again.
 */
package com.dalnelio.irpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Codes from the bundled database, chosen in the spinners or found by search. */
@RunWith(RobolectricTestRunner.class)
public class DbExplorerTest {

	/**
	 * Returns the same driver for chaining; the assert fails the test if the positive button did
	 * not start DbExplorer.
	 */
	private static Driver openDatabase(Driver d) {
		d.click(R.id.btnLoadLirc2);
		d.dialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(d.top instanceof DbExplorer);
		return d;
	}

	/**
	 * The load-codes button stays hidden until a pilot exists, as MainActivityTest shows, so a
	 * picture is loaded before the database is opened.
	 */
	private static Driver withPicture() {
		Driver d = new Driver();
		d.loadPicture("the_ugly.png");
		return openDatabase(d);
	}

	private static Spinner spinner(Driver d, int id) {
		return (Spinner) d.top.findViewById(id);
	}

	@Test
	public void selectedDeviceCodesBecomeButtonsAndReopenThere() {
		Driver d = withPicture();
		d.choose(R.id.spinner1, "Samsung");
		d.choose(R.id.spinner2, "TV");
		d.choose(R.id.spinner3, "UE40 TV");
		d.click(R.id.sel1_button);

		assertEquals(d.main, d.top);
		assertEquals(6, d.main.codeButtons.size());
		assertEquals("POWER", d.main.codeButtons.get(0).getText().toString());
		d.click(d.codeButton("VOL+"));
		// Pronto: carrier 4145146 / 0x6D, then the burst pairs as they stand: 0x156, 0xAB, 0x15, ...
		assertTrue(Driver.sent().get(0).startsWith("38028,342,171,21,"));

		// Opening the explorer again must show all three spinners set to the entry that was just
		// loaded.
		openDatabase(d);
		assertEquals("Samsung", spinner(d, R.id.spinner1).getSelectedItem());
		assertEquals("TV", spinner(d, R.id.spinner2).getSelectedItem());
		assertEquals("UE40 TV", spinner(d, R.id.spinner3).getSelectedItem());
	}

	@Test
	public void searchListsAtMostTwentyHitsThatLoadTheirCodes() {
		Driver d = withPicture();
		LinearLayout hits = (LinearLayout) d.top.findViewById(R.id.dev_search_list);
		EditText field = (EditText) d.top.findViewById(R.id.editText1);
		// A one-letter query gives no hits, while "Tv" fills the list to exactly twenty rows.
		field.setText("t");
		d.click(R.id.search_button);
		assertEquals(0, hits.getChildCount());
		field.setText("Tv");
		d.click(R.id.search_button);
		assertEquals(20, hits.getChildCount());

		field.setText("ht-");
		d.click(R.id.search_button);
		Button hit = (Button) hits.getChildAt(1);
		// Hit texts are the lower-case manufacturer, type and model joined by tabs, while the
		// spinners then show the display names "Sony" and "HT-RT3".
		assertEquals("sony\thometheater\tHT-RT3", hit.getText().toString());
		d.click(hit);
		assertEquals(d.main, d.top);
		assertEquals(6, d.main.codeButtons.size());
		openDatabase(d);
		assertEquals("Sony", spinner(d, R.id.spinner1).getSelectedItem());
		assertEquals("HT-RT3", spinner(d, R.id.spinner3).getSelectedItem());
	}

	@Test
	public void namesDifferingInCaseOrSpacesShareOneEntry() {
		Driver d = withPicture();
		List<String> manufacturers = d.items(R.id.spinner1);
		// Each spinner list comes sorted and without repeats; per the test's name, names that
		// differ only in case or spaces collapse into one of these entries.
		assertEquals(List.of("LG", "Panasonic", "Philips", "Samsung", "Sony", "Toshiba"), manufacturers);
		d.choose(R.id.spinner1, "Samsung");
		assertEquals(List.of("DVD", "TV"), d.items(R.id.spinner2));
		d.choose(R.id.spinner2, "TV");
		assertEquals(List.of("LE37 TV", "UE32 TV", "UE40 TV", "UE46 TV", "UE55 TV"), d.items(R.id.spinner3));
		d.choose(R.id.spinner1, "Sony");
		assertEquals(List.of("Home Theater", "TV"), d.items(R.id.spinner2));
		d.choose(R.id.spinner2, "Home Theater");
		assertEquals(List.of("HT-CT80", "HT-RT3"), d.items(R.id.spinner3));
	}
}
