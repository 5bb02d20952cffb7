/*
 * Tests ExecutionContextParser on XML given as a string and on a .context file written to a
 * temporary folder. The error helper parses with no file location and returns the ParseException
 * message, so each check compares only the opening words of that message. The second test writes
 * the scenario beside the context file, so the scenario's relative path can resolve against the
 * context file's folder.
 */
package com.elnetec.xatester.xaunit.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.google.common.base.Optional;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading a .context file: required parts, the scenario path, attributes with defaults, and component data pruning. */
class ExecutionContextParserTest {

	/**
	 * ROOT leaves the start tag open after the namespace, so each case adds its own attributes and
	 * then either closes the element or adds children.
	 */
	static final String ROOT = "<ExecutionContext xmlns='http://www.xact.dk/xatester/v/1' ";

	static String error(String xml) {
		// Optional.absent() gives the parse no file location; assertThrows fails the test unless a
		// ParseException is thrown.
		return assertThrows(ParseException.class, () -> ExecutionContextParser.parse(xml, Optional.absent())).getMessage();
	}

	@Test
	void missingEnvironmentOrScenarioIsAParseError() {
		// Only the environment attribute is missing here, since a scenario child with a path is
		// present, so its message is the one expected.
		assertTrue(error(ROOT + "><XaUnit path='s.scenario'/></ExecutionContext>")
				.startsWith("The environment attribute must be defined and contain a valid id"));
		// The root is self-closing: the environment is present but no scenario child is.
		assertTrue(error(ROOT + "environment='E'/>").startsWith("The ExecutionContext element must contain one Test Scenario child element"));
		// An empty XaUnit child, with no path attribute and no content, is refused.
		assertTrue(error(ROOT + "environment='E'><XaUnit/></ExecutionContext>").startsWith("The Test Scenario element must either contain a path"));
		// a scenario path needs the context's own path to resolve against
		assertThrows(IllegalArgumentException.class, () -> ExecutionContextParser.parse(ROOT + "environment='E'><XaUnit path='s.scenario'/></ExecutionContext>",
				Optional.absent()));
	}

	@Test
	void scenarioPathIsDecodedRelativeToTheContextAndAttributesFallBack(@TempDir Path dir) throws Exception {
		// The file name holds a blank, while the context below refers to it as my%20s.scenario, so
		// the path must be URL-decoded before it is resolved.
		Files.write(dir.resolve("my s.scenario"), "<XaUnit xmlns='http://www.xact.dk/xatester/v/1'><Test><Component moduleName='PGM1'/></Test></XaUnit>"
				.getBytes(StandardCharsets.UTF_8));
		File ctx = dir.resolve("a.context").toFile();
		// The attributes are chosen to exercise parsing: timeout='x' is not a number, logLevel
		// 'warning' is in lower case, and readTimeout 45 is valid. Of the three ExtensionData
		// blocks, one has no componentName, one is for PGM1, which the scenario calls, and one is
		// for OLD, which it does not call.
		Files.write(ctx.toPath(), (ROOT + "environment='ENV1' logLevel='warning' timeout='x' readTimeout='45'>"
				+ "<ExtensionData><Parameter key='myVar'><Value>hello</Value></Parameter></ExtensionData>"
				+ "<ExtensionData componentName='PGM1'><Parameter key='callinterface'><Value>NONE</Value></Parameter></ExtensionData>"
				+ "<ExtensionData componentName='OLD'><Parameter key='callinterface'><Value>NONE</Value></Parameter></ExtensionData>"
				+ "<XaUnit path='my%20s.scenario'/></ExecutionContext>").getBytes(StandardCharsets.UTF_8));
		// Parsing from the file gives the parser the context's own folder, which the relative
		// scenario path needs.
		ExecutionContext c = ExecutionContextParser.parseWithoutCredentials(ctx);
		// Decoding my%20s.scenario and resolving it against dir gives dir/my s.scenario, the file
		// written above.
		assertEquals(dir.resolve("my s.scenario").toString(), c.getXaUnit().getFilePath().get().toString());
		assertEquals("ENV1", c.getEnvironment().getId());
		// log level names are case-sensitive, unknown -> LOG; invalid numbers keep the default
		assertEquals(Severity.LOG, c.getLogLevel());
		// 600 is the default timeout.
		assertEquals(600, c.getTimeout());
		assertEquals(45, c.getReadTimeout());
		// The ExtensionData without a componentName becomes the context-wide data, read here by
		// its key.
		assertEquals("hello", c.getExtensionData().getValue("myVar").get());
		// data of components that the scenario no longer calls is dropped
		assertEquals("[pgm1]", c.getComponentExtensionDatas().keySet().toString());
	}
}
