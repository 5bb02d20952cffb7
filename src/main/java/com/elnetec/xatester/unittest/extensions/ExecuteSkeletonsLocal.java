package com.elnetec.xatester.unittest.extensions;

import com.elnetec.frameworks.hostservices.client.extended.api.hosts.IZOSHostEx;
import com.elnetec.totaltest.common.platform.util.JobNameChecker;
import com.elnetec.totaltest.common.zadviser.ZAdviser;
import com.elnetec.unittest.cli.common.ICommandArguments;
import com.elnetec.unittest.cli.common.TotalTestCLIException;
import com.elnetec.unittest.cli.run.TestRunner;
import com.elnetec.unittest.eclipse.builderparser.converter.archive.ArchiveUtilities;
import com.elnetec.unittest.eclipse.common.TargetProgramType;
import com.elnetec.unittest.eclipse.common.jcl.JCLInfo;
import com.elnetec.unittest.eclipse.common.jcl.JCLUtilities;
import com.elnetec.unittest.eclipse.common.job.JESJobStatus;
import com.elnetec.unittest.eclipse.common.job.JobInfo;
import com.elnetec.unittest.eclipse.common.util.CodeCoverage;
import com.elnetec.unittest.eclipse.common.util.ProjectUtilities;
import com.elnetec.unittest.eclipse.hostservices.JESUtilities;
import com.elnetec.unittest.eclipse.hostservices.MBFUtilities;
import com.elnetec.unittest.eclipse.hostservices.ResourceUtilities;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.JCLErrorException;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.platforms.ExtensionConstants;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.util.JCLGenerator;
import com.elnetec.xatester.xaunit.util.JCLUtil;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;

/**
 * ExecuteSkeletonsLocal runs a test suite by generating the runner JCL from a local JCL skeleton, submitting it to the
 * mainframe and processing the results.
 *
 */
public class ExecuteSkeletonsLocal {

