/*
 * Builds and sends one message to an MQ queue over JMS as an executable test element, and exposes
 * the id of the sent message as referencable output data. Settings are gathered in the nested
 * Builder and copied into final fields. interprete copies them back into a fresh Builder,
 * substitutes context variables in the connection names and correlation id, and resolves the input
 * data items. When a definition is named, it checks and maps the items against it. It then
 * connects, builds a text or bytes message from the data shape and target OS, applies headers and
 * properties, sends the message and returns a new component carrying the message id.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MData.InOutType;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.data.MDataVerifier.Problem;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.platforms.MQUtils;
import com.elnetec.xatester.xaunit.platforms.iseries.AS400DatatypeConverter;
import com.elnetec.xatester.xaunit.platforms.iseries.InputCreator;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.mq.headers.Charsets;
import com.ibm.mq.jms.MQQueue;

import java.beans.PropertyVetoException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An executable element that sends a message to an MQ queue.
 *
 */
public class MQSendComponent extends AbstractXaExecutable {
	/*
	 * Static fields
	 */
	public static final String COMPONENT_ID = "MQSend";

	/*
	 * Instance fields
	 */
	private final String queueManager;

	private final String queue;

	private final String channel;

	private final String label;

	/**
	 * Name of the MDataDefinition to check the message items against; when null or empty the check
	 * is skipped, and structured data for ISERIES or ZOS targets is then refused.
	 */
	private final String mDataDefinitionName;

	/**
	 * Property values are boxed String, Integer, Short, Boolean, Double or Float as stored by the
	 * Builder overloads; interprete chooses the JMS setter from the runtime type.
	 */
	private final Map<String, Object> propertiesMap = new HashMap<>();
	private final String correlationId;
	private final String replyToQueue;
	/**
	 * -1 means the producer keeps its own default priority; only values above -1 are applied.
	 */
	private final int priority;
	/**
	 * Time to live in milliseconds, with -1 meaning none is set; 0 passes the check and reaches
	 * setTimeToLive, which JMS reads as no expiry.
	 */
	private final long expiration;

	/**
	 * Id of the message sent by the run that produced this component; it is empty for a component
	 * that has not sent anything yet.
	 */
	private final String resultMessageId;
	/**
	 * Holds a single item named messageId, which is what other elements reference after a send.
	 */
	private final IDataContainer outputContainer;
	/**
	 * Message data as configured, possibly still holding unresolved variables; interprete resolves
	 * a copy and never changes this container.
	 */
	private final IDataContainer inputContainer;

	/**
	 * Creates a builder for a {@code MQSendComponent}.
	 *
	 * @return the builder
	 */
	public static Builder createBuilder() {
		return new Builder();
	}

	/**
	 * The properties are copied with putAll, so later changes to the Builder's map do not reach
	 * this component.
	 */
	private MQSendComponent(Builder builder) {
		super(builder.getId());

		this.queueManager = builder.queueManager;
		this.queue = builder.queue;
		this.channel = builder.channel;
		this.label = builder.label;
		description = builder.getDescription();
		mDataDefinitionName = builder.mDataDefinitionName;
		correlationId = builder.correlationId;
		priority = builder.priority;
		replyToQueue = builder.replyToQueue;
		propertiesMap.putAll(builder.propertiesMap);
		expiration = builder.expiration;

		this.inputContainer = DataContainer.create(builder.messageItems);

		this.resultMessageId = builder.messageId;

		// Describes messageId as an OUTPUT character field, created with the arguments 50 and 0,
		// so referencing elements know its shape.
		MData messageIdMData = MDataFactory.createBuilder("messageId").setInOutType(InOutType.OUTPUT)
				.setType(MDataFactory.createTypeCharacter(50, 0)).build();

		// A null resultMessageId becomes "", so the output item always has a non-null value.
		outputContainer = DataContainer.create(
				(Lists.newArrayList(DataFactory.create("messageId", Strings.nullToEmpty(resultMessageId))
						.setMData(messageIdMData))),
				this);
	}

