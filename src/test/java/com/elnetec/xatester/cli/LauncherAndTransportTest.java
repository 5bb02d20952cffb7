/*
 * Starts the CLI in ways other than through its own main class, and over transports other than
 * HCI. The launcher tests run the Equinox launcher Main with arguments or with an ALL_ARGS
 * environment string, and check which arguments the application printed and used. The socket test
 * starts an FTP server rooted at the host's USS folder, the socket agent in its own JVM and a
 * repository server serving JSON from dir/repo. It then runs a component, a job and a spool step
 * through them. The iSeries test points a repository connection at a port on localhost where the
 * program call is refused.
 */
package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.totaltest.common.hci.api.SocketAgentStandIn;
import com.elnetec.totaltest.repository.standin.RepositoryServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.eclipse.equinox.launcher.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start through the Eclipse launcher stand-in, SOCKET transport (agent + FTP), iSeries against an unreachable system. */
class LauncherAndTransportTest {

	@TempDir
	Path dir;

	@Test
	void launcherHandsItsArgumentsToTheApplicationAndAllArgsWins() throws Exception {
		// The scenario only logs a line, so seeing that line in the output proves the application
		// ran.
		String context = Cli.scenarioAndContext(dir, "a", "<Log>Hello from the launcher</Log>");
		// -showargs makes the application echo each argument it got as an App Arg line.
		Cli cli = Cli.runMain(dir, Map.of(), Main.class.getName(), "-f", context, "-host", "localhost", "-port", "16196", "-u", "U", "-p", "P",
				"-showargs");
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(cli.output.contains("Topaz for Total Test Command Line Interface (CLI)"), cli.output);
		assertTrue(cli.output.contains("App Arg: -showargs") && cli.output.contains("Hello from the launcher"), cli.output);

		// ALL_ARGS holds the whole command while the real argument is -help; the output shows Env
		// Arg lines and no usage text, so ALL_ARGS replaced the real arguments.
		cli = Cli.runMain(dir, Map.of("ALL_ARGS", "-f " + context + " -host localhost -port 16196 -u U -p P -showargs"), Main.class.getName(),
				"-help");
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(cli.output.contains("Env Arg: -f") && cli.output.contains("Hello from the launcher"), cli.output);
		assertFalse(cli.output.contains("usage:"), cli.output);
	}

	@Test
	void allArgsKeepsAQuotedValueTogether() throws Exception {
		// Naming the scenario "a -b" puts a space and a -b into the context path; only the quotes
		// keep the path one value instead of a fragment followed by a -b option.
		String context = Cli.scenarioAndContext(dir, "a -b", "<Log>Hello from a quoted path</Log>");
		Cli cli = Cli.runMain(dir, Map.of("ALL_ARGS", "-f \"" + context + "\" -host localhost -port 16196 -u U -p P"), Main.class.getName());
		assertEquals(0, cli.exitCode, cli.output);
		assertTrue(cli.output.contains("Hello from a quoted path"), cli.output);
	}

	/**
	 * One PGM1 call sending hello and expecting world back; it ends with </Test> so that callers
	 * can replace that tag to add steps.
	 */
	static final String COMPONENT = "<MetaData><Component name=\"PGM1\" type=\"COBOL\"><INOUT><LK-AREA>"
			+ "<IN-FIELD length=\"5\" bytes=\"5\" type=\"Character\"/><OUT-FIELD length=\"5\" bytes=\"5\" type=\"Character\"/>"
			+ "</LK-AREA></INOUT></Component></MetaData><Test><Component id=\"c1\" moduleName=\"PGM1\"><Data><LK-AREA>"
			+ "<IN-FIELD>hello</IN-FIELD><OUT-FIELD expected=\"world\">world</OUT-FIELD></LK-AREA></Data></Component></Test>";

