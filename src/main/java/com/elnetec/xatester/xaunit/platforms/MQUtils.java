package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.data.MNumericDataType;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.iseries.AS400DatatypeConverter;
import com.elnetec.xatester.xaunit.platforms.iseries.OutputParser;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ibm.as400.access.AS400DataType;
import com.ibm.mq.headers.Charsets;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.msg.client.wmq.WMQConstants;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;

/**
 * Contains utility methods for working with MQ and JMS.
 *
 */
public class MQUtils {

	/**
	 * Creates a JMS Selector using the given JMS Correlation ID.
	 *
	 * @param correlationId the JMS Correlation ID
	 * @return the JMS Selector
	 */
	public static String createJMSCorrelationIdSelector(final String correlationId) {
		// The id is placed between single quotes as given, so a quote inside it would end the
		// selector literal early; no escaping is done here.
		return StringUtils.join(new String[] { "JMSCorrelationID='", correlationId, "'" });
	}

	/**
	 * Creates a JMS Selector using the given JMS Message ID.
	 *
	 * @param messageId the JMS Message ID
	 * @return the JMS Selector
	 */
	public static String createJMSMessageIdSelector(final String messageId) {
		// Same shape as the correlation selector, e.g. "ID:abc" gives JMSMessageID='ID:abc'.
		return StringUtils.join(new String[] { "JMSMessageID='", messageId, "'" });
	}
	
	/**
	 * Creates a {@link QueueConnectionFactory} to be used when retrieving {@link Queue} objects.
	 *
	 * @param context the execution context
	 * @param queueManager the name of the WMQ Queue Manager to connect to (ignored when the MQProviderType is ActiveMQ)
	 * @param queue the name of the queue (currently unused)
	 * @param channel the name of the WMQ Channel to connect to (ignored when the MQProviderType is ActiveMQ)
	 * @return the JMS queue connection factory
	 * @throws ExecutionStoppedException thrown if the Websphere MQ queue connection factory could not be set up
	 */
	public static QueueConnectionFactory createFactory(
			final IExecutionContext context, 
			final String queueManager, 
			final String queue, 
			final String channel) throws ExecutionStoppedException {
		// Only the WMQ path uses the queue manager and channel; ActiveMQ builds its URL from the
		// environment's server address and MQ port alone.
		switch (context.getEnvironment().getMQProviderType()) {
		case WMQ:
			return createWQM(context, queueManager, queue, channel);

		case ACTIVEMQ:
			return createActiveQM(context);

		default:
			throw new UnsupportedOperationException("Only WMQ and ACTIVEMQ supported");
		}
	}

	/**
	 * Get the CCSID from the environment codepage setting.
	 *
	 * @param environment the environment from which to get the CCSID
	 * @return the CCSID to use (37 if none can be parsed from the codepage)
	 */
	public static int getCCSID(final IEnvironment environment) {
		// The CCSID is the text after the first "-" in the codepage, e.g. "ibm-500" gives 500 and
		// "Cp1047" gives the default; a suffix that is not a valid integer also falls back.
		if (!Strings.isNullOrEmpty(environment.getCodepage()) && 
		    environment.getCodepage().contains("-")) {
			final String ccsid = StringUtils.substringAfter(environment.getCodepage(), "-");
			if (IntegerValidator.getInstance().isValid(ccsid)) {
				return Integer.parseInt(ccsid);
			}
		}
		// Fallback CCSID when the codepage is empty, has no "-", or has no integer after it.
		return 37;
	}

	/**
	 * Create a connection factory for {@link com.ibm.mq.jms.MQQueue MQQueue}.
	 */
	private static QueueConnectionFactory createWQM(
			final IExecutionContext context, 
			final String queueManager, 
			final String queue, 
			final String channel) throws ExecutionStoppedException {
		try {
			final MQQueueConnectionFactory qcf = new MQQueueConnectionFactory();
			context.getLogger().log("MQSend", ILogger.Severity.LOG, 
					"Setting up WMQ QueueConnectionFactory to host: ", 
					context.getEnvironment().getServerAddress(), 
					" port: ",
					context.getEnvironment().getMQPort());
			qcf.setHostName(context.getEnvironment().getServerAddress());
			qcf.setPort(context.getEnvironment().getMQPort());
			qcf.setQueueManager(queueManager);
			qcf.setChannel(channel);
			// Client transport makes the factory connect over TCP to the host and port set above
			// rather than binding to a local queue manager.
			qcf.setTransportType(WMQConstants.WMQ_CM_CLIENT);
			return qcf;
		} catch (JMSException e1) {
			throw new ExecutionStoppedException("Unable to setup Websphere MQ queue connection factory", e1);
		}
	}

