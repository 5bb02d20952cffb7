/*
 * Runs one host module with input recording turned on and returns, for each simulated sub module,
 * the data rows the host recorded as that sub module's input. The constructor checks the component
 * and context, sets the transfer encoding and fills a module-execute request builder, then
 * validates a trial build of it. submit uploads the module input and any mockup and selection
 * files, and retrieve downloads the recorded file and maps each element to a data container. The
 * builder, the host communicator's encoding and the fixed file names are shared by these steps, so
 * the constructor must finish before submit, and submit must run before retrieve.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.EncodingTypeVisitor;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IComponentType;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.data.Setup;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.extensiondata.DataExtension;
import com.elnetec.xatester.xaunit.extensiondata.DataExtensionHelper;
import com.elnetec.xatester.xaunit.extensions.ComponentType;
import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageValidator;
import com.elnetec.xatester.xaunit.platforms.HostXMLMapper;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.elnetec.xatester.xaunit.simulation.MockupSelectionRuleHelper;
import com.elnetec.xatester.xaunit.simulation.SimulationHelper;
import com.elnetec.xatester.xaunit.util.ExtensionDataMapper;
import com.elnetec.xatester.xaunit.util.FTPHostClient;
import com.elnetec.xatester.xaunit.util.ReferencesHelper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Strategy for executing component and directly recording the input of its sub modules
 * 
 *
 */
public class ExecuteComponentSaveInputStrategy extends AbstractSocketandFTPStrategy<Map<ISimulation, List<IDataContainer>>> {

	/**
	 * Request builder shared by the constructor, submit and getBuilder; recording of sub module
	 * input is switched on from the start.
	 */
	private final HostRequestMessage.ModuleExecuteBuilder builder = new HostRequestMessage.ModuleExecuteBuilder().setRecordInput(true);
    /**
     * Component whose mockups, setup and references drive both the request and the recorded-data
     * mapping.
     */
    private final IComponent component;
    /**
     * Resolved from the component's metadata type id; the constructor guarantees it is present, so
     * later get() calls do not fail.
     */
    private final Optional<IComponentType> componentType;
    /**
     * Fixed host file that retrieve downloads, holding the recorded sub module input.
     */
    private final static String RECORDED_FILENAME = "XAT_mockups.xmlrec";
    /**
     * Module input text uploaded unchanged by submit.
     */
    private final String input;

