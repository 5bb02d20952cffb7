package com.elnetec.xatester.xaunit.platforms.jobs;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.JobInfo;

import java.io.IOException;

/**
 * Gives access to job status and spool output from the host. Callers use initiate before reading
 * and disconnect when they are done.
 */
public interface IJobInfoAccessStrategy
{
	/**
	 * Connect to the server. If there is already a connection to the server, then don't reconnect.
	 * 
	 * @param userid
	 *            - the userid of the current xa user
	 * @param passwd
	 *            - the passwd of the current xa user
	 * @param serverAddress
	 *            - the address for the z/OS agent
	 * @param port
	 * @param socketType
	 * @param tag
	 *            - the tag that identifies the job and file if the execution of a test session has started
	 * @param logger
	 *            - an interface for logging
	 * @throws IOException
	 *             - connect() could fail if the datagram could not be sent
	 */
	void initiate(String userid, String passwd, String serverAddress, int port, int ftpPort, IEnvironment.SocketType socketType, ILogger logger, String tag, String certificate) throws IOException;

	/**
	 * Returns the job's status and steps. The JobInfo carries the requested job id.
	 */
	JobInfo getJobInfo(String jobId) throws Exception;

	/**
	 * Reads the combined output of all spool files, skipping start and capping the result near
	 * maxBytes.
	 */
	String getSpoolFileContent(String jobId, int start, int maxBytes) throws Exception;
	
	/**
	 * Reads one spool file. count is its number and starts at 1.
	 */
	String getSpoolFileContent(int count, String jobId, int start, int maxBytes) throws Exception;
	
	/**
	 * Returns the session to its normal state after a read. It does not close the connection.
	 */
	void finish() throws Exception;
	
	void disconnect();

}