	/**
	 * Create a connection factory for {@link ActiveMQQueue}.
	 */
	private static QueueConnectionFactory createActiveQM(
			final IExecutionContext context) throws ExecutionStoppedException {
		context.getLogger().log("MQSend", ILogger.Severity.LOG, 
				"Setting up ActiveMQ QueueConnectionFactory to host: ", 
				context.getEnvironment().getServerAddress(), 
				" port: ",
				context.getEnvironment().getMQPort());
		final String url = new StringBuilder()
				.append("tcp://")
				.append(context.getEnvironment().getServerAddress())
				.append(":")
				.append(context.getEnvironment().getMQPort())
				.toString();
		return new ActiveMQConnectionFactory(url);
	}
	
	private static String getNumberStr(final IDataItem item) {
		// An empty or null value is treated as zero so the numeric parse calls below do not throw
		// on blank fields; a non-empty non-numeric value still throws NumberFormatException.
		return Strings.isNullOrEmpty(item.getValue().get()) ? "0" : item.getValue().get();
	}

	/**
	 * Create a message from the given data items.
	 *
	 * @param dataItems the data items to use for setting the message's body
	 * @param strBuilder the output string to write the message
	 * @throws JMSException if an MQ error occurred
	 */
	public static void createMessage(
			final List<IDataItem> dataItems, 
			final StringBuilder strBuilder) throws JMSException {
		for (final IDataItem item : dataItems) {
			Preconditions.checkArgument(item.getMData().isPresent(), 
					"Each data item must have a mdata definition attached");
			final MData mData = item.getMData().get();

			final MDataType type = mData.getType();
			// Only Character and Structure items add text; NumericBinary items are accepted but
			// write nothing, so the output is shorter than the field layout.
			switch (type.getType()) {
			case Character:
				/*
				 * Write out a left padded version of the text
				 */
				final String str = StringUtils.leftPad(
						item.getValue().get(), 
						mData.getType().getLength());
				strBuilder.append(str);
				break;

			case NumericBinary:
				final MNumericDataType numericType = (MNumericDataType)type;
				switch (numericType.getDecimals()) {
				case 0:
					break;
				default:
				}
				break;

			case Structure:
				// recurse again
				createMessage(item.getDataChildren(), strBuilder);
				break;

			case Pointer:
				throw new IllegalArgumentException("Cannot send MQ message with a pointer field");

			case Hex:
				throw new IllegalArgumentException("Cannot send MQ message with a HEX field");

			case Unknown:
				throw new IllegalArgumentException("Cannot send MQ message with an unknown field type");

			default:
				throw new IllegalArgumentException("Cannot send MQ message with field type. Not implemented yet");
			}
		}
	}

