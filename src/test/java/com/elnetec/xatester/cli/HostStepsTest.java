/*
 * Each test runs the command line in a new JVM against localhost port 16196, whose host-side state
 * the run keeps under the temporary folder's host directory. The tests then read the JUnit, log or
 * result files left under T1/Output, or the datasets, JES and MBF folders left on the host side.
 * Most tests go through run, which writes a -cfgdir connection named ENV1, a stub for SUB1 and the
 * scenario and context s before starting the CLI. The job and sign-in tests write their own
 * scenario with Cli.scenarioAndContext. The layout constants and the component, write, fileAid and
 * verify helpers only build XML fragments that are joined into one Test element.
 */
package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.jasypt.util.text.BasicTextEncryptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Steps that run on the mainframe stand-in: program calls, jobs, remote files, code coverage, sign-in. */
class HostStepsTest {

	/**
	 * JUnit gives each test its own folder, so the host state and output files of one test never
	 * reach another.
	 */
	@TempDir
	Path dir;

	/**
	 * Opens MetaData without closing it, because run appends the closing tag; KEY's 4 bytes plus
	 * AMT's 5 make the 9-byte records that write declares as recordLength.
	 */
	private static final String REC = "<MetaData><MDataDefinition name=\"REC\"><KEY length=\"4\" bytes=\"4\" type=\"Character\"/>"
			+ "<AMT length=\"5\" bytes=\"5\" type=\"NumericDisplay\" decimals=\"2\"/></MDataDefinition>";

	/**
	 * Has no opening MetaData tag, so callers prefix one; OUT-NAME is the field that component
	 * steps compare with their expected value.
	 */
	private static final String PGM1 = "<Component name=\"PGM1\" type=\"COBOL\"><INOUT><LK-AREA><IN-NAME length=\"8\" bytes=\"8\" type=\"Character\"/>"
			+ "<IN-QTY length=\"5\" bytes=\"5\" type=\"NumericDisplay\"/><OUT-NAME length=\"8\" bytes=\"8\" type=\"Character\"/></LK-AREA></INOUT></Component>";

	/** Runs a scenario (MetaData + steps) through a context for ENV1 of a -cfgdir folder; returns the JUnit file. */
	private String run(String metaData, String steps, String contextExtra, String... options) throws Exception {
		// The connection is ENV1 on localhost:16196 over HCI; the same host and port also go on
		// the command line.
		String cfg = Cli.config(dir, "<id>ENV1</id><ipaddress>localhost</ipaddress><port>16196</port><socketType>HCI</socketType>");
		// Every component step mocks SUB1 with this file, which answers RC 00.
		Cli.write(dir, "T1/Scenarios/SUB1.stub", "<Simulation " + Cli.NS + " name=\"SUB1\" type=\"COBOL\"><Output><S><RC>00</RC></S></Output>"
				+ "<Metadata><INOUT><S><RC length=\"2\" bytes=\"2\" type=\"Character\"/></S></INOUT></Metadata></Simulation>");
		Cli.write(dir, "T1/Scenarios/s.scenario", "<XaUnit " + Cli.NS + ">" + metaData + "</MetaData><Test>" + steps + "</Test></XaUnit>");
		// Cli.context names the environment localhost:16196, which is replaced by ENV1 so the run
		// takes its connection from the -cfgdir file.
		Path context = Cli.write(dir, "T1/Scenarios/s.context", Cli.context("s.scenario", contextExtra).replace("localhost:16196", "ENV1"));
		Cli cli = Cli.run(dir, Cli.concat(new String[] {"-f", context.toString(), "-cfgdir", cfg, "-host", "localhost",
				"-port", "16196", "-u", "XATUSER", "-p", "PW"}, options));
		// The exit code must be 0 even in tests where steps fail, because failures are counted in
		// the JUnit file; the CLI output is shown when the code is not 0.
		assertEquals(0, cli.exitCode, cli.output);
		return Files.readString(dir.resolve("T1/Output/s.junit.xml"));
	}

