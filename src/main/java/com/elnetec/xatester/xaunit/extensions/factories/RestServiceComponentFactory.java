/*
 * Maps REST service call components to and from a RestService element, and checks a recorded
 * response against the component's expectations. serialize always writes the endpoint URI and HTTP
 * type, writes the other scalar settings as attributes only when set, and adds authentication,
 * request headers, URL parameters, request body, response check, recorded response and response
 * headers as child elements. parse reads the same names back, so the names used on both sides must
 * stay in step. getVerificationResults runs RestServiceComponent's status and response checks, and
 * creating from component data throws.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.NullLogger;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.extensions.RestServiceComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.RestServiceComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.util.SOAPServiceInvoker;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.jdom2.CDATA;
import org.jdom2.Element;

public class RestServiceComponentFactory extends AbstractComponentFactory<RestServiceComponent> {

	/**
	 * This is the opening marker of a CDATA section. It is used to tell whether a body or response
	 * already carries its own CDATA markup.
	 */
	private static final String CDATA = "<![CDATA[";
	/**
	 * The field is static, so every instance of this factory shares one validator.
	 */
	private static RestServiceComponentValidator validator = new RestServiceComponentValidator();
	
	@Override
	public IXaComponentBuilder<RestServiceComponent> createBuilder() {
		return RestServiceComponent.createBuilder();
	}

	@Override
	public IXaComponentValidator<RestServiceComponent> getValidator() {
		return validator;
	}

	@Override
	public Element serialize(RestServiceComponent component) {
		
		Element element = new Element("RestService",ParserContants.DEFAULT_NAMESPACE);
	
		if (component.getId().isPresent()) {
			element.setAttribute("id",component.getId().get());
		}
		if(!Strings.isNullOrEmpty(component.getLabel())) {
			element.setAttribute("label",component.getLabel());
		}

		// haltExecution is written only when true. parse reads a missing attribute as false, so
		// the default survives a round trip.
		if(component.isHaltExecution()) {
			element.setAttribute("haltExecution",Boolean.toString(component.isHaltExecution()));
		}
		
		element.setAttribute("endpointUri",component.getEndpointUri());
		// The enum constant's name is written so that parse can restore it with HTTPType.valueOf.
		element.setAttribute("httpType",component.getHttpType().name());

        if(!Strings.isNullOrEmpty(component.getDescription())) {
            element.setAttribute("description",component.getDescription());
        }
        
        if(!Strings.isNullOrEmpty(component.getStatusCodeVerify())) {
        	element.setAttribute("statusCodeVerify",component.getStatusCodeVerify());
        }
        
 		
		
		// Only BASIC authentication is written, as the type label "Basic" plus the user id. No
		// other credential is stored in the element.
		if(component.getAuthenticationType()==SOAPServiceInvoker.AuthenticationType.BASIC) {
			element.addContent(
				new Element("Authentication",ParserContants.DEFAULT_NAMESPACE)
					.setAttribute("type", "Basic")
					.setAttribute("userId", component.getUserId()));
		}

		// Headers are written in the map's iteration order, one Header element with key and value
		// attributes per entry. An empty map produces no HttpHeaders element at all.
		if(!component.getHeaders().isEmpty()) {
			Element headersEl = new Element("HttpHeaders",ParserContants.DEFAULT_NAMESPACE);
			element.addContent(headersEl);
			for(Map.Entry<String,String> entry : component.getHeaders().entrySet()) {
				headersEl.addContent(
						new Element("Header",ParserContants.DEFAULT_NAMESPACE)
							.setAttribute("key", entry.getKey())
							.setAttribute("value", entry.getValue()));
			}
		}
		
		// URL parameters use the same key/value layout, under UrlParameters and Parameter
		// elements.
		if(!component.getParameters().isEmpty()) {
			Element headersEl = new Element("UrlParameters",ParserContants.DEFAULT_NAMESPACE);
			element.addContent(headersEl);
			for(Map.Entry<String,String> entry : component.getParameters().entrySet()) {
				headersEl.addContent(
						new Element("Parameter",ParserContants.DEFAULT_NAMESPACE)
							.setAttribute("key", entry.getKey())
							.setAttribute("value", entry.getValue()));
			}
		}

		if(!Strings.isNullOrEmpty(component.getBody())) {
			Element data = new Element("Request",ParserContants.DEFAULT_NAMESPACE);
			element.addContent(data);
			// A body that already contains a CDATA start marker is added as plain text, which JDOM
			// escapes, instead of being nested inside a second CDATA section. Any other body is
			// wrapped in CDATA so that markup inside it stays literal.
			if (component.getBody()!=null && component.getBody().contains(CDATA)) {
				data.addContent(component.getBody());
			} else {
				data.addContent(new CDATA(component.getBody()));
			}
		}
		
		if(!Strings.isNullOrEmpty(component.getResponseVerify())) {
			Element data = new Element("ResponseVerify",ParserContants.DEFAULT_NAMESPACE);
			element.addContent(data);
			data.addContent(new CDATA(component.getResponseVerify()));
		}
		
		// A status code of 0 means no response was recorded. In that case no Response element,
		// reason phrase or response body is written.
		if(component.getResponseStatusCode()!=0){
			Element data = new Element("Response",ParserContants.DEFAULT_NAMESPACE);
			data.setAttribute("statusCode", Integer.toString(component.getResponseStatusCode()));
			data.setAttribute("reasonPhrase", component.getResponseReasonPhrase());
			element.addContent(data);
			if(!Strings.isNullOrEmpty(component.getResponse())){
				// This uses the same CDATA-marker rule as the request body.
				if (component.getResponse()!=null && component.getResponse().contains(CDATA)) {
					data.addContent(component.getResponse());
				} else {
					data.addContent(new CDATA(component.getResponse()));
				}
			}
		}
		
		// Response headers reuse the Header layout, under a separate ResponseHttpHeaders parent.
		if(!component.getResponseHeaders().isEmpty()) {
			Element headersEl = new Element("ResponseHttpHeaders",ParserContants.DEFAULT_NAMESPACE);
			element.addContent(headersEl);
			for(Map.Entry<String,String> entry : component.getResponseHeaders().entrySet()) {
				headersEl.addContent(
						new Element("Header",ParserContants.DEFAULT_NAMESPACE)
							.setAttribute("key", entry.getKey())
							.setAttribute("value", entry.getValue()));
			}
		}
		
		return element;
	}

	@Override
	public RestServiceComponent parse(Element element) throws ParseException {
		if (!"RestService".equals(element.getName())) {
			throw new ParseException("Could not parse element as RestService component. The element name must be RestService",element);
		}
		
		// Missing attributes become null, or an absent id, and haltExecution defaults to false.
		// httpType, however, must hold the name of an HTTPType constant: enum valueOf throws for
		// any other value and throws a NullPointerException when the attribute is missing.
		RestServiceComponent.Builder builder = RestServiceComponent
				.createBuilder()
				.setId(Optional.fromNullable(element.getAttributeValue("id")))
				.setLabel(element.getAttributeValue("label"))
				.setDescription(element.getAttributeValue("description"))
				.setHaltExecution(Boolean.parseBoolean(element.getAttributeValue("haltExecution")))
				.setEndpointUri(element.getAttributeValue("endpointUri"))
                .setStatusCodeVerify(element.getAttributeValue("statusCodeVerify"))
				.setResponseVerify(element.getChildText("ResponseVerify", ParserContants.DEFAULT_NAMESPACE))
                .setHttpType(RestServiceComponent.HTTPType.valueOf(element.getAttributeValue("httpType")));

		// Any Authentication child sets the type to BASIC. The child's type attribute is not read.
		Element authEL = element.getChild("Authentication", ParserContants.DEFAULT_NAMESPACE);
		if(authEL!=null) {
			builder.setAuthenticationType(SOAPServiceInvoker.AuthenticationType.BASIC);
			builder.setUserId(authEL.getAttributeValue("userId"));
		}
		
		Element headersEl = element.getChild("HttpHeaders", ParserContants.DEFAULT_NAMESPACE);
		if(headersEl!=null) {
			List<Element> headerEls = headersEl.getChildren("Header", ParserContants.DEFAULT_NAMESPACE);
			for(Element headerEl : headerEls) {
				builder.addHeader(
						headerEl.getAttributeValue("key"),
						headerEl.getAttributeValue("value"));
			}
		}
		
		Element paramsEl = element.getChild("UrlParameters", ParserContants.DEFAULT_NAMESPACE);
		if(paramsEl!=null) {
			List<Element> headerEls = paramsEl.getChildren("Parameter", ParserContants.DEFAULT_NAMESPACE);
			for(Element headerEl : headerEls) {
				builder.addParameter(
						headerEl.getAttributeValue("key"),
						headerEl.getAttributeValue("value"));
			}
		}
		
		// getText returns CDATA content without its markup, so a body serialized in CDATA reads
		// back as the original text.
		Element requestEL = element.getChild("Request", ParserContants.DEFAULT_NAMESPACE);
		if(requestEL!=null) {
			builder.setBody(requestEL.getText());
		}
		
		Element responseEl = element.getChild("Response", ParserContants.DEFAULT_NAMESPACE);
		if(responseEl!=null) {
			// Integer.parseInt requires a numeric statusCode attribute whenever a Response element
			// is present. serialize always writes one alongside the Response element.
			builder.setResponseStatusCode(Integer.parseInt(responseEl.getAttributeValue("statusCode")));
			builder.setResponseReasonPhrase(responseEl.getAttributeValue("reasonPhrase"));
			builder.setResponse(responseEl.getText());
		}
		
		// Response headers are read into the builder's response-header map, separately from the
		// request headers above.
		Element respheadersEl = element.getChild("ResponseHttpHeaders", ParserContants.DEFAULT_NAMESPACE);
		if(respheadersEl!=null) {
			List<Element> headerEls = respheadersEl.getChildren("Header", ParserContants.DEFAULT_NAMESPACE);
			for(Element headerEl : headerEls) {
				builder.addResponseHeader(
						headerEl.getAttributeValue("key"),
						headerEl.getAttributeValue("value"));
			}
		}
		
		return builder.build();
	}

	@Override
	public RestServiceComponent create(MComponentData mComponentData,
			String label) {
		// Creating from component data is not supported for this type and always throws.
		throw new UnsupportedOperationException("Not supported");
	}

	/**
	 * Runs the status code check (only when an expression is set, as interprete does) and the
	 * response check with a logger that discards output, returning only the checks that produced a
	 * result; the list is empty if neither did.
	 */
	@Override
	public List<IVerificationResult> getVerificationResults(
			RestServiceComponent cmpt, IPath referencingPath) {
		List<IVerificationResult> verifications = new ArrayList<IVerificationResult>();
        ILogger logger = new NullLogger();
        Optional<VerificationResult> verification1 = Strings.isNullOrEmpty(cmpt.getStatusCodeVerify())
                ? Optional.<VerificationResult>absent() : RestServiceComponent.verifyStatusCode(cmpt, logger);
        if (verification1.isPresent()) {
        	verifications.add(verification1.get());
        }
        Optional<VerificationResult> verification2 = RestServiceComponent.verifyResponse(cmpt, logger);
        if (verification2.isPresent()) {
        	verifications.add(verification2.get());
        }
		return verifications;
	}
}
