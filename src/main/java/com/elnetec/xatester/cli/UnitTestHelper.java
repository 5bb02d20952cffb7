/*
 * Builds a unit test execution context for command-line runs and writes it as UTF-8 text to the
 * context file. It first builds a unit naming the module under test and the scenario file. It then
 * wraps that unit in an execution context with the environment and the runner JCL path, serializes
 * it, and overwrites the file.
 */
package com.elnetec.xatester.cli;

import com.elnetec.xatester.unittest.extensions.UnittestComponent;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnit;
import com.elnetec.xatester.xaunit.execution.ExecutionContext;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.parsers.ExecutionContextSerializer;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.google.common.base.Strings;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.JDOMException;

/**
 * Helper class to generate the Unit Test CLI context file
 */
public class UnitTestHelper {

	/**
	 * Creates new unit test context file
	 * @param unitContextFile
	 * @param unittestScenarioFile
	 * @param runnerJCL
	 * @param environment
	 * @throws IOException
	 * @throws JDOMException
	 */
	public static void createContextFile(IPath unitContextFile, IPath unittestScenarioFile, IPath runnerJCL, IEnvironment environment) throws IOException, JDOMException {
		
		// The module name is the part of the scenario file name before the first underscore, so
		// "PGMA_basic.scenario" gives "PGMA". A name with no underscore is used whole.
		String moduleName = StringUtils.substringBefore(unittestScenarioFile.lastSegment(), "_");
		// The unit and its component get the same module name, with null turned into an empty
		// string. The scenario is referenced by file name only, not by its full path.
		IXaUnit xaUnit = XaUnit.createBuilder().setPath(unitContextFile)
				.setComponentNameUnderTest(Strings.nullToEmpty(moduleName))
				.addExecutable(UnittestComponent.createBuilder()
						.setTestScenarioPath(unittestScenarioFile.lastSegment())
						.setModuleName(Strings.nullToEmpty(moduleName))
						.build())
				.build();
		
		// The context points at the same file as the unit, and the runner JCL path is carried as
		// extension data under the key "unittest.staticjcl".
		IExecutionContext ctx = ExecutionContext.createBuilder().setCli(true)
				.setXaUnit(xaUnit).setPath(unitContextFile)
				.setEnvironment(environment)
				.addExtensionData("unittest.staticjcl",
						runnerJCL.toString())
				.buildWithoutCredentials();
		
		String content = ExecutionContextSerializer.serialize(ctx, false);
		FileUtils.write(unitContextFile.toFile(), content, "UTF-8");		
	}
}
