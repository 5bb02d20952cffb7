/*
 * Runs Hiperstation steps through the command line and checks what lands in the result and JUnit
 * files, then calls the report analyzers directly on report text. The host's datasets are plain
 * files under dir/host/datasets, so each test writes the ones the step should find before it runs.
 */
package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.hiperstation.HiperstationComponent;
import com.elnetec.xatester.hiperstation.HiperstationFakeReport;
import com.elnetec.xatester.hiperstation.report.HiperstationCompareReportAnalyzer;
import com.elnetec.xatester.hiperstation.report.HiperstationJournalReportAnalyzer;
import com.elnetec.xatester.hiperstation.report.HiperstationSummaryReportAnalyzer;
import com.elnetec.xatester.hiperstation.report.ScreenCompare;
import com.elnetec.xatester.hiperstation.report.Summary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HiperstationStepTest {

	@TempDir
	Path dir;

	@Test
	void fakeReportRunShowsTheStepAndItsMiscompare() throws Exception {
		// Writes the job card that Job steps put in front of their JCL.
		Cli.jobCard(dir);
		Cli cli = Cli.onHost(dir, "-f", Cli.scenarioAndContext(dir, "h", "<Hiperstation id=\"h1\" datasetName=\"\" "
				+ "description=\"a fake run\" jobLocation=\"JOBDEFINITION\"><Content>//S1 EXEC PGM=EHSBATCH</Content></Hiperstation>"));
		assertEquals(0, cli.exitCode, cli.output);
		// Return code 0008 is expected in the result while the process itself exits 0, so a
		// failing step does not change the CLI's exit code.
		assertTrue(Files.readString(dir.resolve("T1/Output/h.result")).contains("resultReturnCode=\"0008\""));
		String junit = Files.readString(dir.resolve("T1/Output/h.junit.xml"));
		assertTrue(junit.contains("screens were different"), junit);
	}

	/** The JCL goes to the host's JES; the LOG, JOURNAL and SUMMARY datasets named in its SYSIN are read back. */
	@Test
	void realRunReadsTheReportDatasetsNamedInTheJcl() throws Exception {
		Cli.jobCard(dir);
		// Two compare logs numbered P0001 and P0002 under the LOG prefix HS.CMP, one journal under
		// HS.JRN and a summary named exactly HS.SUM, matching the names the SYSIN below uses.
		Cli.write(dir, "host/datasets/HS.CMP.P0001", "COMPARE ONE");
		Cli.write(dir, "host/datasets/HS.CMP.P0002", "COMPARE TWO");
		Cli.write(dir, "host/datasets/HS.JRN.P0001", "JOURNAL ONE");
		Cli.write(dir, "host/datasets/HS.SUM", "SUMMARY ONE");
		Cli cli = Cli.onHost(dir, "-f", Cli.scenarioAndContext(dir, "h", "<Hiperstation id=\"h1\" description=\"replay\" retrieveCompares=\"true\" "
				+ "retrieveJournals=\"true\" retrieveSummaries=\"true\"><Content>//* RC=0008\n//S1 EXEC PGM=EHSBATCH\n//SYSIN DD *\n"
				+ " REPLAY LOG(HS.CMP) JOURNAL(HS.JRN) SUMMARY(HS.SUM)\n/*</Content></Hiperstation>"));
		assertEquals(0, cli.exitCode, cli.output);
		String result = Files.readString(dir.resolve("T1/Output/h.result"));
		// Both compare logs end up in one Result block, joined by a newline in P0001, P0002 order.
		assertTrue(result.contains("<Result><![CDATA[COMPARE ONE\nCOMPARE TWO]]>") && result.contains("JOURNAL ONE")
				&& result.contains("SUMMARY ONE") && result.contains("resultReturnCode=\"0008\""), result);
		assertTrue(Files.readString(dir.resolve("T1/Output/h.junit.xml")).contains("<failure>One or more actual and expected screens were different"));
	}

	/** LOG(dsn) ONELOG() writes one compare log, dsn.P0000: the step reads it once. */
	@Test
	void theOneCompareLogIsReadOnce() throws Exception {
		Cli.jobCard(dir);
		// Only P0000 exists, the single log that ONELOG() produces.
		Cli.write(dir, "host/datasets/HS.CMP.P0000", "COMPARE ZERO");
		Cli cli = Cli.onHost(dir, "-f", Cli.scenarioAndContext(dir, "h", "<Hiperstation id=\"h1\" description=\"replay\" retrieveCompares=\"true\">"
				+ "<Content>//S1 EXEC PGM=EHSBATCH\n//SYSIN DD *\n REPLAY LOG(HS.CMP) ONELOG()\n/*</Content></Hiperstation>"));
		assertEquals(0, cli.exitCode, cli.output);
		String result = Files.readString(dir.resolve("T1/Output/h.result"));
		// Exactly one copy is expected: the CDATA closes right after the text, so a second read
		// would break the match.
		assertTrue(result.contains("<Result><![CDATA[COMPARE ZERO]]>"), result);
	}

	/** Nothing in the program calls the report analyzers, so they are given report text here. */
	@Test
	void analyzersTurnReportTextIntoScreensAndSummaries() {
		// The fake report yields three screen compares, and the first is checked field by field.
		List<ScreenCompare> screens = new HiperstationCompareReportAnalyzer().parse(HiperstationFakeReport.getReport()).getScreenCompares();
		assertEquals(3, screens.size());
		ScreenCompare first = screens.get(0);
		assertEquals(List.of("A01TSO", "CW010001", "0000002", "SDFLIST"), List.of(first.getGroup(), first.getTerminalId(), first.getScreenId(), first.getScript()));
		assertTrue(first.isDifferent() && first.getActual().getContent().contains("PREFIX=HS*") && first.getExpected().getContent().contains("PREFIX=DFHDLP0*"));
		// Journal and summary text go in through the builder. From 'JOURNAL NAME: G1 ... TERMINAL
		// ID: T1' and 'IMAGE #:7 SCRIPT: S1', the test expects group G1, terminal T1, screen 7 and
		// script S1.
		HiperstationComponent c = HiperstationComponent.createBuilder()
				.setResultJournal("1\n0TRANSACTION JOURNAL NAME: G1 TIME: 10 TERMINAL ID: T1 TPF\n0OUTPUT SCREEN IMAGE #:7 SCRIPT: S1 RESPONSE TIME: 1\n A\n"
						+ "0USER INPUT AND PREVIOUS OUTPUT MERGED RESPONSE TIME: 1\n A")
				.setResultSummary("1\n0HIPERSTATION - SUMMARY REPORT NAME: G1 TIME: 10\n0COUNTS\n SCREENS 1").build();
		ScreenCompare journal = new HiperstationJournalReportAnalyzer().parse(c).getScreens().get(0);
		assertEquals(List.of("G1", "T1", "7", "S1"), List.of(journal.getGroup(), journal.getTerminalId(), journal.getScreenId(), journal.getScript()));
		assertFalse(journal.isDifferent());
		Summary summary = new HiperstationSummaryReportAnalyzer().parse(c).getSummaries().get(0);
		assertEquals(List.of("G1", " SCREENS 1"), List.of(summary.getGroup(), summary.getLines().get(0)));
	}
}
