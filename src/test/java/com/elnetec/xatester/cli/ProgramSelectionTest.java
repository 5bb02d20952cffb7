package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a folder run (-f folder with -pn / -pnf) chooses which programs and which unit-test files it runs. */
class ProgramSelectionTest {

	@TempDir
	Path dir;

	private IPath path(String name) {
		// An absolute file system path; path("") is the temporary root itself.
		return new org.eclipse.core.runtime.Path(dir.resolve(name).toString());
	}

	/**
	 * Builds an executor for the given -pn names and returns what it finds as paths relative to
	 * the root. They are sorted so the result does not depend on directory listing order.
	 */
	private List<String> select(String... programNames) throws Exception {
		XaUnitCLIExecutor executor = new XaUnitCLIExecutor.Builder().setRootPath(path("")).setEnvironmentId("ENV1")
				.setProgramNames(Optional.of(List.of(programNames))).build();
		List<String> names = new ArrayList<>();
		for (File f : executor.findContextOrUnitFiles(dir.toFile())) {
			names.add(dir.relativize(f.toPath()).toString());
		}
		names.sort(null);
		return names;
	}

	/** -pnf: only COB, ASM and PLI programs (any case) count; a file holding JSON null selects nothing. */
	@Test
	void programListFileKeepsCobolAssemblerAndPliPrograms() throws Exception {
		Cli.write(dir, "p.json", "{\"programs\":[{\"programName\":\"PGM1\",\"programLanguage\":\"COB\"},"
				+ "{\"programName\":\"PGM2\",\"programLanguage\":\"asm\"},{\"programName\":\"PGM3\",\"programLanguage\":\"Pli\"},"
				+ "{\"programName\":\"JPGM\",\"programLanguage\":\"JAVA\"}]}");
		ProgramListUtil list = new ProgramListUtil(path("p.json"));
		assertEquals(List.of("PGM1", "PGM2", "PGM3"), list.getProgramNames());
		// getRealPrograms keeps only the three accepted languages, while getPrograms still holds
		// all four entries, JAVA included.
		assertEquals(3, list.getRealPrograms().size());
		assertEquals(4, list.getPrograms().size());
		Cli.write(dir, "null.json", "null");
		assertTrue(new ProgramListUtil(path("null.json")).getProgramNames().isEmpty());
	}

	/** -pn with .TESTSCENARIO names: "?" is one character, "*" any run, case ignored; each pick gets its .context beside it. */
	@Test
	void unitTestScenariosAreChosenByFileNamePattern() throws Exception {
		for (String name : new String[] { "PGM1_a", "PGM2_b", "PGM10_c" }) {
			Cli.write(dir, "T1/Scenarios/" + name + ".testscenario", "<testscenario/>");
		}
		// "?" stands for exactly one character, so PGM10_c (two characters after PGM) is not
		// picked.
		assertEquals(List.of("T1/Scenarios/PGM1_a.context", "T1/Scenarios/PGM2_b.context"), select("PGM?_*.TESTSCENARIO"));
		// The leading space and the lower case still select PGM10_c.
		assertEquals(List.of("T1/Scenarios/PGM10_c.context"), select(" pgm10_C.TESTSCENARIO"));
		// Without a wildcard the name must match a whole file name, and no file is named PGM1.
		assertEquals(List.of(), select("PGM1.TESTSCENARIO"));
	}

	/** -pn AUTO_SELECT: each .testsuite runs, and a .testscenario only when no suite sits in its test folder (two levels up). */
	@Test
	void autoSelectRunsSuitesAndTheScenariosNoSuiteCovers() throws Exception {
		Cli.write(dir, "A/Scenarios/PGM1_a.testscenario", "<testscenario/>");
		Cli.write(dir, "B/Scenarios/PGM2_b.testscenario", "<testscenario/>");
		assertEquals(List.of("A/Scenarios/PGM1_a.context", "B/Scenarios/PGM2_b.context"), select("AUTO_SELECT"));
		Cli.write(dir, "A/Suites/all.testsuite", "<testsuite/>");
		// The new suite sits in folder A, two levels above A/Scenarios, so it replaces PGM1_a. B
		// has no suite, so PGM2_b stays.
		assertEquals(List.of("A/Suites/all.context", "B/Scenarios/PGM2_b.context"), select("AUTO_SELECT"));
		assertTrue(Files.notExists(dir.resolve("B/Scenarios/PGM2_b.context")), "no context is written without -j or -cfgdir");
	}
}
