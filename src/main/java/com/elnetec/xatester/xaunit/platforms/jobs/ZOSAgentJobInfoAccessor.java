/*
 * Reads job status and spool output from the host by running HostProcess strategies. initiate
 * fills two builders with the same credentials and address, and each later query sets a new
 * strategy on one of them and executes it. getJobInfo stores its result in the jobInfo field.
 * Every spool method calls getJobInfo first, so the step list it reads is current.
 */
package com.elnetec.xatester.xaunit.platforms.jobs;

import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.VERBOSE_E;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.HostProcess.Builder;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.SocketType;
import com.elnetec.xatester.xaunit.platforms.JobInfo;
import com.elnetec.xatester.xaunit.platforms.JobInfo.Step;
import com.elnetec.xatester.xaunit.platforms.strategies.JobInfoStrategy;
import com.elnetec.xatester.xaunit.platforms.strategies.JobSpoolFileStrategy;
import com.elnetec.xatester.xaunit.platforms.strategies.JobSpoolFileStrategy.SpoolContent;
import com.google.common.base.Preconditions;

import org.eclipse.core.runtime.NullProgressMonitor;

public class ZOSAgentJobInfoAccessor implements IJobInfoAccessStrategy {

	private ILogger logger;
	private String tag;
	/**
	 * Holds the last result of getJobInfo; the spool methods read its steps only after refreshing
	 * it.
	 */
	private JobInfo jobInfo;
	private SocketType socketType;
	private Builder<JobInfo> hostProcessBuilder;
	private Builder<SpoolContent> hostSpoolProcessBuilder;

	@Override
	public void initiate(String userId, String password, String serverAddress, int port, int ftpPort,
			SocketType socketType, ILogger logger, String tag, String certificate) {

		this.logger = logger;
		this.tag = tag;
		this.socketType = socketType;

		// Both builders carry a 10-second timeout and are reused, so each query must set its own
		// strategy on them before building.
		hostProcessBuilder = new HostProcess.Builder<JobInfo>().setFTPPort(21).setPassword(password)
				.setCertificate(certificate).setServerAddress(serverAddress).setServerPort(port).setTimeoutSeconds(10)
				.setSocketType(socketType).setUserName(userId);

		hostSpoolProcessBuilder = new HostProcess.Builder<SpoolContent>().setFTPPort(21).setPassword(password)
				.setCertificate(certificate).setServerAddress(serverAddress).setServerPort(port).setSocketType(socketType)
				.setTimeoutSeconds(10).setUserName(userId);

	}

	@Override
	public JobInfo getJobInfo(String jobId) throws Exception {
		JobInfoStrategy jobInfoStrategy = new JobInfoStrategy(socketType, jobId, logger, tag);
		// A NullProgressMonitor means no progress is reported; the result is also kept in jobInfo
		// for the spool methods.
		jobInfo = hostProcessBuilder.setStrategy(jobInfoStrategy).build().execute(new NullProgressMonitor());
		return jobInfo;
	}

	@Override
	public void disconnect() {
		// Not needed
	}

	@Override
	public void finish() throws Exception {
		// Not needed
	}

	
	@Override
	public String getSpoolFileContent(String jobId, int start, int maxBytes) throws Exception {
		// Called only to refresh jobInfo; each step's text is preceded by a header line naming its
		// step and DD name.
		getJobInfo(jobId);
		StringBuilder b = new StringBuilder();
		for (Step step : jobInfo.getSteps()) {
			b.append("***** Spool file for step: ").append(step.getStepName()).append(" ddName: ")
					.append(step.getDdName()).append(" *****").append(System.lineSeparator());
			b.append(getContent(step));
		}
		return b.toString();
	}

	@Override
	public String getSpoolFileContent(int count, String jobId, int start, int maxBytes) throws Exception {
		getJobInfo(jobId);

		// count is 1-based: count 1 selects the step at index 0, and a count past the end of the
		// step list makes get throw.
		Preconditions.checkArgument(count > 0, "The spoolfile number must be 1 or larger");

		Step step = jobInfo.getSteps().get(count - 1);
		return getContent(step);
	}

	public String getSpoolFileContent(String jobId, String stepName, String ddName) throws Exception {
		getJobInfo(jobId);

		for (Step step : jobInfo.getSteps()) {
			// Matches case-insensitively and returns the first matching step; if none matches,
			// IllegalArgumentException is raised.
			if (step.getStepName().equalsIgnoreCase(stepName) && step.getDdName().equalsIgnoreCase(ddName)) {
				return getContent(step);
			}
		}
		throw new IllegalArgumentException("The stepname and ddname combination was not found in the job");
	}

	private String getContent(Step step) throws Exception {

		int firstLine = 1;
		StringBuilder b = new StringBuilder();
		while (firstLine != -1) {
			JobSpoolFileStrategy jobSpoolFileStrategy = new JobSpoolFileStrategy(socketType, step.getDatesetName(),
					firstLine, step.getRecordLength(), step.getLineCount(), logger, tag);
			SpoolContent sc = hostSpoolProcessBuilder.setStrategy(jobSpoolFileStrategy).build()
					.execute(new NullProgressMonitor());
			b.append(sc.getContent());
			logger.log(tag, VERBOSE_E, "Got ", sc.getLineCount(), " lines for spool file from line ", sc.getFirstLine());

			if (sc.getLineCount() + firstLine >= step.getLineCount()) {
				// -1 is the value that stops the loop.
				firstLine = -1;
			} else {
				firstLine += sc.getLineCount();
			}
		}
		return b.toString();
	}
}
