/*
 * Converts remote-file write components to and from "WriteRemoteFile" XML elements, covering the
 * file's naming, record layout, allocation and disposition attributes and the records to write. A
 * component either refers to other content through a referenced id or carries its own records.
 * serialize writes only one of the two, and parse checks for the referenced id first. The factory
 * and its validator are exposed as public static instances.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.WriteRemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.validations.WriteRemoteFileComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;

import org.jdom2.Element;

public class WriteRemoteFileComponentFactory extends
        AbstractComponentFactory<WriteRemoteFileComponent> {

    /**
     * A public shared instance, so callers may use INSTANCE instead of creating their own factory.
     */
    public static WriteRemoteFileComponentFactory INSTANCE = new WriteRemoteFileComponentFactory();
    public static WriteRemoteFileComponentValidator VALIDATOR = new WriteRemoteFileComponentValidator();


    @Override
    public IXaComponentBuilder<WriteRemoteFileComponent> createBuilder() {
        return WriteRemoteFileComponent.createBuilder();
    }

    @Override
    public WriteRemoteFileComponentValidator getValidator() {
        return VALIDATOR;
    }

    @Override
    public Element serialize(WriteRemoteFileComponent component) {
        Element element = new Element("WriteRemoteFile", ParserContants.DEFAULT_NAMESPACE);

        // Null strings and an absent id are written as "", so these attributes are always present;
        // parse reads "" back for each of them except id, which it skips when empty.
        element.setAttribute("fileName", Strings.nullToEmpty(component.getFileName()))
        .setAttribute("id", component.getId().isPresent() ? component.getId().get() : "")
        .setAttribute("label", Strings.nullToEmpty(component.getLabel()))
        .setAttribute("mDataDefinitionName", Strings.nullToEmpty(component.getmDataDefinitionName()));

        if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}

        // Numeric fields are written as decimal text and enum fields by constant name, which parse
        // reads back with parseInt and valueOf.
        element.setAttribute("recordLength", Integer.toString(component.getRecordLength()))
            .setAttribute("recordFormat", Strings.nullToEmpty(component.getRecordFormat()))
            .setAttribute("blockSize", Integer.toString(component.getBlockSize()))
            .setAttribute("volumnName", Strings.nullToEmpty(component.getVolumnName()))
            .setAttribute("unitName", Strings.nullToEmpty(component.getUnitName()))
            .setAttribute("unitType", component.getUnitType().name())
            .setAttribute("primaryAllocation", Integer.toString(component.getPrimaryAllocation()))
            .setAttribute("secondaryAllocation", Integer.toString(component.getSecondaryAllocation()))
            .setAttribute("directoryBlockCount", Integer.toString(component.getDirectoryBlockCount()))
            .setAttribute("datasetType", component.getDatasetType().name())
            .setAttribute("memberName", Strings.nullToEmpty(component.getMemberName()))
            .setAttribute("disposition", component.getDisposition().name());

        // A referenced id replaces the records: when it is present, no Records element is written,
        // even if the component has records.
        if (component.getReferencedId().isPresent()) {
        	element.setAttribute("referencedId", component.getReferencedId().get());
        } else {
	        // Records is written only when there is at least one record, and each record becomes
	        // one Record element holding its data children.
	        if (component.getRecords().size() > 0) {
	        	Element recordsEl = new Element("Records", ParserContants.DEFAULT_NAMESPACE);
	        	element.addContent(recordsEl);
	        	for (IDataItem container : component.getRecords()) {
	        		Element recordEl = new Element("Record", ParserContants.DEFAULT_NAMESPACE);
	        		recordEl.addContent(DataItemSerializer.serialize(container.getDataChildren()));
	        		recordsEl.addContent(recordEl);
	        	}
			}
        }
        return element;
    }

    @Override
    public WriteRemoteFileComponent parse(
            Element element) throws ParseException {

    	if (!"WriteRemoteFile".equals(element.getName())) {
			throw new ParseException(
					"Could not parse element as Log component. The element name must be WriteRemoteFile", element);
		}
        WriteRemoteFileComponent.Builder builder = WriteRemoteFileComponent.createBuilder()
        		.setFileName(element.getAttributeValue("fileName"))
        		.setLabel(element.getAttributeValue("label"))
        		.setDescription(element.getAttributeValue("description"))
        		.setmDataDefinitionName(element.getAttributeValue("mDataDefinitionName"));

        // These attributes are required: a missing numeric value makes parseInt throw
        // NumberFormatException, and a missing or unknown enum name makes valueOf throw; neither
        // is wrapped in ParseException.
        builder.setRecordLength(Integer.parseInt(element.getAttributeValue("recordLength")))
        		.setRecordFormat(element.getAttributeValue("recordFormat"))
        		.setBlockSize(Integer.parseInt(element.getAttributeValue("blockSize")))
        		.setVolumnName(element.getAttributeValue("volumnName"))
        		.setUnitName(element.getAttributeValue("unitName"))
        		.setUnitType(WriteRemoteFileComponent.UnitType.valueOf(element.getAttributeValue("unitType")))
        		.setPrimaryAllocation(Integer.parseInt(element.getAttributeValue("primaryAllocation")))
        		.setSecondaryAllocation(Integer.parseInt(element.getAttributeValue("secondaryAllocation")))
        		.setDirectoryBlockCount(Integer.parseInt(element.getAttributeValue("directoryBlockCount")))
        		.setDatasetType(WriteRemoteFileComponent.DatasetType.valueOf(element.getAttributeValue("datasetType")))
        		.setMemberName(element.getAttributeValue("memberName"))
        		.setDisposition(WriteRemoteFileComponent.DispositionType.valueOf(element.getAttributeValue("disposition")));

        // An empty id is treated as none, so the "" written for an absent id reads back as absent.
        if (!Strings.isNullOrEmpty(element.getAttributeValue("id"))) {
        	builder.setId(element.getAttributeValue("id"));
        }
        // Any referencedId attribute, even an empty one, makes parse skip the Records element.
        if (element.getAttributeValue("referencedId") != null) {
        	builder.setReferencedId(element.getAttributeValue("referencedId"));
        } else {
        	Element recordsEl = element.getChild("Records", ParserContants.DEFAULT_NAMESPACE);
        	if (recordsEl != null) {
        		// Each Record element is parsed from its child elements into one record, in
        		// document order.
        		for (Element recordEl : recordsEl.getChildren("Record", ParserContants.DEFAULT_NAMESPACE)) {
        			builder.addRecord(DataItemParser.parse(recordEl
        					.getChildren()));
        		}
        	}
        }
        return builder.build();
    }

    @Override
    public WriteRemoteFileComponent create(MComponentData mComponentData, String label) {
        // Components of this type come only from the builder or parse; this route always throws.
        throw new UnsupportedOperationException(
                "This operation is not supported for this component type");
    }

}
