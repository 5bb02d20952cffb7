/*
 * Turns a Simulation XML element into an ISimulation, either from its inline children or from a
 * separate simulation file that it points to. The element-based parse resolves a filePath
 * attribute against the folder of the file the element came from, and when there are no children
 * it loads that file through the path-based parse. Both routes end in parseXML, which requires
 * Output and Metadata children in the default namespace and builds a DataSimulation from them.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.MComponentDataParser;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.ComponentType;
import com.elnetec.xatester.xaunit.simulation.DataSimulation;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class SimulationParser {

	public static ISimulation parse(Element simulationEl, Optional<IPath> path)
			throws ParseException, FileNotFoundException, JDOMException, IOException {
		
		String id = simulationEl.getAttributeValue("id");

		String filePath = simulationEl.getAttributeValue("filePath");

		// Inline content wins: any child makes this an embedded simulation, and filePath then only
		// records where the simulation belongs instead of being read.
		if (simulationEl.getChildren().size() > 0) {
			String name = simulationEl.getAttributeValue("name");

			ISimulation simulation = parseXML(Optional.fromNullable(id), name, Optional.<IPath> absent(), simulationEl);

			if (path.isPresent() && !Strings.isNullOrEmpty(filePath)) {
				// removeLastSegments(1) drops the owning file's name, so an owning path
				// /proj/ctx.xml with filePath sims/a.xml resolves to /proj/sims/a.xml.
				simulation.setDataFilePath(path.get().removeLastSegments(1).append(filePath));
			}
			if (!Strings.isNullOrEmpty(filePath)) {
				simulation.setRelativeFilePath(new Path(filePath));
			}
			return simulation;
		} else {
			if (!Strings.isNullOrEmpty(filePath)) {
				// A relative filePath can only be resolved against the owning file, so a missing
				// owning path is rejected.
				if (!path.isPresent()) {
					throw new IllegalArgumentException(
							"ExecutionContext cannot be instantiated with path to simulation files when there has not been defined a path to the ExecutionContext");
				}
				IPath simuPath = path.get().removeLastSegments(1).append(filePath);
				return parse(Optional.fromNullable(id), simuPath);
			} else {
				throw new ParseException("The Simulation element must either contain a path attribute pointing to a simulation XML file, or contain the Simulation content as children", simulationEl);
			}
		}
	}

	protected static DataSimulation parseXML(Optional<String> id, String name, Optional<IPath> aboluteFilePath, Element simulationEl)
			throws ParseException {
		Element containerEl = simulationEl.getChild("Output", ParserContants.DEFAULT_NAMESPACE);
		Element mEl = simulationEl.getChild("Metadata", ParserContants.DEFAULT_NAMESPACE);
		String type = simulationEl.getAttributeValue("type");
		// A missing or empty type attribute falls back to the COBOL component type id.
		if (Strings.isNullOrEmpty(type)) {
			type = ComponentType.COBOLComponentType.getId();
		}

		Preconditions.checkArgument(containerEl != null,
				"Simulation element must contain an " + "Output" + " element in the namespace " + ParserContants.DEFAULT_NAMESPACE.getURI());
		Preconditions.checkArgument(mEl != null, "Simulation element must contain a " + "Metadata" + " element in the namespace "
				+ ParserContants.DEFAULT_NAMESPACE.getURI());

		// Only the first child of Metadata is parsed; an empty Metadata makes get(0) throw
		// IndexOutOfBoundsException.
		MDataContainer mContainer = MDataContainer.create(MComponentDataParser.parseDataContainerItems(mEl.getChildren().get(0)));
		IDataItem c1 = DataItemParser.parse(containerEl);
		// The Output element itself is not kept as an item; its data children become the
		// simulation's top-level items.
		IDataContainer container = DataContainer.createSimulation(c1.getDataChildren());
		DataSimulation simulation = new DataSimulation(container, mContainer, id, name, aboluteFilePath);
		simulation.setType(type);
		// Stores the pretty-printed Output element, not the whole simulation element, as the file
		// content.
		simulation.setFileContent(new XMLOutputter(Format.getPrettyFormat()).outputString(containerEl));
		return simulation;
	}

	/**
	 * External general and parameter entities are switched off before parsing, and the simulation
	 * name comes from the file's root element.
	 */
	public static ISimulation parse(Optional<String> id, IPath absoluteFilePath) throws JDOMException, IOException, ParseException {
		SAXBuilder b = new SAXBuilder();
		b.setFeature("http://xml.org/sax/features/external-general-entities", false);
		b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root = b.build(new FileInputStream(absoluteFilePath.toFile())).getRootElement();

		String name = root.getAttributeValue("name");
		return parseXML(id, name, Optional.of(absoluteFilePath), root);

	}
}