    public ExecuteComponentSaveInputStrategy(final IExecutionContext context, String hostTempFolder,
            final IComponent component, final String input, IEnvironment.FTPType ftpType) throws InvalidContextDataException, IOException {
        super(hostTempFolder, context);
        this.input = input;
        this.component = component;
        
        // Every later step needs metadata, so a missing entry stops construction with an
        // IllegalArgumentException from Preconditions.
        final Optional<MComponentData> metaData = context.getMetaData(component.getComponentName());
        Preconditions.checkArgument(metaData.isPresent(), "No metadata is present for the component");

        // Verify that component type is known 
        componentType = ComponentType.fromId(metaData.get().getType());
        Preconditions.checkArgument(componentType.isPresent(), "Component type is not known: %s",
                metaData.get().getType());
        // At most one mockup is allowed, because retrieve hands every recorded row to every
        // mockup; with one mockup the rows cannot be split wrongly.
        Preconditions.checkArgument(component.getMockups().size() < 2,
                "Only one sub module can be recorded per execution");
        
        // Extension data is read again below with get(), so its absence is turned into a context
        // error here first.
        if (!context.getExtensionData(component.getComponentName()).isPresent()) {
            throw new InvalidContextDataException(
                    StringUtils.join(new String[] { "No extensiondata for the module ", component.getComponentName(), " in the context" }));
        }
            
        // An explicit "encoding" value in the extension data wins; only without it is the encoding
        // derived from the metadata data container. Both branches set the communicator and the
        // builder alike, so the uploaded files and the host request use the same encoding.
        Optional<String> encodingStr = context.getExtensionData(component.getComponentName()).get().getValue("encoding");
        if (encodingStr.isPresent()) {
            FTPHostClient.EncodingType encodingType = FTPHostClient.EncodingType.fromString(encodingStr.get());
            logger.log(this.tag, ILogger.Severity.INFO, "Files will be transfered in encoding: " + encodingType.name());
            this.hostCommunicator.setEncodingType(encodingType);
            builder.setEncodingType(encodingType);
        } 
        else if (metaData.get().getMDataContainer().isPresent()) {
        	EncodingTypeVisitor visitor = new EncodingTypeVisitor();
        	metaData.get().getMDataContainer().get().accept(visitor);
            FTPHostClient.EncodingType encodingType = visitor.getEncodingType();
            logger.log(this.tag, ILogger.Severity.VERBOSE, "Files will be transfered in encoding: " + encodingType.name());
            this.hostCommunicator.setEncodingType(encodingType);
            builder.setEncodingType(encodingType);
        }
         
        // CICS runs reject file verification, DD substitutions, setup JCL and datasets to delete;
        // each case throws its own context error before any request data is built.
        if (context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsEnvironmentType) {
            if (component.getVerifyRemoteFileComponents().size() > 0) {
                throw new InvalidContextDataException(
                        StringUtils.join(new String[] { "Component cannot contain VerifyRemoteFile elements when executed in a CICS environment" }));
            }
            if (component.getSnapshotData().size() > 0) {
                throw new InvalidContextDataException(
                        StringUtils.join(new String[] { "Component cannot contain DD name substitutions when executed in a CICS environment" }));
            }
            // A setup with empty or null content passes this check, so a setup that only lists
            // datasets is caught by the next check instead.
            if (component.getSetup().isPresent() && !Strings.isNullOrEmpty(component.getSetup().get().getContent())) {
                throw new InvalidContextDataException(
                        StringUtils.join(new String[] { "Component cannot contain setup JCL when executed in a CICS environment" }));
            }
            if (component.getSetup().isPresent() && component.getSetup().get().getDatasetsToDelete().size() > 0) {
                throw new InvalidContextDataException(
                        StringUtils.join(new String[] { "Component cannot contain datasets to delete when executed in a CICS environment" }));
            }
        }

        // Starts from a copy of the component's extension data so environment values can be added
        // without replacing it.
        ExtensionData.Builder dataBuilder = ExtensionData
                .createBuilder()
                .fromExisting(context.getExtensionData(component.getComponentName()).get());

        List<DataExtension> dataExtensions = DataExtensionHelper.getDataExtensionsForComponent(componentType.get(),
                context.getEnvironment().getEnvironmentType(), true);
        try {
            // The mapper signals missing required values with IllegalArgumentException, which is
            // rethrown as a context error carrying the mapper's message.
            ExtensionDataMapper.updateExtensionDataFromEnvironment(dataExtensions, dataBuilder, context.getEnvironment());
        } catch (IllegalArgumentException e) {
            throw new InvalidContextDataException("Required Execution data not available. " + e.getMessage());
        }
        ExtensionData runtimeData = dataBuilder.build();
        
        // Main and pre-step references are gathered separately; each is rendered to text only for
        // the log, while the lists themselves go into the request.
        List<IReference> references = ReferencesHelper.getReferences(component, context, this.tag);
        List<IReference> preReferences = ReferencesHelper.getPreReferences(component, context, this.tag);
        
        Optional<String> refString = ReferencesHelper.calculateReference(references);
        Optional<String> prerefString = ReferencesHelper.calculateReference(preReferences);
        
        if (refString.isPresent()) {
            logger.log(tag, StringUtils.join(new String[] { "Final JCL setup for the component:", IOUtils.LINE_SEPARATOR, refString.get() }));
        }

        if (prerefString.isPresent()) {
            logger.log(tag, StringUtils.join(new String[] { "Final Pre JCL setup for the component:", IOUtils.LINE_SEPARATOR, prerefString.get() }));
        }
        // The environment type id must match a RuntimeType constant name, since valueOf below
        // throws IllegalArgumentException otherwise.
        String runtime = context.getEnvironment().getEnvironmentType().getId();

        Optional<List<String>> loadLibraries = runtimeData.getListValue("loadlibraries");
        Optional<List<String>> listingLibraries = runtimeData.getListValue("listinglibraries");
        Optional<List<String>> sysdebugLibraries = runtimeData.getListValue("sysdebuglibraries");
        Optional<String> loadLibrary = runtimeData.getValue("loadlibrary");
        Optional<String> db2id = runtimeData.getValue("db2id");
        Optional<String> db2plan = runtimeData.getValue("db2plan");
        Optional<String> applid = runtimeData.getValue("applid");
        Optional<String> channel = runtimeData.getValue("channel");
        Optional<String> callinterface = runtimeData.getValue("callinterface");
        Optional<String> amode24Str = runtimeData.getValue("amode24");
        // Missing "amode24" means false; a present value counts as true only if it reads "true" in
        // any letter case.
        boolean amode24 = amode24Str.isPresent() ? Boolean.parseBoolean(amode24Str.get()) : false;
        
        if (callinterface.isPresent()) {
        	// The stored call interface text must be an exact CallInterfaceType constant name, or
        	// valueOf throws.
        	builder.setCallInterface(HostRequestMessage.CallInterfaceType.valueOf(callinterface.get()));
        }

        // The input and output paths come from the same file-name helpers that submit and retrieve
        // use, so the host and this class agree on names. The environment qualifier set here is a
        // default that a context qualifier overrides below.
        builder.setMemberName(component.getComponentName()).setRollback(component.isRollback())
                .setRuntime(HostRequestMessage.RuntimeType.valueOf(runtime)).setAmode24(amode24)
                .setDebuggerType(context.getDebuggerType())
                .setReferences(references)
                .setPreReferences(preReferences)
                .setInputFilePath(getInputFileName())
                .setlogLevel(HostRequestMessage.LoglevelType.fromLogSeverity(context.getLogLevel()))
                .setCodePage(context.getEnvironment().getCodepage())
                .setLang(componentType.get().getId())
                .setOutputFilePath(getOutputFileName())
                .setDatasetHighLevelQualifier(context.getEnvironment().getDatasetHighLevelQualifier());

        
        if (context.getEnvironment().getSystemUserId().isPresent())
            builder.setSystemUserId(context.getEnvironment().getSystemUserId().get());
        if (context.getAccountInfo().isPresent())
            builder.setAccountInfo(context.getAccountInfo().get());
        // A context qualifier replaces the environment one and is also sent as the dataset HQL.
        if (context.getDatasetHQL().isPresent()) {
            builder.setDatasetHighLevelQualifier(context.getDatasetHQL().get());
            builder.setDatasetHQL(context.getDatasetHQL().get()); 
        }
        if (component.getJobName().isPresent()) {
            builder.setJobName(component.getJobName().get()); 
        }
        
        if (db2id.isPresent()) {
            builder.setDB2Id(db2id.get());
        }
        if (db2plan.isPresent()) {
            builder.setDB2Plan(db2plan.get());
        }
        if (applid.isPresent()) {
            builder.setCicsApplicationId(applid.get());
        }
        if (channel.isPresent()) {
            builder.setCicsChannel(channel.get());
        }
        if (loadLibraries.isPresent()) {
            builder.setLoadLibraries(loadLibraries.get());
        }
        if (loadLibrary.isPresent()) {
            builder.setMainLoadLibrary(loadLibrary.get());
        }
        if (listingLibraries.isPresent()) {
            builder.setListingLibraries(listingLibraries.get());
        }
        if (sysdebugLibraries.isPresent()) {
            builder.setSysDebugLibraries(sysdebugLibraries.get());
        }
        // Mockup names reach the request only when the context uses simulations, although submit
        // uploads the mockup file whenever the component has mockups.
        if (context.isUseSimulations()) {
            builder.setContainsStaticSubModules(component.isContainsStaticSubmodule());
            for (Mockup m : component.getMockups()) {
                builder.addMockup(m.getComponentName());
            }
        }
         
        // Datasets listed in the component setup are deleted first; repository reference datasets
        // follow unless the setup overrides them.
        if (component.getSetup().isPresent() && !component.getSetup().get().getDatasetsToDelete().isEmpty()) { 
            for (String dsn : component.getSetup().get().getDatasetsToDelete()) {
                builder.addDatasetToDelete(dsn);
            }
        }
        // Repository datasets are added when there is no setup or when the setup is not an
        // override, so an overriding setup keeps only its own list.
        if (!component.getSetup().isPresent() || (component.getSetup().isPresent() && !component.getSetup().get().isOverride())) {
            for (IReference ref : context.getComponentReferences(component.getComponentName())) {
                if (!ref.getDatasetNamesToDelete().isEmpty()) {
                    logger.log(tag, "Dataset from component repository definition will be deleted: ", ILogger.Severity.INFO);
                    for (String dsn : ref.getDatasetNamesToDelete()) {
                        builder.addDatasetToDelete(dsn);
                        logger.log(tag, ILogger.Severity.INFO, " Dataset : ", dsn);
                    }
                }
            }
        }

        builder.setUserId(context.getUserId()).setPassword("nopassword123456").setCertificate(context.getCertificate().orNull());

        // The trial message is built only to be validated against the context; the builder itself
        // stays in the field for getBuilder.
        HostRequestMessage tempMsg = builder.build();
        HostRequestMessageValidator.validate(tempMsg,context);
    }

