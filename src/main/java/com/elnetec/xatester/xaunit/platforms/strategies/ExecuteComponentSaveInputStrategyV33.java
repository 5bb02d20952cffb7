/*
 * Runs a component once on the host in record-input mode and collects, for each mocked submodule,
 * the inputs it received. The constructor checks the component's metadata and extension data,
 * fills the module-execute request builder, and creates one simulation per mockup. submit then
 * uploads the module input and each mockup's host XML; on z/OS it also checks restore datasets and
 * deletes listed datasets. retrieve downloads each mockup's recorded file, parses it into data
 * containers and calls the communicator's cleanup. The simulations list, filled once in the
 * constructor, fixes which mockup files submit uploads and which recorded files retrieve fetches,
 * so the constructor must finish before either runs.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import static com.google.common.base.Preconditions.checkArgument;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ExtensionData.Builder;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IComponentType;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.ISnapshotData;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.data.SnapshotRestoreData;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IContext.DebugType;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.extensiondata.DataExtension;
import com.elnetec.xatester.xaunit.extensiondata.DataExtensionHelper;
import com.elnetec.xatester.xaunit.extensions.ComponentType;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage.EventType;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageV33.CallInterfaceType;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageV33.LoglevelType;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageV33.ModuleExecuteBuilder;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageV33.RequestBuilder;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageV33.RuntimeType;
import com.elnetec.xatester.xaunit.platforms.HostXMLMapper;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.FTPType;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.OSType;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.elnetec.xatester.xaunit.simulation.SimulationHelper;
import com.elnetec.xatester.xaunit.util.ExtensionDataMapper;
import com.elnetec.xatester.xaunit.util.FTPHostClient.FileRetriever;
import com.elnetec.xatester.xaunit.util.ReferencesHelper;
import com.elnetec.xatester.xaunit.util.SnapshotUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * The result maps each mockup simulation to the list of recorded inputs that were parsed for it.
 */
public class ExecuteComponentSaveInputStrategyV33 extends AbstractSocketandFTPStrategy<Map<ISimulation, List<IDataContainer>>> {

	private final IExecutionContext context;
	/**
	 * Record-input mode is switched on at creation; the constructor adds the rest, and getBuilder
	 * hands this same instance out.
	 */
	private final ModuleExecuteBuilder builder = new ModuleExecuteBuilder().setRecordInput(true);

	/**
	 * Holds simulations in the order of component.getMockups(); each one gets one uploaded mockup
	 * file and one retrieved recorded file.
	 */
	private final List<ISimulation> simulations = new ArrayList<>();
	/**
	 * Uploaded unchanged as the module input file in submit.
	 */
	private final String input;
	private final IComponent component;

