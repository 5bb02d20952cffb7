package com.elnetec.xatester.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the program from its main class in a new JVM, as the jar would, and keeps its exit code and output. */
final class Cli {

	final int exitCode;
	final String output;

	private Cli(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** Runs XaTesterCmd in dir; the mainframe stand-in keeps its state in dir/host. */
	static Cli run(Path dir, String... args) throws IOException, InterruptedException {
		return runMain(dir, XaTesterCmd.class.getName(), args);
	}

	static Cli runMain(Path dir, String mainClass, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Dhci.standin.dir=" + dir.resolve("host"), mainClass));
		command.addAll(Arrays.asList(args));
		Path log = Files.createTempFile(dir, "cli", ".out");
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
		if (!process.waitFor(3, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new IllegalStateException("CLI did not end: " + Files.readString(log));
		}
		return new Cli(process.exitValue(), Files.readString(log, StandardCharsets.UTF_8));
	}

	/** Writes a file below dir, making its folders. */
	static Path write(Path dir, String name, String content) throws IOException {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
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
}
