/*
 * Converts Variable components to and from XML and resolves the data a variable exposes. A
 * variable either points at an external file through filePath or carries inline data items.
 * serialize and parse both let the file path win, so the two forms never appear together.
 * getReferencableData resolves file-backed variables against the scenario's location through
 * loadFileContent, which picks a reader by extension: Java properties, an Excel workbook, or
 * data-item XML for anything else. Excel results are cached statically per OS path until
 * clearCache runs or a refresh call replaces them.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.VariableComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.VariableComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.util.ExcelReader;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class VariableComponentFactory extends
		AbstractComponentFactory<VariableComponent> {

	// cache of spreadsheet contents, keyed by OS file path
	private static Map<String, Optional<IDataContainer>> parsedFileDataList = new HashMap<>();

	private static VariableComponentValidator validator = new VariableComponentValidator();

	@Override
	public VariableComponent.Builder createBuilder() {
		// A new builder is preset with id "id".
		return VariableComponent.createBuilder().setId("id");
	}

	@Override
	public IXaComponentValidator<VariableComponent> getValidator() {
		return validator;
	}

	@Override
	public Element serialize(VariableComponent component) {
		Element element = new Element("Variable", ParserContants.DEFAULT_NAMESPACE);
		// The id must be present; Guava's Optional.get throws IllegalStateException when it is
		// absent.
		element.setAttribute("id", component.getId().get());
		if (!Strings.isNullOrEmpty(component.getDescription())) element.setAttribute("description", component.getDescription());
		// When both a file path and inline data exist, only the path is written and the inline
		// data is dropped from the XML.
		if (component.getFilePath().isPresent()) {
			element.setAttribute("filePath", component.getFilePath().get().toString());
		}
		else if (component.getReferencableData().isPresent()) {
			List<IDataItem> list = component.getReferencableData().get().getDataChildren();
			// Inline data items are written directly as children of the Variable element, which
			// parseChildren reads back.
			DataItemSerializer.serialize(element, list);
		}
		return element;
	}

	@Override
	public VariableComponent parse(Element element) throws ParseException {
		if(!"Variable".equals(element.getName())){
			throw new ParseException("Could not parse element as Variable component. The element name must be Variable", element);
		}
		VariableComponent.Builder builder = VariableComponent.createBuilder()
				.setDescription(element.getAttributeValue("description"))
				.setId(element.getAttributeValue("id"));
		// An empty filePath attribute counts as missing, so the child elements are parsed as
		// inline data instead.
		if (!Strings.isNullOrEmpty(element.getAttributeValue("filePath"))) {
			builder.setFilePath(Optional.of((IPath)new Path(element.getAttributeValue("filePath"))));
		} else {
			builder.addData(DataItemParser.parseChildren(element));
		}

		return builder.build();
	}

	@Override
	public VariableComponent create(final MComponentData mComponentData,
			final String label) {
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}

	@Override
	public Optional<IDataContainer> getReferencableData(IXaUnit xaUnit, VariableComponent component) {
		// Both paths are needed because a relative variable path is resolved against the scenario
		// file's folder. Otherwise the base class behaviour applies.
		if (component.getFilePath().isPresent() && xaUnit.getFilePath().isPresent()) {
			return loadFileContent(xaUnit.getFilePath().get(), component, false);
		}
		return super.getReferencableData(xaUnit, component);
	}
	
	/**
	 * Returns absent when there is no usable path, the file does not exist, or reading fails.
	 * refresh bypasses the cache only for Excel files.
	 */
	public static Optional<IDataContainer> loadFileContent(IPath xaunitPath, VariableComponent component, boolean refresh) {
		Optional<IDataContainer> dataContainer = Optional.absent();
		
		if (component.getFilePath().isPresent() && !Strings.isNullOrEmpty(component.getFilePath().get().toString())) {
			IPath filePath = component.getFilePath().get();
			// Example: for scenario /w/t/a.scenario and filePath vars/d.xlsx,
			// removeLastSegments(1) gives /w/t and the resolved path is /w/t/vars/d.xlsx.
			if (!filePath.isAbsolute()) {
				// relative paths are resolved against the folder of the scenario file
				filePath = xaunitPath.removeLastSegments(1).append(filePath);
			}
			// A missing file returns absent and stores nothing in the cache.
			if (!filePath.toFile().exists()) return dataContainer;
			// The cache key is the platform-specific form of the resolved absolute path.
			String fPath = filePath.toOSString();
			// Extension checks are case-sensitive, so a file ending in "PROPERTIES" or "XLSX"
			// falls through to the XML branch.
			if ("properties".equals(filePath.getFileExtension())) {
				Properties properties;
				try {
					properties = new Properties();
					// FileReader decodes with the platform default charset, and the
					// try-with-resources block closes it before the properties are parsed into
					// data items.
					try (FileReader fileReader = new FileReader(filePath.toFile())) {
						properties.load(fileReader);
					}
					dataContainer = Optional.of(DataContainer.create(DataItemParser.parseFromProperties(properties)));
					return dataContainer;
				} catch (IOException e) {
					// Read errors on properties files return absent and are not cached, so the
					// next call tries the file again.
					return dataContainer;
				}
			} else if ("xls".equals(filePath.getFileExtension()) || "xlsx".equals(filePath.getFileExtension())) {
				// Unless refresh is set, a stored result is returned without touching the file,
				// including an absent one from an earlier failed read.
				if (!refresh && parsedFileDataList.containsKey(fPath)) {
					return parsedFileDataList.get(fPath);
				}
				// Locking on the class object runs Excel reads one at a time across all factory
				// instances.
				synchronized (VariableComponentFactory.class) {
					ExcelReader reader = new ExcelReader();
					try {
						// Only the data children of the container returned by ExcelReader are
						// kept, wrapped in a new container.
						dataContainer = Optional.of(DataContainer.create(reader.read(new FileInputStream(filePath.toFile())).getDataChildren()));
						parsedFileDataList.put(fPath, dataContainer);
						return dataContainer;
					} catch (IOException e) {
						// A failed Excel read is cached as absent, so later calls do not retry it
						// until refresh is passed or clearCache runs.
						parsedFileDataList.put(fPath, dataContainer);
						return dataContainer;
					}
				}
			} else {
				try {
					// Any other extension is read as data-item XML. JDOM, parse and I/O failures
					// all return absent and nothing is cached.
					dataContainer = Optional.of(DataContainer.create(DataItemParser.parse(filePath.toFile())));
					return dataContainer;
				} catch (JDOMException | ParseException | IOException e) {
					return dataContainer;
				}
			}
		}
		return dataContainer;
	}
	
	@Override
	public void clearCache() {
		// The map is static, so this empties the Excel cache for every instance of this factory.
		parsedFileDataList.clear();
	}
	

}
