/*
 * Tests ExpectedValueDataItemVisitor, which checks data items against their expected,
 * verifyExpression and deactive attributes. errors parses a scenario that defines a record REC: a
 * 4-byte Character KEY and a 5-byte NumericDisplay AMT with 2 decimals. It then builds a container
 * from the given items, maps REC onto it, and visits it with the scenario's options, where
 * caseInsensitiveCompare is the only option that varies.
 */
package com.elnetec.xatester.xaunit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/** The expected / verifyExpression / deactive checks run on step data after a Component or file step. */
class ExpectedValueDataItemVisitorTest {

	static final String NS = "xmlns='http://www.xact.dk/xatester/v/1'";

	static String errors(String caseInsensitive, String items) throws Exception {
		IXaUnit unit = XaUnitParser.parse(new ByteArrayInputStream(("<XaUnit " + NS + " caseInsensitiveCompare='" + caseInsensitive
				+ "'><MetaData><MDataDefinition name='REC'><KEY length='4' bytes='4' type='Character'/>"
				+ "<AMT length='5' bytes='5' type='NumericDisplay' decimals='2'/></MDataDefinition></MetaData><Test><Log>x</Log></Test></XaUnit>")
				.getBytes(StandardCharsets.UTF_8)), Optional.absent());
		// The items are wrapped in a root element in the default namespace so DataItemParser can
		// read them as children.
		IDataContainer data = DataContainer.create(DataItemParser.parseChildren(new SAXBuilder()
				.build(new StringReader("<d " + NS + ">" + items + "</d>")).getRootElement()));
		MDataVerifier.mapMData(unit.getMDataDefinitions().get(0), data);
		ExpectedValueDataItemVisitor v = new ExpectedValueDataItemVisitor(unit.getOptions());
		data.accept(v);
		// Each message is cut at its first dot, which keeps for example DataItem: /KEY, and the
		// pieces are joined with a bar, so a run with no errors gives an empty string.
		return v.getErrors().stream().map(e -> e.getMessage().replaceAll("\\..*", "")).collect(Collectors.joining("|"));
	}

	@Test
	void expectedValuesCompareAsNumbersOrTextHonouringCaseOption() throws Exception {
		// AMT expected 1 matches 1.00 because AMT is numeric, while KEY 'ab' matches 'ab' as text.
		assertEquals("", errors("false", "<KEY expected='ab'>ab</KEY><AMT expected='1'>1.00</AMT>"));
		// With the case option off, KEY fails on case, and AMT fails because 2 differs from 1.00,
		// so both items are reported in order.
		assertEquals("DataItem: /KEY|DataItem: /AMT", errors("false", "<KEY expected='ab'>AB</KEY><AMT expected='2'>1.00</AMT>"));
		// With caseInsensitiveCompare true, 'ab' matches 'AB'; AMT has no expected value, so it is
		// not checked.
		assertEquals("", errors("true", "<KEY expected='ab'>AB</KEY><AMT>1</AMT>"));
		// deactivated items are never checked
		assertEquals("", errors("false", "<KEY expected='zz' deactive='true'>AB</KEY><AMT>1</AMT>"));
	}

	@Test
	void verifyExpressionMustEvaluateToTrueWithValueAsNumber() throws Exception {
		// KEY's value is text, so value.length is 2, while AMT's value is a number, so value + 1
		// is 6 and not the string 51.
		assertEquals("", errors("false", "<KEY verifyExpression=\"value.length == 2\">AB</KEY><AMT verifyExpression='value + 1 == 6'>5</AMT>"));
		// 5 > 9 is false; the attribute's &gt; is read as >, and the message holds no dot, so it
		// is kept whole.
		assertEquals("The data item verified to invalid by the verify expression: value > 9",
				errors("false", "<KEY>AB</KEY><AMT verifyExpression='value &gt; 9'>5</AMT>"));
	}
}
