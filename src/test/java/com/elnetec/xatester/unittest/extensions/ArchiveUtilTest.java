/*
 * Checks ArchiveUtil in two ways: it finds the runner's archive from a step result path plus a
 * test scenario path, and it turns a TestcaseResult's failed checks into a failure message and a
 * title.
 */
package com.elnetec.xatester.unittest.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.unittest.eclipse.core.model.xml.result.TestcaseResult;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IPath;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Unittest step's JUnit entries come from the runner's archive (test folder/Output/<name>.archive) and its check results. */
class ArchiveUtilTest {

	@TempDir
	Path dir;

	/**
	 * The result path points at T1/Output/u.result, which is never created; only the scenario path
	 * changes between calls.
	 */
	private boolean archiveFound(String testScenarioPath) {
		IPath result = new org.eclipse.core.runtime.Path(dir.resolve("T1/Output/u.result").toString());
		return ArchiveUtil.loadArchive(result, UnittestComponent.createBuilder().setTestScenarioPath(testScenarioPath).build()).isPresent();
	}

	@Test
	void theArchiveIsLookedUpInTheOutputFolderOfTheTestFolder() throws Exception {
		Files.createDirectories(dir.resolve("T1/Output"));
		Files.createDirectories(dir.resolve("T1/Scenarios"));
		Files.writeString(dir.resolve("T1/Output/PGM1_test.archive"), "<archive testsuite=\"PGM1_test\"/>");
		// A bare scenario file name finds the archive in T1/Output by its base name PGM1_test.
		assertTrue(archiveFound("PGM1_test.testscenario"));
		Files.writeString(dir.resolve("T1/Scenarios/PGM1_test.testscenario"), "<testscenario/>");
		// A scenario path with a Scenarios folder still leads to the archive in T1/Output.
		assertTrue(archiveFound("Scenarios/PGM1_test.testscenario"));
		// No PGM2_test.archive exists, so nothing is found.
		assertFalse(archiveFound("PGM2_test.testscenario"));
	}

	@Test
	void failureMessageListsEveryFailedCheckAndStubRecord() throws Exception {
		TestcaseResult result = new TestcaseResult(new SAXBuilder().build(new StringReader("<testcaseResult>"
				+ "<testcase name=\"TC1\" target=\"PGM1\"/>"
				+ "<checkconditionResult result=\"SUCCESS\" message=\"ok\"/>"
				+ "<checkconditionResult result=\"FAILURE\" message=\"OUT-FIELD\" actualValue=\"A\" expectedValue=\"B\"/>"
				+ "<checkconditionResult result=\"ERROR\" message=\"no field\" actualValue=\"A\" expectedValue=\"B\"/>"
				+ "<stubAssertion><stub name=\"SUB1\"/><stubdataassertion><stubdata id=\"SUB1.data.4\"/>"
				+ "<checkconditionResult result=\"FAILURE\" message=\"REC\" actualValue=\"1\" expectedValue=\"2\"/>"
				+ "</stubdataassertion></stubAssertion></testcaseResult>")).detachRootElement());
		// The SUCCESS check is left out. FAILURE lines show actual and expected, while ERROR lines
		// show only the message. Stub data id SUB1.data.4 appears as record 00005, its index plus
		// one padded to five digits.
		assertEquals("Failure    Linkage field: Message: OUT-FIELD. Actual: A Expected: B\n"
				+ "Error      Linkage field: Message: no field\n"
				+ "Failure    Stub: SUB1 Record: 00005 Message: REC. Actual: 1 Expected: 2\n", ArchiveUtil.getFailureMessage(result).get());
		assertEquals("Unit Test: Test Case: TC1 for program: PGM1", ArchiveUtil.getTestCaseTitle(result));
		// With every check removed there is nothing to report, so the message is absent rather
		// than empty.
		result.getElement().removeContent();
		assertFalse(ArchiveUtil.getFailureMessage(result).isPresent());
	}
}
