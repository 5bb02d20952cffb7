/*
 * Checks HexUtil's conversions between text, bit strings and EBCDIC hex, and how variable-length
 * fields gain and lose their length prefix or terminator. Field definitions come from small XaUnit
 * documents parsed by XaUnitParser, whose variableLengthType and bytes attributes drive the
 * encoding.
 */
package com.elnetec.xatester.xaunit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Hex/EBCDIC conversion of field values sent to and read from the host. */
class HexUtilTest {

	@Test
	void textAndBitsRoundTripThroughHex() throws Exception {
		// C1, C2 and F1 are the EBCDIC codes of A, B and 1.
		assertEquals("C1C2F1", HexUtil.toHexString("AB1", MData.EncodingType.DEFAULT));
		assertEquals("AB1", HexUtil.fromHexString("C1C2F1", MData.EncodingType.DEFAULT));
		// the UTF-16 byte order mark is dropped
		assertEquals("0041", HexUtil.toHexString("A", MData.EncodingType.UTF16));
		// A short bit string is left-aligned and padded on the right to 8 bits: 1111 becomes
		// 11110000, which is F0.
		assertEquals("F0", HexUtil.toHexStringFromBinary("1111", 8));
		assertEquals("00001111", HexUtil.fromHexStringToBinary("0F", 8));
		// Lower- and mixed-case digits count as hex.
		assertTrue(HexUtil.isHex("c1F0") && HexUtil.isHex(""));
		assertFalse(HexUtil.isHex("C1G0"));
	}

	@Test
	void variableLengthFieldsCarryALengthPrefixOrNullTerminator() throws Exception {
		MDataContainer rec = XaUnitParser.parse(new ByteArrayInputStream(("<XaUnit xmlns='http://www.xact.dk/xatester/v/1'><MetaData>"
				+ "<MDataDefinition name='R'><V2 length='10' bytes='12' type='C' variableLengthType='2'/>"
				+ "<V1 length='10' bytes='11' type='C' variableLengthType='1'/></MDataDefinition></MetaData><Test><Log>x</Log></Test></XaUnit>")
				.getBytes(StandardCharsets.UTF_8)), Optional.absent()).getMDataDefinitions().get(0);
		// Type 2 has bytes 12, ten data bytes plus a two-byte length prefix; type 1 has bytes 11,
		// ten plus a one-byte null terminator.
		MData v2 = rec.getChildren().get(0), v1 = rec.getChildren().get(1);
		// ABC is three bytes, so the prefix is 0003 before C1C2C3.
		assertEquals("0003C1C2C3", HexUtil.getVariableLengthHexValue(DataFactory.create("V2", "ABC"), v2));
		// Only the three bytes named by the prefix are read; the trailing FFFF is ignored.
		assertEquals("ABC", HexUtil.getVariableLengthStringValue(v2, "0003C1C2C3FFFF"));
		assertEquals("C1C200", HexUtil.getVariableLengthHexValue(DataFactory.create("V1", "AB"), v1));
		// Reading stops at the 00 terminator, so the C3 after it is dropped.
		assertEquals("AB", HexUtil.getVariableLengthStringValue(v1, "C1C200C3"));
	}

	@Test
	void bitValueKeepsItsLeadingZeroNibble() {
		assertEquals("0F", HexUtil.toHexStringFromBinary("00001111", 8));
	}

	@Test
	void nullTerminatedBitValueKeepsItsTrailingZeroByte() throws Exception {
		MData bits = XaUnitParser.parse(new ByteArrayInputStream(("<XaUnit xmlns='http://www.xact.dk/xatester/v/1'><MetaData>"
				+ "<MDataDefinition name='R'><B length='16' bytes='3' type='Bit' variableLengthType='1'/></MDataDefinition></MetaData>"
				+ "<Test><Log>x</Log></Test></XaUnit>").getBytes(StandardCharsets.UTF_8)), Optional.absent()).getMDataDefinitions().get(0).getChildren().get(0);
		// Sixteen bits give FF00, then the 00 terminator is added, filling the three bytes.
		assertEquals("FF0000", HexUtil.getVariableLengthHexValue(DataFactory.create("B", "1111111100000000"), bits));
		// The data byte 00 is not taken as the terminator, so both data bytes come back.
		assertEquals("1111111100000000", HexUtil.getVariableLengthStringValue(bits, "FF0000"));
	}
}
