/*
 * Round-trips a component layout and data items through their REST objects and back, checking both
 * the serialized XML and equality so that every attribute kind used here survives the trip.
 */
package com.elnetec.xatester.clientapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentDataParser;
import com.elnetec.xatester.xaunit.data.MComponentDataSerializer;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Component layouts and stub data come from the repository server as REST objects and must arrive unchanged. */
class RestConverterTest {

	@Test
	void componentLayoutSurvivesTheTripThroughItsRestForm() throws Exception {
		// The layout covers count, inOutType, codepage, defaultValue, decimals, the sign options,
		// redefines and a pointer reference, one field type per line.
		com.elnetec.xatester.xaunit.data.MComponentData layout = MComponentDataParser.parseString(
				"<Component name=\"PGM1\" type=\"COBOL\"><INOUT><LK-AREA count=\"3\" inOutType=\"INPUT\">"
						+ "<NAME length=\"5\" bytes=\"10\" type=\"Character\" codepage=\"1141\" defaultValue=\"X\"/>"
						+ "<AMT length=\"7\" bytes=\"4\" type=\"NumericPacked\" decimals=\"2\"/>"
						+ "<QTY length=\"4\" bytes=\"5\" type=\"NumericDisplay\" signed=\"true\" signsep=\"true\" signpos=\"leading\"/>"
						+ "<CNT length=\"4\" bytes=\"4\" type=\"NumericBinary\" signed=\"false\" redefines=\"AMT\"/>"
						+ "<PTR length=\"4\" bytes=\"4\" type=\"Pointer\" reference=\"NAME\"/>"
						+ "</LK-AREA></INOUT></Component>");
		com.elnetec.xatester.xaunit.data.MComponentData back = RestToMDataConverter.convert(MComponentDataToRestConverter.convert(layout));
		// Comparing the serialized first child catches lost attributes; the equality check below
		// compares the containers themselves.
		assertEquals(MComponentDataSerializer.toXMLString(layout.getMDataContainer().get().getChildren().get(0)),
				MComponentDataSerializer.toXMLString(back.getMDataContainer().get().getChildren().get(0)));
		assertEquals(layout.getMDataContainer().get(), back.getMDataContainer().get());
	}

	@Test
	void dataItemsSurviveTheTripAndStubDataNeedsAValueOrChildren() throws Exception {
		// The item mixes a plain value, a hexed expected value and a nested verifyExpression, so
		// each kind of attribute has to be carried through.
		IDataItem item = DataItemParser.parse("<LK-AREA><IN-FIELD>hello</IN-FIELD><OUT-FIELD expected=\"bye\" hexed=\"true\">C1</OUT-FIELD>"
				+ "<SUB><A verifyExpression=\"value &gt; 1\">2</A></SUB></LK-AREA>").get();
		List<IDataItem> back = RestToIDataItemConverter.convert(IDataItemToRestConverter.convert(List.of(item)));
		assertEquals(DataItemSerializer.toXMLString(item), DataItemSerializer.toXMLString(back.get(0)));

		// An item with a name but neither a value nor children is rejected in the REST-to-item
		// direction.
		DataItem empty = new DataItem();
		empty.setName("NOTHING");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> RestToIDataItemConverter.convert(List.of(empty)));
		assertEquals("The dataitem with name:NOTHING does neither contain a value nor children. This is not a value dataitem", e.getMessage());
	}
}
