package com.elnetec.xatester.clientapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL steps: the connection's databaseUri and the step's database name make the JDBC URL. */
class ConfigEnvironmentTest {

	@TempDir
	Path dir;

	/**
	 * Only the driver and URI are set. The database name reaches the URL through
	 * getDatabaseConnection.
	 */
	private java.sql.Connection open(String databaseUri, String database) throws Exception {
		Connection connection = new Connection();
		connection.setDatabaseDriver("org.h2.Driver");
		connection.setDatabaseUri(databaseUri);
		return new ConfigEnvironment(connection).getDatabaseConnection(database, "U", "P");
	}

	@Test
	void theDatabaseNameIsAppendedPutInItsPlaceholderOrLeftWhenTheUriHasIt() throws Exception {
		String base = "jdbc:h2:" + dir;
		// no trailing slash and no placeholder: "/" + name is appended
		try (java.sql.Connection c = open(base, "TESTDB")) {
			c.createStatement().execute("CREATE TABLE T(ID INT); INSERT INTO T VALUES (7)");
		}
		// ${database} is replaced; IFEXISTS fails unless this is the database made above
		try (java.sql.Connection c = open(base + "/${database};IFEXISTS=TRUE", "TESTDB");
				ResultSet rs = c.createStatement().executeQuery("SELECT ID FROM T")) {
			rs.next();
			assertEquals(7, rs.getInt(1));
		}
		// a URI that names the database already is used as it is
		try (java.sql.Connection c = open(base + "/TESTDB;IFEXISTS=TRUE", "TESTDB")) {
			// H2 reports the URL without its ;settings. Equality therefore shows that no second
			// name was appended.
			assertEquals(base + "/TESTDB", c.getMetaData().getURL());
		}
	}
}