	/**
	 * Builds a step calling PGM1 with IN-NAME ALPHA and IN-QTY 42, returning name as OUT-NAME and
	 * expecting expected; its dynamic calls to SUB1 are answered by the stub that run writes.
	 */
	private static String component(String id, String name, String expected) {
		return "<Component id=\"" + id + "\" moduleName=\"PGM1\"><Data><LK-AREA><IN-NAME>ALPHA</IN-NAME><IN-QTY>42</IN-QTY>"
				+ "<OUT-NAME expected=\"" + expected + "\">" + name + "</OUT-NAME></LK-AREA></Data>"
				+ "<Subcomponents calltype=\"dynamic\"><Mockup moduleName=\"SUB1\" path=\"SUB1.stub\"/></Subcomponents></Component>";
	}

	/**
	 * Context extension data for PGM1, with call interface NONE and load library XATUSER.LOAD; it
	 * is passed as run's contextExtra.
	 */
	private static final String PGM1_DATA = "<ExtensionData componentName=\"PGM1\"><Parameter key=\"callinterface\"><Value>NONE</Value></Parameter>"
			+ "<Parameter key=\"loadlibraries\"><Value>XATUSER.LOAD</Value></Parameter></ExtensionData>";

	@Test
	void programCallReturnsItsOutputAndAWrongExpectedValueFails() throws Exception {
		// c1 expects ALPHA and gets it, the Verify reads c1's output, and c2 gets ALPHA but
		// expects BETA, so exactly one of three tests fails.
		String junit = run("<MetaData>" + PGM1, component("c1", "ALPHA", "ALPHA")
				+ "<Verify name=\"out\"><Statement>c1['LK-AREA']['OUT-NAME'] == 'ALPHA' &amp;&amp; c1['LK-AREA']['IN-QTY'] == 42</Statement></Verify>"
				+ component("c2", "ALPHA", "BETA"), PGM1_DATA);
		assertTrue(junit.contains("tests=\"3\" failures=\"1\"") && junit.contains("Actual value: ALPHA Expected value: BETA"), junit);
		// The log shows that SUB1 was mocked.
		assertTrue(Files.readString(dir.resolve("T1/Output/s.log")).contains("Using mockup data for mocking sub modules"));
	}

	@Test
	void aDeactivatedAreaIsNotSentAndTheReplyWithoutItIsAccepted() throws Exception {
		// Adds a 2-byte area LK-B to the layout while the step marks it deactive; the test passes
		// only if the reply without LK-B is still mapped without a failure.
		String junit = run("<MetaData>" + PGM1.replace("</INOUT>", "<LK-B><B1 length=\"2\" bytes=\"2\" type=\"Character\"/></LK-B></INOUT>"),
				component("c1", "ALPHA", "ALPHA").replace("</LK-AREA>", "</LK-AREA><LK-B deactive=\"true\"><B1>XX</B1></LK-B>"), PGM1_DATA);
		assertTrue(junit.contains("tests=\"1\" failures=\"0\""), junit);
	}

	@Test
	void jobCopiesIntoItsSpoolAndAskedReturnCodeFails() throws Exception {
		// Written first, because each Job step puts this job card before its JCL.
		Cli.jobCard(dir);
		// J1 copies two inline records into its SYSUT2 spool, which SpoolFile sp reads from step
		// COPY; J2 carries an RC=0008 line, and its check value <= 4 fails on that return code, as
		// the assertion below shows.
		String context = Cli.scenarioAndContext(dir, "j", "<Job name=\"J1\" returnCodeVerify=\"value &lt;= 4\"><Content>//COPY EXEC PGM=IEBGENER\n"
				+ "//SYSUT1 DD *\nREC1\nREC2\n/*\n//SYSUT2 DD SYSOUT=*</Content></Job><SpoolFile id=\"sp\" ddname=\"SYSUT2\" stepname=\"COPY\"/>"
				+ "<Verify name=\"spool\"><Statement>sp.indexOf('REC2') &gt; 0</Statement></Verify>"
				+ "<Job name=\"J2\" returnCodeVerify=\"value &lt;= 4\"><Content>//S1 EXEC PGM=IEFBR14\n//* RC=0008</Content></Job>");
		Cli cli = Cli.onHost(dir, "-f", context, "-log", "TRACE");
		assertEquals(0, cli.exitCode, cli.output);
		String junit = Files.readString(dir.resolve("T1/Output/j.junit.xml"));
		assertTrue(junit.contains("tests=\"3\" failures=\"1\"") && junit.contains("Job return code 0008 was NOT verified"), junit);
		// each of the three host steps disconnects from the host when it ends
		assertEquals(3, Files.readString(dir.resolve("T1/Output/j.log")).split("Disconnecting HCI", -1).length - 1);
	}