	/**
	 * Set the message from the given data items.
	 *
	 * @param message the message to set the data items on
	 * @param dataItems the data items to use for setting the message's body
	 * @throws JMSException if an MQ error occurred
	 */
	public static void setMessage(
			final BytesMessage message, 
			final List<IDataItem> dataItems) throws JMSException {
		for (final IDataItem item : dataItems) {
			Preconditions.checkArgument(item.getMData().isPresent(), 
					"Each data item must have a mdata definition attached");
			final MData mData = item.getMData().get();

			final MDataType type = mData.getType();
			switch (type.getType()) {
			case Character:
				/*
				 * Write out a left padded version of the text
				 */
				final String str = StringUtils.leftPad(
						item.getValue().get(), 
						mData.getType().getLength());
				// getBytes uses the platform default charset, so the byte count matches the padded
				// length only for single-byte charsets.
				message.writeBytes(str.getBytes());
				break;

			case NumericBinary:
				final MNumericDataType numericType = (MNumericDataType)type;

				// With decimals, a 2-byte field is still written as a 4-byte float, so the written
				// size differs from the declared byte length.
				if (numericType.getDecimals() != 0) {
					switch (type.getBytes()) {
					case 2:
						message.writeFloat(Float.parseFloat(getNumberStr(item)));
						break;
					case 4:
						message.writeFloat(Float.parseFloat(getNumberStr(item)));
						break;
					case 8:
						message.writeDouble(Double.parseDouble(getNumberStr(item)));
						break;
					default:
						throw new IllegalArgumentException("Unsigned NumericBinary only supported for 2,4 or 8 bytes ");
					}
				}
				else {
					// Unsigned fields are widened one Java type up so the full unsigned range
					// fits, e.g. a 1-byte value of 200 is written as a 2-byte short; the written
					// size is therefore larger than the declared byte length.
					if (!numericType.isSigned()) {	
						switch (type.getBytes()) {
						case 1: 
							// an unsigned byte is written as a short
							message.writeShort(Short.parseShort(getNumberStr(item)));
							break;
						case 2:
							message.writeInt(Integer.parseInt(getNumberStr(item)));
							break;
						case 4:
							message.writeLong(Long.parseLong(getNumberStr(item)));
							break;
						case 8:
							message.writeLong(Long.parseLong(getNumberStr(item)));
							break;
						default:
							throw new IllegalArgumentException("Unsigned NumericBinary only supported for 1,2,4 or 8 bytes");
						}
					} else {
						switch (type.getBytes()) {
						case 1: 
							// Byte is 8-bit signed
							message.writeByte(Byte.parseByte(getNumberStr(item)));
							break;
						case 2:
							message.writeShort(Short.parseShort(getNumberStr(item)));
							break;
						case 4:
							message.writeInt(Integer.parseInt(getNumberStr(item)));
							break;
						case 8:
							message.writeLong(Long.parseLong(getNumberStr(item)));
							break;
						default:
							throw new IllegalArgumentException("NumericBinary only supported for 1,2,4 or 8 bytes");
						}
					}
				}
				break;

			case NumericDisplay:
				final MNumericDataType numericTypeDisplay = (MNumericDataType)type;
				// Display and packed numbers are not written in their host format; they are sent
				// as 8-byte long or double values regardless of the field's declared length.
				if (numericTypeDisplay.getDecimals() == 0) {
					message.writeLong(Long.parseLong(getNumberStr(item)));
				} else {
					message.writeDouble(Double.parseDouble(getNumberStr(item)));
				}
				break;

			case NumericPacked:
				final MNumericDataType numericTypePacked = (MNumericDataType)type;
				if (numericTypePacked.getDecimals() == 0) {
					message.writeLong(Long.parseLong(getNumberStr(item)));
				} else {
					message.writeDouble(Double.parseDouble(getNumberStr(item)));
				}
				break;

			// Children are written in order into the same message, so nested fields appear inline
			// with no separator or length prefix.
			case Structure:
				// recurse again
				setMessage(message, item.getDataChildren()); 
				break;

			case Pointer:
				throw new IllegalArgumentException("Cannot send MQ message with a pointer field");

			case Hex:
				throw new IllegalArgumentException("Cannot send MQ message with a HEX field");

			case Unknown:
				throw new IllegalArgumentException("Cannot send MQ message with an unknown field type");
			}
		}
	}
	
	/**
	 * Create data items from the given message content.
	 *
	 * @param messageContent the message content (EBCDIC encoded)
	 * @param mDataContainer the output data container to parse the response into
	 * @param context the execution context
	 * @return the data items
	 * @throws PropertyVetoException if the property for getting a field within the data container was not able to be set
	 * @throws JMSException if an MQ error occurred
	 * @throws IOException if an I/O error occurred
	 */
	public static List<IDataItem> getOutputFromEBCDICMessage(
			final String messageContent, 
			final MDataContainer mDataContainer,
			final IExecutionContext context
			) throws PropertyVetoException, JMSException, IOException
	{
		
		final ILogger logger = context.getLogger();
		
		// Parse the data container
		final List<IDataItem> outputItems = new ArrayList<>();
		
		// Ebcdic byte array
		
		final byte[] allBytes = Charsets.convert(messageContent, MQUtils.getCCSID(context.getEnvironment()));
		
		final ByteArrayInputStream inputStream = new ByteArrayInputStream(allBytes);
		// Fields are read sequentially from one stream, so the container's child order must match
		// the byte layout of the message.
		for(final MData mData : mDataContainer.getChildren()) {
			
			final AS400DataType type = AS400DatatypeConverter.getAS400DataType(mData, context.getEnvironment().getCodepage());
			
			logger.log("MQ", ILogger.Severity.VERBOSE_E, "Parsing output parameter: ", mData.getName(), 
					" from " + type.getClass().getSimpleName(), " to ", mData.getType().toString());

			// Get the parameter data out of the byte array
			final byte[] bytes = new byte[mData.getByteLength()];
			// The return value of read is not checked; if the message is shorter than the layout,
			// the rest of the buffer stays zero-filled.
			inputStream.read(bytes);

			// Parse the data
			outputItems.addAll(OutputParser.parseOutput(mData, type, bytes, logger));
		}

		return outputItems;
	}
	