    /**
     * Submit the JCL skeleton.
     *
     * @param runner the runner
     * @param context execution context
     * @param loadlibraries load libraries
     * @param moduleName the module name
     * @param jclSkeleton the JCL skeleton
     * @param zos connected zOS host object
     * @param pmonitor a progress monitor
     * @throws InvocationTargetException if execution stops
     * @throws ExecutionStoppedException if execution stops
     */
    public static void runTestSuite(TestRunner runner, IExecutionContext context, List<String> loadlibraries, String moduleName,
        String jclSkeleton, IZOSHostEx zos, IProgressMonitor pmonitor) throws InvocationTargetException, ExecutionStoppedException {

        pmonitor.setTaskName(String.format("Running test scenario: %s in project %s", runner.getTestScenarioName(), runner.getProjectName()));

        ILogger logger = context.getLogger();
        String ccRecordJcl = null;

        try {

            // 1. Build datasets
            String msg = String.format("Building binary files for test scenario: %s in project %s",
                runner.getTestScenarioName(), runner.getProjectName());
            pmonitor.subTask(msg);
            logger.log("Unittest", Severity.LOG, msg);
            runner.buildDatasets(pmonitor);
            if (pmonitor.isCanceled()) {
                logger.log("Unittest", Severity.WARNING, "Operation canceled by user.");
                throw new OperationCanceledException("Operation canceled by user.");
            }
            // 2. Create JCL from skeleton
            pmonitor.subTask("Using local JCL skeleton to create JCL");
            String skeleton = JCLGenerator.clean(jclSkeleton);
            logger.log("Unittest", Severity.VERBOSE_E, "Raw JCL skeleton:\n", skeleton);

            Map<String, String> runtimeProperties = new HashMap<>();
            // Set jobname based on the userid
            String jobname = JobNameChecker.generate(context.getUserId().toUpperCase(), "A");
            runtimeProperties.put("userId", jobname);

            // Put the accounting info into the runtime properties
            runtimeProperties.put("accountingInfo", context.getAccountInfo().isPresent() ? context.getAccountInfo().get() : "");

            // Put the datasethql into the runtime properties
            runtimeProperties.put("datasetHQL", context.getDatasetHQL().isPresent() ? context.getDatasetHQL().get() : "");

            // copy other properties (except extension constants)
            for (String key : context.getExtensionData().getKeyNames()) {
                if (!ExtensionConstants.isExtensionConstant(key) && context.getExtensionData().getValue(key).isPresent()) {
                    runtimeProperties.put(key, context.getExtensionData().getValue(key).get());
                }
            }

            // Process skeletons and needed template variables
            if (JCLUtil.containsVariable(jclSkeleton, "loadlibraries")) {
                if (loadlibraries.isEmpty()) {
                    throw new ExecutionStoppedException(
                        "Unable to generate JCL. No load libraries have been specied and the JCL skeleton contains the variable ${loadlibraries}");
                }

                // build up JCL
                skeleton = JCLGenerator.generateLoadLibrariesStepLibs(skeleton, loadlibraries);
            }

            // copy properties from CLI command arguments
            ICommandArguments cmdArgs = runner.getCommandArguments();
            runtimeProperties.put("runtime.bininp", cmdArgs.getBinInputDataset());
            runtimeProperties.put("runtime.binref", cmdArgs.getBinReferenceDataset());
            runtimeProperties.put("runtime.binres", cmdArgs.getBinResultDataset());

            // use debug only for verbose level logging unless delete temp files is false
            ILogger.Severity logLevel = context.getLogLevel();
            // Debug is ON for the VERBOSE_E, VERBOSE and LOG levels, or whenever temporary files
            // are kept, so every other level gives OFF only when temp files are deleted.
            if (ILogger.Severity.VERBOSE_E.equals(logLevel) || ILogger.Severity.VERBOSE.equals(logLevel)
                || ILogger.Severity.LOG.equals(logLevel) || !cmdArgs.getDeleteTempFiles()) {
                runtimeProperties.put("runtime.usedebug", "ON");
            } else {
                runtimeProperties.put("runtime.usedebug", "OFF");
            }
            runtimeProperties.put("runtime.repeat", cmdArgs.getRepeat());
            runtimeProperties.put("runtime.usestubs", cmdArgs.getUseStubs() ? "ON" : "OFF");

            // properties for the TOTALTEST_ template variables
            runtimeProperties.put("TOTALTEST_BININP", cmdArgs.getBinInputDataset());
            runtimeProperties.put("TOTALTEST_BINREF", cmdArgs.getBinReferenceDataset());
            runtimeProperties.put("TOTALTEST_BINRES", cmdArgs.getBinResultDataset());
            runtimeProperties.put("TOTALTEST_REPEAT", cmdArgs.getRepeat());
            runtimeProperties.put("TOTALTEST_STUBS", cmdArgs.getUseStubs() ? "ON" : "OFF");

            // copy JOBCARD from configured template if TOTALTEST_JOBCARD is found in skeleton
            if (JCLUtil.containsVariable(jclSkeleton, "TOTALTEST_JOBCARD")) {
                // Both job card variables may appear in the same skeleton; each is filled
                // independently, and the job card template is looked up again for each.
                processSubstitutionJobCard("TOTALTEST_JOBCARD", runtimeProperties, context, logger);
            }
            // copy JOBCARD from configured template if JOBCARD is found in skeleton
            if (JCLUtil.containsVariable(jclSkeleton, "JOBCARD")) {
                processSubstitutionJobCard("JOBCARD", runtimeProperties, context, logger);
            }

            // This check must run before generation so that an unset or placeholder value of
            // lpar_tttrunner_lib (empty, or starting with "<") fails with a clear message instead
            // of producing a job that cannot find the runner library.
            checkSkeletonAndConnectionProperties(skeleton, context.getEnvironment().getSkeletonProperties());

            logger.log("Unittest", Severity.VERBOSE_E, "Generating JCL from skeleton and Connection properties");
            // Order matters: connection properties are substituted first, and the runtime
            // properties are then applied to that output. A variable still present after the first
            // pass, or introduced by a connection value, can still be filled in from the runtime
            // properties.
            String generatedFromConnection =
                JCLGenerator.generateJCL(skeleton, context.getEnvironment().getSkeletonProperties(), logger);
            // generate JCL using properties collected
            String generatedFromRuntime =
                JCLGenerator.generateJCL(generatedFromConnection, runtimeProperties, logger);

            // Modify the generated JCL to include required code coverage info
            if (context.getDebuggerType() == IContext.DebugType.CCEXPEDITER) {
                // The code coverage record is created before submission from the fully generated
                // JCL, and the same JCL is used to delete it after the job completes, so the two
                // JobInfo objects describe the same job.
                createCodeCoverageInfo(context, generatedFromRuntime, zos, cmdArgs, logger);
                ccRecordJcl = generatedFromRuntime;
            }

            logger.log("Unittest", Severity.VERBOSE, "JCL to be submitted:\n", generatedFromRuntime);
            pmonitor.worked(1);
            if (pmonitor.isCanceled()) {
                throw new OperationCanceledException("Operation canceled by user.");
            }

            // 3. Submit JCL and wait for completion.
            pmonitor.subTask("Submitting job and waiting for completion");
            logger.log("Unittest", Severity.VERBOSE, "Submitting job...");
            // submit the job and record its job id
            String jobId = context.getEnvironment().executeJob(context, generatedFromRuntime, JobComponent.JobLocation.JOBDEFINITION, Optional.<String> absent(), false, pmonitor);

            // determine job status or check for abend status
            String jobName = context.getExecutionCache().getDataCache("jobname").get().getValue().get();
            String jobReturnCode =
                context.getExecutionCache().getDataCache("returncode").isPresent() ? context.getExecutionCache()
                    .getDataCache("returncode").get().getValue().get() : "";

            JESJobStatus jesJobStatus = new JESJobStatus(jobName, jobId);
            jesJobStatus.setJobReturnCode(jobReturnCode);

            Optional<IDataContainer> abend = context.getExecutionCache().getDataCache("abendcode");
            // An abend entry with no value is still recorded as "unknown" so the report shows that
            // an abend occurred.
            if (abend.isPresent()) {
                // add abend to archive unless unknown
                Optional<String> abendValue = abend.get().getValue();
                if (abendValue.isPresent()) {
                    String abendCode = abendValue.get();
                    // add abend to archive if known
                    if (abendCode != null) {
                        addAbendInformationToArchive(abendCode, cmdArgs);
                    }
                } else {
                    // note we found an abend but could not determine code
                    addAbendInformationToArchive("unknown", cmdArgs);
                }
            }
            // The job is marked COMPLETED even when an abend was recorded above; the abend is only
            // reported through the archive.
            jesJobStatus.setStatus(JESJobStatus.JobStatus.COMPLETED);
            ZAdviser.getInstance().setJobStatus(JESJobStatus.JobStatus.COMPLETED.name());

            // A cancellation found after the job ran still skips collecting the output and
            // processing the results.
            if (pmonitor.isCanceled()) {
                throw new OperationCanceledException("Operation canceled by user.");
            }

            // delete code coverage record for job
            if (context.getDebuggerType() == IContext.DebugType.CCEXPEDITER) {
                ccRecordJcl = null;
                deleteCodeCoverageInfo(context, generatedFromRuntime, zos, cmdArgs, logger);
            }

            // 4. Create archive with runner output
            JobInfo jobInfo = new JobInfo();
            jobInfo.setJobName(jobName);
            jobInfo.setJobId(jobId);
            addRunnerOutput(cmdArgs, zos, generatedFromRuntime, jobInfo);

            // 5. Push results back into local repository
            try {
                pmonitor.subTask("Processing results");
                logger.log("Unittest", Severity.VERBOSE, "Processing binary result file...");
                runner.processResultDatasets(pmonitor);
                pmonitor.worked(1);
            } catch (OperationCanceledException e) {
                throw e;
            } catch (Exception e) {
                String message = String.format("Unable to process TTTRunner output for the component '%s'. Reason: %s",
                    moduleName, e.getMessage());
                logger.log("Unittest", Severity.ERROR, message, e.getMessage(), e);
                // Result processing failures are rewrapped with the module name, so the message
                // identifies the component whose TTTRunner output could not be read.
                throw new ExecutionStoppedException(message, e);
            }
        } catch (OperationCanceledException e) {
            // Cancellation is recorded as CANCEL and execution results are still generated before
            // the same exception is rethrown, so callers see the cancellation itself rather than a
            // wrapped error.
            ZAdviser.getInstance().setJobStatus(JESJobStatus.JobStatus.CANCEL.name());
            runner.generateExecutionResults();
            throw e;
        } catch (Exception e) {
            // Only a cause that is itself an ExecutionStoppedException is classified: a wrapped
            // JCLErrorException marks the job as a JCL error, and the exact message "Job abended"
            // (any case) marks an abend. Any other failure leaves the job status as last set and
            // generates no execution results before being rethrown.
            Object cause = e.getCause();
            if (cause instanceof ExecutionStoppedException) {
                Object stoppedCause = ((ExecutionStoppedException)cause).getCause();
                if (stoppedCause instanceof JCLErrorException) {
                    ZAdviser.getInstance().setJobStatus(JESJobStatus.JobStatus.JCLERROR.name());
                    runner.generateExecutionResults();
                } else {
                    String message = ((ExecutionStoppedException)cause).getMessage();
                    if (message != null && message.equalsIgnoreCase("Job abended")) {
                        ZAdviser.getInstance().setJobStatus(JESJobStatus.JobStatus.ABEND.name());
                        runner.generateExecutionResults();
                    }
                }
            }
            // Every failure other than cancellation leaves as an InvocationTargetException
            // wrapping the original exception, so callers must unwrap it to see the cause.
            throw new InvocationTargetException(e, e.getMessage());
        } finally {
            // delete the code coverage record if the job did not reach the normal deletion
            if (ccRecordJcl != null) {
                try {
                    deleteCodeCoverageInfo(context, ccRecordJcl, zos, runner.getCommandArguments(), logger);
                } catch (Exception e) {
                    logger.log("Unittest", Severity.VERBOSE, "Unable to delete Code Coverage record. Exception: "
                        + e.getMessage());
                }
            }
            // Give the CLI the ability to terminate the runner
            if (runner != null) {
                // The runner is always terminated here, whether the run finished, was canceled or
                // failed; the null check matters only if a caller passes no runner, since earlier
                // lines already dereference it.
                runner.terminateRunner(pmonitor);
            }
            pmonitor.worked(1);
        }
    }

