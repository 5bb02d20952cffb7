/*
 * Tests XaUnitParser on scenario bodies that parse wraps in an XaUnit root declaring the default
 * and data namespaces and type VALIDATION. error expects a ParseException and returns its message,
 * and the checks compare only the start of each message. The first test covers which elements may
 * be steps and where; the second covers the required attributes of MetaData layouts.
 */
package com.elnetec.xatester.xaunit.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Reading a .scenario: which elements may be steps, and the errors of the MetaData layouts. */
class XaUnitParserTest {

	static IXaUnit parse(String body) throws Exception {
		return XaUnitParser.parse(new ByteArrayInputStream(("<XaUnit xmlns='http://www.xact.dk/xatester/v/1' xmlns:data='http://www.xact.dk/xatester/data/v/1' type='VALIDATION'>"
				+ body + "</XaUnit>").getBytes(StandardCharsets.UTF_8)), Optional.absent());
	}

	static String error(String body) {
		return assertThrows(ParseException.class, () -> parse(body)).getMessage();
	}

	@Test
	void stepsAreRegisteredExecutablesUnderTestOrTheRoot() throws Exception {
		// Description and Tags are settings of the unit, not steps, and Log and Scope stand
		// directly under the root with no Test element around them.
		IXaUnit unit = parse("<Description>d</Description><Tags>a,b</Tags><Log>one</Log><Scope name='s'><Log>two</Log></Scope>");
		// The two children are the Log and the Scope; the Log nested in the Scope belongs to the
		// Scope, not to the root.
		assertEquals(2, unit.getAST().getChildren().size());
		assertEquals(IXaUnit.Type.VALIDATION, unit.getType());
		// The Tags text 'a,b' is split at the comma into two tags.
		assertEquals("[a, b]", unit.getTags().toString());
		assertTrue(error("<Test><Bogus/></Test>").startsWith("Unable to parse the XaUnit. The element named Bogus is not known."));
		// inside a composite step the composite's own message is used
		assertTrue(error("<Test><Scope name='s'><Bogus/></Scope></Test>").startsWith("The element with name:Bogus is not known as an IXaExecutable component"));
		// Date is refused because it is not executable, not because it is unknown, so its message
		// differs from the one for Bogus.
		assertTrue(error("<Test><Date format='yyyy'/></Test>")
				.startsWith("The element Date is not allowed at the current location. Only executable elements are allowed"));
		// only data:String and data:Replaceable exist in the data namespace
		assertTrue(error("<Test><Variable id='v'><data:Other/></Variable></Test>").contains("Other"));
	}

	@Test
	void metaDataLayoutsNeedNameLengthBytesAndAKnownType() {
		// A MetaData Component with no name attribute.
		assertTrue(error("<MetaData><Component type='COBOL'/></MetaData>").startsWith("Element must have a name attribute"));
		// Each field of an MDataDefinition needs length, bytes and a known type; this case and the
		// next two each leave one out, and the last gives the unknown type Q.
		assertTrue(error("<MetaData><MDataDefinition name='R'><F bytes='1' type='C'/></MDataDefinition></MetaData>")
				.startsWith("No length attribute has been defined"));
		assertTrue(error("<MetaData><MDataDefinition name='R'><F length='1' type='C'/></MDataDefinition></MetaData>")
				.startsWith("No bytes attribute has been defined"));
		assertTrue(error("<MetaData><MDataDefinition name='R'><F length='1' bytes='1' type='Q'/></MDataDefinition></MetaData>")
				.startsWith("No known data type has been defined for the element."));
	}
}
