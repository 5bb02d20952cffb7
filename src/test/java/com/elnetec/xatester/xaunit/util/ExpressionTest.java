/*
 * Tests the JavaScript Expression used by steps through run, which builds an Expression from an
 * optional execution context, the expression and an optional parameter v, then returns the result
 * as data items. names prints each item as name=value, with - for no name and ? for no value, so a
 * whole result compares as one string. Only the first test uses a parsed context whose execution
 * cache holds variables; the others pass null.
 */
package com.elnetec.xatester.xaunit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.MemoryLogger;
import com.elnetec.xatester.xaunit.parsers.ExecutionContextParser;
import com.google.common.base.Optional;

import java.util.List;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.junit.jupiter.api.Test;

/** JavaScript expressions of Verify/If/Expression steps: context variables, parameters and result conversion. */
class ExpressionTest {

	static List<IDataItem> run(IExecutionContext ctx, String expression, String param) throws ScriptException {
		// Context variables are switched on only when a context is given, so run(null, ...) needs
		// no cache.
		Expression.Builder b = Expression.createBuilder().setContext(ctx).setUseContextVariables(ctx != null).setExpression(expression);
		if (param != null) {
			// The parameter is one nameless data item holding the given text, passed under the
			// name v.
			b.addParameter("v", DataContainer.create(DataFactory.create(param)));
		}
		return b.build().execute();
	}

	static String names(List<IDataItem> items) {
		return items.stream().map(i -> i.getName().or("-") + "=" + i.getValue().or("?")).collect(Collectors.joining(","));
	}

	@Test
	void contextVariablesBecomeScriptObjectsAndParametersOverrideThem() throws Exception {
		// The context gets a MemoryLogger at ERROR severity before it is built without
		// credentials.
		IExecutionContext ctx = ExecutionContextParser.parseToBulder("<ExecutionContext xmlns='http://www.xact.dk/xatester/v/1' environment='E'>"
				+ "<XaUnit><Test><Log>x</Log></Test></XaUnit></ExecutionContext>", Optional.absent()).setLogger(new MemoryLogger(Severity.ERROR))
				.buildWithoutCredentials();
		ctx.getExecutionCache().putDataItem("v", DataContainer.create(DataFactory.create("name", "ab'c")));
		ctx.getExecutionCache().putDataItem("rows", DataContainer.create(DataFactory.create("row", "A"), DataFactory.create("row", "B")));
		ctx.getExecutionCache().putDataItem("s", DataContainer.create(DataFactory.create("plain")));
		// same-named siblings form an array; a plain value is a string; quotes in values are escaped
		assertEquals("-=Bab'cplain", names(run(ctx, "rows.row[1] + v.name + s", null)));
		// println adds no result item; the value of the last statement does. ab'c has length 4, so
		// the result is true.
		assertEquals("-=true", names(run(ctx, "println('log only'); v.name.length == 4", null)));
		// The parameter named v replaces the cache variable v, so the result is the parameter's
		// text x.
		assertEquals("-=x", names(run(ctx, "v", "x")));
	}

	@Test
	void resultsBecomeDataItems() throws Exception {
		// A boolean result becomes one nameless item with the text false.
		assertEquals("-=false", names(run(null, "1 == 2", null)));
		// undefined still yields one nameless item, with an empty value rather than a missing one.
		assertEquals("-=", names(run(null, "undefined", null)));
		// An object gives one item per property, and the array l gives two items, both named l.
		assertEquals("k=1,l=a,l=b", names(run(null, "({k:'1', l:['a','b']})", null)));
		// A syntax error surfaces from execute as a ScriptException.
		assertThrows(ScriptException.class, () -> run(null, "1 +", null));
	}

	@Test
	void wholeNumberAndBooleanPropertiesBecomeValues() throws Exception {
		// The whole number 2 is printed with no decimal part, and the boolean becomes the text
		// true.
		assertEquals("n=2,b=true", names(run(null, "({n:2, b:true})", null)));
	}
}
