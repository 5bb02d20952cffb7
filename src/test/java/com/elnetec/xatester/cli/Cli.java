package com.elnetec.xatester.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Runs the program from its main class in a new JVM, as the jar would, and keeps its exit code and output. */
public final class Cli {

	final int exitCode;
	final String output;

	private Cli(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** Runs XaTesterCmd in dir; the mainframe stand-in keeps its state in dir/host. */
	static Cli run(Path dir, String... args) throws IOException, InterruptedException {
		return runMain(dir, Map.of(), XaTesterCmd.class.getName(), args);
	}

	/** Runs XaTesterCmd in dir against the mainframe stand-in (-host localhost -port 16196) as user U. */
	static Cli onHost(Path dir, String... args) throws IOException, InterruptedException {
		return run(dir, concat(args, "-host", "localhost", "-port", "16196", "-u", "U", "-p", "P"));
	}

	/** Runs mainClass in dir with env added to the environment (ALL_ARGS, which the launcher reads, only when given). */
	static Cli runMain(Path dir, Map<String, String> env, String mainClass, String... args) throws IOException, InterruptedException {
		Path log = Files.createTempFile(dir, "cli", ".out");
		ProcessBuilder builder = new ProcessBuilder(java(dir, mainClass, args)).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(log.toFile());
		builder.environment().remove("ALL_ARGS");
		builder.environment().putAll(env);
		Process process = builder.start();
		if (!process.waitFor(3, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new IllegalStateException("CLI did not end: " + Files.readString(log));
		}
		return new Cli(process.exitValue(), Files.readString(log, StandardCharsets.UTF_8));
	}

	/** The command that runs mainClass with the test class path; the mainframe stand-in keeps its state in dir/host. */
	static List<String> java(Path dir, String mainClass, String... args) {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dhci.standin.dir=" + dir.resolve("host"), mainClass));
		command.addAll(Arrays.asList(args));
		return command;
	}

	static String[] concat(String[] args, String... more) {
		return Stream.concat(Stream.of(args), Stream.of(more)).toArray(String[]::new);
	}

	/** Writes a file below dir, making its folders. */
	static Path write(Path dir, String name, String content) throws IOException {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	static final String JOB_CARD = "//${userId}J JOB (${accountingInfo}),'TTT',CLASS=A\n";

	/** Writes the job card that Job steps put in front of their JCL. */
	static void jobCard(Path dir) throws IOException {
		write(dir, "T1/JCL/JobCard.jcl", JOB_CARD);
	}

	/** Writes a -cfgdir folder dir/cfg holding the connection (elements inside Connection) and its skeletons; returns its path. */
	static String config(Path dir, String connection) throws IOException {
		write(dir, "cfg/skeletons/JobCard.jcl", JOB_CARD);
		write(dir, "cfg/skeletons/TTTRUNNER.jcl", "//RUN EXEC PGM=TTTRUNNR\n");
		write(dir, "cfg/hostconnections.tttcfg", "<Connections><Connection>" + connection + "<skeletonDir>skeletons</skeletonDir></Connection></Connections>");
		return dir.resolve("cfg").toString();
	}

	static final String NS = "xmlns=\"http://www.xact.dk/xatester/v/1\" xmlns:data=\"http://www.xact.dk/xatester/data/v/1\"";

	/** A scenario holding the given steps. */
	static String scenario(String steps) {
		return "<XaUnit " + NS + "><Test>" + steps + "</Test></XaUnit>";
	}

	/** A context for the environment that -host localhost -port 16196 makes, pointing at the scenario. */
	static String context(String scenarioPath, String extra) {
		return "<ExecutionContext " + NS + " environment=\"localhost:16196\" logLevel=\"INFO\">" + extra
				+ "<XaUnit path=\"" + scenarioPath + "\"/></ExecutionContext>";
	}

	/** Writes T1/Scenarios/name.scenario with the steps and name.context for it; returns the context's path. */
	static String scenarioAndContext(Path dir, String name, String steps) throws IOException {
		write(dir, "T1/Scenarios/" + name + ".scenario", scenario(steps));
		return write(dir, "T1/Scenarios/" + name + ".context", context(name + ".scenario", "")).toString();
	}

	/** An FTP server on loopback as a z/OS host has it: user XATUSER/PW at home, SITE commands accepted, STAT reporting JES mode. */
	public static DefaultFtpServer zosFtpServer(Path home) throws FtpException {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("XATUSER");
		user.setPassword("PW");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		factory.getUserManager().save(user);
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
		DefaultFtpServer ftp = (DefaultFtpServer) factory.createServer();
		ftp.start();
		return ftp;
	}
}
