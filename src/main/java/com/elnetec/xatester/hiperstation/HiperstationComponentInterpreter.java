/*
 * Runs a Hiperstation job described by a component and returns a new component carrying the
 * outcome. The JCL is read from a named dataset or taken inline. It then gets %name% substitution
 * from simple execution-cache values, followed by the framework's own variable substitution,
 * before it is submitted. The job spool and return code are then collected, and, when the
 * component's flags ask for them, compare, journal and summary datasets named in the JCL are read
 * and appended. Every result is set on one builder seeded from the input component. The execution
 * cache is read for the job name, return code and variables, and written with a verification
 * result and a stop request.
 */
package com.elnetec.xatester.hiperstation;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.strategies.JobSpoolFileHCIStrategy;
import com.elnetec.xatester.xaunit.util.JCLGenerator;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Execute Hiperstation scripts provided using JobComponent.
 * 
 * The JCL can also include compare statements, e.g., LOG("COMPABCD"). When requested, the compare, journal and
 * summary datasets named in the JCL are retrieved and stored in the resulting component.
 *
 */
public class HiperstationComponentInterpreter {

	/**
	 * Execute the Hiperstation component. Returns a copy of the component including the submitted JCL, the job spool,
	 * the return code and any retrieved compare, journal and summary reports.
	 */
	public static HiperstationComponent execute(IExecutionContext context, HiperstationComponent component,
			IProgressMonitor monitor)
			throws ExecutionStoppedException {
		final ILogger logger = context.getLogger();

		if (component.getJobLocation() == JobComponent.JobLocation.DATASET) {
			logger.log("Hiperstation", ILogger.Severity.INFO,
					"Executing Hiperstation script from JCL in dataset: ", component.getDatasetName());
		} else {
			logger.log("Hiperstation", ILogger.Severity.INFO,
					"Executing Hiperstation script from JCL in scenario");
		}

		// Each later step sets only the field it produces, so fields no step reaches keep the
		// values taken from the input component.
		final HiperstationComponent.Builder builder = HiperstationComponent.createBuilder().fromExisting(component);

		String jclContent = null;

		// First check if the JCL content should be retrieved from a dataset
		if (component.getJobLocation() == JobComponent.JobLocation.DATASET) 
		{

			String datasetName = component.getDatasetName();

			// Only the dataset name is substituted here. The resolved name is used for the read
			// and also stored on the builder, so the result names the dataset actually read.
			if (VariableSubstitution.containsVariable(datasetName)) 
			{
				logger.log("Hiperstation", ILogger.Severity.VERBOSE,
						"JCL dataset name before variable substitution: ",
						datasetName);

				try {
					datasetName = VariableSubstitution.substituteVariables(datasetName, context);
				} catch (InvalidContextDataException | InvalidDataPathException e) 
				{
					// Substitution failures become ExecutionStoppedException, the one exception
					// type this method throws, with the original kept as the cause.
					throw new ExecutionStoppedException(
							"It was not possible to execute the Job. The dataset name contains a variable that cannot be substituted. "
									+ e.getMessage(),
							e);
				}

				logger.log("Hiperstation", ILogger.Severity.INFO,
						"Variable substitution found in JCL dataset name, now substituted: ", datasetName);

				builder.setDatasetName(datasetName);
			}

			try 
			{
				logger.log("Hiperstation", ILogger.Severity.VERBOSE,
						"Retrieving JCL from dataset:, ",
						datasetName);

				// Credentials and the certificate come from the context; orNull passes null when
				// no certificate is set. Any failure in the read or in cleaning stops execution.
				jclContent = context.getEnvironment().extractFile(datasetName, false, context.getUserId(), context.getPassword(),
						logger, context.getCertificate().orNull());
				jclContent = JCLGenerator.clean(jclContent);

				logger.log("Hiperstation", ILogger.Severity.VERBOSE_E,
						"JCL retrieved from dataset: ", datasetName,"\n", jclContent);

			} catch (Exception e) {
				throw new ExecutionStoppedException(
						"It was not possible to read the dataset containing JCL. " + e.getMessage(), e);
			}
		} else {
			// Inline JCL goes through the same clean step as JCL read from a dataset, so both
			// paths reach the substitutions in the same form.
			jclContent = JCLGenerator.clean(component.getJclContent());
		}

		// The JCL may contain Hiperstation variables in the form %<var>%; these are replaced
		// with the simple values found in the execution cache
		if (jclContent.contains("%")) 
		{
			// The test is for any '%' character. JCL with a percent sign used for another purpose
			// also passes through this step, and only %name% placeholders matching a cache entry
			// are replaced.
			logger.log("Hiperstation", ILogger.Severity.VERBOSE,
					"JCL from dataset probably contains variables in form %<var>%, now substituting variables");
					jclContent = substituteHSVariables(jclContent, getSimpleVariables(context));

					logger.log("Hiperstation", ILogger.Severity.VERBOSE_E,
							"JCL after variable substitution: ", "\n",jclContent);
		}

		// Checked after the %name% pass, so it covers both the dataset and the inline source.
		if (Strings.isNullOrEmpty(jclContent))
			throw new ExecutionStoppedException("JCL not specified");

		// Check if this JCL content needs variable substitution
		if (VariableSubstitution.containsVariable(jclContent)) {
			logger.log("Hiperstation", ILogger.Severity.VERBOSE,
					"JCL before variable substitution: ", jclContent);

			try {
				// This second pass runs after the %name% pass. A cache value inserted there that
				// itself holds framework variable syntax is therefore resolved here too.
				jclContent = VariableSubstitution.substituteVariables(jclContent, context);
			} catch (InvalidContextDataException | InvalidDataPathException e) {
				throw new ExecutionStoppedException(
						"It was not possible to execute the Job. it contains a variable that cannot be substituted. "
								+ e.getMessage(),
						e);
			}

			logger.log("Hiperstation", ILogger.Severity.INFO,
					"Variable substitution found in Job JCL, now substituted");
		}

		// The builder records the fully substituted JCL that is submitted, not the text as read.
		builder.setJclContent(jclContent);

		logger.log("Hiperstation", ILogger.Severity.VERBOSE,
				"JCL to be submitted:\n", jclContent);

		logger.log("Hiperstation", ILogger.Severity.LOG,
				"Submitting JCL...");

		// Now submit the JCL to JES to get the job executed
		String jobId = null;

		try {
			// The JCL is passed as job-definition text rather than a dataset name, because every
			// substitution has already been applied.
			jobId = context.getEnvironment().executeJob(context, jclContent, JobComponent.JobLocation.JOBDEFINITION, null, false, monitor);

			logger.log("Hiperstation", ILogger.Severity.INFO,
					"Successfully executed job id: ", jobId);
		} catch (Exception e) {
			throw new ExecutionStoppedException("It was not possible to execute the Hiperstation Job "+ e.getMessage(), e);
		}

		// The job name is read from the execution cache under "jobname" after submission, and
		// together with the job id it selects the spool to fetch.
		String jobName = context.getExecutionCache().getDataCache("jobname").get()
				.getValue().get();

		// Now extract the job spool from JES
		final JobSpoolFileHCIStrategy strategy = new JobSpoolFileHCIStrategy(context, jobId, jobName);
		JobSpoolFileHCIStrategy.SpoolContent spoolcontent = null;
		try {
			logger.log("Hiperstation", ILogger.Severity.LOG,
					"Retrieving spool content for job");

			final HostProcess extractJobProcess = new HostProcess.Builder().fromContext(context).setStrategy(strategy)
					.build();
			// The process result is cast to SpoolContent, which is the type this strategy is
			// expected to return.
			spoolcontent = (JobSpoolFileHCIStrategy.SpoolContent) extractJobProcess.execute(monitor);

			builder.setResultJobContent(spoolcontent.getContent());

		} catch (Exception spoolException) {
			throw new ExecutionStoppedException("Unable to extract job spool. " + spoolException.getMessage(),
					spoolException);
		}

		// If no return code is cached, execution stops here. The spool already set on the builder
		// is then lost, because build is never reached.
		if (!context.getExecutionCache().getDataCache("returncode").isPresent()) {
			throw new ExecutionStoppedException("No result code was found from the Hiperstation job.");
		}

		String returnCode = context.getExecutionCache().getDataCache("returncode").get().getValue()
				.get();
		builder.setResultReturnCode(returnCode);

		logger.log("Hiperstation", ILogger.Severity.INFO,
				"Hiperstation Job executed, jobid: ", jobId, ", return code: ", returnCode);

		// Dataset names are parsed from the final, substituted JCL, so names built from variables
		// resolve to real datasets.
		if (component.isRetrieveCompares())
		{
			List<String> compareDsns = CompareLogFinder.getCompareLogsDSN(jclContent);

			if (!compareDsns.isEmpty()) 
			{
				logger.log("Hiperstation", ILogger.Severity.LOG,
						"Retrieving compare result data from compare dataset");

				// Found some compare datasets, there could be others so get them
				int compareCount = 1;

				for (String compareDsn : compareDsns) 
				{
					logger.log("Hiperstation", ILogger.Severity.VERBOSE,
							"Looking for compare report datasets under: ", compareDsn);

					// The counter restarts for each pattern. For example, with a '*' pattern whose
					// numbered datasets 1 and 2 exist but 3 does not, reads 1 and 2 succeed, and
					// the failed read of 3 ends the loop.
					compareCount = 1;

					boolean moreToRead = true;

					while (moreToRead) 
					{
						String resultDsn = CompareLogFinder.getDNS(compareDsn, compareCount);

						logger.log("Hiperstation", ILogger.Severity.LOG,
								"Looking for result report from dataset: ", resultDsn);

						try 
						{
							final String resultContent = context.getEnvironment().extractFile(resultDsn, false, context.getUserId(), context.getPassword(),
									context.getLogger(), context.getCertificate().orNull());

							logger.log("Hiperstation", ILogger.Severity.LOG,
									"Result report retrieved for dataset: ", resultDsn);

							logger.log("Hiperstation", ILogger.Severity.VERBOSE_E,
									resultContent);

							// The first report is stored as is and later ones are appended after a
							// newline, so reports from every pattern end up in one string.
							if (builder.getResultReport() == null) {
								builder.setResultReport(resultContent);
							} else {
								builder.setResultReport(builder.getResultReport() + "\n" + resultContent);
							}

							compareCount++;
							// a name without '*' (ONELOG: the one P0000 log) is read once, not again and again
							moreToRead = compareDsn.contains("*");

						} catch (Exception e) {
							// A missing numbered dataset is the normal end of a sequence and only
							// ends this pattern's loop, so it is logged as verbose rather than as
							// an error.
							logger.log("Hiperstation", ILogger.Severity.VERBOSE,
									"Result dataset was not there (which is OK): ",
									resultDsn);

							moreToRead = false;
						}
					}
				}

				// Warns only when compare names were found but no dataset could be read.
				if (builder.getResultReport() == null)
					logger.log("Hiperstation", ILogger.Severity.WARNING, "No compare result reports found");
			} 
			else 
			{
				// With no compare dataset names, the message tells the user whether results went
				// to sysout or whether no compare logging was set up at all.
				if (CompareLogFinder.isCompareLogInSysOut(jclContent))
				{
					logger.log("Hiperstation", ILogger.Severity.INFO,
							"Compare results is part of sysout. To get a compare result in datasets, use the LOG() or XLOG() statements with qualified dataset names");
				} 
				else 
				{
					logger.log("Hiperstation", ILogger.Severity.INFO,
							"No compare result datasets found in the JCL. To get a compare result, use the LOG() or XLOG() statements");
				}
			}
		}
		
		if (component.isRetrieveJournals()) 
		{
			final List<String> journalDsns = CompareLogFinder.getJournalDSN(jclContent);

			if (!journalDsns.isEmpty())
			{
				logger.log("Hiperstation", ILogger.Severity.LOG,
						"Retrieving journal result data from journal datasets");

				// Found some journal datasets, there could be others so get them
				int journallCount = 1;

				for (String journaldsn : journalDsns) 
				{
					logger.log("Hiperstation", ILogger.Severity.VERBOSE,
							"Looking for journal datasets under: ", journaldsn);

					journallCount = 1;

					boolean moreToRead = true;

					while (moreToRead)
					{
						// Unlike the compare loop, there is no '*' test here, so this loop ends
						// only when an extract throws.
						String resultDsn = CompareLogFinder.getDNS(journaldsn, journallCount);

						logger.log("Hiperstation", ILogger.Severity.LOG,
								"Looking for journal from dataset: ", resultDsn);

						try 
						{
							final String resultContent = context.getEnvironment().extractFile(resultDsn, false, context.getUserId(), context.getPassword(),
									context.getLogger(), context.getCertificate().orNull());

							logger.log("Hiperstation", ILogger.Severity.LOG,
									"Journal report retrieved for dataset: ", resultDsn);

							logger.log("Hiperstation", ILogger.Severity.VERBOSE_E,
									resultContent);

							if (builder.getResultJournal() == null) {
								builder.setResultJournal(resultContent);
							} else {
								builder.setResultJournal(builder.getResultJournal() + "\n" + resultContent);
							}

							// Advancing the counter selects the next numbered journal dataset for
							// the pattern.
							journallCount++;

						} catch (Exception e) {
							logger.log("Hiperstation", ILogger.Severity.VERBOSE,
									"Journal dataset was not there (which is OK): ",
									resultDsn);

							moreToRead = false;
						}
					}
				}
			}
		}

		if (component.isRetrieveSummaries()) 
		{
			final List<String> summaryDsns = CompareLogFinder.getSummaryDSN(jclContent);

			if (!summaryDsns.isEmpty()) 
			{
				logger.log("Hiperstation", ILogger.Severity.LOG,
						"Retrieving summary result data from summary datasets");

				// Summary datasets are read by their exact name, without a numbered suffix, so there is no loop here

				for (String summarydsn : summaryDsns) 
				{
					logger.log("Hiperstation", ILogger.Severity.LOG,
							"Looking for summary datasets: ", summarydsn);

					try 
					{
						// Each summary name is read exactly once.
						final String resultContent = context.getEnvironment().extractFile(summarydsn, false, context.getUserId(), context.getPassword(),
								context.getLogger(), context.getCertificate().orNull());

						logger.log("Hiperstation", ILogger.Severity.LOG,
								"Summary report retrieved for dataset: ", summarydsn);

						logger.log("Hiperstation", ILogger.Severity.VERBOSE_E,
								resultContent);

						if (builder.getResultSummary() == null) {
							builder.setResultSummary(resultContent);
						} else {
							builder.setResultSummary(builder.getResultSummary() + "\n" + resultContent);
						}

					} catch (Exception e) {
						// A missing summary is logged as a warning, and the loop carries on with
						// the next name. Summaries already gathered are kept.
						logger.log("Hiperstation", ILogger.Severity.WARNING,
								"Summary dataset was not there: ",
								summarydsn);
					}
				}
			}
		}

		// Built only after all retrieval steps, so the result holds every report gathered.
		HiperstationComponent result = builder.build();

		logger.log("Hiperstation", ILogger.Severity.LOG,
				"Verifying return code to be < 8. Return code 8 means that there are differences in compares. Larger than 8 means an error occured");

		// An absent Optional means nothing is logged or recorded and no stop is requested.
		Optional<IVerificationResult> verification = result.validateReturnCode();

		if (verification.isPresent()) {
			logger.log("Hiperstation", ILogger.Severity.VERIFY, verification.get().getMessage());

			// The verification is recorded against the built result, not the input component.
			context.getExecutionCache().addVerificationResult(result, verification.get());

			if (component.isHaltExecution()) {
				logger.log("Hiperstation", ILogger.Severity.VERIFY,
						"Hiperstation script was not successful, now signaling to stop the execution");

				// The stop is requested through the cache instead of an exception, so the result
				// is still returned to the caller.
				context.getExecutionCache().setStopExecutionNow(Optional.absent());
			}
		}

		return result;
	}

