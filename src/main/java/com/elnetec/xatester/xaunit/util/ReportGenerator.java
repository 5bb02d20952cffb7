/*
 * Builds the report files for one test run next to its result file: JUnit and Sonar XML, plus an
 * Excel workbook when a feature flag allows it. It can also copy each output, and any existing
 * html or result file, into a History subfolder under a time-stamped name. The public
 * generateReports picks the component name and which outputs to build, and the private overload
 * does the work. The static timeStamp is set on each report run and also read by
 * copyLogFilesWithTimeStampToHistory, so that method stamps its copies with the time of the latest
 * run.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.totaltest.common.utils.XmlFileUtil;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.core.runtime.IPath;
import org.jdom2.Element;

public class ReportGenerator {

	/**
	 * Shared by both copy methods. It is overwritten every time the private generateReports runs.
	 */
	static String timeStamp = "";

	/**
	 * With no context path, all four outputs are built and named after the result file, so
	 * "/w/Output/Foo.result" gives "Foo". With a context path but no XaUnit path, nothing is
	 * generated.
	 */
	public static void generateReports(IPath inputResultPath, IExecutionResult executionResult, boolean isCopyHistory) {
		IExecutionContext context = executionResult.getContext();

		if (!context.getPath().isPresent()) { // No context path: name the reports after the result file
			String component = inputResultPath.removeFileExtension().lastSegment();
			generateReports(true, true, true, true, inputResultPath, component, executionResult, isCopyHistory);
		} else {
			String component = executionResult.getContext().getPath().get().removeFileExtension().lastSegment();
			if (context.getXaUnitPath().isPresent()) {
				// Each flag is the inverse of the context's matching "no" setting.
				generateReports(!context.isNoJunit(), !context.isNoSonar(), !context.isNoReport(), !context.isNoResult(),
						inputResultPath, component, executionResult, isCopyHistory);
			}
		}
	}

	private static void generateReports(boolean generateJUnitReports, boolean genEcUTReports, boolean genReport,
			boolean genResult, IPath inputResultPath, String componentName, IExecutionResult executionResult,
			boolean isCopyHistory) {
		// Every output and the History folder are placed in the folder that holds the result file.
		IPath inputFileFolder = inputResultPath.removeLastSegments(1);
		IExecutionContext context = executionResult.getContext();
		Element junitResultXML = null;
		Element ecutResultXML = null;

		try {
			// The fixed locale keeps the "_yyyyMMdd_HHmmss" suffix the same whatever the default
			// locale is.
			SimpleDateFormat formatter = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US);
			timeStamp = formatter.format(new Date());

			if (generateJUnitReports) {
				// Gives names such as "Foo.junit.xml" in the result folder.
				IPath outputResultFile = inputFileFolder.append(componentName).addFileExtension("junit.xml");
				junitResultXML = JUnitOutputGenerator.generate(componentName, inputResultPath, executionResult);
				XmlFileUtil.writeXmlFile(outputResultFile.toFile(), junitResultXML);
				if (isCopyHistory) {
					copyFileWithTimestamps(outputResultFile, inputFileFolder, componentName, "junit.xml");
				}
			}

			if (genEcUTReports) {
				IPath outputResultFile = inputFileFolder.append(componentName).addFileExtension("sonar.xml");
				IPath suitePath = inputResultPath;
				// The suite path is chosen in this order: XaUnit path, then context path, then a
				// scenario path derived from where the result file sits.
				if (context.getXaUnitPath().isPresent()) {
					// Absolute path of the XaUnit file
					suitePath = context.getXaUnitPath().get();
				} else if (context.getPath().isPresent()) {
					// Absolute path of the context
					suitePath = context.getPath().get();
				} else {
					// Derive the scenario path from the result file location
					suitePath = inputResultPath.removeLastSegments(2)
							.append(inputResultPath.removeFileExtension().lastSegment()).addFileExtension("scenario");
					// For "/w/Output/Foo.result", "/w/Foo.scenario" is tried first, then
					// "/w/Scenarios/Foo.scenario". The second path is used even if it does not
					// exist.
					if (!suitePath.toFile().exists()) {
						// Fall back to the Scenarios folder
						suitePath = inputResultPath.removeLastSegments(2).append("Scenarios")
								.append(inputResultPath.removeFileExtension().lastSegment()).addFileExtension("scenario");
					}
				}
				ecutResultXML = SonarTestOutputGenerator.generate(suitePath, inputResultPath, executionResult);
				XmlFileUtil.writeXmlFile(outputResultFile.toFile(), ecutResultXML);
				if (isCopyHistory) {
					copyFileWithTimestamps(outputResultFile, inputFileFolder, componentName, "sonar.xml");
				}
			}
			// The html and result files are not written here. They are only copied to History, and
			// only if they already exist.
			if (genReport) {
				IPath outputFile = inputFileFolder.append(componentName).addFileExtension("html");
				if (isCopyHistory) {
					copyFileWithTimestamps(outputFile, inputFileFolder, componentName, "html");
				}
			}
			if (genResult) {
				IPath outputFile = inputFileFolder.append(componentName).addFileExtension("result");
				if (isCopyHistory) {
					copyFileWithTimestamps(outputFile, inputFileFolder, componentName, "result");
				}
			}
			// Excel report only when the feature flag is enabled
			if (genReport && FeatureFlag.isFeatureEnabled("totaltest.feature.report")) {
				IPath outputxlFile = inputFileFolder.append(componentName).addFileExtension("xlsx");

				// Written in the same folder as "Foo.xlsx".
				ExcelOutputGenerator.generate(outputxlFile.toFile(), inputResultPath, executionResult);
				if (isCopyHistory) {
					copyFileWithTimestamps(outputxlFile, inputFileFolder, componentName, "xlsx");
				}
			}
		} catch (IOException e) {
			// The first IOException stops all the outputs still to come. It is printed and not
			// rethrown, so callers never see it.
			e.printStackTrace();
		}
	}

	/**
	 * Copies to "History/<name><timeStamp>.<extn>", creating the folder if needed, and does
	 * nothing when the output file is absent. Files.copy with no options throws an IOException if
	 * the target already exists, which happens when two runs land in the same second.
	 */
	private static void copyFileWithTimestamps(IPath outputFile, IPath inputFileFolder, String componentName,
			String extn) throws IOException {
		IPath copyToHistory = inputFileFolder.append(File.separator).append("History").append(File.separator)
				.append(componentName + timeStamp).addFileExtension(extn);
		if (outputFile.toFile().exists()) {
			copyToHistory.toFile().getParentFile().mkdirs();
			Files.copy(outputFile.toFile().toPath(), copyToHistory.toFile().toPath());
		}
	}

	/**
	 * copyWithTimeStamps - this function will copy .log, .result and .archive file
	 * into the History folder which will have the time stamp
	 * 
	 * @param outputResultFile
	 * @param isTimeStamp      -- if time stamp needs to be added
	 */
	public static void copyLogFilesWithTimeStampToHistory(IPath outputResultFile, boolean isTimeStamp) {
		try {
			// Scans the files that sit beside outputResultFile, not the file itself.
			IPath inputFileFolder = outputResultFile.removeLastSegments(1);
			File source = inputFileFolder.toFile();
			String extn = "";
			for (File file : source.listFiles()) {
				if (file.isFile()) {
					if (file.getName().contains(".log") || file.getName().contains(".result")
							|| file.getName().contains(".archive")) {
						// The extension starts at the first dot, so "Foo.log" gives ".log" and
						// base "Foo", while "a.b.log" gives ".b.log".
						extn = file.getName().substring(file.getName().indexOf("."));
						String fileNameWithoutExtn = file.getName().replace(extn, "");
						Path destPath = null;
						File dest1 = new File(inputFileFolder + File.separator + "History");
						if (!dest1.exists()) {
							dest1.mkdir();
						}

						// With a time stamp, "Foo.log" becomes "History/Foo<timeStamp>.log".
						// Without one, it keeps its own name.
						if (isTimeStamp) {
							destPath = Paths.get(inputFileFolder + File.separator + "History" + File.separator
									+ fileNameWithoutExtn + timeStamp + extn);
						} else {
							destPath = Paths.get(inputFileFolder + File.separator + "History" + File.separator
									+ fileNameWithoutExtn + extn);
						}
						if (destPath != null) {
							// A copy already in History is left alone, so running again without
							// time stamps does not overwrite earlier copies.
							if (!destPath.toFile().exists()) {
								Files.copy(file.toPath(), destPath);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
