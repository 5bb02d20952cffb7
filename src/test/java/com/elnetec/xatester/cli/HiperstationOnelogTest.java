package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LOG(dsn) ONELOG() writes one compare log, dsn.P0000: the step reads it once (it used to read it forever). */
class HiperstationOnelogTest {

	@TempDir
	Path dir;

	@Test
	void theOneCompareLogIsReadOnce() throws Exception {
		Cli.write(dir, "T1/JCL/JobCard.jcl", "//${userId}J JOB (${accountingInfo}),'TTT',CLASS=A\n");
		Cli.write(dir, "host/datasets/HS.CMP.P0000", "COMPARE ZERO");
		Cli.write(dir, "T1/Scenarios/h.scenario", Cli.scenario("<Hiperstation id=\"h1\" description=\"replay\" retrieveCompares=\"true\">"
				+ "<Content>//S1 EXEC PGM=EHSBATCH\n//SYSIN DD *\n REPLAY LOG(HS.CMP) ONELOG()\n/*</Content></Hiperstation>"));
		Path context = Cli.write(dir, "T1/Scenarios/h.context", Cli.context("h.scenario", ""));
		Cli cli = Cli.run(dir, "-f", context.toString(), "-host", "localhost", "-port", "16196", "-u", "U", "-p", "P");
		assertEquals(0, cli.exitCode, cli.output);
		String result = Files.readString(dir.resolve("T1/Output/h.result"));
		assertTrue(result.contains("<Result><![CDATA[COMPARE ZERO]]>"), result);
	}
}
