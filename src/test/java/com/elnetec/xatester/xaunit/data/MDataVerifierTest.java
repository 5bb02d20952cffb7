/*
 * Builds record layouts by parsing scenario XML and step data by parsing item XML, then checks
 * them with MDataVerifier and maps them with HostXMLMapper. problem uses one layout, REC, with a
 * 4-byte character KEY and an unsigned 5-digit AMT with two decimals. It reduces a conformance
 * problem to the head of its message, or to OK, so each assertion reads as one case. The later
 * tests build their own layouts to check counts, redefines, PL/I bit packing, layout equality and
 * how a host reply is mapped back.
 */
package com.elnetec.xatester.xaunit.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.elnetec.xatester.xaunit.platforms.HostXMLMapper;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/** Conformance of step data to a record layout (MDataDefinition), as WriteRemoteFile/MQ/Component steps check it. */
class MDataVerifierTest {

	static final String NS = "xmlns='http://www.xact.dk/xatester/v/1'";

	/** A scenario's MDataDefinitions, parsed the way the .scenario file is. */
	static IXaUnit scenario(String meta) throws Exception {
		// Wraps meta in MetaData and a Test holding a single Log step, and parses it with Guava's
		// Optional.absent() as the second argument.
		return XaUnitParser.parse(new ByteArrayInputStream(("<XaUnit " + NS + "><MetaData>" + meta + "</MetaData><Test><Log>x</Log></Test></XaUnit>")
				.getBytes(StandardCharsets.UTF_8)), Optional.absent());
	}

	static IDataContainer data(String items) throws Exception {
		// The items become children of a root d in the scenario namespace; DataItemParser reads
		// the root's children, and DataContainer wraps them.
		return DataContainer.create(DataItemParser.parseChildren(new SAXBuilder().build(new StringReader("<d " + NS + ">" + items + "</d>")).getRootElement()));
	}

	static String problem(String items) throws Exception {
		MDataContainer rec = scenario("<MDataDefinition name='REC'><KEY length='4' bytes='4' type='Character'/>"
				+ "<AMT length='5' bytes='5' type='NumericDisplay' decimals='2' signed='false'/></MDataDefinition>").getMDataDefinitions().get(0);
		// Absent when the data conforms; otherwise the Problem whose message is trimmed below.
		Optional<MDataVerifier.Problem> p = MDataVerifier.checkConform(rec, data(items));
		// the message ends with ". Data path:... DataItem name:... value:..."
		return p.isPresent() ? p.get().getMessage().replaceAll("\\. Data path:.*", "") : "OK";
	}

	@Test
	void dataMustFollowTheLayoutInNameOrderAndCount() throws Exception {
		// Values shorter than their fields conform: AB in four bytes, and 12.5 in five digits.
		assertEquals("OK", problem("<KEY>AB</KEY><AMT>12.5</AMT>"));
		assertEquals("No data item with name:AMT was found under the item:REC", problem("<KEY>AB</KEY>"));
		assertEquals("Data item with name:AMT is in invalid position under the item:REC. An item with name:KEY was expected",
				problem("<AMT>1</AMT><KEY>AB</KEY>"));
		assertEquals("Too many children under the item:REC. The element with name: X was not expected",
				problem("<KEY>AB</KEY><AMT>1</AMT><X>1</X>"));
	}

	@Test
	void valuesMustFitTheirType() throws Exception {
		// ABCDE has 5 characters against KEY's length of 4.
		assertEquals("Length of text is too long for data item:KEY. Max length is 4", problem("<KEY>ABCDE</KEY><AMT>1</AMT>"));
		// values holding ${...} are resolved later and not measured
		assertEquals("OK", problem("<KEY>${long}XYZ</KEY><AMT>1</AMT>"));
		assertEquals("Data item must only contain hexadecimal characters when marked as hex.", problem("<KEY hexed='true'>C1ZZ</KEY><AMT>1</AMT>"));
		// C1C2C3C4 is eight hex digits, which is four bytes and fits KEY.
		assertEquals("OK", problem("<KEY hexed='true'>C1C2C3C4</KEY><AMT>1</AMT>"));
		// AMT is signed='false', so -1 fails, while 1x fails as a number.
		assertEquals("Data value cannot be negative for the non-signed data type: AMT", problem("<KEY>A</KEY><AMT>-1</AMT>"));
		assertEquals(true, problem("<KEY>A</KEY><AMT>1x</AMT>").startsWith("Data value is not a valid numeric value"));
	}

