/*
 * Declares what a test run uses to talk to a host: connecting with initiate(), uploading JCL and
 * files, submitting jobs with or without waiting for a result, reading and deleting datasets and
 * files, and removing the job's working files with cleanup(). Encoding setters choose how file
 * content is converted, and getJesStrategy exposes the accessor for job information. In the HCI
 * implementation, initiate() must come first, and file names passed to the file methods are
 * resolved inside a job directory owned by that communicator.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.JCLErrorException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.HostResponseMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.jobs.IJobInfoAccessStrategy;
import com.elnetec.xatester.xaunit.util.FTPHostClient;

import java.io.IOException;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.JDOMException;

public interface IHostCommunicator {

	void initiate(String address, int port, int ftpPort, int timeoutSeconds, IEnvironment.SocketType socketType,
			final String userName, final String password, String certificate) throws UnknownHostException, IOException ;

	void close();

	/**
	 * Submits without waiting for the job; execute() builds on the same submission and then waits
	 * for the result.
	 */
	HostResponseMessage executeAsync(IHostRequestMessage request) throws ServerResponseException, CommunicationException, IOException;

	void setOkReturnCodes(int[] okReturnCodes);

	/**
	 * In the HCI implementation this blocks until the job finishes or the timeout passes, then
	 * returns the notification parsed from the notify file.
	 */
	HostNotificationMessage execute(IHostRequestMessage request, IProgressMonitor monitor) throws ServerResponseException, CommunicationException, IOException, JCLErrorException, InterruptedException;

	/**
	 * In the HCI implementation this deletes the whole job directory unless a system property
	 * disables it.
	 */
	void cleanup() throws IOException;

	boolean datasetExists(String datasetName) throws IOException;

	void deleteDataset(String datasetName) throws IOException;

	void uploadFile(String fileName, String content) throws IOException;

	void changePermissions(String fileName, String string) throws IOException;

	<U> U retrieveFile(String fileName, final FTPHostClient.FileRetriever<U> retriever)
					throws JDOMException, IOException,	ParseException;
	
	void setupEncoding(FTPHostClient.EncodingType encodingType) throws IOException;

	void setEncodingType(FTPHostClient.EncodingType encodingType);

	void uploadPotentialJCLDatasets(IHostRequestMessage request) throws IOException;

	IJobInfoAccessStrategy getJesStrategy();

		
}
