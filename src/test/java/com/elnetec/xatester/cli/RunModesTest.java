/*
 * Runs single contexts, scenario files, folders and suites through the command line, and checks
 * how the options change what runs and which files appear. Every run gets -u USER -p PW, and
 * runHost adds -host localhost -port 16196. Contexts written by the four-argument scenario helper
 * name an environment that either matches that host and port or not. Later runs in a test reuse
 * the folder of earlier ones, so several assertions depend on what a new run removes or rewrites
 * in T1/Output and T1/Suites.
 */
package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs by file, folder and suite, environments from a configuration folder, and run options. */
class RunModesTest {

	@TempDir
	Path dir;

	/**
	 * Credentials go last, after the caller's options.
	 */
	private Cli run(String... args) throws Exception {
		return Cli.run(dir, Cli.concat(args, "-u", "USER", "-p", "PW"));
	}

	/**
	 * Host and port are placed before the credentials that run appends.
	 */
	private Cli runHost(String... args) throws Exception {
		return run(Cli.concat(args, "-host", "localhost", "-port", "16196"));
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	/**
	 * Adds componentNameUnderTest to the XaUnit root of the scenario; program-name filters match
	 * against this value.
	 */
	private void scenario(String name, String cut, String steps) throws Exception {
		Cli.write(dir, name + ".scenario", Cli.scenario(steps).replace("<XaUnit ", "<XaUnit componentNameUnderTest=\"" + cut + "\" "));
	}

	/** The scenario with a context for the environment env beside it. */
	private void scenario(String name, String cut, String steps, String env) throws Exception {
		scenario(name, cut, steps);
		// The text of Cli.context is expected to hold localhost:16196, which is swapped for env.
		// Passing localhost:16196 leaves it unchanged and so matches runHost.
		Cli.write(dir, name + ".context", Cli.context(Path.of(name).getFileName() + ".scenario", "").replace("localhost:16196", env));
	}

	@Test
	void scenarioFileGetsAContextAndFolderWithUseScenarioFilesFindsScenarios() throws Exception {
		scenario("T1/Scenarios/a", "PGM1", "<Log>Hello a</Log>");
		scenario("T1/Scenarios/b", "PGM2", "<Log>Hello b</Log>");
		// Running a .scenario file directly writes a context beside it, naming the environment
		// after the host and port.
		Cli cli = runHost("-f", dir.resolve("T1/Scenarios/a.scenario").toString());
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(read("T1/Scenarios/a.context").contains("environment=\"localhost:16196\""));
		assertTrue(read("T1/Output/a.result").contains("resultType=\"SUCCESS\""));
		// Only a was run, so no context exists for b.
		assertFalse(Files.exists(dir.resolve("T1/Scenarios/b.context")));

		// With -U the folder run picks up both scenario files and lists them in a suite written to
		// T1/Suites.
		cli = runHost("-f", dir.resolve("T1/Scenarios").toString(), "-U");
		assertEquals(0, cli.exitCode, cli.output);
		String suite = read("T1/Suites/Scenarios.cli.suite");
		assertTrue(suite.contains("a.scenario") && suite.contains("b.scenario"), suite);
		assertTrue(cli.output.contains("Hello b"), cli.output);
	}

	@Test
	void resultFileIsInTheUtf8ItsHeaderDeclaresWhateverTheDefaultCharset() throws Exception {
		scenario("T1/Scenarios/a", "PGM1", "<Log>Gr\u00fc\u00dfe</Log>");
		// JAVA_TOOL_OPTIONS makes ISO-8859-1 the default charset of the started JVM, so a result
		// written in the default charset would not read back as UTF-8.
		Cli cli = Cli.runMain(dir, Map.of("JAVA_TOOL_OPTIONS", "-Dfile.encoding=ISO-8859-1"), XaTesterCmd.class.getName(),
				"-f", dir.resolve("T1/Scenarios/a.scenario").toString(), "-host", "localhost", "-port", "16196", "-u", "USER", "-p", "PW", "-log", "ERROR");
		assertEquals(0, cli.exitCode, cli.output);
		// Files.readString decodes UTF-8, so ü and ß are found only if the result was written in
		// UTF-8.
		assertTrue(read("T1/Output/a.result").contains("Gr\u00fc\u00dfe"));
	}

	@Test
	void folderRunsContextsOfTheEnvironmentFilteredByProgramNames() throws Exception {
		// a matches the host and port, b names OTHER, and c matches but sits in a subfolder.
		scenario("T1/Scenarios/a", "PGM1", "<Log>a</Log>", "localhost:16196");
		scenario("T1/Scenarios/b", "PGM2", "<Log>b</Log>", "OTHER");
		scenario("T1/Scenarios/sub/c", "PGM3", "<Log>c</Log>", "localhost:16196");
		// The program list names only PGM3, a COB program.
		Cli.write(dir, "T1/programs.json", "{\"programs\":[{\"programName\":\"PGM3\",\"programLanguage\":\"COB\"}]}");
		String folder = dir.resolve("T1/Scenarios").toString();
		String suite = "T1/Suites/Scenarios.cli.suite";

		// Without -R only a is chosen: b names another environment and c lies in a subfolder.
		assertEquals(0, runHost("-f", folder).exitCode);
		assertTrue(read(suite).contains("a.context") && !read(suite).contains("b.context") && !read(suite).contains("c.context"),
				read(suite));
		assertEquals(0, runHost("-f", folder, "-R").exitCode);
		assertTrue(read(suite).contains("a.context") && read(suite).contains("sub/c.context"), read(suite));
		// With -R, PGM1 is filtered out, b still fails the environment match, and sub/c for PGM3
		// stays.
		assertEquals(0, runHost("-f", folder, "-R", "-pn", "pgm2,PGM3").exitCode);
		assertTrue(!read(suite).contains("a.context") && read(suite).contains("sub/c.context"), read(suite));
		// The list file sits at T1/programs.json while -pnf names it by its bare file name.
		assertEquals(0, runHost("-f", folder, "-R", "-pnf", "programs.json").exitCode);
		assertTrue(!read(suite).contains("a.context") && read(suite).contains("sub/c.context"), read(suite));

		// -pn and -pnf together are rejected with exit code 255.
		Cli cli = runHost("-f", folder, "-pn", "PGM1", "-pnf", "programs.json");
		assertEquals(255, cli.exitCode);
		assertTrue(cli.output.contains("Both program-names and program-names-file parameters are provided."), cli.output);
	}

	@Test
	void suiteRunsEveryContextAndHaltsAtTheFirstFailure() throws Exception {
		// a fails its Verify because 1 == 2 is false, while b only logs.
		scenario("T1/Scenarios/a", "PGM1", "<Verify name=\"chk\"><Statement>1 == 2</Statement></Verify>", "localhost:16196");
		scenario("T1/Scenarios/b", "PGM2", "<Log>b</Log>", "localhost:16196");
		String suite = Cli.write(dir, "T1/Suites/s.suite", "<XaSuite " + Cli.NS + " name=\"S\"><XaUnits><Path>../Scenarios/a.context</Path>"
				+ "<Path>../Scenarios/b.context</Path></XaUnits></XaSuite>").toString();

		// Without -h both contexts run; the exit code stays 0 and the suite result counts 1 failed
		// out of 2.
		assertEquals(0, runHost("-f", suite).exitCode);
		assertTrue(read("T1/Output/s.suiteresult").contains("Total 1 tests failed out of 2 tests."));
		assertTrue(Files.exists(dir.resolve("T1/Output/b.result")));

		// With -h the run stops after a fails. b.result, left by the previous run, must be gone,
		// so the new run does not keep the earlier output.
		Cli cli = runHost("-f", suite, "-h");
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(cli.output.contains("Therefore the execution is stopped."), cli.output);
		assertTrue(Files.exists(dir.resolve("T1/Output/a.result")));
		assertFalse(Files.exists(dir.resolve("T1/Output/b.result")));
	}

	@Test
	void suiteResultHoldsTheLogOfAFailedScenario() throws Exception {
		// The Unittest step names a.testscenario, which was never written, so the scenario fails
		// after logging its first message.
		scenario("T1/Scenarios/a", "PGM1", "<Log>Before the failure</Log><Unittest moduleName=\"PGM1\" testscenariopath=\"a.testscenario\"/>",
				"localhost:16196");
		assertEquals(0, runHost("-f", dir.resolve("T1/Scenarios/a.context").toString()).exitCode);
		// The suite result written for a single-context run carries the failed scenario's log.
		assertTrue(read("T1/Output/a.cli.suiteresult").contains("Before the failure"), read("T1/Output/a.cli.suiteresult"));
	}

	@Test
	void exampleConfigurationFolderGivesTheEnvironment() throws Exception {
		// Copies the example folder from the working directory, so that folder must exist next to
		// where the tests run.
		FileUtils.copyDirectory(Path.of("example").toFile(), dir.resolve("example").toFile());
		String root = dir.resolve("example").toString();

		// -r sets the root, while -f and -cfgdir are given relative to it; ENV1 comes from the
		// config folder and -a supplies the accounting info.
		Cli cli = run("-r", root, "-f", "T1/Scenarios/a.context", "-cfgdir", "config", "-e", "ENV1", "-a", "ACCT1");
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(read("example/T1/Output/a.result").contains("resultType=\"SUCCESS\""));
		try (Stream<Path> files = Files.walk(dir.resolve("host/jes"))) {
			Path jcl = files.filter(p -> p.toString().endsWith("JESJCL")).findFirst().get();
			// The job card reads //USERJ JOB (ACCT1): USER from -u followed by J, and ACCT1 from
			// -a.
			assertTrue(Files.readString(jcl).startsWith("//USERJ JOB (ACCT1),'TTT'"), Files.readString(jcl));
		}

		// Without -e, the host and port are matched against the environments in the config folder
		// and find ENV1.
		cli = run("-r", root, "-f", "T1/Scenarios/a.context", "-cfgdir", "config", "-host", "localhost", "-port", "16196");
		assertTrue(cli.output.contains("Environment with id:ENV1 found from host:localhost and port:16196"), cli.output);

		// An id missing from the config folder ends the run with 255.
		cli = run("-r", root, "-f", "T1/Scenarios/a.context", "-cfgdir", "config", "-e", "ENV9");
		assertEquals(255, cli.exitCode);
		assertTrue(cli.output.contains("The environment with id: ENV9 does not exist in the local folder repository"), cli.output);
	}

	@Test
	void runOptionsReachTheRunAndItsReports() throws Exception {
		// a and b are not defined in the scenario; they can only come from -ctxvars.
		scenario("T1/Scenarios/a", "PGM1", "<Verify name=\"vars\"><Statement>a == '1' &amp;&amp; b == '2'</Statement></Verify>");
		String context = Cli.write(dir, "T1/Scenarios/a.context", Cli.context("a.scenario", "")).toString();
		// The baseline records Verify: vars as failed, so the compare reports the change to
		// passed.
		Cli.write(dir, "T1/Baseline/JUnit/a.junit.xml",
				"<testsuites><testsuite name=\"a\"><testcase classname=\"a\" name=\"Verify: vars\"><failure>x</failure></testcase></testsuite></testsuites>");

		// -ctxvars a=1,b=2 makes the Verify pass. -l j shows up upper-cased as launcher J, and
		// -cju produces the BaselineCompare file beside the baseline.
		Cli cli = runHost("-f", context, "-ctxvars", "a=1,b=2", "-cju", "-log", "DEBUG", "-v", "5", "-a", "ACCT1", "-l", "j");
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(cli.output.contains("Launcher           : J") && cli.output.contains("Account Information: ACCT1")
				&& cli.output.contains("Loglevel           : DEBUG"), cli.output);
		assertTrue(read("T1/Output/a.result").contains("resultType=\"SUCCESS\""));
		assertTrue(read("T1/Output/a.log").contains(" DEBUG "));
		assertTrue(read("T1/Baseline/JUnit/BaselineCompare_a.junit.xml").contains("Baseline: failure, last execution: passed"));
		assertTrue(read("T1/Output/a.cli.suiteresult").contains("found mis-matches"));
		assertTrue(read("T1/Output/a.cli.suite.sonar.xml").contains("<unitTest"));

		// The second run adds the -no options: a.result is still found, but none of the JUnit or
		// Sonar files from the first run may remain.
		assertEquals(0, runHost("-f", context, "-ctxvars", "a=1,b=2", "-norep", "-nores", "-noju", "-nosq").exitCode);
		assertTrue(Files.exists(dir.resolve("T1/Output/a.result")));
		for (String name : new String[] {"a.junit.xml", "a.sonar.xml", "a.cli.suite.junit.xml", "a.cli.suite.sonar.xml"}) {
			assertFalse(Files.exists(dir.resolve("T1/Output").resolve(name)), name);
		}
	}
}
