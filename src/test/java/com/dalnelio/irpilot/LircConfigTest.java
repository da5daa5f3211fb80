/*
 * Runs LircConfig without an activity: code files are read as lines from src/main/res/raw and
 * passed to init, database entries as tab-separated lines to initFromDb. getIrSequence gives a
 * comma-joined string, carrier frequency first and then durations counted in carrier periods, or
 * null for a name with no code.
 */
package com.dalnelio.irpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** LircConfig's parsing of the two LIRC formats and of database lines, and the codes it sends. */
public class LircConfigTest {

	/**
	 * The path is relative to the working directory, so these tests must run from the module
	 * folder.
	 */
	private static LircConfig load(String raw) throws IOException {
		LircConfig lc = new LircConfig();
		lc.init(Files.readAllLines(Paths.get("src/main/res/raw", raw)));
		return lc;
	}

	@Test
	public void spaceEncodedHexCodesGiveHeaderPreDataDataTrailAndGap() throws IOException {
		LircConfig lc = load("nbox");
		assertEquals(10, lc.getCodesCount());
		assertEquals("KEY_POWER", lc.getCode(0).getText());
		assertEquals("0x08F7", lc.getCode(0).getCode());
		// 38000 Hz counts 26 us a period: header 9000/4500, then pre_data 0x40BF and 0x08F7
		// (bits MSB first, one = 560/1690, zero = 560/560), ptrail 560, and the gap 108000.
		String seq = lc.getIrSequence("KEY_POWER");
		assertTrue(seq.startsWith("38000,346,173,21,21,21,65,21,21,21,21,21,21,21,21,21,21,21,21,21,65,21,21,21,65,"));
		assertTrue(seq.endsWith(",21,21,21,65,21,65,21,65,21,4153"));
		// One frequency, two header counts, 32 bits as 64 counts, then the trail and the gap.
		assertEquals(1 + 2 + 64 + 2, seq.split(",").length);
	}

	@Test
	public void minRepeatSendsTheFrameThatOften() throws IOException {
		List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("src/main/res/raw", "nbox")));
		// Puts "min_repeat 2" just above the gap line, found by its exact text and spacing in the
		// file.
		lines.add(lines.indexOf("  gap          108000"), "  min_repeat 2");
		LircConfig lc = new LircConfig();
		lc.init(lines);
		String once = load("nbox").getIrSequence("KEY_OK");
		// With the repeat, the frame is sent twice: the whole single frame, then the same frame
		// again without its leading frequency.
		assertEquals(once + "," + once.substring("38000,".length()), lc.getIrSequence("KEY_OK"));
	}

	@Test
	public void rawCodesGiveCountsOfTheFrequencyAndTheGap() throws IOException {
		LircConfig lc = load("rm_ed016");
		assertEquals(8, lc.getCodesCount());
		assertEquals("name KEY_VOLUMEUP", lc.getCode(1).getText());
		// 40000 Hz counts 25 us a period: SIRC header 2400/600, bits 1200 or 600, gap 25000
		String seq = lc.getIrSequence("name KEY_POWER");
		assertTrue(seq.startsWith("40000,96,24,48,24,24,24,48,24,"));
		assertTrue(seq.endsWith(",24,24,24,1000"));
		// Frequency, 25 counts from the raw pulses and spaces, then the gap.
		assertEquals(1 + 25 + 1, seq.split(",").length);
	}

	@Test
	public void databaseLinesRepeatTheBurstsAndSendProntoCounts() {
		LircConfig lc = new LircConfig();
		// Each line holds name, repeat count and Pronto words split by tabs; the line without tabs
		// and the empty line give no code.
		lc.initFromDb(new String[] { "POWER\t2\t0000 006D 0001 0000 0010 0020", "no fields", "" });
		assertEquals(1, lc.getCodesCount());
		// A repeat of 2 doubles the burst pair 0010 0020 in the stored code.
		assertEquals("0000 006D 0001 0000 0010 0020 0010 0020", lc.getCode(0).getCode());
		// Burst words are hex, so 0010 and 0020 become 16 and 32; the sequence ends with a comma
		// after its last count.
		assertEquals("38028,16,32,16,32,", lc.getIrSequence("POWER"));
		assertNull(lc.getIrSequence("VOL+"));
	}

	@Test
	public void fileOfNeitherFormatHasNoCodes() {
		LircConfig lc = new LircConfig();
		// A remote block holding neither format's codes yields no codes and no sequence.
		lc.init(List.of("begin remote", "  name x", "  flags SHIFT_ENC", "end remote"));
		assertEquals(0, lc.getCodesCount());
		assertNull(lc.getIrSequence("x"));
	}
}
