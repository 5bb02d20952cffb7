package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;

import java.util.List;

import org.jdom2.Element;

public interface ILogger {
	public enum Severity {
		/**
		 * The level number orders severities, and the label is the text written out; several
		 * severities share the INFO label.
		 */
		VERBOSE_E(-1,"ALL"), VERBOSE(0,"TRACE"), LOG(1,"DEBUG"), INFO(2, "INFO"), WARNING(3,"WARNING"), 
		COMMENT(4, "INFO"), VERIFY(5, "INFO"), ERROR(6, "ERROR");

		private final int level;
		private final String label;

		private Severity(int level, String label) {
			this.level = level;
			this.label = label;
		}

		/**
		 * True when this severity is at least as high as the one given, e.g. WARNING(3) shows
		 * ERROR(6) but not LOG(1).
		 */
		public boolean isVisible(Severity severity) {
			if (this.level >= severity.level) {
				return true;
			}
			return false;
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Unlike the other fromString methods this is case sensitive, and unknown names fall back
		 * to LOG.
		 */
		public static Severity fromString(String name) {
			for (Severity severity: values()) {
				if (severity.name().equals(name)) {
					return severity;
				}
			}
			return LOG;
		}
		
	}
	public void open();
	public void close();

	 /**
	  * A generic method used to mark a section in the log file as start.
	  */
	 public void start();
	 
	 /**
	  * A generic method used to mark a section in the log file as end.
	  */
	 public void end();
	 /**
	  * Passes text read from a file to the log; implementations may ignore it.
	  */
	 public void logFromFile(String text);
	 
	 public Severity getLogLevel();
	 
	 public boolean isLogging(Severity severity);
	 
	 public void log(String tag, String text);
	 public void log(String tag, String text, Element data, Severity severity);
	 public void log(String tag, String text, Exception exception);
	 public void log(String tag, String text, Exception exception, Severity severity);
	 public void log(String tag, String text, Severity severity);
	 public void log(String tag, Severity severity, Object... args);

	/**
	 * Log a data item together with a title.
	 * @see com.elnetec.xatester.xaunit.execution.ILogger#log(java.lang.String, java.lang.String, com.elnetec.xatester.xaunit.ast.IDataContainer, com.elnetec.xatester.xaunit.execution.ILogger.Severity)
	 * @see com.elnetec.xatester.xaunit.execution.ILogger#log(java.lang.String, java.lang.String, java.util.List, com.elnetec.xatester.xaunit.execution.ILogger.Severity)
	 * @param tag
	 * @param title
	 * @param item
	 * @param severity
	 */
	 void log(String tag, String title, IDataItem item, Severity severity);

	 void log(String tag, String title, IDataContainer container, Severity severity);

	 void log(String tag, String title, List<IDataItem> items, Severity severity);

}
