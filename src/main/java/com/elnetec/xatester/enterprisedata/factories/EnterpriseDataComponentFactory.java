/*
 * Converts enterprise data components to and from XML elements named EnterpriseData, and supplies
 * their builder and a shared validator. serialize writes each attribute, using empty strings for
 * null values and RDX when no engine type is set, and adds a result child only for a non-empty
 * result message. parse reads the same attributes and child back. Creating a component from
 * component data is not supported and always throws.
 */
package com.elnetec.xatester.enterprisedata.factories;

import com.elnetec.fileaid.common.api.assets.EngineCompatibilityType;
import com.elnetec.xatester.enterprisedata.EnterpriseDataComponent;
import com.elnetec.xatester.enterprisedata.EnterpriseDataComponentValidator;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.factories.AbstractComponentFactory;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;

import org.jdom2.Element;

public class EnterpriseDataComponentFactory extends AbstractComponentFactory<EnterpriseDataComponent> {
	/**
	 * Static, so every factory instance returns the same validator object.
	 */
	private static EnterpriseDataComponentValidator validator = new EnterpriseDataComponentValidator();

		public IXaComponentBuilder<EnterpriseDataComponent> createBuilder() {
			return EnterpriseDataComponent.createBuilder();
		}

		public IXaComponentValidator<EnterpriseDataComponent> getValidator() {
			return validator;
		}

		@Override
		public EnterpriseDataComponent create(MComponentData mComponentData, String label) {
			throw new UnsupportedOperationException("This operation is not supported for this component type");
		}

		@Override
		public Element serialize(EnterpriseDataComponent component) {
			Element element = new Element("EnterpriseData", ParserContants.DEFAULT_NAMESPACE);
			
			// nullToEmpty writes null fields as empty attributes, so after a round trip they come
			// back from parse as empty strings rather than null.
			element.setAttribute("repository", Strings.nullToEmpty(component.getRepository()));
			element.setAttribute("specification", Strings.nullToEmpty(component.getSpecification()));
			element.setAttribute("specificationtype", Strings.nullToEmpty(component.getSpecificationType()));
			// A null or empty engine type is written as RDX, so a serialized and reparsed
			// component reports RDX instead of empty.
			if(Strings.isNullOrEmpty(component.getEngineCompatibilityType())) element.setAttribute("enginecompatibilitytype",EngineCompatibilityType.RDX.toString());
			else element.setAttribute("enginecompatibilitytype", component.getEngineCompatibilityType());
			element.setAttribute("description", Strings.nullToEmpty(component.getDescription()));
			if(!Strings.isNullOrEmpty(component.getResultMessage())){
				element.addContent(new Element("result", ParserContants.DEFAULT_NAMESPACE).setText(component.getResultMessage()));
			}
			return element;
		} 

		@Override
		public EnterpriseDataComponent parse(Element element) throws ParseException {
			// Only the element's local name is compared, not its namespace. Missing attributes
			// reach the builder as null.
			if (!"EnterpriseData".equals(element.getName())) {
				throw new ParseException("Could not parse element as Job component. The element name must be EnterpriseData", element);
			}

			EnterpriseDataComponent.Builder builder = EnterpriseDataComponent.createBuilder()
					.setRepository(element.getAttributeValue("repository"))
					.setSpecification(element.getAttributeValue("specification"))
					.setSpecificationType(element.getAttributeValue("specificationtype"))
					.setEngineCompatibilityType(element.getAttributeValue("enginecompatibilitytype"))
					.setDescription(element.getAttributeValue("description"));
			// A missing or empty result child leaves the result message unset, matching serialize,
			// which leaves the child out for such messages.
			if(!Strings.isNullOrEmpty(element.getChildText("result", ParserContants.DEFAULT_NAMESPACE)))
				builder.setResultMessage(element.getChildText("result", ParserContants.DEFAULT_NAMESPACE));

			return builder.build();
		}
}
