/*
 * Converts MQ receive test components to and from a JDOM MQReceive element in the parser's default
 * namespace, and describes the data a receive step offers for reference. serialize and parse
 * mirror each other: the endpoint settings, timeout, mDataDefinition, id, label and description
 * are attributes, while the selector, the message and correlation ids, the content and the result
 * properties are child elements. getReferencableData hands off to the base factory when the
 * component already carries referencable data with children; otherwise it builds a template from
 * the named metadata definition. isDynamicContent accepts paths exactly one level below
 * Properties, and create is not supported.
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
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.MQReceiveComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.MQReceiveComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Map;

import org.jdom2.CDATA;
import org.jdom2.Element;

public class MQReceiveComponentFactory extends AbstractComponentFactory<MQReceiveComponent> {

	/**
	 * One validator instance is held statically, so getValidator returns the same object from
	 * every factory instance.
	 */
	private static MQReceiveComponentValidator validator = new MQReceiveComponentValidator();
	

	@Override
	public IXaComponentBuilder<MQReceiveComponent> createBuilder() {
		return MQReceiveComponent.createBuilder();
	}

	@Override
	public IXaComponentValidator<MQReceiveComponent> getValidator() {
		return validator;
	}

	@Override
	public Element serialize(MQReceiveComponent component) {
		// The timeout is always written, even when zero. Every other attribute or child below is
		// added only when it is set, so parse receives null for each one that was left out.
		Element element = new Element("MQReceive",ParserContants.DEFAULT_NAMESPACE)
				.setAttribute("timeout", Long.toString(component.getTimeout()))
			  ; 

		if (!Strings.isNullOrEmpty(component.getChannel())) {
			element.setAttribute("channel", component.getChannel());
		}
		if (!Strings.isNullOrEmpty(component.getQueueManager())) {
			element.setAttribute("queueManager", component.getQueueManager());
		}

		if (!Strings.isNullOrEmpty(component.getQueue())) {
			element.setAttribute("queue", component.getQueue());
		}

		if (!Strings.isNullOrEmpty(component.getMessageSelector())) {
			element.addContent(new Element("MessageSelector", ParserContants.DEFAULT_NAMESPACE)
					.setContent(new CDATA(component.getMessageSelector())));
		}

		if (!Strings.isNullOrEmpty(component.getResultMessageId())) {
			element.addContent(new Element("MessageId", ParserContants.DEFAULT_NAMESPACE)
					.setText(component.getResultMessageId()));
		}
		if (!Strings.isNullOrEmpty(component.getResultCorrelationId())) {
			element.addContent(new Element("CorrelationId", ParserContants.DEFAULT_NAMESPACE)
					.setText(component.getResultCorrelationId()));
		}

		if (component.getMessageDataItems().size() > 0) {
			Element msgEl = new Element("Content", ParserContants.DEFAULT_NAMESPACE);
			// A single item that carries a value is written as bare CDATA text. Any other shape,
			// for example two items or one item that holds only children, goes through
			// DataItemSerializer as nested elements.
			if (component.getMessageDataItems().size() == 1 && component.getMessageDataItems().get(0).getValue().isPresent()) {
				msgEl.addContent(new CDATA(
						component.getMessageDataItems().get(0).getValue().get()));
			} else {
				msgEl.addContent(DataItemSerializer.serialize(component.getMessageDataItems()));
			}
			element.addContent(msgEl);
		}
		
		// An empty or null definition name is left out rather than written as an empty attribute.
		if (!Strings.isNullOrEmpty(component.getmDataDefinitionName())) {
			element.setAttribute("mDataDefinition", component.getmDataDefinitionName());
		}
		
		if (component.getId().isPresent()) {
			element.setAttribute("id", component.getId().get());
		}
		if (!Strings.isNullOrEmpty(component.getLabel())) {
			element.setAttribute("label", component.getLabel());
		}
		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}
		
		// Each result property becomes its own Property child with key and value attributes, in
		// the map's iteration order.
		for (Map.Entry<String, String> entry : component.getResultMessageProperties().entrySet()){
			element.addContent(new Element("Property", ParserContants.DEFAULT_NAMESPACE) 
					  .setAttribute("key", entry.getKey())
					  .setAttribute("value", entry.getValue())
					  );
		}
	    
		return element;
	}

	@Override
	public MQReceiveComponent parse(Element element) throws ParseException {
		// Only the local name is compared, so this check accepts an MQReceive element in any
		// namespace; the children below, however, are looked up in the default namespace.
		if (!"MQReceive".equals(element.getName())) {
			throw new ParseException(
					"Could not parse element as MQReceiveComponent component. The element name must be MQReceive",
					element);
		}
		
		// Absent attributes reach the setters as null. The id is wrapped with
		// Optional.fromNullable, so a missing attribute gives an absent id, which serialize then
		// omits.
		MQReceiveComponent.Builder builder = MQReceiveComponent.createBuilder()
				 .setChannel(element.getAttributeValue("channel"))
				 .setQueueManager(element.getAttributeValue("queueManager"))
				 .setQueue(element.getAttributeValue("queue"))
				 .setLabel(element.getAttributeValue("label"))
				 .setDescription(element.getAttributeValue("description"))
				.setId(Optional.fromNullable(element.getAttributeValue("id")))
				 .setMessageSelector(element.getChildText("MessageSelector", ParserContants.DEFAULT_NAMESPACE))
				 .setMDataDefinitionName(element.getAttributeValue("mDataDefinition"))
				;
		
		// Without a timeout attribute the builder keeps its own value. A non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		if (!Strings.isNullOrEmpty(element.getAttributeValue("timeout"))) {
			builder.setTimeout(Long.parseLong(element.getAttributeValue("timeout")));
		}
	      
		// Empty id elements are skipped here, in the same way that serialize never writes an empty
		// MessageId or CorrelationId.
		if (!Strings.isNullOrEmpty(element.getChildText("CorrelationId", ParserContants.DEFAULT_NAMESPACE))) {
			builder.setResultCorrelationId(element.getChildText("CorrelationId", ParserContants.DEFAULT_NAMESPACE));
		}
		
		if (!Strings.isNullOrEmpty(element.getChildText("MessageId", ParserContants.DEFAULT_NAMESPACE))) {
			builder.setResultMessageId(element.getChildText("MessageId", ParserContants.DEFAULT_NAMESPACE));
		}

		// Child elements of Content are parsed as data items; without any, its text (the CDATA form
		// that serialize writes for a single valued item) is taken as one data item.
		Element contentEl = element.getChild("Content", ParserContants.DEFAULT_NAMESPACE);
		if (contentEl != null) {
			builder.addMessageContent(DataItemParser.parseChildren(contentEl));
		}

        // Each Property child adds one key/value pair, and the values stay plain strings.
        for (Element child : element.getChildren("Property", ParserContants.DEFAULT_NAMESPACE)){
        	builder.addResultProperty(child.getAttributeValue("key"), child.getAttributeValue("value"));
        }
		
	    return builder.build(); 
	}



	@Override
	public Optional<IDataContainer> getReferencableData(IXaUnit xaUnit, MQReceiveComponent component) {
		// Referencable data that exists but has no children is handled like missing data, so the
		// template below is built instead.
		if (component.getReferencableData().isPresent() && component.getReferencableData().get().getDataChildren().size() != 0) {
			return super.getReferencableData(xaUnit, component);
		} else{
			// The name may resolve to no definition. In that case the content entry holds a single
			// DataFactory.create("") item instead of sample children generated from the
			// definition.
			final Optional<MDataContainer> mDataDefinition = XaUnitUtil.getMDataDefinition(component.getmDataDefinitionName(), xaUnit);
			// The template holds four entries: content, messageId, correlationId and properties.
			// The last three carry OUTPUT metadata; the two ids are typed through
			// createTypeCharacter(50, 0), and properties is typed as a structure whose direct
			// children are the paths isDynamicContent accepts.
			return Optional.of(DataContainer.create(Lists.<IDataItem>newArrayList(
					DataFactory.createBuilder("content").addDataItems(mDataDefinition.isPresent() ? DataFactory.createSample(mDataDefinition.get()).getDataChildren() : Lists.<IDataItem>newArrayList(DataFactory.create("") )).build(),
					DataFactory.create("messageId", "").setMData(MDataFactory.createBuilder("messageId").setType(MDataFactory.createTypeCharacter(50, 0)).setInOutType(MData.InOutType.OUTPUT).build()),
					DataFactory.create("correlationId", "").setMData(MDataFactory.createBuilder("correlationId").setType(MDataFactory.createTypeCharacter(50, 0)).setInOutType(MData.InOutType.OUTPUT).build()),
					DataFactory.create("properties", "").setMData(MDataFactory.createBuilder("properties").setType(MDataFactory.createTypeStructure()).setInOutType(MData.InOutType.OUTPUT).build())
					), component));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.elnetec.xatester.xaunit.extensions.factories.AbstractComponentFactory#isDynamicContent(com.elnetec.xatester.xaunit.data.DataPath)
	 */
	@Override
	public boolean isDynamicContent(DataPath dataPath) {
		if (dataPath.isEmpty()) {
			return false;
		}
		// The match ignores case and needs exactly two segments: properties.myKey returns true,
		// while properties alone or properties.a.b returns false.
		if ("Properties".equalsIgnoreCase(dataPath.getFirstSegment()) && dataPath.getSegments().length == 2 ) {
			return true;
		}
		return false;
	}

	@Override
	public MQReceiveComponent create(MComponentData mComponentData, String label) {
		// Building a receive component from component metadata is not offered; callers always get
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}

}