	/**
	 * This component is not changed; every resolved value ends up in a new component returned from
	 * the Builder, and any failure is reported as ExecutionStoppedException.
	 */
	@Override
	public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor)
			throws ExecutionStoppedException {

		ILogger logger = context.getLogger();
		logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Interpreting MQSend: ", label, " Queue: ", queue,
				" QueueManager: ", queueManager, " Channel:", channel);
		// The Builder starts as a full copy of this component, so a setting without variables is
		// carried over unchanged and only substituted ones are overwritten.
		Builder builder = new Builder().fromExisting(this);
		try {
			// Resolve variabes in queue, queue manager and channel
			logger.log(COMPONENT_ID, Severity.VERBOSE, "Checking if any variable substitutions");
			// Each name is rewritten only when it contains a variable. The returned component
			// holds the substituted text, so re-running it no longer sees the variables.
			if (VariableSubstitution.containsVariable(queue)) {
				builder.setQueue(VariableSubstitution.substituteVariables(queue, context));
				logger.log(COMPONENT_ID, Severity.INFO,
						"  Variable subsitution found in queue name, now substituted to: ", builder.queue);
			}
			if (VariableSubstitution.containsVariable(queueManager)) {
				builder.setQueueManager(VariableSubstitution.substituteVariables(queueManager, context));
				logger.log(COMPONENT_ID, Severity.INFO,
						"  Variable subsitution found in queueManager name, now substituted to: ",
						builder.queueManager);
			}
			if (VariableSubstitution.containsVariable(channel)) {
				builder.setChannel(VariableSubstitution.substituteVariables(channel, context));
				logger.log(COMPONENT_ID, Severity.INFO,
						"  Variable subsitution found in channel name, now substituted to: ", builder.channel);
			}
			if (VariableSubstitution.containsVariable(correlationId)) {
				builder.setCorrelationId(VariableSubstitution.substituteVariables(correlationId, context));
				logger.log(COMPONENT_ID, Severity.INFO,
						"  Variable subsitution found in correlationId name, now substituted to: ",
						builder.correlationId);
			}
			// fromExisting already copied the unresolved items into the Builder, so the list is
			// cleared first; otherwise the resolved items would be appended after the raw ones and
			// the message would hold both.
			IDataContainer resolved = DataItemResolver.resolveReplaceable(inputContainer, context);
			builder.messageItems.clear();
			builder.addMessageDataItems(resolved.getChildren());

		} catch (InvalidContextDataException | InvalidDataPathException ex) {
			throw new ExecutionStoppedException("Unable to substitute variable in MQReceive", ex);
		}

		// Reached only after variable resolution, so the check sees the resolved item values.
		if (!Strings.isNullOrEmpty(mDataDefinitionName)) {
			// Check that the message items conform to the selected MDataDefinition
			logger.log(COMPONENT_ID, Severity.LOG,
					"MDataDefinition has been selected for sending message, now writing message based on data items");
			Optional<MDataContainer> mContainer = XaUnitUtil.getMDataDefinition(mDataDefinitionName,
					context.getXaUnit());
			// A missing definition stops the run before any connection is opened.
			if (!mContainer.isPresent()) {
				throw new ExecutionStoppedException(
						"MQSend element refers to an MDataDefinition that is not present in the XaUnit. Name:"
								+ mDataDefinitionName);
			}
			// Only the first problem found is reported, and it ends the run before anything is
			// sent.
			Optional<Problem> problem = MDataVerifier.checkConform(mContainer.get(),
					DataContainer.create(builder.messageItems));
			if (problem.isPresent()) {
				throw new ExecutionStoppedException(
						"Input data to be sent does not conform the the MDataDefinition. " + problem.get().getMessage());
			}
			// Map the MDataDefinition onto the message items
			MDataVerifier.mapMData(mContainer.get(), DataContainer.create(builder.messageItems));
		}

		// Uses the Builder's values, so substituted names rather than the raw fields pick the
		// target.
		QueueConnectionFactory queueConnectionFactory = MQUtils.createFactory(context, builder.queueManager,
				builder.queue, builder.channel);
		// Kept null until created, so the finally block only closes what was actually opened.
		QueueConnection connection = null;
		Session session = null;
		MessageProducer producer = null;
		try {
			logger.log(COMPONENT_ID, Severity.VERBOSE, "Creating queue connection");
			// Credentials come from the execution context, not from this element.
			connection = queueConnectionFactory.createQueueConnection(context.getUserId(), context.getPassword());
			logger.log(COMPONENT_ID, Severity.VERBOSE, "Queue connection created, now starting it");
			connection.start();

			logger.log(COMPONENT_ID, Severity.VERBOSE, "Queue connection started, now creating a session");
			// Non-transacted with auto-acknowledge, so the send takes effect without a commit.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			logger.log(COMPONENT_ID, Severity.VERBOSE, "Setting up destination queue: ", builder.queue,
					" for session");
			Destination destination = session.createQueue(builder.queue);

			logger.log(COMPONENT_ID, Severity.VERBOSE, "Creating Message producer for destination queue");
			producer = session.createProducer(destination);
			// Non-persistent delivery: the message is not written to disk by the queue manager.
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			// The test reads the field but sets the Builder value; both are equal because
			// interprete never changes priority.
			if (priority > -1) {
				logger.log(COMPONENT_ID, Severity.VERBOSE, "Setting priority to : " + priority);
				producer.setPriority(builder.priority);
			}
			if (expiration > -1) {
				logger.log(COMPONENT_ID, Severity.VERBOSE,
						"Setting message to expire after milliseconds: " + builder.expiration);
				producer.setTimeToLive(builder.expiration);
			}
			logger.log(COMPONENT_ID, Severity.VERBOSE, "Creating message to be sent");
			Message outgoingMessage = null;

			IDataContainer container = DataContainer.create(builder.messageItems);
			// Data that reduces to a single plain value is sent as a text message with that value
			// as body, whatever the target OS.
			if (container.getValue().isPresent()) {
				logger.log(COMPONENT_ID, Severity.LOG,
						"Message data is a simple value, sending as text message with content: ",
						container.getValue().get());
				outgoingMessage = session.createTextMessage(container.getValue().get());
			} else {
				// Structured data is encoded according to the target OS reported by the
				// environment.
				switch (context.getEnvironment().getOSType()) {
				case UNIX:
				case UNKNOWN:
					logger.log(COMPONENT_ID, Severity.LOG, "Message data is a data structure, sending as byte message");
					// On UNIX or an unknown OS, MQUtils writes the items into a bytes message.
					BytesMessage byteMessage = session.createBytesMessage();
					MQUtils.setMessage(byteMessage, builder.messageItems);
					outgoingMessage = byteMessage;
					break;
				case ISERIES:
				case ZOS:
					logger.log(COMPONENT_ID, Severity.LOG, "Message data is a data structure, sending as text message");
					TextMessage message = session.createTextMessage();
					logger.log(COMPONENT_ID, Severity.VERBOSE,
							"Target platform is IBM-i or Z, we first encode as EBCDIC bytes and then send as text message");
					Map<MData, AS400DataType> typeMap = new HashMap<>();
					try {
						// The cast relies on the IBM MQ JMS session returning an MQQueue from
						// createQueue.
						MQQueue queue = (MQQueue) destination;
						// Send as a plain MQ message without JMS headers
						queue.setTargetClient(1);
						StringBuilder content = new StringBuilder();
						// Thrown inside the try, but it is not one of the two caught types, so it
						// passes straight out of interprete.
						if (Strings.isNullOrEmpty(mDataDefinitionName)) {
							throw new ExecutionStoppedException(
									"Structured message data for IBM-i or z/OS requires an MDataDefinition to be selected");
						}
						// get() finds a value here because, with a non-empty name, the earlier
						// check already stopped the run when the definition was missing.
						for (MData mData : XaUnitUtil.getMDataDefinition(mDataDefinitionName, context.getXaUnit()).get()
								.getChildren()) {
							// For each top-level MData, in definition order, the matching data
							// items become an AS400 ProgramParameter whose input bytes are
							// converted to a string through the environment's CCSID. The strings
							// are appended to form the body, and typeMap is shared by every
							// iteration.
							ProgramParameter param = InputCreator.createInputParameter(mData,
									AS400DatatypeConverter.findRelevantChildren(mData, container.getChildren()),
									typeMap, context.getEnvironment().getCodepage(), logger);
							byte[] bytes = param.getInputData();
							int ccsid = MQUtils.getCCSID(context.getEnvironment());
							String encoded = Charsets.convert(bytes, ccsid);
							logger.log(COMPONENT_ID, Severity.VERBOSE, "Writing input data as EBCDIC with ccsid: ",
									ccsid, " for top level element: " + mData.getName(), " value: ", encoded);
							content.append(encoded);
						}
						logger.log(COMPONENT_ID, Severity.INFO, "Message content to be sent: " + content.toString());
						message.setText(content.toString());
						outgoingMessage = message;
					} catch (PropertyVetoException e) {
						throw new ExecutionStoppedException("Unable to translate to EBCDIC", e);
					} catch (UnsupportedEncodingException e) {
						throw new ExecutionStoppedException("Unable to encode to EBCDIC", e);
					}
					break;
				default:
					break;
				}
			}

			// Checked on the Builder, so the substituted correlation id is used and an empty
			// result sets nothing.
			if (!Strings.isNullOrEmpty(builder.correlationId)) {
				logger.log(COMPONENT_ID, Severity.VERBOSE, "Setting correlationID to : " + builder.correlationId);
				outgoingMessage.setJMSCorrelationID(builder.correlationId);
			}

			if (!Strings.isNullOrEmpty(builder.replyToQueue)) {
				logger.log(COMPONENT_ID, Severity.VERBOSE, "Setting reply queue to : ",
						builder.replyToQueue);
				// The reply-to destination is created on the same session as the target queue.
				Destination reply = session.createQueue(builder.replyToQueue);
				outgoingMessage.setJMSReplyTo(reply);
			}

			// Apply properties
			for (Entry<String, Object> entry : builder.propertiesMap.entrySet()) {
				String name = entry.getKey();
				Object value = entry.getValue();
				logger.log(COMPONENT_ID, Severity.VERBOSE, "Setting message property name: ", name,
						" value: ", value);
				// A value of any other type sets no property and raises no error.
				if (value instanceof String)
					outgoingMessage.setStringProperty(name, (String) value);
				else if (value instanceof Integer)
					outgoingMessage.setIntProperty(name, (Integer) value);
				else if (value instanceof Short)
					outgoingMessage.setShortProperty(name, (Short) value);
				else if (value instanceof Boolean)
					outgoingMessage.setBooleanProperty(name, (Boolean) value);
				else if (value instanceof Double)
					outgoingMessage.setDoubleProperty(name, (Double) value);
				else if (value instanceof Float)
					outgoingMessage.setFloatProperty(name, (Float) value);
			}
			logger.log(COMPONENT_ID, Severity.VERBOSE, "Sending message...");
			// JMS assigns JMSMessageID during send, so it can only be read after this call.
			producer.send(outgoingMessage);
			logger.log(COMPONENT_ID, Severity.INFO, "Message was successfully sent and got id:",
					outgoingMessage.getJMSMessageID());
			// Storing the id in the Builder puts it into the returned component's messageId output
			// item.
			builder.setMessageId(outgoingMessage.getJMSMessageID());
			// Only an element with an id publishes the message id to the execution cache, under
			// that id, for later elements to look up.
			if (getId().isPresent()) {
				logger.log(COMPONENT_ID, Severity.INFO, "This messageid is stored in the variable with id:",
						getId().get(), " as 'messageId' property. ");
				context.getExecutionCache().putDataItem(getId().get(), DataContainer
						.create(DataFactory.create("messageId", outgoingMessage.getJMSMessageID())));
			}

			// The returned component carries the substituted names, the resolved items and the new
			// message id.
			return builder.build();
		} catch (JMSException e) {
			// The JMS error text is appended so the cause shows in the stop message.
			throw new ExecutionStoppedException("Unable to send MQ message. " +
					e.getMessage(), e);
		} finally {
			// The session is closed before its connection. Close failures are only printed, so
			// they cannot hide the result or an earlier exception.
			logger.log(COMPONENT_ID, Severity.VERBOSE_E, "Closing MQ session");
			try {
				if (session != null)
					session.close();
				logger.log(COMPONENT_ID, Severity.VERBOSE_E, "Closing MQ connection");
				if (connection != null)
					connection.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The referencable data is the messageId container, filled only in components returned by
	 * interprete.
	 */
	@Override
	public Optional<IDataContainer> getReferencableData() {
		return Optional.of(outputContainer);
	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

	/**
	 * The children are the output items, that is the messageId item, not the input message items.
	 */
	@Override
	public List<? extends IASTNode> getChildren() {
		return outputContainer.getDataChildren();
	}

	/**
	 * @return the queueManager
	 */
	public String getQueueManager() {
		return queueManager;
	}

	/**
	 * @return the queue
	 */
	public String getQueue() {
		return queue;
	}

	/**
	 * @return the channel
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the inputContainer
	 */
	public IDataContainer getInputContainer() {
		return inputContainer;
	}

	/**
	 * @return the propertiesMap
	 */
	public Map<String, Object> getMessageProperties() {
		// Returns the internal map itself, so changes made through it alter this component's
		// properties.
		return propertiesMap;
	}

	/**
	 * @return the messageId
	 */
	public String getResultMessageId() {
		return resultMessageId;
	}

	/**
	 * @return the correlationId
	 */
	public String getCorrelationId() {
		return correlationId;
	}

	/**
	 * @return the replyToQueue
	 */
	public String getReplyToQueue() {
		return replyToQueue;
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @return the expiration
	 */
	public long getExpiration() {
		return expiration;
	}

	/**
	 * @return the mDataDefinitionName
	 */
	public String getmDataDefinitionName() {
		return mDataDefinitionName;
	}

	/**
	 * A builder for a {@code MQSendComponent}.
	 *
	 */
	public static class Builder extends AbstractXaExecutableBuilder<MQSendComponent, Builder> {
		private String queueManager;
		private String queue;
		/**
		 * Used whenever no channel is set or copied in.
		 */
		private String channel = "SYSTEM.DEF.SVRCONN";
		private String label = "Send message";
		private final List<IDataItem> messageItems = new ArrayList<>();
		private String mDataDefinitionName;
		private final Map<String, Object> propertiesMap = new HashMap<>();
		private String messageId;
		private String correlationId;
		private String replyToQueue;
		/**
		 * -1 for priority and expiration means the producer defaults are kept.
		 */
		private int priority = -1;
		private long expiration = -1;

		/**
		 * Values are added to the existing collections rather than replacing them, so a Builder
		 * that already holds items or properties ends up with both sets.
		 */
		@Override
		public Builder fromExisting(MQSendComponent component) {
			id = component.getId();
			queueManager = component.queueManager;
			queue = component.queue;
			channel = component.channel;
			label = component.label;
			description = component.description;
			propertiesMap.putAll(component.propertiesMap);
			messageId = component.resultMessageId;
			correlationId = component.correlationId;
			replyToQueue = component.replyToQueue;
			priority = component.priority;
			expiration = component.expiration;
			mDataDefinitionName = component.mDataDefinitionName;

			// Copies the unresolved input items; interprete clears and refills this list after
			// resolving them.
			messageItems.addAll(component.inputContainer.getDataChildren());
			return this;
		}

		/**
		 * @return the messageItems
		 */
		public List<IDataItem> getMessageItems() {
			return messageItems;
		}

		public Builder clearMessageDataItems() {
			messageItems.clear();
			return this;
		}

		/**
		 * @param mDataDefinitionName the mDataDefinitionName to set
		 */
		public Builder setMDataDefinitionName(String mDataDefinitionName) {
			this.mDataDefinitionName = mDataDefinitionName;
			return this;
		}

		public Builder addMessageDataItem(IDataItem item) {
			messageItems.add(item);
			return this;
		}

		public Builder addMessageDataItems(List<IDataItem> items) {
			messageItems.addAll(items);
			return this;
		}

		/**
		 * Each overload stores a boxed value of a type interprete can apply; a second call with
		 * the same name replaces the first value.
		 */
		public Builder addProperty(String name, String value) {
			propertiesMap.put(name, value);

			return this;
		}

		public Builder addProperty(String name, boolean value) {
			propertiesMap.put(name, value);
			return this;
		}

		public Builder addProperty(String name, int value) {
			propertiesMap.put(name, value);
			return this;
		}

		public Builder addProperty(String name, short value) {
			propertiesMap.put(name, value);
			return this;
		}

		public Builder addProperty(String name, double value) {
			propertiesMap.put(name, value);
			return this;
		}

		public Builder addProperty(String name, float value) {
			propertiesMap.put(name, value);
			return this;
		}

		/**
		 * @param expiration the expiration to set
		 */
		public Builder setExpiration(long expiration) {
			this.expiration = expiration;
			return this;
		}

		/**
		 * @param messageId the messageId to set
		 */
		public Builder setMessageId(String messageId) {
			this.messageId = messageId;
			return this;
		}

		/**
		 * @param correlationId the correlationId to set
		 */
		public Builder setCorrelationId(String correlationId) {
			this.correlationId = correlationId;
			return this;
		}

		/**
		 * @param replyToQueue the replyToQueue to set
		 */
		public Builder setReplyToQueue(String replyToQueue) {
			this.replyToQueue = replyToQueue;
			return this;
		}

		/**
		 * @param priority the priority to set
		 */
		public Builder setPriority(int priority) {
			this.priority = priority;
			return this;
		}

		/**
		 * @param queueManager the queueManager to set
		 */
		public Builder setQueueManager(String queueManager) {
			this.queueManager = queueManager;
			return this;
		}

		/**
		 * @param queue the queue to set
		 */
		public Builder setQueue(String queue) {
			this.queue = queue;
			return this;
		}

		/**
		 * @param channel the channel to set
		 */
		public Builder setChannel(String channel) {
			this.channel = channel;
			return this;
		}

		/**
		 * @param label the label to set
		 */
		public Builder setLabel(String label) {
			this.label = label;
			return this;
		}

		@Override
		public MQSendComponent build() {
			// Normalising here keeps messageId non-null for the constructor and for later
			// fromExisting copies.
			messageId = Strings.nullToEmpty(messageId);
			return new MQSendComponent(this);
		}
	}

}
