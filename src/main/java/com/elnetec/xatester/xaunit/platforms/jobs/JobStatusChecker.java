package com.elnetec.xatester.xaunit.platforms.jobs;

import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.ERROR;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.INFO;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.LOG;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.VERBOSE;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.VERBOSE_E;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.WARNING;

import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.JCLErrorException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.platforms.JobInfo;
import com.elnetec.xatester.xaunit.platforms.JobInfo.ResultType;
import com.elnetec.xatester.xaunit.platforms.JobInfo.StateType;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

/**
 * Polls a job on the host and maps its state to log output and exceptions. The instance keeps a
 * not-found/unknown counter across polls, so one instance should serve one wait.
 */
public class JobStatusChecker {
	// Counts how many times the job could not be found or its status was
	// unknown while waiting for completion
	private int unknownJobStatusCount = 0;

	/**
	 * Check the status of the job on the host.
	 * 
	 * @param jobId
	 * @param accessStrategy
	 * @param logger
	 * @param tag
	 * @return - job status
	 * @throws JCLErrorException
	 * @throws SocketException
	 * @throws SocketTimeoutException
	 */
	public static StateType checkJobStatus(String jobId, IJobInfoAccessStrategy accessStrategy, ILogger logger,
			String tag) throws JCLErrorException, SocketException, SocketTimeoutException {
		// Stays null when the lookup fails for any reason other than a socket error, which makes
		// the method return NONE.
		JobInfo jobInfo = null;

		try {
			logger.log(tag, VERBOSE, "Checking job status");
			jobInfo = accessStrategy.getJobInfo(jobId);
		} catch (SocketException | SocketTimeoutException ste) {
			throw ste;
		} catch (Exception e) {
			logger.log(tag, "Unable to get job information from host. ", e);
		}

		// Check status of job
		if (jobInfo != null) {
			// Guarded so the join and getRaw() are only built when verbose output is on. A JCL
			// error is still raised to ERROR severity.
			if (logger.isLogging(VERBOSE)) {
				// Print job return code and status
				logger.log(tag,
						StringUtils.join(new Serializable[] { "Job information; JobId:", jobInfo.getJobId(), " status:",
								jobInfo.getStatus(), " result type:", jobInfo.getResultType(), " returnCode:",
								jobInfo.getReturnCode() }),
						jobInfo.getResultType() == ResultType.JCLERROR ? Severity.ERROR : VERBOSE);
				logger.log(tag, StringUtils.join(new String[] { "Raw jobinfo:", jobInfo.getRaw() }), VERBOSE_E);
			}

			// See if the job has completed or if it has failed
			switch (jobInfo.getState()) {
			case ACTIVE:
				break;
			// Treated as transient because a newly submitted job may not be listed yet. The poll
			// is not failed.
			case JOBNOTFOUND:
				logger.log(tag, LOG,
						"Job does not exist. Probably its just because the job has not come up completely. This message can be ignored");
				break;
			// JCL errors and cancellations are terminal, so both throw JCLErrorException after
			// logging the details.
			case JCLERROR: {
				String msg = StringUtils.join(new String[] { "Job ", jobInfo.getJobId(),
						" failed with JCL error. Please check the log for details" });
				logger.log(tag, ERROR, msg);

				logger.log(tag, ERROR, "JobId:", jobInfo.getJobId(), " status:", jobInfo.getStatus(), " type:",
						jobInfo.getResultType().toString(), " returnCode:", jobInfo.getReturnCode());
				throw new JCLErrorException(msg);
			}
			case INPUT:
				// Jobs that have not started yet.
				break;
			case CANCELED: {
				String msg = StringUtils.join(
						new String[] { "Job ", jobInfo.getJobId(), " canceled. Please check the log for details" });
				logger.log(tag, ERROR, msg);

				logger.log(tag, ERROR, "JobId:", jobInfo.getJobId(), " status:", jobInfo.getStatus(), " type:",
						jobInfo.getResultType().toString(), " returnCode:", jobInfo.getReturnCode());
				throw new JCLErrorException(msg);

			}
			case COMPLETED:
				break;
			default:
				logger.log(tag, LOG, "Unknown job status from job: ", jobInfo.getStatus(),
						". Probably its just because the job has not come up completely. This message can be ignored");
			}
			// Non-terminal states, including unrecognised ones, are returned to the caller
			// unchanged.
			return jobInfo.getState();
		} else {
			// NONE means no job information could be obtained at all.
			return StateType.NONE;
		}
	}

