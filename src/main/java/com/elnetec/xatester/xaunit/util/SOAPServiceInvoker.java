package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.xmlbeans.impl.soap.SOAPException;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Builds a SOAP 1.1 envelope around request elements, posts it to one endpoint and returns the
 * children of the first element in the response Body.
 */
public class SOAPServiceInvoker 
{
	public enum AuthenticationType 
	{
		NONE,
		BASIC
	}
	
	private final String soapEndpointUrl;
	private final ILogger logger;
	private final String tag;
	
	public SOAPServiceInvoker(String soapEndpointUrl, ILogger logger, String tag) 
	{
		this.soapEndpointUrl = soapEndpointUrl;
		this.logger = logger;
		this.tag = tag;
	}
	
	/**
	 * Uses unqualified data elements, no extra HTTP headers and no authentication.
	 */
	public List<IDataItem> invoke(String operationName, String namespace, List<IDataItem> requestItems) 
			throws SOAPException, JDOMException, IOException, ParseException, GeneralSecurityException 
	{
		return invoke(operationName, namespace, requestItems, false, Maps.newHashMap(), AuthenticationType.NONE, null, null);
	}

	/**
	 * Data items are turned into elements, sent, and the response elements are parsed back into
	 * data items.
	 */
	public List<IDataItem> invoke(String operationName, String namespace, List<IDataItem> requestItems, boolean qualifyData, 
			Map<String,String> httpHeaders, AuthenticationType authenticationType, String userId, String password) 
					throws SOAPException, JDOMException, IOException, ParseException, GeneralSecurityException
	{
		List<Element> serialized = serialize(requestItems);
		List<Element> response = invokeXML(operationName, namespace, serialized, qualifyData, httpHeaders, authenticationType, userId, password);
		return DataItemParser.parse(response);
	}
	
	/**
	 * Items without a name are dropped together with their children. A named item with a value
	 * becomes a text element; otherwise its data children become child elements. Example: item A
	 * with child B="1" gives <A><B>1</B></A>.
	 */
	private List<Element> serialize(List<IDataItem> requestItems) 
	{
		List<Element> elements = new ArrayList<Element>();
		for(IDataItem item : requestItems) 
		{
			if(item.getName().isPresent()) 
			{
				Element itemEl = new Element(item.getName().get());
				elements.add(itemEl);

				if(item.getValue().isPresent()) 
				{
					itemEl.setText(item.getValue().get());
				} 
				else 
				{
					itemEl.addContent(serialize(item.getDataChildren()));
				}
			}
		}
		return elements;
	}
	
	/**
	 * Applies the namespace at every depth, not only to the top-level elements.
	 */
	private void setNamespace(List<Element> elements, Namespace ns) 
	{
		for(Element element : elements) 
		{
			element.setNamespace(ns);
			setNamespace(element.getChildren(), ns);
		}
	}

	/**
	 * Every element at every depth is set to no namespace, whatever namespace it had.
	 */
	private void removeNamespace(List<Element> elements, Namespace ns) 
	{
		for(Element element : elements) 
		{
			element.setNamespace(null);
			removeNamespace(element.getChildren(), ns);
		}
	}