    /**
     * Process the job card substitution
     *
     * @param variable to substitute the job card into
     * @param runtimeProperties variables
     * @param context Execution Context
     * @param logger to write logging information
     * @throws IOException for typical IO errors, such as those reading the local JCL skeleton
     * @throws ExecutionStoppedException if there is an error during JCL generation
     */
    private static void processSubstitutionJobCard(String variable, Map<String, String> runtimeProperties, IExecutionContext context, ILogger logger)
        throws IOException, ExecutionStoppedException {

        logger.log("Unittest", Severity.VERBOSE, "JCL contains the TOTALTEST_JOBCARD parameter, now finding the job card");

        //includes static jcl
        Optional<IPath> optionalLocalJCLTemplate = Optional.<IPath> absent();
        if (context.getExtensionData().getValue("unittest.staticjcl").isPresent()) {
            String relPath = context.getExtensionData().getValue("unittest.staticjcl").get();
            //jobcard.jcl in the folder of the static JCL
            optionalLocalJCLTemplate =
                Optional.<IPath> of(context.getPath().get().removeLastSegments(1).append(relPath).removeLastSegments(1)
                    .append("jobcard.jcl"));
        }

        Optional<String> jobCard =
            JCLUtil.jclSkeletonChooser(context, IEnvironment.SkeletonType.JobCard,
                optionalLocalJCLTemplate, logger, "Unittest");

        if (jobCard.isPresent()) {
            // In the job card the "A" suffix is replaced with a space because the userId property
            // already holds the job name with its suffix; keeping it would add a second "A".
            if (jobCard.get().contains("${userId}A")) { // need to get rid of the 'A' from the job card to be consistent
                jobCard = Optional.fromNullable(jobCard.get().replace("${userId}A", "${userId} ")); //add a space in place of 'A'
            }
            // process the job card jcl for variable substitution
            String processedJobCard = VariableSubstitution.substituteVariables(jobCard.get().trim(), runtimeProperties);
            // The substituted job card becomes the value of the given variable, and the later
            // runtime generation pass inserts it into the skeleton.
            runtimeProperties.put(variable, processedJobCard);

        } else {
            // The message names TOTALTEST_JOBCARD even when the JOBCARD variable was being
            // processed.
            throw new ExecutionStoppedException(
                "The runner JCL contains the TOTALTEST_JOBCARD parameter, but no jobcard file could be found");
        }
    }

