/*
 * Requests system information from the host over a socket and maps the XML reply into a Sysinfo
 * bean. The constructor creates a GetSysinfoBuilder that carries no parameters, and getBuilder
 * hands it to the inherited base class. retrieve reads the reply from the inherited response field
 * and passes its root to getSysinfo. getSysinfo copies three top-level values and one Operation
 * entry per operation element.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;

public class GetSysinfoStrategy extends AbstractSocketStrategy<GetSysinfoStrategy.Sysinfo>{	
	/**
	 * Plain holder for the reply: three text values plus the operation list, in reply order.
	 */
	public static class Sysinfo {
		public static class Operation {
			private String name;
			private String module;
			private String ddname;
			private String dsname;
			private String member;
			
			public String getName() {
				return name;
			}
			public String getModule() {
				return module;
			}
			public String getDdname() {
				return ddname;
			}
			public String getDsname() {
				return dsname;
			}
			public String getMember() {
				return member;
			}
			public void setName(String name) {
				this.name = name;
			}
			public void setModule(String module) {
				this.module = module;
			}
			public void setDdname(String ddname) {
				this.ddname = ddname;
			}
			public void setDsname(String dsname) {
				this.dsname = dsname;
			}
			public void setMember(String member) {
				this.member = member;
			}
		}
		
		private String resultcode;
		private String path;
		private String replgd;
		
		public String getResultcode() {
			return resultcode;
		}
		public String getPath() {
			return path;
		}
		public String getReplgd() {
			return replgd;
		}
		public void setResultcode(String resultcode) {
			this.resultcode = resultcode;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public void setReplgd(String replgd) {
			this.replgd = replgd;
		}
		
		/**
		 * Starts as an empty list so getSysinfo can append without a null check. The getter
		 * returns this live list, and setOperations replaces it outright.
		 */
		private List<Operation> operations = new ArrayList<Operation>();

		public List<Operation> getOperations() {
			return operations;
		}

		public void setOperations(List<Operation> operations) {
			this.operations = operations;
		}
		
		
	}
	
	private final HostRequestMessage.GetSysinfoBuilder builder;
	
	public GetSysinfoStrategy(final IEnvironment.SocketType socketType, final ILogger logger, final String tag) {
		super(socketType, logger, tag);
		this.builder = new HostRequestMessage.GetSysinfoBuilder();
	}

	@Override
	protected HostRequestMessage.RequestBuilder<?> getBuilder() {
		return builder;
	}

	@Override
	public Sysinfo retrieve(IProgressMonitor monitor) throws Exception {
		final Element root = response.getResponseData().get();
		logger.log(tag, "Sysinfo received from Host in responsedata", ILogger.Severity.VERBOSE);
		return getSysinfo(root);
		
	}
	
	/**
	 * Builds a fresh Sysinfo from the reply root; it reads but never changes the XML.
	 */
	private Sysinfo getSysinfo(final Element root) {
		final Sysinfo info = new Sysinfo();
		// Each of these three values is null when its element is missing from the reply.
		info.setResultcode(root.getChildText("resultcode"));
		info.setPath(root.getChildText("path"));
		info.setReplgd(root.getChildText("replgd"));
		
		// getChild returns null when there is no operations element, which makes this line throw a
		// NullPointerException. An operations element with no operation children yields an empty
		// list and no entries.
		final List<Element> operations = root.getChild("operations").getChildren("operation");
		for (final Element operationEl : operations) {
			final Sysinfo.Operation operation = new Sysinfo.Operation();
			operation.setName(operationEl.getChildText("name"));
			operation.setModule(operationEl.getChildText("module"));
			// nullToEmpty turns a missing dsname, ddname or member into "", while a missing name
			// or module stays null.
			operation.setDsname(Strings.nullToEmpty(operationEl.getChildText("dsname")));
			operation.setDdname(Strings.nullToEmpty(operationEl.getChildText("ddname")));
			operation.setMember(Strings.nullToEmpty(operationEl.getChildText("member")));
			info.getOperations().add(operation);
		}
		
		return info;
	}

	
}
