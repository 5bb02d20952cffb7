/*
 * Serves environments, connections, components and other objects from JSON files under dir/data
 * through a local HTTP server from RepositoryServerStandIn, then runs contexts against it with -s.
 * Each test starts from the data written in startServer and may rewrite a file such as ces.json
 * before its run; the server is stopped after every test. Runs are judged by exit code (0, or 255
 * when the run ends early), by the log and result files, and by what the run writes back into data
 * or the scenario folder.
 */
package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.totaltest.repository.standin.RepositoryServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Environment, component data and upload from a repository server, and its coverage retrieval. */
class RepositoryServerTest {

	@TempDir
	Path dir;
	/**
	 * Set in startServer and stopped in stopServer, so each test has its own server.
	 */
	private HttpServer server;
	/**
	 * Base address passed with -s; it ends in /totaltestapi/ and carries the port actually bound.
	 */
	private String url;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is why url reads the port back from the
		// bound address.
		server = RepositoryServerStandIn.start(0, dir.resolve("data"));
		url = "http://localhost:" + server.getAddress().getPort() + "/totaltestapi/";
		// Version 20.05.01 with mode NONE is the default; tests that need credentials rewrite
		// ces.json before running.
		ces("20.05.01", "NONE");
		// CICS1 and ENV1 share connection C1 on port 16196, but only ENV1 is BATCH. ENV2 is BATCH
		// but sits on C2 at port 16197. The host-and-port test relies on this to land on ENV1.
		data("environments", "{'id':'CICS1','connectionId':'C1','environmentTypeId':'CICS'},"
				+ "{'id':'ENV2','connectionId':'C2','environmentTypeId':'BATCH'},"
				+ "{'id':'ENV1','label':'ENV1','connectionId':'C1','environmentTypeId':'BATCH','dataValues':{}}");
		// The JobCard skeleton of C1 forms the job name from the user id followed by J, so -u XU
		// gives XUJ in the log.
		data("connections", "{'id':'C2','ipaddress':'localhost','port':16197,'socketType':'HCI','os':'ZOS','version':'NEWEST'},"
				+ "{'id':'C1','ipaddress':'localhost','port':16196,'socketType':'HCI','os':'ZOS','version':'NEWEST',"
				+ "'codepage':'1047','encoding':'ISO8859-1','userhomeRoot':'/u/xat','collectorIpaddress':'localhost',"
				+ "'collectorPort':16199,'collectorAccessType':'HTTP','collectorAccessURL':'" + url + "',"
				+ "'skeletons':{'JobCard':'//${userId}J JOB (${accountingInfo}),CLASS=A'}}");
		// PGM1 carries a call interface and load libraries. SUB1 carries its interface, a
		// three-byte character field F, which mockup M1 fills.
		data("components", "{'id':'P1','componentName':'PGM1','environmentId':'ENV1','dataValues':{'callinterface':['NONE'],'loadlibraries':['XAT.LOAD']}},"
				+ "{'id':'S1','componentName':'SUB1','environmentId':'ENV1','mComponentData':{'name':'SUB1','type':'COBOL',"
				+ "'inputItems':[{'name':'F','count':1,'type':{'type':'Character','bytes':3,'length':3},'children':[]}]}}");
		// Every test that calls run("j", ...) uses this job scenario and its context unless it
		// rewrites j.context first.
		Cli.write(dir, "T1/Scenarios/j.scenario", Cli.scenario("<Job name=\"j1\"><Content>//S1 EXEC PGM=IEFBR14</Content></Job>"));
		Cli.write(dir, "T1/Scenarios/j.context", context("", "", "j.scenario"));
	}

	@AfterEach
	void stopServer() {
		// A delay of 0 stops the server at once after each test.
		server.stop(0);
	}

	@Test
	void environmentAndConnectionComeFromTheServerWithBasicCredentials() throws Exception {
		// In INTERNAL mode the -cesu/-cesp pair is checked against the users in ces.json: CESU
		// with pw passes, while bad ends the run with 255.
		ces("20.05.01", "INTERNAL");
		Cli cli = run("j", "-e", "ENV1", "-cesu", "CESU", "-cesp", "pw");
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(Files.readString(dir.resolve("T1/Output/j.log")).contains("Job name       : XUJ"), cli.output);
		assertEquals(255, run("j", "-e", "ENV1", "-cesu", "CESU", "-cesp", "bad").exitCode);
	}

	@Test
	void basicCredentialsAreStandardBase64() throws Exception {
		// Replaces the default users with a password containing ? and >, which the server must
		// accept for the run to succeed.
		Cli.write(dir, "data/ces.json", "{'version':'20.05.01','authenticationMode':'INTERNAL','users':{'CESU':'a?b>'}}".replace('\'', '"'));
		Cli cli = run("j", "-e", "ENV1", "-cesu", "CESU", "-cesp", "a?b>");
		assertEquals(0, cli.exitCode, cli.output);
	}

	/** -j with a server: the context made for the .testscenario gets the server's environment. */
	@Test
	void testScenarioWithRunnerJclGetsItsEnvironmentFromTheServer() throws Exception {
		Path scenario = Cli.write(dir, "T1/Scenarios/PGM1_test.testscenario", PluginStepsTest.SCENARIO);
		Cli.write(dir, "T1/JCL/Runner.jcl", "//${userId} JOB (${accountingInfo}),'TTT'\n//RUNNER EXEC PGM=TTTRUNNR\n");
		Cli cli = Cli.run(dir, "-f", scenario.toString(), "-j", "JCL/Runner.jcl", "-s", url, "-e", "ENV1", "-u", "XU", "-p", "PW");
		assertEquals(0, cli.exitCode, cli.output);
		// The context generated beside the .testscenario records the environment ENV1 given by -e.
		assertTrue(Files.readString(dir.resolve("T1/Scenarios/PGM1_test.context")).contains("environment=\"ENV1\""), cli.output);
	}

	@Test
	void hostAndPortFindTheBatchEnvironmentOfTheMatchingConnection() throws Exception {
		// The context names ANY, so the environment has to come from -host and -port. Of the three
		// environments, only ENV1 is BATCH with a connection on port 16196.
		Cli.write(dir, "T1/Scenarios/j.context", context("", "", "j.scenario").replace("ENV1", "ANY"));
		Cli cli = run("j", "-host", "localhost", "-port", "16196");
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(Files.readString(dir.resolve("T1/Output/j.result")).contains("environment=\"ENV1\""));
	}

	@Test
	void anOldServerGivesATokenThatOpensTheSecuredCalls() throws Exception {
		// With version 20.04.01, the run succeeds in INTERNAL mode without -cesu or -cesp.
		ces("20.04.01", "INTERNAL");
		Cli cli = run("j", "-e", "ENV1");
		assertEquals(0, cli.exitCode, cli.output);
	}

	@Test
	void anUnknownEnvironmentEndsTheRun() throws Exception {
		// NOPE is not among the environments; the server's Not Found ends the run with 255.
		Cli cli = run("j", "-e", "NOPE");
		assertEquals(255, cli.exitCode);
		assertTrue(cli.output.contains("Unable to get environment from server. Not Found"), cli.output);
	}

	@Test
	void componentDataMockupAndJobDefinitionComeFromTheServer() throws Exception {
		// Mockup M1 belongs to SUB1 and supplies abc for its input F.
		data("mockups", "{'id':'M1','componentId':'S1','componentName':'SUB1','inputData':[{'name':'F','value':'abc'}]}");
		// The \\n in the Java source becomes \n in the JSON, a line break in the script. The
		// comment line RC=0004 is expected to surface as return code 0004 in the log.
		data("jobdefinitions", "{'id':'JD1','script':'//S1 EXEC PGM=IEFBR14\\n//* RC=0004'}");
		// PGM1 runs with SUB1 replaced by the server's mockup M1, and job j2 takes its script from
		// job definition JD1 instead of inline content.
		Cli.write(dir, "T1/Scenarios/c.scenario", "<XaUnit " + Cli.NS + "><MetaData><Component name=\"PGM1\" type=\"COBOL\"><INOUT>"
				+ "<A length=\"5\" bytes=\"5\" type=\"Character\"/></INOUT></Component></MetaData><Test>"
				+ "<Component moduleName=\"PGM1\"><Data><A>hello</A></Data><Subcomponents calltype=\"dynamic\">"
				+ "<Mockup moduleName=\"SUB1\" repositoryId=\"M1\"/></Subcomponents></Component>"
				+ "<Job name=\"j2\" jobLocation=\"JOBDEFINITIONID\" jobDefinitionId=\"JD1\"/></Test></XaUnit>");
		// Only componentName identifies the component under test here; componentId is left empty.
		Cli.write(dir, "T1/Scenarios/c.context", context("", "<ExtensionData componentName=\"PGM1\" componentId=\"\"/>", "c.scenario"));
		Cli cli = run("c", "-e", "ENV1");
		assertEquals(0, cli.exitCode, cli.output);
		String result = Files.readString(dir.resolve("T1/Output/c.result"));
		// On failure, the assertion message shows the run's log.
		assertTrue(result.contains("resultType=\"SUCCESS\""), Files.readString(dir.resolve("T1/Output/c.log")));
		assertTrue(Files.readString(dir.resolve("T1/Output/c.log")).contains("Return code    : 0004"));
	}

	@Test
	void uploadStoresSuiteAndScenarioAndWritesTheNewContextId() throws Exception {
		// -x uploads the run: the stored result has type SUITE and context id CR2, and the same id
		// is written back into j.context as repositoryId.
		Cli cli = run("j", "-e", "ENV1", "-x");
		assertEquals(0, cli.exitCode, cli.output);
		String stored = Files.readString(dir.resolve("data/results.json"));
		assertTrue(stored.contains("\"type\": \"SUITE\"") && stored.contains("\"contextId\": \"CR2\""), stored);
		assertTrue(Files.readString(dir.resolve("T1/Scenarios/j.context")).contains("repositoryId=\"CR2\""));
	}

	@Test
	void uploadKeepsThePreReferencesInTheRewrittenResult() throws Exception {
		// The PreReferences of PGM1 must survive the upload into the rewritten result file.
		Cli.write(dir, "T1/Scenarios/j.context", context("", "<PreReferences componentName=\"PGM1\"><Reference>//PRE DD DSN=XAT.PRE</Reference>"
				+ "</PreReferences>", "j.scenario"));
		assertEquals(0, run("j", "-e", "ENV1", "-x").exitCode);
		assertTrue(Files.readString(dir.resolve("T1/Output/j.result")).contains("//PRE DD DSN=XAT.PRE"));
	}

	@Test
	void codeCoverageIsReadFromTheServerIntoTheSonarFile() throws Exception {
		// Two coverage records: only the one for ENV1 and PGM1 matches this run, with 10 hit and
		// 12 untouched, while the OTHER record for ENV2 must not appear.
		data("codecoverage", "{'environmentId':'ENV1','componentName':'PGM1','hitLines':[10],'untouchedLines':[12]},"
				+ "{'environmentId':'ENV2','componentName':'OTHER','hitLines':[1]}");
		// Adds the coverage attributes iscc and cclevel to the context.
		Cli.write(dir, "T1/Scenarios/j.context", context(" iscc=\"true\" cclevel=\"Line\"", "", "j.scenario"));
		// The value of -S becomes the folder of the source path, giving cobol/PGM1.CBL.
		Cli cli = run("j", "-e", "ENV1", "-S", "cobol");
		assertEquals(0, cli.exitCode, cli.output);
		String cc = Files.readString(dir.resolve("T1/Output/j.cli.sonar.codecoverage.xml"));
		assertTrue(cc.contains("cobol/PGM1.CBL") && cc.contains("lineNumber=\"12\" covered=\"false\"") && !cc.contains("OTHER"), cc);
	}

	/**
	 * Runs T1/Scenarios/<name>.context against the server as user XU; the extra options come last.
	 */
	private Cli run(String name, String... more) throws Exception {
		return Cli.run(dir, Cli.concat(new String[] {"-f", dir.resolve("T1/Scenarios/" + name + ".context").toString(), "-s", url, "-u", "XU",
				"-p", "PW"}, more));
	}

	/**
	 * Tests call this before a run to switch the server version and authentication mode; the user
	 * CESU always has password pw here.
	 */
	private void ces(String version, String mode) throws Exception {
		Cli.write(dir, "data/ces.json", ("{'version':'" + version + "','authenticationMode':'" + mode + "','users':{'CESU':'pw'}}").replace('\'', '"'));
	}

	/**
	 * Wraps the objects in a JSON array. Single quotes are turned into double quotes so the JSON
	 * can be written inside Java strings.
	 */
	private void data(String name, String objects) throws Exception {
		Cli.write(dir, "data/" + name + ".json", "[" + objects.replace('\'', '"') + "]");
	}

	/**
	 * attributes is inserted right after environment="ENV1" and so needs its own leading space;
	 * extra goes before the XaUnit element that points at the scenario.
	 */
	private static String context(String attributes, String extra, String scenario) {
		return "<ExecutionContext " + Cli.NS + " environment=\"ENV1\"" + attributes + ">" + extra + "<XaUnit path=\"" + scenario
				+ "\"/></ExecutionContext>";
	}
}
