/*
 * Converts an IReference to and from a Reference element whose text is the raw JCL, so
 * parse(toXML(r)) keeps only that text.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.execution.Reference;
import com.google.common.base.Preconditions;

import org.jdom2.Element;

public class IReferenceSerializer {

	public static final String ELEMENT_NAME = "Reference";

	public static Element toXML(IReference reference) {
		Element extensionEL = new Element(ELEMENT_NAME, ParserContants.DEFAULT_NAMESPACE);
		extensionEL.setText(reference.getRawJCL());
		return extensionEL;
	}

	public static IReference parse(Element element) {
		// Any other element name causes an IllegalArgumentException; whitespace in the text is
		// passed through as read by getText.
		Preconditions.checkArgument(element.getName().equals(ELEMENT_NAME), "Element name must be " + ELEMENT_NAME);
		Reference reference = new Reference();
		reference.setRawJCL(element.getText());
		return reference;
	}
}
