/*
 * Converts SubScript components, which point at another scenario file by path, to and from XML.
 * serialize writes the filePath attribute and, when the component holds an IXaUnit result, embeds
 * that result's XaUnitSerializer output as a child element. parse requires a non-empty filePath
 * and, if there are any children, parses the first one with XaUnitParser and stores it as the
 * result. create throws UnsupportedOperationException.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.SubscriptComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.SubscriptComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.elnetec.xatester.xaunit.parsers.XaUnitSerializer;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class SubscriptComponentFactory extends AbstractComponentFactory<SubscriptComponent>{

	private static SubscriptComponentValidator validator = new SubscriptComponentValidator();
	
	@Override
	public IXaComponentBuilder<SubscriptComponent> createBuilder() {
		// A new builder is preset with the relative path "afile.scenario".
		return SubscriptComponent.createBuilder().setFilePath(new Path("afile.scenario"));
	}
	
	@Override
	public IXaComponentValidator<SubscriptComponent> getValidator() {
		return validator;
	}

	@Override
	public SubscriptComponent create(final MComponentData mComponentData, final String label) {
		// not supported.
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}
	
	@Override
	public Element serialize(SubscriptComponent component) {
		Element element = new Element("SubScript", ParserContants.DEFAULT_NAMESPACE);
		// IPath.toString gives the portable form with '/' separators, which parse turns back into
		// a Path.
		element.setAttribute("filePath", component.getSubscriptPath().toString());
		
		// With no result present the element has no children, and parse then leaves the result
		// unset.
		if(component.getXaUnitResult().isPresent()){
			element.addContent(XaUnitSerializer.toXML(component.getXaUnitResult().get()));
		}		
		return element;
	}
	
	@Override
	public SubscriptComponent parse(Element element) throws ParseException {

		if(!"SubScript".equals(element.getName())){
			throw new ParseException("Could not parse element as SubScript component. The element name must be SubScript", element);
		}
		// A missing attribute yields null from getAttributeValue, so both a missing and an empty
		// filePath are rejected before any Path is built.
		if(Strings.isNullOrEmpty(element.getAttributeValue("filePath"))){
			throw new ParseException("Could not parse element as SubScript component. The element name must a filePath attribute pointing to the subscript file");
		}
		IPath path = new Path(element.getAttributeValue("filePath"));
		SubscriptComponent.Builder builder = SubscriptComponent.createBuilder().setFilePath(path);
		
		// Only the first child element is parsed as the result, and any further children are
		// ignored.
		if (element.getChildren().size() > 0){
			try {
				IXaUnit unit = XaUnitParser.parse(element.getChildren().get(0), Optional.absent());
				builder.setResult(Optional.of(unit));
			} catch (JDOMException | IOException e) {
				// JDOM and I/O failures are wrapped in a ParseException that points at the child
				// element, with the original exception kept as the cause.
				throw new ParseException("Unable to parse Test Scenario result under subscript element", element.getChildren().get(0), e);
			} 
		}
		return builder.build();
	}
}
