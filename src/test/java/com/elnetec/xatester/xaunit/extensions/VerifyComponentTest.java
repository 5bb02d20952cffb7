/*
 * Parses Verify elements through the component registry and checks two things: how compare rules
 * mask columns and lines between Expected and Actual text, and how a Statement's result sets
 * verification results and the stop flag in an execution context.
 */
package com.elnetec.xatester.xaunit.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.MemoryLogger;
import com.elnetec.xatester.xaunit.parsers.ExecutionContextParser;
import com.google.common.base.Optional;

import java.io.StringReader;
import java.util.List;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/** The Verify step: compare rules on text values and the true/false rule of Statement expressions. */
class VerifyComponentTest {

	/**
	 * Every Verify built here has haltExecution set, which is why a false statement below also
	 * asks the run to stop.
	 */
	static VerifyComponent verify(String body) throws Exception {
		return XaComponentRegistry.getInstance().<VerifyComponent>getFactory("Verify").get().parse(new SAXBuilder()
				.build(new StringReader("<Verify xmlns='http://www.xact.dk/xatester/v/1' name='c' haltExecution='true'>" + body + "</Verify>"))
				.getRootElement());
	}

	/**
	 * Equality means compare returned no verification results.
	 */
	static boolean equal(String expected, String actual, String rules) throws Exception {
		List<IVerificationResult> res = verify("<Expected>" + expected + "</Expected><Actual>" + actual + "</Actual><Rules>" + rules + "</Rules>").compare();
		return res.isEmpty();
	}

	@Test
	void compareRulesMaskColumnsAndLines() throws Exception {
		// Three lines each; columns 2 to 5 of the first line differ, and the whole third line
		// differs.
		String exp = "AB1234CD&#10;same&#10;OLD", act = "AB9999CD&#10;same&#10;NEW";
		// EXCLUDE masks columns 2..5 (zero-based, inclusive) on both sides; the last line still differs
		assertFalse(equal(exp, act, "<Rule start='2' end='5' type='EXCLUDE'/>"));
		// IGNORELINE masks whole lines; an end past the last line is clamped
		assertTrue(equal(exp, act, "<Rule start='2' end='5' type='EXCLUDE'/><Rule start='2' end='9' type='IGNORELINE'/>"));
		// A single IGNORELINE rule alone still leaves the other differences in place.
		assertFalse(equal(exp, act, "<Rule start='1' end='1' type='IGNORELINE'/>"));
		// INCLUDE keeps only the columns start..end
		assertTrue(equal("AB1&#10;CD2", "AB9&#10;CD8", "<Rule start='0' end='1' type='INCLUDE'/>"));
		// The differing column 1 is inside the included range, so the texts do not match.
		assertFalse(equal("AB1", "AX1", "<Rule start='0' end='1' type='INCLUDE'/>"));
		// extra actual lines are compared against empty expected lines
		assertFalse(equal("A", "A&#10;B", "<Rule start='5' end='6'/>"));
	}

	@Test
	void whenConditionSelectsLinesOnTheChosenSide() throws Exception {
		// Both lines differ only in columns 2 to 3.
		String exp = "X-12&#10;Y-34", act = "X-99&#10;Y-99";
		// Selecting on "12" in the expected text masks only the first line; Y-34 against Y-99
		// still differs.
		assertFalse(equal(exp, act, "<Rule start='2' end='3' when='12' in='expected' type='EXCLUDE'/>"));
		// "99" appears on both actual lines, so both lines are masked.
		assertTrue(equal(exp, act, "<Rule start='2' end='3' when='99' in='actual' type='EXCLUDE'/>"));
		// The first rule selects the second line through its expected "34", and the second rule
		// selects the first line through "12".
		assertTrue(equal(exp, act, "<Rule start='2' end='3' when='34' in='both' type='EXCLUDE'/><Rule start='2' end='3' when='12' type='EXCLUDE'/>"));
	}

	@Test
	void statementMustGiveTrueOtherwiseVerifyFailsOrStops() throws Exception {
		// A context built from a minimal ExecutionContext XML without credentials, logging only
		// errors, so that the statements can read the cache.
		IExecutionContext ctx = ExecutionContextParser.parseToBulder("<ExecutionContext xmlns='http://www.xact.dk/xatester/v/1' environment='E'>"
				+ "<XaUnit><Test><Log>x</Log></Test></XaUnit></ExecutionContext>", Optional.absent()).setLogger(new MemoryLogger(Severity.ERROR))
				.buildWithoutCredentials();
		// Stored under id v, so the statements can read v.name.
		ctx.getExecutionCache().putDataItem("v", DataContainer.create(DataFactory.create("name", "abc")));
		verify("<Statement>v.name == 'abc'</Statement>").interprete(ctx, null);
		assertTrue(ctx.getExecutionCache().getVerificationResults().isEmpty());
		// A true statement records no result and leaves the stop flag unset.
		assertFalse(ctx.getExecutionCache().isStopExecutionNow());

		// any value other than true counts as false; haltExecution signals the stop
		verify("<Statement>'yes'</Statement>").interprete(ctx, null);
		assertEquals("The Verify expression was evaluated to false",
				ctx.getExecutionCache().getVerificationResults().values().iterator().next().get(0).getMessage());
		assertTrue(ctx.getExecutionCache().isStopExecutionNow());

		// The parentheses make the braces an object literal, which is neither true nor false, so
		// the step throws instead of recording a result.
		assertTrue(assertThrows(ExecutionStoppedException.class, () -> verify("<Statement>({a:'1', b:'2'})</Statement>").interprete(ctx, null))
				.getMessage().startsWith("Expression must return true or false"));
	}
}
