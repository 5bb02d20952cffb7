/*
 * Builds symbols directly, without parsing source, and checks what they export. Numeric type
 * symbols become an MDataType with bytes, integer digits, decimals and alignment. A union
 * structure of SymbolTableTest.Var symbols becomes MData with counts, redefines and renamed
 * fillers. Scopes resolve plain and qualified names, and double-byte characters give their byte
 * size. A ParserStatus collects problems and is checked by its child count or isOK.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.data.MNumericDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

import org.junit.jupiter.api.Test;

/** The layouts the symbol table hands on as MData: byte sizes of numeric fields, array counts, unions, fillers, name lookup. */
class SymbolTypesTest {

	static final SourceLine LINE = new SourceLine(1, "01 REC.", null);

	/**
	 * bounds may be null for a structure that is not an array.
	 */
	static SymbolTableTest.Var struct(String name, DimensionBounds bounds) {
		return new SymbolTableTest.Var(name, new StructTypeSymbol(name, bounds, LINE));
	}

	/**
	 * Returns the child, so a test can keep a reference to it after defining it.
	 */
	static SymbolTableTest.Var add(SymbolTableTest.Var parent, SymbolTableTest.Var child, ParserStatus status) {
		parent.define(child, status);
		return child;
	}

	/**
	 * Packs type, symbol bytes/MData bytes, integer digits.decimals and alignment into one string,
	 * so one assertion checks them all; the cast holds only for numeric types.
	 */
	private static String numeric(BuiltinTypeSymbol type) {
		MDataType m = type.toMDataType(null, new ParserStatus());
		return m.getType() + " " + type.getBytes() + "/" + m.getBytes() + " " + m.getLength() + "." + ((MNumericDataType) m).getDecimals()
				+ " " + m.getAlign();
	}

	@Test
	void numericFieldsGiveTheirStorageBytesAndIntegerDigits() {
		// packed: digits/2+1 bytes; zoned: a byte per digit; binary: 2, 4 or 8 bytes, aligned to its own size
		assertEquals("NumericPacked 4/4 5.2 0", numeric(new PackedTypeSymbol(7, 2, null, LINE)));
		// 4 packed digits take 4/2+1 = 3 bytes; above, 7 digits with 2 decimals took 7/2+1 = 4
		// bytes and kept 5 integer digits.
		assertEquals("NumericPacked 3/3 4.0 0", numeric(new PackedTypeSymbol(4, 0, null, LINE)));
		// 5 zoned digits take 5 bytes, and one decimal leaves 4 integer digits.
		assertEquals("NumericDisplay 5/5 4.1 0", numeric(new ZonedTypeSymbol(5, 1, null, LINE)));
		assertEquals("NumericBinary 2/2 4.0 0", numeric(new BinaryTypeSymbol(4, 0, null, LINE)));
		// Binary grows from 2 to 4 bytes between 4 and 5 digits; 5 digits with 2 decimals leave 3
		// integer digits.
		assertEquals("NumericBinary 4/4 3.2 0", numeric(new BinaryTypeSymbol(5, 2, null, LINE)));
		BinaryTypeSymbol aligned = new BinaryTypeSymbol(9, 0, null, LINE);
		// Alignment becomes the byte size, 4 here, only after setAligned.
		aligned.setAligned(true);
		assertEquals("NumericBinary 4/4 9.0 4", numeric(aligned));
		// 10 digits need 8 bytes.
		assertEquals(8, new BinaryTypeSymbol(10, 0, null, LINE).getBytes());
	}

	@Test
	void arraysUnionsAndFillersShapeTheExportedLayout() {
		ParserStatus status = new ParserStatus();
		SymbolTableTest.Var rec = struct("REC", null);
		// As a union, later members are exported as redefining the first member, a.
		rec.setUnion(true);
		add(rec, new SymbolTableTest.Var("A", new ZonedTypeSymbol(3, 0, new DimensionBounds(10, LINE), LINE)), status);
		// <filler1> is exported as filler2 because the next member already takes filler1; all
		// names come out in lower case.
		add(rec, new SymbolTableTest.Var("<filler1>", new CharacterTypeSymbol(2, LINE)), status);
		add(rec, new SymbolTableTest.Var("filler1", new CharacterTypeSymbol(1, LINE)), status);
		add(rec, struct("B", new DimensionBounds(new IntegerLiteral(2, LINE), new IntegerLiteral(5, LINE), LINE)), status);
		// Bounds from 5 to 2 run backwards, so C is exported with count 1 and one warning in
		// status.
		add(rec, struct("C", new DimensionBounds(new IntegerLiteral(5, LINE), new IntegerLiteral(2, LINE), LINE)), status);

		MData m = rec.toMData(status);
		assertEquals("a filler2 filler1 b c", String.join(" ", m.getChildren().stream().map(MData::getName).toList()));
		assertEquals(10, m.getChildren().get(0).getCount());	// OCCURS 10
		assertEquals(4, m.getChildren().get(3).getCount());		// (2:5)
		assertEquals(1, m.getChildren().get(4).getCount());		// (5:2) is no array, with a warning
		assertEquals(1, status.getChildren().length);
		assertNull(m.getChildren().get(0).getRedefines());
		assertEquals("a", m.getChildren().get(1).getRedefines());
		assertEquals("a", m.getChildren().get(4).getRedefines());
		assertEquals(6, rec.getBytes());						// 3 + 2 + 1: plain sum, dimensions not counted
	}

	@Test
	void aNameOwnedByAScopeWinsOverTheSameNameInsideItsStructures() {
		ParserStatus status = new ParserStatus();
		FileScope program = new FileScope("PGM1", LINE);
		// The program scope is defined inside a global scope before any variables are added.
		new GlobalScope().define(program, status);
		SymbolTableTest.Var area = struct("AREA", null);
		program.define(area, status);
		SymbolTableTest.Var inner = add(area, new SymbolTableTest.Var("X", new CharacterTypeSymbol(1, LINE)), status);
		// Registers X among AREA's qualified aliases, so that area.x finds it.
		area.defineQfyAliases("X", inner);
		SymbolTableTest.Var own = new SymbolTableTest.Var("X", new CharacterTypeSymbol(2, LINE));
		// The program's own X is defined after AREA's member; no duplicate is reported, as the
		// final isOK shows.
		program.define(own, status);
		// Lookup ignores case, and x finds the program's own X rather than the one inside AREA.
		assertSame(own, program.resolveVariable("x"));
		assertSame(inner, program.resolveVariable("area.x"));
		assertSame(inner, area.resolveVariable("X"));
		assertTrue(status.isOK(), status.toString());
	}

	@Test
	void doubleByteCharactersTakeTwoBytesEachAndTheirLengthPrefix() {
		// 5 characters at 2 bytes each plus 2 more make 12 bytes, while the length stays 5
		// characters.
		MDataType m = new DBCharacterTypeSymbol(5, 2, MData.EncodingType.UTF16, LINE).toMDataType(null, new ParserStatus());
		assertEquals("12 5", m.getBytes() + " " + m.getLength());
	}
}
