/*
 * Builds, sends and reads back one host execution request for a single test component, using a
 * socket and FTP strategy that returns the parsed XML result. The constructor checks the component
 * against its metadata, extension data and environment, fills the shared module-execute builder
 * (references, runtime, DB2/CICS settings, code coverage, remote file compares, mockups, datasets
 * to delete) and validates the finished message. submit then uploads the input XML, one XML file
 * per simulated sub-module and an optional post SQLSelect statement over the inherited host
 * communicator. retrieve reads the inherited notification message, downloads and parses the output
 * XML, stores job id, program exit and any SQLSelect result in the execution cache, and always
 * cleans up host files. handleError turns socket, timeout and other failures into
 * ExecutionStoppedException, rethrowing interruptions unchanged.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IComponentType;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.CompareRule;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.data.Setup;
import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.exceptions.MDataDefinitionMetadataMissingException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.extensiondata.DataExtension;
import com.elnetec.xatester.xaunit.extensiondata.DataExtensionHelper;
import com.elnetec.xatester.xaunit.extensions.ComponentType;
import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.elnetec.xatester.xaunit.extensions.SQLSelectComponent;
import com.elnetec.xatester.xaunit.extensions.VerifyRemoteFileComponent;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageV33;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageValidatorV33;
import com.elnetec.xatester.xaunit.platforms.RemoteCompareResult;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.elnetec.xatester.xaunit.simulation.SimulationHelper;
import com.elnetec.xatester.xaunit.util.ExtensionDataMapper;
import com.elnetec.xatester.xaunit.util.FTPHostClient;
import com.elnetec.xatester.xaunit.util.ReferencesHelper;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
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
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ExecuteComponentStrategyV33 extends AbstractSocketandFTPStrategy<Element> {

  /**
   * Single request builder filled by the constructor and returned by getBuilder; submit reads its
   * first member name, so the constructor must have run setMemberName first.
   */
  private final HostRequestMessageV33.ModuleExecuteBuilder builder = new HostRequestMessageV33.ModuleExecuteBuilder();
  /**
   * Filled in the constructor only when simulations are enabled; submit iterates the values to
   * upload one mockup file each, so an empty map means no mockup uploads.
   */
  private final Map<Mockup, ISimulation> simulations = new HashMap<>();
  private final IComponent component;
  private final Optional<IComponentType> componentType;
  private String ccid;
  private String collectorIP;
  private int collectorPort;
  /**
   * Stays 0 until retrieve parses the host's program exit code; if parsing fails it keeps its
   * previous value.
   */
  private int programExit;

  /**
   * Receives remote file compare results only when the host reports VERIFICATION_FAILED; retrieve
   * uses addAll, so results from repeated retrieve calls accumulate in the same list.
   */
  List<RemoteCompareResult> remoteCompareResults = new ArrayList<>();

  /**
   * Returns the live list itself, so callers see later additions made by retrieve.
   */
  public List<RemoteCompareResult> getRemoteCompareResults() {
    return this.remoteCompareResults;
  }

  private final String input;

  public ExecuteComponentStrategyV33(final IExecutionContext context, final String hostUserDir, final IComponent component,
                                     final String input) throws InvalidContextDataException, IOException {
    super(hostUserDir, context);
    this.input = input;
    this.component = component;
    // Metadata is looked up by component name and its type id must map to a known ComponentType;
    // Preconditions throws IllegalArgumentException with the type id substituted for %s when
    // either check fails.
    final Optional<MComponentData> metaData = context.getMetaData(component.getComponentName());
    Preconditions.checkArgument(metaData.isPresent(), "No metadata is present for the component");
    this.componentType = ComponentType.fromId(metaData.get().getType());
    Preconditions.checkArgument(this.componentType.isPresent(), "Component type is not known: %s", metaData.get().getType());

    // Extension data must exist here because it is fetched again with an unchecked get() when the
    // data builder is created below.
    if (!context.getExtensionData(component.getComponentName()).isPresent()) {
      throw new InvalidContextDataException(StringUtils.join("No extensiondata for the module ", component.getComponentName(), " in the context"));
    }

    // In a CICS environment the component may not carry remote file verifications, DD name
    // substitutions, non-empty setup JCL or datasets to delete; a setup whose content is null or
    // empty and that lists no datasets is still accepted.
    if (context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsEnvironmentType) {
      if (component.getVerifyRemoteFileComponents().size() > 0) {
        throw new InvalidContextDataException(
                StringUtils.join("Component cannot contain VerifyRemoteFile elements when executed in a CICS environment"));
      }
      if (component.getSnapshotData().size() > 0) {
        throw new InvalidContextDataException(StringUtils.join("Component cannot contain DD name substitutions when executed in a CICS environment"));
      }
      if (component.getSetup().isPresent() && !Strings.isNullOrEmpty(component.getSetup().get().getContent())) {
        throw new InvalidContextDataException(StringUtils.join("Component cannot contain setup JCL when executed in a CICS environment"));
      }
      if (component.getSetup().isPresent() && component.getSetup().get().getDatasetsToDelete().size() > 0) {
        throw new InvalidContextDataException(StringUtils.join("Component cannot contain datasets to delete when executed in a CICS environment"));
      }
    }

    // Starts from a copy of the component's extension data and overlays values taken from the
    // environment for the data extensions that apply to this component type and environment type.
    final ExtensionData.Builder dataBuilder = ExtensionData.createBuilder().fromExisting(context.getExtensionData(component.getComponentName()).get());
    final List<DataExtension> dataExtensions = DataExtensionHelper.getDataExtensionsForComponent(this.componentType.get(),
            context.getEnvironment().getEnvironmentType(), true);

    try {
      ExtensionDataMapper.updateExtensionDataFromEnvironment(dataExtensions, dataBuilder, context.getEnvironment());
    } catch (IllegalArgumentException e) {
      // A missing required value shows up as IllegalArgumentException from the mapper and is
      // rewrapped so the caller gets InvalidContextDataException with the mapper's message
      // appended.
      throw new InvalidContextDataException(new StringBuilder()
          .append("Required Execution data not available. ")
          .append(e.getMessage())
          .toString()
      );
    }

    final ExtensionData runtimeData = dataBuilder.build();

    final List<IReference> references = ReferencesHelper.getReferences(component, context, tag);
    final List<IReference> preReferences = ReferencesHelper.getPreReferences(component, context, tag);

    // The combined JCL text is computed only for logging; the builder receives the reference lists
    // themselves further down.
    final Optional<String> refString = ReferencesHelper.calculateReference(references);
    final Optional<String> prerefString = ReferencesHelper.calculateReference(preReferences);

    if (refString.isPresent()) {
      logger.log(tag, StringUtils.join("Final JCL setup for the component:", IOUtils.LINE_SEPARATOR, refString.get()));
    }
    if (prerefString.isPresent()) {
      logger.log(tag, StringUtils.join("Final Pre JCL setup for the component:", IOUtils.LINE_SEPARATOR, prerefString.get()));
    }

    // The environment type id is passed to RuntimeType.valueOf, so it must equal a constant name
    // exactly or an IllegalArgumentException is thrown.
    final String runtime = context.getEnvironment().getEnvironmentType().getId();

    final Optional<List<String>> loadLibraries = runtimeData.getListValue("loadlibraries");
    final Optional<String> loadLibrary = runtimeData.getValue("loadlibrary");
    final Optional<String> db2id = runtimeData.getValue("db2id");
    final Optional<String> db2plan = runtimeData.getValue("db2plan");
    final Optional<String> applid = runtimeData.getValue("applid");
    final Optional<String> channel = runtimeData.getValue("channel");
    final Optional<String> callinterface = runtimeData.getValue("callinterface");
    final Optional<String> amode24Str = runtimeData.getValue("amode24");
    // Boolean.parseBoolean is case-insensitive and treats anything but "true" as false: "TRUE"
    // gives true, "yes" gives false, and a missing value also gives false.
    final boolean amode24 = (amode24Str.isPresent() ? Boolean.parseBoolean(amode24Str.get()) : false);

    builder.setMemberName(component.getComponentName())
        .setRollback(component.isRollback())
        .setDebug(context.getDebuggerType() == IContext.DebugType.DEBUG)
        .setPostSQLSelect(component.getPostSqlSelect().isPresent())
        .setRuntime(HostRequestMessageV33.RuntimeType.valueOf(runtime))
        .setReferences(references)
        .setPreReferences(preReferences)
        .setInputFilePath(getInputFileName())
        .setlogLevel(HostRequestMessageV33.LoglevelType.fromLogSeverity(context.getLogLevel()))
        .setOutputFilePath(getOutputFileName())
        .setAmode24(amode24);

    // Optional runtime values are set only when present, so absent entries leave the builder's
    // defaults untouched.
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
    if (callinterface.isPresent()) {
      // As with the runtime, the call interface string must match a CallInterfaceType constant
      // name or valueOf throws.
      builder.setCallInterface(HostRequestMessageV33.CallInterfaceType.valueOf(callinterface.get()));
    }

    // Three cases: with no context IP the environment's collector IP, port and file root are used;
    // with a context IP equal to the environment's collector IP the context port is used and the
    // file root is set; with any other IP the context IP and port are used but no coverage path is
    // set, so only a warning is logged.
    if (context.getDebuggerType() == IContext.DebugType.CODECOVERAGE) {
      ccid = context.getExecutionId();
      if (context.getCodeCoverageIP().isPresent()) {
        collectorIP = context.getCodeCoverageIP().get();
        collectorPort = context.getCodeCoveragePort();
        if (collectorIP.equals(context.getEnvironment().getCollectorIPaddress())) {
          builder.setCodeCoveragePath(context.getEnvironment().getCollectorFileRoot());
          logger.log(tag, ILogger.Severity.LOG, "Code coverage is on and default ip/port is used :", collectorIP, ":", collectorPort,
              ". Files will be located under the path: ", context.getEnvironment().getCollectorFileRoot(), "/", ccid);
        } else {
          logger.log(tag, ILogger.Severity.LOG, "Code coverage is on and custom ip/port is used :", collectorIP, ":", collectorPort);
          logger.log(tag, ILogger.Severity.WARNING, "Code coverage data will not be collected because the collector ip-address does "
              + "not match the ip-address defined at the Connection, and therefore we dont know from which directory to collect the data.");
        }
      } else {
        collectorIP = context.getEnvironment().getCollectorIPaddress();
        collectorPort = context.getEnvironment().getCollectorPort();
        builder.setCodeCoveragePath(context.getEnvironment().getCollectorFileRoot());
        logger.log(tag, ILogger.Severity.LOG, "Code coverage is on and default ip/port is used :", collectorIP, ":", collectorPort,
            ". Files will be located under the path: ", context.getEnvironment().getCollectorFileRoot(), "/", ccid);
      }
      // These coverage settings are written before the IP/port check below, but if that check
      // throws the constructor fails and the builder is never used.
      builder.setCodeCoverage(true)
          .setCodeCoverageId(ccid)
          .setCodeCoverageLevel(context.getCodeCoverageLevel())
          .setCodeCoverageTag(context.getCodeCoverageTag())
          .setCodeCoverageIpaddress(collectorIP)
          .setCodeCoveragePort(collectorPort);

      // Rejects a null or empty collector IP and any port below 1, e.g. an environment port of 0
      // when the context gave no IP.
      if (Strings.isNullOrEmpty(collectorIP) || collectorPort < 1) {
        throw new InvalidContextDataException("When code coverage is enabled, the collector ip address and port must be specified either at the " +
            "connection or at the execution context");
      }
    }

    // In DEBUG mode only the context's IP and port are forwarded, without turning code coverage
    // on.
    if (context.getDebuggerType() == IContext.DebugType.DEBUG) {
      if (context.getCodeCoverageIP().isPresent()) {
        builder.setCodeCoverageIpaddress(context.getCodeCoverageIP().get())
            .setCodeCoveragePort(context.getCodeCoveragePort());
      }
    }

    for (final VerifyRemoteFileComponent verify : component.getVerifyRemoteFileComponents()) {
      // A compare module with at least one library sends a module-based compare using only the
      // first library; otherwise compare rules are calculated from the context, and failure to
      // calculate them is rewrapped as InvalidContextDataException.
      if (!Strings.isNullOrEmpty(verify.getCompareModule()) && verify.getCompareLibraries().size() > 0) {
        builder.addSnapshotData(new SnapshotCompareData(verify.getExpectedPath(), verify.getActualPath(), verify.getCompareModule(),
                verify.getCompareLibraries().get(0)));
      } else {
        try {
          final List<CompareRule> rules = verify.calculateCompareRules(context);
          builder.addSnapshotData(new SnapshotCompareData(verify.getExpectedPath(), verify.getActualPath(), rules));
        } catch (MDataDefinitionMetadataMissingException | InvalidDataPathException e) {
          throw new InvalidContextDataException(new StringBuilder()
                  .append("The component contains a VerifyRemoteFile with exclusion rules that cannot be calculated. ")
                  .append(e.getMessage())
                  .toString(), e);
        }
      }
    }

    // Mockups are turned into simulations only when the context enables simulations; each
    // simulation is kept for submit and its host file name is derived from its component name.
    if (context.isUseSimulations()) {
      builder.setContainsStaticSubModules(component.isContainsStaticSubmodule());
      for (final Mockup mockup : component.getMockups()) {
        try {
          final ISimulation simulation = SimulationHelper.createMockup(context, mockup);
          simulations.put(mockup, simulation);
          builder.addMockup(mockup, getMockupFileName(simulation));
        } catch (JDOMException | IOException | ParseException e) {
          throw new InvalidContextDataException("Unable to create mockup for component: " + mockup.getComponentName(), e);
        }
      }
    }

    // Datasets listed in the component's own setup are added to the delete list first.
    if (component.getSetup().isPresent() && !component.getSetup().get().getDatasetsToDelete().isEmpty()) {
      for (final String name : component.getSetup().get().getDatasetsToDelete()) {
        builder.addDatasetToDelete(name);
      }
    }

    // Datasets to delete from the component repository references are also added unless a setup
    // exists with override set to true; with no setup at all they are always added.
    if (!component.getSetup().isPresent() || component.getSetup().get().isOverride() != true) {
      for (final IReference reference : context.getComponentReferences(component.getComponentName())) {
        if (!reference.getDatasetNamesToDelete().isEmpty()) {
          logger.log(tag, "Dataset from component repository definition will be deleted: ", ILogger.Severity.INFO);
          for (final String name : reference.getDatasetNamesToDelete()) {
            builder.addDatasetToDelete(name);
            logger.log(tag, ILogger.Severity.INFO, " Dataset : ", name);
          }
        }
      }
    }

    builder.setUserId("nouser12");
    builder.setPassword("nopassword123456");
    // Building and validating here makes an invalid message fail at construction time rather than
    // during submit.
    HostRequestMessageValidatorV33.validate(builder.build(), context);
  }

  @Override
  protected HostRequestMessageV33.RequestBuilder<?> getBuilder() {
    return builder;
  }

  @Override
  public void submit() throws Exception {
    // The first member name is the component name set on the builder in the constructor.
    final String moduleName = builder.getMemberNames().get(0);
    logger.log(tag, "Uploading input data for module " + moduleName, ILogger.Severity.LOG);
    hostCommunicator.uploadFile(getInputFileName(), input);
    // Each uploaded file gets mode 777; the same is done for every mockup and the SQL file below.
    hostCommunicator.changePermissions(getInputFileName(), "777");
    logger.log(tag, StringUtils.join("Input data for module ", moduleName, " was uploaded to FTP server in the file ", getInputFileName()),
        ILogger.Severity.VERBOSE);

    // Simulations come from a HashMap, so mockups are uploaded in no fixed order.
    for (final ISimulation simulation : simulations.values()) {
      final String mockup = SimulationHelper.createHostXML(context, simulation, logger, tag);
      logger.log(tag, ILogger.Severity.LOG,
          StringUtils.join("Uploading mockup data for sub module ", simulation.getComponentName(), " into file ", getMockupFileName(simulation)));
      // Mockup content is logged only when the level is exactly VERBOSE, not at other levels.
      if (this.logger.getLogLevel() == ILogger.Severity.VERBOSE) {
        logger.log(tag, new StringBuilder().append("Mockup data content:").append(simulation.getFileContent()).toString(), ILogger.Severity.VERBOSE);
      }
      hostCommunicator.uploadFile(getMockupFileName(simulation), mockup);
      hostCommunicator.changePermissions(getMockupFileName(simulation), "777");
    }

    if (component.getPostSqlSelect().isPresent()) {
      String statement = component.getPostSqlSelect().get().getStatement();
      // Variables in the statement are resolved against the context before upload; a bad data path
      // is rewrapped as InvalidContextDataException.
      if (VariableSubstitution.containsVariable(statement)) {
        try {
          statement = VariableSubstitution.substituteVariables(statement, context);
          logger.log(tag, ILogger.Severity.INFO, "Variable substitution found in Post SQLSelect, now substituted");
        } catch (InvalidDataPathException e) {
          throw new InvalidContextDataException(e.getMessage(), e);
        }
      }
      logger.log(tag, ILogger.Severity.INFO, "Component has post SQLSelect statement that is: ", statement);
      // The SQL file name is the input file name with "sql" appended, e.g. "XAT_Module.i.xmlsql";
      // retrieve reads the result from the output name plus "sql", "XAT_Module.o.xmlsql".
      final String sqlFileName = getInputFileName() + "sql";
      logger.log(tag, ILogger.Severity.LOG, "Uploading SQLSelect data into file ", sqlFileName);
      hostCommunicator.uploadFile(sqlFileName, statement);
      hostCommunicator.changePermissions(sqlFileName, "777");
    }
  }

  /**
   * Reads the inherited notification message, so it is meaningful only once the host has answered.
   */
  public boolean containsValidationErrors() {
    if (notificationMessage.getEventType() == HostNotificationMessage.EventType.VERIFICATION_FAILED) {
      return true;
    }
    return false;
  }

  @Override
  public Element retrieve(final IProgressMonitor monitor) throws Exception {

    try {

      logger.log(tag, "Retrieving Module output from Host", ILogger.Severity.VERBOSE);
      // The host encoding falls back to ISO8859-1 when the environment gives a null or empty
      // encoding; the same encoding decodes both the module output and the SQLSelect result.
      final String encoding = Strings.isNullOrEmpty(context.getEnvironment().getEncoding()) ?
              "ISO8859-1" : context.getEnvironment().getEncoding();
      final String output = hostCommunicator.retrieveFile(getOutputFileName(), new FTPHostClient.FileRetriever<String>() {
        @Override
        public String handle(final InputStream is) throws IOException {
          return IOUtils.toString(is, encoding);
        }
      });

      try {
        // A non-numeric exit code only logs a warning, and programexit is then cached from
        // whatever value the field already held.
        programExit = Integer.parseInt(notificationMessage.getProgramExit());
      } catch (NumberFormatException e) {
        logger.log(tag, ILogger.Severity.WARNING, "Unable to convert program exit code to number: " + notificationMessage.getProgramExit());
      }
      logger.log(tag, ILogger.Severity.VERBOSE, "Module output downloaded from Host");
      logger.log(tag, ILogger.Severity.LOG, "Setting execution variable 'jobid' to ", notificationMessage.getJobId());
      logger.log(tag, ILogger.Severity.LOG, "Setting execution variable 'programexit' to ", programExit);
      // Both values are stored as string data items under the fixed keys "jobid" and "programexit"
      // for later steps of the execution.
      context.getExecutionCache().putDataItem("jobid", DataContainer.create(DataFactory.create(notificationMessage.getJobId())));
      context.getExecutionCache().putDataItem("programexit", DataContainer.create(DataFactory.create(Integer.toString(programExit))));

      // On a verification failure the detailed compare results are fetched from the host;
      // otherwise success is logged only when the component defines snapshot data.
      if (notificationMessage.getEventType() == HostNotificationMessage.EventType.VERIFICATION_FAILED) {
        logger.log(tag, ILogger.Severity.ERROR,
            "Result of component execution was a verification error. One or more output dataset did not match expected values.");
        remoteCompareResults.addAll(
            ExecuteVerifyRemoteFilesStrategy.retrieve(context.getEnvironment(), hostCommunicator, notificationMessage, logger, tag));
      } else if (!component.getSnapshotData().isEmpty()) {
        logger.log(tag, ILogger.Severity.INFO, "All output datasets compared to be as expected");
      }

      // Raw output is logged only when the level is exactly VERBOSE_E.
      if (logger.getLogLevel() == ILogger.Severity.VERBOSE_E) {
        logger.log(tag, new StringBuilder()
            .append("Module output Host XML. Raw data:").append(output).toString(),
            ILogger.Severity.VERBOSE_E);
      }
      final SAXBuilder saxBuilder = new SAXBuilder();
      // External general and parameter entities are turned off so the parser does not load entity
      // content from outside the received text.
      saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // The decoded string is re-encoded as UTF-8 bytes for the parser, so the host encoding only
      // matters for the download step.
      final Element el = saxBuilder.build(IOUtils.toInputStream(output, "UTF-8")).getRootElement();
      logger.log(tag, "Host XML formatted:", el, ILogger.Severity.VERBOSE_E);

      if (component.getPostSqlSelect().isPresent()) {
        final String resultFile = getOutputFileName() + "sql";
        logger.log(tag, ILogger.Severity.LOG, "Post SQLSelect has been executed, now getting result from file ", resultFile);
        final String result = hostCommunicator.retrieveFile(resultFile, new FTPHostClient.FileRetriever<String>() {
          @Override
          public String handle(final InputStream is) throws IOException {
            return IOUtils.toString(is, encoding);
          }
        });
        logger.log(tag, ILogger.Severity.VERBOSE_E, "Raw SQLSelect result:", result);
        final SAXBuilder sqlSaxBuilder = new SAXBuilder();
        sqlSaxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sqlSaxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        final Element sqlResEl = sqlSaxBuilder.build(IOUtils.toInputStream(result, "UTF-8")).getRootElement();
        logger.log(tag, "SQLSelect XML formatted:", sqlResEl, ILogger.Severity.VERBOSE_E);

        // Each child of the SQL result root is parsed into a data item and the container is cached
        // under the post SQLSelect's id, where later steps can read it.
        final IDataContainer container = DataContainer.create(DataItemParser.parse(sqlResEl.getChildren()));

        final String sqlSelectId = component.getPostSqlSelect().get().getId().get();
        logger.log(tag, "SQLSelect result", container.getDataChildren(), ILogger.Severity.VERBOSE);
        logger.log(tag, ILogger.Severity.LOG, "Setting SQLSelect result at id:", sqlSelectId);
        context.getExecutionCache().putDataItem(sqlSelectId, container);
      }

      return el;
    } finally {
      try {
        hostCommunicator.cleanup();
      } catch (final Exception e) {
        logger.log(tag, new StringBuilder()
            .append("Unable to cleanup files at the server. ")
            .append(e.getMessage())
            .toString(), ILogger.Severity.WARNING);
      }
    }

  }

  @Override
  public Element handleError(final String message, final Exception e) throws Exception {
    // SocketTimeoutException is not a subclass of SocketException, so the timeout branch is
    // reached separately.
    if (e instanceof SocketException) {
      throw new ExecutionStoppedException("Connection to host was lost. " + e.getMessage(), e);
    } else if (e instanceof SocketTimeoutException) {
      throw new ExecutionStoppedException(StringUtils.join("Connection to host timed out while executing"), e);
    } else if (e instanceof InterruptedException) {
      // Interruptions are rethrown unchanged so cancellation is not turned into an execution
      // error.
      throw e;
    } else if (e instanceof RuntimeException) {
      // Runtime exceptions are logged with their stack trace, then wrapped like every other
      // non-socket exception; the method never returns normally.
      context.getLogger().log(tag, StringUtils.join(message, ". ", e.getMessage()), e);
    }
    throw new ExecutionStoppedException(message + ". " + e.getMessage(), e);
  }

  protected String getMockupFileName(final ISimulation mockup) {
    return createFileName("Mock_" + mockup.getComponentName(), "o.xml");
  }

  protected String getInputFileName() {
    return createFileName("Module", "i.xml");
  }

  protected String getOutputFileName() {
    return createFileName("Module", "o.xml");
  }

  /**
   * Prefixes "XAT_" and joins name and extension with a dot, e.g. ("Module", "i.xml") gives
   * "XAT_Module.i.xml" and a mockup for ABC gives "XAT_Mock_ABC.o.xml".
   */
  protected String createFileName(final String fileName, final String extension) {
    return new StringBuilder().append("XAT_").append(fileName).append("").append(".").append(extension).toString();
  }

  public int getProgramExit() {
    return programExit;
  }
}
