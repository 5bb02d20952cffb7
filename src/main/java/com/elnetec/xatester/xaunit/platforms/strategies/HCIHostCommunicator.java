/*
 * Runs test jobs on a mainframe host through an HCI client and collects their results.
 * Construction picks a random job directory name and a job-info strategy. initiate() connects the
 * client, creates the user and job directories on the host and sets up the strategy; it must run
 * before uploads or execution because it also sets the timeout and the dataset settings. execute()
 * uploads any JCL datasets, submits the request, waits for the JES job, then reads and parses a
 * notify file from the job directory. File paths are built as hostUserDir/jobDirectory/name, and
 * an HciServicesException is rethrown wrapped in an IOException or a CommunicationException.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.jes.JesJob;
import com.elnetec.totaltest.common.hci.api.jes.JesJobStatus;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.JCLErrorException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.HostResponseMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IHCIClient;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.jobs.IJobInfoAccessStrategy;
import com.elnetec.xatester.xaunit.platforms.jobs.JobInfoAccessStrategyFactory;
import com.elnetec.xatester.xaunit.platforms.jobs.ZOSAgentJobInfoAccessor;
import com.elnetec.xatester.xaunit.util.FTPHostClient;
import com.elnetec.xatester.xaunit.util.HCIUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.jdom2.JDOMException;

public class HCIHostCommunicator implements IHostCommunicator {

	/**
	 * System property read by cleanup(); only the exact string "true" turns off deletion of the
	 * job directory.
	 */
	private static final String SYSTEM_PROPERTY_EXECUTE_CLEANUP_DISABLED = "execute.cleanup.disabled";

	protected static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH-mm-ss");

	/**
	 * Random directory name under hostUserDir that holds this communicator's uploaded, notify and
	 * retrieved files; cleanup() removes it as a whole.
	 */
	private final String jobDirectory;

	protected final HCIClient hCIClient;
	
	protected final IJobInfoAccessStrategy jobAccessorStratety;

	protected final String hostUserDir;
	
	/**
	 * Set by initiate(), not by a constructor, so it is zero until initiate() runs; execute() uses
	 * it for both the progress budget and the job wait.
	 */
	private int timeoutSeconds;

	private final int jobTimeoutSeconds;
	private final int jobInfoIntervalSeconds;
	
	private final IEnvironment environment;

	/**
	 * Encoding used for file transfers in the job directory; it stays EBCDIC unless one of the
	 * setters changes it.
	 */
	private IHCIClient.EncodingType encodingType = IHCIClient.EncodingType.EBCDIC;
	
	/**
	 * Dataset creation settings built in initiate() and passed to createDataset when JCL is
	 * uploaded; the field is null before initiate().
	 */
	private IHCIClient.Settings settings;
	protected final ILogger logger;
	protected final String tag;
	
	/**
	 * Lighter constructor with no environment, directories or timeouts. The timeout and interval
	 * are set to -1 as unset, and a ZOS agent job-info accessor is used instead of one chosen from
	 * the environment.
	 */
	public HCIHostCommunicator(ILogger logger, String tag) {
		this.logger = logger;
		this.tag = tag;
		
		this.jobDirectory = null;
		this.hostUserDir = null;
		this.environment = null;
		this.jobTimeoutSeconds = -1;
		this.jobInfoIntervalSeconds = -1;
		
		this.jobAccessorStratety = new ZOSAgentJobInfoAccessor();
		this.hCIClient = new HCIClient(this.logger);
	}

	public HCIHostCommunicator(IExecutionContext context, String hostUserDir) {
		this(context.getLogger(), 
				context.getEnvironment(),
				hostUserDir, 
				context.getTimeout(),
				context.getJobInfoInterval());		
	}

	/**
	 * Checks that both intervals are positive and that hostUserDir is non-empty before the
	 * environment is used. The environment must be non-null, since its version, label and JES
	 * strategy are all read here.
	 */
	private HCIHostCommunicator(ILogger logger, 
			IEnvironment environment,
			String hostUserDir,
			int jobTimeoutSeconds,
			int jobInfoIntervalSeconds) {
		this.logger = logger;

		this.hostUserDir = hostUserDir;
		
		Preconditions.checkArgument(jobInfoIntervalSeconds > 0, "Context JobInfoInterval seconds must be larger than 0");
		Preconditions.checkArgument(jobTimeoutSeconds > 0, "Context timeout seconds must be larger than 0");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(hostUserDir), "hostUserDir cannot be null or empty");

		this.jobDirectory = generateJobDirName(environment.getVersion());
		
		this.environment = environment;
		// The log tag comes from the environment label, so every log line of this communicator
		// carries it.
		this.tag = environment.getLabel();
		
		this.jobTimeoutSeconds = jobTimeoutSeconds;
		this.jobInfoIntervalSeconds = jobInfoIntervalSeconds; 
		
		this.jobAccessorStratety = JobInfoAccessStrategyFactory.create(environment.getJESStrategy());
		this.hCIClient = new HCIClient(this.logger);
		// new int[1] is a one-element array holding 0, so by default only return code 0 counts as
		// success.
		this.setOkReturnCodes(new int[1]);
		
	}

	@Override
	public void initiate(String address, int port, int ftpPort, int timeoutSeconds, IEnvironment.SocketType socketType,
			final String userName, final String password, String certificate) throws UnknownHostException, IOException {

		this.timeoutSeconds = timeoutSeconds;
		this.settings = new IHCIClient.Settings("fb", "80", "3120", "25", "5", "CYLS");
		// The client has to be connected before initiateDirs, which creates hostUserDir and the
		// job directory on the host; a failure there is logged and rethrown as IOException.
		this.hCIClient.initiate(userName, password, address, port, timeoutSeconds, environment, socketType, logger, "HCIClient", certificate);

		try {
			this.hCIClient.initiateDirs(hostUserDir, jobDirectory, timeoutSeconds, socketType);
		} catch (HciServicesException e) {
			logger.log(this.tag,	"Error initializing Dirs: " + e.getMessage(), ILogger.Severity.ERROR);
			throw new IOException(e);
		}		

		this.jobAccessorStratety.initiate(userName, password, address, port, ftpPort, socketType, logger, "JobAccessor", certificate);
	}

	@Override
	public void uploadPotentialJCLDatasets(IHostRequestMessage request) throws IOException {
		Preconditions.checkArgument(this.hCIClient != null, 
				"the uploadPotentialRequestFiles() method cannot be called before the initiate() method has been successfully called");

		// Each of the two JCL parts becomes a dataset only when the request marks it as a file
		// reference, with its lines joined by newlines. The first failure throws IOException, so
		// the pre JCL is not uploaded if the main JCL upload failed.
		if(request.isReferencesAsFile()){
			String datasetName = request.getReferenceFileName();

			logger.log(tag, ILogger.Severity.VERBOSE, "Uploading JCL as plain file to ", datasetName);
			try {
				this.hCIClient.createDataset(datasetName, StringUtils.join(request.getReferenceLines(), "\n"), this.settings);
			} catch (HciServicesException e) {
				logger.log(this.tag,	"Error Uploading JCL: " + e.getMessage(), ILogger.Severity.ERROR);
				throw new IOException(e);		
			}
		}		
		
		if (request.isPreReferencesAsFile()) {
			String datasetName = request.getPreReferenceFileName();

			logger.log(tag, ILogger.Severity.VERBOSE, "Uploading Pre JCL as plain file to ", datasetName);
			try {
				this.hCIClient.createDataset(datasetName, StringUtils.join(request.getPreReferenceLines(), "\n"), this.settings);
			} catch (HciServicesException e) {
				logger.log(this.tag,	"Error Uploading Pre JCL: " + e.getMessage(), ILogger.Severity.ERROR);
				throw new IOException(e);		
			}
		}
	}

	@Override
	public HostResponseMessage executeAsync(IHostRequestMessage request) throws ServerResponseException, CommunicationException, IOException {
		return this.hCIClient.executeAsync(request, false);
	}

	protected HostResponseMessage executeAsync(IHostRequestMessage request, boolean closeClient) throws ServerResponseException, CommunicationException, IOException {
		return this.hCIClient.executeAsync(request, closeClient);
	}

	@Override
	public HostNotificationMessage execute(IHostRequestMessage request, IProgressMonitor pmonitor) throws InterruptedException, IOException, CommunicationException, ServerResponseException, JCLErrorException {
		Preconditions.checkArgument(this.hCIClient != null, 
				"the execute() method cannot be called before the initiate() method has been successfully called");

		// The request is given the job directory; the notify file is later looked for under
		// hostUserDir/jobDirectory.
		request.setJobDirectory(jobDirectory);

		// The progress budget is one unit for submission plus one per timeout second; only the
		// submission unit is reported here.
		SubMonitor monitor = SubMonitor.convert(pmonitor, this.timeoutSeconds + 1);

		uploadPotentialJCLDatasets(request);

		HostResponseMessage response = this.hCIClient.executeAsync(request, false);
		monitor.worked(1);
		
		try {
			// The wait limit is timeoutSeconds / 60 + 1 with integer division, so 150 gives 3, 30
			// gives 1, and it is never zero. The job status is fetched and logged even when the
			// wait returns false, and only then is the timeout reported.
			boolean finished = this.hCIClient.getJesService().waitForJobToFinish(this.hCIClient.getConnectionToken(), response.getJobName(), response.getJobId(), this.timeoutSeconds / 60 + 1);
			JesJobStatus jesJobStatus = this.hCIClient.getJesService().getJobStatus(this.hCIClient.getConnectionToken(), response.getJobName(), response.getJobId());
			JesJob jesJob = new JesJob(response.getJobName(), response.getJobId());
			
			HCIUtil.logJobStatus(response.getJobName(), response.getJobId(), jesJobStatus, this.logger, tag);
			
			if (!finished) {
				logger.log(tag, ILogger.Severity.ERROR, "Job did not finish in the specified amount of time");
				throw new CommunicationException("Job did not finish in the specified amount of time");
			}
			
			HCIUtil.logDD(hCIClient, jesJob, logger, tag);
			HCIUtil.checkJobStatus(jesJobStatus, false);

			
			String notifyFileName = this.hostUserDir + "/" + jobDirectory + "/" + getNotifyFileName(request);
			// A finished job may not show its notify file yet, so the check is repeated once after
			// a one-second pause before failing with IOException; this path does not delete the
			// job directory.
			if(!hCIClient.fileExists(notifyFileName)) {
				logger.log(tag, ILogger.Severity.VERBOSE, "Job with JobId:" , jesJob.getJobId(), " has finished without a notify file present, we look one more time for the file before failing");
				Thread.sleep(1000);
				if(!hCIClient.fileExists(notifyFileName)) {
					String msg = StringUtils.join(new String[]{"Job with JobId:" , jesJob.getJobId(), " has finished without a notify file present: ", notifyFileName, ". This means that something went wrong when running the job at the server. There might be a JCL error in the submitted job. Please take a look at the job info at the host."});
					logger.log(tag, msg, ILogger.Severity.ERROR);
					throw new IOException(msg);
				}				
			}
			
			logger.log(tag, ILogger.Severity.VERBOSE, "Notify file available, now downloading...");
			// Read with the current encodingType, so the encoding setters also affect how the
			// notify XML is decoded.
			String notifyInput = hCIClient.retrieveFile(notifyFileName, this.encodingType);
			logger.log(tag, ILogger.Severity.VERBOSE, "Notify file content retrieved from Notify file. Content:", notifyInput);

			HostNotificationMessage notification = HostNotificationMessage.parse(notifyInput, response.getJobId(), response);
			// COMPLETED and VERIFICATION_FAILED are returned as they are; FAILED logs the host
			// message and is then also returned after the break; any other event type throws
			// CommunicationException.
			switch (notification.getEventType()) {
			case COMPLETED:
				return notification;
			case FAILED:	
				logger.log(tag, "Message from host: " + notification.getFullMessage(), ILogger.Severity.ERROR);
				break;
			case VERIFICATION_FAILED:
				return notification;
			default:
				logger.log(tag, "Notification received from Host. An error occurred during execution. Result:" + notification.getEventType().name() + " Error:" + notification.getFullMessage(), ILogger.Severity.ERROR);
				throw new CommunicationException("No notification received from host. " + notification.getFullMessage());
			}
			return notification;

		} catch (HciServicesException e) {
			// Error paths delete the job directory through internalCleanup, which swallows cleanup
			// errors so that the original failure is the one thrown. On success the directory
			// stays in place for the caller's cleanup().
			internalCleanup();
			throw new CommunicationException(e.getMessage(), e);
		} catch (ExecutionStoppedException e) {
			internalCleanup();
			if(e.getCause() instanceof JCLErrorException){
				throw (JCLErrorException)e.getCause();
			} else {
				throw new IOException(e.getMessage(), e);
			}
		} catch (JDOMException e) {
			internalCleanup();
			throw new CommunicationException("XML in notify file is invalid. " + e.getCause().getMessage(), e);
		} 
	}

	/**
	 * Best-effort wrapper around cleanup() for error paths: any exception, including the
	 * IOException from a failed delete, is logged and not rethrown.
	 */
	private void internalCleanup() {
		try {
			cleanup();
		} catch (Exception e1) {
			logger.log(tag,
					"Unable to cleanup files. " + e1.getMessage(), ILogger.Severity.ERROR);
		}
	}

	@Override
	public void cleanup() throws IOException {
		// Deletion is skipped only when the property equals "true"; null or any other value lets
		// it go ahead.
		if ("true".equals(System.getProperty(HCIHostCommunicator.SYSTEM_PROPERTY_EXECUTE_CLEANUP_DISABLED))) {
			logger.log(tag, ILogger.Severity.INFO,  "Deletion of Job Directory has been disabled");
			return;
		} 

		String jobpath = this.hostUserDir + "/" + jobDirectory;
		logger.log(tag, "Deleting job directory and all content in " + jobpath, ILogger.Severity.VERBOSE);

		try {
			// Removes the whole job directory and its contents, so it must not run while files in
			// that directory are still needed.
			this.hCIClient.deleteDirectory(jobpath);
		} catch (HciServicesException e) {
			logger.log(this.tag, "Error deleting job directory " + jobpath + ": " + e.getMessage(), ILogger.Severity.WARNING);
			throw new IOException(e);
		}

		logger.log(tag, "Completed deleting job directory and all content", ILogger.Severity.VERBOSE);
	}

	@Override
	public void close() {
		try {
			if (hCIClient != null) {
				this.hCIClient.disconnect();
			}
		} catch (IOException ex) {
			// IOExceptions from disconnect are printed to standard error and not thrown.
			ex.printStackTrace();
		}//try-catch
	}

	@Override
	public void uploadFile(String fileName, String content) throws IOException {
		try {
			// Files go into the job directory, so hostUserDir /u/test and fileName a.txt become
			// /u/test/<jobDirectory>/a.txt, written with the current encodingType.
			this.hCIClient.createFile(this.hostUserDir + "/" + jobDirectory + "/" + fileName, content, this.encodingType);
		} catch (HciServicesException e) {
			throw new IOException(e);	
		}	
	}

	@Override
	public void changePermissions(String fileName, String permissions) throws IOException {
		logger.log(tag, ILogger.Severity.VERBOSE, "Changing file permission on file: ", fileName, " with permissions: ", permissions);
		try {
			hCIClient.changePermissions(this.hostUserDir + "/" + this.jobDirectory + "/" + fileName, permissions);
		} catch (HciServicesException e) {
			logger.log(this.tag, "Error Changing file permission on file: " + fileName + " Error: " + e.getMessage(), ILogger.Severity.ERROR);
			throw new IOException(e);	
		}
		
	}

	/**
	 * The output file path plus ".notify", so result.xml gives result.xml.notify; execute()
	 * prefixes it with the job directory path.
	 */
	private static String getNotifyFileName(IHostRequestMessage request) {
		return request.getOutputFilePath() + ".notify";
	}

	/**
	 * Logs the message at the given severity and adds the exception only when VERBOSE_E logging is
	 * enabled.
	 */
	protected void logError(String message, Exception e, ILogger.Severity severity) {
		logger.log(tag, message, severity);
		if(logger.isLogging(ILogger.Severity.VERBOSE_E)) {
			logger.log(tag, "", e, ILogger.Severity.VERBOSE_E);
		}
	}

	@Override
	public boolean datasetExists(String datasetName) throws IOException {
		try {
			return this.hCIClient.datasetExists(datasetName);
		} catch (HciServicesException e) {
			logger.log(tag, "Error checking if dataset exist: " + datasetName + " Error: " + e.getMessage(), ILogger.Severity.ERROR);
			throw new IOException(e);
		}		
	}

	@Override
	public void deleteDataset(String datasetName) throws IOException {
		try {
			this.hCIClient.deleteDataset(datasetName);
		} catch (HciServicesException e) {
			logger.log(tag, "Error deleting dataset: " + datasetName + " Error: " + e.getMessage(), ILogger.Severity.ERROR);
			throw new IOException(e);
		}		
		
	}
	
	public String readDataset(String datasetName) throws IOException{
		try {
			return this.hCIClient.readDataset(datasetName, false);
		} catch (HciServicesException e) {
			logger.log(tag, ILogger.Severity.ERROR, "Error reading dataset : " , datasetName, " Error: ", e.getMessage());
			throw new IOException(e);
		}
	}

	/**
	 * The name is resolved inside the job directory, not as an absolute path, and decoded with the
	 * current encodingType.
	 */
	public String readFile(String fileName) throws IOException {
		try {
			return this.hCIClient.retrieveFile(this.hostUserDir + "/"
					+ jobDirectory + "/" + fileName, encodingType);
		} catch (HciServicesException e) {
			logger.log(tag, ILogger.Severity.ERROR, "Error retrieving File: ", fileName,	" Error: ", e.getMessage());
			throw new IOException(e);
		}
	}
	
	@Override
	public IJobInfoAccessStrategy getJesStrategy() {
		return jobAccessorStratety;
	}

	@Override
	public void setOkReturnCodes(int[] okReturnCodes) {
		this.hCIClient.setOkReturnCodes(okReturnCodes);
	}

	/**
	 * Maps the FTP client's encoding enum onto the HCI one; any value not listed falls back to
	 * EBCDIC. setEncodingType below uses the same mapping.
	 */
	@Override
	public void setupEncoding(FTPHostClient.EncodingType encodingTypeInput) throws IOException {
		switch (encodingTypeInput) {
		case EBCDIC:
			this.encodingType = IHCIClient.EncodingType.EBCDIC;
			break;
		
		case UTF8:
			this.encodingType = IHCIClient.EncodingType.UTF16;
			break;
		case UTF16:
			this.encodingType = IHCIClient.EncodingType.UTF16;
			break;
		
		default:
			this.encodingType = IHCIClient.EncodingType.EBCDIC;
			break;
		}
	}
	
	@Override
	public void setEncodingType(FTPHostClient.EncodingType encodingTypeInput) {
		switch (encodingTypeInput) {
		case EBCDIC:
			this.encodingType = IHCIClient.EncodingType.EBCDIC;
			break;
		
		case UTF8:
			this.encodingType = IHCIClient.EncodingType.UTF16;
			break;
		case UTF16:
			this.encodingType = IHCIClient.EncodingType.UTF16;
			break;
		
		default:
			this.encodingType = IHCIClient.EncodingType.EBCDIC;
			break;
		}
	}
	
	
	/**
	 * Overload that sets the HCI encoding directly, without mapping.
	 */
	public void setEncodingType(IHCIClient.EncodingType encodingType) {
		this.encodingType = encodingType;
	}
	
	/**
	 * A random UUID with its hyphens removed, giving 32 hex characters, so each communicator built
	 * with an environment gets its own directory.
	 */
	public static String generateJobDirName(IEnvironment.Version version){
		return UUID.randomUUID().toString().replaceAll("-","");
	}

	@Override
	public <U> U retrieveFile(
			String fileName,
			FTPHostClient.FileRetriever<U> retriever) throws JDOMException, IOException, ParseException {
		try {
			String data = this.hCIClient.retrieveFile(this.hostUserDir + "/" + jobDirectory + "/" + fileName, encodingType);
			// The retrieved text is turned back into a byte stream for the retriever: UTF-8 for
			// non-EBCDIC data, and ISO8859-1 for EBCDIC, where each char up to 255 becomes exactly
			// one byte.
			if(encodingType != IHCIClient.EncodingType.EBCDIC)
				return retriever.handle(IOUtils.toInputStream(data,"UTF-8"));
			else 
				return retriever.handle(IOUtils.toInputStream(data,"ISO8859-1"));
		} catch (HciServicesException e) {
			logger.log(tag, "Error retrieving File: " + fileName + " Error: " + e.getMessage(), ILogger.Severity.ERROR);
			throw new IOException(e);
		}
	}
}
