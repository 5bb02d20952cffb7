/*
 * Fills a JobInfo from a single JES listing line that holds job name, job id, status and
 * spool-file count, without owner or class.
 */
package com.elnetec.xatester.xaunit.platforms.jobs;

import com.elnetec.xatester.xaunit.platforms.JobInfo;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Parses a JES listing without owner and class. The listed line has the form:
 * JOBNAME JOBID STATUS COUNT Spool Files
 */
public class JES1NoOwnerNoClassStrategy implements IJESStrategy {
	/**
	 * Example: "JOB1 J0000001 OUTPUT 3 Spool Files" gives name JOB1, id J0000001, status OUTPUT
	 * and count 3.
	 */
	public static final String REGEX = "(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+Spool Files\\s*";
	
	@Override
	public void parse(FTPClient fc, JobInfo jobInfo) throws IOException {
		FTPFile[] result = fc.listFiles(jobInfo.getJobId());

		String raw = "";
		for (FTPFile item : result) {
			String rawListing = item.getRawListing();
			// The first listing line containing the job id is used; when none does, raw stays
			// empty and exists becomes false.
			if (rawListing.contains(jobInfo.getJobId())) {
				raw = rawListing;
				parse(raw, jobInfo);
				break; // there should be only one resulting line anyway
			}
		}
		jobInfo.raw = raw;
		jobInfo.exists = jobInfo.raw.length() > 0;
	}

	protected void parse(String raw, JobInfo jobInfo) {
		Pattern pattern = Pattern.compile(REGEX);
		Matcher matcher = pattern.matcher(raw);
		if (matcher.matches()) {
			jobInfo.jobName = matcher.group(1);
			jobInfo.jobId = matcher.group(2);
			jobInfo.status = matcher.group(3);
			jobInfo.spoolFilesCount = Integer.parseInt(matcher.group(4));
			// One step per spool file is added, with ids "1" to the count, matching spool file
			// numbering from 1.
			for(int i=0; i<jobInfo.spoolFilesCount; i++) {
				JobInfo.Step step = new JobInfo.Step();
				step.id = Integer.toString(i+1);
				jobInfo.getSteps().add(step);
			}
		}
	}
}