	@Test
	void fewerOccurrencesThanTheCountAreMapped() throws Exception {
		// KEY may occur up to 3 times, but the data gives it only once before AMT.
		MDataContainer rec = scenario("<MDataDefinition name='REC'><KEY length='4' bytes='4' type='Character' count='3'/>"
				+ "<AMT length='5' bytes='5' type='NumericDisplay' decimals='2' signed='false'/></MDataDefinition>").getMDataDefinitions().get(0);
		IDataContainer d = data("<KEY>AB</KEY><AMT>1</AMT>");
		MDataVerifier.mapMData(rec, d);
		assertEquals("KEY", d.getDataChildren().get(0).getMData().get().getName());
	}

	@Test
	void eachRedefinedFieldCountsOnlyItsOwnRedefines() throws Exception {
		// A2 redefines A and C2 redefines C; the data keeps one field of each pair active, A in
		// the first pair and C2 in the second, and conforms only if the pairs are counted apart.
		MDataContainer rec = scenario("<MDataDefinition name='REC'><A length='1' bytes='1' type='Character'/>"
				+ "<A2 length='1' bytes='1' type='Character' redefines='A'/><C length='1' bytes='1' type='Character'/>"
				+ "<C2 length='1' bytes='1' type='Character' redefines='C'/></MDataDefinition>").getMDataDefinitions().get(0);
		assertFalse(MDataVerifier.checkConform(rec, data("<A>x</A><A2 deactive='true'>y</A2><C deactive='true'>z</C><C2>w</C2>")).isPresent());
	}

	@Test
	void pliBitArrayIsPackedAndPaddedToTheNextByte() throws Exception {
		// B1 is three 3-bit items and B2 is two bits, 11 bits in all; padding up to the byte
		// boundary at 16 adds the 5-bit pad field the assertion looks for.
		MDataContainer rec = scenario("<MDataDefinition name='REC'><S type='Structure' length='0' bytes='0'><B1 length='3' bytes='1' type='Bit' count='3'/>"
				+ "<B2 length='2' bytes='1' type='Bit'/><C length='1' bytes='1' type='Character'/></S></MDataDefinition>").getMDataDefinitions().get(0);
		// createSampleWithData fills the layout so that the mapper can write it for PLI.
		String xml = HostXMLMapper.toHostXMLString(rec, DataFactory.createSampleWithData(rec), ExtensionData.createBuilder().build(), "PLI");
		assertTrue(xml.contains("<Fn>-pad-</Fn><Fat>u</Fat><Ft>Z</Ft><Fl>5</Fl>"), xml);
	}

	@Test
	void bitFieldsOfOtherLengthsOrSizesAreOtherLayouts() throws Exception {
		String bits = "<MDataDefinition name='REC'><B length='3' bytes='1' type='Bit'/></MDataDefinition>";
		MDataContainer rec = scenario(bits).getMDataDefinitions().get(0);
		// Two parses of the same XML give equal layouts, so equality goes by content.
		assertEquals(rec, scenario(bits).getMDataDefinitions().get(0));
		assertNotEquals(rec, scenario(bits.replace("length='3'", "length='5'")).getMDataDefinitions().get(0));
		assertNotEquals(rec, scenario(bits.replace("bytes='1'", "bytes='2'")).getMDataDefinitions().get(0));
	}

	@Test
	void aRedefiningAreaTakesNoAreaOfTheHostReply() throws Exception {
		MDataContainer rec = scenario("<MDataDefinition name='REC'><A length='2' bytes='2' type='Character'/>"
				+ "<A2 length='2' bytes='2' type='Character' redefines='A'/><B length='2' bytes='2' type='Character'/></MDataDefinition>").getMDataDefinitions().get(0);
		// The data deactivates A and sends A2, which redefines it, followed by B.
		IDataContainer d = data("<A deactive='true'>xy</A><A2>xy</A2><B>zz</B>");
		Element reply = HostXMLMapper.toHostXML(rec, d, ExtensionData.createBuilder().build());
		reply.removeContent(0);	// the host sends no area for A2
		// B is the third data item and must get zz; if A2 took up an area of the reply, B would
		// read the wrong one.
		assertEquals("zz", HostXMLMapper.create().fromHostXML(reply, rec, d).getDataChildren().get(2).getValue().get());
	}
}
