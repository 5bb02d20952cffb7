/*
 * Writes a set of records to a host dataset. It uploads the records as one XML file and sends a
 * write request describing the target dataset. The constructor fills the request builder from the
 * component's dataset attributes and from the execution context, and getBuilder returns that
 * builder to the base strategy. submit converts each record, using the component's data
 * definition, into a Record element under a Root element, uploads the result under a fixed name
 * and sets its permissions. retrieve logs host warnings, stores them in the execution cache and
 * cleans up server files in every case.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.WriteRemoteFileComponent;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.HostXMLMapper;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;

public class WriteRemoteFileStrategy extends AbstractSocketandFTPStrategy<Void> {

	private final WriteRemoteFileComponent component;
	HostRequestMessage.WriteDatasetBuilder builder = new HostRequestMessage.WriteDatasetBuilder();
	/**
	 * The same name serves as the builder's output file path and as the upload target, which keeps
	 * the request and the uploaded file in agreement.
	 */
	private static final String FILE_OUTPUT = "XAT_records.xml";
	
	public WriteRemoteFileStrategy(IExecutionContext context, String hostUserDir, WriteRemoteFileComponent component) {
		super(hostUserDir, context);
		this.component = component;
		
		builder.setDatasetName(component.getFileName())
				.setCodePage(context.getEnvironment().getCodepage())
				.setlogLevel(HostRequestMessage.LoglevelType.fromLogSeverity(context.getLogLevel()))
				.setOutputFilePath(FILE_OUTPUT)
				.setBlockSize(component.getBlockSize())
				.setDatasetName(component.getFileName())
				.setDatasetType(component.getDatasetType())
				.setDirectoryBlockCount(component.getDirectoryBlockCount())
				.setDisposition(component.getDisposition())
				.setMemberName(component.getMemberName())
				.setPrimaryAllocation(component.getPrimaryAllocation())
				.setRecordLength(component.getRecordLength())
				.setSecondaryAllocation(component.getSecondaryAllocation())
				.setUnitName(component.getUnitName())
				.setUnitType(component.getUnitType())
				.setVolumnName(component.getVolumnName())
				.setRecordFormat(component.getRecordFormat());
		// Account info and dataset HQL are set only when the context supplies them.
		if(context.getAccountInfo().isPresent()) {
			this.builder.setAccountInfo(context.getAccountInfo().get());
		}
		if(context.getDatasetHQL().isPresent()) {
			this.builder.setDatasetHQL(context.getDatasetHQL().get());
		}
	}

	@Override
	public void submit() throws Exception {
		
		Optional<MDataContainer> mDataDefinition = XaUnitUtil.getMDataDefinition(component.getmDataDefinitionName(), context.getXaUnit());
		// Fails with IllegalArgumentException when no definition with the component's name exists
		// in XaUnit.
		Preconditions.checkArgument(mDataDefinition.isPresent(), "The mDataDefinition {} does not exist in XaUnit", component.getmDataDefinitionName());
		
		// join records to create a single xml file
		StringBuilder b = new StringBuilder();
		b
			.append("<Root>").append("\n");
		for(IDataContainer container : component.getRecords()) {
			HostXMLMapper.toHostXMLString(mDataDefinition.get(), container, ExtensionData.createBuilder().build());
			Element rootEl = HostXMLMapper.toHostXML(mDataDefinition.get(), container, ExtensionData.createBuilder().build());
			// Each record's root element is renamed to Record, so all records become sibling
			// elements under Root.
			rootEl.setName("Record");
			b.append(HostXMLMapper.toString(rootEl)).append("\n");
		}
		b.append("</Root>");
		String content = b.toString();
		
		logger.log(tag, ILogger.Severity.VERBOSE_E, "File is being uploaded with content: ", content);
		
		hostCommunicator.uploadFile(FILE_OUTPUT, content);
		
		// adjust permissions
		this.hostCommunicator.changePermissions(FILE_OUTPUT, "777");
	}
	
	@Override
	public Void retrieve(IProgressMonitor monitor ) throws Exception {								
		
		try {
		// check logging result
		logger.log(tag, ILogger.Severity.VERBOSE, "Retrieving read records from Host");
		// Each host warning is logged on its own line and then added to the execution cache. Both
		// paths return null.
		if(!this.notificationMessage.getWarningMessages().isEmpty()) {
			logger.log(tag, ILogger.Severity.WARNING, "Execution resulted in warning messages from the host.");
			for(String warning : this.notificationMessage.getWarningMessages()) {
				logger.log(tag, ILogger.Severity.WARNING, warning);
			}
			this.context.getExecutionCache().addWarnings(this.notificationMessage.getWarningMessages());
			return null;
		}
		} finally {
			// A cleanup failure is only logged as a warning. It is not rethrown, so it cannot
			// replace the method's result or an earlier exception.
			try {
				this.hostCommunicator.cleanup();
			} catch (Exception e) {
				logger.log(tag, new StringBuilder().append("Unable to cleanup files at the server. ").append(e.getMessage()).toString(), ILogger.Severity.WARNING);
			}
		}
		
				
		return null;
	}

	@Override
	protected IHostRequestMessage.IBuilder getBuilder() {
		// Returns the single builder instance that the constructor configured.
		return this.builder;
	}

}
