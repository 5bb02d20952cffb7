/*
 * Builds a symbol table by hand, the way a parser plug-in does. It holds a global scope with a
 * program file scope PGM1 and two structure variables, and each structure has character fields.
 * Every symbol is defined in its scope before table.resolve runs, and all definitions share one
 * ParserStatus that must still be OK afterwards. The test then looks fields up by plain and
 * qualified names at several scopes and checks the structure's byte size and its MData layout.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

import org.junit.jupiter.api.Test;

/** The symbol-table library as a parser plug-in uses it: program file scope, a structure, a field resolved by name. */
class SymbolTableTest {

	/**
	 * Every symbol shares this one source line; its text is never checked.
	 */
	static final SourceLine LINE = new SourceLine(1, "01 LK-AREA.", null);

	/** A source language's variable, as the parser plug-ins contribute them. */
	static class Var extends VariableSymbol {
		Var(String name, Type type) {
			super(name, type, LINE);
		}

		@Override
		public String getNativeType() {
			return "PIC";
		}

		@Override
		public VariableSymbol clone(Scope scope, String name, String nativeType, SourceLine line, ParserStatus status) {
			// The clone keeps only the new name and this variable's type, ignoring the scope,
			// native type, line and status it is given.
			return new Var(name, getType());
		}
	}

	/**
	 * Defines a character field of the given length in the structure and then its qualified
	 * aliases; the lookups by qualified name below rely on both steps.
	 */
	static Var field(Var struct, String name, int length, ParserStatus status) {
		Var field = new Var(name, new CharacterTypeSymbol(length, LINE));
		struct.define(field, status);
		struct.defineQfyAliases(name, field);
		return field;
	}

	@Test
	void aStructureFieldResolvesByItsPlainAndQualifiedNames() {
		// initTypeSystem stays empty because the test builds every type itself, and resolve only
		// resolves the global scope.
		SymbolTable table = new SymbolTable() {
			@Override
			public void initTypeSystem(com.elnetec.xatester.xaunit.parsers.source.SourceFile sourceFile) {
			}

			@Override
			public void resolve(ParserStatus status) {
				getGlobalScope().resolve(status);
			}
		};
		// The global scope must be set before anything is defined in it.
		table.setGlobalScope(new GlobalScope());
		ParserStatus status = new ParserStatus();
		FileScope program = new FileScope("PGM1", LINE);
		table.getGlobalScope().define(program, status);
		Var area = new Var("LK-AREA", new StructTypeSymbol("LK-AREA", LINE));
		program.define(area, status);
		Var in = field(area, "IN-FIELD", 5, status);
		field(area, "OUT-FIELD", 7, status);
		Var other = new Var("WS-AREA", new StructTypeSymbol("WS-AREA", LINE));
		program.define(other, status);
		Var otherIn = field(other, "IN-FIELD", 3, status);
		table.resolve(status);

		assertTrue(status.isOK(), status.toString());
		// A lower-case, fully qualified name finds a field that was defined in upper case.
		assertSame(in, table.getGlobalScope().resolveVariable("pgm1.lk-area.in-field"));
		assertSame(in, program.resolveVariable("LK-AREA.IN-FIELD"));
		// Inside WS-AREA the plain name is unique, so it finds that structure's own IN-FIELD.
		assertSame(otherIn, other.resolveVariable("in-field"));
		// the same name in two structures is ambiguous unqualified
		assertNull(program.resolveVariable("IN-FIELD"));
		assertSame(program, table.getGlobalScope().resolveFileScope("PGM1"));
		// 12 bytes is 5 for IN-FIELD plus 7 for OUT-FIELD.
		assertEquals(12, area.getBytes());
		MData layout = area.toMData(status);
		// The layout lists the fields in the order they were defined, with lower-cased names.
		assertEquals("in-field", layout.getChildren().get(0).getName());
		assertEquals(2, layout.getChildren().size());
	}
}
