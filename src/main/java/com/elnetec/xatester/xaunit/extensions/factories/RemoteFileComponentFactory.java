/*
 * Converts RemoteFile components to and from JDOM elements in the default namespace, and supplies
 * a preset builder and a shared validator for them. serialize always writes path and ashex, writes
 * description and id only when set, and turns the component's referencable data into either one
 * CDATA block or serialized data children. parse reads those attributes back and takes the content
 * either from the first parsed child item's value or from the element text. Creating a component
 * from component data is not supported and throws.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.RemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.RemoteFileComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;

import java.util.List;

import org.jdom2.CDATA;
import org.jdom2.Element;

public class RemoteFileComponentFactory extends
		AbstractComponentFactory<RemoteFileComponent> {

	/**
	 * The field is static, so every instance of this factory shares one validator.
	 */
	private static RemoteFileComponentValidator validator = new RemoteFileComponentValidator();
	
	@Override
	public IXaComponentBuilder<RemoteFileComponent> createBuilder() {
		// The builder is preset with placeholder id and path values, so a new component starts
		// with both filled in.
		return RemoteFileComponent.createBuilder().setId("anId").setPath("A.DATASET.NAME");
	}

	@Override
	public IXaComponentValidator<RemoteFileComponent> getValidator() {
		return validator;
	}

	@Override
	public Element serialize(RemoteFileComponent component) {
		Element element = new Element("RemoteFile", ParserContants.DEFAULT_NAMESPACE);

		element.setAttribute("path", component.getPath());
		// ashex is always written as "true" or "false". parse reads it with Boolean.parseBoolean,
		// so a missing attribute would read back as false.
		element.setAttribute("ashex", Boolean.toString(component.isAsHex()));

		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}
		if (component.getId().isPresent()) {
			element.setAttribute("id", component.getId().get());
		}
		// When there is no referencable data, the element gets no content at all.
		if (component.getReferencableData().isPresent()) {
			List<IDataItem> dataChildren = component.getReferencableData()
					.get().getDataChildren();
			// If there is a single node stored in the data and it has a value, then we will
			// treat the data as content and create a CDATA content node
			if (dataChildren.size() == 1
					&& dataChildren.get(0).getValue().isPresent()) {
				String content = dataChildren.get(0).getValue().get();
				element.addContent(new CDATA(checkString(content)));
			}else {
				// else the data is not scalar, so we will treat the data
				// as child data items which will be serialized as children
				// of the data node
				element.addContent(DataItemSerializer
						.serialize(dataChildren));
			}
		}

		return element;
	}

	/**
	 * Returns the text unchanged. Every CDATA payload written by serialize passes through here.
	 */
	private String checkString(String text) {
		return text;

	}

	@Override
	public RemoteFileComponent parse(Element element) throws ParseException {
		if (!"RemoteFile".equals(element.getName())) {
			throw new ParseException(
					"Could not parse element as RemoteFile component. The element name must be RemoteFile",
					element);
		}

		// Path is the one required attribute, and a missing or empty value fails with a
		// ParseException. Unlike the element-name check above, this exception carries no element.
		if (Strings.isNullOrEmpty(element.getAttributeValue("path"))) {
			throw new ParseException(
					"The attribute path is missing");
		}
		
		
		String content = null;
		// Child elements take precedence over text. When any child element exists, the children
		// are parsed as data items and only the first item's value is kept as content. Otherwise
		// the element's text is used, which includes CDATA text written by serialize.
		if(element.getChildren().size()>0){
			List<IDataItem> children = DataItemParser.parse(element.getChildren());
			content= children.size()>0?children.get(0).getValue().get():null;
		}else{
			content = element.getText();
		}
	
		// Description and id stay null when their attributes are absent, and ashex falls back to
		// false.
		return RemoteFileComponent.createBuilder()
				.setPath(element.getAttributeValue("path"))
				.setDescription(element.getAttributeValue("description"))
				.setId(element.getAttributeValue("id"))
				.setAsHex(Boolean.parseBoolean(element.getAttributeValue("ashex")))
				.setContent(content)
				.build();
	}

	@Override
	public RemoteFileComponent create(MComponentData mComponentData,
			String label) {
		// Creating from component data is not supported for this type and always throws.
		throw new UnsupportedOperationException("This operation is not supported for this component type");

	}

}