    /**
     * Creates code coverage information
     *
     * @param context of current execution
     * @param generatedFromRuntime JCL from runtime
     * @param zos of connection
     * @param cmdArgs from command line
     * @param logger for logging
     * @throws ExecutionStoppedException if there is problem with processing the JCL
     */
    private static void createCodeCoverageInfo(IExecutionContext context, String generatedFromRuntime, IZOSHostEx zos,
        ICommandArguments cmdArgs, ILogger logger) throws ExecutionStoppedException {

        JobInfo jobInfo = new JobInfo();
        JCLInfo jclInfo = JCLUtilities.generateJclFromTemplateFile(generatedFromRuntime, null);
        jobInfo.setJCLInfo(jclInfo);
        addCodeCoverageProperties(zos, cmdArgs, jobInfo, logger, context);
        MBFUtilities.getInstance().createMbfRecord(zos, jobInfo);
    }

    /**
     * Removes code coverage information
     *
     * @param context of current execution
     * @param generatedFromRuntime JCL from runtime
     * @param zos of connection
     * @param cmdArgs from command line
     * @param logger for logging
     * @throws ExecutionStoppedException if there is problem with processing the JCL
     */
    private static void deleteCodeCoverageInfo(IExecutionContext context, String generatedFromRuntime, IZOSHostEx zos,
        ICommandArguments cmdArgs, ILogger logger) throws ExecutionStoppedException {

        JobInfo jobInfo = new JobInfo();
        JCLInfo jclInfo = JCLUtilities.generateJclFromTemplateFile(generatedFromRuntime, null);
        jobInfo.setJCLInfo(jclInfo);
        addCodeCoverageProperties(zos, cmdArgs, jobInfo, logger, context);
        MBFUtilities.getInstance().deleteMbfRecord(zos, jobInfo);

    }