	public void waitForJobCompletion(final String jobId, final IJobInfoAccessStrategy accessor, final int timeout,
			int jobInfoInteval, final ILogger logger, final String tag)
			throws TimeoutException, InterruptedException, ExecutionException, ExecutionStoppedException {
		// Polling interval in milliseconds
		final int dTms = jobInfoInteval * 1000;
		// One poll per call. It returns true only on COMPLETED, throws on JCLERROR, and otherwise
		// sleeps one interval and returns false.
		Callable<Boolean> callable = new Callable<Boolean>() {

			public Boolean call() throws Exception {
				JobInfo jobInfo = null;

				try {
					logger.log(tag, "Getting job info from host", VERBOSE);
					jobInfo = accessor.getJobInfo(jobId);
				} catch (Exception e) {
					// Any lookup failure is only a warning here. The poll falls through to the
					// sleep and the loop tries again.
					logger.log(tag, new StringBuilder("Unable to get job information from host. ").append(e.getMessage())
							.toString(), WARNING);
				}

				// Check status of job
				if (jobInfo != null) {

					if (logger.isLogging(VERBOSE)) {
						// Print job return code and status
						logger.log(tag, jobInfo.getResultType() == ResultType.JCLERROR ? Severity.ERROR : VERBOSE,
								"Job information; JobId:", jobInfo.getJobId(), " status:", jobInfo.getStatus(),
								" result type:", jobInfo.getResultType().toString(), " returnCode:",
								jobInfo.getReturnCode());
						logger.log(tag, VERBOSE_E, "Raw jobinfo:", jobInfo.getRaw());
					}

					// See if the job has completed or if it has failed
					switch (jobInfo.getState()) {

					// Not found and unknown states both feed the counter that ends the wait after
					// more than four such polls. Polls where the lookup itself failed do not
					// count.
					case JOBNOTFOUND:
						// Job not visible yet
						unknownJobStatusCount++;
						logger.log(tag, LOG,
								"Job does not exist. Probably its just because the job has not come up completely. This message can be ignored");

						break;
					case ACTIVE:
						break;
					case COMPLETED:
						// Done with job
						logger.log(tag, INFO, "Job has completed, JobId:", jobId);
						logger.log(tag, VERBOSE, "Raw jobinfo:", jobInfo.getRaw());
						// Spool output is fetched only at the most detailed log level. The call
						// asks for up to 500000 bytes starting at 0.
						if (logger.isLogging(VERBOSE_E)) {
							// Get the spool file
							logger.log(tag, "Retrieving spool files...");
							String spoolfileContent = accessor.getSpoolFileContent(jobId, 0, 500000);
							logger.log(tag, "Content of Spool files:", INFO);
							logger.log(tag, spoolfileContent, INFO);
						}
						return true;
					case JCLERROR: {
						String msg = StringUtils.join(new String[] { "Job ", jobInfo.getJobId(),
								" failed with JCL error. Please check the log for details" });
						logger.log(tag, ERROR, msg);

						logger.log(tag, ERROR, "JobId:", jobInfo.getJobId(), " status:", jobInfo.getStatus(), " type:",
								jobInfo.getResultType().toString(), " returnCode:", jobInfo.getReturnCode());
						// Thrown as IOException here, so the caller receives it wrapped in the
						// ExecutionException from future.get().
						throw new IOException(msg);
					}
					default:
						// Unknown status
						unknownJobStatusCount++;
						logger.log(tag, LOG, "Unknown job status from job: ", jobInfo.getStatus(),
								". Probably its just because the job has not come up completely. This message can be ignored");
					}
				}
				// Job not changed state yet

				logger.log(tag, VERBOSE, "Job not yet complete, waiting for ", java.lang.Integer.toString(dTms),
						" ms and tries again.");
				// The sleep runs inside the task, so each future.get() blocks for roughly one
				// interval unless the job has finished.
				Thread.sleep(dTms);
				return false;
			}
		};

		// Keeps track of amount of time passed while waiting
		int totalWaitedTimeInMiliseconds = 0;

		while (true) {
			// Elapsed time is counted in intervals added before each poll rather than measured.
			// For example, timeout 60 with interval 10 allows at most 6 polls. An interval of 0
			// never advances the time, so the wait ends only through completion, an error or the
			// unknown-status limit.
			if (totalWaitedTimeInMiliseconds >= timeout * 1000) {
				// This job took too long to complete, give up waiting
				throw new TimeoutException();
			}

			// Checked before each poll, so the fifth not-found or unknown result stops the wait on
			// the next pass.
			if (unknownJobStatusCount > 4) {
				// Cancel waiting for job completion.
				throw new ExecutionStoppedException(StringUtils.join(new Serializable[] { "It was not possible to check the status of the job ",
						jobId, " for ", unknownJobStatusCount, " iterations. Therefore the wait for job completion has been cancelled. Check the status of the job manually" }));
			}

			totalWaitedTimeInMiliseconds += dTms;
			// A new single-thread executor is created on every pass and is shut down once its poll returns.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			boolean arrived;
			try {
				Future<Boolean> future = executor.submit(callable);
				arrived = future.get();
			} finally {
				executor.shutdown();
			}
			if (arrived) {
				break;
			}
		}
	}
}
