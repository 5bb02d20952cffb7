/*
 * Converts SoapService components to and from XML. serialize writes the call's attributes, an
 * optional Basic Authentication child, an optional HttpHeaders list, and Request and Response
 * elements holding data items written by DataItemSerializer. parse reads the same shape back and
 * treats each child element as optional. haltExecution is written only when true and qualifyData
 * always; both are read with Boolean.parseBoolean, so an absent attribute means false.
 * getVerificationResults reports nothing for this component, and create throws
 * UnsupportedOperationException.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.SoapServiceComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.SoapServiceComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.util.SOAPServiceInvoker;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.jdom2.Element;

public class SoapServiceComponentFactory extends AbstractComponentFactory<SoapServiceComponent> {

	private static SoapServiceComponentValidator validator = new SoapServiceComponentValidator();
	
	@Override
	public IXaComponentBuilder<SoapServiceComponent> createBuilder() {
		return SoapServiceComponent.createBuilder();
	}
	
	@Override
	public IXaComponentValidator<SoapServiceComponent> getValidator() {
		return validator;
	}
	
	@Override
	public Element serialize(SoapServiceComponent component) {
		Element element = new Element("SoapService", ParserContants.DEFAULT_NAMESPACE);
		// An absent id writes no attribute, and parse turns the resulting null back into
		// Optional.absent through fromNullable.
		if (component.getId().isPresent()) element.setAttribute("id", component.getId().get());
		if (!Strings.isNullOrEmpty(component.getLabel())) element.setAttribute("label", component.getLabel());
		
		// Omitting a false value still round-trips, because a missing attribute parses to false.
		if (component.isHaltExecution()) {
			element.setAttribute("haltExecution", Boolean.toString(component.isHaltExecution()));
		}
		
		element.setAttribute("endpointUri", component.getEndpointUri());
		
		element.setAttribute("namespaceUri", component.getNamespaceUri());
		element.setAttribute("operationName", component.getOperationName());
		element.setAttribute("qualifyData", Boolean.toString(component.isQualifyData()));

		if (!Strings.isNullOrEmpty(component.getDescription())) element.setAttribute("description", component.getDescription());

		// Only BASIC authentication produces an element. parse sets BASIC whenever an
		// Authentication element exists and never reads its type attribute.
		if (component.getAuthenticationType() == SOAPServiceInvoker.AuthenticationType.BASIC) {
			// Only the type and the user id are written into the authentication element.
			element.addContent(new Element("Authentication", ParserContants.DEFAULT_NAMESPACE)
					.setAttribute("type", "Basic")
					.setAttribute("userId", component.getUserId()));
		}
		
	    // An empty header map leaves out HttpHeaders entirely, and parse then adds no headers.
	    if (!component.getHeaders().isEmpty()) {
	        Element headersEl = new Element("HttpHeaders", ParserContants.DEFAULT_NAMESPACE);
	        element.addContent(headersEl);
	        // Headers are written in the iteration order of the map returned by getHeaders.
	        for (Map.Entry<String, String> entry : component.getHeaders().entrySet()) {
	            Element headerEl = new Element("Header", ParserContants.DEFAULT_NAMESPACE)
	                    .setAttribute("key", entry.getKey())
	                    .setAttribute("value", entry.getValue());
	            headersEl.addContent(headerEl);
	        }
	    }
	    
		// Request and Response are always emitted, even with no items, unlike the headers block.
		Element data = new Element("Request", ParserContants.DEFAULT_NAMESPACE);
		element.addContent(data);
		for (IDataItem dataItem : component.getRequestItems()) {
			data.addContent(DataItemSerializer.serialize(dataItem));
		}
		
		// The data variable is reused for the Response element after the request items are
		// written.
		data = new Element("Response", ParserContants.DEFAULT_NAMESPACE);
		element.addContent(data);
		for (IDataItem dataItem : component.getResponseItems()) {
			data.addContent(DataItemSerializer.serialize(dataItem));
		}
		
		return element;
	}

	@Override
	public SoapServiceComponent parse(Element element) throws ParseException {
		if (!"SoapService".equals(element.getName())) {
			throw new ParseException("Could not parse element as SoapService component. The element name must be SoapService", element);
		}
		SoapServiceComponent.Builder builder = SoapServiceComponent.createBuilder()
				.setId(Optional.fromNullable(element.getAttributeValue("id")))
				.setLabel(element.getAttributeValue("label"))
				.setDescription(element.getAttributeValue("description"))
				.setHaltExecution(Boolean.parseBoolean(element.getAttributeValue("haltExecution")))
				.setEndpointUri(element.getAttributeValue("endpointUri"))
				.setNamespaceUri(element.getAttributeValue("namespaceUri"))
				.setOperationName(element.getAttributeValue("operationName"))
				.setQualifyData(Boolean.parseBoolean(element.getAttributeValue("qualifyData")));
		
		// getChild with a namespace matches only children in DEFAULT_NAMESPACE. An Authentication
		// element in any other namespace is ignored and leaves the builder's default
		// authentication.
		Element authEL = element.getChild("Authentication", ParserContants.DEFAULT_NAMESPACE);
		if (authEL != null) {
			builder.setAuthenticationType(SOAPServiceInvoker.AuthenticationType.BASIC);
			builder.setUserId(authEL.getAttributeValue("userId"));
		}
		
		Element headersEl = element.getChild("HttpHeaders", ParserContants.DEFAULT_NAMESPACE);
		if (headersEl != null) {
			// Only Header children in the default namespace are read, and each key and value pair
			// is passed to addHeader in document order.
			for (Element headerEl : headersEl.getChildren("Header", ParserContants.DEFAULT_NAMESPACE)) {
				builder.addHeader(headerEl.getAttributeValue("key"), headerEl.getAttributeValue("value"));
			}
		}
		
		// When Request is missing, setRequestItems is not called and the builder keeps whatever
		// request items it starts with.
		Element requestEL = element.getChild("Request", ParserContants.DEFAULT_NAMESPACE);
		if (requestEL != null) {
			// getChildren without a namespace takes every child element of Request, whatever its
			// namespace.
			builder.setRequestItems(DataItemParser.parse(requestEL.getChildren()));
		}
		
		Element responseEl = element.getChild("Response", ParserContants.DEFAULT_NAMESPACE);
		if (responseEl != null) {
			builder.setResponseItems(DataItemParser.parse(responseEl.getChildren()));
		}
		
		return builder.build();
	}

	@Override
	public SoapServiceComponent create(MComponentData mComponentData, String label) {
		// not supported.
		throw new UnsupportedOperationException("Not supported");
	}
	
	@Override
	public List<IVerificationResult> getVerificationResults(SoapServiceComponent component, IPath resultFilePath) {
		// A new empty mutable list is returned on each call, so this component never contributes
		// verification results.
		return Lists.newArrayList();
	}

}
