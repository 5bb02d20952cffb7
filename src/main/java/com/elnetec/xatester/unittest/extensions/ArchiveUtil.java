/*
 * Turns a unit test result file into its archive model and readable failure text. loadArchive
 * derives the test path from the result file's location, maps it to an archive file in the output
 * folder, and loads that file in a new editing domain. getFailureMessage walks a test case's check
 * results, both direct ones and those under stub data assertions, writing one line per non-success
 * result. All methods are static and keep no state.
 */
package com.elnetec.xatester.unittest.extensions;

import com.elnetec.unittest.eclipse.common.nature.TotalTestTypeEnum;
import com.elnetec.unittest.eclipse.common.util.editing.EditingUtility;
import com.elnetec.unittest.eclipse.core.model.xml.archive.Archive;
import com.elnetec.unittest.eclipse.core.model.xml.result.CheckconditionResult;
import com.elnetec.unittest.eclipse.core.model.xml.result.ResultEnum;
import com.elnetec.unittest.eclipse.core.model.xml.result.StubAssertionResult;
import com.elnetec.unittest.eclipse.core.model.xml.result.StubDataAssertionResult;
import com.elnetec.unittest.eclipse.core.model.xml.result.TestcaseResult;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.edit.domain.EditingDomain;

public class ArchiveUtil {

  public static Optional<Archive> loadArchive(IPath resultFilePath, UnittestComponent component) {

    // create editing domain
    EditingDomain editingDomain = EditingUtility.createDefaultEditingDomain();

    // set the test model folder path
    IPath testPath = resultFilePath.removeLastSegments(2);
    // The scenario path is first tried directly under the folder two levels above the result file,
    // otherwise under the scenario folder there.
    if (testPath.append(component.getTestScenarioPath()).toFile().exists()) {
      testPath = testPath.append(component.getTestScenarioPath());
    } else {
      // fall back to the scenario folder
      testPath = testPath.append(TotalTestTypeEnum.SCENARIO.foldername)
          .append(component.getTestScenarioPath());
    }

    // archive
    IPath archievePath = testPath.removeLastSegments(2)
        .append(TotalTestTypeEnum.OUTPUT.foldername).append(testPath.lastSegment())
        .removeFileExtension().addFileExtension(TotalTestTypeEnum.ARCHIVE.fileextension);

    // For a test path x/y/z/t.ext the archive is x/y/<output folder>/t with the archive extension:
    // two segments up, then the test file's base name.
    if (archievePath.toFile().exists()) {
      // archive
      return Optional.of(EditingUtility.loadArchive(archievePath.toFile(), editingDomain));
    }
    // When no archive file exists nothing is loaded and the new editing domain goes unused.
    return Optional.absent();
  }

  public static Optional<String> getFailureMessage(TestcaseResult testCaseResult) {

    // failure messages
    StringBuilder b = new StringBuilder();

    // linkage messages
    for (CheckconditionResult checkResult : testCaseResult.getResults()) {

      // Successful checks are skipped, so only other results produce lines.
      if (checkResult.getResult() == ResultEnum.SUCCESS) {
        continue;
      }

      // Padding the result literal to 10 characters keeps the following text aligned across lines.
      b.append(StringUtils.rightPad(checkResult.getResult().getLiteral(), 10));
      b.append(" Linkage field: ");
      b.append("Message: ").append(checkResult.getMessage());

      // This condition holds only for FAILURE, so other non-success results get no actual and
      // expected values.
      if (checkResult.getResult() != ResultEnum.ERROR && checkResult.getResult() == ResultEnum.FAILURE) {
        b.append(". Actual: ");
        b.append(checkResult.getActualValue());
        b.append(" Expected: ");
        b.append(checkResult.getExpectedValue());
      }

      b.append("\n");
    }

    // stub messages
    for (StubAssertionResult stubResult : testCaseResult.getStubAssertion()) {

      for (StubDataAssertionResult stubDataResult : stubResult.getStubdataassertions()) {

        for (CheckconditionResult checkResult : stubDataResult.getResults()) {

          if (checkResult.getResult() == ResultEnum.SUCCESS) {
            continue;
          }

          b.append(StringUtils.rightPad(checkResult.getResult().getLiteral(), 10));
          b.append(" Stub: ").append(stubResult.getStub().getName());
          String id = stubDataResult.getStubdata().getId();
          // The last dot-separated part of the id is read as a zero-based index and shown
          // one-based and padded, so "a.b.4" gives Record 00005; an id without a dot is used
          // whole, and a non-numeric part throws NumberFormatException.
          id = id.substring(id.lastIndexOf(".") + 1, id.length());
          id = Integer.toString(Integer.parseInt(id) + 1);
          b.append(" Record: ").append(StringUtils.leftPad(id, 5, "0"));
          b.append(" Message: ").append(checkResult.getMessage());

          if (checkResult.getResult() != ResultEnum.ERROR && checkResult.getResult() == ResultEnum.FAILURE) {
            b.append(". Actual: ");
            b.append(checkResult.getActualValue());
            b.append(" Expected: ");
            b.append(checkResult.getExpectedValue());
          }

          b.append("\n");
        }
      }
    }

    // An empty builder becomes absent, so a test case with only successful checks has no message.
    return Optional.fromNullable(Strings.emptyToNull(b.toString()));
  }

  public static String getTestCaseTitle(TestcaseResult testCaseResult) {
    return String.format("Unit Test: Test Case: %s for program: %s",
        testCaseResult.getTestcase().getName(), testCaseResult.getTestcase().getTarget());
  }

}
