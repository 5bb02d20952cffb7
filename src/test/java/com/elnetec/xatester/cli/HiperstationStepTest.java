package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HiperstationStepTest {

	@TempDir
	Path dir;

	@Test
	void fakeReportRunShowsTheStepAndItsMiscompare() throws Exception {
		Cli.write(dir, "T1/JCL/JobCard.jcl", "//${userId}J JOB (${accountingInfo}),'TTT',CLASS=A\n");
		Cli.write(dir, "T1/Scenarios/h.scenario", Cli.scenario("<Hiperstation id=\"h1\" datasetName=\"\" "
				+ "description=\"a fake run\" jobLocation=\"JOBDEFINITION\"><Content>//S1 EXEC PGM=EHSBATCH</Content></Hiperstation>"));
		Path context = Cli.write(dir, "T1/Scenarios/h.context", Cli.context("h.scenario", ""));
		Cli cli = Cli.run(dir, "-f", context.toString(), "-host", "localhost", "-port", "16196", "-u", "U", "-p", "P");
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(Files.readString(dir.resolve("T1/Output/h.result")).contains("resultReturnCode=\"0008\""));
		String junit = Files.readString(dir.resolve("T1/Output/h.junit.xml"));
		assertTrue(junit.contains("screens were different"), junit);
	}
}