	public ExecuteComponentSaveInputStrategyV33(IExecutionContext context, String hostUserDirectory,
			IComponent component, String input, FTPType ftpType) throws InvalidContextDataException, IOException {
		super(hostUserDirectory, context);
		this.context = context;
		this.input = input;
		this.component = component;
		// A missing metadata entry or unknown type fails through checkArgument with
		// IllegalArgumentException, not with the InvalidContextDataException used below.
		Optional<MComponentData> metaData = context.getMetaData(component.getComponentName());
		checkArgument(metaData.isPresent(), "No metadata is present for the component");
		Optional<IComponentType> componentType = ComponentType.fromId(metaData.get().getType());
		checkArgument(componentType.isPresent(), "Component type is not known: %s", metaData.get().getType());

		if (!context.getExtensionData(component.getComponentName()).isPresent()) {
			throw new InvalidContextDataException(StringUtils.join("No extensiondata for the module ",
					component.getComponentName(), " in the context"));
		}
		// Copies the component's existing extension data, then overlays values taken from the
		// environment; a mapper IllegalArgumentException becomes an InvalidContextDataException.
		Builder dataBuilder = ExtensionData.createBuilder()
				.fromExisting(context.getExtensionData(component.getComponentName()).get());
		List<DataExtension> dataExtensions = DataExtensionHelper
				.getDataExtensionsForComponent(componentType.get(), context.getEnvironment().getEnvironmentType(), true);
		try {
			ExtensionDataMapper.updateExtensionDataFromEnvironment(dataExtensions, dataBuilder, context.getEnvironment());
		} catch (IllegalArgumentException e) {
			throw new InvalidContextDataException("Required Execution data not available. " + e.getMessage());
		}
		ExtensionData runtimeData = dataBuilder.build();

		List<IReference> references = ReferencesHelper.getReferences(component, context, tag);
		// The environment type id must match a RuntimeType constant name, or Enum.valueOf throws
		// IllegalArgumentException; the callinterface value below has the same rule.
		String runtime = context.getEnvironment().getEnvironmentType().getId();
		Optional<List<String>> loadLibraries = runtimeData.getListValue("loadlibraries");
		Optional<String> loadLibrary = runtimeData.getValue("loadlibrary");
		Optional<String> db2id = runtimeData.getValue("db2id");
		Optional<String> db2plan = runtimeData.getValue("db2plan");
		Optional<String> applid = runtimeData.getValue("applid");
		Optional<String> callinterface = runtimeData.getValue("callinterface");

		// File paths come from createFileName: "XAT_" + "Module" + "" + "." + "i.xml" gives
		// "XAT_Module.i.xml" for input and "XAT_Module.o.xml" for output.
		builder.setMemberName(component.getComponentName()).setRollback(component.isRollback())
				.setRuntime(RuntimeType.valueOf(runtime)).setDebug(context.getDebuggerType() == DebugType.DEBUG)
				.setReferences(references).setInputFilePath(getInputFileName())
				.setlogLevel(LoglevelType.fromLogSeverity(context.getLogLevel()))
				.setOutputFilePath(getOutputFileName());
		// Each optional setting is passed on only when present; when it is absent, the builder
		// setter is not called.
		if (db2id.isPresent()) {
			builder.setDB2Id(db2id.get());
		}
		if (db2plan.isPresent()) {
			builder.setDB2Plan(db2plan.get());
		}
		if (applid.isPresent()) {
			builder.setCicsApplicationId(applid.get());
		}
		if (loadLibraries.isPresent()) {
			builder.setLoadLibraries(loadLibraries.get());
		}
		if (loadLibrary.isPresent()) {
			builder.setMainLoadLibrary(loadLibrary.get());
		}
		if (callinterface.isPresent()) {
			builder.setCallInterface(CallInterfaceType.valueOf(callinterface.get()));
		}
		builder.setContainsStaticSubModules(component.isContainsStaticSubmodule());

		// Any mockup that fails to build aborts the constructor with InvalidContextDataException;
		// mockups handled before it stay in the list and the builder.
		for (Mockup s : component.getMockups()) {
			try {
				ISimulation simulation = SimulationHelper.createMockup(context, s);
				simulations.add(simulation);
				builder.addMockup(s, getMockupFileName(s.getComponentName()));
			} catch (JDOMException | IOException | ParseException e) {
				throw new InvalidContextDataException(
						"Unable to create mockup for component: " + s.getComponentName(), e);
			}
		}
	}
	
	@Override
	protected RequestBuilder<?> getBuilder() {
		return builder;
	}

