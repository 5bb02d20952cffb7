/*
 * Reads and writes a test context as attributes and child elements of one XML element. parse
 * copies attributes into an AbstractContext.Builder, resolves the environment id through
 * EnvironmentRegistry, reads debugger-specific attributes depending on the debugger type, and
 * collects ExtensionData, References and PreReferences children. serialize writes the same names
 * from an IContext, so attribute names must stay identical in both methods for a round trip. The
 * consolidate flag of serialize decides whether user id, the platformruntime element and the
 * reference lists are written, and parse applies platformruntime only when the builder's
 * environment is an IConsolidatedEnvironment.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.AbstractContext;
import com.elnetec.xatester.xaunit.execution.CCLevelType;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.IContext.DebugType;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.platforms.EnvironmentRegistry;
import com.elnetec.xatester.xaunit.platforms.IConsolidatedEnvironment;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.AccessType;
import com.elnetec.xatester.xaunit.platforms.IEnvironmentType;
import com.elnetec.xatester.xaunit.platforms.ProxyEnvironment;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;
import org.eclipse.core.runtime.IPath;
import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * This class serializes the current test <code>context</code>. 
 *
 */
public class ContextParserHelper {

	/**
	 * Parses the given <code>root</code> element to build the test context.   
	 * 
	 * @param builder the test context builder.
	 * @param root the root xml element. 
	 * @param contextPath the given context path.
	 * @throws ParseException if the root element cannot be parsed.  
	 * @throws FileNotFoundException if a file cannot be found.
	 * @throws JDOMException if a JDOM exception occurs.
	 * @throws IOException if I/O exception occurs.
	 */
	@SuppressWarnings("unchecked")
	public static void parse(AbstractContext.Builder<?,?> builder, Element root, Optional<IPath> contextPath) throws ParseException, FileNotFoundException, JDOMException, IOException {
		if (contextPath.isPresent()) {
			builder.setPath(contextPath.get());
		}
		builder.setPassword(Optional.fromNullable("dummy"));
		builder.setRepositoryId(root.getAttributeValue("repositoryId"));
		// An environment already set on the builder wins; the environment attribute is only read,
		// and only required, when the builder has none.
		if (builder.getEnvironment() == null) {
			String platformAdapterId = root.getAttributeValue("environment"); 
			if (Strings.isNullOrEmpty(platformAdapterId)) {
				throw new ParseException("The environment attribute must be defined and contain a valid id",  root);
			}
			Optional<IEnvironment> platformAdapter = EnvironmentRegistry.getInstance().getEnvironment(platformAdapterId);
			// An id the registry does not know does not fail the parse; a ProxyEnvironment is
			// built from that id instead.
			if (!platformAdapter.isPresent()) {
				builder.setEnvironment(new ProxyEnvironment(platformAdapterId));
			} else {
				builder.setEnvironment(platformAdapter.get());
			}
		}
		// Boolean.parseBoolean returns false for a missing attribute or any text other than "true"
		// (case ignored), so these flags default to false.
		builder.setRemote(Boolean.parseBoolean(root.getAttributeValue("remote")));
		builder.setUseSimulations(Boolean.parseBoolean(root.getAttributeValue("useSimulations")));
		builder.setUploadResult(Boolean.parseBoolean(root.getAttributeValue("uploadResult")));
		ILogger.Severity logLevel = Severity.fromString(root.getAttributeValue("logLevel"));
		builder.setLogLevel(logLevel);
		
		// Numeric settings are set only when the attribute is a valid integer for
		// IntegerValidator; a missing or non-numeric value leaves the builder unchanged. For
		// example timeout="30" sets 30, while timeout="abc" is skipped.
		if (IntegerValidator.getInstance().isValid(root.getAttributeValue("timeout"))) {
			builder.setTimeout(Integer.parseInt(root.getAttributeValue("timeout")));
		}
		if (IntegerValidator.getInstance().isValid(root.getAttributeValue("readTimeout"))) {
			builder.setReadTimeout(Integer.parseInt(root.getAttributeValue("readTimeout")));
		}
		if (IntegerValidator.getInstance().isValid(root.getAttributeValue("jobInfoInterval"))) {
			builder.setJobInfoInterval(Integer.parseInt(root.getAttributeValue("jobInfoInterval")));
		}
		if (!Strings.isNullOrEmpty(root.getAttributeValue("userid"))) {
			builder.setUserId(root.getAttributeValue("userid"));
		}
		if (!Strings.isNullOrEmpty(root.getAttributeValue("accountinfo"))) {
			builder.setAccountInfo(root.getAttributeValue("accountinfo"));
		}
		if (!Strings.isNullOrEmpty(root.getAttributeValue("datasetHQL"))) {
			builder.setDatasetHQL(root.getAttributeValue("datasetHQL"));
		}
		// debuggerType is applied first and iscc="true" then overrides it with CODECOVERAGE; the
		// branches below test the resulting type, so this order decides which coverage attributes
		// are read.
		builder.setDebuggerType(DebugType.fromString(root.getAttributeValue("debuggerType")));
		if (Boolean.parseBoolean(root.getAttributeValue("iscc"))) {
			builder.setDebuggerType(DebugType.CODECOVERAGE);
		}
		if (builder.getDebuggerType() == DebugType.CODECOVERAGE) {
			// ccport is parsed only when ccip is present and without the IntegerValidator check,
			// so a ccip with a missing or non-numeric ccport throws NumberFormatException.
			if (root.getAttributeValue("ccip") != null) {
				builder.setCodeCoverageIP(root.getAttributeValue("ccip"));
				builder.setCodeCoveragePort(Integer.parseInt(root.getAttributeValue("ccport")));
			}
			builder.setCodeCoverageLevel(CCLevelType.fromValue(root.getAttributeValue("cclevel")));
			builder.setCodeCoverageTag(root.getAttributeValue("cctag"));
			builder.setCodeCoverageAccessType(AccessType.fromString(root.getAttributeValue("ccAccessType")));
		}
		// These attributes are read only for CCEXPEDITER; empty string values leave the builder
		// unchanged, while ccreset and ccshow fall back to false through parseBoolean.
		if (builder.getDebuggerType() == DebugType.CCEXPEDITER)
		{
			if (!Strings.isNullOrEmpty(root.getAttributeValue("ccrepository"))) {
				builder.setCCRepository(root.getAttributeValue("ccrepository"));
			}
			if (!Strings.isNullOrEmpty(root.getAttributeValue("ccsystem"))) {
				builder.setCCSystem(root.getAttributeValue("ccsystem"));
			}
			if (!Strings.isNullOrEmpty(root.getAttributeValue("cctestid"))) {
				builder.setCCTestID(root.getAttributeValue("cctestid"));
			}
			if (!Strings.isNullOrEmpty(root.getAttributeValue("ccprogramtype"))) {
				builder.setCCProgramType(root.getAttributeValue("ccprogramtype"));
			}
			builder.setresetCodeCoverage(Boolean.parseBoolean(root.getAttributeValue("ccreset")));
			builder.setshowCodeCoverageReport(Boolean.parseBoolean(root.getAttributeValue("ccshow")));
		}
		
		// platformruntime is applied only when the element exists and the resolved environment is
		// an IConsolidatedEnvironment; otherwise it is ignored.
		if (root.getChild("platformruntime", root.getNamespace())!= null && builder.getEnvironment() instanceof IConsolidatedEnvironment) {
			IConsolidatedEnvironment adapter = (IConsolidatedEnvironment)builder.getEnvironment();
			Element platformRuntimeEl = root.getChild("platformruntime", root.getNamespace());
			// Every attribute, including database, driver, uri and environmenttype, is also put
			// into the data values map split on commas; for example hosts="a,b" becomes the list
			// ["a", "b"].
			for(Attribute attr: platformRuntimeEl.getAttributes()) {
				adapter.getDataValues().put(attr.getName(), Lists.newArrayList(StringUtils.split(attr.getValue(), ",")));
			}
			adapter.setDatabaseName(platformRuntimeEl.getAttributeValue("database"));
			adapter.setDriverName(platformRuntimeEl.getAttributeValue("driver"));
			adapter.setDriverURL(platformRuntimeEl.getAttributeValue("uri"));
			Optional<IEnvironmentType> type = EnvironmentRegistry.getInstance().getEnvironmentType(platformRuntimeEl.getAttributeValue("environmenttype"));
			// Unlike an unknown environment id, an unknown environment type fails the parse with
			// ParseException.
			if (!type.isPresent()) {
				throw new ParseException("The environment type is not known:" + platformRuntimeEl.getAttributeValue("environmenttype"));
			}
			adapter.setEnvironmentType(type.get());
		}
		// useRepository defaults to true when absent; serialize writes the attribute only when it
		// is false, which keeps the round trip consistent.
		if (!Strings.isNullOrEmpty(root.getAttributeValue("useRepository"))) {
			builder.setUseRepository(Boolean.parseBoolean(root.getAttributeValue("useRepository")));
		} else {
			builder.setUseRepository(true);
		}
		if (!Strings.isNullOrEmpty(root.getAttributeValue("skeletonDirectoryPath"))) {
			builder.setSkeletonDirectoryPath(root.getAttributeValue("skeletonDirectoryPath"));
		}
		List<Element> extensionEls = root.getChildren("ExtensionData", root.getNamespace()); 
		for(Element extensionEl: extensionEls) {
			String componentName = extensionEl.getAttributeValue("componentName");
			String componentId = extensionEl.getAttributeValue("componentId");
		
			// Without componentName the block becomes the context-wide extension data; with one it
			// is stored for that component, and a non-empty componentId is recorded as well.
			// serialize writes an empty componentId when none is known, which this check skips.
			if (componentName == null) {
				builder.addExtensionData(ExtensionDataParser.parse(extensionEl));
			} else {
				builder.addExtensionData(componentName, ExtensionDataParser.parse(extensionEl));
				if (!Strings.isNullOrEmpty(componentId)) {
					builder.addComponentId(componentName, componentId);
				}
			}
		}
		List<Element> referencesEls = root.getChildren("References", root.getNamespace()); 
		for(Element extensionEl: referencesEls) {
			String componentName = extensionEl.getAttributeValue("componentName");
			// Reference children are looked up in ParserContants.DEFAULT_NAMESPACE, while their
			// container elements are looked up in the root's namespace.
			for(Element refEl: extensionEl.getChildren("Reference", ParserContants.DEFAULT_NAMESPACE)) {
				builder.addReference(componentName, IReferenceSerializer.parse(refEl));
			}
		}
		List<Element> prereferencesEls = root.getChildren("PreReferences", root.getNamespace()); 
		for(Element extensionEl: prereferencesEls) {
			String componentName = extensionEl.getAttributeValue("componentName");
			for(Element refEl: extensionEl.getChildren("Reference", ParserContants.DEFAULT_NAMESPACE)) {
				builder.addPreReference(componentName, IReferenceSerializer.parse(refEl));
			}
		}
	}

