/*
 * Converts MQ send test components to and from a JDOM MQSend element in the parser's default
 * namespace. serialize always writes priority and expiration and writes every other attribute only
 * when it is set; parse reads them back through the component builder. Each message property
 * carries a type attribute so that parse can rebuild a typed value. The message body is written
 * either as CDATA text or as serialized data items. create is not supported.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.MQSendComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.MQSendComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Map;

import org.jdom2.CDATA;
import org.jdom2.Element;

public class MQSendComponentFactory extends AbstractComponentFactory<MQSendComponent> {

	/**
	 * One validator instance is held statically and shared by all factory instances through
	 * getValidator.
	 */
	private static MQSendComponentValidator validator = new MQSendComponentValidator();
	

	@Override
	public IXaComponentBuilder<MQSendComponent> createBuilder() {
		return MQSendComponent.createBuilder();
	}

	@Override
	public IXaComponentValidator<MQSendComponent> getValidator() {
		return validator;
	}

	@Override
	public Element serialize(MQSendComponent component) {
		// Priority and expiration are always written. parse relies on this, because it parses both
		// attributes without checking them first.
		Element element = new Element("MQSend",ParserContants.DEFAULT_NAMESPACE)
				.setAttribute("priority", Integer.toString(component.getPriority()))
				.setAttribute("expiration", Long.toString(component.getExpiration()))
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

		if (!Strings.isNullOrEmpty(component.getReplyToQueue())) {
			element.setAttribute("replyToQueue", component.getReplyToQueue());
		}
		
		if (!Strings.isNullOrEmpty(component.getCorrelationId())) {
			element.setAttribute("correlationId", component.getCorrelationId());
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

		if (!Strings.isNullOrEmpty(component.getmDataDefinitionName())) {
			element.setAttribute("mDataDefinition", component.getmDataDefinitionName());
		}

		
	    
		// the value's simple class name is stored as type so that parse can restore it
		for (Map.Entry<String, Object> entry : component.getMessageProperties().entrySet()) {
			// The value's toString and getClass are both called, so each entry must hold a
			// non-null value.
			element.addContent(new Element("Property", ParserContants.DEFAULT_NAMESPACE) 
					  .setAttribute("key", entry.getKey())
					  .setAttribute("value", entry.getValue().toString())
					  .setAttribute("type", entry.getValue().getClass().getSimpleName()));
		}
	    
		// A Message element is written only when the input container has children. If the
		// container itself carries a value, only that value is written, as CDATA, and the children
		// are not serialized.
		if (component.getInputContainer().getDataChildren().size() > 0) {
			Element msgEl = new Element("Message", ParserContants.DEFAULT_NAMESPACE);
			if (component.getInputContainer().getValue().isPresent()) {
				msgEl.addContent(new CDATA(
						component.getInputContainer().getValue().get()));
			} else {
				msgEl.addContent(DataItemSerializer.serialize(component.getInputContainer().getDataChildren()));
			}
			element.addContent(msgEl);
		}
		
		// The result message id goes into a MessageId child, whose text parse passes to
		// setMessageId.
		if (!Strings.isNullOrEmpty(component.getResultMessageId())) {
			element.addContent(new Element("MessageId", ParserContants.DEFAULT_NAMESPACE)
					.setText(component.getResultMessageId()));
		}
		
		return element;
	}

	@Override
	public MQSendComponent parse(Element element) throws ParseException {
		// Only the local element name is compared, so the namespace of the MQSend element itself
		// is not checked.
		if (!"MQSend".equals(element.getName())) {
			throw new ParseException(
					"Could not parse element as MQSendComponent component. The element name must be MQSend",
					element);
		}
		
		// Missing optional attributes reach the builder as null. priority and expiration must hold
		// numbers, otherwise Integer.parseInt or Long.parseLong throws NumberFormatException and
		// parsing stops.
		MQSendComponent.Builder builder = MQSendComponent.createBuilder()
				 .setChannel(element.getAttributeValue("channel"))
				 .setQueueManager(element.getAttributeValue("queueManager"))
				 .setQueue(element.getAttributeValue("queue"))
				 .setReplyToQueue(element.getAttributeValue("replyToQueue"))
				 .setCorrelationId(element.getAttributeValue("correlationId"))
				 .setPriority(Integer.parseInt(element.getAttributeValue("priority")))
				.setExpiration(Long.parseLong(element.getAttributeValue("expiration")))
				 .setMessageId(element.getChildText("MessageId", ParserContants.DEFAULT_NAMESPACE))
				 .setLabel(element.getAttributeValue("label"))
				 .setDescription(element.getAttributeValue("description"))
				 .setId(Optional.fromNullable(element.getAttributeValue("id")))
				 .setMDataDefinitionName(element.getAttributeValue("mDataDefinition"))
				;
		
		// The Message children go through the same DataItemParser.parseChildren call that the
		// receive factory uses for Content.
		Element msgEl = element.getChild("Message", ParserContants.DEFAULT_NAMESPACE);
		if (msgEl != null) {
			builder.addMessageDataItems(DataItemParser.parseChildren(msgEl));
		}

		for (Element child : element.getChildren("Property", ParserContants.DEFAULT_NAMESPACE)){
			// The type attribute, compared without regard to case, chooses the parser. Any other
			// type, or no type at all, keeps the raw string: a Long 5 written with type Long comes
			// back as the String "5".
			String type = child.getAttributeValue("type");
			if ("String".equalsIgnoreCase(type)) {
				builder.addProperty(child.getAttributeValue("key"), child.getAttributeValue("value"));
			} else if ("Integer".equalsIgnoreCase(type)) {
				builder.addProperty(child.getAttributeValue("key"), Integer.parseInt(child.getAttributeValue("value")));
			} else if ("Boolean".equalsIgnoreCase(type)) {	
				builder.addProperty(child.getAttributeValue("key"), Boolean.parseBoolean(child.getAttributeValue("value")));
			} else if ("Double".equalsIgnoreCase(type)) {
				builder.addProperty(child.getAttributeValue("key"), Double.parseDouble(child.getAttributeValue("value")));
			} else if ("Float".equalsIgnoreCase(type)) {
				builder.addProperty(child.getAttributeValue("key"), Float.parseFloat(child.getAttributeValue("value")));
			} else if ("Short".equalsIgnoreCase(type)) {
				builder.addProperty(child.getAttributeValue("key"), Short.parseShort(child.getAttributeValue("value")));
 			} else {
				builder.addProperty(child.getAttributeValue("key"), child.getAttributeValue("value"));
			}
        }
		
	    return builder.build(); 
	}


	@Override
	public MQSendComponent create(MComponentData mComponentData, String label) {
		// Building a send component from component metadata is not offered; callers always get
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}

}