    /**
     * Add information regarding the location for the information.
     *
     * @param connectedZOSHost the z/OS connection
     * @param cmdArgs command arguments
     * @param jobInfo job information
     * @param logger logger for any messages
     * @param context execution context
     */
    private static void addCodeCoverageProperties(IZOSHostEx connectedZOSHost, ICommandArguments cmdArgs, JobInfo jobInfo,
        ILogger logger, IExecutionContext context) {

        // Without a repository no coverage properties are set, yet the caller still creates and
        // deletes the MBF record with this jobInfo.
        if (cmdArgs.getCodeCoverageRepository() != null) {
            // Validation throws TotalTestCLIException when the repository is missing, cannot be
            // recalled or is not a KSDS. These errors are not caught by the try block below, which
            // only covers setting the properties.
            validateCodeCoverageRepository(connectedZOSHost, cmdArgs);
            if (connectedZOSHost != null && connectedZOSHost.isConnected()) {
                try {
                    TargetProgramType ccProgramType = cmdArgs.getCodeCoverageTargetProgramType();

                    // retrieve allocations for project
                    Properties projectProperties = ProjectUtilities.getAllocationProperties(cmdArgs.getProjectFolder());

                    // set code coverage properties
                    CodeCoverage.setCodeCoverageProperties(
                        jobInfo,
                        ccProgramType,
                        "",
                        cmdArgs.getCodeCoverageRepository(),
                        cmdArgs.getCodeCoverageSystem(),
                        cmdArgs.getCodeCoverageTestId(),
                        projectProperties);

                    // set the code coverage high level qualifier
                    String hlq = cmdArgs.getDatasetHighLevelQualifier();
                    if (hlq != null && hlq.trim().length() != 0) {
                        CodeCoverage.setLogDatasetName(jobInfo, hlq, connectedZOSHost.getUserName());
                    }

                    // only reset statistics for the first test with Code Coverage. Otherwise, data
                    // will be erased by successive tests.
                    if (!context.getExecutionCache().getDataCache("INTERNAL_CC_RESET").isPresent()) {
                        CodeCoverage.resetStatistics(jobInfo, cmdArgs.getCodeCoverageClearStatistics());
                        context.getExecutionCache().putDataItem("INTERNAL_CC_RESET",
                            DataContainer.create(new IDataItem[] {DataFactory.create("true")}));
                    }
                } catch (Exception e) {
                    // A failure here is logged only at VERBOSE, so coverage can be silently
                    // missing while the test run itself continues.
                    logger.log("Unittest", Severity.VERBOSE, "Unable to create Code Coverage access. Exception: "
                        + e.getMessage());
                }
            }
        }
    }

