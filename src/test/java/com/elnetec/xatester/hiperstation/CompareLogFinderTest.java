package com.elnetec.xatester.hiperstation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The Hiperstation step reads back the report datasets its SYSIN names; these rules give their names. */
class CompareLogFinderTest {

	@Test
	void compareLogDatasetsComeFromLogXlogAndOnelog() {
		String sysin = " REPLAY XLOG('HS.X') LOG(HS.Y)\n"	// XLOG wins on its line, quotes dropped
				+ " REPLAY LOG(*) SPEED(1)\n"			// to SYSOUT: no dataset
				+ " REPLAY LOG(HS.P) ONELOG()\n"		// ONELOG: only generation P0000
				+ " REPLAY LOG(HS.G.*) SPEED(1)\n"	// a '*' pattern is kept for the numbering
				+ " REPLAY XLOG(HS.Z)";					// operand at the line's end
		// Plain and quoted names gain .P* for the generation, ONELOG fixes it to P0000, names
		// already ending in .* stay as they are, and LOG(*) adds no name.
		assertEquals(List.of("HS.X.P*", "HS.P.P0000", "HS.G.*", "HS.Z.P*"), CompareLogFinder.getCompareLogsDSN(sysin));
		assertTrue(CompareLogFinder.isCompareLogInSysOut(sysin));
		// Only LOG(*) counts as SYSOUT; XLOG(*) alone does not.
		assertFalse(CompareLogFinder.isCompareLogInSysOut(" REPLAY XLOG(*) "));
		// The '*' becomes the generation, zero-padded to four digits, so 12 gives P0012.
		assertEquals("HS.X.P0001", CompareLogFinder.getDNS("HS.X.P*", 1));
		assertEquals("HS.X.P0012", CompareLogFinder.getDNS("HS.X.P*", 12));
		assertEquals("HS.SUM", CompareLogFinder.getDNS("HS.SUM", 3));
	}

	@Test
	void journalDatasetsAreNumberedAndSummaryDatasetsAreNot() {
		String sysin = " REPLAY JOURNAL('HS.J') SUMMARY('HS.S')\n REPLAY JOURNAL(*) SUMMARY(*)\n REPLAY JOURNAL(HS.K.*)";
		assertEquals(List.of("HS.J.P*", "HS.K.*"), CompareLogFinder.getJournalDSN(sysin));
		assertEquals(List.of("HS.S"), CompareLogFinder.getSummaryDSN(sysin));
		assertTrue(CompareLogFinder.isJournalLogInSysOut(sysin));
	}
}
