/*
 * Writes an IExecutionResult as an XaUnitResult XML document, using the element and attribute
 * names that ExecutionResultParser reads. The context is always serialized in consolidated form,
 * so the parser can rebuild it without a file path. One static outputter and one static date
 * formatter are shared by every call.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.IValidationContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ExecutionResultSerializer {

	/**
	 * Pretty-printed UTF-8 output, shared by both serialize overloads.
	 */
	private static final XMLOutputter o = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH-mm-ss");

	public static String serialize(IExecutionResult result) throws JDOMException, IOException {
		return o.outputString(toXML(result));
	}

	/**
	 * The root and its direct children are created without a namespace, matching the plain
	 * getChild lookups in ExecutionResultParser.
	 */
	public static Document toXML(IExecutionResult result) throws JDOMException, IOException {
		Element root = new Element("XaUnitResult");

		root.addContent(new Element("ExecutionId").setText(result.getExecutionId()));
		root.addContent(new Element("Message").setText(result.getMessage()));

		// Warnings are only written when there are some; the parser treats a missing Warnings
		// element as an empty list.
		if (!result.getWarnings().isEmpty()) {
			Element wEl = new Element("Warnings");
			root.addContent(wEl);
			for (String warning : result.getWarnings()) {
				wEl.addContent(new Element("Warning").setText(warning));
			}
		}

		root.addContent(new Element("AST").addContent(XaUnitSerializer.toXML(result.getResultXaUnit())));

		if (result.getRepositoryId().isPresent()) {
			root.setAttribute("repositoryId", result.getRepositoryId().get());
		}

		if (result.getValidation().isPresent()) {
			root.addContent(new Element("Validation").addContent(ValidationSerializer.toXML(result.getValidation().get())));
		}

		// Code coverage data is only written when there are entries.
		if (result.getCodeCoverage().size() > 0) {
			Element cc = CodeCoverageSerializer.serialize(result.getCodeCoverage());
			root.addContent(cc);
		}

		// Consolidation is forced, so the XaUnit and external resource contents are embedded
		// rather than referenced by path.
		root.addContent(new Element("Context").addContent(ExecutionContextSerializer.toXML(result
				.getContext(), true)));

		root.setAttribute("resultType", result.getResultType().name());
		root.setAttribute("containsSimulation", Boolean.toString(result.isContainsSimulation()));
		root.addContent(new Element("Started").setText(sdf.format(result.getStarted())));
		root.addContent(new Element("Ended").setText(sdf.format(result.getEnded())));

		return new Document(root);
	}

	/**
	 * Writes through a UTF-8 writer and closes it afterwards; the file is created or overwritten
	 * by FileOutputStream.
	 */
	public static void serialize(File file, IExecutionResult result) throws JDOMException, IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		o.output(toXML(result), out);
		out.close();
	}

}
