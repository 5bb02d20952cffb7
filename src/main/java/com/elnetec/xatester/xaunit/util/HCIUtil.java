package com.elnetec.xatester.xaunit.util;

import com.elnetec.ecc.css.api.structures.DD;
import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.jes.JesJob;
import com.elnetec.totaltest.common.hci.api.jes.JesJobStatus;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.JCLErrorException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.platforms.strategies.HCIClient;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * HCI Utilities. This class uses HCI Client SDK API.
 */
public class HCIUtil {

	/**
	 * Logs job status. This method logs status, message, job name, job id,
	 * return code and abend information.
	 * 
	 * @param jesJob
	 *            job metadata
	 */
	public static void logJobStatus(JesJob jesJob, ILogger logger, String loggerTag) {
		// Delegates with the job's own name and id, so both overloads log the same fields in the
		// same layout.
		logJobStatus(jesJob.getJobName(), jesJob.getJobId(), jesJob.getJobStatus(), logger, loggerTag);
	}

	/**
	 * Logs job status. This method logs status, message, job name, job id,
	 * return code and abend information.
	 * 
	 * @param jobName
	 *            job name
	 * @param jobId
	 *            job id
	 * @param jesJobStatus
	 *            job result information
	 */

	public static void logJobStatus(String jobName, String jobId, JesJobStatus jesJobStatus, ILogger logger,
			String loggerTag) {
		// Each label starts with a newline and is padded to one width, so the values line up in a
		// single INFO entry.
		logger.log(loggerTag, Severity.INFO, //
				"Job execution completed with status:" //
				, "\n  Job status     : ", jesJobStatus.getStatus().name() //
				, "\n  Job status msg : ", jesJobStatus.getJobStatusMessage() //
				, "\n  Job name       : ", jobName //
				, "\n  Job id         : ", jobId //
				, "\n  Return code    : ", jesJobStatus.getJobReturnCode() //
				, "\n  Abend code     : ", jesJobStatus.getJobAbendCode() //
				, "\n  Abend reason   : ", jesJobStatus.getJobAbendReasonCode());
	}

	/**
	 * Logs JCL dds.
	 * 
	 * @param jesJob
	 *            job metadata
	 */
	public static void logDD(HCIClient hciClient, JesJob jesJob, ILogger logger, String loggerTag)
			throws HciServicesException, IOException {
		// The DD list costs a call to the JES service, so it is fetched only when VERBOSE output
		// would be shown.
		if (logger.isLogging(Severity.VERBOSE)) {
			logger.log(loggerTag, Severity.VERBOSE, "Getting job information");
			List<DD> ddList = hciClient.getJesService().getDDList(hciClient.getConnectionToken(), jesJob);
			final StringBuilder b = new StringBuilder("Job contains following spool files:\n");
			for (DD dd : ddList) {
				// Name and step columns are right padded to 15 and 20 characters so the DD listing
				// reads as a table.
				b.append(StringUtils.rightPad("  dd:" + dd.getName(), 15))//
						.append(StringUtils.rightPad(" stepName:" + dd.getStepName(), 20))//
						.append(" procName:" + dd.getProcStep()) //
						.append("\n");
			}
			logger.log(loggerTag, Severity.VERBOSE, b.toString());
			// Spool content needs one service call per DD and can be large, so it is fetched only
			// at VERBOSE_E, reusing the DD list already read.
			if (logger.isLogging(Severity.VERBOSE_E)) {
				logger.log(loggerTag, Severity.VERBOSE_E, "Getting the spool content...");
				for (DD dd : ddList) {
					String spoolcontent = hciClient.getJesService().getSpoolContent(hciClient.getConnectionToken(),
							jesJob.getJobName(), jesJob.getJobId(), dd.getName(), dd.getDSID());
					logger.log(loggerTag, Severity.VERBOSE_E, "Spool content dd:" + dd.getName() + "\n", spoolcontent);
				}
			}
		}
	}

	/**
	 * Checks the jesJobStatus status. It throws
	 * {@link ExecutionStoppedException} unless the job completed, or abended
	 * while abends are allowed.
	 * 
	 * @param jesJobStatus
	 *            job result information
	 * @throws ExecutionStoppedException
	 */
	public static void checkJobStatus(JesJobStatus jesJobStatus, boolean allowAbend)
			throws ExecutionStoppedException {
		// Only COMPLETED, and ABEND when allowAbend is true, return normally; every other status
		// stops execution.
		switch (jesJobStatus.getStatus()) {
		case ABEND:
			if (!allowAbend)
				throw new ExecutionStoppedException("Job abended");
			break;
		case COMPLETED:
			break;
		case JCLERROR:
			// A JCL error carries a JCLErrorException as its cause, so callers can tell it apart
			// from other stops.
			throw new ExecutionStoppedException("Job stopped with JCL error", new JCLErrorException(
					"Job stopped with JCL error"));
		case SUBMITERROR:
			throw new ExecutionStoppedException("Job stopped with a submit error");
		case UNKNOWN:
			throw new ExecutionStoppedException("Job status is unknown and execution cannot continue. ");
		// These states mean the job had not finished, so a status check at this point is treated
		// as an error.
		case SUBMITTED:
		case ON_INPUT_QUEUE:
		case EXECUTING:
		case OUTPUT_QUEUE:
		case HELD:
		case CANCEL:
			throw new ExecutionStoppedException("Job has unexpected state:" + jesJobStatus.getStatus().name());
		}
	}

}
