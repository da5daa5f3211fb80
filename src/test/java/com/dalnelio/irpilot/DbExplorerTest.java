package com.dalnelio.irpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5, J6: codes from the bundled database, chosen in the spinners or found by search. */
@RunWith(RobolectricTestRunner.class)
public class DbExplorerTest {

	private static Driver openDatabase(Driver d) {
		d.click(R.id.btnLoadLirc2);
		d.dialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(d.top instanceof DbExplorer);
		return d;
	}

	private static Driver withPicture() {
		Driver d = new Driver();
		d.loadPicture("the_ugly.png");
		return openDatabase(d);
	}

	private static Spinner spinner(Driver d, int id) {
		return (Spinner) d.top.findViewById(id);
	}

	private static List<String> items(Spinner s) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			items.add((String) s.getAdapter().getItem(i));
		}
		return items;
	}

	private static void choose(Driver d, int id, String item) {
		Spinner s = spinner(d, id);
		s.setSelection(items(s).indexOf(item));
		Driver.idle(java.time.Duration.ofMillis(100));
	}

	@Test
	public void selectedDeviceCodesBecomeButtonsAndReopenThere() {
		Driver d = withPicture();
		choose(d, R.id.spinner1, "Samsung");
		choose(d, R.id.spinner2, "TV");
		choose(d, R.id.spinner3, "UE40 TV");
		d.click(R.id.sel1_button);

		assertEquals(d.main, d.top);
		assertEquals(6, d.main.codeButtons.size());
		assertEquals("POWER", d.main.codeButtons.get(0).getText().toString());
		d.click(d.codeButton("VOL+"));
		// Pronto: carrier 4145146 / 0x6D, then the burst pairs as they stand: 0x156, 0xAB, 0x15, ...
		assertTrue(Driver.sent().get(0).startsWith("38028,342,171,21,"));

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
		field.setText("t");
		d.click(R.id.search_button);
		assertEquals(0, hits.getChildCount());
		field.setText("Tv");
		d.click(R.id.search_button);
		assertEquals(20, hits.getChildCount());

		field.setText("ht-");
		d.click(R.id.search_button);
		Button hit = (Button) hits.getChildAt(1);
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
		List<String> manufacturers = items(spinner(d, R.id.spinner1));
		assertEquals(List.of("LG", "Panasonic", "Philips", "Samsung", "Sony", "Toshiba"), manufacturers);
		choose(d, R.id.spinner1, "Samsung");
		assertEquals(List.of("DVD", "TV"), items(spinner(d, R.id.spinner2)));
		choose(d, R.id.spinner2, "TV");
		assertEquals(List.of("LE37 TV", "UE32 TV", "UE40 TV", "UE46 TV", "UE55 TV"), items(spinner(d, R.id.spinner3)));
		choose(d, R.id.spinner1, "Sony");
		assertEquals(List.of("Home Theater", "TV"), items(spinner(d, R.id.spinner2)));
		choose(d, R.id.spinner2, "Home Theater");
		assertEquals(List.of("HT-CT80", "HT-RT3"), items(spinner(d, R.id.spinner3)));
	}
}
