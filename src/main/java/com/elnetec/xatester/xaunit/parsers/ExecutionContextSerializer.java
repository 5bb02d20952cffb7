/*
 * Turns an IExecutionContext back into the ExecutionContext XML that ExecutionContextParser reads.
 * In consolidate mode the full XaUnit and the contents of the scenario's external resources are
 * embedded. Otherwise the XaUnit is written as a relative path reference, which requires both the
 * XaUnit path and the context path to be set. The serialize overloads pretty-print the element as
 * UTF-8, either to a stream or to a string.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.totaltest.common.constants.Constants;
import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IExternalResource;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ExecutionContextSerializer {

	private ExecutionContextSerializer() {
		// not to be instantiated
	}

	/**
	 * ContextParserHelper fills in the common attributes before the database and XaUnit content
	 * are added, mirroring the order in which ExecutionContextParser reads them back.
	 */
	public static Element toXML(IExecutionContext context, boolean consolidate) throws FileNotFoundException,
			JDOMException, IOException {
		Element root = new Element("ExecutionContext", ParserContants.DEFAULT_NAMESPACE);
		ContextParserHelper.serialize(root, context, consolidate);
		if (context.getDatabase().isPresent()) {
			root.setAttribute("database", context.getDatabase().get());
		}
		if (consolidate) {
			// include the xaunit content in the context XML and include the
			// content of any external resources

			// ---- XAUNIT ----//
			serializeXaUnit(root, context);
			// ---- EXTERNAL RESOURCES ---- //
			final List<IPath> resourcePaths = new ArrayList<>();
			// Collects the file path of every IExternalResource node in the AST that has one;
			// nodes without a path are skipped.
			IVisitor visitor = new IVisitor() {

				@Override
				public void visit(IASTNode node) {
					if (node instanceof IExternalResource) {
						IExternalResource r = (IExternalResource) node;
						if (r.getFilePath().isPresent()) {
							resourcePaths.add(r.getFilePath().get());
						}
					}
				}
			};
			context.getXaUnit().getAST().accept(visitor);
			Element externalResources = new Element("ExternalResources", ParserContants.DEFAULT_NAMESPACE);
			root.addContent(externalResources);
			IPath resourcePath;
			// The resource kind is chosen by file extension. Java, properties, xls and xlsx
			// content is stored as text inside CDATA. XML and scenario files are stored as an
			// element. Any other extension gets no Resource entry at all.
			for (Iterator<IPath> iterator = resourcePaths.iterator(); iterator.hasNext();) {
				resourcePath = iterator.next();
				if ("java".equals(resourcePath.getFileExtension()) || "properties".equals(resourcePath.getFileExtension())) {
					String content = context.getExternalResourceContentAsString(resourcePath);
					externalResources.addContent(new Element("Resource", ParserContants.DEFAULT_NAMESPACE)
							.setAttribute("path", resourcePath.toString()).addContent(new CDATA(content)));
				} else if ("xls".equals(resourcePath.getFileExtension())
						|| "xlsx".equals(resourcePath.getFileExtension())) {
					String content = context.getExternalResourceContentAsString(resourcePath);
					externalResources.addContent(new Element("Resource", ParserContants.DEFAULT_NAMESPACE)
							.setAttribute("path", resourcePath.toString()).addContent(new CDATA(content)));
				} else if ("xml".equals(resourcePath.getFileExtension())
						|| Constants.isScenarioFile(resourcePath.getFileExtension())) {
					// detach() removes the element from its current parent first, because a JDOM
					// element can only be added to a new parent once it has none.
					Element element = context.getExternalResourceContent(resourcePath);
					externalResources.addContent(new Element("Resource", ParserContants.DEFAULT_NAMESPACE)
							.setAttribute("path", resourcePath.toString()).addContent(element.detach()));
				}
			}
		} else {
			// Without consolidation both paths are required, since the XaUnit reference is
			// computed relative to the context file's directory.
			if (!context.getXaUnitPath().isPresent()) {
				throw new IllegalArgumentException(
						"The ExecutionContext cannot be serialized without including the XaUnit. No Test Scenario path has been set in context");
			} else if (!context.getPath().isPresent()) {
				throw new IllegalArgumentException(
						"The ExecutionContext cannot be serialized without including the path to the ExecutionContext file. No path has been set in context");
			}

			// When the XaUnit path does not have a scenario file extension, the XaUnit is still
			// embedded in full; only scenario files are written as a path reference.
			if (!Constants.isScenarioFile(context.getXaUnitPath().get().getFileExtension())) {
				serializeXaUnit(root, context);
			} else {
				// For example, a context at /w/c/run.x and a XaUnit at /w/c/s/t.x give the
				// relative path s/t.x.
				IPath xaunitRelPath = context.getXaUnitPath().get()
						.makeRelativeTo(context.getPath().get().removeLastSegments(1));
				Element xaEl = XaUnitSerializer.toXML(xaunitRelPath);
				root.addContent(xaEl);
			}
		}

		return root;
	}

	/**
	 * Embeds the full XaUnit XML. When both paths are known it also adds the relative path
	 * attribute, which the parser ignores because the element has children.
	 */
	private static void serializeXaUnit(Element root, IExecutionContext context) {
		Element xaEl = XaUnitSerializer.toXML(context.getXaUnit());
		if (context.getPath().isPresent() && context.getXaUnitPath().isPresent()) {
			IPath xaunitRelPath = context.getXaUnitPath().get()
					.makeRelativeTo(context.getPath().get().removeLastSegments(1));
			xaEl.setAttribute("path", xaunitRelPath.toString());
		}
		root.addContent(xaEl);
	}

	/**
	 * includeXaUnit is passed through as the consolidate flag, and the caller's stream is closed
	 * after writing.
	 */
	public static void serialize(OutputStream os, IExecutionContext context, boolean includeXaUnit) throws IOException,
			JDOMException {
		XMLOutputter o = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		o.output(new Document(toXML(context, includeXaUnit)), os);
		os.close();
	}

	/**
	 * Produces the same pretty-printed UTF-8 XML as the stream overload, returned as a string
	 * instead.
	 */
	public static String serialize(IExecutionContext context, boolean consolidate) throws JDOMException, IOException {
		XMLOutputter o = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		return o.outputString(new Document(toXML(context, consolidate)));
	}
}
