/*
 * Submits a job through a socket host communicator, optionally waits for it to complete, and
 * exposes the job id and name. The job is given either as a dataset name or as an inline
 * definition with a generated job directory. The constructor fills one JobSubmitBuilder from its
 * arguments and the execution context. execute builds the request, passes it to
 * uploadPotentialJCLDatasets, sends it, rejects error responses and responses without a job id,
 * and polls with JobStatusChecker unless async. retrieve reads the response stored by execute, so
 * it belongs after a successful execute.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.HostResponseMessage;
import com.elnetec.xatester.xaunit.platforms.jobs.JobStatusChecker;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Execute a job definition, either inline or from a dataset
 */
public class ExecuteJobDefinitionStrategy2 extends AbstractSocketandFTPStrategy<String> {

    /**
     * Filled once in the constructor; getBuilder and execute both work on this same instance.
     */
    private final HostRequestMessage.JobSubmitBuilder builder = new HostRequestMessage.JobSubmitBuilder();
    protected boolean async;
    /**
     * Set by execute; retrieve dereferences it, so calling retrieve before execute stores it
     * throws NullPointerException.
     */
    private HostResponseMessage response;

    public ExecuteJobDefinitionStrategy2(IExecutionContext context, String hostUserDir, String jobDefinition, JobComponent.JobLocation jobLocation,
            Optional<String> jobName, boolean async, ILogger logger, String tag) {

        super(hostUserDir, context);
        this.async = async;

        // For DATASET the definition is a dataset name; inline text also gets a job directory name
        // derived from the environment version.
        if (jobLocation == JobComponent.JobLocation.DATASET) {

            builder.setDatasetName(jobDefinition);
        } else {
            builder.setJobDefinition(jobDefinition).setJobDirectory(
                    AbstractSocketCommunicator.generateJobDirName(context.getEnvironment().getVersion()));
        }

        // This and the optional values below are set only when present, so otherwise the builder
        // keeps its own default.
        if (jobName.isPresent()) {

            builder.setJobName(jobName.get());
        }

        if (context.getAccountInfo().isPresent()) {
            builder.setAccountInfo(context.getAccountInfo().get());
        }

        if (context.getDatasetHQL().isPresent()) {

            builder.setDatasetHQL(context.getDatasetHQL().get());
        }

        if (context.getEnvironment().getSystemUserId().isPresent()) {
            builder.setSystemUserId(context.getEnvironment().getSystemUserId().get());
        }
        // Maps the context log severity to the host log level sent with the request.
        builder.setlogLevel(HostRequestMessage.LoglevelType.fromLogSeverity(context.getLogLevel()));
    }

    @Override
    protected HostRequestMessage.RequestBuilder<?> getBuilder() {
        return builder;
    }

    /**
     * Build the submit request, send it to the host and, unless async, wait for the job to complete
     */
    @Override
    public void execute(IProgressMonitor monitor) throws Exception {

        Preconditions.checkArgument(hostCommunicator != null, "initiate() must be called first");

        HostRequestMessage request = builder.build();
        try {

            // Uploads run before the request is sent.
            hostCommunicator.uploadPotentialJCLDatasets(request);

            response = hostCommunicator.executeAsync(request);

            if (!response.isOK()) {
                throw new ServerResponseException("Error returned from host server. " + response.getResponseMessage(), response.getResponseCode());
            }

            // A job id is required because retrieve and the completion wait both depend on it.
            if (Strings.isNullOrEmpty(response.getJobId())) {
                throw new ServerResponseException("Response from host server did not contain a job id", response.getResponseCode());
            }

        } catch (Exception e) {

            // Logs and rethrows the original exception, including the two ServerResponseExceptions
            // raised above.
            logger.log(tag, StringUtils.join("Error occurred while executing request. ", e.getMessage()), e);
            throw e;
        }

        // In async mode execute returns as soon as a job id exists; otherwise it polls through the
        // JES strategy using the context timeout and job info interval.
        if (!async) {

            JobStatusChecker jobStatusChecker = new JobStatusChecker();
            jobStatusChecker.waitForJobCompletion(response.getJobId(), hostCommunicator.getJesStrategy(), context.getTimeout(),
                    context.getJobInfoInterval(), logger, tag);
        }
    }

    @Override
    public String retrieve(IProgressMonitor monitor) throws Exception {
        logger.log(tag, ILogger.Severity.LOG, "Setting execution variable 'jobid' to ", response.getJobId());
        context.getExecutionCache().putDataItem("jobid", DataContainer.create(DataFactory.create(response.getJobId())));
        logger.log(tag, ILogger.Severity.LOG, "Setting execution variable 'jobname' to ", response.getJobName());
        context.getExecutionCache().putDataItem("jobname", DataContainer.create(DataFactory.create(response.getJobName())));
        return response.getJobId();
    }

    /**
     * Has no work of its own: execute both sends the request and waits.
     */
    @Override
    public void submit() throws Exception {

    }
}
