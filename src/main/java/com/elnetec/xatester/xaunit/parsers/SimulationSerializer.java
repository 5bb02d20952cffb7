/*
 * Writes simulations back to XML in three shapes: a full Simulation element that embeds the
 * simulation's content, a bare reference holding only filePath and id, and a standalone simulation
 * document string built from a data container and its metadata. toXML chooses by isXMLFile: XML
 * simulations are re-read from their data file and their content is moved into the new element,
 * while other simulations are wrapped as CDATA text. The standalone string uses the same Output
 * and Metadata layout that SimulationParser.parseXML expects.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MComponentDataSerializer;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.google.common.base.Optional;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.CDATA;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class SimulationSerializer {

	public static Element toXML(ISimulation simulation) throws FileNotFoundException, JDOMException, IOException {
		Element el = new Element("Simulation", ParserContants.DEFAULT_NAMESPACE);
		el.setAttribute("name", simulation.getComponentName());
		el.setAttribute("isXML", Boolean.toString(simulation.isXMLFile()));
		if (simulation.getComponentId().isPresent()) {
			el.setAttribute("id", simulation.getComponentId().get());
		}
		// The data file path is preferred over the relative path, and only its last segment is
		// written, so /proj/sims/Foo.java becomes filePath Foo.java.
		IPath path = null;
		if (simulation.getDataFilePath().isPresent()) {
			path = simulation.getDataFilePath().get();
		} else if (simulation.getRelativeFilePath().isPresent()) {
			path = simulation.getRelativeFilePath().get();
		} else {
			throw new IllegalArgumentException("The simulation instance must contain a dataFilePath or a relative path in order to get serialised");
		}
		el.setAttribute("filePath", path.lastSegment());

		if (simulation.isXMLFile()) {

			SAXBuilder b = new SAXBuilder();
			b.setFeature("http://xml.org/sax/features/external-general-entities", false);
			b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This reads the file at the data file path, so the XML route needs that path set, not
			// just the relative one.
			Element root = b.build(new FileInputStream(simulation.getDataFilePath().get().toFile())).getRootElement();

			if (root.getAttributeValue("type") != null) {
				el.setAttribute("type", root.getAttributeValue("type"));
			}
			Element output = root.getChild("Output", ParserContants.DEFAULT_NAMESPACE);
			if (output == null) {
				throw new IllegalArgumentException(
						"File " + simulation.getDataFilePath().get() + " must contain an " + "Output" + " element under the root element and in the namespace " + ParserContants.DEFAULT_NAMESPACE.getURI());
			}

			// removeContent detaches every child of the file's root, including Output, and the
			// detached nodes become this element's content.
			el.addContent(root.removeContent());
		} else {
			// The class name is the file name without its extension, so Foo.java gives className
			// Foo.
			el.setAttribute("className", path.removeFileExtension().lastSegment());
			// Content on disk takes precedence over the stored file content.
			if (simulation.getDataFilePath().isPresent()) {
				el.addContent(new CDATA(FileUtils.readFileToString(simulation.getDataFilePath().get().toFile())));
			} else {
				el.addContent(new CDATA(simulation.getFileContent()));
			}
		}
		return el;
	}

	public static Element toXMLasReference(IPath relativeFilePath, ISimulation simulation) {
		// Unlike toXML, the whole relative path string is written, not just its last segment.
		Element el = new Element("Simulation", ParserContants.DEFAULT_NAMESPACE).setAttribute("filePath", relativeFilePath.toString());
		if (simulation.getComponentId().isPresent()) {
			el.setAttribute("id", simulation.getComponentId().get());
		}
		return el;
	}

	public static String serializeAsDataSimulation(IDataContainer container, MComponentData mConponentData) {
		return serializeAsDataSimulation(mConponentData.getName(), mConponentData.getType(), container,
				mConponentData.getMDataContainer().isPresent() ? mConponentData.getMDataContainer().get() : MDataContainer.create(Collections.emptyList()), Optional.<String> absent());
	}

	public static String serializeAsDataSimulation(String componentName, String componentType, IDataContainer container, MDataContainer mContainer, Optional<String> componentId) {
		Element root = new Element("Simulation", ParserContants.DEFAULT_NAMESPACE);
		root.setAttribute("name", componentName);
		root.setAttribute("type", componentType);

		if (componentId.isPresent()) {
			// The id goes into a componentId attribute here, whereas toXML and toXMLasReference
			// write it as id.
			root.setAttribute("componentId", componentId.get());
		}
		Element output = new Element("Output", ParserContants.DEFAULT_NAMESPACE);
		for (IDataItem child : container.getDataChildren()) {
			output.addContent(DataItemSerializer.serialize(child));
		}
		root.addContent(output);
		root.addContent(new Element("Metadata", ParserContants.DEFAULT_NAMESPACE).addContent(MComponentDataSerializer.serialize(mContainer)));

		// setExpandEmptyElements makes empty elements print as an explicit start and end tag pair
		// instead of a self-closing tag.
		XMLOutputter o = new XMLOutputter(Format.getPrettyFormat().setExpandEmptyElements(true));
		return o.outputString(root);
	}

}
