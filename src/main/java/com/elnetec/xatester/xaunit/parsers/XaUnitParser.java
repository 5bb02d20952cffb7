/*
 * Builds IXaUnit object models from XML. parse reads the root's description, extension data, tags,
 * options, metadata and type into an XaUnit.Builder. parseComposite then turns each executable
 * child into a component through the factory registered under the element name. Parsing goes
 * through LocatedJDOMFactory, so getLinenumber can record the source line of each component.
 * mapMData walks a parsed unit's AST afterwards and maps metadata containers onto components with
 * matching names. parseComponent parses a single fragment and reports any failure as absent.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnit;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MComponentDataParser;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.located.Located;
import org.jdom2.located.LocatedJDOMFactory;

public class XaUnitParser {

	/**
	 * The whole stream is first read as UTF-8 text, so the encoding in the document header has no
	 * effect.
	 */
	public static IXaUnit parse(final InputStream inputStream, final Optional<IPath> location) throws JDOMException, IOException, ParseException {
		final SAXBuilder saxBuilder = new SAXBuilder();
		// Located elements are needed for getLinenumber to return real line numbers instead of -1.
		saxBuilder.setJDOMFactory(new LocatedJDOMFactory());
		// Do not resolve external entities
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		final String content = IOUtils.toString(inputStream, "UTF-8");
		final Document doc = saxBuilder.build(new StringReader(content));
		// The stream is closed here even though the caller passed it in.
		inputStream.close();

		return parse(doc.getRootElement(), location);
	}

	public static void mapMData(final IXaUnit xaUnit) {
		// Maps the unit's own metadata onto its own AST.
		mapMData(xaUnit, xaUnit.getMetaComponentData());
	}

	public static void mapMData(final IXaUnit xaUnit, final List<MComponentData> mComponentDatas) {
		// Each IComponent in the AST is checked against every metadata entry. Names are compared
		// ignoring case, and both sides must hold a data container. If several entries match, each
		// is applied in list order.
		xaUnit.getAST().accept(new IVisitor() {
			@Override
			public void visit(final IASTNode node) {
				if (node instanceof IComponent) {
					final IComponent component = (IComponent) node;
					for (final MComponentData mComponentData : mComponentDatas) {
						if (mComponentData.getName().equalsIgnoreCase(component.getComponentName())
								&& component.getDataContainer().isPresent()
								&& mComponentData.getMDataContainer().isPresent()) {
							MDataVerifier.mapMData(mComponentData.getMDataContainer().get(), component.getDataContainer().get());
						}
					}
				}
			}
		});
	}

	/**
	 * 
	 * Create an XaUnit Object Model from XML
	 * 
	 * @param root
	 *            Element
	 * @param location
	 *            Optional IPath of the xaUnit file. If unavailable, like creating an XaUnit
	 *            on the fly, just pass Optional.absent()
	 * @return IXaUnit
	 * @throws JDOMException
	 * @throws IOException
	 * @throws ParseException
	 */
	public static IXaUnit parse(final Element root, final Optional<IPath> location) throws JDOMException, IOException, ParseException {
		final XaUnit.Builder builder = XaUnit.createBuilder();
		if (location.isPresent()) {
			builder.setPath(location.get());
		}

		// Description is looked up in the default namespace, while the other children are looked
		// up in whatever namespace the root uses.
		builder.setDescription(Strings.nullToEmpty(root.getChildText("Description", ParserContants.DEFAULT_NAMESPACE)));
		final Element extensionEl = root.getChild("ExtensionData", root.getNamespace());
		if (extensionEl != null) {
			builder.addExtensionData(ExtensionDataParser.parse(extensionEl));
		}
		for (final String tag : TagsParser.parse(root)) {
			builder.addTag(tag);
		}
		// An empty attribute is treated the same as a missing one.
		if (!Strings.isNullOrEmpty(root.getAttributeValue("componentNameUnderTest"))) {
			builder.setComponentNameUnderTest(root.getAttributeValue("componentNameUnderTest"));
		}
		// A missing attribute gives false.
		builder.setCaseInsensitiveCompare(Boolean.parseBoolean(root.getAttributeValue("caseInsensitiveCompare")));

		final Element metaEl = root.getChild("MetaData", root.getNamespace());
		if (metaEl != null) {
			// Component children become metadata for each component. MDataDefinition children
			// become named data containers built from their items.
			for (final Element child : metaEl.getChildren("Component", root.getNamespace())) {
				final MComponentData componentData = MComponentDataParser.parse(child);
				builder.addMComponentData(componentData);
			}
			for (final Element mDataDefinitionEl : metaEl.getChildren("MDataDefinition", root.getNamespace())) {
				final List<MData> mChilds = MComponentDataParser.parseDataContainerItems(mDataDefinitionEl);
				final MDataContainer mContainer = MDataContainer.create(mDataDefinitionEl.getAttributeValue("name"), mChilds);
				builder.addMDataDefinition(mContainer);
			}
		}

		// When the type is absent, the builder keeps its own default.
		final Optional<IXaUnit.Type> type = IXaUnit.Type.fromString(root.getAttributeValue("type"));
		if (type.isPresent()) {
			builder.setScriptType(type.get());
		}
		// XaUnitSerializer always writes a Test element, so its output takes the first branch.
		final Element testRoot = root.getChild("Test", root.getNamespace());

		if (testRoot != null) {
			builder.addExecutables(parseComposite(testRoot));
		} else {
			// No Test element: the executables are direct children of the root
			builder.addExecutables(parseComposite(root));
		}
		return builder.build();
	}

	public static List<IXaExecutable> parseComposite(final Element parent) throws ParseException {
		final List<IXaExecutable> list = new ArrayList<IXaExecutable>();
		// Children are matched by local name only. The four names below are handled by parse
		// itself and skipped here, so they never reach the registry.
		for (final Element element : parent.getChildren()) {
			if ("ExtensionData".equals(element.getName())) {
				// Skip the extension data parsing here.
				continue;
			}
			if ("MetaData".equals(element.getName())) {
				// Skip the meta data parsing here.
				continue;
			}
			if ("Tags".equals(element.getName())) {
				// Skip the tag parsing here.
				continue;
			}
			if ("Description".equals(element.getName())) {
				// Skip the description parsing here.
				continue;
			}
			final Optional<IXaComponentFactory<IXaComponent>> factory = XaComponentRegistry.getInstance().getFactory(element.getName());
			if (!factory.isPresent()) {
				// Any other unregistered element stops the parse with the element attached.
				throw new ParseException("Unable to parse the XaUnit. The element named " + element.getName() + " is not known.", element);
			}
			final IXaComponent component = factory.get().parse(element);
			if (component instanceof IXaExecutable) {
				list.add((IXaExecutable) component);
				// The line number is set after the component is added, but on the same object, so
				// the list entry sees it.
				component.setLineNumber(getLinenumber(element));
			} else {
				throw new ParseException("The element " + element.getName()
						+ " is not allowed at the current location. Only executable elements are allowed", element);
			}
		}

		return list;
	}

	public static int getLinenumber(final Element element) {
		if (element instanceof Located) {
			final Located located = (Located) element;
			return located.getLine();
		}
		// -1 means the element was not built by a LocatedJDOMFactory.
		return -1;
	}

	/**
	 * Parses a single component from its XML text.
	 * 
	 * @param text
	 *            the XML of the component
	 * @return the component, or absent if the text is empty, cannot be parsed
	 *         or has no known factory
	 */
	public static Optional<IXaComponent> parseComponent(String text) {
		// Null or empty text returns absent without starting a parser.
		if (text == null || text.length() == 0) {
			return Optional.absent();
		}
		try {
			SAXBuilder saxBuilder = new SAXBuilder();
			// Do not resolve external entities
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setJDOMFactory(new LocatedJDOMFactory());
			Element element = saxBuilder.build(new StringReader(text)).getRootElement();
			@SuppressWarnings("unchecked")
			IXaComponentFactory<IXaComponent> factory = (IXaComponentFactory<IXaComponent>) XaComponentRegistry.getInstance().getFactories().get(element.getName());
			if (factory == null) {
				return Optional.absent();
			}
			IXaComponent component = factory.parse(element);
			if (component != null) {
				component.setLineNumber(getLinenumber(element));
				return Optional.of(component);
			} else {
				return Optional.absent();
			}
		} catch (JDOMException | IOException | ParseException e) {
			e.printStackTrace();
			return Optional.absent();
		}
	}

}