	/**
	 * Serializes the given <code>context</code>.
	 * 
	 * @param root the root element.
	 * @param context the test context. 
	 * @param consolidate <code>true</code> if the context should be serialized with its environment and the dataset references.
	 * @throws FileNotFoundException if a file cannot be found.
	 * @throws JDOMException if a JDOM exception occurs.
	 * @throws IOException if an I/O exception occurs.
	 */
	public static void serialize(Element root, IContext context, boolean consolidate) throws FileNotFoundException, JDOMException, IOException {
		// context.getEnvironment() must be non-null; these attributes are written on every call,
		// while the optional values below are written only when present.
		root.setAttribute("environment", context.getEnvironment().getId());
		root.setAttribute("logLevel", context.getLogLevel().name());
		root.setAttribute("remote", Boolean.toString(context.isRemote()));
		root.setAttribute("useSimulations", Boolean.toString(context.isUseSimulations()));
		root.setAttribute("uploadResult", Boolean.toString(context.isUploadResult()));
		root.setAttribute("timeout", Integer.toString(context.getTimeout()));
		root.setAttribute("readTimeout", Integer.toString(context.getReadTimeout()));
		root.setAttribute("debuggerType", context.getDebuggerType().name());
		root.setAttribute("jobInfoInterval", Integer.toString(context.getJobInfoInterval()));
		if (context.getAccountInfo().isPresent()) {
			root.setAttribute("accountinfo", context.getAccountInfo().get());
		}
		if (context.getDatasetHQL().isPresent()) {
			root.setAttribute("datasetHQL", context.getDatasetHQL().get());
		}
		if (context.getRepositoryId().isPresent()) {
			root.setAttribute("repositoryId", context.getRepositoryId().get());
		}
		if (!context.isUseRepository()) {
			root.setAttribute("useRepository", Boolean.toString(context.isUseRepository()));
		}
		if (context.getSkeletonDirectoryPath().isPresent()) {
			root.setAttribute("skeletonDirectoryPath", context.getSkeletonDirectoryPath().get());
		}
		if (consolidate) {
			// userid falls back to the JVM's user.name system property when the context has none.
			root.setAttribute("userid", context.getUserId() == null ? System.getProperty("user.name") : context.getUserId());
			Element runtimeEl = new Element("platformruntime", root.getNamespace());
			for(Map.Entry<String, List<String>> entry: context.getEnvironment().getDataValues().entrySet()) {
				// Keys with an empty value list are not written, so parse does not recreate them.
				if(entry.getValue().size() > 0) {
					runtimeEl.setAttribute(entry.getKey(), StringUtils.join(entry.getValue(), ","));
				}		
				runtimeEl.setAttribute("database", Strings.nullToEmpty(context.getEnvironment().getDefaultDatabase()));
				runtimeEl.setAttribute("driver", context.getEnvironment().getDriverName());
				runtimeEl.setAttribute("uri", context.getEnvironment().getDriverURL());
				runtimeEl.setAttribute("environmenttype", context.getEnvironment().getEnvironmentType().getId());
			}	
			root.addContent(runtimeEl);
		}
		
		if (context.getDebuggerType() == DebugType.CODECOVERAGE) {
			if (context.getCodeCoverageIP().isPresent()) {
				root.setAttribute("ccip", context.getCodeCoverageIP().get());
				root.setAttribute("ccport", Integer.toString(context.getCodeCoveragePort()));
			}
			root.setAttribute("cclevel", Strings.nullToEmpty(context.getCodeCoverageLevel().getValue()));
			root.setAttribute("cctag", Strings.nullToEmpty(context.getCodeCoverageTag()));
			root.setAttribute("ccAccessType", Strings.nullToEmpty(context.getCodeCoverageAccessType().name()));
		}	
		if (context.getDebuggerType() == DebugType.CCEXPEDITER) {
			if(context.getCCRepository().isPresent()){
				root.setAttribute("ccrepository", Strings.nullToEmpty(context.getCCRepository().get()));
			}
			if(context.getCCSystem().isPresent()){
				root.setAttribute("ccsystem", Strings.nullToEmpty(context.getCCSystem().get()));
			}
			if(context.getCCTestID().isPresent()){
				root.setAttribute("cctestid", Strings.nullToEmpty(context.getCCTestID().get()));
			}
			if(context.getCCProgramType().isPresent()){
				root.setAttribute("ccprogramtype", Strings.nullToEmpty(context.getCCProgramType().get()));
			}
			
			root.setAttribute("ccreset", Boolean.toString(context.isResetCodeCoverage()));
			root.setAttribute("ccshow", Boolean.toString(context.showCodeCoverageReport()));
		}
		ExtensionData data = context.getExtensionData();
		
		// The context-wide extension data is written first without componentName, which parse
		// routes to addExtensionData(ExtensionData); each per-component block follows with its
		// componentName.
		Element extensionEL = ExtensionDataSerializer.toXML(data);
		root.addContent(extensionEL);
		for(Map.Entry<String, ExtensionData> entry: context.getComponentExtensionDatas().entrySet()) {
			extensionEL = ExtensionDataSerializer.toXML(entry.getValue());
			extensionEL.setAttribute("componentName", entry.getKey());
			// Component ids are looked up with the lower-cased component name; a name whose
			// lower-cased form has no id gets an empty componentId attribute.
			String id = context.getComponentIds().get(entry.getKey().toLowerCase());
			extensionEL.setAttribute("componentId", Strings.nullToEmpty(id));
			root.addContent(extensionEL);
		}
		if (consolidate) {
			// References and PreReferences are written only when consolidating; each component
			// gets one container element with one child per IReference, which parse reads back
			// under the same componentName.
			for(Map.Entry<String, List<IReference>> entry: context.getComponentReferences().entrySet()) {
				extensionEL = new Element("References", root.getNamespace());
				extensionEL.setAttribute("componentName", entry.getKey());
				for(IReference reference: entry.getValue()) {
					extensionEL.addContent(IReferenceSerializer.toXML(reference));
				}
				root.addContent(extensionEL);
			}
			for(Map.Entry<String, List<IReference>> entry: context.getComponentPreReferences().entrySet()) {
				extensionEL = new Element("PreReferences", root.getNamespace());
				extensionEL.setAttribute("componentName", entry.getKey());
				for(IReference reference: entry.getValue()) {
					extensionEL.addContent(IReferenceSerializer.toXML(reference));
				}
				root.addContent(extensionEL);
			}
		}
	}
}
