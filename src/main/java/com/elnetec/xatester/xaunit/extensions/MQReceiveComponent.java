/*
 * Receives one JMS message from an MQ queue and turns it into a new executable node that carries
 * the received content, ids and properties. The nested Builder collects the queue settings, and
 * interprete copies them through fromExisting, substitutes variables, connects, waits for a
 * message and decodes its body by message type, optionally against an MDataDefinition. The result
 * is published to the execution cache under the node's id, checked against the definition, and
 * returned as a freshly built component. Only a component with a non-empty result message id gets
 * a populated referencable data container; others expose DataContainer.EMPTY.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.MQUtils;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class MQReceiveComponent extends AbstractXaExecutable {

  public static final String COMPONENT_ID = "MQReceive";

  public static class Builder extends AbstractXaExecutableBuilder<MQReceiveComponent, Builder> {
    /**
     * The channel starts with a default that is used whenever setChannel is never called.
     */
    private String queueManager, queue, channel = "SYSTEM.DEF.SVRCONN", label, messageSelector,
        resultMessageId, resultCorrelationId;
    /**
     * Timeout in milliseconds passed unchanged to MessageConsumer.receive; under JMS rules a value
     * of 0 waits with no limit.
     */
    private long timeout = 10000;
    /**
     * Holds configured or received content items; interprete clears the copied list and then
     * refills it from the message body.
     */
    private final List<IDataItem> messageDataItems = new ArrayList<>();
    /**
     * Property names map to string values; a later put with the same name replaces the earlier
     * value.
     */
    private final Map<String, String> propertiesMap = new HashMap<>();
    private String mDataDefinitionName;

    /** The MData definition name to use when receiving message and setting up. */
    public Builder setMDataDefinitionName(String mDataDefinitionName) {
      this.mDataDefinitionName = mDataDefinitionName;
      return this;
    }

    public Builder addResultProperty(String name, String value) {
      this.propertiesMap.put(name, value);
      return this;
    }

    public Builder addMessageContent(IDataItem item) {
      this.messageDataItems.add(item);
      return this;
    }

    /**
     * Appends every item in order, so passing the same list twice duplicates its items.
     */
    public Builder addMessageContent(List<IDataItem> items) {
      this.messageDataItems.addAll(items);
      return this;
    }

    public Builder setMessageSelector(String messageSelector) {
      this.messageSelector = messageSelector;
      return this;
    }

    public Builder setQueueManager(String queueManager) {
      this.queueManager = queueManager;
      return this;
    }

    public Builder setQueue(String queue) {
      this.queue = queue;
      return this;
    }

    public Builder setChannel(String channel) {
      this.channel = channel;
      return this;
    }

    public Builder setLabel(String label) {
      this.label = label;
      return this;
    }

    public Builder setResultMessageId(String messageId) {
      this.resultMessageId = messageId;
      return this;
    }

    public Builder setResultCorrelationId(String correlationId) {
      this.resultCorrelationId = correlationId;
      return this;
    }

    public Builder setTimeout(long timeout) {
      this.timeout = timeout;
      return this;
    }

    /**
     * Ignores this builder's own state and returns a new Builder seeded with every field of the
     * given component. The properties map is copied directly because the builder offers only a
     * single-entry setter for it.
     */
    @Override
    public Builder fromExisting(MQReceiveComponent component) {
      final Builder b =
          new Builder().addMessageContent(component.messageDataItems).setChannel(component.channel)
              .setMessageSelector(component.messageSelector).setLabel(component.label)
              .setQueue(component.queue).setQueueManager(component.queueManager)
              .setTimeout(component.timeout).setResultCorrelationId(component.resultCorrelationId)
              .setResultMessageId(component.resultMessageId).setId(component.getId())
              .setMDataDefinitionName(component.mDataDefinitionName)
              .setDescription(component.getDescription());
      b.propertiesMap.putAll(component.propertiesMap);
      return b;
    }

    @Override
    public MQReceiveComponent build() {
      // Turns null result ids into empty strings, so the constructor's check and the getters see
      // "" rather than null; this also changes the builder's own fields.
      resultMessageId = Strings.nullToEmpty(resultMessageId);
      resultCorrelationId = Strings.nullToEmpty(resultCorrelationId);
      return new MQReceiveComponent(this);
    }
  }

  private final String queueManager, queue, channel, label, messageSelector, mDataDefinitionName,
      resultMessageId, resultCorrelationId;
  private final List<IDataItem> messageDataItems = new ArrayList<>();
  private final Map<String, String> propertiesMap = new HashMap<>();
  private final long timeout;

  private final IDataContainer dataContainer;

  /**
   * Lists and maps are copied into the component's own collections, so later builder changes do
   * not reach it, although the IDataItem objects themselves are shared.
   */
  private MQReceiveComponent(Builder builder) {
    super(builder.getId());
    this.channel = builder.channel;
    this.messageSelector = builder.messageSelector;
    this.description = builder.getDescription();
    this.label = builder.label;
    this.timeout = builder.timeout;
    this.queueManager = builder.queueManager;
    this.queue = builder.queue;
    this.resultMessageId = builder.resultMessageId;
    this.resultCorrelationId = builder.resultCorrelationId;
    this.messageDataItems.addAll(builder.messageDataItems);
    this.propertiesMap.putAll(builder.propertiesMap);
    this.mDataDefinitionName = builder.mDataDefinitionName;

    // The data container is built only when a result message id exists, as on a component returned
    // by interprete. For example, a builder whose resultMessageId was never set gets "" from
    // build(), so this branch is skipped and EMPTY is used. The container's children are a
    // "content" group, "messageId", "correlationId" and a lowercase "properties" group.
    if (!Strings.isNullOrEmpty(builder.resultMessageId)) {
      final DataFactory.Builder propBuilder = DataFactory.createBuilder("properties");
      for (Map.Entry<String, String> entry : this.propertiesMap.entrySet())
        propBuilder.addDataItem(DataFactory.create(entry.getKey(), entry.getValue()));
      this.dataContainer = DataContainer.create(
          Lists.<IDataItem>newArrayList(DataFactory.createBuilder("content").addDataItems(messageDataItems)
              .build(),
              DataFactory.create("messageId", builder.resultMessageId),
              DataFactory.create("correlationId", builder.resultCorrelationId), propBuilder.build()),
          this);
    } else {
      this.dataContainer = DataContainer.EMPTY;
    }
  }

  @Override
  public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor)
      throws ExecutionStoppedException {
    final ILogger logger = context.getLogger();
    logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Interpreting MQReceive: ", label, " Queue: ",
        queue, " QueueManager: ", queueManager, " Channel:", channel, " Timeout (ms):", timeout);

    // Works on a copy so this configured node keeps its unsubstituted values and can be
    // interpreted again with another context.
    final Builder builder = new Builder().fromExisting(this);
    // i need to clear these two because of the way fromExisting works
    builder.propertiesMap.clear();
    // Without this clear, configured content would be mixed with the received items and the MData
    // check below would see both.
    builder.messageDataItems.clear();

    try {
      logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
          "Checking if any variable substitutions");
      // Only queue, queue manager, channel and selector are substituted; the label is logged as
      // written.
      if (VariableSubstitution.containsVariable(this.queue)) {
        builder.setQueue(VariableSubstitution.substituteVariables(this.queue, context));
        logger.log(COMPONENT_ID, ILogger.Severity.INFO,
            "  Variable substitution found in queue name, now substituted to: ", builder.queue);
      }

      if (VariableSubstitution.containsVariable(this.queueManager)) {
        builder.setQueueManager(VariableSubstitution.substituteVariables(this.queueManager, context));
        logger.log(COMPONENT_ID, ILogger.Severity.INFO,
            "  Variable substitution found in queueManager name, now substituted to: ",
            builder.queueManager);
      }

      if (VariableSubstitution.containsVariable(this.channel)) {
        builder.setChannel(VariableSubstitution.substituteVariables(this.channel, context));
        logger.log(COMPONENT_ID, ILogger.Severity.INFO,
            "  Variable substitution found in channel name, now substituted to: ", builder.channel);
      }

      if (VariableSubstitution.containsVariable(this.messageSelector)) {
        builder.setMessageSelector(
            VariableSubstitution.substituteVariables(this.messageSelector, context));
        logger.log(COMPONENT_ID, ILogger.Severity.INFO,
            "  Variable substitution found in messageSelector name, now substituted to: ",
            builder.messageSelector);
      }

    } catch (InvalidContextDataException | InvalidDataPathException e1) {
      throw new ExecutionStoppedException(
          "Unable to substitute variable in MQReceive. " + e1.getMessage(), e1);
    }


    // handling the MDataDefinition
    Optional<MDataContainer> mContainer = Optional.absent();
    // The definition is looked up before connecting, so a missing name fails without touching MQ.
    if (!Strings.isNullOrEmpty(this.mDataDefinitionName)) {
      logger.log(COMPONENT_ID, ILogger.Severity.LOG,
          "MDataDefinition has been selected as layout for message to receive");
      mContainer = XaUnitUtil.getMDataDefinition(this.mDataDefinitionName, context.getXaUnit());
      if (!mContainer.isPresent())
        throw new ExecutionStoppedException(
            "MQReceive element refers to an MDataDefinition that is not present in the XaUnit. "
                + "Name:" + this.mDataDefinitionName);
    }

    // Uses the substituted values held by the builder, not this node's raw fields.
    final QueueConnectionFactory queueConnectionFactory =
        MQUtils.createFactory(context, builder.queueManager, builder.queue, builder.channel);
    QueueConnection connection = null;
    Session session = null;
    try {
      logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE, "Creating queue connection");
      // Credentials come from the execution context, not from the component.
      connection =
          queueConnectionFactory.createQueueConnection(context.getUserId(), context.getPassword());

      logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
          "Queue connection created, now starting it");
      // A JMS connection delivers no messages until it is started, so receive below would only
      // time out without this call.
      connection.start();

      logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
          "Queue connection started, now creating a session");
      // Non-transacted with AUTO_ACKNOWLEDGE: the message counts as consumed once receive returns,
      // even if decoding or verification later throws.
      session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

      logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE, "Setting up destination queue: ",
          builder.queue, " for session");
      final Destination destination = session.createQueue(builder.queue);

      logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
          "Creating Message consumer for destination queue");
      if (!Strings.isNullOrEmpty(builder.messageSelector)) {
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Using message selector: ",
            builder.messageSelector);
      }
      // A null or empty selector places no filter on the consumer, so any message on the queue can
      // be taken.
      final MessageConsumer consumer =
          session.createConsumer(destination, builder.messageSelector);

      logger.log(COMPONENT_ID, ILogger.Severity.INFO,
          "Reading/waiting for message to arrive for maximum millisec:", timeout);
      // Blocks for at most timeout milliseconds; with the default 10000, an empty queue yields
      // null after about ten seconds and execution stops.
      Message msg = consumer.receive(builder.timeout);
      if (msg == null)
        throw new ExecutionStoppedException(StringUtils.join("No message received from MQ queue ",
            builder.queue, " after waiting ", builder.timeout, " milliseconds"));

      logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Message successfully received, id:",
          msg.getJMSMessageID(), " corrId:", msg.getJMSCorrelationID());
      builder.setResultMessageId(msg.getJMSMessageID());
      // The correlation id can be null here; build() and the cache step below turn it into an
      // empty string.
      builder.setResultCorrelationId(msg.getJMSCorrelationID());

      // handle the content in the received message

      if (msg instanceof TextMessage) {
        final TextMessage textMsg = (TextMessage) msg;
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Message text content:",
            textMsg.getText());
        // With a definition, the text is converted into structured items; without one, the whole
        // text becomes a single data item.
        if (mContainer.isPresent()) {
          try {
            logger.log(COMPONENT_ID, ILogger.Severity.INFO,
                "Message contains pure text - now we parse it based on the MDataDefinition. "
                    + "Text:",
                textMsg.getText());
            List<IDataItem> dataItems = MQUtils
                .getOutputFromEBCDICMessage(textMsg.getText(), mContainer.get(), context);
            logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
                "Converted data items from message", dataItems);
            builder.addMessageContent(dataItems);
          } catch (PropertyVetoException | IOException e) {
            throw new ExecutionStoppedException(
                "Unable to parse message into data structure. " + e.getMessage(), e);
          }
        } else {
          logger.log(COMPONENT_ID, ILogger.Severity.WARNING,
              "Message contains pure text. Text:", textMsg.getText());
          builder.addMessageContent(DataFactory.create(textMsg.getText()));
        }
      } else if (msg instanceof BytesMessage) {
        final BytesMessage textMsg = (BytesMessage) msg;
        // With a definition, the bytes are decoded field by field using the environment codepage
        // when it is set.
        if (mContainer.isPresent()) {
          logger.log(COMPONENT_ID, ILogger.Severity.INFO,
              "Message contains byte content - now we read it based on the MDataDefinition");
          try {
            List<IDataItem> dataItems = MQUtils.getDataItems(textMsg,
                mContainer.get().getChildren(), Optional.fromNullable(context.getEnvironment().getCodepage()));
            logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
                "Converted data items from message", dataItems);
            builder.addMessageContent(dataItems);
          } catch (UnsupportedEncodingException e) {
            throw new ExecutionStoppedException(
                "Unable to encode bytes. " + e.getMessage(), e);
          }
        } else {
          logger.log(COMPONENT_ID, ILogger.Severity.INFO,
              "Message contains byte content - and as no MDataDefinition is specified for "
                  + "the MQReceive, we read the core bytes");
          // Reads the entire body in one call; the int cast assumes the body fits in an int, and
          // new String uses the platform default charset.
          final byte[] bytes = new byte[(int) textMsg.getBodyLength()];
          textMsg.readBytes(bytes);
          logger.log(COMPONENT_ID, ILogger.Severity.INFO,
              "Message content: " + new String(bytes));
          builder.addMessageContent(DataFactory.create(new String(bytes)));
        }
      } else if (msg instanceof ObjectMessage) {
        final ObjectMessage textMsg = (ObjectMessage) msg;
        logger.log(COMPONENT_ID, ILogger.Severity.WARNING,
            "Message contains object - we cannot read content");
        throw new ExecutionStoppedException(
            "Message contains an object - we cannot read such content");
      }

      // handle the message properties
      Enumeration<?> propertyNames = msg.getPropertyNames();
      while (propertyNames.hasMoreElements()) {
        final String name = (String) propertyNames.nextElement();
        final Object value = msg.getObjectProperty(name);
        logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE, "Property name:", name, " value:",
            value.toString());
        builder.propertiesMap.put(name, value.toString());
      }

      // Results reach the execution cache only when this node has an id; the cache container uses
      // "content", "messageId", "correlationId" and a capitalised "Properties" group.
      if (this.getId().isPresent()) {
        logger.log(COMPONENT_ID, ILogger.Severity.INFO,
            "The message id, content and properties are stored in the variable with id:",
            this.getId().get(), " as 'MessageId', 'Content' and 'Properties' property. ");
        final DataFactory.Builder propBuilder = DataFactory.createBuilder("Properties");
        for (Map.Entry<String, String> entry : builder.propertiesMap.entrySet())
          propBuilder.addDataItem(entry.getKey(), entry.getValue());

        final IDataContainer container = DataContainer.create(
            DataFactory.create("content", builder.messageDataItems),
            DataFactory.create("messageId", builder.resultMessageId),
            DataFactory.create("correlationId", Strings.nullToEmpty(builder.resultCorrelationId)),
            propBuilder.build());

        context.getExecutionCache().putDataItem(this.getId().get(), container);
        logger.log(COMPONENT_ID, "Data available", container, ILogger.Severity.LOG);
      }

      // do some data verification
      if (mContainer.isPresent()) {
        final Optional<MDataVerifier.Problem> problem = MDataVerifier.checkConform(mContainer.get(),
            DataContainer.create(builder.messageDataItems));
        if (problem.isPresent())
          throw new ExecutionStoppedException(
              "Received data from the message does not conform to the MDataDefinition "
                  + problem.get().getMessage());
        MDataVerifier.mapMData(mContainer.get(),
            DataContainer.create(builder.messageDataItems));
      }

      // The new component carries the message id, so its constructor builds the referencable data
      // container from the received values.
      return builder.build();
    } catch (JMSException e) {
      throw new ExecutionStoppedException("Unable to receive MQ message ", e);
    } finally {
      logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE_E, "Closing MQ session");
      try {
        if (session != null)
          session.close();
        logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE_E, "Closing MQ connection");
        if (connection != null)
          connection.close();
      } catch (JMSException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Always present, but holds DataContainer.EMPTY for a component without a result message id.
   */
  @Override
  public Optional<IDataContainer> getReferencableData() {
    return Optional.of(this.dataContainer);
  }

  @Override
  public String getLangTypeId() {
    return COMPONENT_ID;
  }

  /**
   * Children come from the referencable data, so they are the received content, ids and properties
   * rather than the builder settings.
   */
  @Override
  public List<? extends IASTNode> getChildren() {
    return this.getReferencableData().get().getDataChildren();
  }

  /**
   * Returns the internal list itself, so a caller's changes alter this component's content.
   */
  public List<IDataItem> getMessageDataItems() {
    return this.messageDataItems;
  }

  public String getQueueManager() {
    return queueManager;
  }

  public String getQueue() {
    return queue;
  }

  public String getChannel() {
    return channel;
  }

  public String getLabel() {
    return label;
  }

  public String getMessageSelector() {
    return messageSelector;
  }

  public String getResultMessageId() {
    return resultMessageId;
  }

  public String getResultCorrelationId() {
    return resultCorrelationId;
  }

  public long getTimeout() {
    return timeout;
  }

  /**
   * Returns the internal map directly; callers can change the stored properties through it.
   */
  public Map<String, String> getResultMessageProperties() {
    return this.propertiesMap;
  }

  public static Builder createBuilder() {
    return new Builder();
  }

  public String getmDataDefinitionName() {
    return mDataDefinitionName;
  }
}
