/*
 * Runs operations against a mainframe host, reached over FTP, plain or TLS sockets, or HCI, for
 * environments that have FTP access. Most methods follow the same path: build a HostProcess from
 * explicit server settings, the environment or an execution context, attach a strategy chosen by
 * socket type or agent version, run it under a progress monitor, and wrap failures in
 * CommunicationException. State comes from the environment's getters (address, ports, socket type,
 * agent version, JES strategy, codepage). Component execution turns input data into host XML, runs
 * the host process, then maps the returned XML element back into a data container.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.XaUnit;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataConformingException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.MetadataConformingException;
import com.elnetec.xatester.xaunit.execution.ExecutionResult;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.extensions.SQLSelectComponent;
import com.elnetec.xatester.xaunit.platforms.jobs.IJobInfoAccessStrategy;
import com.elnetec.xatester.xaunit.platforms.jobs.JES1NoOwnerNoClassStrategy;
import com.elnetec.xatester.xaunit.platforms.jobs.JobInfoAccessStrategyFactory;
import com.elnetec.xatester.xaunit.platforms.strategies.ExecuteComponentStrategy;
import com.elnetec.xatester.xaunit.platforms.strategies.ExecuteComponentStrategyV33;
import com.elnetec.xatester.xaunit.platforms.strategies.ExecuteJobDefinitionHCIStrategy;
import com.elnetec.xatester.xaunit.platforms.strategies.ExecuteJobDefinitionStrategy2;
import com.elnetec.xatester.xaunit.platforms.strategies.ExecuteJobDefinitionStrategyV33;
import com.elnetec.xatester.xaunit.platforms.strategies.ExecuteVerifyRemoteFilesStrategy;
import com.elnetec.xatester.xaunit.platforms.strategies.ExtractComponentDataStrategy;
import com.elnetec.xatester.xaunit.platforms.strategies.ExtractModuleInfoStrategy;
import com.elnetec.xatester.xaunit.platforms.strategies.HCIClient;
import com.elnetec.xatester.xaunit.platforms.strategies.JobSpoolFileHCIStrategy;
import com.elnetec.xatester.xaunit.util.FTPHostClient;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.jdom2.Element;

/**
 * Environments that have FTP access
 *
 */
public abstract class FTPProcessEnvironment extends AbstractEnvironment{

    /**
     * The label is passed to the superclass and read back through getLabel, which the log calls in
     * this class use as their source tag.
     */
    public FTPProcessEnvironment(String label) {
        super(label);
    }

    /**
     * Unlike the methods that use fromEnvironment or fromContext, this one sets the address, FTP
     * port, socket port and socket type explicitly, with a fixed 30-second timeout. Any exception
     * from the process is logged and rethrown as CommunicationException.
     */
    public ModuleInfo getModuleInfo(String moduleName, String zosSourceLibrary, List<String> zosSourceLibraries, String userName, String password,  ILogger logger, IProgressMonitor monitor)throws CommunicationException {
        HostProcess.Builder<ModuleInfo> processBuilder = new HostProcess.Builder<ModuleInfo>()
                .setServerAddress(this.getServerAddress())
                .setFTPPort(this.getFTPPort())
                .setServerPort(this.getServerSocketPort())
                .setTimeoutSeconds(30)
                .setSocketType(this.getServerSocketType())
                .setUserName(userName)
                .setPassword(password);

        // The logger is opened before the strategy gets it and is closed in the finally block, so
        // it is closed on both success and failure.
        logger.open();
        ExtractModuleInfoStrategy strategy = new ExtractModuleInfoStrategy(this.getServerSocketType(), moduleName, zosSourceLibrary, zosSourceLibraries, logger, this.getLabel());
        HostProcess<ModuleInfo> process = processBuilder.setStrategy(strategy).build();
        try {
            return process.execute(monitor);
        } catch (Exception e) {
            logger.log(this.getLabel(), "Unable to list copybooks for the module:" + moduleName + " at the host. " + e.getMessage(),e);
            throw new CommunicationException("Unable to list copybooks for the module:" + moduleName + " at the host", e);
        }finally{
            logger.close();
        }
    }