	@Override
	public void submit() throws Exception {
		// Restore checks run only on z/OS; other snapshot types fall through the default branch
		// unchecked.
		if (context.getEnvironment().getOSType() == OSType.ZOS) {
			// check that the datasets to restore exist at the host
			for (ISnapshotData i : this.component.getSnapshotData()) {
				switch (i.getType()) {
				case RESTORE:
					SnapshotRestoreData snapshotData = (SnapshotRestoreData) i;
					for (IReference r : context.getComponentReferences(this.component.getComponentName())) {
						// A restore dataset is checked only when some reference's raw JCL contains
						// its DD name, and once per such reference; a DD name found in no
						// reference causes no check.
						if (SnapshotUtil.containsDD(r.getRawJCL(), snapshotData.getDdName())) {
							logger.log(tag, StringUtils.join("Checking that the dataset ", snapshotData.getDatasetName(), " exists"), Severity.LOG);
							if (!hostCommunicator.datasetExists(snapshotData.getDatasetName())) {
								throw new InvalidContextDataException(StringUtils.join("The dataset ",
										snapshotData.getDatasetName(), " defined in the snapshot to be used for the data definition(dd) name: ",
										snapshotData.getDdName(), " does not exist at the host"));
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}

		// Used only in log messages.
		String moduleName = builder.getMemberNames().get(0);
		logger.log(tag, "Uploading input data for module " + moduleName, Severity.LOG);
		hostCommunicator.uploadFile(getInputFileName(), input);
		// Each uploaded file, input or mockup, gets permission 777 right after upload.
		hostCommunicator.changePermissions(getInputFileName(), "777");
		logger.log(tag, StringUtils.join("Input data for module ", moduleName,
				" was uploaded to FTP server in the file ", getInputFileName()), Severity.VERBOSE);

		for (ISimulation m : simulations) {
			// The uploaded content is this generated host XML; the verbose log below prints
			// m.getFileContent() instead.
			String mockupData = SimulationHelper.createHostXML(context, m, logger, tag);
			logger.log(tag, StringUtils.join("Uploading mockup data for sub module ", m.getComponentName(), " into file ",
					getMockupFileName(m.getComponentName())), Severity.LOG);
			if (logger.getLogLevel() == Severity.VERBOSE) {
				logger.log(tag, "Mockup data content:" + m.getFileContent(), Severity.VERBOSE);
			}
			hostCommunicator.uploadFile(getMockupFileName(m.getComponentName()), mockupData);
			hostCommunicator.changePermissions(getMockupFileName(m.getComponentName()), "777");
		}
		// Runs after all uploads; every dataset name listed by every component reference is
		// deleted, one by one.
		if (context.getEnvironment().getOSType() == OSType.ZOS) {
			for (IReference ref : context.getComponentReferences(this.component.getComponentName())) {
				for (String s : ref.getDatasetNamesToDelete()) {
					logger.log(tag, StringUtils.join("Deleting dataset ", s), Severity.LOG);
					hostCommunicator.deleteDataset(s);
				}
			}
		}
	
	}
		
	/**
	 * Reads notificationMessage, so it is meaningful only once a notification has been received;
	 * every event type other than VERIFICATION_FAILED gives false.
	 */
	public boolean containsValidationErrors() {
		if(notificationMessage.getEventType() == EventType.VERIFICATION_FAILED) {
			return true;
		}
		return false;
	}
	
	@Override
	public Map<ISimulation, List<IDataContainer>> retrieve(IProgressMonitor monitor) throws Exception {
		// A HashMap, so iterating the result does not follow the simulations order.
		Map<ISimulation, List<IDataContainer>> data = new HashMap<>();
		// The finally block calls cleanup even when a download or parse fails; a cleanup failure
		// is only logged, so an exception from the try block still propagates.
		try {

		for (ISimulation m : simulations) {
			logger.log(tag, ILogger.Severity.LOG, "Retrieving recorded input for Submodule/Mockup: ",
					m.getComponentName(), " from Host");
			// Fetches "XAT_Mock_<name>.o.xmlrec", the recorded counterpart of the uploaded
			// "XAT_Mock_<name>.o.xml".
			String mockupResults = hostCommunicator.retrieveFile(getRecordedMockupFileName(m.getComponentName()),
					new FileRetriever<String>() {

						@Override
						public String handle(InputStream is) throws IOException {
							// Decodes with the environment encoding, or ISO8859-1 when that is
							// null or empty.
							return IOUtils.toString(is, Strings.isNullOrEmpty(
									context.getEnvironment().getEncoding()) ? "ISO8859-1" :context.getEnvironment().getEncoding() );
						}
					});

			logger.log(tag, ILogger.Severity.VERBOSE, "Submodule/Mockup recorded input downloaded from Host");
			// The full raw dump is logged only when the level is exactly VERBOSE_E.
			if (logger.getLogLevel() == Severity.VERBOSE_E) {
				logger.log(tag, "Submodule/Mockup recorded input Host XML. Raw data:" + mockupResults,
						ILogger.Severity.VERBOSE_E);
			}

			List<IDataContainer> results = new ArrayList<>();

			// An empty download means the submodule was never called; an empty list is still
			// stored, so each simulation gets a map entry.
			if (!Strings.isNullOrEmpty(mockupResults)) {
				logger.log(tag, ILogger.Severity.VERBOSE, "Raw data from host: ", mockupResults);
				// This local builder shadows the request builder field. External entities,
				// external DTD loading and entity expansion are turned off before parsing.
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				builder.setExpandEntities(false);
				// The recorded text is wrapped in one <root> element because it can hold several
				// top-level records, which would not parse as a document on their own; the
				// already-decoded string is re-encoded as UTF-8.
				Document d = builder.build(IOUtils.toInputStream(StringUtils.join("<root>", mockupResults, "</root>"), "UTF-8"));
				Element mockupResultRoot = d.getRootElement();

				logger.log(tag, ILogger.Severity.INFO, "Number of submodule recorded input for component ",
						m.getComponentName(), " is ", mockupResultRoot.getChildren().size());
				for (Element e : mockupResultRoot.getChildren()) {
					// Each child record is mapped with the simulation's data container and the
					// component's referencable data; Guava's Optional.get throws
					// IllegalStateException if that data is absent.
					IDataContainer s = HostXMLMapper.create().fromHostXML(e, m.getMDataContainer(),
							component.getReferencableData().get());
					results.add(s);
				}
			} else {
				logger.log(tag, ILogger.Severity.WARNING,
						"Submodule recorded input was empty. The submodule ", m.getComponentName(),
						" was not called by the module");
			}
			data.put(m, results);
		}

		} finally {
			try {
				hostCommunicator.cleanup();
			 } catch (Exception e) {
				logger.log(tag, "Unable to cleanup files at the server. " + e.getMessage(), Severity.WARNING);
			}
		}

		return data;
	}

	@Override
	public Map<ISimulation, List<IDataContainer>> handleError(String errorMessage, Exception e) throws Exception {
		if (e instanceof SocketException) {
			throw new ExecutionStoppedException("Connection to host was lost. "+e.getMessage(), e);
		} else if (e instanceof SocketTimeoutException) {
			throw new ExecutionStoppedException(StringUtils.join("Connection to host timed out while executing"), e);
		} else if (e instanceof RuntimeException) {
			context.getLogger().log(tag, StringUtils.join(errorMessage, ". ", e.getMessage()), e);
		}
		throw new ExecutionStoppedException(errorMessage + ". " + e.getMessage(), e);
	}


	
	/**
	 * For submodule "SUB1" this gives "XAT_Mock_SUB1.o.xml", the name registered with the builder
	 * and used for upload.
	 */
	protected String getMockupFileName(String submoduleName) {
		return createFileName("Mock_" + submoduleName, "o.xml");
	}

	/**
	 * Same stem as getMockupFileName with extension "o.xmlrec", e.g. "XAT_Mock_SUB1.o.xmlrec".
	 */
	protected String getRecordedMockupFileName(String submoduleName) {
		return createFileName("Mock_" + submoduleName, "o.xmlrec");
	}
	
	/**
	 * Shared by the request builder and submit, so the upload path matches the path the request
	 * names.
	 */
	protected String getInputFileName() {
		return createFileName("Module", "i.xml");
	}
	
	/**
	 * Passed to the builder only; retrieve does not download this file.
	 */
	protected String getOutputFileName() {
		return createFileName("Module", "o.xml");
	}
	
	/**
	 * Adds the "XAT_" prefix and joins name and extension with a dot; the empty string adds
	 * nothing, so ("Module", "o.xml") gives "XAT_Module.o.xml".
	 */
	protected String createFileName(String fileName, String extension) {
		return "XAT_" + fileName + "" + "." + extension;
	}
	
}
