/*
 * Converts remote-file-reading test components to and from a JDOM ReadRemoteFile element, and
 * supplies the metadata and sample data that can be referenced from the component. serialize
 * always writes fileName, id, label, firstRecord, numberRecords and mDataDefinitionName, using
 * noid for an absent id and empty strings for null text, and it nests each record under
 * Records/Record. parse restores those attributes and wraps the children of each Record in a data
 * container. getReferencableData builds on getReferencableMetaData, which looks up the named
 * definition and flags it as multiple.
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
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.ReadRemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.ReadRemoteFileComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import org.jdom2.Element;

/**
 * Factory class for serializing, parsing and validating an {@link ReadRemoteFileComponent}
 * @see ReadRemoteFileComponent
 */
public class ReadRemoteFileComponentFactory extends AbstractComponentFactory<ReadRemoteFileComponent> {
	
	/**
	 * One validator instance is held statically and returned by getValidator for every factory
	 * instance.
	 */
	private static ReadRemoteFileComponentValidator validator = new ReadRemoteFileComponentValidator();
	
	@Override
	public IXaComponentBuilder<ReadRemoteFileComponent> createBuilder() {
		return ReadRemoteFileComponent.createBuilder();
	}

	@Override
	public IXaComponentValidator<ReadRemoteFileComponent> getValidator() {
		return validator ;
	}

	@Override
	public Element serialize(ReadRemoteFileComponent component) {
		// An absent id is written as the literal noid, and parse also substitutes noid for a
		// missing id, so a component without an id comes back with noid.
		Element element = new Element("ReadRemoteFile", ParserContants.DEFAULT_NAMESPACE)
			  .setAttribute("fileName", Strings.nullToEmpty(component.getFileName()))
				 .setAttribute("id", component.getId().isPresent() ? component.getId().get() : "noid" )
				 .setAttribute("label", Strings.nullToEmpty(component.getLabel()) )
			  .setAttribute("firstRecord", Integer.toString(component.getFirstRecord()))
			  .setAttribute("numberRecords","" +  component.getNumberOfRecords())
			.setAttribute("mDataDefinitionName", Strings.nullToEmpty(component.getmDataDefinitionName())); 
		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}
		
		// Records are written only when there is at least one. For each record only its data
		// children are serialized inside a Record element; the record item's own name and value
		// are not written.
		if (component.getRecords().size() > 0) {
			Element recordsEl = new Element("Records", ParserContants.DEFAULT_NAMESPACE);
			element.addContent(recordsEl);
			for (IDataItem container : component.getRecords()) {
				Element recordEl = new Element("Record", ParserContants.DEFAULT_NAMESPACE);
				recordEl.addContent(DataItemSerializer.serialize(container.getDataChildren()));
				recordsEl.addContent(recordEl);
			}
		
		}
	    
		return element;
	}

	@Override
	public ReadRemoteFileComponent parse(Element element) throws ParseException {
		if (! "ReadRemoteFile".equals(element.getName())) {
			throw new ParseException("Could not parse element as Log component. The element name must be ReadRemoteFile", element);
		}
		
		// A missing id attribute is replaced by noid, which matches what serialize writes for an
		// absent id.
		ReadRemoteFileComponent.Builder builder = ReadRemoteFileComponent.createBuilder()
				 .setFileName(element.getAttributeValue("fileName"))
				.setId(element.getAttributeValue("id") == null ? "noid" : element.getAttributeValue("id"))
				 .setLabel(element.getAttributeValue("label"))
				 .setDescription(element.getAttributeValue("description"))
				.setmDataDefinitionName(element.getAttributeValue("mDataDefinitionName"))

				;

		// firstRecord and numberRecords are parsed only when present and non-empty; otherwise the
		// builder keeps its own values. A non-numeric value throws NumberFormatException.
		if (!Strings.isNullOrEmpty(element.getAttributeValue("firstRecord"))) {
			builder.setFirstRecord(Integer.parseInt(element.getAttributeValue("firstRecord")));
		}
        
		if (!Strings.isNullOrEmpty(element.getAttributeValue("numberRecords"))) {
			builder.setNumberOfRecords(Integer.parseInt(element.getAttributeValue("numberRecords")));
		}
        
		Element recordsEl = element.getChild("Records", ParserContants.DEFAULT_NAMESPACE);
		if (recordsEl != null) {
			// Each Record element produces one container built from all of its child elements,
			// whatever their namespace. For example, three Record elements give three addRecord
			// calls in document order.
			for (Element recordEl : recordsEl.getChildren("Record", ParserContants.DEFAULT_NAMESPACE)) {
				IDataContainer container = DataContainer.create(DataItemParser.parse(recordEl.getChildren()));
				builder.addRecord(container);
			}
		}

		
		return builder.build();
	}

	@Override
	public ReadRemoteFileComponent create(MComponentData mComponentData, String label) {
		// Building this component from component metadata is not offered; callers always get
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}
	
	@Override
	public Optional<MDataContainer> getReferencableMetaData(IXaUnit xaUnit, ReadRemoteFileComponent component) {
		// When the name matches no definition, the absent Optional is returned unchanged. When it
		// matches, the definition returned is flagged with setMultiple(true).
		Optional<MDataContainer> mDataDefinition = XaUnitUtil.getMDataDefinition(component.getmDataDefinitionName(), xaUnit);
		if (mDataDefinition.isPresent()) {
			MDataContainer def = XaUnitUtil.getMDataDefinition(component.getmDataDefinitionName(), xaUnit).get().setMultiple(true);
			return Optional.of(def);
		}

		return mDataDefinition;
	}

	@Override
	public Optional<IDataContainer> getReferencableData(IXaUnit xaUnit, ReadRemoteFileComponent component) {
		// Two sample records are built from the same definition through DataFactory.createSample,
		// each named record, and wrapped in one container. With no definition, absent is returned.
		Optional<MDataContainer> mDataDefinition = getReferencableMetaData(xaUnit, component);
		if (mDataDefinition.isPresent()) {
			final IDataContainer record1 = DataContainer.create("record", DataFactory.createSample(mDataDefinition.get()).getDataChildren());
			final IDataContainer record2 = DataContainer.create("record", DataFactory.createSample(mDataDefinition.get()).getDataChildren());
			return Optional.of(DataContainer.create( Lists.<IDataItem>newArrayList(record1, record2) ));
			
		} else {
			return Optional.<IDataContainer>absent();
		}
	}

}
