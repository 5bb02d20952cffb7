package com.elnetec.xatester.xaunit.platforms.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.MemoryLogger;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spool files read over FTP in JES mode. */
class FTPJobInfoAccessorTest {

	@TempDir
	Path dir;

	@Test
	void aSpoolFarLargerThanTheLimitIsNotWaitedForToTheEnd() throws Exception {
		Files.write(dir.resolve("JOB1.x"), "SPOOL LINE\n".repeat(3 << 20).getBytes());
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("XATUSER");
		user.setPassword("PW");
		user.setHomeDirectory(dir.toString());
		user.setAuthorities(List.<Authority>of());
		factory.getUserManager().save(user);
		// a z/OS FTP server in JES mode: SITE commands are accepted and STAT reports the file type
		CommandFactoryFactory commands = new CommandFactoryFactory();
		commands.addCommand("SITE", (session, context, request) -> {
			session.resetState();
			session.write(new DefaultFtpReply(200, "SITE accepted"));
		});
		commands.addCommand("STAT", (session, context, request) -> {
			session.resetState();
			session.write(new DefaultFtpReply(211, "FILETYPE JES mode\nend of status"));
		});
		factory.setCommandFactory(commands.createCommandFactory());
		FtpServer ftp = factory.createServer();
		ftp.start();
		try {
			FTPJobInfoAccessor accessor = new FTPJobInfoAccessor(IEnvironment.FTPType.FTP);
			accessor.initiate("XATUSER", "PW", "127.0.0.1", 0, factory.getListener("default").getPort(), IEnvironment.SocketType.SOCKET,
					new MemoryLogger(Severity.ERROR), "T", null);
			long start = System.currentTimeMillis();
			try {
				accessor.getSpoolFileContent("JOB1", 0, 2048);
			} catch (IOException e) {
				// the server reports the transfer that was ended early
			}
			assertTrue(System.currentTimeMillis() - start < 10000);
		} finally {
			ftp.stop();
		}
	}
}
