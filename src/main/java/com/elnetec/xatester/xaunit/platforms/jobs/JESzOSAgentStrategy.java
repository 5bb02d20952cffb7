package com.elnetec.xatester.xaunit.platforms.jobs;

import com.elnetec.xatester.xaunit.platforms.JobInfo;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Used for the zOS agent, where job details come from the agent and not from an FTP listing.
 */
public class JESzOSAgentStrategy implements IJESStrategy
{
	@Override
	public void parse(FTPClient client, JobInfo jobInfo) throws IOException
	{
		// no FTP listing to parse for the zOS agent
	}
}