    /**
     * Check skeletons and Connection properties
     *
     * @param skeleton JCL skeleton
     * @param properties Connection properties
     */
    private static void checkSkeletonAndConnectionProperties(String skeleton, Map<String, String> properties) {
        // check to see if existing property values exist
        if (skeleton.contains("${lpar_tttrunner_lib}")) {
            String value = properties.get("lpar_tttrunner_lib");
            // A value beginning with "<" is treated as an unfilled template placeholder and
            // rejected like an empty one.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(value) && !value.startsWith("<"),
                "The value of the Total Test TTTRunner dataset for the property 'lpar_tttrunner_lib' must be set for the HCI connection, or the JCL template must be updated to have the location hardcoded.");
        }
    }

    /**
     * Check with the mainframe to verify that the provided code coverage repository exists.
     *
     * @param connectedZOSHost the z/OS host object
     * @param cmdArgs command line arguments
     */
    private static void validateCodeCoverageRepository(IZOSHostEx connectedZOSHost, ICommandArguments cmdArgs) {
        if (connectedZOSHost != null && connectedZOSHost.isConnected()) {
            // Ensure CC repository exists
            String type =
                ResourceUtilities.getInstance().getDatasetType(connectedZOSHost, cmdArgs.getCodeCoverageRepository(),
                    null);
            if ("NOEXIST".equalsIgnoreCase(type)) {
                String message =
                    new StringBuilder().append("Code Coverage respository '").append(cmdArgs.getCodeCoverageRepository())
                        .append("' does not exist.").toString();
                throw new TotalTestCLIException(811, message);
            }

            // attempt to recall code coverage repository if it is migrated
            if (type != null && type.equalsIgnoreCase("MIGR")) {
                IStatus recallStatus =
                    ResourceUtilities.getInstance().recallDataset(connectedZOSHost, cmdArgs.getCodeCoverageRepository(),
                        true, null);
                if (recallStatus.getSeverity() == IStatus.ERROR || recallStatus.getSeverity() == IStatus.CANCEL) {
                    String message =
                        new StringBuilder().append("Unable to recall Code Coverage respository '")
                            .append(cmdArgs.getCodeCoverageRepository()).append("' Reason: ")
                            .append(recallStatus.getMessage()).toString();
                    throw new TotalTestCLIException(811, message);
                } else {
                    // get the status again and continue
                    type =
                        ResourceUtilities.getInstance().getDatasetType(connectedZOSHost,
                            cmdArgs.getCodeCoverageRepository(), null);
                }
            }

            // is the type VSAM?
            if (type == null || !type.equalsIgnoreCase("VSAM-K")) {
                String message =
                    new StringBuilder().append("Code Coverage respository '").append(cmdArgs.getCodeCoverageRepository())
                        .append("' is not a KSDS.").toString();
                throw new TotalTestCLIException(811, message);
            }
        }
    }

    /**
     * Add the abend code to the archive so it can be displayed by the call via the report.
     *
     * @param abendCode that was detected in the JES log results
     * @param cmdArgs command arguments
     */
    protected static void addAbendInformationToArchive(String abendCode, ICommandArguments cmdArgs) {
        String archiveURL = URI.createFileURI(cmdArgs.getArchiveFile().getAbsolutePath()).toString();
        List<String> abendList = new ArrayList<String>();
        abendList.add(abendCode);
        ArchiveUtilities archiveUtilities = new ArchiveUtilities();
        archiveUtilities.addAbendInfo(archiveURL, abendList);
    }

    /**
     * Add the runner output of the job to the archive.
     *
     * @param cmdArgs command arguments
     * @param zosHost host connection
     * @param jclLines JCL passed to execution
     * @param jobInfo bean to store Job information in
     */
    protected static void addRunnerOutput(ICommandArguments cmdArgs, IZOSHostEx zosHost, String jclLines,
        JobInfo jobInfo) {
        String archiveURL = URI.createFileURI(cmdArgs.getArchiveFile().getAbsolutePath()).toString();
        File projectRootPath = cmdArgs.getProjectRootFolder();
        String testName = cmdArgs.getTestSuite();
        String logFileName = "";
        // Without a test suite name nothing is added to the archive. Otherwise only the last
        // extension is dropped, so "suite.context" gives "suite.sysout" and "suite" with no dot
        // gives "suite.sysout".
        if (testName != null) {
            int posn = testName.lastIndexOf('.');
            if (posn != -1) {
                logFileName = new StringBuilder().append(testName.substring(0, posn)).append(".sysout").toString();
            } else {
                logFileName = new StringBuilder().append(testName).append(".sysout").toString();
            }

            JCLInfo jclInfo = JCLUtilities.generateJclFromTemplateFile(jclLines, null);
            jobInfo.setJCLInfo(jclInfo);
            // The JCL is parsed again here so the runner log lookup sees the same job definition
            // that was submitted.
            List<String> runnerOutput = JESUtilities.getInstance().getRunnerLogMessages(zosHost, jobInfo, true);

            ArchiveUtilities archiveUtilities = new ArchiveUtilities();
            archiveUtilities.addRunnerOutput(archiveURL,
                runnerOutput, false, logFileName, projectRootPath.getAbsolutePath(), null);
        }
    }
}
