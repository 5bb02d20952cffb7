/*
 * End-to-end checks that start the command line in a separate JVM through Cli and judge it by its
 * exit code, its console output and the files it writes under the test's temporary folder.
 */
package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

	@TempDir
	Path dir;

	@Test
	void helpPrintsTheOptions() throws Exception {
		Cli cli = Cli.run(dir, "-help");
		// Help ends with exit code 255, the same code the failing argument checks below expect,
		// not 0.
		assertEquals(255, cli.exitCode);
		assertTrue(cli.output.contains("usage: TotalTestFTCLI"), cli.output);
		assertTrue(cli.output.contains("--context-variables"), cli.output);
	}

	@Test
	void argumentChecksAnswerWithTheirOwnMessages() throws Exception {
		// A real context file, so that -f points at something that exists and each case fails on
		// its own check.
		String file = Cli.write(dir, "T1/Scenarios/a.context", Cli.context("a.scenario", "")).toString();
		// Each row holds the expected message first and then the arguments. The 53 A's are one
		// over the 52-character limit, and 'b' in -ctxvars has no '=' value.
		String[][] cases = {
				{"File path must be set with -file option", "-host", "localhost", "-port", "1", "-u", "U", "-p", "P"},
				{"The --server and the --configuration-directory options cannot both be specified", "-f", file, "-e", "E",
						"-u", "U", "-p", "P", "-s", "http://localhost:1/", "-cfgdir", dir.toString()},
				{"No authentication method specified.", "-f", file, "-host", "localhost", "-port", "1", "-u", "U"},
				{"-port parameter is not numeric", "-f", file, "-host", "localhost", "-port", "abc", "-u", "U", "-p", "P"},
				{"Accounting Information can not be greater than 52 characters", "-f", file, "-host", "localhost", "-port",
						"1", "-u", "U", "-p", "P", "-a", "A".repeat(53)},
				{"value to the context-variables option is invalid", "-f", file, "-host", "localhost", "-port", "1", "-u",
						"U", "-p", "P", "-ctxvars", "a=1,b"},
				{"Password option should not be specified with passticket.", "-f", file, "-host", "localhost", "-port",
						"1", "-u", "U", "-p", "P", "-passticket"}};
		for (String[] c : cases) {
			String[] args = Arrays.copyOfRange(c, 1, c.length);
			Cli cli = Cli.run(dir, args);
			assertEquals(255, cli.exitCode, cli.output);
			assertTrue(cli.output.contains(c[0]), c[0] + " not in: " + cli.output);
		}
	}

	@Test
	void contextWithALogStepRunsToTheEnd() throws Exception {
		// onHost adds the host, port 16196 and credentials, and the context and scenario are
		// written under T1/Scenarios.
		Cli cli = Cli.onHost(dir, "-f", Cli.scenarioAndContext(dir, "a", "<Log>Hello from a</Log>"));
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(cli.output.contains("Hello from a"), cli.output);
		// Every output name comes from the context name 'a': the generated suite goes to
		// T1/Suites, and the results and reports go to T1/Output.
		for (String name : new String[] {"Suites/a.cli.suite", "Output/a.cli.suiteresult", "Output/a.result", "Output/a.log",
				"Output/a.junit.xml", "Output/a.sonar.xml", "Output/a.cli.suite.junit.xml", "Output/a.cli.suite.sonar.xml"}) {
			assertTrue(Files.exists(dir.resolve("T1").resolve(name)), name);
		}
		assertTrue(Files.readString(dir.resolve("T1/Output/a.result")).contains("SUCCESS"));
	}
}
