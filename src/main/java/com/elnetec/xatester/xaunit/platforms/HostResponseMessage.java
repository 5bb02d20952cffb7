/*
 * Holds one host response: result code, result message, job id and job name, plus an optional
 * response data element. parse builds it from the response XML, and serialize writes the same
 * fields back into a compact XATZRESP document. isOK treats a numeric code of zero as success.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class HostResponseMessage {
	private final String responseCode;
	private final String responseMessage;
	private final String jobId;
	private final String jobName;
	private final Optional<Element> responseData;

	
	public HostResponseMessage(String responseCode, String responseMessage, String jobId, String jobName, Optional<Element> reponseData) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.jobId = jobId;
		this.jobName = jobName;
		this.responseData = reponseData;
	}
	
	/**
	 * Reads the root's xatz_response child, then its resultcode, resultmessage, jobid, jobname and
	 * responsedata children, all in the root's namespace.
	 */
	public static HostResponseMessage parse(final String responseText) throws IOException {
		final SAXBuilder b = new SAXBuilder();
		// Refuse DOCTYPE declarations and entity expansion in the host response
		b.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		b.setExpandEntities(false);
		try {
			Element root = b.build(new StringReader(responseText)).getRootElement();
			Element reponse = root.getChild("xatz_response", root.getNamespace());
			// responsedata may be absent, so it is wrapped with Optional.fromNullable below.
			Element reponseData = reponse.getChild("responsedata", root.getNamespace());
			
			// jobid and jobname may be missing; they are converted to empty strings below
			String jobid = reponse.getChildText("jobid", root.getNamespace());
			String jobName = reponse.getChildText("jobname", root.getNamespace());
			
			
			// resultcode and resultmessage must be present: JDOM returns null for a missing child,
			// and calling trim on that null throws NullPointerException.
			return new HostResponseMessage(reponse.getChildText("resultcode", root.getNamespace()).trim(),
					reponse.getChildText("resultmessage", root.getNamespace()).trim(),
					Strings.nullToEmpty(jobid).trim(),
					Strings.nullToEmpty(jobName).trim(),
					Optional.fromNullable(reponseData));
	
		} catch (JDOMException e) {
			// Malformed XML and a rejected DOCTYPE both reach here, and the full response text is
			// included in the message.
			throw new IOException("Unable to parse the host response:" + responseText, e);
		}
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}
	
	public Optional<Element> getResponseData() {
		return responseData;
	}
	
	public String getJobId() {
		return jobId;
	}
	
	public String getJobName() {
		return jobName;
	}

	public boolean isOK() {
		// Throws NumberFormatException on an empty or non-numeric code. "00" parses to 0 and
		// counts as OK, while "4" does not.
		int respCode = Integer.parseInt(this.responseCode);
		if (respCode == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Null fields are written as empty text, and every element uses HostRequestMessage.NAMESPACE.
	 */
	public String serialize() {
		Element root = new Element("XATZRESP", HostRequestMessage.NAMESPACE);
		
		root.addContent(new Element("xatz_response", root.getNamespace())
									.addContent(new Element("resultcode", root.getNamespace())
											.setText(Strings.nullToEmpty(responseCode)))
									.addContent(new Element("resultmessage", root.getNamespace())
											.setText(Strings.nullToEmpty(responseMessage)))
									.addContent(new Element("jobid", root.getNamespace())
											.setText(Strings.nullToEmpty(jobId)))
									.addContent(new Element("jobname", root.getNamespace())
											.setText(Strings.nullToEmpty(jobName))));
		
		
		
		if (responseData.isPresent()) {
			// Cloning adds a copy, so the stored element stays with its original parent.
			root.addContent(responseData.get().clone().detach());
		}
		
		XMLOutputter o = new XMLOutputter(Format.getCompactFormat());
		return o.outputString(root);
	}
}
