/*
 * Submits an inline job definition through a V33 socket request and, when not async, waits for
 * completion using a separate job-info accessor. Timeout and polling interval arrive as
 * constructor arguments rather than from an execution context. The accessor is used only for
 * synchronous runs. It is created in the constructor, connected in initiate after the base
 * connection, used in execute and disconnected in close, each step behind the same async check.
 * retrieve returns the job id from the response that execute stored.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageV33;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.jobs.IJESStrategy;
import com.elnetec.xatester.xaunit.platforms.jobs.IJobInfoAccessStrategy;
import com.elnetec.xatester.xaunit.platforms.jobs.JobInfoAccessStrategyFactory;
import com.elnetec.xatester.xaunit.platforms.jobs.JobStatusChecker;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Execute an inline job definition
 */
public class ExecuteJobDefinitionStrategyV33 extends AbstractSocketStrategy<String> {

    private final HostRequestMessageV33.JobSubmitBuilder builder = new HostRequestMessageV33.JobSubmitBuilder();
    protected boolean async;
    private final int timeout;
    private final int jobInfoInteval;
    /**
     * Null in async mode; every use below is behind a !async check.
     */
    private IJobInfoAccessStrategy accessor;

    public ExecuteJobDefinitionStrategyV33(String jobDefinition, Optional<String> jobName, boolean async, IJESStrategy jesStrategy,
            IEnvironment.FTPType ftpType, int timeout, int jobInfoInterval, ILogger logger, String tag) {
        super(IEnvironment.SocketType.SOCKET, logger, tag);
        this.async = async;
        this.timeout = timeout;
        this.jobInfoInteval = jobInfoInterval;
        builder.setJobDefinition(jobDefinition);
        if (jobName.isPresent()) {
            builder.setJobName(jobName.get());
        }
        if (!async) {
            accessor = JobInfoAccessStrategyFactory.create(jesStrategy);
        }
    }

    @Override
    protected HostRequestMessageV33.RequestBuilder<?> getBuilder() {
        return builder;
    }

    @Override
    public void initiate(String host, int port, int ftpPort, int initialTimeout, IEnvironment.SocketType sockType, String userName, String pwd,
            String certificate) throws Exception {
        // The base initiate runs first so hostCommunicator exists; the accessor then connects with
        // the same host, ports, credentials and certificate.
        super.initiate(host, port, ftpPort, initialTimeout, sockType, userName, pwd, certificate);
        if (!async) {
            accessor.initiate(userName, pwd, host, port, ftpPort, sockType, logger, tag, certificate);
        }
    }

    /**
     * Build the submit request, send it to the host and, unless async, wait for the job to complete
     */
    @Override
    public void execute(IProgressMonitor monitor) throws Exception {
        Preconditions.checkArgument(hostCommunicator != null, "initiate() must be called first");
        IHostRequestMessage request = builder.build();
        try {
            response = hostCommunicator.executeAsync(request);
            if (!response.isOK()) {
                throw new ServerResponseException("Error returned from host server. " + response.getResponseMessage(), response.getResponseCode());
            }
            // A job id is required because the completion wait and retrieve both use it.
            if (Strings.isNullOrEmpty(response.getJobId())) {
                throw new ServerResponseException("Response from host server did not contain a job id", response.getResponseCode());
            }
        } catch (Exception e) {
            // Logs and rethrows the original exception unchanged.
            logger.log(tag, StringUtils.join("Error occurred while executing request. ", e.getMessage()), e);
            throw e;
        }

        if (!async) {
            JobStatusChecker jobStatusChecker = new JobStatusChecker();
            // Polls via the accessor, not the host communicator, using the timeout and interval
            // given to the constructor.
            jobStatusChecker.waitForJobCompletion(response.getJobId(), accessor, timeout, jobInfoInteval, logger, tag);
        }
    }

    @Override
    public String retrieve(IProgressMonitor monitor) throws Exception {
        // Unlike the other variants, this stores no execution variables and only returns the job
        // id.
        return response.getJobId();
    }

    @Override
    public void close() {
        // The base connection is closed first, then the accessor, which exists only when not
        // async.
        super.close();
        if (!async) {
            accessor.disconnect();
        }

    }
}
