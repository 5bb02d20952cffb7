/*
 * Turns a JES job listing into a JobInfo. Every raw line is collected into jobInfo.raw, and each
 * is also fed to JESParserHelper. The helper treats the first non-header line as the job summary.
 * It treats later lines as spool-file rows or as the trailer with the spool file count.
 */
package com.elnetec.xatester.xaunit.platforms.jobs;

import com.elnetec.xatester.xaunit.platforms.JobInfo;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.validator.routines.IntegerValidator;

public class JES2Strategy implements IJESStrategy
{
	private JobInfo jobInfo;
	
	@Override
	public void parse(FTPClient fc, JobInfo jobInfo) throws IOException
	{
		this.jobInfo = jobInfo;
		
		StringBuilder b = new StringBuilder();
		
		JESParserHelper parserHelper = new JESParserHelper(jobInfo);
		
		FTPFile[] result = fc.listFiles(jobInfo.getJobId());
		for (FTPFile element : result)
		{
			String raw = element.getRawListing();

			b.append(raw).append(IOUtils.LINE_SEPARATOR);
			
			parserHelper.parse(raw);
		}
		
		// Trimming drops the trailing line separator; an empty listing leaves raw empty and exists
		// false.
		jobInfo.raw = b.toString().trim();
		jobInfo.exists = jobInfo.raw.length() > 0;
	}
	
	public static class JESParserHelper
	{
		/**
		 * Switches to step parsing after the first non-header line, even when that line did not
		 * match the summary pattern.
		 */
		private boolean steps = false;
		
		private final JobInfo jobInfo;
		
		public JESParserHelper(JobInfo jobInfo)
		{
			this.jobInfo = jobInfo;
		}

		public void parse(String raw)
		{
			// Header and dashed separator lines are skipped so they do not take the place of the
			// summary line.
			if(raw.contains("JOBID") || raw.contains("STEPNAME") || raw.startsWith("----")) {
				return;
			}

			if (!steps)
			{
				// Example: "JOB1 J0000001 USER1 OUTPUT A RC=0004 3 spool files" gives owner USER1,
				// status OUTPUT, class A, and a result text starting at "RC=0004"; the job id in
				// group 2 is not stored.
				Pattern pattern = Pattern.compile("(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+.*)*"); //$NON-NLS-1$
				Matcher matcher = pattern.matcher(raw);
				if (matcher.matches())
				{
					jobInfo.jobName = matcher.group(1);
					jobInfo.owner = matcher.group(3);
					jobInfo.status = Strings.nullToEmpty(matcher.group(4));
					jobInfo.jobClass = Strings.nullToEmpty(matcher.group(5));

					String result = matcher.group(6);
					if (result != null)
					{
						// JCL ERROR is tested first, so it wins over ABEND= or RC= in the same
						// text. For "RC=0004 3 spool files", the code between "=" and the next
						// space is "0004".
						if (result.toUpperCase().contains("JCL ERROR"))
						{
							jobInfo.resultType = JobInfo.ResultType.JCLERROR;
						}
						else if (result.contains("ABEND="))
						{
							jobInfo.resultType = JobInfo.ResultType.ABEND;
							jobInfo.returnCode = StringUtils.substringBetween(result, "=", " ");
						}
						else if (result.contains("RC="))
						{
							jobInfo.resultType = JobInfo.ResultType.RC;
							jobInfo.returnCode = StringUtils.substringBetween(result, "=", " ");
						}
					}
				}
				steps = true;
			}
			else
			{
				// Group 3 may be a single blank when a row has no proc step. "001 STEP1 PROC1 A
				// SYSOUT 120" gives id 001, step STEP1, proc PROC1, class A, DD SYSOUT and byte
				// count 120.
				Pattern pattern = Pattern.compile("\\s*(\\S+)\\s+(\\S+)\\s+(\\S+|\\s)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+.*)"); //$NON-NLS-1$
				Matcher matcher = pattern.matcher(raw);
				if (matcher.matches())
				{
					JobInfo.Step step = new JobInfo.Step();
					step.id = matcher.group(1);
					step.stepName = matcher.group(2);
					step.procStep = matcher.group(3);
					step.className = matcher.group(4);
					step.ddName = matcher.group(5);
					step.byteCount = matcher.group(6);
					jobInfo.steps.add(step);
				}
				else
				{
					// A trailer such as "3 spool files" sets the count to 3; a non-numeric prefix
					// leaves the count unchanged.
					if (raw.contains("spool files")) //$NON-NLS-1$
					{
						String countStr = StringUtils.substringBefore(raw, "spool files");
						if (countStr != null)
						{
							if (IntegerValidator.getInstance().isValid(countStr.trim()))
							{
								jobInfo.spoolFilesCount = Integer.parseInt(countStr.trim());
							}
						}
					}
				}
			}
		}
	}
}
