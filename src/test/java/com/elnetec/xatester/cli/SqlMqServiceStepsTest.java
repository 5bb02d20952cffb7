/*
 * Runs the command-line tool end to end against local back ends: an H2 database file, an in-memory
 * ActiveMQ broker with a repository server, and a loopback HTTP server that answers REST and SOAP
 * calls. Each test writes scenario files under a JUnit temp directory and runs the tool through
 * Cli. It then reads the .result, .suiteresult and .log files the tool leaves in T1/Output. The
 * body and reply helpers serve both HTTP contexts: they read a request body as UTF-8 and send back
 * a 200 answer of fixed length.
 */
package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.totaltest.repository.standin.RepositoryServerStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlMqServiceStepsTest {

	/**
	 * A new directory for each test, so the H2 file, the scenarios and T1/Output never carry over
	 * from one test to the next.
	 */
	@TempDir
	Path dir;

	/**
	 * The name is the scenario folder name when -f names a folder ("Scenarios"), or the scenario
	 * file's base name when -f names a file ("mq", "web").
	 */
	private String suiteResult(String name) throws IOException {
		return Files.readString(dir.resolve("T1/Output/" + name + ".cli.suiteresult"));
	}

	@Test
	void sqlSelectAndUpdateWorkOnAnH2DatabaseOfTheConnection() throws Exception {
		// Creates the database file db/TESTDB with user U and password P, the same credentials
		// later passed with -u and -p.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("db/TESTDB"), "U", "P")) {
			// Three rows, two of them in Rome, give the numbers checked later: the select returns
			// 2 rows and the update changes 2.
			c.createStatement().execute("CREATE TABLE CUST(ID INT, NAME VARCHAR(20), CITY VARCHAR(20));"
					+ "INSERT INTO CUST VALUES (1,'Alice','Oslo'),(2,'Bob','Rome'),(3,'Carol','Rome')");
		}
		// The connection's databaseUri points at the db directory, and databaseName TESTDB names
		// the file created above.
		String cfg = Cli.config(dir, "<id>DBENV</id><port>16196</port><ipaddress>localhost</ipaddress><socketType>HCI</socketType>"
				+ "<databaseUri>jdbc:h2:" + dir.resolve("db") + "/</databaseUri><databaseDriver>org.h2.Driver</databaseDriver>"
				+ "<databaseName>TESTDB</databaseName>");
		// The select binds Rome to the ? placeholder and maps the two columns to CID and CNAME.
		// Row is then an array of 2 ordered by ID, so Row[0] is Bob and Row[1] has ID 3. After the
		// update moves both Rome rows to Paris, the one-row count is read as n.Row.N and compared
		// as the string '2'.
		Cli.write(dir, "T1/Scenarios/sql.scenario", Cli.scenario("<SQLSelect id=\"q\"><Statement>SELECT ID, NAME FROM CUST "
				+ "WHERE CITY = ? ORDER BY ID</Statement><Input name=\"c\" type=\"STRING\">Rome</Input><Output name=\"CID\"/>"
				+ "<Output name=\"CNAME\"/></SQLSelect><Verify name=\"v1\"><Statement>q.Row.length == 2 &amp;&amp; "
				+ "q.Row[0].CNAME == 'Bob' &amp;&amp; q.Row[1].CID == '3'</Statement></Verify>"
				+ "<SQLUpdate name=\"u\"><Statement>UPDATE CUST SET CITY='Paris' WHERE CITY='Rome'</Statement></SQLUpdate>"
				+ "<SQLSelect id=\"n\"><Statement>SELECT COUNT(*) AS N FROM CUST WHERE CITY='Paris'</Statement></SQLSelect>"
				+ "<Verify name=\"v2\"><Statement>n.Row.N == '2'</Statement></Verify>"));
		// The batch puts a valid INSERT before an UPDATE on a table that does not exist, so the
		// UPDATE fails after the INSERT has already run.
		Cli.write(dir, "T1/Scenarios/bad.scenario", Cli.scenario(
				"<SQLUpdate name=\"b\"><Statement>INSERT INTO CUST VALUES (9,'Zed','Oslo');UPDATE NOSUCH SET X=1</Statement></SQLUpdate>"));
		// -f names the whole Scenarios folder, so both scenarios run as one suite named Scenarios.
		Cli cli = Cli.run(dir, "-f", dir.resolve("T1/Scenarios").toString(), "-U", "-cfgdir", cfg,
				"-e", "DBENV", "-u", "U", "-p", "P", "-log", "DEBUG");
		// The exit code stays 0 even though bad.scenario fails; the tool's output is shown if the
		// assertion fails.
		assertEquals(0, cli.exitCode, cli.output);
		String suite = suiteResult("Scenarios");
		assertTrue(suite.contains("resultPath=\"sql.result\" containsSimulation=\"false\" resultType=\"SUCCESS\""), suite);
		assertTrue(suite.contains("Unable to execute the SQL Update, Insert or Delete statement. Table \"NOSUCH\" not found"), suite);
		assertTrue(Files.readString(dir.resolve("T1/Output/sql.log")).contains("Number of updated rows 2"));
		// Reopening the file proves that the row with ID 9 is absent: the INSERT that came before
		// the failing UPDATE in the same step was rolled back, not committed.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("db/TESTDB"), "U", "P")) {
			assertFalse(c.createStatement().executeQuery("SELECT ID FROM CUST WHERE ID = 9").next(), "a failing batch is not committed");
		}
	}

	@Test
	void mqSendAndReceiveGoThroughAnActiveMqBroker() throws Exception {
		// Non-persistent and without JMX, so the broker leaves no files and needs no management
		// port.
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Binding to port 0 lets the OS pick a free port; it is read back before start so it can
		// be written into the connection's mqPort.
		int mqPort = broker.addConnector("tcp://127.0.0.1:0").getServer().getSocketAddress().getPort();
		broker.start();
		// Started on a free port with dir; the environment and connection JSON written next go
		// into that same directory.
		HttpServer repo = RepositoryServerStandIn.start(0, dir);
		try {
			// Environment MQENV uses connection C1 of type BATCH, and C1 selects ActiveMQ on the
			// broker's port.
			Cli.write(dir, "environments.json", "[{\"id\":\"MQENV\",\"label\":\"MQENV\",\"connectionId\":\"C1\","
					+ "\"environmentTypeId\":\"BATCH\",\"dataValues\":{}}]");
			Cli.write(dir, "connections.json", "[{\"id\":\"C1\",\"label\":\"C1\",\"ipaddress\":\"localhost\",\"port\":16196,"
					+ "\"socketType\":\"HCI\",\"os\":\"UNIX\",\"version\":\"NEWEST\",\"mqType\":\"ACTIVEMQ\",\"mqPort\":" + mqPort
					+ ",\"skeletons\":{},\"skeletonProperties\":{}}]");
			// REC is a fixed layout of a 4-character KEY and a 6-character NAME, so s2 sends a
			// record built from its fields and r2 splits the content back into KEY and NAME. r
			// picks the Q1 message by correlation id C-42 and reads its origin property. r3 then
			// waits 200 ms on Q1, which is empty by then.
			Cli.write(dir, "T1/Scenarios/mq.scenario", "<XaUnit " + Cli.NS + "><MetaData><MDataDefinition name=\"REC\">"
					+ "<KEY length=\"4\" bytes=\"4\" type=\"Character\"/><NAME length=\"6\" bytes=\"6\" type=\"Character\"/>"
					+ "</MDataDefinition></MetaData><Test>"
					+ "<MQSend id=\"s\" queue=\"Q1\" priority=\"4\" expiration=\"-1\" correlationId=\"C-42\"><Message>hi</Message>"
					+ "<Property key=\"origin\" type=\"String\" value=\"t\"/></MQSend>"
					+ "<MQSend id=\"s2\" queue=\"Q2\" priority=\"4\" expiration=\"-1\" mDataDefinition=\"REC\">"
					+ "<Message><KEY>0001</KEY><NAME>Alice</NAME></Message></MQSend>"
					+ "<MQReceive id=\"r\" queue=\"Q1\" timeout=\"5000\"><MessageSelector>JMSCorrelationID='C-42'</MessageSelector>"
					+ "</MQReceive><MQReceive id=\"r2\" queue=\"Q2\" timeout=\"5000\" mDataDefinition=\"REC\"/>"
					+ "<Verify name=\"v\"><Statement>r.content == 'hi' &amp;&amp; r.properties.origin == 't' &amp;&amp; "
					+ "r2.content.KEY == '0001' &amp;&amp; r2.content.NAME == 'Alice'</Statement></Verify>"
					+ "<MQReceive id=\"r3\" queue=\"Q1\" timeout=\"200\"/></Test></XaUnit>");
			// -s gives the repository server's API URL in place of -cfgdir, together with the
			// environment id MQENV.
			Cli cli = Cli.run(dir, "-f", dir.resolve("T1/Scenarios/mq.scenario").toString(), "-s",
					"http://localhost:" + repo.getAddress().getPort() + "/totaltestapi/", "-e", "MQENV", "-u", "U", "-p", "P");
			assertEquals(0, cli.exitCode, cli.output);
			String result = Files.readString(dir.resolve("T1/Output/mq.result"));
			// The Verify statement must appear in the result, and no expression may have evaluated
			// to false.
			assertTrue(result.contains("<Statement><![CDATA[r.content") && !result.contains("evaluated to false"), result);
			// r3's timeout is reported in the suite result, yet the exit code above stays 0.
			assertTrue(suiteResult("mq").contains("No message received from MQ queue Q1 after waiting 200 milliseconds"));
		} finally {
			// Stopped in finally, so a failed assertion still frees the ports for later tests.
			repo.stop(0);
			broker.stop();
		}
	}

	@Test
	void restAndSoapServicesAreCalledAndTheirAnswersVerified() throws Exception {
		// Bound to the loopback address on a free port; the port is read back to build the
		// endpoint URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Echoes the raw query string, the X-Token header and the body with double quotes turned
		// into single quotes. A request without a query or header concatenates Java null, which
		// prints as the text "null".
		server.createContext("/api/greet", ex -> reply(ex, "{\"greeting\":\"Hello " + ex.getRequestURI().getQuery()
				+ "\",\"token\":\"" + ex.getRequestHeaders().getFirst("X-Token") + "\",\"echo\":\"" + body(ex).replace("\"", "'") + "\"}"));
		// Copies the text between <name> and </name> in the request into a greetResponse in
		// namespace urn:g.
		server.createContext("/ws", ex -> reply(ex, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<r:greetResponse xmlns:r=\"urn:g\"><greeting>Hello " + body(ex).replaceAll("(?s).*<name>(.*)</name>.*", "$1")
				+ "</greeting></r:greetResponse></s:Body></s:Envelope>"));
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// Variable w supplies ${w.tok} and ${w.name}; the GET sends name=Ann as the query, so
			// the greeting reads 'Hello name=Ann'. The POST sends no header or query, so both
			// print as null, and its body {"n":"Ann"} comes back as {'n':'Ann'}, which matches
			// ResponseVerify exactly. /none has no context, so the JDK server answers 404 and its
			// statusCodeVerify fails.
			Cli.write(dir, "T1/Scenarios/web.scenario", Cli.scenario("<Variable id=\"w\"><name>Ann</name><tok>t7</tok></Variable>"
					+ "<RestService id=\"g\" endpointUri=\"" + url + "/api/greet\" httpType=\"GET\" statusCodeVerify=\"value == 200\">"
					+ "<HttpHeaders><Header key=\"X-Token\" value=\"${w.tok}\"/></HttpHeaders>"
					+ "<UrlParameters><Parameter key=\"name\" value=\"${w.name}\"/></UrlParameters></RestService>"
					+ "<Verify name=\"v\"><Statement>JSON.parse(g.response.body).greeting == 'Hello name=Ann' &amp;&amp; "
					+ "JSON.parse(g.response.body).token == 't7'</Statement></Verify>"
					+ "<RestService id=\"p\" endpointUri=\"" + url + "/api/greet\" httpType=\"POST\"><Request>{\"n\":\"${w.name}\"}"
					+ "</Request><ResponseVerify>{\"greeting\":\"Hello null\",\"token\":\"null\",\"echo\":\"{'n':'Ann'}\"}"
					+ "</ResponseVerify></RestService>"
					+ "<SoapService id=\"s\" endpointUri=\"" + url + "/ws\" namespaceUri=\"urn:g\" operationName=\"greet\">"
					+ "<Request><name>Bo</name></Request><Response><greeting expected=\"Hello Bo\"/></Response></SoapService>"
					+ "<RestService id=\"m\" endpointUri=\"" + url + "/none\" httpType=\"GET\" statusCodeVerify=\"value == 200\"/>"));
			Cli cli = Cli.onHost(dir, "-f", dir.resolve("T1/Scenarios/web.scenario").toString());
			assertEquals(0, cli.exitCode, cli.output);
			String result = Files.readString(dir.resolve("T1/Output/web.result"));
			// The SOAP field is written with its expected attribute and the text that was
			// received.
			assertTrue(result.contains("<greeting expected=\"Hello Bo\">Hello Bo</greeting>"), result);
			assertTrue(!result.contains("evaluated to false") && !result.contains("verifiedFalse"), result);
			String suite = suiteResult("web");
			// Only the /none call fails, as a VERIFICATION_ERROR for the 404, and the POST's
			// ResponseVerify produced no mismatch.
			assertTrue(suite.contains("resultType=\"VERIFICATION_ERROR\"") && suite.contains("Http status code 404 was NOT verified "
					+ "to be accepted by the expression: value == 200") && !suite.contains("Response body was not equal"), suite);
		} finally {
			server.stop(0);
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the character count, so it matches the bytes
		// written next.
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		// Closing the exchange ends the response, so the client is not left waiting.
		ex.close();
	}
}