	/**
	 * A WriteRemoteFile step making a new FB dataset of 9-byte REC records: key 0001 with amt1,
	 * and key 0002 with 2.50.
	 */
	private static String write(String dsn, String amt1) {
		return "<WriteRemoteFile fileName=\"" + dsn + "\" mDataDefinitionName=\"REC\" recordLength=\"9\" recordFormat=\"FB\" blockSize=\"900\" "
				+ "volumnName=\"\" unitName=\"SYSDA\" unitType=\"TRK\" primaryAllocation=\"1\" secondaryAllocation=\"1\" directoryBlockCount=\"0\" "
				+ "datasetType=\"NONE\" memberName=\"\" disposition=\"New\"><Records><Record><KEY>0001</KEY><AMT>" + amt1 + "</AMT></Record>"
				+ "<Record><KEY>0002</KEY><AMT>2.50</AMT></Record></Records></WriteRemoteFile>";
	}

	/**
	 * A compare step whose JCL sets XATUSER.OUT as OLD and newDsn as NEW, checking changed,
	 * inserted and deleted records.
	 */
	private static String fileAid(String newDsn) {
		return "<FileAIDCompare checkChanged=\"true\" checkInserted=\"true\" checkDeleted=\"true\"><JCL>//XATUSERF JOB (A),'T'\n//FASTEP EXEC PGM=C\n"
				+ "//OLD DD DSN=XATUSER.OUT,DISP=SHR\n//NEW DD DSN=" + newDsn + ",DISP=SHR\n//SYSLIST DD SYSOUT=*</JCL></FileAIDCompare>";
	}

	/**
	 * A VerifyRemoteFile step named ver plus amt that selects the KEY 0002 records of XATUSER.OUT
	 * and requires AMT to equal amt; with 2.50 written there, verify("2.50") passes and
	 * verify("3.00") fails.
	 */
	private static String verify(String amt) {
		return "<VerifyRemoteFile name=\"ver" + amt + "\" mode=\"VERIFY\" actualPath=\"XATUSER.OUT\" mDataDefinition=\"REC\"><Verifications><Verification>"
				+ "<SelectionRules><Rule dataPath=\"KEY\" value=\"0002\" operator=\"EQ\"/></SelectionRules>"
				+ "<VerifyRules><Rule dataPath=\"AMT\" value=\"" + amt + "\" operator=\"EQ\"/></VerifyRules></Verification></Verifications></VerifyRemoteFile>";
	}

	@Test
	void remoteFilesAreWrittenReadVerifiedAndCompared() throws Exception {
		// The file lands in the host's USS tree, so the step below reads it as /u/xatuser/in.txt.
		Cli.write(dir, "host/uss/u/xatuser/in.txt", "line one\nline two\n");
		// XATUSER.OUT holds 1.00 and 2.50, and XATUSER.EXP holds 9.99 and 2.50. Reading from
		// record 2 gives rd the AMT 2.50. rf is the raw dataset, where key 0002 followed by AMT
		// 2.50 as five digits makes 000200250. The OUT/EXP compare excludes AMT, leaving only KEY
		// to compare.
		String junit = run(REC, write("XATUSER.OUT", "1.00") + write("XATUSER.EXP", "9.99")
				+ "<ReadRemoteFile id=\"rd\" fileName=\"XATUSER.OUT\" mDataDefinitionName=\"REC\" firstRecord=\"2\" numberRecords=\"5\"/>"
				+ "<RemoteFile id=\"rf\" path=\"XATUSER.OUT\"/><RemoteFile id=\"uf\" path=\"/u/xatuser/in.txt\"/>"
				+ "<Verify name=\"read\"><Statement>rd.record.AMT == 2.5 &amp;&amp; rf.indexOf('000200250') &gt; 0 &amp;&amp; uf.indexOf('two') &gt; 0</Statement></Verify>"
				+ "<VerifyRemoteFile name=\"cmp\" actualPath=\"XATUSER.OUT\" expectedPath=\"XATUSER.EXP\" mDataDefinition=\"REC\">"
				+ "<ExcludedFields><Path>AMT</Path></ExcludedFields></VerifyRemoteFile>" + verify("2.50") + verify("3.00")
				+ "<Job name=\"copy\"><Content>//COPY EXEC PGM=IEBGENER\n//SYSUT1 DD DSN=XATUSER.OUT,DISP=SHR\n//SYSUT2 DD DSN=XATUSER.COPY</Content></Job>"
				+ fileAid("XATUSER.COPY") + fileAid("XATUSER.EXP"), "");
		// Record 2 fails verify("3.00"), and comparing XATUSER.OUT with XATUSER.EXP reports one
		// changed record: key 0001, with 1.00 against 9.99.
		assertTrue(junit.contains("tests=\"7\" failures=\"2\"") && junit.contains("Record 2 does not meet A1 eq 3.00")
				&& junit.contains("NUMBER OF RECORDS CHANGED: 1"), junit);
		// The copy job wrote both records; the first is 0001 followed by 00100, which is 1.00 as
		// five digits with two decimals.
		assertEquals("000100100\n000200250", Files.readString(dir.resolve("host/datasets/XATUSER.COPY")));
	}

