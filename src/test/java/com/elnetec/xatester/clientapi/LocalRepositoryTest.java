/*
 * Checks that LocalRepository, loaded from a directory that holds CONNECTIONS_FILE, turns each
 * Connection element into a batch environment with the same id. It reads each connection's
 * skeleton JCL files from its skeletonDir and finds environments either by id or by host and port.
 * The connection helper builds one Connection element, and load writes the wrapping Connections
 * file and loads it. Each load call therefore overwrites the previous file.
 */
package com.elnetec.xatester.clientapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.SkeletonType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -cfgdir: hostconnections.tttcfg gives one batch environment per connection, found by -e id or by -host/-port. */
class LocalRepositoryTest {

	@TempDir
	Path dir;

	private static String connection(String id, String host, int port, String extra) {
		return "<Connection><id>" + id + "</id><ipaddress>" + host + "</ipaddress><port>" + port + "</port>"
				+ "<socketType>HCI</socketType><skeletonDir>skel</skeletonDir>" + extra + "</Connection>";
	}

	private LocalRepository load(String connections) throws Exception {
		Files.writeString(dir.resolve(LocalRepository.CONNECTIONS_FILE), "<Connections>" + connections + "</Connections>");
		LocalRepository repository = new LocalRepository();
		repository.load(new org.eclipse.core.runtime.Path(dir.toString()));
		return repository;
	}

	@Test
	void environmentsAreFoundByIdAndByHostAndPortAfterResolvingHostNames() throws Exception {
		Files.createDirectories(dir.resolve("skel"));
		// Written with CRLF line endings; the JobCard skeleton is read back with LF only.
		Files.writeString(dir.resolve("skel/JobCard.jcl"), "//J JOB\r\n");
		Files.writeString(dir.resolve("skel/TTTRUNNER.jcl"), "//R EXEC\r\n");
		// ENV1 carries both datasethlq and datasetHQL, and the datasetHQL value HQ1 is the one
		// returned. ENV2 has only datasethlq and gets HQ2.
		LocalRepository repository = load(connection("ENV1", "127.0.0.1", 16196, "<datasethlq>OLD</datasethlq><datasetHQL>HQ1</datasetHQL>")
				+ connection("ENV2", "localhost", 16197, "<datasethlq>HQ2</datasethlq>"));

		Environment env1 = repository.getEnvironment("ENV1").get();
		assertEquals("ENV1", env1.getConnectionId());
		assertEquals(EnvironmentType.BatchEnvironmentType.getId(), env1.getEnvironmentTypeId());
		Connection conn1 = repository.getConnection("ENV1").get();
		assertEquals("HQ1", conn1.getDatasetHighLevelQualifier());
		assertEquals("HQ2", repository.getConnection("ENV2").get().getDatasetHighLevelQualifier());
		assertEquals("//J JOB\n", conn1.getSkeletons().get(SkeletonType.JobCard));
		assertFalse(repository.getEnvironment("ENV3").isPresent());

		// a host name and an IP address of the same machine match, the port must be equal too
		assertEquals("ENV1", repository.getEnvironment("localhost", "16196").get().getId());
		assertEquals("ENV2", repository.getEnvironment("127.0.0.1", "16197").get().getId());
		// The host matches ENV1, but no connection uses port 16198.
		assertFalse(repository.getEnvironment("localhost", "16198").isPresent());
	}

	@Test
	void aConnectionWithoutItsSkeletonsIsRefused() throws Exception {
		// Without a skel directory the load fails on the directory. Once the directory exists
		// holding only JobCard.jcl, the error names the missing TTTRUNNER.jcl.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> load(connection("ENV1", "h", 1, "")));
		assertTrue(e.getMessage().startsWith("Skeleton dir does not exist:"), e.getMessage());
		Files.createDirectories(dir.resolve("skel"));
		Files.writeString(dir.resolve("skel/JobCard.jcl"), "//J JOB\n");
		e = assertThrows(IllegalArgumentException.class, () -> load(connection("ENV1", "h", 1, "")));
		assertTrue(e.getMessage().contains("TTTRUNNER.jcl"), e.getMessage());
	}
}