    @Override
    protected HostRequestMessage.RequestBuilder<?> getBuilder() {
        // Hands out the same builder the constructor filled, so the request reflects all settings
        // made there.
        return builder;
    }

    /**
     * True when the transfer encoding is anything other than EBCDIC and the environment is either
     * CICS type, for example UTF16 with a CICS-MQ environment.
     */
    private boolean isCicsAndUnicode() {
        if (this.builder.getEncodingType() != FTPHostClient.EncodingType.EBCDIC &&
               ( context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsEnvironmentType || 
               context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsMQEnvironmentType)) {
            return true;
        }
        return false;
    }
    
    @Override
    public void submit() throws Exception {
        // The member name set in the constructor is the first entry, used here only for log text.
        String moduleName = builder.getMemberNames().get(0);
        logger.log(this.tag, "Uploading input data for module " + moduleName, ILogger.Severity.LOG);
        // Input is uploaded in the communicator's current encoding and opened to all users so the
        // host job can read it.
        hostCommunicator.uploadFile(getInputFileName(), this.input);
        hostCommunicator.changePermissions(getInputFileName(), "777");

        logger.log(this.tag, StringUtils.join(new String[] { "Input data for module ", moduleName,
                " was uploaded to FTP server in the file ", getInputFileName() }),
                ILogger.Severity.VERBOSE);

        // Mockup and selection files are written only when the component has mockups; without them
        // only the input file is uploaded.
        if (this.component.getMockups().size() > 0) {
            String mockupContent = SimulationHelper.createHostXML(context,
                    component.getMockups(), logger, this.tag);
            logger.log(this.tag,
                    ILogger.Severity.LOG,
                    StringUtils.join(new String[] {
                            "Uploading mockup data for sub modules into file ", getMockupFileName() }));
            logger.log(tag, ILogger.Severity.VERBOSE, "Mockup data content:\n", mockupContent);
            
            // In a CICS environment with a non-EBCDIC encoding, the mockup and selection files are
            // sent as EBCDIC, and the encoding is switched afterwards.
            if (isCicsAndUnicode()) {
                // set the file transfer encoding type to ebcdic then upload the mockup data file
                hostCommunicator.setupEncoding(FTPHostClient.EncodingType.EBCDIC);
            }
            hostCommunicator.uploadFile(getMockupFileName(), mockupContent);
            hostCommunicator.changePermissions(getMockupFileName(), "777");

            // Selection rules are built from both the rules and the mockups, and are uploaded only
            // when at least one rule exists.
            if (!component.getMockupSelectionRules().isEmpty()) {
                String selectionContent = MockupSelectionRuleHelper.createSelectionXML(context,
                        component.getMockupSelectionRules(), component.getMockups());
                logger.log(this.tag,
                        ILogger.Severity.LOG,
                        StringUtils.join(new String[] {
                                "Uploading mockup selection rules for sub modules into file ",
                                getMockupSelectionFileName() }));
                logger.log(tag, ILogger.Severity.VERBOSE, "Mockup selection data content:\n", selectionContent);                
                hostCommunicator.uploadFile(getMockupSelectionFileName(), selectionContent);
                hostCommunicator.changePermissions(getMockupSelectionFileName(), "777"); 
            }
            // Restores UTF16 rather than the encoding chosen in the constructor, so later
            // transfers in this run use UTF16.
            if (isCicsAndUnicode()) {
                // switch back to utf-16 encoding type
                hostCommunicator.setupEncoding(FTPHostClient.EncodingType.UTF16);
            }
        }
    }

