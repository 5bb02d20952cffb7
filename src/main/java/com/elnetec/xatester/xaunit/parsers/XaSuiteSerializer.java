/*
 * Writes an IXaSuite as pretty-printed XML in the default namespace: the name, haltAtFailure, an
 * optional repositoryId, a Description, and one Path element for each context path. When a folder
 * path is supplied, absolute context paths are stored relative to that folder.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.suite.IXaSuite;
import com.google.common.base.Strings;

import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XaSuiteSerializer {

	/**
	 * The outputter writes bytes in the UTF-8 encoding it declares, because output goes to the raw
	 * stream.
	 */
	private final static XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));

	public static String serialize(final IXaSuite suite) throws JDOMException, IOException {
		return outputter.outputString(toXML(suite));
	}

	/**
	 * suitePath is the file that is written. folderPath is used only to relativize context paths.
	 */
	public static void serialize(final IPath folderPath, final IXaSuite suite, final IPath suitePath) throws JDOMException, IOException {
		// The file is written in the UTF-8 encoding its header declares,
		// and it stays open if output throws.
		final FileOutputStream out = new FileOutputStream(suitePath.toFile());

		outputter.output(toXML(folderPath, suite), out);
		out.close();
	}

	private static Document toXML(final IXaSuite script) throws JDOMException, IOException {
		// Without a folder every context path is written exactly as stored.
		return toXML(null, script);
	}

	protected static Document toXML(final IPath folderPath, final IXaSuite suite) throws JDOMException, IOException {
		final Element root = new Element("XaSuite", ParserContants.DEFAULT_NAMESPACE);

		// A null name is written as an empty attribute.
		root.setAttribute("name", Strings.nullToEmpty(suite.getName()));
		root.setAttribute("haltAtFailure", Boolean.toString(suite.isHaltAtFailure()));
		if (suite.getRepositortyId().isPresent()) {
			root.setAttribute("repositoryId", suite.getRepositortyId().get());
		}
		root.addContent(new Element("Description", ParserContants.DEFAULT_NAMESPACE).setText(suite.getDescription()));
		final Element contexts = new Element("XaUnits", ParserContants.DEFAULT_NAMESPACE);
		root.addContent(contexts);
		// For example, folder /p/suites and path /p/units/a.xaunit give ../units/a.xaunit.
		// Relative paths, or any path when there is no folder, are kept unchanged.
		for (final IPath path : suite.getContextPaths()) {
			if (folderPath != null && path.isAbsolute()) {
				final IPath relative = path.makeRelativeTo(folderPath);
				contexts.addContent(new Element("Path", ParserContants.DEFAULT_NAMESPACE).setText(relative.toString()));
			} else {
				contexts.addContent(new Element("Path", ParserContants.DEFAULT_NAMESPACE).setText(path.toString()));
			}
		}

		return new Document(root);
	}
}
