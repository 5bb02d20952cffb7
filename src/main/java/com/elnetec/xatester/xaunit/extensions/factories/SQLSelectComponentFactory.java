/*
 * Converts SQL SELECT components to and from SQLSelect elements, and builds placeholder result
 * rows for them. serialize writes the id, description, database and maxRows attributes and the
 * statement. It then writes one Input element per input, carrying its data as text or serialized
 * items, one Output element per output, and one Row element per row of the component's
 * referencable data. parse reads these back into a builder. getReferencableData returns a
 * container of identical rows, each holding one empty-valued item per output.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.SQLSelectComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.SQLSelectComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.validator.routines.IntegerValidator;
import org.jdom2.Element;

public class SQLSelectComponentFactory extends
		AbstractComponentFactory<SQLSelectComponent> {

	/**
	 * The field is static, so every instance of this factory shares one validator.
	 */
	private static SQLSelectComponentValidator validator = new SQLSelectComponentValidator();

	@Override
	public IXaComponentBuilder<SQLSelectComponent> createBuilder() {
		// The builder is preset with a sample statement, a limit of 20 rows and a placeholder id.
		return SQLSelectComponent.createBuilder().setStatement("SELECT A,B FROM C").setMaxRows(20).setId("id");
	}

	@Override
	public IXaComponentValidator<SQLSelectComponent> getValidator() {
		return validator;
	}

	@Override
	public Element serialize(SQLSelectComponent component) {
		Element element = new Element("SQLSelect", ParserContants.DEFAULT_NAMESPACE);

		if (component.getId().isPresent()) {
			element.setAttribute("id", component.getId().get());
		}
		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}
		if (component.getDatabaseName().isPresent()) {
			element.setAttribute("database", component.getDatabaseName().get());
		}
		// maxRows is always written. parse applies it only when it is a valid integer.
		element.setAttribute("maxRows", Integer.toString(component.getMaxRows()));
		element.addContent(new Element("Statement", ParserContants.DEFAULT_NAMESPACE)
				.setText(component.getStatement()));

		// Each input needs a present name, because getName().get() is called on it. The type is
		// written as the enum constant's name so that Type.valueOf can restore it in parse.
		for (SQLSelectComponent.Input input : component.getInputs()) {
			Element inputEl = new Element("Input", ParserContants.DEFAULT_NAMESPACE)
					.setAttribute("name", input.getName().get())
					.setAttribute("type", input.getType().name());
			if (input.getFormat().isPresent()) {
				inputEl.setAttribute("format", input.getFormat().get());
			}
			// serialize the input data
			if (input.getChildren().size() > 0) {
				/*
				 * A scalar value is written as the element text;
				 * otherwise the data is serialized to Xml.
				 */
				if (input.getValue().isPresent()) {
					inputEl.setText(input.getValue().get());
				} else {
					inputEl.addContent(DataItemSerializer
							.serialize(input.getChildren()));
				}
			}
			element.addContent(inputEl);
		}

		// serialize outputs
		for (SQLSelectComponent.Output output : component.getOutputs()) {
			// Outputs carry only a name and an optional format, and each one must have a present
			// name.
			Element inputEl = new Element("Output", ParserContants.DEFAULT_NAMESPACE)
					.setAttribute("name", output.getName().get());
			if (output.getFormat().isPresent()) {
				inputEl.setAttribute("format", output.getFormat().get());
			}
			element.addContent(inputEl);
		}

		// serialize rows from the component's data
		for (IDataItem row : component.getReferencableData().get().getDataChildren()) {
			Element rowEl = new Element("Row", ParserContants.DEFAULT_NAMESPACE);
			for (IDataItem column : row.getDataChildren()) {
				DataItemSerializer.serialize(column);
				Element columnEl = DataItemSerializer.serialize(column);
				rowEl.addContent(columnEl);
			}
			element.addContent(rowEl);
		}
		return element;
	}

	@Override
	public SQLSelectComponent parse(Element element) throws ParseException {
		if (!"SQLSelect".equals(element.getName())) {
			throw new ParseException(
					"Could not parse element as SQLSelect component. The element name must be SQLSelect",
					element);
		}
		SQLSelectComponent.Builder builder = SQLSelectComponent
				.createBuilder()
				.setId(Optional.fromNullable(element.getAttributeValue("id")))
				.setDescription(element.getAttributeValue("description"))
				.setDatabaseName(Optional.fromNullable(element.getAttributeValue("database")))
				.setStatement(element.getChildText("Statement",
						ParserContants.DEFAULT_NAMESPACE));

		List<Element> inputEls = element.getChildren("Input",
				ParserContants.DEFAULT_NAMESPACE);
		List<Element> outputEls = element.getChildren("Output",
				ParserContants.DEFAULT_NAMESPACE);
		List<Element> rowEls = element.getChildren("Row",
				ParserContants.DEFAULT_NAMESPACE);
		// ignore an invalid maxRows attribute
		if (IntegerValidator.getInstance().isValid(element.getAttributeValue("maxRows"))) {
			// When the attribute is absent or not an integer, the builder keeps its own maxRows
			// value.
			builder.setMaxRows(Integer.parseInt(element.getAttributeValue("maxRows")));
		} 
		for (Element inputEL : inputEls) {
			String name = inputEL.getAttributeValue("name");
			String type = inputEL.getAttributeValue("type");
			String format = inputEL.getAttributeValue("format");
			List<IDataItem> items;
			// Child elements are parsed as data items. Otherwise the element text becomes one
			// scalar item: for example, text "42" yields a single item created from "42".
			if (inputEL.getChildren().size() > 0) {
				items = DataItemParser.parse(inputEL.getChildren());
			} else {
				items = inputEL.getText() == null ? Collections.<IDataItem>emptyList()
						: Lists.newArrayList(DataFactory.create(inputEL.getText()));
			}
			// type must name a SQLSelectComponent.Type constant, or valueOf throws.
			SQLSelectComponent.Input input = new SQLSelectComponent.Input(name,SQLSelectComponent.Type.valueOf(type),
					Optional.fromNullable(format), items);
			builder.addInput(input);
		}

		// add the output types to the component
		for (Element outputEl : outputEls) {
			String name = outputEl.getAttributeValue("name");
			String format = outputEl.getAttributeValue("format");
			SQLSelectComponent.Output output = new SQLSelectComponent.Output(name, Optional.fromNullable(format));			
			builder.addOutputType(output);
		}

		// Each child of a Row element becomes one column item, in document order, and each Row
		// becomes one row in the builder.
		for (Element rowEl : rowEls) {
			List<IDataItem> columns = new ArrayList<IDataItem>();
			for (Element colEl : rowEl.getChildren()) {
				columns.add(DataItemParser.parse(colEl));				
			}
			builder.addRow(columns);
		}
		return builder.build();
	}

	@Override
	public SQLSelectComponent create(MComponentData mComponentData,
			String label) {
		// Creating from component data is not supported for this type and always throws.
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}

	@Override
	public Optional<IDataContainer> getReferencableData(IXaUnit xaUnit, SQLSelectComponent component) {
		// create data for simulation: one empty row per maxRows,
		// or 20 rows if maxRows is not set
		List<IDataItem> rowItems = new ArrayList<IDataItem>();
		// One builder is prepared with the name Row and one item per output name, each set to the
		// empty string.
		DataFactory.Builder b = DataFactory.createBuilder().setName("Row");
		for (SQLSelectComponent.Output output : component.getOutputs()) {
			b.addDataItem(output.getName().get(),"");
		}
		// A maxRows of zero or less falls back to 20 rows. For example, maxRows 5 with outputs A
		// and B gives 5 rows, each holding items A and B set to "".
		int count=(component.getMaxRows()>0)?component.getMaxRows():20;
		for (int i=0;i<count;i++) {			
			rowItems.add(b.build());
		}
		return Optional.<IDataContainer>of(DataContainer.create(rowItems));
	}
}
