/*
 * Base for loggers that drop messages below a fixed minimum severity and turn structured payloads
 * (exception stack traces, data items, XML elements, lists of items) into text. Each overload
 * checks visibility first, builds one string and then delegates to the three-argument log method
 * that each subclass implements, so subclasses only format and write plain text. The opened flag
 * is set by open and cleared by close here, but subclasses may override both. logElnetec lets
 * subclasses also forward a message to the shared product logger.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.totaltest.common.logging.LogLevel;
import com.elnetec.totaltest.common.logging.TotalTestLogLevel;
import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.google.common.base.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public abstract class AbstractLogger implements ILogger {
	
	/**
	 * One static logger shared by every instance of every subclass; logElnetec changes its level
	 * around each call it makes.
	 */
	private final static TotalTestLogger logger = TotalTestLoggerFactory.getLogger("com.elnetec.xatester");
	
	protected final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
	protected XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
	
	protected final Severity logLevel;
	
	public AbstractLogger(ILogger.Severity logLevel) {
		this.logLevel = logLevel;
	}
	
	/**
	 * Builds the time, a space, the severity label padded to 10 columns, the tag padded to 16
	 * columns, a space and the message, e.g. 14:03:07.125 followed by the label and then tag
	 * "Engine" plus 10 spaces. rightPad never truncates, so a longer label or tag pushes the
	 * message to the right.
	 */
	protected String getDateMessage(final String tag, final String message, final ILogger.Severity severity) {
		return new StringBuilder(sdf.format(new Date()))
				.append(" ")
				.append(StringUtils.rightPad(severity.getLabel(), 10))
				.append(StringUtils.rightPad(tag, 16))
				.append(" ")
				.append(message)
				.toString();
	}
	
	@Override
	public boolean isLogging(ILogger.Severity level) {
		return level.isVisible(getLogLevel());
	}
	
	
	@Override
	public void log(String tag, String message) {
		if (!ILogger.Severity.LOG.isVisible(logLevel)) {
			return;
		}
		log(tag, message, ILogger.Severity.LOG);
	}
	
	@Override
	public void log(String tag, ILogger.Severity severity, Object...message) {
		if (!severity.isVisible(logLevel)) {
			return;
		}
		// StringUtils.join with no separator puts the parts directly together, so ("Count ", 3)
		// becomes "Count 3".
		log(tag, StringUtils.join(message), severity);
	}
	
	protected boolean opened=false;
	
	public boolean isOpened() {
		return opened;
	}

	@Override
	public void start() {
		log("Engine", "Test Scenario execution started", ILogger.Severity.COMMENT);
	}
			
	@Override
	public void end() {
		log("Engine", "Test Scenario execution ended", ILogger.Severity.COMMENT);
	}
	
	@Override
	public void open() {
		opened=true;
	}

	@Override
	public void close() { 
		opened=false;
	}
	
	@Override
	public void log(String tag, String message, Exception e, ILogger.Severity severity) {
		// No visibility check is made here; it is left to the three-argument log.
		if (e == null) {
			log(tag, message, severity);
		} else {
			// With an exception, the message and the full stack trace are sent as two separate log
			// calls at the same severity.
			log(tag, message, severity);
			StringWriter w = new StringWriter();
			PrintWriter pw = new PrintWriter(w);
			e.printStackTrace(pw);
			log(tag, w.toString(), severity);
		}
	}
	
	
	@Override
	public void log(String tag, String message, Exception e) {
		log(tag, message, e, Severity.ERROR);
	}
	
	
	@Override
	public void log(String tag, String message, IDataItem data, ILogger.Severity severity) {
		if (!severity.isVisible(logLevel)) {
			return;
		}
		// Uses the item's plain value when it has one and its XML serialization otherwise.
		String dataStr  = data.getValue().isPresent() ? data.getValue().get(): DataItemSerializer.toXMLString(data);
 		// A non-empty message goes on its own line above the data; a null or empty message leaves
 		// only the data.
 		if (!Strings.isNullOrEmpty(message)) {
			log(tag, StringUtils.join(new String[]{message, IOUtils.LINE_SEPARATOR, dataStr}), severity);
		} else {
			log(tag, dataStr, severity);		
		}
	}
	
	
	@Override
	public void log(String tag, String message, Element element, ILogger.Severity severity) {
		if (!severity.isVisible(logLevel)) {
			return;
		}
 		if (!Strings.isNullOrEmpty(message)) {
			// The element is printed with the pretty format held in outputter, so nested XML spans
			// several indented lines.
			log(tag, StringUtils.join(new String[]{message, IOUtils.LINE_SEPARATOR, outputter.outputString(element)}), severity);
		} else {
			log(tag, outputter.outputString(element), severity);		
		}
	}
	
	
	@Override
	public void log(String tag, String message, List<IDataItem> items, ILogger.Severity severity) {
		if (!severity.isVisible(logLevel)) {
			return;
		}
		// Each item goes on a new line after the message. An item with both a name and a value
		// prints as the name padded to 10 columns, " = " and the quoted value, e.g. "count      =
		// '5'". Other items fall back to their value or their XML, as in the single-item overload.
		StringBuilder b = new StringBuilder(message);
		for (IDataItem item : items) {
			b.append(IOUtils.LINE_SEPARATOR);
			if (item.getValue().isPresent() && item.getName().isPresent()) {
				b.append(StringUtils.rightPad(item.getName().get(), 10)).append(" = '").append(item.getValue().get()).append("'");
			} else {
				String dataStr  = item.getValue().isPresent() ? item.getValue().get(): DataItemSerializer.toXMLString(item);
				// strip the default namespace declaration from the serialized item
				b.append(StringUtils.remove(dataStr, StringUtils.join(new String[] {" xmlns=\"", "http://schema.example/xatester/v/1", "\""})));
			}
		}
		log(tag, b.toString(), severity);
	}
	
	@Override
	public ILogger.Severity getLogLevel() {
		return logLevel;
	}

	@Override
	public void log(String tag, String message, IDataContainer item, ILogger.Severity severity) {
		// A container is logged as the list of its data children, so the container itself adds no
		// line of its own.
		log(tag, message, item.getDataChildren(), severity);
	}
	
	/**
	 * Prefixes the tag padded to 16 columns and sets the shared logger's level to the one named
	 * like the severity. It then calls the logger method matching the severity and restores the
	 * earlier level, so the change lasts for this one message only.
	 */
	protected void logElnetec(String tag, String output, ILogger.Severity severity) {
		String logMessage = StringUtils.rightPad(tag, 16) + " " + output;
		LogLevel curLevel = logger.getLogLevel();
		logger.setLogLevel(TotalTestLogLevel.levelNameToLogLevel(severity.toString()));
		switch (severity) {
			case VERBOSE_E:
				logger.verboseExtreme(logMessage);
				break;
			case VERBOSE:
				logger.verbose(logMessage);
				break;
			case LOG:
				logger.log(logMessage);
				break;
			case INFO:
				logger.info(logMessage);
				break;
			case WARNING:
				logger.warn(logMessage);
				break;
			case COMMENT:
				logger.comment(logMessage);
				break;
			case VERIFY:
				logger.verify(logMessage);
				break;
			case ERROR:
				logger.error(logMessage);
				break;
		}
		logger.setLogLevel(curLevel);
	}

}