	/**
	 * Blocks until the agent prints its first line, then takes the number after the last colon as
	 * the port; the agent is started with 0, so it must report the port it actually got on that
	 * line.
	 */
	static int port(Process agent) throws Exception {
		String line = new BufferedReader(new InputStreamReader(agent.getInputStream())).readLine();
		return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
	}

	@Test
	void componentJobAndSpoolFileStepsRunOverTheSocketAgentWithItsFilesOnFtp() throws Exception {
		// createDirectories returns host/uss/dummy/userdir, and two getParent calls give host/uss
		// as the FTP home, so the userhomeRoot /dummy/userdir below maps to that folder.
		Path uss = Files.createDirectories(dir.resolve("host/uss/dummy/userdir")).getParent().getParent();
		// zosFtpServer listens on port 0, and the port actually given is read back for the
		// connection JSON.
		DefaultFtpServer ftp = Cli.zosFtpServer(uss);
		int ftpPort = ftp.getListener("default").getPort();

		// the socket agent stand-in on a free port, in a new JVM
		Process agent = new ProcessBuilder(Cli.java(dir, SocketAgentStandIn.class.getName(), "0")).redirectErrorStream(true).start();
		try {
			// J4 carries its own job card, and the Verify requires the spool to equal exactly the
			// two inline records, each ending in a newline escape that the expression reads.
			Cli.write(dir, "T1/Scenarios/c.scenario", "<XaUnit " + Cli.NS + ">" + COMPONENT.replace("</Test>", "<Job name=\"J4\"><Content>"
					+ "//XATUSERJ JOB (1)\n//COPY EXEC PGM=IEBGENER\n//SYSUT1 DD *\nREC1\nREC2\n/*\n//SYSUT2 DD SYSOUT=*</Content></Job>"
					+ "<SpoolFile id=\"sp\" ddname=\"SYSUT2\" stepname=\"COPY\"/><Verify name=\"spool\"><Statement>sp == 'REC1\\nREC2\\n'"
					+ "</Statement></Verify></Test>") + "</XaUnit>");
			// The context names ENV1, which is served by the repository server below, and gives
			// PGM1's call interface and load library.
			Cli.write(dir, "T1/Scenarios/c.context", "<ExecutionContext " + Cli.NS + " environment=\"ENV1\" jobInfoInterval=\"1\">"
					+ "<ExtensionData componentName=\"PGM1\"><Parameter key=\"callinterface\"><Value>NONE</Value></Parameter>"
					+ "<Parameter key=\"loadlibraries\"><Value>XATUSER.LOAD</Value></Parameter></ExtensionData>"
					+ "<XaUnit path=\"c.scenario\"/></ExecutionContext>");
			// the connection, with its FTP port, comes from the repository-server stand-in
			Cli.write(dir, "repo/environments.json", "[{\"id\":\"ENV1\",\"label\":\"ENV1\",\"connectionId\":\"C1\",\"environmentTypeId\":\"BATCH\",\"dataValues\":{}}]");
			// port(agent) waits here for the agent's first line; SOCKET with an ftpPort makes the
			// run use both the agent and the FTP server.
			Cli.write(dir, "repo/connections.json", "[{\"id\":\"C1\",\"label\":\"C1\",\"ipaddress\":\"localhost\",\"port\":" + port(agent)
					+ ",\"ftpPort\":" + ftpPort + ",\"socketType\":\"SOCKET\",\"os\":\"ZOS\",\"version\":\"NEWEST\",\"userhomeRoot\":\"/dummy/userdir\","
					+ "\"skeletons\":{},\"skeletonProperties\":{}}]");
			Cli.write(dir, "repo/components.json", "[{\"id\":\"K1\",\"componentName\":\"PGM1\",\"environmentId\":\"ENV1\"}]");
			// Port 0 again; the server's address gives the real port for the -s URL.
			HttpServer server = RepositoryServerStandIn.start(0, dir.resolve("repo"));
			Cli cli = Cli.run(dir, "-f", dir.resolve("T1/Scenarios/c.context").toString(), "-s", "http://localhost:" + server.getAddress().getPort()
					+ "/totaltestapi/", "-e", "ENV1", "-u", "XATUSER", "-p", "PW");
			// Stopped as soon as the run ends, before the assertions.
			server.stop(0);
			assertEquals(0, cli.exitCode, cli.output);
			assertTrue(cli.output.contains("Job has been started at host with JobId:JOB"), cli.output);
			assertTrue(Files.readString(dir.resolve("T1/Output/c.result")).contains("SUCCESS"), cli.output);
			// the Component step's job directory made over FTP was cleaned up by FTP; the Job step cleans up nothing
			try (var left = Files.list(dir.resolve("host/uss/dummy/userdir/xatuser"))) {
				assertEquals(1, left.count());
			}
		} finally {
			// The agent JVM and the FTP server are stopped even when an assertion fails.
			agent.destroy();
			ftp.stop();
		}
	}

