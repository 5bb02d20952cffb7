/*
 * Submits a mainframe job through an HCI client, waits for it, and then publishes its identifiers
 * and completion codes as execution variables. execute clears the five cached result variables and
 * submits the job. It submits either a dataset member or inline JCL, adding a job card from a
 * skeleton when the definition has none. It then waits with a timeout, logs status and DD output,
 * and checks the final status. retrieve copies job id, name, return code and abend codes from the
 * JesJob kept by execute into the execution cache. initiate must set hciClient before execute, and
 * retrieve returns null if no job was submitted.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.totaltest.common.hci.api.jes.JesJob;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.util.DatasetNameUtil;
import com.elnetec.xatester.xaunit.util.HCIUtil;
import com.elnetec.xatester.xaunit.util.JCLGenerator;
import com.elnetec.xatester.xaunit.util.JCLUtil;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Execute job through the HCI
 */
public class ExecuteJobDefinitionHCIStrategy extends AbstractHCIStrategy<String> {

	protected boolean async;
	private JobComponent.JobLocation jobLocation;
	private String jobDefinition;

	/**
	 * Job handle returned by submission; written by execute and read by retrieve, which returns
	 * null while it is still unset.
	 */
	private JesJob jesJob;

	public ExecuteJobDefinitionHCIStrategy(IExecutionContext context, String jobDefinition, JobComponent.JobLocation jobLocation, Optional<String> jobName,
			boolean async, ILogger logger, String tag) {
		super(context);
		this.async = async;
		this.jobLocation = jobLocation;
		this.jobDefinition = jobDefinition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void execute(IProgressMonitor monitor) throws Exception {
		Preconditions.checkArgument(hciClient != null, "initiate() must be called first");

		logger.log(tag, Severity.LOG, "Executing Job through HCI");

		// Clears results of any earlier job first, so a failed or timed-out run cannot leave stale
		// jobid or returncode values for later steps.
		context.getExecutionCache().removeDataItem("jobid");
		context.getExecutionCache().removeDataItem("jobname");
		context.getExecutionCache().removeDataItem("returncode");
		context.getExecutionCache().removeDataItem("abendcode");
		context.getExecutionCache().removeDataItem("abendreasoncode");

		// For DATASET, jobDefinition names a dataset with an optional member; a null member is
		// logged as an empty string.
		if (jobLocation == JobComponent.JobLocation.DATASET) {
			String dsn = DatasetNameUtil.getDatasetName(jobDefinition);
			String member = DatasetNameUtil.getMemberName(jobDefinition);
			logger.log(tag, Severity.LOG, "Submitting job from dataset: ", dsn, " member:", Strings.nullToEmpty(member));
			jesJob = hciClient.getJesService().submitJob(hciClient.getConnectionToken(), dsn, member);
		} else {
			// Starts from the cleaned definition; the job-card branch below may replace it
			// entirely.
			String jcl = JCLGenerator.clean(jobDefinition);

			if (JCLUtil.hasNoJobcard(jobDefinition)) {
				logger.log(tag, Severity.LOG, "Job has no Jobcard defined, now applying job card from JCL skeleton");

				// An absent skeleton means no JobCard skeleton is configured, which ends in the
				// IllegalArgumentException below.
				Optional<String> skeleton = JCLUtil.jclSkeletonChooser(context, IEnvironment.SkeletonType.JobCard, Optional.absent(), logger, tag);

				if (skeleton.isPresent()) {
					logger.log(tag, Severity.VERBOSE_E, "Job card before variable substitution:\n", skeleton.get());

					String jobcard = VariableSubstitution.substituteVariables(skeleton.get(), context);

					logger.log(tag, Severity.LOG, "Job card after variable substitution:\n", jobcard);

					// With a ${JOBCARD} placeholder the substituted card is put in its place;
					// otherwise the card is prepended on its own line, so "//S1 EXEC PGM=X"
					// becomes the card, a newline, then "//S1 EXEC PGM=X".
					if (jobDefinition.contains("${JOBCARD}")) {
						Map<String, String> props = new HashMap<String, String>();
						props.put("JOBCARD", jobcard);
						jcl = VariableSubstitution.substituteVariables(jobDefinition, props);
					} else {
						jcl = jobcard + "\n" + jobDefinition;
					}
				} else {
					throw new IllegalArgumentException(
							"It does not contain a JOB card, and there is no JOB card skeleton available. "
									+ "A JOB card skeleton must be defined for the connection in the repository or in the TotalTestConfiguration project.");
				}
			}
			// The JES service takes JCL as a list of lines; StringUtils.split drops empty tokens,
			// so blank lines do not reach the submitted job.
			List<String> jclLines = Lists.newArrayList(StringUtils.split(jcl, "\n"));
			jesJob = hciClient.getJesService().submitJob(hciClient.getConnectionToken(), jclLines);
		}
		logger.log(tag, new StringBuilder().append("Job submitted with jobId: ").append(jesJob.getJobId()).append(" jobName:").append(jesJob.getJobName())
				.toString());

		// Passes context.getTimeout() / 60 using integer division: 300 gives 5, 90 gives 1, and
		// any value below 60 gives 0.
		boolean finished = hciClient.getJesService().waitForJobToFinish(hciClient.getConnectionToken(), jesJob, context.getTimeout() / 60);

		// Status is logged before the timeout check, so it is recorded even when the wait ends
		// without the job finishing.
		HCIUtil.logJobStatus(jesJob, logger, tag);

		if (!finished) {
			logger.log(tag, Severity.ERROR, "Job did not finish in the specified amount of time");
			throw new ExecutionStoppedException("Job did not finish in the specified amount of time");
		}
		// DD output is logged only for finished jobs and before checkJobStatus, so it is on record
		// whatever that check decides.
		HCIUtil.logDD(hciClient, jesJob, logger, tag);

		HCIUtil.checkJobStatus(jesJob.getJobStatus(), true);
	}

	@Override
	public String retrieve(IProgressMonitor monitor) throws Exception {
		if (jesJob != null) {
			logger.log(tag, Severity.LOG, "Setting execution variable 'jobid' to ", jesJob.getJobId());
			logger.log(tag, Severity.LOG, "Setting execution variable 'jobname' to ", jesJob.getJobName());
			context.getExecutionCache().putDataItem("jobid", DataContainer.create(DataFactory.create(jesJob.getJobId())));
			context.getExecutionCache().putDataItem("jobname", DataContainer.create(DataFactory.create(jesJob.getJobName())));

			// The return code is stored only when non-empty; because execute removed the old
			// value, the variable otherwise stays absent.
			if (!Strings.isNullOrEmpty(jesJob.getJobStatus().getJobReturnCode())) {
				logger.log(tag, Severity.LOG, "Setting execution variable 'returncode' to ", jesJob.getJobStatus().getJobReturnCode());
				context.getExecutionCache().putDataItem("returncode",
						DataContainer.create(DataFactory.create(jesJob.getJobStatus().getJobReturnCode())));
			}
			// A non-empty abend code stores both abend variables; a null reason code is stored as
			// an empty string.
			if (!Strings.isNullOrEmpty(jesJob.getJobStatus().getJobAbendCode())) {
				logger.log(tag, Severity.LOG, "Setting execution variable 'abendcode' to ",
						Strings.nullToEmpty(jesJob.getJobStatus().getJobAbendCode()));
				logger.log(tag, Severity.LOG, "Setting execution variable 'abendreasoncode' to ",
						Strings.nullToEmpty(jesJob.getJobStatus().getJobAbendReasonCode()));
				context.getExecutionCache().putDataItem("abendcode",
						DataContainer.create(DataFactory.create(Strings.nullToEmpty(jesJob.getJobStatus().getJobAbendCode()))));
				context.getExecutionCache().putDataItem("abendreasoncode",
						DataContainer.create(DataFactory.create(Strings.nullToEmpty(jesJob.getJobStatus().getJobAbendReasonCode()))));
			}
			return jesJob.getJobId();
		}
		return null;
	}
}
