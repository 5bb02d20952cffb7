/*
 * Turns an IXaUnit object model back into the XML that XaUnitParser reads. Executables go under a
 * Test element, each serialized by the factory the registry returns for it. Description, extension
 * data, tags, the component under test, the case-insensitive flag and metadata are written only
 * when set, except the flag, which is always written. serialize pretty-prints the result as a
 * UTF-8-declared string.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MComponentDataSerializer;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.google.common.base.Strings;

import org.eclipse.core.runtime.IPath;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XaUnitSerializer {

	/**
	 * Only static members are used, so instances are not created.
	 */
	private XaUnitSerializer() {
	}

	public static Element toXML(final IPath filePath) {
		// Builds a reference element that carries only the unit's path.
		return new Element("XaUnit", ParserContants.DEFAULT_NAMESPACE).setAttribute("path", filePath.toString());
	}

	/**
	 * 
	 * Create an XML Element from an Object Model
	 * 
	 * @param unit
	 *            IXaUnit
	 * @return an Element representation of the given Object Model
	 */
	public static Element toXML(final IXaUnit unit) {
		final Element root = new Element("XaUnit", ParserContants.DEFAULT_NAMESPACE);
		// The data namespace is declared once on the root for the data elements nested below.
		root.addNamespaceDeclaration(ParserContants.DATA_NAMESPACE);
		// The type attribute is written only for types other than SCRIPT.
		if (unit.getType() != IXaUnit.Type.SCRIPT) {
			root.setAttribute("type", unit.getType().name());
		}

		// An empty description is left out. The parser reads a missing one back as an empty
		// string.
		if (!Strings.isNullOrEmpty(unit.getDescription())) {
			root.addContent(new Element("Description", ParserContants.DEFAULT_NAMESPACE).setText(unit.getDescription()));
		}
		final Element scriptEl = new Element("Test", ParserContants.DEFAULT_NAMESPACE);
		root.addContent(scriptEl);
		for (final IXaExecutable component : unit.getAST().getChildComponents()) {
			// A component without a registered factory aborts serialization with its language type
			// id.
			if (!XaComponentRegistry.getInstance().getFactory(component).isPresent()) {
				throw new IllegalArgumentException("No factory was found for the component type:" + component.getLangTypeId());
			}
			scriptEl.addContent(((IXaComponentFactory) XaComponentRegistry.getInstance().getFactory(component).get()).serialize(component));
		}
		final ExtensionData data = unit.getExtensionData();
		if (!data.getKeyNames().isEmpty()) {
			final Element extensionEL = ExtensionDataSerializer.toXML(data);
			root.addContent(extensionEL);
		}
		if (!unit.getTags().isEmpty()) {
			root.addContent(TagsSerializer.toXML(unit.getTags()));
		}
		if (unit.getComponentNameUnderTest().isPresent()) {
			root.setAttribute("componentNameUnderTest", unit.getComponentNameUnderTest().get());
		}
		root.setAttribute("caseInsensitiveCompare", Boolean.toString(unit.getOptions().isCaseInsensitiveCompare()));
		// MetaData is written if either list is non-empty. Definitions come first and are renamed
		// MDataDefinition with a name attribute, the form the parser reads back into
		// MDataContainer.create. Component data follows.
		if (!unit.getMetaComponentData().isEmpty() || !unit.getMDataDefinitions().isEmpty()) {
			final Element metaEl = new Element("MetaData", ParserContants.DEFAULT_NAMESPACE);
			for (final MDataContainer mContainer : unit.getMDataDefinitions()) {
				final Element mContainerEl = MComponentDataSerializer.serialize(mContainer);
				mContainerEl.setName("MDataDefinition");
				mContainerEl.setAttribute("name", mContainer.getName());
				metaEl.addContent(mContainerEl);
			}
			for (final MComponentData mComponentData : unit.getMetaComponentData()) {
				metaEl.addContent(MComponentDataSerializer.serialize(mComponentData));
			}
			root.addContent(metaEl);
		}
		return root;
	}

	/**
	 * 
	 * 
	 * @param unit
	 *            IXaUnit
	 * @return a String representation (in XML) of the XaUnit object model
	 */
	public static String serialize(final IXaUnit unit) {
		// A new outputter is created on each call.
		final XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		return outputter.outputString(new Document(toXML(unit)));
	}

}
