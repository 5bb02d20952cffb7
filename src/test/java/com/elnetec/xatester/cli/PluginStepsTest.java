/*
 * Runs EnterpriseData and Unittest steps through the command line and reads back the JUnit reports
 * and the JCL of the submitted job. The tests place datasets under dir/host/datasets and read the
 * first submitted job's JCL from dir/host/jes. The shared SCENARIO has one passing and one failing
 * test case, so every report shows both outcomes. Runs are started either through Cli.run or
 * through Cli.runMain with a named main class.
 */
package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EnterpriseData and Unittest steps, run from the program's start on the stand-ins. */
class PluginStepsTest {

	@TempDir
	Path dir;

	/**
	 * Connection and credentials are appended to every run by args. XATUSER is the user id that
	 * appears in the generated dataset names, as the BININP check shows.
	 */
	static final String[] HOST = {"-host", "localhost", "-port", "16196", "-u", "XATUSER", "-p", "PW"};

	/**
	 * TC1 expects back the value A it was given and passes. TC2 expects B for an input of A and
	 * fails, which the reports show as Actual: A Expected: B.
	 */
	static final String SCENARIO = "<testscenario name=\"PGM1_test\"><testcases>"
			+ "<testcase name=\"TC1\" target=\"PGM1\"><input field=\"F\" value=\"A\"/><check field=\"F\" expected=\"A\"/></testcase>"
			+ "<testcase name=\"TC2\" target=\"PGM1\"><input field=\"F\" value=\"A\"/><check field=\"F\" expected=\"B\"/></testcase>"
			+ "</testcases></testscenario>";

	/**
	 * The options come out as -f file, then the extra options, then HOST.
	 */
	static String[] args(String file, String... more) {
		return Cli.concat(Cli.concat(new String[] {"-f", file}, more), HOST);
	}

	/** The licence check refuses under the Eclipse application start. */
	@Test
	void enterpriseDataIsRefusedItsLicence() throws Exception {
		// The EnterpriseData step is the only step of the scenario, and the returned path is what
		// -f runs.
		String context = Cli.scenarioAndContext(dir, "e",
				"<EnterpriseData repository=\"R\" specification=\"S\" specificationtype=\"T\" enginecompatibilitytype=\"RDX\"/>");
		// runMain starts the launcher class with no extra environment variables. The -ces, -faip,
		// -fap and -faw options sit between -f and HOST.
		Cli cli = Cli.runMain(dir, Map.of(), "org.eclipse.equinox.launcher.Main",
				args(context, "-ces", "http://localhost:1/", "-faip", "localhost", "-fap", "1", "-faw", dir.toString()));
		// The licence refusal leaves the exit code at 0 and is found only in the JUnit report.
		assertEquals(0, cli.exitCode, cli.output);
		String junit = Files.readString(dir.resolve("T1/Output/e.junit.xml"));
		assertTrue(junit.contains("Enterprise Data Specification validation exception :The licence server"), junit);
	}

	/** -j: the context is made for the .testscenario; the runner JCL is submitted; one JUnit entry per test case. */
	@Test
	void testScenarioRunsWithTheRunnerJclGiven() throws Exception {
		Path scenario = Cli.write(dir, "T1/Scenarios/PGM1_test.testscenario", SCENARIO);
		// The file is written at T1/JCL/Runner.jcl while -j names JCL/Runner.jcl, so the path is
		// taken relative to the T1 test folder. ${userId}, ${accountingInfo} and
		// ${TOTALTEST_BININP} are left for the run to fill in.
		Cli.write(dir, "T1/JCL/Runner.jcl", "//${userId} JOB (${accountingInfo}),'TTT'\n//RUNNER EXEC PGM=TTTRUNNR\n"
				+ "//BININP DD DSN=${TOTALTEST_BININP}\n//SYSOUT DD SYSOUT=*\n");
		Cli cli = Cli.run(dir, args(scenario.toString(), "-j", "JCL/Runner.jcl"));
		assertEquals(0, cli.exitCode, cli.output);
		// ${TOTALTEST_BININP} is filled in as XATUSER.TTT.BININP, built from the user id in HOST.
		assertTrue(Files.readString(dir.resolve("host/jes/JOB00001/3.JES2.JESJCL")).contains("//BININP DD DSN=XATUSER.TTT.BININP"));
		String junit = Files.readString(dir.resolve("T1/Output/PGM1_test.junit.xml"));
		// A passing case appears as a self-closed testcase element, and the failing TC2 carries
		// the mismatch in its failure text.
		assertTrue(junit.contains("name=\"Unit Test: Test Case: TC1 for program: PGM1\" />"), junit);
		assertTrue(junit.contains("Actual: A Expected: B</failure>"), junit);
	}

