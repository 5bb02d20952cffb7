package com.elnetec.xatester.xaunit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.parsers.ExecutionContextParser;
import com.google.common.base.Optional;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** ${...} substitution as the steps apply it to their attributes (JCL, dataset names, queues, SQL, If expressions). */
class VariableSubstitutionTest {

	/** A parsed context with a plain variable a, a structure v/a/b, a value that itself holds ${a}, and a group g. */
	static IExecutionContext context() throws Exception {
		IExecutionContext ctx = ExecutionContextParser.parse("<ExecutionContext xmlns='http://www.xact.dk/xatester/v/1' environment='E'>"
				+ "<XaUnit><Test><Log>x</Log></Test></XaUnit></ExecutionContext>", Optional.absent());
		// Plain variable a, referred to directly and from within n.
		ctx.getExecutionCache().putDataItem("a", DataContainer.create(DataFactory.create("A")));
		// v holds an item a with a child b of value B, reachable as v.a.b.
		ctx.getExecutionCache().putDataItem("v", DataContainer.create(DataFactory.create("a", DataFactory.create("b", "B"))));
		// n's value itself contains ${a}, so substituting n has to resolve it again.
		ctx.getExecutionCache().putDataItem("n", DataContainer.create(DataFactory.create("<${a}>")));
		// g has two children and is therefore not a simple string.
		ctx.getExecutionCache().putDataItem("g", DataContainer.create(DataFactory.create("x", "1"), DataFactory.create("y", "2")));
		return ctx;
	}

	@Test
	void substitutesIdsDottedAndBracketPathsEveryCopyAndNestedValues() throws Exception {
		IExecutionContext ctx = context();
		// Each occurrence is replaced: ${a} gives A, both path forms give B, and ${n} gives <${a}>
		// and then <A>.
		assertEquals("//A JOB B,B,A <A>", VariableSubstitution.substituteVariables("//${a} JOB ${v.a.b},${v['a']['b']},${a} ${n}", ctx));
		// Text without ${...} is returned unchanged.
		assertEquals("no vars", VariableSubstitution.substituteVariables("no vars", ctx));
		// a name with a blank is not a variable and is left as it is
		assertEquals("x ${a b}", VariableSubstitution.substituteVariables("x ${a b}", ctx));
		// A variable embedded in other text is still found.
		assertTrue(VariableSubstitution.containsVariable("DSN=${a}.LOAD"));
		// the map form (job card of local skeletons) replaces every key; a null value gives ""
		assertEquals("A-", VariableSubstitution.substituteVariables("${p}-${q}", new java.util.HashMap<String, String>() {
			{
				put("p", "A");
				put("q", null);
			}
		}));
		// In the map form an unknown key is left as it stands, unlike the context form, which
		// throws (see zz below).
		assertEquals("${p}", VariableSubstitution.substituteVariables("${p}", Collections.<String, String>emptyMap()));
	}

	@Test
	void missingOrNonSimpleVariablesFailWithTheCodesMessages() throws Exception {
		IExecutionContext ctx = context();
		// An id that is not in the cache is an InvalidContextDataException.
		assertTrue(assertThrows(InvalidContextDataException.class, () -> VariableSubstitution.substituteVariables("${zz}", ctx))
				.getMessage().startsWith("The variable id: zz is refered to"));
		// Referring to a group with several children is refused as not a simple string.
		assertTrue(assertThrows(InvalidDataPathException.class, () -> VariableSubstitution.substituteVariables("${g}", ctx))
				.getMessage().contains("not a simple string"));
		// A path whose last part does not exist fails with a message starting with the path.
		assertTrue(assertThrows(InvalidDataPathException.class, () -> VariableSubstitution.substituteVariables("${v.a.q}", ctx))
				.getMessage().startsWith("The variable path: v.a.q"));
		// A path that ends on an item that has children is refused like a group.
		assertTrue(assertThrows(InvalidDataPathException.class, () -> VariableSubstitution.substituteVariables("${v.a}", ctx))
				.getMessage().contains("not a simple string"));
	}
}