	/**
	 * Invokes an SOAP service with the specified payload.
	 * 
	 * @param operationName The name of the operation. This will be the name of the root element.
	 * @param namespace The namespace of the operation. This will be used as the targetNamespace and the 
	 * 				namespace for the root element.
	 * @param requestData The request data as JDOM Elements
	 * @param qualifyData Whether the namespace should be applied to data elements.  This is to support
	 * 			runtimes which do not respect the elementFormDefault directive in their WSDL.  This is not 
	 * 			always desired for all services due to the elementFormDefault option being able to take
	 * 			two values: qualified/unqualified
	 * @param httpHeaders HTTP Headers to provide to the SOAP service.
	 * @param authenticationType Whether BASIC authentication or no authentication should be used
	 * @param userId If BASIC authentication is chosen, the given userId is used
	 * @param password If BASIC authentication is chosen, the given password is used
	 * @return The child elements of the operation element in the service response
	 * @throws SOAPException The service responded with a SOAP Fault.
	 * @throws JDOMException An exception occurred parsing the SOAP response body.
	 * @throws IOException An excpetion occured with the network I/O of the HTTP SOAP invocation.
	 * @throws GeneralSecurityException An exception occurred creating the HTTP client.
	 */
	public List<Element> invokeXML(String operationName, String namespace, List<Element> requestData, boolean qualifyData,
			Map<String,String> httpHeaders, AuthenticationType authenticationType, String userId, String password) 
			throws SOAPException, JDOMException, IOException, GeneralSecurityException 
	{
		// Checked before any client is created. Only the password is required for BASIC; a null
		// user id is sent as the text "null".
		if(authenticationType == AuthenticationType.BASIC && Strings.isNullOrEmpty(password)) 
		{
			throw new IllegalArgumentException("Password not available for userid:" + userId +
					 ". This is required when using HTTP Basic authentication");
		}		
		

		
		CloseableHttpClient httpclient = HTTPUtil.createClient(soapEndpointUrl);
		HttpPost httppost = new HttpPost(soapEndpointUrl);

	
		Namespace requestNS = Namespace.getNamespace("op", namespace);
		
		//Removing request data from any parent elements
		for(Element element : requestData)
		{
			// JDOM refuses to add an element that already has a parent, so each one is detached
			// first.
			element.detach();
		}
		
		Element root = new Element(operationName);
		root.setNamespace(requestNS);
		root.addContent(requestData);
		
		// Without qualifyData the data elements stay in no namespace, as an unqualified
		// elementFormDefault expects.
		if(qualifyData) 
		{
			setNamespace(requestData, requestNS);
		}
		
		//Build SOAP message
		Namespace soapNS = Namespace.getNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
		
		Element envelopeEl = new Element("Envelope", soapNS);
		Element headerEl = new Element("Header", soapNS);
		Element bodyEl = new Element("Body", soapNS);
		
		// The operation namespace is declared on the envelope, so the "op" prefix is bound at the
		// top of the message.
		envelopeEl.addContent(headerEl).addContent(bodyEl).addNamespaceDeclaration(requestNS);
		bodyEl.addContent(root);
		
		//Generate SOAP message
		String requestBody = new XMLOutputter(Format.getPrettyFormat()).outputString(envelopeEl);
		

		StringEntity entity = new StringEntity(requestBody, ContentType.TEXT_XML);
		httppost.setEntity(entity);

		// The request body is logged only when VERBOSE is enabled, though the entry itself is
		// written at LOG severity.
		if(logger.isLogging(ILogger.Severity.VERBOSE)) 
		{
			logger.log(tag, ILogger.Severity.LOG, "Request SOAP Message:\n", requestBody);
		}

		if(authenticationType == AuthenticationType.BASIC) 
		{
			logger.log(tag, ILogger.Severity.LOG, "Setting Authorization: Basic header");

			// getBytes uses the platform default charset. Example: "u:p" becomes the header value
			// "Basic dTpw".
			String text = userId + ":" + password;
			httppost.addHeader("Authorization", "Basic " + Base64.encodeBase64String(text.getBytes()));
		}

			
		//Set SOAP action header
		httppost.addHeader("SOAPAction", "");
		
		//Populate HTTP headers
		for(Map.Entry<String,String> entry : httpHeaders.entrySet()) 
		{
			logger.log(tag, ILogger.Severity.LOG, "Setting HTTP header : ", entry.getKey(), " : " , entry.getValue());
			httppost.addHeader(entry.getKey(), entry.getValue());
		}
		

	    	// Create a custom response handler
		String responseBody=null;
		
	    // Only 2xx responses return a body, and a 2xx with no entity returns null. 401, 404 and
	    // every other status throw ClientProtocolException, an IOException, so SOAP Faults are
	    // only detected on 2xx responses.
	    ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

			@Override
			public String handleResponse(
					final HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				String reason = Strings.nullToEmpty(response.getStatusLine().getReasonPhrase());
				switch(status) {
				case 401:
					String msg = String.format("Unable to call service due to insufficient authorization. Full authorization is needed to access this resource. (HTTP status 401). Message:  %s",reason);
					logger.log(tag, ILogger.Severity.ERROR , msg );
					throw new ClientProtocolException(msg);
				case 404:
					msg = String.format("Unable to call service. Service endpoint: %s. The target namespace: %s or the operation: %s  does not exist. (HTTP status 404). Message: %s",soapEndpointUrl, namespace, operationName, reason);
					throw new ClientProtocolException(msg);
				default:
					if (status >= 200 && status < 300) {
						HttpEntity entity = response.getEntity();
						return entity != null ? EntityUtils.toString(entity) : null;
					} else {
						throw new ClientProtocolException(String.format("Unexpected response status: %s. reason: %s",status,reason));
					}
				}
				
			}
			
	    };
	    
	    // The client is closed even when the handler throws.
	    try
	    {
	    	responseBody= httpclient.execute(httppost, responseHandler);
	    }
	    finally
	    {
	    	httpclient.close();
	    }

	    logger.log(tag, ILogger.Severity.VERBOSE, "Response:\n",responseBody);
		
		//Parse the SOAP response XML; SOAP messages carry no DTD, so doctype declarations are rejected
		SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// A null body is parsed as an empty string, so an empty 2xx response ends in a
		// JDOMException.
		org.jdom2.Element soapReponseEl = saxBuilder.build(new StringReader(Strings.nullToEmpty(responseBody))).getRootElement();
		
		// Body and Fault are looked up in the response envelope's own namespace, whatever prefix
		// it uses.
		Element soapBodyEl = soapReponseEl.getChild("Body", soapReponseEl.getNamespace());
		
		//check for a SOAP fault
		Element soapFaultEl = soapBodyEl != null ? soapBodyEl.getChild("Fault", soapReponseEl.getNamespace()) : null;
		if(soapFaultEl != null)
		{
			logger.log(tag, ILogger.Severity.ERROR , "Service responded with a SOAP Fault");
			String faultString = new XMLOutputter(Format.getPrettyFormat()).outputString(soapFaultEl);
			logger.log(tag, ILogger.Severity.ERROR, faultString);
			// faultstring is read without a namespace, since SOAP 1.1 fault children are
			// unqualified.
			throw new SOAPException(String.format("Service responded with a SOAP Fault. %s",Strings.nullToEmpty(soapFaultEl.getChildText("faultstring"))));
		}
		
		// The first child of Body is taken as the operation response; any further children are
		// ignored.
		Element operationEl = soapBodyEl.getChildren().get(0);
		
		List<Element> responseEls = operationEl.getChildren();
		
		if(qualifyData)
		{
			// Namespaces are stripped only when the request was qualified, so callers get back the
			// same unqualified names they sent.
			removeNamespace(responseEls, requestNS);
		}
		
		return responseEls;
	}
}
