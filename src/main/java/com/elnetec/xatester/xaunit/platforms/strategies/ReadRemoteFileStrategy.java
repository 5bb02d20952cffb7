/*
 * Reads records from a host dataset by exchanging XML files with the host and maps them back into
 * data containers. The constructor fills a ReadDatasetBuilder with dataset name, code page, log
 * level, record range, template and result file names, plus optional account info and DatasetHQL.
 * submit uploads an XML template built from a sample of the named data definition; retrieve later
 * downloads the records file, parses it and converts each child element into an IDataContainer,
 * cleaning up host files whatever the outcome.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.exceptions.MetadataConformingException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.ReadRemoteFileComponent;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.HostXMLMapper;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.util.FTPHostClient;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ReadRemoteFileStrategy extends AbstractSocketandFTPStrategy<List<IDataContainer>> {

	/**
	 * Template file name, used both as the upload target in submit and as the request's input file
	 * path, so the request names the file submit writes.
	 */
	private static final String FILE_INPUT = "XAT_template.xml";
	/**
	 * Result file name passed as the request's output path; retrieve downloads a file of the same
	 * name.
	 */
	private static final String FILE_OUTPUT = "XAT_records.xml";
	
	private final ReadRemoteFileComponent component;
	/**
	 * Request builder filled in the constructor and returned by getBuilder.
	 */
	HostRequestMessage.ReadDatasetBuilder builder = new HostRequestMessage.ReadDatasetBuilder();
	
	public ReadRemoteFileStrategy(IExecutionContext context, String hostUserDir, ReadRemoteFileComponent component) {
		super(hostUserDir, context);
		this.component = component;
		builder.setDatasetName(component.getFileName())
                .setCodePage(context.getEnvironment().getCodepage())
                .setlogLevel(HostRequestMessage.LoglevelType.fromLogSeverity(context.getLogLevel()))
                .setInputFilePath(FILE_INPUT)
                .setOutputFilePath(FILE_OUTPUT)
				.setFirstRecord( component.getFirstRecord() )
				.setNumberOfRecords ( component.getNumberOfRecords());
		
		// Account info and DatasetHQL are added only when the context provides them; otherwise the
		// builder keeps its defaults.
		if (context.getAccountInfo().isPresent())
		{
			builder.setAccountInfo(context.getAccountInfo().get());
		}
		
        if (context.getDatasetHQL().isPresent())
		{
			builder.setDatasetHQL(context.getDatasetHQL().get());
		}
	}

	@Override
	public void submit() throws Exception
	{
		// Fails with IllegalArgumentException when the component names a data definition the
		// XaUnit does not contain.
		Optional<MDataContainer> mDataDefinition =  XaUnitUtil.getMDataDefinition(this.component.getmDataDefinitionName(), context.getXaUnit());
		Preconditions.checkArgument(mDataDefinition.isPresent(), "The mDataDefinition {} does not exist in XaUnit", this.component.getmDataDefinitionName());
		// The template is rendered from a sample container created from the definition, together
		// with empty extension data.
		IDataContainer sample = DataFactory.createSample( mDataDefinition.get());
		
		//upload template xml
		String hostXMLString = HostXMLMapper.toHostXMLString(mDataDefinition.get(), sample, ExtensionData.createBuilder().build());
		logger.log(tag, ILogger.Severity.VERBOSE_E, "Uploading template file to host with content:\n", hostXMLString);
        hostCommunicator.uploadFile(FILE_INPUT, hostXMLString);
		// Permissions 777 are set after the upload so any host user can read and write the
		// template.
		hostCommunicator.changePermissions(FILE_INPUT, "777");
	}
											   
	@Override
	public List<IDataContainer> retrieve(IProgressMonitor _monitor) throws Exception {
		try
		{
			logger.log( tag, ILogger.Severity.VERBOSE, "Retrieving read records from Host");
			
			// The definition is looked up again here; get() below relies on it being present,
			// which submit checks.
			Optional<MDataContainer> mDataDefinition =  XaUnitUtil.getMDataDefinition(this.component.getmDataDefinitionName(), context.getXaUnit());
			return hostCommunicator.retrieveFile("XAT_records.xml", new FTPHostClient.FileRetriever<List<IDataContainer>>()
			{
				@Override
				public List<IDataContainer> handle(InputStream is ) throws JDOMException, IOException, ParseException
				{
					List<IDataContainer> containers = new ArrayList<>();
					
					// Falls back to ISO8859-1 when the environment encoding is null or empty.
					String encoding = Strings.isNullOrEmpty(context.getEnvironment().getEncoding()) ?
					"ISO8859-1" : context.getEnvironment().getEncoding();
					// Carriage returns are removed first; the control-character scan below then
					// also strips line feeds and tabs, including any inside element text.
					String content = IOUtils.toString(is, encoding).replaceAll("\r", "");
					
			        int cindex = CharMatcher.javaIsoControl().indexIn(content);
	                if (cindex != -1)
	                { 
	                    logger.log(tag, ILogger.Severity.WARNING, "Text contained control character at position ", cindex, ", but it was removed automatically");
	                    content = CharMatcher.javaIsoControl().removeFrom(content);
	                }
	                
					logger.log(tag, ILogger.Severity.VERBOSE_E, "Content from host file: ",content);
					logger.log(tag, ILogger.Severity.VERBOSE_E, "Now parsing content as XML");
					SAXBuilder b = new SAXBuilder();
					// do not resolve external entities from host data
					b.setFeature("http://xml.org/sax/features/external-general-entities", false);
					b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					// Together with the two features above, entity references are left unexpanded
					// in the parsed tree.
					b.setExpandEntities(false);
					Element rootEl = b.build(new StringReader(content)).getRootElement();
					logger.log(tag, ILogger.Severity.VERBOSE_E, "Parsed successfull, now creating records");
			
					// Each direct child of the root is one record, converted in document order
					// against the definition and the component's referencable data.
					for (Element containerEl : rootEl.getChildren())
			        {
			            try{
			                IDataContainer container = HostXMLMapper.create().fromHostXML(containerEl, mDataDefinition.get(),
			                														component.getReferencableData().get() );
			                containers.add(container);
			            } catch (MetadataConformingException e) {
			                logger.log(tag, ILogger.Severity.ERROR,
			                        "Unable to parse record data received from host. " + e.getMessage());
			                // A record that does not match the definition is logged and rethrown
			                // as ParseException carrying the offending element, which ends the
			                // whole read and discards records already converted.
			                throw new ParseException(e.getMessage(), containerEl, e);
			            }
			        }
					
					return containers;
				}
			});
		}
		finally
		{
			try
			{
				// Cleanup runs after success or failure; its own errors are only logged as a
				// warning, so they do not replace the read's result or exception.
				hostCommunicator.cleanup();
			} 
			catch(Exception e)
			{
				logger.log(tag,  "Unable to cleanup files at the server. " + e.getMessage(), ILogger.Severity.WARNING);
			}
		}
	}

	@Override
	protected IHostRequestMessage.IBuilder getBuilder() {
		
		return builder;
	}
}
