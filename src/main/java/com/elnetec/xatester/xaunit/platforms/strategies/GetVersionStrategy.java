/*
 * Requests version details from the host over a socket and maps the XML reply into a ZosVersion
 * bean. The constructor creates a parameterless GetVersionBuilder, and getBuilder hands it to the
 * inherited base class. retrieve takes the reply root from the inherited response field and passes
 * it to getZosVersion. getZosVersion derives a trimmed hlq value and one Program per program
 * element.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;

public class GetVersionStrategy extends AbstractSocketStrategy<GetVersionStrategy.ZosVersion>{

	public static class ZosVersion {		
		public static class Program {
			private String name;
			private String date;
			private String version;

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getDate() {
				return date;
			}

			public void setDate(String date) {
				this.date = date;
			}

			public String getVersion() {
				return version;
			}

			public void setVersion(String version) {
				this.version = version;
			}

		}
		
		private String hlq;
		/**
		 * Starts empty so getZosVersion can append to it directly. The getter exposes this live
		 * list, and setPrograms replaces it.
		 */
		private List<Program> programs = new ArrayList<GetVersionStrategy.ZosVersion.Program>();
		
		public String getHlq() {
			return hlq;
		}

		public void setHlq(String hlq) {
			this.hlq = hlq;
		}
		
		public List<Program> getPrograms() {
			return programs;
		}

		public void setPrograms(List<Program> programs) {
			this.programs = programs;
		}		
	}
	
	private final HostRequestMessage.GetVersionBuilder builder;
	
	public GetVersionStrategy(final IEnvironment.SocketType socketType, final ILogger logger, final String tag) {
		super(socketType, logger, tag);
		this.builder = new HostRequestMessage.GetVersionBuilder();
	}
	
	@Override
	protected HostRequestMessage.RequestBuilder<?> getBuilder() {
		return builder;
	}

	@Override
	public ZosVersion retrieve(IProgressMonitor monitor) throws Exception {
		final Element root = response.getResponseData().get();
		logger.log(tag, "Copybook list received from Host in responsedata", ILogger.Severity.VERBOSE);
		return getZosVersion(root);
	}
	
	/**
	 * Creates a new ZosVersion for each call, so repeated calls share no list.
	 */
	private ZosVersion getZosVersion(final Element root) {
		final ZosVersion info = new ZosVersion();
		// Keeps the text before the last dot: "A.B.C" becomes "A.B", text without a dot is kept
		// whole, and a missing hlq element gives null.
		info.setHlq(StringUtils.substringBeforeLast(root.getChildText("hlq"), "."));
		
		// A missing programs element makes getChild return null and this line throw a
		// NullPointerException. An empty one gives no programs, and programs are added in document
		// order.
		final List<Element> operations = root.getChild("programs").getChildren("program");
		for (final Element operationEl : operations) {
			final ZosVersion.Program program = new ZosVersion.Program();
			// name, date and version are copied as raw text and are null when their elements are
			// missing.
			program.setName(operationEl.getChildText("name"));
			program.setDate(operationEl.getChildText("date"));
			program.setVersion(operationEl.getChildText("version"));
			info.getPrograms().add(program);
		}
		
		return info;
	}
}