	@Test
	void iSeriesEnvironmentRunsItsComponentThroughJt400AndReportsAnUnreachableSystem() throws Exception {
		// An ISERIES environment whose connection uses port 1 on localhost, where the program call
		// is refused.
		Cli.write(dir, "repo/environments.json", "[{\"id\":\"ISENV\",\"label\":\"ISENV\",\"connectionId\":\"C1\",\"environmentTypeId\":\"ISERIES\",\"dataValues\":{}}]");
		Cli.write(dir, "repo/connections.json", "[{\"id\":\"C1\",\"label\":\"C1\",\"ipaddress\":\"localhost\",\"port\":1,\"socketType\":\"HCI\","
				+ "\"os\":\"ISERIES\",\"version\":\"NEWEST\",\"codepage\":\"Cp037\",\"userhomeRoot\":\"/home\",\"jobInfoStrategy\":\"Z_OS_AGENT\"}]");
		Cli.write(dir, "repo/components.json", "[{\"id\":\"K1\",\"componentName\":\"PGM1\",\"environmentId\":\"ISENV\"}]");
		Cli.write(dir, "T1/Scenarios/i.scenario", "<XaUnit " + Cli.NS + "><MetaData><Component name=\"PGM1\" type=\"RPG\"><INOUT><P>"
				+ "<IN-FIELD length=\"5\" bytes=\"5\" type=\"Character\"/></P></INOUT></Component></MetaData>"
				+ "<Test><Component id=\"c1\" moduleName=\"PGM1\"><Data><P><IN-FIELD>hello</IN-FIELD></P></Data></Component></Test></XaUnit>");
		Path context = Cli.write(dir, "T1/Scenarios/i.context", "<ExecutionContext " + Cli.NS + " environment=\"ISENV\">"
				+ "<ExtensionData componentName=\"PGM1\"><Parameter key=\"loadlibrary\"><Value>XATLIB</Value></Parameter></ExtensionData>"
				+ "<XaUnit path=\"i.scenario\"/></ExecutionContext>");
		HttpServer server = RepositoryServerStandIn.start(0, dir.resolve("repo"));
		try {
			// The exit code is not checked; the output and the FAILURE result show how the refused
			// call was reported.
			Cli cli = Cli.run(dir, "-f", context.toString(), "-s", "http://localhost:" + server.getAddress().getPort() + "/totaltestapi/", "-e", "ISENV",
					"-u", "XATUSER", "-p", "PW");
			// The environment type in the output follows the repository's ISERIES type.
			assertTrue(cli.output.contains("Environment type              : ISeries"), cli.output);
			// jt400 finds no IBM i host server on loopback; the helper reports it with its own message
			assertTrue(cli.output.contains("Unable to execute program at ISeries. Connection refused"), cli.output);
			assertTrue(Files.readString(dir.resolve("T1/Output/i.result")).contains("FAILURE"));
		} finally {
			server.stop(0);
		}
	}
}