    public List<String> listModules(String zosSourceLibrary, String userName, String password, ILogger logger, IProgressMonitor monitor)throws CommunicationException  {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Builds metadata holding only the component name and type, then adds the input/output items
     * that the host analysis returns. Any exception, including one from the final build, is
     * rethrown as CommunicationException.
     */
    @Override
    public MComponentData getComponentMetadata(String componentName, String componentType, String zosSourceLibrary, List<String> zosSourceLibraries, List<String> copybookNames, boolean useCopyReplace, boolean analyzeModule, String userName, String password, ILogger logger, IProgressMonitor pmonitor) throws CommunicationException {
        try {
            MComponentData.Builder builder = MComponentData.createBuilder().setName(componentName).setType(componentType);

            logger.open();
            logger.log(this.getLabel(), "Sending analyze requests to Host for module:" + componentName, ILogger.Severity.INFO);
            HostProcess.Builder<List<MData>> processBuilder = new HostProcess.Builder<List<MData>>()
                    .fromEnvironment(this)
                    .setTimeoutSeconds(120)
                    .setUserName(userName)
                    .setPassword(password);

            // The host is contacted only when copybook names are given; an empty list returns
            // metadata with no input/output items. A null list fails on size() and surfaces as
            // CommunicationException.
            if(copybookNames.size() > 0){
                // The sub-monitor is given a single unit of work, which covers the whole host
                // analysis.
                SubMonitor monitor = SubMonitor.convert(pmonitor, "Analysing  for component " + componentName, 1);
                ExtractComponentDataStrategy strategy = new ExtractComponentDataStrategy(this.getServerSocketType(), copybookNames, zosSourceLibrary, zosSourceLibraries, useCopyReplace, analyzeModule, logger, this.getLabel());
                HostProcess<List<MData>> process = processBuilder.setStrategy(strategy).build();
                List<MData> result = process.execute(monitor);
                builder.addInputOutput(result);
            }
            return builder.build();
        } catch (Exception e) {
            throw new CommunicationException("Unable to analyse the module:" + componentName + " at the host.", e );
        }
    }

    /**
     * When a system user id is configured, the system credentials replace the caller's, and the
     * system password Optional must then be present or get() throws. The caller owns the returned
     * client and must close it.
     */
    private FTPHostClient createAndConnectFTPClient(String userId, String password, ILogger logger) throws SSLException, IOException{
        FTPHostClient client = new FTPHostClient(this.getFTPType());
        client.setCodepage(getCodepage(), getEncoding());
        if(getSystemUserId().isPresent()){
            client.connect(this.getServerAddress(), this.getFTPPort(), getSystemUserId().get(), getSystemPassword().get(), logger, this.getLabel());
        }else{
            client.connect(this.getServerAddress(), this.getFTPPort(), userId, password, logger, this.getLabel());
        }
        return client;
    }

    /**
     * Routes by socket type: SOCKET, TLS and TLS_PROXY read through FTP, HCI and HCI_ENC through
     * the HCI client, and any other type throws. The serial number is used only on the HCI path.
     */
    @Override
    public String extractFile(String filePath, boolean extractAsHex, String userName, String password, ILogger logger, String serialNumber) throws Exception{
        switch (getServerSocketType()) {
        case SOCKET:
        case TLS:
        case TLS_PROXY:
            return extractFileFTP(filePath, extractAsHex, userName, password, logger);
        case HCI:
        case HCI_ENC:
            return extractFileHCI(filePath, extractAsHex, userName, password, logger, serialNumber);

        default:
            throw new UnsupportedOperationException("ExtractFile is not supported for socket type:" + getServerSocketType());
        }
    }

    /**
     * A path without a leading slash is read as a dataset and honours extractAsHex; for example
     * "USER.DATA.SET" goes to readDataset. A path such as "/u/user/out.txt" is fetched with EBCDIC
     * encoding, and extractAsHex is not passed on that branch.
     */
    private String extractFileHCI(String filePath, boolean extractAsHex, String userName, String password, ILogger logger, String serialNumber) throws Exception{
        logger.log(this.getLabel(), ILogger.Severity.VERBOSE, "Extracting file through HCI");
        HCIClient hciClient = new HCIClient(logger);
        // Connects with the server socket port rather than the FTP port, passing 60 as the timeout
        // argument.
        hciClient.connect(userName, password, this.getServerAddress(), this.getServerSocketPort(), this.getServerSocketType(), 60, serialNumber);

        if (!filePath.startsWith("/") ) {
            return hciClient.readDataset(filePath, extractAsHex);

        }
        return hciClient.retrieveFile(filePath, IHCIClient.EncodingType.EBCDIC);
    }

    private String extractFileFTP(String filePath, boolean extractAsHex, String userName, String password, ILogger logger)
            throws Exception {
        logger.log(this.getLabel(), ILogger.Severity.VERBOSE, "Extracting file through FTP");
        FTPHostClient client = null;
        try{
            client = createAndConnectFTPClient(userName, password, logger);
            // On non-zOS hosts a name with more than one dot is rewritten into an absolute path.
            // For example, "A.B.C" becomes "/A/B/C", while "file.txt" has only one dot and is read
            // unchanged. On zOS the path is always passed through as given.
            if(getOSType() != OSType.ZOS && StringUtils.countMatches(filePath, ".")>1){
                return client.readFile("/"+filePath.replace(".", "/"), extractAsHex);
            }
            return client.readFile(filePath, extractAsHex);

        }finally{
            // client stays null when connecting throws, so the check stops close from being called
            // on a client that was never assigned.
            if(client!=null){
                client.close();
            }
        }
    }

    /**
     * Picks a job strategy by agent version and returns the string result of the host process. For
     * NEWEST, the socket type of the context's environment decides between HCI and the second
     * strategy. V141 uses the V33 strategy with this environment's JES strategy, FTP type and the
     * context's timeout and job-info interval. Unsupported versions throw
     * InvalidContextDataException inside the try, so callers receive it wrapped as
     * CommunicationException.
     */
    @Override
    public String executeJob(final IExecutionContext context, final String jobDefinition, JobComponent.JobLocation jobLocation, final Optional<String> jobHint, final boolean jobHintDynamic, IProgressMonitor monitor) throws CommunicationException, TimeoutException{

        try {

            HostProcess.IHostProcessStrategy<String> strategy = null;

            switch(this.getVersion()){
            case NEWEST:
                if(context.getEnvironment().getServerSocketType().isHCI()){
                    strategy = new ExecuteJobDefinitionHCIStrategy(context, jobDefinition, jobLocation, jobHint, jobHintDynamic, context.getLogger(), this.getLabel());
                }else{
                    // The user's home path Optional must be present; otherwise get() throws, and
                    // the caller sees that as CommunicationException.
                    strategy = new ExecuteJobDefinitionStrategy2(context, context.getEnvironment().getUserHomePath(context.getUserId()).get(), jobDefinition, jobLocation, jobHint, jobHintDynamic, context.getLogger(), this.getLabel());
                }
                break;

            case V141:
                context.getLogger().log(this.getLabel(), ILogger.Severity.INFO, "Executing against a zOS agent with old version 1.4.1");
                strategy = new ExecuteJobDefinitionStrategyV33(jobDefinition, jobHint, jobHintDynamic, getJESStrategy(), getFTPType(), context.getTimeout(), context.getJobInfoInterval(), context.getLogger(), this.getLabel());
                break;

            case NOT_SUPPORTED:
                throw new InvalidContextDataException("zOS agent Version not supported, it is a newer version than this Eclipse installation knows about. Upgrade the plugin in order to use this environment.");
            default:
                throw new InvalidContextDataException("zOS agent Version not supported:" + this.getVersion().name());
            }

            // The connection settings here come from the context, not from this environment's
            // getters.
            HostProcess<String> process = new HostProcess.Builder<String>().fromContext(context).setStrategy(strategy).build();
            context.getLogger().log(this.getLabel(), "Sending Job execution request to Host ", ILogger.Severity.INFO);
            return process.execute(monitor);
        } catch (Exception e) {
            throw new CommunicationException("Unable to execute the job definition at the host", e);
        }
    }

    /**
     * Non-HCI sockets work only on zOS with a JES strategy other than JES1NoOwnerNoClassStrategy.
     * They use a job-info accessor that is initiated first and always disconnected in the finally
     * block. HCI sockets hand the lookup to JobSpoolFileHCIStrategy. On the non-HCI path the
     * context and job name are unused; on the HCI path the credentials and serial number are
     * unused.
     */
    @Override
    public String extractSpoolFile(IExecutionContext context, String theJobId, String theJobName, String stepName, String ddName, String userId, String password, ILogger logger, String serialNumber) throws Exception {
        if(this.getServerSocketType() != SocketType.HCI && this.getServerSocketType() != SocketType.HCI_ENC){
            if(this.getOSType() == OSType.ZOS){
                if(this.getJESStrategy() instanceof JES1NoOwnerNoClassStrategy){
                    throw new UnsupportedOperationException("Spool file cannot be retrieved for a host not using JES interface level 2 or zOS agent");
                }

                IJobInfoAccessStrategy accessor = JobInfoAccessStrategyFactory.create(getJESStrategy());
                try{
                    accessor.initiate(userId, password, getServerAddress(), getServerSocketPort(), getFTPPort(), getServerSocketType(), logger, this.getLabel(), serialNumber);
                    logger.log(this.getLabel(), ILogger.Severity.LOG, "Getting information about the job: " + theJobId);
                    JobInfo jobInfo = accessor.getJobInfo(theJobId);
                    // An unknown job id is rejected before the steps are scanned, and the accessor
                    // is still disconnected by the finally block.
                    if(!jobInfo.exists){
                        throw new IllegalArgumentException("The jobid: "+ theJobId + " does not exist");
                    }
                    logger.log(this.getLabel(), ILogger.Severity.LOG, "Job information retrieved: \n" + jobInfo.getRaw());
                    // The step name splits at its first dot. "STEP1.PROC2" gives step "STEP1" and
                    // proc "PROC2", "STEP1" gives a null proc, and "A.B.C" gives step "A" and proc
                    // "B.C".
                    String theStepName = stepName.contains(".") ? StringUtils.substringBefore(stepName, ".") : stepName;
                    String theProcName = stepName.contains(".") ? StringUtils.substringAfter(stepName, ".") : null;

                    logger.log(this.getLabel(), ILogger.Severity.VERBOSE, "Finding spool file with dd:", ddName, " step:", theStepName, theProcName == null ? "" : " proc:" + theProcName);
                    for(JobInfo.Step step : jobInfo.getSteps()){
                        // Both the DD name and the step name are compared ignoring case, and the
                        // first step entry that matches both (and the proc step, when one is given
                        // and the entry has one) is the one returned.
                        if(ddName.equalsIgnoreCase(step.getDdName()) && theStepName.equalsIgnoreCase(step.getStepName()) ) {
                            if(theProcName != null && theProcName.equalsIgnoreCase(step.getProcStep())){
                                logger.log(this.getLabel(), ILogger.Severity.LOG, "Spool file found for dd name: ", ddName, " step name: " + step.getStepName(), " proc name: ", theProcName);
                                // The spool file is addressed by its 1-based position in the step
                                // list, so the third entry is requested as 3. The last two
                                // arguments are 0 and 2000000.
                                return accessor.getSpoolFileContent(jobInfo.getSteps().indexOf(step) + 1, theJobId, 0, 2000000);
                            }
                            // When a proc is requested, entries with a different non-blank proc
                            // step are skipped. An entry with a blank proc step is still accepted,
                            // and so is any match when no proc was given.
                            if(theProcName != null && !StringUtils.isBlank(step.getProcStep())){
                                continue;
                            }

                            logger.log(this.getLabel(), ILogger.Severity.LOG, "Spool file found for dd name: ", ddName, " step name: " + step.getStepName());
                            return accessor.getSpoolFileContent(jobInfo.getSteps().indexOf(step) + 1, theJobId, 0, 2000000);

                        }

                    }

                    // Reached only when no step entry matched. The finally block still disconnects
                    // the accessor.
                    throw new IllegalArgumentException("The job does not contain a spoolfile for the DD name: " + ddName);
                }finally{
                    accessor.disconnect();
                }
            }
            // Reached for non-HCI sockets on any OS type other than zOS.
            throw new UnsupportedOperationException("Spool file can only be extracted for zos environments");
        }

        String theStepName = stepName.contains(".") ? StringUtils.substringBefore(stepName, ".") : stepName;
        String theProcName = stepName.contains(".") ? StringUtils.substringAfter(stepName, ".") : null;
        JobSpoolFileHCIStrategy strategy = new JobSpoolFileHCIStrategy(context, theJobId, theJobName, theStepName, ddName, theProcName);
        // A NullProgressMonitor is passed, so this retrieval reports no progress and cannot be
        // cancelled through a monitor.
        JobSpoolFileHCIStrategy.SpoolContent content = new HostProcess.Builder<JobSpoolFileHCIStrategy.SpoolContent>().fromContext(context).setStrategy(strategy).build().execute(new NullProgressMonitor());
        return content.getContent();
    }

    @Override
    public List<RemoteCompareResult> compareFiles(IExecutionContext context, SnapshotCompareData compareData) throws CommunicationException, IOException {
        try {
            HostProcess.IHostProcessStrategy<List<RemoteCompareResult>> strategy = new ExecuteVerifyRemoteFilesStrategy(context, compareData);
            HostProcess<List<RemoteCompareResult>> process = new HostProcess.Builder<List<RemoteCompareResult>>().fromContext(context).setStrategy(strategy).build();
            context.getLogger().log(this.getLabel(), "Sending Job execution request to Host ", ILogger.Severity.INFO);
            return process.execute(new NullProgressMonitor());
        } catch (Exception e) {
            throw new CommunicationException("Unable to execute the job definition at the host", e);
        }
    }

    @Override
    public IComponentResponse doExecuteComponent(IExecutionContext context, IComponent component, MComponentData metaData, IDataContainer resolvedData, IProgressMonitor pmonitor)  throws CommunicationException, ComponentMetadataConformingException, InvalidContextDataException, InterruptedException{
        ILogger logger = context.getLogger();

        ComponentResponse response = new ComponentResponse();
        String data;
        try {
            // Extension data is looked up by component name and must exist in the context before
            // any conversion starts.
            if(!context.getExtensionData(component.getComponentName()).isPresent()){
                throw new InvalidContextDataException("No extension data defined in the context for component: " + component.getComponentName());
            }
            ExtensionData extensionData = context.getExtensionData(component.getComponentName()).get();
            data = HostXMLMapper.toHostXMLString(metaData.getMDataContainer().get(), resolvedData, extensionData, metaData.getType());
            // The raw XML is logged only when the log level equals VERBOSE_E; any other level,
            // including other verbose levels, skips it.
            if(logger.getLogLevel() == ILogger.Severity.VERBOSE_E){
                logger.log(this.getLabel(), "Converted input data to Host XML string, raw format:" + data);
            }
        } catch (MetadataConformingException e1) {
            throw new ComponentMetadataConformingException(component.getComponentName(), "Input data for component does not conform to metadata specification. " + e1.getMessage());
        }

        // process is declared outside the try so that the catch block can read how far the host
        // process got.
        Element outputEl = null;
        HostProcess<Element> process = null;
        try {

            switch(this.getVersion()){
            case NEWEST:
                ExecuteComponentStrategy strategy = new ExecuteComponentStrategy(context, getUserHomePath(context.getUserId()).get(), component, data);

                process = new HostProcess.Builder<Element>().fromContext(context)
                        .setStrategy(strategy)
                        .build();

                logger.log(this.getLabel(), "Sending Module execution request to Host for module:" + component.getComponentName() + " rollback:"+ component.isRollback(), ILogger.Severity.INFO);
                outputEl = process.execute(pmonitor);
                // The NEWEST path copies the remote compare results, program exit and abend
                // message from the strategy after execution. The V141 path below copies no abend
                // message.
                response.getRemoteCompareResults().addAll(strategy.getRemoteCompareResults());
                response.setProgramExit(strategy.getProgramExit());
                response.setAbendMessage(strategy.getAbendMessage());
                break;

            case V141:
                logger.log(this.getLabel(), ILogger.Severity.INFO, "Executing against a zOS agent with old version 1.4.1");
                // V141 input is validated against the older message rules before any process
                // exists, so a failure here reaches the catch block with process still null.
                HostRequestMessageValidatorV33.validateComponentData(metaData, resolvedData);

                ExecuteComponentStrategyV33 strategyV33 = new ExecuteComponentStrategyV33(context, getUserHomePath(context.getUserId()).get(), component, data);

                process = new HostProcess.Builder<Element>().fromContext(context)
                        .setStrategy(strategyV33)
                        .build();

                logger.log(this.getLabel(), "Sending Module execution request to Host for module:" + component.getComponentName() + " rollback:"+ component.isRollback(), ILogger.Severity.INFO);
                outputEl = process.execute(pmonitor);
                response.getRemoteCompareResults().addAll(strategyV33.getRemoteCompareResults());
                response.setProgramExit(strategyV33.getProgramExit());
                break;

            case NOT_SUPPORTED:
                throw new InvalidContextDataException("zOS agent Version not supported, it is a newer version than this Eclipse installation knows about. Upgrade the plugin in order to use this environment.");
            default:
                throw new InvalidContextDataException("zOS agent Version not supported:" + this.getVersion().name());
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // Only the EXECUTED state produces a distinct message, saying that the module started
            // but its response was lost. Every other state, and a null process (including the
            // version-switch rejections), gets the generic failure message.
            if(process != null){
                switch(process.getState()){
                case STARTUP:
                case INITIATED:
                    throw new CommunicationException("Unable to execute the module:" + component.getComponentName() + " at the host", e );
                case SUBMITTED:
                    throw new CommunicationException("Unable to execute the module:" + component.getComponentName() + " at the host", e );
                case EXECUTED:
                    throw new CommunicationException("Module execution was successfully initiated but it was not possible to get the response from the host.", e);
                default:
                    throw new CommunicationException("Unable to execute the module:" + component.getComponentName() + " at the host", e );
                }
            }

            throw new CommunicationException("Unable to execute the module:" + component.getComponentName() + " at the host", e );
        }

        try {

            // Without a metadata container, the response carries DataContainer.EMPTY and the
            // output XML is not mapped.
            if(metaData.getMDataContainer().isPresent()){
                HostXMLMapper mapper = HostXMLMapper.create();
                IDataContainer output = mapper.fromHostXML(outputEl, metaData.getMDataContainer().get(), resolvedData);
                logger.log(this.getLabel(), "Converted data:", output, ILogger.Severity.VERBOSE);

                // The mapper records the items whose values it stored as hex. Each one is logged
                // as a warning with its name and value, and both Optionals must be present.
                if(mapper.getInvalidDataElements().size() > 0){
                    logger.log(this.getLabel(),ILogger.Severity.WARNING, "Data items in the response data contain data that has been converted to HEX. ");
                    for(IDataItem item: mapper.getInvalidDataElements()){
                        logger.log(this.getLabel(), ILogger.Severity.WARNING, StringUtils.join(
                                "Data item: ", item.getName().get(), " contains data with hex value:", item.getValue().get()));
                    }
                }

                response.setDataContainer(output);
            }else{
                response.setDataContainer(DataContainer.EMPTY);
            }

            // post SQL select result
            if(component.getPostSqlSelect().isPresent()){
                // The post-SQL data is not executed here; it is read from the execution cache
                // under the select component's id and may be absent.
                Optional<IDataContainer> sqlData = context.getExecutionCache().getDataCache(component.getPostSqlSelect().get().getId().get());
                response.setPostSQLDataContainer(sqlData);
            }
            return response;
        } catch (MetadataConformingException e) {
            // An output conformance failure is logged at ERROR and rethrown with the mapper's
            // problem attached.
            logger.log(this.getLabel(), "Output data does not conform to the metadata specification for the module. " + e.getMessage(), ILogger.Severity.ERROR);
            throw new ComponentMetadataConformingException(component.getComponentName(), "Output data does not conform to the metadata specification for the module. " + e.getMessage(), e.getProblem());
        }
    }

    @Override
    public IExecutionResult executeScript(IExecutionContext context, IProgressMonitor pMonitor) {
        final ILogger logger = context.getLogger();
        logger.start();
        logger.log(getLabel(), "PlatformAdapter executing complete script. It will now be sent to the mainframe for execution", ILogger.Severity.INFO);
        // The host log is written to the temp directory as the context file's base name plus
        // "_FromHost.log". For example, a context at "tests/login.ctx" gives "login_FromHost.log",
        // and a context without a path gives "testContext_FromHost.log".
        String contextName = context.getPath().isPresent() ? context.getPath().get().removeFileExtension().lastSegment() : "testContext";
        File logFile = new Path(FileUtils.getTempDirectoryPath())
                .append(contextName + "_FromHost")
                .addFileExtension("log")
                .toFile();

        // started is recorded before execution so that a failure result carries the time the run
        // began.
        Date started = new Date();
        FTPProcessScriptStrategy strategy = new FTPProcessScriptStrategy(context.getLogger(), this, getUserHomePath(context.getUserId()), context, logFile);
        HostProcess<IExecutionResult> process = new HostProcess.Builder<IExecutionResult>().fromEnvironment(this)
                .setTimeoutSeconds(context.getReadTimeout())
                .setUserName(context.getUserId())
                .setPassword(context.getPassword())
                .setStrategy(strategy)
                .build();

        IExecutionResult result = null;

        try {
            result = process.execute(pMonitor);
        } catch (Exception e2) {
            logger.log(this.getLabel(), "An highly unexpected exception occurred. Please report a bug.", e2);
            result = ExecutionResult.createFailure(context, new XaUnit.Builder().build(), Optional.absent(), "An highly unexpected exception occurred. Please report a bug. "+ e2.getMessage(), started);
        }

        // The log file is replayed line by line into the logger only if the strategy created it. A
        // read error is logged, and the result is still returned. FileUtils.readLines(File)
        // decodes with the platform default charset.
        if(logFile.exists()){
            try {
                List<String> lines = FileUtils.readLines(logFile);
                for (String string : lines) {
                    context.getLogger().logFromFile(string);
                }
            } catch (IOException e) {
                logger.log(getLabel(),"Unable to read log file from host", e);
            }
            logger.log(getLabel(), "PlatformAdapter finished executing and retrieving result and log");
        }
        logger.end();
        return result;
    }
    /**
     * A node in a module tree. The name and the optional value are fixed at construction, while
     * the public copybook set (which collapses duplicate names) and the sub-module list are
     * mutable, and the getters return those same live collections for callers to fill.
     */
    public static class ModuleInfo {
        private final String moduleName;
        private final Optional<String> moduleValue;
        public Set<String> copybookNames = new HashSet<String>();
        public List<ModuleInfo> subModules  = new ArrayList<ModuleInfo>();

        public ModuleInfo(String moduleName, Optional<String> moduleValue) {
            this.moduleName = moduleName;
            this.moduleValue = moduleValue;
        }

        public String getModuleName() {
            return moduleName;
        }

        public Optional<String> getModuleValue() {
            return moduleValue;
        }

        public Set<String> getCopybookNames() {
            return copybookNames;
        }

        public List<ModuleInfo> getSubModules() {
            return subModules;
        }
    }


}