	/** Without runner JCL the host builds it (TTTRUNNR) from the load libraries; here for a .testsuite. */
	@Test
	void contextWithUnittestStepHasTheRunnerJclBuiltOnTheHost() throws Exception {
		Cli.write(dir, "T1/Scenarios/PGM1_test.testscenario", SCENARIO);
		Cli.write(dir, "T1/Scenarios/all.testsuite", "<testsuite><testscenario path=\"PGM1_test.testscenario\"/></testsuite>");
		// Places the TTTRUNNR member that the host-built runner JCL executes.
		Cli.write(dir, "host/datasets/XATUSER.TTT.LOAD/TTTRUNNR", "V1");
		// The XaUnit path element of Cli.context is replaced by an inline Test holding a Unittest
		// step. The unittest.loadlibraries parameter supplies XATUSER.LOAD, which must show up as
		// STEPLIB.
		Path context = Cli.write(dir, "T1/Scenarios/u.context", Cli.context("u.context",
				"<ExtensionData><Parameter key=\"unittest.loadlibraries\"><Value>XATUSER.LOAD</Value></Parameter></ExtensionData>")
				.replace("<XaUnit path=\"u.context\"/>", "<XaUnit><Test><Unittest moduleName=\"PGM1\" testscenariopath=\"all.testsuite\"/></Test></XaUnit>"));
		Cli cli = Cli.run(dir, args(context.toString()));
		assertEquals(0, cli.exitCode, cli.output);
		String jcl = Files.readString(dir.resolve("host/jes/JOB00001/3.JES2.JESJCL"));
		assertTrue(jcl.contains("EXEC PGM=TTTRUNNR") && jcl.contains("//STEPLIB  DD DISP=SHR,DSN=XATUSER.LOAD"), jcl);
		String junit = Files.readString(dir.resolve("T1/Output/u.junit.xml"));
		assertTrue(junit.contains("TC1") && junit.contains("Actual: A Expected: B</failure>"), junit);
	}

	/** The suite JUnit report lists the test cases of a unit test run from a context in another test folder. */
	@Test
	void suiteJUnitReportListsTheUnitTestCasesOfAContextInAnotherFolder() throws Exception {
		// The scenario and context live in T2 while the suite lives in T1. The suite path
		// ../../T2/Scenarios/u.context climbs from T1/Suites back to dir.
		Cli.write(dir, "T2/Scenarios/PGM1_test.testscenario", SCENARIO);
		Cli.write(dir, "host/datasets/XATUSER.TTT.LOAD/TTTRUNNR", "V1");
		Cli.write(dir, "T2/Scenarios/u.context", Cli.context("u.context",
				"<ExtensionData><Parameter key=\"unittest.loadlibraries\"><Value>XATUSER.LOAD</Value></Parameter></ExtensionData>")
				.replace("<XaUnit path=\"u.context\"/>", "<XaUnit><Test><Unittest moduleName=\"PGM1\" testscenariopath=\"PGM1_test.testscenario\"/></Test></XaUnit>"));
		Path suite = Cli.write(dir, "T1/Suites/s.suite", "<XaSuite " + Cli.NS + " name=\"S\"><XaUnits>"
				+ "<Path>../../T2/Scenarios/u.context</Path></XaUnits></XaSuite>");
		Cli cli = Cli.run(dir, args(suite.toString(), "-r", dir.toString()));
		assertEquals(0, cli.exitCode, cli.output);
		// The report is named after the suite and written to T1/Output, even though the unit test
		// ran from a context in T2.
		String junit = Files.readString(dir.resolve("T1/Output/s.suite.junit.xml"));
		assertTrue(junit.contains("name=\"Unit Test: Test Case: TC1 for program: PGM1\" />"), junit);
	}
}