    /**
     * True only for a VERIFICATION_FAILED event in the notification message held by the base
     * strategy; every other event type gives false.
     */
    public boolean containsValidationErrors() {
        if (this.notificationMessage.getEventType() == HostNotificationMessage.EventType.VERIFICATION_FAILED) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Returns one map entry per component mockup, keyed by a simulation built from that mockup; an
     * empty download gives an empty map.
     */
    @Override
    public Map<ISimulation, List<IDataContainer>> retrieve(IProgressMonitor monitor) throws Exception {
        try {
            Map<ISimulation, List<IDataContainer>> map = new HashMap<>();
            logger.log(this.tag, ILogger.Severity.LOG, "Retrieving recorded input for Submodule/Mockups from Host");
            // The file is decoded with the environment encoding, or ISO8859-1 when that setting is
            // null or empty.
            String output = this.hostCommunicator.retrieveFile(RECORDED_FILENAME, new FTPHostClient.FileRetriever<String>() {
                public String handle(InputStream is) throws IOException {
                    return org.apache.commons.io.IOUtils.toString(is,
                            Strings.isNullOrEmpty(context.getEnvironment().getEncoding()) ? "ISO8859-1" :  context.getEnvironment().getEncoding());
                }
            });
            logger.log(this.tag, ILogger.Severity.VERBOSE, "Submodules recorded input downloaded from Host");
            logger.log(this.tag, ILogger.Severity.VERBOSE_E, "Raw data:\n", output);
            if (Strings.isNullOrEmpty(output)) {
                logger.log(this.tag, ILogger.Severity.WARNING, "No sub modules data was available");
                return map;
            }
            // External general and parameter entities, external DTD loading and entity expansion
            // are all turned off, so parsing uses only the downloaded text.
            SAXBuilder b = new SAXBuilder();
            b.setFeature("http://xml.org/sax/features/external-general-entities", false);
            b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            b.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            b.setExpandEntities(false);
            // The recorded file is wrapped in one root element, because XML allows only a single
            // top-level element and the file can hold several record elements.
            Element el = b.build(org.apache.commons.io.IOUtils.toInputStream(StringUtils.join(
                    new String[] { "<root>", output, "</root>" }), "UTF8")).getRootElement();
            for (Mockup mockup : component.getMockups()) {
            	// A simulation is built for each mockup so its data container can describe how the
            	// recorded elements are read.
            	ISimulation dummySimulation = SimulationHelper.createMockup(context, mockup);
                MDataContainer mSubmoduleData = dummySimulation.getMDataContainer();
                List<IDataContainer> recordedData = new ArrayList<IDataContainer>();
                // Every child element becomes one data row, in file order; for example three
                // recorded calls give a list of three containers for the mockup.
                for (@SuppressWarnings("unchecked") Iterator<Element> it = el.getChildren().iterator(); it.hasNext();) {
                    Element element = it.next();
                    // The component's referencable data is read with get(), so an absent value
                    // throws here.
                    IDataContainer dataRow = HostXMLMapper.create().fromHostXML(element, mSubmoduleData,
                            component.getReferencableData().get());
                    recordedData.add(dataRow);
                }
                map.put(dummySimulation, recordedData);
            }
            return map;
        } catch (Throwable e) {
            throw e;
        } finally {
            // Cleanup runs after success or failure; a cleanup error is only logged as a warning
            // so it does not replace the result or the original exception.
            try {
                this.hostCommunicator.cleanup();
            } catch (Exception e) {
                this.logger.log(this.tag,
                        "Unable to cleanup files at the server. " + e.getMessage(),
                        ILogger.Severity.WARNING);
            }
        }
    }

    @Override
    public Map<ISimulation, List<IDataContainer>> handleError(String message, Exception e)
            throws Exception {
        // Lost and timed-out connections each get their own message; SocketTimeoutException is not
        // a SocketException, so both branches can be reached.
        if (e instanceof SocketException)
            throw new ExecutionStoppedException("Connection to host was lost. " + e.getMessage(), e);
        else if (e instanceof SocketTimeoutException)
            throw new ExecutionStoppedException(
                    StringUtils.join(new String[] { "Connection to host timed out while executing" }), e);
        else {
            // Runtime exceptions are also logged with their stack before being wrapped; any other
            // exception is only wrapped with the message.
            if (e instanceof RuntimeException) {
                this.context.getLogger().log(this.tag,
                        StringUtils.join(new String[] { message, ". ", e.getMessage() }), e);
            }
            throw new ExecutionStoppedException(message + ". " + e.getMessage(), e);
        }
    }
    
    /**
     * Gives "XAT_MockupRules.xml".
     */
    protected String getMockupSelectionFileName() {
        return createFileName("MockupRules", "xml");
    }
    
    /**
     * Builds a per-component name; for "ABC" it gives "XAT_Mock_ABC.o.xmlrec".
     */
    protected String getRecordedMockupFileName(String componentName) {
        return createFileName("Mock_" + componentName, "o.xmlrec");
    }
       
    /**
     * Fixed name, not built through createFileName.
     */
    protected String getMockupFileName() {
        return "XAT_mockups.xml";
    }
    
    /**
     * Gives "XAT_Module.i.xml", the same path the request carries as its input file.
     */
    protected String getInputFileName() {
        return createFileName("Module", "i.xml");
    }
    
    /**
     * Gives "XAT_Module.o.xml", passed to the host as the output path.
     */
    protected String getOutputFileName() {
        return createFileName("Module", "o.xml");
    }
    
    /**
     * Joins the "XAT_" prefix, the name, a dot and the extension; ("Module", "o.xml") becomes
     * "XAT_Module.o.xml".
     */
    protected String createFileName(String fileName, String extension) {
        return "XAT_" + fileName + "" + "." + extension;
    }
}
