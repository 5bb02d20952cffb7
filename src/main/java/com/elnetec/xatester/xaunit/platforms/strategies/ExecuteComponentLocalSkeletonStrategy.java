/*
 * Prepares and runs a host batch job for one test component through the HCI client. The
 * constructor checks the component's metadata, type, extension data, environment skeleton and CICS
 * limits. It then layers environment values onto the component's extension data and logs the
 * resulting runtime settings. execute fills the environment's JCL skeleton in three passes,
 * submits the job through JES, stores the job id and name as execution variables, and waits for
 * the job within the context timeout. retrieve publishes the programexit variable, and
 * getAbendMessage reports a failure only from a notification that mentions an abend.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.totaltest.common.hci.api.jes.JesJob;
import com.elnetec.xatester.xaunit.EncodingTypeVisitor;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IComponentType;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.extensiondata.DataExtension;
import com.elnetec.xatester.xaunit.extensiondata.DataExtensionHelper;
import com.elnetec.xatester.xaunit.extensions.ComponentType;
import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage.EventType;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.SkeletonType;
import com.elnetec.xatester.xaunit.platforms.IHCIClient;
import com.elnetec.xatester.xaunit.platforms.RemoteCompareResult;
import com.elnetec.xatester.xaunit.util.ExtensionDataMapper;
import com.elnetec.xatester.xaunit.util.FTPHostClient.EncodingType;
import com.elnetec.xatester.xaunit.util.HCIUtil;
import com.elnetec.xatester.xaunit.util.JCLGenerator;
import com.elnetec.xatester.xaunit.util.ReferencesHelper;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;

public class ExecuteComponentLocalSkeletonStrategy extends AbstractHCIStrategy<Element> {
    private final IComponent component;
    /**
     * Resolved once in the constructor from the metadata type id; the constructor rejects an
     * absent value, so later code calls get() directly.
     */
    private final Optional<IComponentType> componentType;
    private int programExit;
    /**
     * Mutable list handed out as-is by getRemoteCompareResults, so callers and this strategy see
     * the same entries.
     */
    List<RemoteCompareResult> remoteCompareResults = new ArrayList<RemoteCompareResult>();
    /**
     * Protected so that a subclass can store the host notification that getAbendMessage inspects;
     * while it is null, no abend message is reported.
     */
    protected HostNotificationMessage notificationMessage;
    private final String input;
    private Map<String, String> runtimeProperties = new HashMap<String, String>();

    /**
     * Accessor for remoteCompareResults
     *
     * @return the remoteCompareResults
     */
    public List<RemoteCompareResult> getRemoteCompareResults() {
        // Returns the live list rather than a copy, so additions by a caller become part of this
        // strategy's results.
        return remoteCompareResults;
    }

    /**
     * Instantiates a new execute component skeleton strategy.
     *
     * @param context     the context
     * @param hostUserDir the host user dir
     * @param component   the component
     * @throws IOException             Signals that an I/O exception has occurred.
     * @throws InvalidContextDataException
     */
    public ExecuteComponentLocalSkeletonStrategy(final IExecutionContext context, final String hostUserDir,
        final IComponent component, final String input) throws IOException,
        InvalidContextDataException {

        super(context);

        this.input = input;
        this.component = component;

        // Metadata is looked up by component name; the same name also keys the extension data
        // lookups below, so both must be registered under it.
        Optional<MComponentData> metaData = context.getMetaData(component.getComponentName());

        // Preconditions raises IllegalArgumentException, not InvalidContextDataException, so
        // callers see two exception types for missing context data.
        Preconditions
            .checkArgument(metaData.isPresent(), "No metadata is present for the component");

        componentType = ComponentType.fromId(metaData.get().getType());

        Preconditions.checkArgument(componentType.isPresent(), "Component type is not known: %s",
            metaData.get().getType());

        // Extension data is checked once here, which is why the later calls can take get() on the
        // same lookup without a further presence test.
        if (!context.getExtensionData(component.getComponentName()).isPresent()) {
            throw new InvalidContextDataException(StringUtils.join(new String[]{
                "No extensiondata for the module ", component.getComponentName(), " in the context"
            }));
        }

        Optional<String> encodingStr = context.getExtensionData(component.getComponentName()).get()
            .getValue("encoding");

        // An explicit "encoding" extension value takes priority over the encoding read from the
        // data container; if neither exists, the client keeps its current encoding.
        if (encodingStr.isPresent()) {
            EncodingType encodingType = EncodingType.fromString(encodingStr.get());
            logger.log(tag, Severity.INFO,
                "Files will be transfered in encoding: " + encodingType.name());
            // The file-transfer enum is converted to the client enum by constant name, so both
            // enums must define the same names, e.g. a parsed constant is matched only by a client
            // constant spelled identically.
            hciClient.setEncodingType(IHCIClient.EncodingType.fromString(encodingType.name()));
        } else if (metaData.get().getMDataContainer().isPresent()) {
            // a fallback
            EncodingTypeVisitor visitor = new EncodingTypeVisitor();
            metaData.get().getMDataContainer().get().accept(visitor);
            EncodingType encodingType = visitor.getEncodingType();
            logger.log(tag, Severity.VERBOSE,
                "Files will be transfered in encoding: " + encodingType.name());
            hciClient.setEncodingType(IHCIClient.EncodingType.fromString(encodingType.name()));
        }

        // Only batch and CICS environments are required to have a skeleton; other types, such as
        // the CICS MQ type, pass this point without one.
        if (context.getEnvironment().getEnvironmentType() == EnvironmentType.BatchEnvironmentType) {
            Preconditions
                .checkArgument(context.getEnvironment().getSkeleton(SkeletonType.EXECJCL)
                    .isPresent(), "JCL Skeleton for Batch environment is not present");
        } else if (context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsEnvironmentType) {
            Preconditions
                .checkArgument(context.getEnvironment().getSkeleton(SkeletonType.EXECCICS)
                    .isPresent(), "JCL Skeleton for CICS environment is not present");
        }

        // CICS runs accept no remote file checks, DD substitutions, setup JCL content or datasets
        // to delete; any one of them is enough to reject the component.
        if (context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsEnvironmentType) {

            if (component.getVerifyRemoteFileComponents().size() > 0) {
                throw new InvalidContextDataException(
                    StringUtils
                        .join(new String[]{"Component cannot contain VerifyRemoteFile elements when executed in a CICS environment"}));
            }
            if (component.getSnapshotData().size() > 0) {
                throw new InvalidContextDataException(StringUtils.join(new String[]{
                    "Component cannot contain DD name substitutions when executed in a CICS environment"
                }));
            }
            // A setup that is present but has null or empty content passes this check; only
            // non-empty setup JCL is refused.
            if (component.getSetup().isPresent()
                && !Strings.isNullOrEmpty(component.getSetup().get().getContent())) {
                throw new InvalidContextDataException(StringUtils.join(new String[]{
                    "Component cannot contain setup JCL when executed in a CICS environment"
                }));
            }
            if (component.getSetup().isPresent()
                && component.getSetup().get().getDatasetsToDelete().size() > 0) {
                throw new InvalidContextDataException(StringUtils.join(new String[]{
                    "Component cannot contain datasets to delete when executed in a CICS environment"
                }));
            }
        }
        // The builder starts from the component's existing extension data so that the environment
        // values added next are merged with it rather than replacing it.
        final ExtensionData.Builder dataBuilder = ExtensionData.createBuilder().fromExisting(
            context.getExtensionData(component.getComponentName()).get());

        // The extension list depends on both the component type and the environment type, so the
        // same component can require different data in batch and CICS runs.
        List<DataExtension> dataExtensions =
            DataExtensionHelper.getDataExtensionsForComponent(
                componentType.get(),
                context.getEnvironment().getEnvironmentType(), true);

        // A missing required environment value surfaces as IllegalArgumentException and is
        // rethrown as InvalidContextDataException, with the original message appended to the fixed
        // prefix.
        try {
            ExtensionDataMapper.updateExtensionDataFromEnvironment(dataExtensions, dataBuilder,
                context.getEnvironment());
        } catch (IllegalArgumentException e) {
            throw new InvalidContextDataException("Required Execution data not available. "
                + e.getMessage());
        }

        // All runtime values read below come from this merged data, not from the raw context
        // extension data.
        final ExtensionData runtimeData = dataBuilder.build();

        final List<IReference> references =
            ReferencesHelper.getReferences(component, context, tag);

        final List<IReference> preReferences =
            ReferencesHelper.getPreReferences(component, context, tag);

        // Each reference list is turned into JCL text only when it yields something; an empty
        // result is simply not logged.
        final Optional<String> refString = ReferencesHelper.calculateReference(references);
        final Optional<String> prerefString = ReferencesHelper.calculateReference(preReferences);

        if (refString.isPresent()) {
            logger.log(tag,
                StringUtils.join(new String[]{"Final JCL setup for the component:",
                    IOUtils.LINE_SEPARATOR, refString.get()}));
        }

        if (prerefString.isPresent()) {
            logger.log(tag,
                StringUtils.join(new String[]{"Final Pre JCL setup for the component:",
                    IOUtils.LINE_SEPARATOR, prerefString.get()}));
        }

        // The cast assumes the environment reports one of the EnvironmentType constants; any other
        // implementation would fail here with ClassCastException.
        final EnvironmentType environmentType = (EnvironmentType)
            context.getEnvironment().getEnvironmentType();
        final String environmentTypeId = environmentType.getId();

        final Optional<List<String>> loadLibraries =
            runtimeData.getListValue("loadlibraries");
        final Optional<List<String>> listingLibraries =
            runtimeData.getListValue("listinglibraries");
        final Optional<List<String>> sysdebugLibraries =
            runtimeData.getListValue("sysdebuglibraries");

        final Optional<String> loadLibrary =
            runtimeData.getValue("loadlibrary");
        final Optional<String> db2id = runtimeData.getValue("db2id");
        final Optional<String> db2plan = runtimeData.getValue("db2plan");
        final Optional<String> applid = runtimeData.getValue("applid");
        final Optional<String> channel = runtimeData.getValue("channel");
        final Optional<String> callinterface =
            runtimeData.getValue("callinterface");
        final Optional<String> amode24Str = runtimeData.getValue("amode24");

        final Optional<String> mainModule = runtimeData.getValue("mainmodule");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such as
        // "yes" or an absent key both give false.
        final boolean amode24 = amode24Str.isPresent() ? Boolean.parseBoolean(amode24Str.get())
            : false;

        // CICS MQ environments need both a queue manager and a queue; the manager is checked
        // first, so a context missing both reports only the manager.
        if (context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsMQEnvironmentType) {
            Optional<String> mqmgr = runtimeData.getValue("mqmgr");
            Optional<String> mqqueue = runtimeData.getValue("mqqueue");

            if (!mqmgr.isPresent()) {
                throw new InvalidContextDataException(
                    "Required CICS MQ manager is not present in context");
            }

            if (!mqqueue.isPresent()) {
                throw new InvalidContextDataException(
                    "Required CICS MQ queue is not present in context");
            }
        }

        // Transaction components must carry a transaction id, and the info message warns that
        // their response data cannot be used for verification.
        if (componentType.get() == ComponentType.TransactionComponentType) {
            logger
                .log(
                    tag,
                    Severity.INFO,
                    "Component is executed as a CICS transaction - and response data will not contain data from the component. Data must be verified in other ways.");
            Optional<String> transId = runtimeData.getValue("transid");
            if (!transId.isPresent()) {
                throw new InvalidContextDataException(
                    "Required CICS Transaction id is not present in context");
            }
        } else {
            if (callinterface.isPresent()) {
                // acceptable value
            }
        }

        if (context.getEnvironment().getSystemUserId().isPresent()) {
            // acceptable value
        }

        if (context.getAccountInfo().isPresent()) {
            // acceptable value
        }

        if (mainModule.isPresent()) {
            // acceptable value
        }

        // The guard skips building the joined library strings when LOG output is off; absent
        // values are logged as empty strings.
        if (logger.isLogging(Severity.LOG)) {
            logger.log(tag, Severity.LOG, "Component Runtime Settings:");

            logger.log(tag, Severity.LOG, "  Load libraries :",
                loadLibraries.isPresent() ? StringUtils.join(loadLibraries.get(), ",") : "");
            logger.log(tag, Severity.LOG, "  Optional main Load library:",
                loadLibrary.isPresent() ? loadLibrary.get() : "");
            logger.log(tag, Severity.LOG, "  Listing libraries         :",
                listingLibraries.isPresent() ? StringUtils.join(listingLibraries.get(), ",") : "");
            logger.log(tag, Severity.LOG, "  SysDebug libraries        :",
                sysdebugLibraries.isPresent() ? StringUtils.join(sysdebugLibraries.get(), ",") : "");
            logger.log(tag, Severity.LOG, "  DB2 Subsystem ID          :", db2id.isPresent() ? db2id.get()
                : "");
            logger.log(tag, Severity.LOG, "  DB2 plan                  :",
                db2plan.isPresent() ? db2plan.get() : "");

            // Channel is logged only together with an APPLID, so a channel without an APPLID does
            // not appear in this output.
            if (applid.isPresent()) {
                logger.log(tag, Severity.LOG, "  APPLID                    :",
                    applid.isPresent() ? applid.get() : "");
                logger.log(tag, Severity.LOG, "  Channel                   :",
                    channel.isPresent() ? channel.get() : "");
            }

            logger.log(tag, Severity.LOG, "  Call interface            :",
                callinterface.isPresent() ? callinterface.get() : "");

            logger
                .log(tag, Severity.LOG, "  Debugger type             :", context.getDebuggerType().name());

            logger.log(tag, Severity.LOG, "  Component type            :", componentType.get()
                .getLabel());
        }
    }

    @Override
    public void execute(IProgressMonitor monitor) throws Exception {
        // This local map is the one handed to the second JCL pass below; the runtimeProperties
        // field is not consulted during execute.
        Map<String, String> runtimeProperties = new HashMap<String, String>();

        // run-time properties
        runtimeProperties.put("db2id", "db12");
        runtimeProperties.put("db2plan", "dbplan12");
        runtimeProperties.put("loadlibraries", "AAA.BBB");
        // The user id is upper-cased before substitution, e.g. "tester" becomes "TESTER" in the
        // generated JCL.
        runtimeProperties.put("userId", context.getUserId().toUpperCase());
        // Absent accounting information and dataset qualifier become empty strings, so their
        // placeholders are still given a value in the runtime pass.
        runtimeProperties.put("accountingInfo",
            context.getAccountInfo().isPresent() ? context.getAccountInfo().get() : "");
        runtimeProperties.put("datasetHQL",
            context.getDatasetHQL().isPresent() ? context.getDatasetHQL().get() : "");

        logger.log(tag, Severity.VERBOSE, "Getting JCL skeleton from Environment");
        // CICS environments use the EXECCICS skeleton and every other type uses EXECJCL; the
        // choice here mirrors the presence checks in the constructor.
        Optional<String> skeletonOpt = context.getEnvironment().getSkeleton(
            context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsEnvironmentType
                ? SkeletonType.EXECCICS : SkeletonType.EXECJCL);

        // The constructor guarantees the skeleton only for batch and CICS environments.
        String skeleton = skeletonOpt.get();

        logger.log(tag, Severity.VERBOSE_E, "Raw JCL template:\n", skeleton);

        logger.log(tag, Severity.VERBOSE_E, "Generating JCL from template and Connection properties");

        // Connection-level skeleton properties are applied first, and the output of each pass
        // becomes the template for the next.
        String generatedFromConnection =
            JCLGenerator.generateJCL(skeleton, context.getEnvironment().getSkeletonProperties(),
                logger);

        // The second pass applies the run-time properties built above to the JCL produced from the
        // connection properties.
        String generatedFromRuntime =
            JCLGenerator.generateJCL(generatedFromConnection, runtimeProperties, logger);

        // Execution-context variables are substituted last, after both property passes, so they
        // act on the fully property-filled text.
        String generatedJCL = VariableSubstitution.substituteVariables(generatedFromRuntime,
            context);

        logger.log(tag, Severity.VERBOSE_E, "JCL to be submitted:\n", generatedJCL);

        logger.log(tag, Severity.LOG, "Submitting Job for executing component...");
        // StringUtils.split discards empty tokens, so blank lines disappear, and any carriage
        // returns stay at the ends of the lines.
        List<String> jclLines = Lists.newArrayList(StringUtils.split(generatedJCL, "\n"));
        // Submission uses the client's current connection token, so the client must already hold a
        // valid connection at this point.
        JesJob jesJob = hciClient.getJesService().submitJob(hciClient.getConnectionToken(), jclLines);
        logger.log(tag, Severity.LOG,
            "Job submitted with jobId: " + jesJob.getJobId() + " jobName:" + jesJob.getJobName());

        logger.log(tag, Severity.LOG, "Setting execution variable 'jobid' to ",
            jesJob.getJobId());
        logger.log(tag, Severity.LOG, "Setting execution variable 'jobname' to ",
            jesJob.getJobName());

        // expose job id and job name as execution variables
        context.getExecutionCache().putDataItem(
            "jobid",
            DataContainer
                .create(DataFactory.create(jesJob.getJobId())));
        // Job id and name are stored before waiting, so they are available as execution variables
        // even when the job later times out or fails.
        context.getExecutionCache().putDataItem(
            "jobname",
            DataContainer.create(DataFactory.create(jesJob.getJobName())));

        // The wait is bounded by the context timeout and returns false when the job is still
        // running at the end of it.
        final boolean finished =
            hciClient.getJesService().waitForJobToFinish(hciClient.getConnectionToken(), jesJob,
                context.getTimeout());

        // Status is logged before the branch, so a timed-out job also has its last known state
        // recorded.
        HCIUtil.logJobStatus(jesJob, logger, tag);

        // A timeout stops execution with ExecutionStoppedException; only a finished job has its DD
        // output logged and its status checked.
        if (!finished) {
            logger.log(tag, Severity.ERROR, "Job did not finish in the specified amount of time");
            throw new ExecutionStoppedException("Job did not finish in the specified amount of time");
        } else {
            // print dd
            HCIUtil.logDD(hciClient, jesJob, logger, tag);

            // throw exception on job failure
            HCIUtil.checkJobStatus(jesJob.getJobStatus(), false);
        }

        throw new ExecutionStoppedException("Not implemented more");
    }

    /**
     * Does nothing; the job is submitted inside execute.
     */
    @Override
    public void submit() throws Exception {
    }

    /**
     * Retrieve.
     *
     * @param monitor the monitor
     * @return the object
     */
    @Override
    public Element retrieve(IProgressMonitor monitor) throws Exception {
        // Publishes the current programExit value as a decimal string under the execution variable
        // programexit, e.g. 0 is stored as "0".
        logger.log(tag, Severity.LOG, "Setting execution variable 'programexit' to ", programExit);

        context.getExecutionCache().putDataItem(
            "programexit",
            DataContainer.create(DataFactory.create(Integer.toString(programExit))));

        // The method returns null, not a result element.
        return null;
    }

    /**
     * Accessor for programExit
     *
     * @return the programExit
     */
    public int getProgramExit() {
        return programExit;
    }

    /**
     * Accessor for the abend message
     *
     * @return the full notification message if the job failed with an abend
     */
    public Optional<String> getAbendMessage() {
        // All three conditions must hold: a stored notification, a FAILED event, and "abend" in
        // its full text in any letter case, e.g. "Job ended with ABEND S0C7".
        if (notificationMessage != null && notificationMessage.getEventType() == EventType.FAILED
            && notificationMessage.getFullMessage().toLowerCase().contains("abend")) {

            return Optional.of(notificationMessage.getFullMessage());
        }
        // Any other case, including a stored notification that is null, gives an absent value
        // rather than an empty string.
        return Optional.absent();
    }
}