	/**
	 * Get all data caches that contain simple values, these will be used for Hiperstation simple variable substitution
	 */
	private static Map<String, String> getSimpleVariables(IExecutionContext context) 
	{
		// Keys are cache data names as they stand. Entries whose container or value is absent are
		// skipped, so only names with a present value can replace placeholders.
		final Map<String, String> map = new HashMap<>();

		for (String id : context.getExecutionCache().getDataNames()) 
		{
			Optional<IDataContainer> data = context.getExecutionCache().getDataCache(id);

			if (data.isPresent() && data.get().getValue().isPresent()) {
				map.put(id, data.get().getValue().get());
			}
		}

		return map;
	}

	/**
	 * Perform Hiperstation variable substitution on the JCL value itself
	 *
	 * @param content JCL to perform the substitution on
	 * @param properties the variables to substitute, by name
	 * @return JCL with the hiperstation variables resolved
	 */
	private static String substituteHSVariables(final String content, final Map<String, String> properties)
	{
		// Keys are visited in HashMap order, which is unspecified. Whether a value containing
		// another %name% gets replaced in turn depends on that order.
		String result = content;

		for (final String key : properties.keySet()) 
		{
			// Matching ignores case, and a null value becomes empty. For example, with {"jobname":
			// "ABC"}, "%JobName%" becomes "ABC". With a null value, the placeholder is removed.
			result = StringUtils.replaceIgnoreCase(result, StringUtils.join("%", key, "%"),
					Strings.nullToEmpty(properties.get(key)));
		}

		return result;
	}
}
