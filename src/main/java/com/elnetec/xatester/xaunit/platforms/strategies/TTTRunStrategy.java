/*
 * Submits a TTT run to the host and follows the resulting job. The constructor configures one
 * request builder; initiate opens the host and JES connections and remembers its arguments;
 * execute sends the request asynchronously and accepts only an OK response carrying a job id.
 * retrieve returns that id, and waitForJobToComplete polls the job, reconnecting after each
 * attempt. close is empty so connections survive between these calls; cleanup closes them.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.JobInfo;
import com.elnetec.xatester.xaunit.platforms.jobs.JobStatusChecker;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TTTRunStrategy extends AbstractSocketStrategy<String> {
    /**
     * Configured once in the constructor and built again on each execute call.
     */
    private final HostRequestMessage.TTTRunnerBuilder         builder = new HostRequestMessage.TTTRunnerBuilder();
    /**
     * The connection settings below are stored by initiate only so reinitiate can replay them.
     */
    private String                                            address;
    private int                                               port;
    private int                                               ftpPort;
    private int                                               initTimeOutSeconds;
    private IEnvironment.SocketType                           socketType;
    private String                                            userName;
    private String                                            password;
    private String                                            certificate;

    /**
     * Last job state fetched by waitForJobToComplete.
     */
    private JobInfo                                           jobInfo;
    
	public TTTRunStrategy(IEnvironment.SocketType socketType, List<IReference> refs, String moduleName, String loadlibrary, ILogger logger, String tag, TTTRunParms tttRunParms) {
		super(socketType, logger, tag);
		this.builder
			.setMemberName(moduleName)
			.setMainLoadLibrary(loadlibrary)
			.setJCL(refs)
         .setTTTRunParms(tttRunParms);
	}
	
    @Override
	protected HostRequestMessage.RequestBuilder<?> getBuilder() {
		return builder;
	}

    @Override
    public void initiate(String address,
                         int port,
                         int ftpPort,
                         int timeoutSeconds,
                         IEnvironment.SocketType socketType,
                         String userName,
                         String password,
                         String certificate) throws Exception {
        // The superclass sets up hostCommunicator first, then its JES strategy is initiated with
        // the same credentials.
        super.initiate(address, port, ftpPort, timeoutSeconds, socketType, userName, password, certificate);
        hostCommunicator.getJesStrategy()
                        .initiate(userName, password, address, port, ftpPort, socketType, logger, tag, certificate);
        
        // Stored only after both initiate calls succeed; if either throws, reinitiate keeps any
        // earlier values.
        this.address = address;
        this.port = port;
        this.ftpPort = ftpPort;
        this.initTimeOutSeconds = timeoutSeconds;
        this.socketType = socketType;
        this.userName = userName;
        this.password = password;
        this.certificate = certificate;
    }
    
    private void reinitiate() throws Exception {
        super.initiate(address, port, ftpPort, initTimeOutSeconds, socketType, userName, password, certificate);
        hostCommunicator.getJesStrategy()
                        .initiate(userName, password, address, port, ftpPort, socketType, logger, tag, certificate);
    }

	@Override
	public void execute(IProgressMonitor monitor) throws Exception {
		// Throws IllegalArgumentException when initiate has not set hostCommunicator.
		Preconditions.checkArgument(this.hostCommunicator != null, "initiate() must be called first");
		try {
			// Kept in the inherited response field, which retrieve and waitForJobToComplete read
			// later.
			response = this.hostCommunicator.executeAsync(getBuilder().build());
			// A missing response is reported with code "-1", since there is no host code to pass
			// on.
			if (response == null) {
				throw new ServerResponseException("No response data in the response from the host", "-1");
			} else if (!response.isOK()) {
				throw new ServerResponseException(new StringBuilder("Error returned from host server. ")
						                          .append(response.getResponseMessage()).toString(),
					   					          response.getResponseCode());
			} else if (Strings.isNullOrEmpty(response.getJobId())) {
				throw new ServerResponseException("Response from host server did not contain a job id",
												  response.getResponseCode());
			}            
		} catch (Exception e) {
			// Logs every failure, including the ServerResponseExceptions thrown above, then
			// rethrows so the caller still fails.
			this.logger.log(this.tag, StringUtils.join(new String[] {"Error occurred while executing request. ",
					                                                 e.getMessage()}), e);
			throw e;
		}
	}

	@Override
	public String retrieve(IProgressMonitor monitor) throws Exception {
		this.logger.log(this.tag, "TTTRun was executed", ILogger.Severity.INFO);
	
		// Relies on execute having returned normally, which guarantees a non-empty job id.
		return response.getJobId();
	}

    /**
     * Empty so the connections stay open for waitForJobToComplete; cleanup does the real close.
     */
    @Override
    public void close() { }
	
	public void cleanup() {
		super.close();
	}

    public JobInfo waitForJobToComplete(String jobId, IProgressMonitor monitor) throws Exception {
        try {
          // Short pause before the first status check; an interrupt here is swallowed.
          Thread.sleep(500);
        } catch (Exception e) {}
        
        // Worst case: 5 attempts of up to 60 seconds each, checked every 5 seconds, about 300
        // seconds plus reconnects.
        int maxNumWaits = 5;
        int timeOutSeconds = 60;
        int jobInfoIntevalSeconds = 5;
        JobStatusChecker checker = new JobStatusChecker();
        boolean waitForJob = true;
        // A TimeoutException just moves on to the next attempt; the connections are reopened after
        // every attempt, including one that finds the job done.
        for (int numWaits = 0; waitForJob && numWaits < maxNumWaits; numWaits++) {
            try {
                monitor.subTask("Waiting for Job to complete");
                logger.log(tag, "Waiting for Job to complete", ILogger.Severity.INFO);
                checker.waitForJobCompletion(jobId,
                                             hostCommunicator.getJesStrategy(),
                                             timeOutSeconds,
                                             jobInfoIntevalSeconds,
                                             logger,
                                             tag);
                // Uses the job id from the stored response, not the jobId argument given to the
                // wait.
                jobInfo = hostCommunicator.getJesStrategy().getJobInfo(response.getJobId());
                // Only COMPLETED or JCLERROR end the loop; any other state means another attempt.
                if (JobInfo.StateType.COMPLETED == jobInfo.getState()
                                || JobInfo.StateType.JCLERROR == jobInfo.getState()) {
                    waitForJob = false;
                }
            } catch (TimeoutException toe) {
                // This must mean it did not finish
            }
            // Re-establish the connections before the next attempt
            reinitiate();
        }
       
        // Fetched whether the loop ended on a final state or ran out of attempts, so the caller
        // must check the returned state.
        jobInfo = hostCommunicator.getJesStrategy().getJobInfo(response.getJobId());
        
        // Re-establish the connections before returning
        reinitiate();
        
        return jobInfo;
    }

}
