/*
 * Asks the host to extract metadata for a set of copybook members and converts the XML response
 * into a list of MData. The request is configured once in the constructor and handed out through
 * getBuilder. retrieve then reads the root element of the response data and passes it to
 * MComponentDataParser.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.data.MComponentDataParser;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;

public class ExtractComponentDataStrategy extends AbstractSocketStrategy<List<MData>> {

	private static final String SYSTEM_PROPERTY_EXTRACT_LOGGING = "extract.logging";
	private final HostRequestMessage.CopybookExtractBuilder builder;

	public ExtractComponentDataStrategy(IEnvironment.SocketType socketType, List<String> memberNames,
			String mainSourceLibrary, List<String> sourceLibraries, boolean useCopyReplace, boolean analyzeModule, ILogger logger, String tag) {
		super(socketType, logger, tag);
		this.builder = new HostRequestMessage.CopybookExtractBuilder().addCopybookNames(memberNames).setAnalyzeModule(analyzeModule)
			.setMainSourceLibrary(mainSourceLibrary).addSourceLibraries(sourceLibraries).setUseCopyReplace(useCopyReplace);
		// Extreme host logging is switched on only when the system property is exactly "true". An
		// unset property or any other value leaves the builder's log level untouched.
		if ("true".equals(System.getProperty(SYSTEM_PROPERTY_EXTRACT_LOGGING))) { //$NON-NLS-1$
			this.builder.setlogLevel(HostRequestMessage.LoglevelType.EXTREME);
		}		
	}

	@Override
	protected HostRequestMessage.RequestBuilder<?> getBuilder() {
		return this.builder;
	}

	@Override
	public List<MData> retrieve(IProgressMonitor monitor) throws Exception {

		Element root = this.response.getResponseData().get();
		logger.log(tag, "Copybook metadata received from Host in responsedata, now translating it", ILogger.Severity.VERBOSE); //$NON-NLS-1$
		// MComponentDataParser turns the response root into the returned MData list.
		return MComponentDataParser.parseDataContainerItems(root);
	}
}