	@Test
	void codeCoverageOptionsReachTheHostAsMbfRequest() throws Exception {
		// -ccclear true is expected as ATTR_CC_RESET=true, while -cctype is checked in the result
		// file.
		run("<MetaData>" + PGM1, component("c1", "A", "A"), PGM1_DATA,
				"-ccrepo", "XATUSER.CC.REPO", "-ccsys", "SYS1", "-cctid", "T42", "-cctype", "DB2", "-ccclear", "true");
		try (Stream<Path> mbf = Files.list(dir.resolve("host/mbf"))) {
			// The first file listed in host/mbf is taken as the request.
			String request = Files.readString(mbf.findFirst().get());
			assertTrue(request.contains("ATTR_CC_REPOSITORY=XATUSER.CC.REPO") && request.contains("ATTR_CC_SYSTEM=SYS1")
					&& request.contains("ATTR_CC_TESTID=T42") && request.contains("ATTR_CC_RESET=true"), request);
		}
		assertTrue(Files.readString(dir.resolve("T1/Output/s.result")).contains("ccprogramtype=\"DB2\""));
	}

	@Test
	void certificateKeystoreAndPassticketSignIn() throws Exception {
		Path keystore = dir.resolve("ks.p12");
		// keytool makes a PKCS12 keystore holding an RSA key pair under alias me, used by the
		// keystore sign-ins below.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "me",
				"-keyalg", "RSA", "-dname", "CN=XATUSER", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret1",
				"-keypass", "secret1").redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		Cli.jobCard(dir);
		String context = Cli.scenarioAndContext(dir, "j", "<Job name=\"J1\"><Content>//S1 EXEC PGM=IEFBR14</Content></Job>");
		// Four sign-ins: a passticket with no user, a certificate given inline, and the keystore
		// with its password given in plain form and in encrypted form.
		String[][] signIns = {{"-passticket"}, {"-u", "XATUSER", "-certificate", "MIIBcert"},
				{"-u", "XATUSER", "-keystore", keystore.toString(), "-keystorePassword", "secret1", "-certificateAlias", "me"},
				{"-u", "XATUSER", "-keystore", keystore.toString(), "-keystorePassword", "(encrypted)" + encrypted("secret1"), "-certificateAlias", "me"}};
		for (String[] signIn : signIns) {
			Cli cli = Cli.run(dir, Cli.concat(new String[] {"-f", context, "-host", "localhost", "-port", "16196"}, signIn));
			assertEquals(0, cli.exitCode, cli.output);
			// Each run rewrites j.result, so it is checked inside the loop.
			assertTrue(Files.readString(dir.resolve("T1/Output/j.result")).contains("resultType=\"SUCCESS\""), cli.output);
		}
		try (Stream<Path> jobs = Files.list(dir.resolve("host/jes"))) {
			// Each of the four runs submitted its job, leaving four entries in host/jes.
			assertEquals(4, jobs.count());
		}
	}

	/** A password in the encrypted form that the connection settings use. */
	private static String encrypted(String password) {
		// The keystore sign-in succeeds only if the CLI decrypts the text after the (encrypted)
		// prefix with this same encryptor password.
		BasicTextEncryptor encryptor = new BasicTextEncryptor();
		encryptor.setPassword("ENCRYPTOR_PASSWORD");
		return encryptor.encrypt(password);
	}
}
