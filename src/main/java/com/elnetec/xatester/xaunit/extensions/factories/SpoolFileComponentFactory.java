/*
 * Converts SpoolFile components to and from XML. serialize writes jobId, ddname, stepname, id and
 * description only when they are set, always writes ashex, and stores the content as a CDATA
 * section. parse reads those attributes and the element's text back into a builder. create throws
 * UnsupportedOperationException.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.SpoolFileComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.SpoolFileComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;

import org.jdom2.CDATA;
import org.jdom2.Element;

public class SpoolFileComponentFactory extends AbstractComponentFactory<SpoolFileComponent> {

	/**
	 * One static validator is shared by all instances of this factory.
	 */
	private static SpoolFileComponentValidator validator = new SpoolFileComponentValidator();
	
	@Override
	public IXaComponentBuilder<SpoolFileComponent> createBuilder() {
		// A new builder starts with id "spoolId" and DD name "aDDName" already set, so a component
		// built from it has values for both.
		return SpoolFileComponent.createBuilder().setId("spoolId").setDDName("aDDName");
	}

	@Override
	public IXaComponentValidator<SpoolFileComponent> getValidator() {
		return validator;
	}

	@Override
	public Element serialize(SpoolFileComponent component) {
		Element element = new Element("SpoolFile", ParserContants.DEFAULT_NAMESPACE);
		
		if (!Strings.isNullOrEmpty(component.getJobId())) element.setAttribute("jobId", component.getJobId());
		if (!Strings.isNullOrEmpty(component.getDDName())) element.setAttribute("ddname", component.getDDName());
		if (!Strings.isNullOrEmpty(component.getStepName())) element.setAttribute("stepname", component.getStepName());
		
		// ashex is always written. parse reads it with Boolean.parseBoolean, so an absent value
		// becomes false.
		element.setAttribute("ashex", Boolean.toString(component.isAsHex()));
		
		if (component.getId().isPresent()) element.setAttribute("id", component.getId().get());
		// CDATA keeps the content's characters literal in the XML. Empty content is omitted, and
		// getText then returns an empty string rather than null.
		if (!Strings.isNullOrEmpty(component.getContent())) element.addContent(new CDATA(component.getContent()));
		if (!Strings.isNullOrEmpty(component.getDescription())) element.setAttribute("description", component.getDescription());
		
		return element;
	}

	@Override
	public SpoolFileComponent parse(Element element) throws ParseException {
		if(!"SpoolFile".equals(element.getName())){
			throw new ParseException("Could not parse element as SpoolFIle component. The element name must be SpoolFile", element);
		}
		
		// getText joins all text and CDATA children without trimming, so whitespace placed around
		// the CDATA in a hand-edited file becomes part of the content.
		String content = element.getText();
		
		// Absent attributes reach the builder as null, because getAttributeValue returns null for
		// a missing attribute.
		SpoolFileComponent component = SpoolFileComponent.createBuilder()
				.setJobId(element.getAttributeValue("jobId"))
				.setDescription(element.getAttributeValue("description"))
				.setDDName(element.getAttributeValue("ddname"))
				.setStepName(element.getAttributeValue("stepname"))
				.setId(element.getAttributeValue("id"))
				.setAsHex(Boolean.parseBoolean(element.getAttributeValue("ashex")))
				.setContent(content)
				.build();

		return component;
	}

	@Override
	public SpoolFileComponent create(MComponentData mComponentData, String label) {
		// not supported.
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}
	
}
