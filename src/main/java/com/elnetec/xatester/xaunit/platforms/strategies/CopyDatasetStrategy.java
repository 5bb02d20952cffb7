/*
 * Copies a host dataset to a named or generated target and returns the target name. The
 * constructor fills a CopyDSNBuilder with one copy pair, plus account info and dataset HQL when
 * the context has them, and the inherited execute() sends the request. retrieve() asks the
 * communicator to clean up, logs any failure only as a warning, and returns the target dataset
 * name.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.util.DatasetNameUtil;
import com.google.common.base.Strings;

import org.eclipse.core.runtime.IProgressMonitor;

public class CopyDatasetStrategy extends AbstractSocketandFTPStrategy<String>
{
	private final HostRequestMessage.CopyDSNBuilder builder = new HostRequestMessage.CopyDSNBuilder();
	private String resultDSN;
	
	public CopyDatasetStrategy(String fromDSN, String toDSN, String hostUserDir, IExecutionContext context) {
		super(hostUserDir, context);	
		// With a null or empty toDSN, the target name comes from DatasetNameUtil. The same
		// generated name is sent in the request and later returned by retrieve().
		if (Strings.isNullOrEmpty(toDSN)) {
			this.resultDSN = DatasetNameUtil.generateDSN("XASNAP", "COPIED");
			builder.addCopy(fromDSN, resultDSN);
		}
		else {
			this.resultDSN = toDSN;
			builder.addCopy(fromDSN, toDSN);
		}
		
		if (context.getAccountInfo().isPresent()) {
			builder.setAccountInfo(context.getAccountInfo().get());
		}
		
		if (context.getDatasetHQL().isPresent()) {
			builder.setDatasetHQL(context.getDatasetHQL().get());
		}
	}	
		
	@Override
	protected HostRequestMessage.RequestBuilder<?> getBuilder() {
		return builder;
	}	
	

	@Override
	public void submit() throws Exception {		
	}
	
	@Override
	public String retrieve(IProgressMonitor monitor) throws Exception {	
		try {
			// Cleanup errors are caught, so a completed copy still returns its dataset name.
			hostCommunicator.cleanup();
		}
		catch(Exception e) {
			logger.log(tag, "Unable to cleanup files at the server. "+e.getMessage(), ILogger.Severity.WARNING);
		}
		return resultDSN;
	}
}
