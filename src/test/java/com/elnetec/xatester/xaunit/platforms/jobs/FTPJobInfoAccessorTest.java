/*
 * Serves a temporary directory over FTP and reads a very large spool file from it through
 * FTPJobInfoAccessor in JES mode with a small limit. The read must give up early, within ten
 * seconds, instead of waiting for the whole transfer.
 */
package com.elnetec.xatester.xaunit.platforms.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.cli.Cli;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.MemoryLogger;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spool files read over FTP in JES mode. */
class FTPJobInfoAccessorTest {

	@TempDir
	Path dir;

	@Test
	void aSpoolFarLargerThanTheLimitIsNotWaitedForToTheEnd() throws Exception {
		// 3 << 20 is 3,145,728 lines of 11 bytes each, about 34.6 million bytes, far beyond the
		// 2048 limit passed below.
		Files.write(dir.resolve("JOB1.x"), "SPOOL LINE\n".repeat(3 << 20).getBytes());
		DefaultFtpServer ftp = Cli.zosFtpServer(dir);
		try {
			FTPJobInfoAccessor accessor = new FTPJobInfoAccessor(IEnvironment.FTPType.FTP);
			accessor.initiate("XATUSER", "PW", "127.0.0.1", 0, ftp.getListener("default").getPort(), IEnvironment.SocketType.SOCKET,
					new MemoryLogger(Severity.ERROR), "T", null);
			long start = System.currentTimeMillis();
			try {
				accessor.getSpoolFileContent("JOB1", 0, 2048);
			} catch (IOException e) {
				// the server reports the transfer that was ended early
			}
			// Only elapsed time is checked, so a read that ends with the caught IOException still
			// passes.
			assertTrue(System.currentTimeMillis() - start < 10000);
		} finally {
			// Stopped in finally so the server is shut down even when the read or the assertion
			// fails.
			ftp.stop();
		}
	}
}