	/**
	 * Gets the data items for the given bytes message
	 *
	 * @param message the message to get data items from
	 * @param mDatas the mdata objects to determine the data item types
	 * @param ccsid the optional CCSID of the data items (format: ibm-xxx or xxx)
	 * @return the data items
	 * @throws JMSException if an MQ error occurred
	 * @throws UnsupportedEncodingException if issues occurred converting using the given CCSID
	 */
	public static final List<IDataItem> getDataItems(final BytesMessage message, final List<MData> mDatas, final Optional<String> ccsid) throws JMSException, UnsupportedEncodingException {
		final List<IDataItem> list = new ArrayList<>();
		for (final MData mData : mDatas) {
			// A field with a count greater than one is read that many times, each producing a
			// separate item with the same name.
			for (int j = 0; j < mData.getCount(); j++) {
				final MDataType type = mData.getType();
		    switch (type.getType()) {
			    case Character:
			    	final byte[] bStr = new byte[mData.getType().getLength()];
			    	message.readBytes(bStr);
			    	String val = null;
			    	if (ccsid.isPresent()) {
				    	// When a CCSID is given it is either "IBM-nnn" (case-insensitive) or a
				    	// bare number; any other text makes parseInt throw NumberFormatException.
				    	int id = 1047;
				    	if (StringUtils.startsWith(ccsid.get().toUpperCase(), "IBM-")) {
				    		id = Integer.parseInt(StringUtils.substringAfter(ccsid.get().toUpperCase(), "IBM-"));
				    	} else {
				    		id = Integer.parseInt(ccsid.get());
				    	}
			    		val = Charsets.convert(bStr, id).trim();
			    	} else {
			    		// Without a CCSID the bytes are decoded with the platform default charset.
			    		val = new String(bStr).trim();
			    	}
			    	list.add(DataFactory.create(mData.getName(), val));
			    break;
		    	// Reads must mirror setMessage exactly, e.g. an unsigned 1-byte field consumes a
		    	// 2-byte short, or every later field is misaligned.
		    	case NumericBinary:
			    	final MNumericDataType numericType = (MNumericDataType)type;
					if (numericType.getDecimals() != 0) {
						switch (type.getBytes()) {
						case 2:
							list.add(DataFactory.create(mData.getName(), Float.toString(message.readFloat())));
							break;
						case 4:
							list.add(DataFactory.create(mData.getName(), Float.toString(message.readFloat())));
							break;
						case 8:
							list.add(DataFactory.create(mData.getName(), Double.toString(message.readDouble())));
							break;
						default:
							throw new IllegalArgumentException("Unsigned NumericBinary only supported for 2,4 or 8 bytes ");
						}
					}
					else {
						if (!numericType.isSigned()) {	
							switch (type.getBytes()) {
							case 1: 
						    	list.add(DataFactory.create(mData.getName(), Short.toString(message.readShort())));
								break;
							case 2:
						    	list.add(DataFactory.create(mData.getName(), Integer.toString(message.readInt())));
								break;
							case 4:
						    	list.add(DataFactory.create(mData.getName(), Long.toString(message.readLong())));
								break;
							case 8:
						    	list.add(DataFactory.create(mData.getName(), Long.toString(message.readLong())));
								break;
							default:
								throw new IllegalArgumentException("Unsigned NumericBinary only supported for 1,2,4 or 8 bytes");
							}
						} else {
							switch (type.getBytes()) {
							case 1: 
								// Byte is 8-bit signed
						    	list.add(DataFactory.create(mData.getName(), Byte.toString(message.readByte())));
								break;
							case 2:
						    	list.add(DataFactory.create(mData.getName(), Short.toString(message.readShort())));
								break;
							case 4:
						    	list.add(DataFactory.create(mData.getName(), Integer.toString(message.readInt())));
								break;
							case 8:
						    	list.add(DataFactory.create(mData.getName(), Long.toString(message.readLong())));
								break;
							default:
								throw new IllegalArgumentException("NumericBinary only supported for 1,2,4 or 8 bytes");
							}
						}
					}
				break;
	
				case NumericDisplay:
					final MNumericDataType numericTypeDisplay = (MNumericDataType)type;
					if (numericTypeDisplay.getDecimals() == 0) {
				    	list.add(DataFactory.create(mData.getName(), Long.toString(message.readLong())));
					} else {
				    	list.add(DataFactory.create(mData.getName(), Double.toString(message.readDouble())));
					}
					break;
	
				case NumericPacked:
					final MNumericDataType numericTypePacked = (MNumericDataType)type;
					if (numericTypePacked.getDecimals() == 0) {
				    	list.add(DataFactory.create(mData.getName(), Long.toString(message.readLong())));
					} else {
				    	list.add(DataFactory.create(mData.getName(), Double.toString(message.readDouble())));
					}
				    break;
				    
				case Structure:
			   		// The structure's children are read recursively from the same message position
			   		// and wrapped in one named item.
			   		list.add(DataFactory.createBuilder(mData.getName()).addDataItems(getDataItems(message, mData.getChildren(), ccsid)).build());
			        break;
				case Pointer:
					throw new IllegalArgumentException("Cannot send MQ message with a pointer field");
	
				case Hex:
					throw new IllegalArgumentException("Cannot send MQ message with a HEX field");
	
				case Unknown:
					throw new IllegalArgumentException("Cannot send MQ message with an unknown field type");
		    }
			}
		}
		return list;
	}
}
