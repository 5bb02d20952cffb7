/*
 * Asks the host which copybooks a module uses and which sub modules it calls, and turns the XML
 * answer into a ModuleInfo. The constructor fills a CopybookListBuilder with the module name and
 * source libraries, and getBuilder hands it over for the request. retrieve then parses the root
 * element of the response data through getModuleInfo.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.FTPProcessEnvironment;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.google.common.base.Optional;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;

public class ExtractModuleInfoStrategy extends AbstractSocketStrategy<FTPProcessEnvironment.ModuleInfo> {

	private final HostRequestMessage.CopybookListBuilder builder = new HostRequestMessage.CopybookListBuilder();

	public ExtractModuleInfoStrategy(IEnvironment.SocketType socketType, String moduleName,
			String mainSourceLibrary, List<String> sourceLibraries, ILogger logger, String tag) {
		super(socketType, logger, tag);
		this.builder.setComponentName(moduleName).setMainSourceLibrary(mainSourceLibrary).setSourceLibraries(sourceLibraries);
	}

	@Override
	protected HostRequestMessage.RequestBuilder<?> getBuilder() {
		return this.builder;
	}

	@Override
	public FTPProcessEnvironment.ModuleInfo retrieve(IProgressMonitor monitor) throws Exception {
		Element root = this.response.getResponseData().get();
		logger.log(tag, "Copybook list received from Host in responsedata", ILogger.Severity.VERBOSE); //$NON-NLS-1$
		return getModuleInfo(root);
	}
	
	/**
	 * parse XML to copybook names and possibly list of sub modules
	 */
	private FTPProcessEnvironment.ModuleInfo getModuleInfo(Element root) {
		// The result is named after the builder's first member name and has no dynamic value, so
		// the member list must hold at least one entry or get(0) throws.
		FTPProcessEnvironment.ModuleInfo info = new FTPProcessEnvironment.ModuleInfo(
				builder.getMemberNames().get(0), null);
		// A books element is required here, because JDOM's getChild returns null when it is
		// missing. The text of each book is added as one copybook name.
		List<Element> elementsOfBooks = root.getChild("books").getChildren("book");		 //$NON-NLS-1$ //$NON-NLS-2$
		for (Element element : elementsOfBooks) {
			logger.log(tag, "book:"+element.getText(), ILogger.Severity.VERBOSE); //$NON-NLS-1$
			info.copybookNames.add(element.getText());
		}
		
		// Sub modules are optional: without a submodules element the list stays empty.
		Element  subModulesEl = root.getChild("submodules");
		if (subModulesEl != null) {
			List<Element> elemMods = subModulesEl.getChildren("module");		 //$NON-NLS-1$ //$NON-NLS-2$
			for (Element element : elemMods) {
				String subName = element.getAttributeValue("name");  //$NON-NLS-1$
				Boolean isStatic = Boolean.parseBoolean(element.getAttributeValue("static"));  //$NON-NLS-1$
				// A module without a value attribute gets an absent Optional. For example, a
				// module with name X and no value becomes ModuleInfo X with an absent value.
				String dynamicValue = element.getAttributeValue("value");  //$NON-NLS-1$
				logger.log(tag, "submodule:"+subName, ILogger.Severity.VERBOSE); //$NON-NLS-1$
				info.subModules.add(new FTPProcessEnvironment.ModuleInfo(subName, Optional.fromNullable(dynamicValue)));
			}
		}
		
		// Logs the counts of copybooks and sub modules that were parsed.
		logger.log(tag, "Content parsed. Number of books:"+info.copybookNames.size()+ " number of submodules:"+info.subModules.size(), ILogger.Severity.VERBOSE); //$NON-NLS-1$
		return info;
	}
}
