/*
 * Implementations fill the given JobInfo for its job id using the FTP client.
 */
package com.elnetec.xatester.xaunit.platforms.jobs;

import com.elnetec.xatester.xaunit.platforms.JobInfo;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

public interface IJESStrategy
{
	public void parse(FTPClient fc, JobInfo ji) throws IOException;
}
