/*
 * A communicator that refuses most operations: synchronous execute, file upload and retrieval,
 * dataset checks and deletion, permission and encoding changes, JCL dataset upload and the JES
 * strategy lookup each throw UnsupportedOperationException. Only cleanup completes, and it does
 * nothing. Behaviour not overridden here comes from AbstractSocketCommunicator.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.jobs.IJobInfoAccessStrategy;
import com.elnetec.xatester.xaunit.util.FTPHostClient;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public class SocketCommunicator extends AbstractSocketCommunicator {
	public SocketCommunicator(ILogger logger, String tag) {
		super(logger, tag);
	}

	/**
	 * Fails on every call, whatever the request or monitor, so callers must not reach this path
	 * with this communicator.
	 */
	@Override
	public HostNotificationMessage execute(IHostRequestMessage request, IProgressMonitor pmonitor) throws ServerResponseException,
			CommunicationException, IOException {
		throw new UnsupportedOperationException("Not supported for this communicator. Use the ExecuteAsync instead");
	}

	@Override
	public void uploadFile(String fileName, String content) throws IOException {
		throw new UnsupportedOperationException("Not supported for this communicator");
	}

	@Override
	public <U> U retrieveFile(String fileName, FTPHostClient.FileRetriever<U> retriever) throws IOException {
		throw new UnsupportedOperationException("Not supported for this communicator");
	}

	/**
	 * The one override here that returns normally; with no fields of its own there is nothing to
	 * release.
	 */
	@Override
	public void cleanup() throws IOException { }

	@Override
	public boolean datasetExists(String datasetName) throws IOException {
		throw new UnsupportedOperationException("Not supported for this communicator");
	}

	@Override
	public void deleteDataset(String datasetName) throws IOException {
		throw new UnsupportedOperationException("Not supported for this communicator");
	}

	@Override
	public void changePermissions(String fileName, String permissions) throws IOException {
		throw new UnsupportedOperationException("Not supported for this communicator");
	}

	@Override
	public void setupEncoding(FTPHostClient.EncodingType encodingType) throws IOException {
		throw new UnsupportedOperationException("Not supported for this communicator");
	}

	@Override
	public void setEncodingType(FTPHostClient.EncodingType writeType) {
		throw new UnsupportedOperationException("Not supported for this communicator");
	}

	@Override
	public void uploadPotentialJCLDatasets(IHostRequestMessage request) throws IOException {
		throw new UnsupportedOperationException("Not supported for this communicator");
	}

	/**
	 * Throws, so code that asks its communicator for a JES strategy fails at that call if handed
	 * this class, as TTTRunStrategy does when initiating, reconnecting and waiting.
	 */
	@Override
	public IJobInfoAccessStrategy getJesStrategy() {
		throw new UnsupportedOperationException("Not supported for this communicator");
	}
}
