/*
 * Reads an ExecutionContext XML document from a file, a string or an already parsed element into
 * an ExecutionContext.Builder. Every entry point ends in parseToBulder(builder, root, path). That
 * method hands the common attributes to ContextParserHelper, reads the optional database
 * attribute, and loads the XaUnit either from inline children or from a path relative to the
 * context file. It then drops extension data for components the scenario no longer contains and
 * registers the ExternalResources entries. The Optional path is only required when the XaUnit is
 * referenced by a path attribute.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.ComponentFinderVisitor;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ExecutionContext;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ExecutionContextParser {

	private ExecutionContextParser() {
		// not to be instantiated
	}

	// SAX builder that does not resolve external entities
	private static SAXBuilder createSAXBuilder() {
		SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return saxBuilder;
	}

	/**
	 * Reads the file into a fresh builder and finishes it with buildWithoutCredentials.
	 */
	public static ExecutionContext parseWithoutCredentials(File file) throws FileNotFoundException, JDOMException,
			IOException, ParseException {
		ExecutionContext.Builder builder = ExecutionContext.createBuilder();
		parseToBulder(builder, file);
		return builder.buildWithoutCredentials();
	}

	/**
	 * Runs the same steps as parseWithoutCredentials, including the final buildWithoutCredentials
	 * call.
	 */
	public static ExecutionContext parse(File file) throws FileNotFoundException, JDOMException, IOException,
			ParseException {
		ExecutionContext.Builder builder = ExecutionContext.createBuilder();
		parseToBulder(builder, file);
		return builder.buildWithoutCredentials();
	}

	/**
	 * The file's own path becomes the context path, so a relative XaUnit path attribute is
	 * resolved against the directory that holds this file.
	 */
	public static void parseToBulder(ExecutionContext.Builder builder, File file) throws JDOMException, IOException,
			ParseException {
		String content = FileUtils.readFileToString(file);
		parseToBulder(builder, createSAXBuilder().build(new StringReader(content)).getRootElement(), Optional
				.of((IPath) new Path(file.getPath())));
	}

	/**
	 * No path is set unless the caller supplies one, so content whose XaUnit is given only by a
	 * path attribute needs a present path here.
	 */
	public static ExecutionContext parse(String content, Optional<IPath> path) throws JDOMException, IOException,
			ParseException {

		return parse(createSAXBuilder().build(new StringReader(content)).getRootElement(), path);
	}

	public static ExecutionContext parse(Element root, Optional<IPath> path) throws JDOMException, IOException,
			ParseException {
		return parseToBulder(root, path).buildWithoutCredentials();
	}

	public static ExecutionContext.Builder parseToBulder(String content, Optional<IPath> path) throws JDOMException,
			IOException, ParseException {
		return parseToBulder(createSAXBuilder().build(new StringReader(content)).getRootElement(), path);
	}

	/**
	 * Returns the builder unbuilt so the caller can add more settings before building.
	 */
	public static ExecutionContext.Builder parseToBulder(Element root, Optional<IPath> path) throws JDOMException,
			IOException, ParseException {
		ExecutionContext.Builder builder = ExecutionContext.createBuilder();
		parseToBulder(builder, root, path);
		return builder;
	}

	/**
	 * ContextParserHelper runs first, so the database value and XaUnit set below are applied on
	 * top of whatever it fills in.
	 */
	public static void parseToBulder(ExecutionContext.Builder builder, Element root, Optional<IPath> path)
			throws JDOMException, IOException, ParseException {

		ContextParserHelper.parse(builder, root, path);
		// The database is only set when the attribute exists, and its value may be an empty
		// string; without the attribute the builder keeps its previous value.
		if (null != root.getAttribute("database")) {
			builder.setDatabase(Optional.of(root.getAttributeValue("database")));
		}

		// The XaUnit child is looked up in the root's own namespace; if it is missing, the else
		// branch at the end throws a ParseException.
		Element xaElement = root.getChild("XaUnit", root.getNamespace());
		if (null != xaElement) {
			// The path attribute is URL-decoded as UTF-8, for example "my%20tests/a.x" becomes "my
			// tests/a.x"; a missing attribute gives "".
			String xaPath = (null != xaElement.getAttributeValue("path")) ? URLDecoder.decode(
					xaElement.getAttributeValue("path"), StandardCharsets.UTF_8.toString()) : "";
			// Inline children take precedence, so the path attribute is ignored whenever the
			// element has any child element.
			if (xaElement.getChildren().size() > 0) {
				IXaUnit xaUnit = XaUnitParser.parse(xaElement, path);
				builder.setXaUnit(xaUnit);
			} else if (Strings.isNullOrEmpty(xaPath)) {
				throw new ParseException(
						"The Test Scenario element must either contain a path attribute pointing to an Test Scenario file, or contain the Test Scenario content as children",
						xaElement);
			} else {
				if (!path.isPresent()) {
					throw new IllegalArgumentException(
							"ExecutionContext cannot be instantiated with path to Test Scenario when there has not been defined a path to the ExecutionContext");
				}
				// The last segment (the context file name) is removed before appending; for
				// example, a context at /w/ctx/run.x with xaPath "sc/t.x" resolves to
				// /w/ctx/sc/t.x.
				IPath xaUnitPath = path.get().removeLastSegments(1).append(xaPath);
				builder.setXaUnit(XaUnitParser.parse(new FileInputStream(xaUnitPath.toFile()), Optional.of(xaUnitPath)));
			}

			// The visitor walks the AST of the XaUnit the builder now holds and collects the names
			// of the components it contains.
			ComponentFinderVisitor visitor = new ComponentFinderVisitor(builder.getXaUnit());
			builder.getXaUnit().getAST().accept(visitor);

			// Make sure we remove extension data for components no longer on
			// the scenario
			List<String> toRemove = new ArrayList<>();
			for (Map.Entry<String, ExtensionData.Builder> entry : builder.getComponentExtensionDataBuilderMap()
					.entrySet()) {
				if (!visitor.getComponentNames().contains(entry.getKey())) {
					toRemove.add(entry.getKey());
				}
			}
			for (String string : toRemove) {
				builder.getComponentExtensionDataBuilderMap().remove(string);
			}

			// External resources are only read when a XaUnit element was present, because this
			// block sits inside that branch.
			Element resElement = root.getChild("ExternalResources", root.getNamespace());
			if (null != resElement) {
				for (Element child : resElement.getChildren("Resource", root.getNamespace())) {
					// Resources with a missing or empty path attribute are skipped silently.
					if (!Strings.isNullOrEmpty(child.getAttributeValue("path"))) {
						// If the resource has child elements, only its first child is stored, as
						// XML; otherwise its text content is stored.
						if (child.getChildren().size() > 0) {
							builder.addExternalResource(new Path(child.getAttributeValue("path")),
									child.getChildren().get(0));
						} else {
							builder.addExternalResource(new Path(child.getAttributeValue("path")), child.getText());
						}
					}
				}
			}
		} else {
			throw new ParseException("The ExecutionContext element must contain one Test Scenario child element", root);
		}
	}
}
