/*
 * Runs a host request by pairing the superclass socket channel with an FTP session that manages a
 * per-run job directory, uploads JCL datasets and polls for a notify file holding the result.
 * initiate logs in over FTP, creates and enters the user and job directories, prepares the
 * job-info strategy and finally opens the socket. execute records the request, uploads any
 * datasets, submits the request, polls until a notify file appears or the job timeout passes,
 * gathers job information and spool output when something looks wrong, and then maps the result
 * event. cleanup depends on two pieces of shared state left by the others: the FTP working
 * directory must still be the job directory, and the request field holds the datasets to delete.
 * initiate must therefore succeed before execute, and execute before cleanup.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.JCLErrorException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage.EventType;
import com.elnetec.xatester.xaunit.platforms.HostResponseMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.OSType;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.SocketType;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.JobInfo;
import com.elnetec.xatester.xaunit.platforms.JobInfo.ResultType;
import com.elnetec.xatester.xaunit.platforms.jobs.IJobInfoAccessStrategy;
import com.elnetec.xatester.xaunit.platforms.jobs.JobInfoAccessStrategyFactory;
import com.elnetec.xatester.xaunit.platforms.jobs.JobStatusChecker;
import com.elnetec.xatester.xaunit.util.FTPHostClient;
import com.elnetec.xatester.xaunit.util.FTPHostClient.EncodingType;
import com.elnetec.xatester.xaunit.util.FTPHostClient.FileRetriever;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.jdom2.JDOMException;

public class SocketAndFTPHostCommunicator extends AbstractSocketCommunicator {
    private static final String SYSTEM_PROPERTY_EXECUTE_CLEANUP_DISABLED = "execute.cleanup.disabled"; //$NON-NLS-1$
    protected static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH-mm-ss"); //$NON-NLS-1$
    
    /**
     * Per-run directory name, fixed for the life of the instance. initiateFTPClient creates it
     * under hostUserDir and enters it; cleanup empties and removes it.
     */
    private final String jobDirectory;
    
    /**
     * Dataset and file transfers go through ftpHostClient, while directory commands use ftpClient,
     * the client obtained from it in the constructor.
     */
    protected final FTPHostClient ftpHostClient;
    protected final FTPClient ftpClient;
    protected final IJobInfoAccessStrategy jobAccessorStratety;
    protected final String hostUserDir;
    private final String codepage;
    private final String encoding;
    /**
     * Not final because initiate sets it. It supplies the FTP connect and read timeouts and the
     * number of progress units in execute.
     */
    private int timeoutSeconds;
    /**
     * Upper bound for notify-file polling. It is compared with elapsed milliseconds in
     * getNotificationFromServer.
     */
    private final int jobTimeoutSeconds;
    private final int jobInfoIntervalSeconds;
    private final OSType osType;
    private final IEnvironment environment;

    /**
     * Defaults to EBCDIC and is handed to the FTP client only in initiateFTPClient, so it must be
     * set before initiate to affect the connection.
     */
    private EncodingType encodingType = EncodingType.EBCDIC;
    /**
     * Null until execute runs. cleanup reads it to find the datasets uploaded for the last
     * request.
     */
    private IHostRequestMessage request = null;

    public SocketAndFTPHostCommunicator(IExecutionContext context, String hostUserDir) {
        // The context timeout becomes the job timeout, and the context job-info interval becomes
        // the polling interval in seconds.
        this (context.getLogger(), context.getEnvironment(), hostUserDir, context.getTimeout(), context.getJobInfoInterval());
    }
    
    private SocketAndFTPHostCommunicator(ILogger logger, IEnvironment environment, String hostUserDir, int jobTimeoutSeconds, int jobInfoIntervalSeconds) {
        super(logger, environment.getLabel());
        this.hostUserDir = hostUserDir;
        // These checks run after the super call and throw IllegalArgumentException for zero or
        // negative intervals or a null or empty directory.
        Preconditions.checkArgument(jobInfoIntervalSeconds > 0, "Context JobInfoInterval seconds must be larger than 0");
        Preconditions.checkArgument(jobTimeoutSeconds > 0, "Context timeout seconds must be larger than 0");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(hostUserDir), "hostUserDir cannot be null or empty");
       
        this.jobDirectory = generateJobDirName(environment.getVersion());
        this.environment = environment;
        this.osType = environment.getOSType();
        this.codepage = environment.getCodepage();
        this.encoding = environment.getEncoding();
        this.jobTimeoutSeconds = jobTimeoutSeconds;
        this.jobInfoIntervalSeconds = jobInfoIntervalSeconds;

        // The FTP client type and its codepage come from the environment.
        this.ftpHostClient = new FTPHostClient(environment.getFTPType());
        this.ftpHostClient.setCodepage(codepage, encoding);
        this.ftpClient = this.ftpHostClient.getFtpClient();

        // The JES access strategy is chosen by the environment setting and is used both for job
        // status during polling and for job info after execution.
        this.jobAccessorStratety = JobInfoAccessStrategyFactory.create(environment.getJESStrategy());
    }
    
    @Override
    public void setEncodingType(final EncodingType encodingType) {
        // Only stores the value; use setupEncoding to change an FTP client that is already
        // connected.
        this.encodingType = encodingType;
    }
        
    @Override
    public void initiate(String address, int port, int ftpPort, int timeoutSeconds, SocketType socketType, String userName, String password, String certificate) throws UnknownHostException, IOException {
        this.timeoutSeconds = timeoutSeconds;
        // The FTP login uses the environment's system user only when both its user id and password
        // are present; otherwise it uses the given credentials.
        if (environment.getSystemUserId().isPresent() && environment.getSystemPassword().isPresent()) {
            initiateFTPClient(address, ftpPort, timeoutSeconds, environment.getSystemUserId().get(), environment.getSystemPassword().get());
        }
        else {
            initiateFTPClient(address, ftpPort, timeoutSeconds, userName, password);
        }
        // The job-info strategy always receives the caller's credentials, even when FTP uses the
        // system user.
        this.jobAccessorStratety.initiate(userName, password, address, port, ftpPort, socketType, logger, tag, certificate);
        
        // The socket is opened last, so an FTP or strategy failure throws before any socket
        // connection exists.
        super.initiate(address, port, ftpPort, timeoutSeconds, socketType, userName, password, certificate);
    }
    
    @Override
    public void uploadPotentialJCLDatasets(IHostRequestMessage request) throws IOException {
        // Throws IllegalArgumentException when client is still null.
        Preconditions.checkArgument(this.client != null, "the uploadPotentialRequestFiles() method cannot be called "
                + "before the initiate() method has been successfully called");
        
        //Try to upload the files to FTP
        if (request.isReferencesAsFile()) {
            String datasetName = request.getReferenceFileName();
            logger.log(this.tag, Severity.VERBOSE, "Uploading JCL as plain file to ", datasetName);
            // Reference lines are joined with newlines before upload, e.g. ["//JOB1 JOB", "//S1
            // EXEC"] becomes "//JOB1 JOB\n//S1 EXEC".
            ftpHostClient.uploadDataset(datasetName, StringUtils.join(request.getReferenceLines(), "\n"));
        }

        // The pre-reference dataset is handled independently of the main one, so either, both or
        // neither may be uploaded.
        if (request.isPreReferencesAsFile()) {
            String datasetName = request.getPreReferenceFileName();
            logger.log(this.tag, Severity.VERBOSE, "Uploading Pre JCL as plain file to ", datasetName);
            ftpHostClient.uploadDataset(datasetName, StringUtils.join(request.getPreReferenceLines(), "\n"));
        }
    }
    
    @Override
    public HostNotificationMessage execute(IHostRequestMessage request, IProgressMonitor pmonitor) throws InterruptedException, IOException, 
            CommunicationException, ServerResponseException, JCLErrorException {
        
        Preconditions.checkArgument(this.client != null, "the execute() method cannot be called before the initiate() method has been successfully called");
        // Kept so that a later cleanup can delete the datasets this request uploaded.
        this.request = request;
        request.setJobDirectory(this.jobDirectory);
        // One unit for submission plus one per second of waiting, ticked by the scheduler below.
        SubMonitor monitor = SubMonitor.convert(pmonitor, timeoutSeconds+1);
        try {
            //Try to upload the files to FTP
            uploadPotentialJCLDatasets(request);
            
            final HostResponseMessage response = executeAsync(request, false);
            monitor.worked(1);
            
            HostNotificationMessage notification = null;
            // This executor only drives the once-per-second progress ticks; the finally block
            // below shuts it down on every exit.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            try {
                logger.log(this.tag, Severity.INFO, "Waiting for Execution Result from Host");
                monitor.subTask("Waiting for Execution Result from Host");
                
                // Ticks are scheduled only while the Eclipse platform runs, so outside it the
                // monitor advances only for submission.
                if (Platform.isRunning()) {
                    executor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            monitor.worked(1);
                        }
                    }, 1, 1, TimeUnit.SECONDS);
                }
                
                // Set to false only on connection loss, which keeps the finally block from
                // querying the host over a dead connection.
                boolean getJobInfo = true;
                try {
                    // Without a job id the poll interval is 300 ms; otherwise it is the interval
                    // in milliseconds, e.g. 5 seconds gives 5000 ms.
                    int dT = Strings.isNullOrEmpty(response.getJobId()) ? 300 : this.jobInfoIntervalSeconds *1000;
                    notification = getNotificationFromServer(logger, request, response, dT);
                }
                catch (SocketException | SocketTimeoutException e) {
                    getJobInfo = false;
                    logError(StringUtils.join(new String[]{"Connection to host was lost while executing"}), e, Severity.ERROR);
                    logError(StringUtils.join(new String[]{"Error occurred while executing request. ", e.getMessage(), ". Now cleaning up files on host"}), e, Severity.VERBOSE);
                    try {
                        cleanup();
                    }
                    catch (Exception e1) {
                        logger.log(this.tag, "Unable to cleanup files. " + e1.getMessage(), Severity.ERROR);
                    }
                    throw e;
                }
                catch (Exception e) {
                    logError(StringUtils.join(new String[]{"Error occurred while executing request. ", e.getMessage(), ". Now cleaning up files on host"}), e, Severity.VERBOSE);
                    try {
                        cleanup();
                    }
                    catch (Exception e1) {
                        logger.log(this.tag, "Unable to cleanup files. " + e1.getMessage(), Severity.ERROR);
                    }
                    throw e;
                }
                finally {
                    // Runs after success or failure alike. Job info is fetched only when a job id
                    // exists, the connection was not lost, and either no notification arrived or
                    // verbose logging is on.
                    if (!Strings.isNullOrEmpty(response.getJobId()) && getJobInfo 
                            && (notification == null || logger.isLogging(Severity.VERBOSE))) {
                        logger.log(this.tag, Severity.LOG, "Retrieving job information host for job:", response.getJobId());
                        monitor.setTaskName("Retrieving job information host for job:"+response.getJobId());
                        JobInfo info = null;
                        try {
                            info = this.jobAccessorStratety.getJobInfo(response.getJobId());
                            
                            // Spool output is treated as needed when no notification exists, the
                            // event is UNKNOWN, or the job ended in a JCL error or abend. In those
                            // cases the job info is also logged at ERROR.
                            boolean getSpoolFiles = notification == null 
                                    || notification.getEventType() == EventType.UNKNOWN
                                    || info.getResultType() ==  ResultType.JCLERROR 
                                    || info.getResultType() == ResultType.ABEND;
    
                            logger.log(this.tag, "Job information:\n" + info.getRaw(), (getSpoolFiles) ? Severity.ERROR : Severity.LOG);
                            
                            // Spool files are also read at VERBOSE_E logging even when nothing
                            // went wrong.
                            if (getSpoolFiles || logger.isLogging(Severity.VERBOSE_E)) {
                                if (getSpoolFiles) {
                                    monitor.setTaskName("Something went wrong, now retrieving spool files for job");
                                }
                                else {
                                    monitor.setTaskName("Retrieving spool files for job");
                                }
                                // The spool content is fetched with the fixed arguments 0 and
                                // 500000 and logged in full.
                                String content = this.jobAccessorStratety.getSpoolFileContent(response.getJobId(), 0, 500000);
                                logger.log(this.tag, "Content of Spool files:", Severity.INFO);
                                logger.log(this.tag, content, Severity.INFO);
                            }
                        }
                        catch (Exception e) {
                            // Failures while gathering diagnostics only warn, so they never
                            // replace the outcome or exception from the polling step.
                            logError("Unable to get job information from host. " + e.getMessage(), e, Severity.WARNING);
                        }
                        finally {
                            try {
                                // finish runs whether or not the info and spool calls succeeded.
                                this.jobAccessorStratety.finish();
                            }
                            catch (Exception e) {
                                logError("Unable to get change FTP client back from DATASET to Files state. "
                                        + "Things might work unexpected for the rest of the execution", e, Severity.ERROR);
                            }
                        }
                    }
                }
            
                // Reached only when polling returned, because every failure above was rethrown.
                // COMPLETED, FAILED and VERIFICATION_FAILED all return the notification, and only
                // FAILED logs the host message. Any other event throws CommunicationException.
                switch (notification.getEventType()) {
                case COMPLETED:
                    break;
                case FAILED:
                    logger.log(SocketAndFTPHostCommunicator.this.tag, "Message from host: "+ notification.getFullMessage(), Severity.ERROR);
                    break;
                case VERIFICATION_FAILED:
                    break;
                default:
                    logger.log(SocketAndFTPHostCommunicator.this.tag, "Notification received from Host. An error occurred during execution. "
                            + "Result:" + notification.getEventType().name() + " Error:" + notification.getFullMessage(), Severity.ERROR);
                    throw new CommunicationException("No notification received from host. " + notification.getFullMessage());
                }
            }
            finally {
                executor.shutdownNow();
            }
            return notification;
        } finally {
            // The socket is disconnected on every exit, including exceptions. The FTP session
            // stays open so cleanup can still run; close disconnects it.
            client.disconnect();
        }
    }
    
    public FTPHostClient getFtpHostClient() {
        return ftpHostClient;
    }
    
    @Override
    public void cleanup() throws IOException {
        // Setting the system property to exactly "true" skips all deletion, leaving the job
        // directory and datasets on the host.
        if ("true".equals(System.getProperty(SYSTEM_PROPERTY_EXECUTE_CLEANUP_DISABLED))) {
            this.logger.log(this.tag, Severity.INFO, "Deletion of Job Directory has been disabled");
            return;
        }
        
        this.logger.log(this.tag, "Deleting job directory and all content", Severity.VERBOSE);
        String currentDir = this.ftpClient.printWorkingDirectory();
        // This guard relies on initiateFTPClient having left the session in the job directory. For
        // job directory "X", a working directory "/u/me/X" passes, while "/u/me" only logs a
        // warning and deletes nothing.
        if (!currentDir.endsWith(jobDirectory)) {
            this.logger.log(this.tag, StringUtils.join(new String[]{"Unable to clean up job directory. The current directory: ", currentDir, " is not the job directory"}), 
                    Severity.WARNING);
            return;
        }
        FTPFile[] files = this.ftpClient.listFiles();
        // Each listed entry is deleted by name, and the first failed delete throws, leaving the
        // remaining files and the directory in place.
        for (FTPFile file : files) {
            // Entries without a name are skipped
            if (file.getName() != null && !this.ftpClient.deleteFile(file.getName())) {
                throw new IOException("Unable to delete the file " + file.getName() + " under job directory: " + jobDirectory);
            }
        }
        
        //Move out of the directory, and remove the job directory
        if (!this.ftpClient.changeToParentDirectory()) {
            throw new IOException("Unable to cd to parent directory");
        }
        if (!this.ftpClient.removeDirectory(jobDirectory)) {
            throw new IOException("Unable to delete the job directory: " + jobDirectory);
        }
        this.logger.log(this.tag, "Completed deleting job directory and all content", Severity.VERBOSE);
        
        // Datasets are removed only when the session logged in as the system user and a request
        // has been executed. Without system credentials they are left on the host.
        if (this.environment.getSystemUserId().isPresent() && this.environment.getSystemPassword().isPresent() && this.request != null) {
            if (this.request.isReferencesAsFile()) {
                logger.log(tag, Severity.VERBOSE, "FTP System user is deleting JCL dataset file: ", this.request.getReferenceFileName());
                deleteDataset(this.request.getReferenceFileName());
            }
            if (this.request.isPreReferencesAsFile()) {
                logger.log(tag, Severity.VERBOSE, "FTP System user is deleting pre JCL dataset file: ", this.request.getPreReferenceFileName());
                deleteDataset(this.request.getPreReferenceFileName());
            }
        }
    }
    
    @Override
    public void close() {
        // A failed FTP disconnect is printed and swallowed, so super.close always runs.
        try {
            if (ftpClient != null) {
                ftpClient.disconnect();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        super.close();
    }
    
    /**
     * Polls for the notify file and returns the parsed notification, or throws when the job fails
     * or the time runs out.
     */
    private HostNotificationMessage getNotificationFromServer(final ILogger logger, final IHostRequestMessage request, final HostResponseMessage response, 
            final int dTms) throws CommunicationException, JCLErrorException, InterruptedException, IOException {
        final String notifyFileName = getNotifyFileName(request);
        // Each attempt sleeps first and then checks, so even the first look happens one interval
        // after submission.
        final Callable<Optional<HostNotificationMessage>> callable = new Callable<Optional<HostNotificationMessage>>() {
            @Override
            public Optional<HostNotificationMessage> call() throws SocketTimeoutException, SocketException, IOException, InterruptedException, JDOMException, JCLErrorException {
                logger.log(tag, Severity.VERBOSE, "Looking for notify file in ", dTms, " ms...");
                Thread.sleep(dTms);
                InputStream inputStream = getNotifyInputStreamAndCheckJobState(notifyFileName, response.getJobId());
                // Reply code 550 is the FTP "file unavailable" reply and is treated like a missing
                // file, so polling continues.
                if (inputStream == null || SocketAndFTPHostCommunicator.this.ftpClient.getReplyCode() == 550) {
                    logger.log(tag, Severity.VERBOSE, "Notify file not yet available, waiting for ", dTms, " ms and tries again.");
                    return Optional.absent();
                }
                else {
                    try {
                        logger.log(tag, Severity.VERBOSE, "Notify file available, now downloading...");
                        String content = IOUtils.toString(inputStream, "UTF-8");
                        logger.log(tag, Severity.VERBOSE, "Notify file content retrieved from Notify file. Content:", content);
                        return Optional.of(HostNotificationMessage.parse(content, response.getJobId(), response));
                    }
                    finally {
                        // commons-net requires the stream to be closed and completePendingCommand
                        // to be called after retrieveFileStream. A false result throws
                        // IOException, which replaces any parse result or parse exception.
                        inputStream.close();
                        boolean complete = SocketAndFTPHostCommunicator.this.ftpClient.completePendingCommand();
                        if (!complete) {
                            throw new IOException("Unable to complete the FTP request for retrieving ExecutionResult");
                        }
                    }
                }
            }
        };

        // Elapsed time is counted in poll intervals, not wall-clock time. With a 60-second timeout
        // and 5000 ms polls, the loop runs exactly 12 attempts, the last when time reaches 60000;
        // with 300 ms polls it runs 200.
        int time = 0;
        while (time < jobTimeoutSeconds*1000) {
            time+= dTms;
            
            // Each attempt runs on a new single-thread executor and blocks on get(), so the call
            // runs synchronously. The executor is shut down after each attempt.
            ExecutorService pollExecutor = Executors.newSingleThreadExecutor();
            Future<Optional<HostNotificationMessage>> future = pollExecutor.submit(callable);
            Optional<HostNotificationMessage> o = Optional.absent();
            try {
                o = future.get();
            }
            catch (ExecutionException e) {
                if (e.getCause() instanceof SocketTimeoutException) {
                    throw (SocketTimeoutException)e.getCause();
                }
                else if (e.getCause() instanceof SocketException) {
                    throw (SocketException)e.getCause();
                }
                else if (e.getCause() instanceof JDOMException) {
                    throw new CommunicationException("XML in notify file is invalid. " + e.getCause().getMessage(), e);
                }
                else if (e.getCause() instanceof JCLErrorException) {
                    throw (JCLErrorException) e.getCause();
                }
                else {
                    throw new CommunicationException(e.getMessage(), e);
                }
            }
            finally {
                pollExecutor.shutdownNow();
            }
            if (o.isPresent()) {
                return o.get();
            }
        }
        throw new CommunicationException("Job was not finished in " + jobTimeoutSeconds + 
                " seconds which means that the listening for the response was cancelled.");
    }
    
    /**
     * Returns null while the notify file is absent and the job is not known to be finished, which
     * tells the caller to keep polling. A null or empty job id skips the status check, so only the
     * timeout ends the wait.
     */
    private InputStream getNotifyInputStreamAndCheckJobState(final String notifyFileName, final String jobId) 
            throws SocketTimeoutException, SocketException, JCLErrorException, IOException {
        boolean fileExists = this.ftpHostClient.fileExists(notifyFileName);
        if (!fileExists) {
            if (!Strings.isNullOrEmpty(jobId)) {
                // Check job state
                JobInfo.StateType state = JobStatusChecker.checkJobStatus(jobId, this.jobAccessorStratety, this.logger, this.tag);
                // A completed job gets one more existence check before failing, in case the file
                // appeared after the first look.
                if (state == JobInfo.StateType.COMPLETED) {
                    logger.log(this.tag, Severity.VERBOSE, "Job with JobId:", jobId, " has finished without "
                            + "a notify file present, we look one more time for the file before failing");
                    fileExists = this.ftpHostClient.fileExists(notifyFileName);
                    if (!fileExists) {
                        final String msg = StringUtils.join(new String[]{"Job with JobId:", jobId, " has finished without a notify file present: ", notifyFileName, ". "
                                + "This means that something went wrong when running the job at the server. There might be a JCL error in the submitted job. Please take a look at the job info at the host."});
                        logger.log(this.tag, msg, Severity.ERROR);
                        throw new IOException(msg);
                    }
                }
            }
            return null;
        }
        // The caller owns the returned stream and must close it and complete the pending command.
        return this.ftpClient.retrieveFileStream(notifyFileName);
    }
    
    @Override
    public void uploadFile(String fileName, String content) throws IOException {
        this.ftpHostClient.uploadFile(fileName, content);
    }
    
    @Override
    public void changePermissions(String fileName, String permissions) throws IOException {
        // Builds a SITE command, e.g. permissions "755" on "run.sh" gives "chmod 755 run.sh". A
        // false reply throws IOException.
        String cmd = StringUtils.join(new String[]{"chmod ", permissions, " ", fileName});
        logger.log(this.tag, Severity.VERBOSE, "Changing file permission on file: ", fileName, " with cmd: ", cmd);
        if (!this.ftpHostClient.getFtpClient().sendSiteCommand(cmd)) {
            throw new IOException("Unable to change permission on file: " + fileName);
        }
    }
    
    @Override
    public <U> U retrieveFile(String fileName, FileRetriever<U> retriever) throws JDOMException, IOException, ParseException {
        return this.ftpHostClient.retrieveFile(fileName, retriever);
    }
    
    public String readDataset(String fileName, boolean asHex) throws Exception {
        return this.ftpHostClient.readFile(fileName, asHex);
    }
    
    protected void initiateFTPClient(String address, int ftpPort, int timeoutSeconds, String userName, String password) throws SocketException, SocketTimeoutException, IOException {
        // Timeouts are given in seconds and converted to milliseconds, e.g. 30 becomes 30000.
        this.ftpHostClient.setConnectTimeout(timeoutSeconds * 1000);
        this.ftpHostClient.setReadTimeout(timeoutSeconds * 1000);
        this.ftpHostClient.setEncodingType(encodingType);
        this.ftpHostClient.connect(address, ftpPort, userName, password, logger, tag);
        
        logger.log(this.tag, "Changing working directory to " + this.hostUserDir, Severity.VERBOSE);
        // If hostUserDir cannot be entered, only its last segment is created under the parent, so
        // exactly one missing level can be recovered. For "/u/me/xatest" it enters "/u/me" and
        // creates "xatest".
        if (!this.ftpClient.changeWorkingDirectory(this.hostUserDir)) {
            logger.log(this.tag, Severity.INFO, "User directory ", this.hostUserDir, " does not exist. Now trying to create it");
            IPath path = new Path(this.hostUserDir);
            String parentDir = path.removeLastSegments(1).toString();
            logger.log(this.tag, Severity.INFO, "Changing directory to user home: ", parentDir);
            if (!this.ftpClient.changeWorkingDirectory(parentDir)) {
                throw new IOException("Unable to change to main user directory: " + parentDir);
            }
            
            logger.log(this.tag, Severity.INFO, "Creating user directory ", path.toString());
            if (!this.ftpClient.makeDirectory(path.lastSegment())) {
                throw new IOException("Unable to create user directory: " + path.lastSegment());
            }
            
            //We just change permission if we do not use windows
            if (this.osType != OSType.WINDOWS) {
                logger.log(this.tag, Severity.INFO, "Changing permissions to user directory to 777 ", path.toString());
                if (!this.ftpClient.sendSiteCommand("chmod 777 " + path.toString())) {
                    throw new IOException("Unable to change permission on jobdirectory: " + jobDirectory);
                }
            }
            logger.log(this.tag, Severity.INFO, "Changing directory to ", path.toString());
            if (!this.ftpClient.changeWorkingDirectory(path.lastSegment())) {
                throw new IOException("Unable to change to user directory: " + path.toString());
            }
        }
        
        logger.log(this.tag, StringUtils.join(new String[]{"Creating job directory ", this.jobDirectory}), Severity.VERBOSE);
        
        // The job directory is created relative to the user directory just entered, and any
        // failure to create it throws.
        if (!this.ftpClient.makeDirectory(jobDirectory)) {
            throw new IOException("Unable to create job directoryy: " + jobDirectory);
        }
        logger.log(this.tag, "Job directory created, now chmod and cd to it", Severity.VERBOSE);
        
        //We just change permission if we do not use windows
        if (this.osType != OSType.WINDOWS && !this.ftpClient.sendSiteCommand("chmod 777 " + jobDirectory)) {
            throw new IOException("Unable to change permission on jobdirectory: " + jobDirectory);
        }
        // Entering the job directory last leaves the session where cleanup's guard and relative
        // file names expect it.
        if (!this.ftpClient.changeWorkingDirectory(jobDirectory)) {
            throw new IOException("Unable to change to the job directory: " + jobDirectory);
        }
        logger.log(this.tag, "Working directory successfully changed to " + jobDirectory, Severity.VERBOSE);
    }

    private static String getNotifyFileName(IHostRequestMessage request) {
        // Appends ".notify" to the request's output path, e.g. "out/result.xml" becomes
        // "out/result.xml.notify".
        return request.getOutputFilePath() + ".notify"; //$NON-NLS-1$
    }

    /**
     * Logs the message at the given severity. The exception itself is logged only when VERBOSE_E
     * logging is active.
     */
    protected void logError(String message, Exception e, Severity severity) {
        logger.log(tag, message, severity);
        if (logger.isLogging(Severity.VERBOSE_E)) {
            logger.log(tag, "", e, Severity.VERBOSE_E);
        }
    }

    @Override
    public boolean datasetExists(String datasetName) throws IOException {
        return ftpHostClient.datasetExists(datasetName);
    }

    @Override
    public void deleteDataset(String datasetName) throws IOException {
        ftpHostClient.deleteDataset(datasetName);
    }

    @Override
    public void setupEncoding(EncodingType encodingType) throws IOException {
        // Applies the encoding to the FTP client immediately, whereas setEncodingType only stores
        // it for the next initiate.
        this.ftpHostClient.setupEncoding(encodingType);
    }    
    
    @Override
    public IJobInfoAccessStrategy getJesStrategy() {
        return this.jobAccessorStratety;
    }
}
