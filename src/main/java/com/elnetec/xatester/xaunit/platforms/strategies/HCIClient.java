/*
 * Connects to a mainframe host through the HCI services library and exposes dataset, USS file and
 * directory operations and XML request execution over that connection. The connect step (run by
 * initiate, or called directly) picks a connection mode from the credentials and socket type,
 * stores the resulting connection token, and fetches the dataset, USS file and JES service
 * handles. Every later operation passes that shared token to one of these handles, so connect must
 * succeed first. USS paths are made absolute by prefixing "/", and some not-found or
 * already-exists outcomes are absorbed rather than thrown. Request execution wraps the XML, parses
 * the reply, and turns non-accepted response codes into exceptions.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.totaltest.common.hci.api.HciServices;
import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.exceptions.HciServicesDirectoryExistsException;
import com.elnetec.totaltest.common.hci.api.exceptions.HciServicesPathNotFoundException;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionProtocol;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;
import com.elnetec.totaltest.common.hci.api.host.IHciHostServices;
import com.elnetec.totaltest.common.hci.api.jes.IHciJesServices;
import com.elnetec.totaltest.common.hci.api.resource.HciServicesAllocate;
import com.elnetec.totaltest.common.hci.api.resource.HciServicesContent;
import com.elnetec.totaltest.common.hci.api.resource.HciServicesUSSFileEncodingType;
import com.elnetec.totaltest.common.hci.api.resource.IHciResourceServicesDatasets;
import com.elnetec.totaltest.common.hci.api.resource.IHciResourceServicesUSSFiles;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.InvalidCredentialsException;
import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostResponseMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IHCIClient;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.util.CodePageUtil;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class HCIClient implements IHCIClient
{
    // HCI can receive return codes of 0 or 4 as good completion codes.

    protected int[] okReturnCodes = new int[]{0, 4};
    private String userId;
    private String password;
    private String certificate;
    private String serverAddress;
    private int port;
    private int timeout;

    /**
     * Both the logger and the tag are overwritten by initiate, so log lines after initiate use the
     * caller's logger and tag.
     */
    private ILogger logger;
    private String tag = "HCIClient";
    private IEnvironment environment;

    /**
     * Passed to every dataset, USS and execute call; it is null until connect succeeds and is
     * cleared again by disconnect.
     */
    private HciConnectionToken connectionToken;
    private IHciHostServices hciHostServices;

    private IEnvironment.SocketType socketType;

    /**
     * Only recorded and logged by setEncodingType; createFile and retrieveFile take their own
     * encoding argument instead of reading this field.
     */
    private EncodingType encodingType = EncodingType.EBCDIC;
    public static final String USS_FILE_SEPARATOR = "/";
    private IHciResourceServicesDatasets hciResourceServicesDatasets;
    private IHciResourceServicesUSSFiles hciResourceServicesUSS;
    private IHciJesServices hciJesService;
    /**
     * Held in milliseconds, as initiateDirs sets them from seconds times 1000.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 30000;

    /**
     * Only stores the logger; initiate or connect must run before any dataset, file, directory or
     * execute method, whose service handles and token are null until then.
     */
    public HCIClient(ILogger logger)
    {
        this.logger = logger;
    }

    public EncodingType getEncodingType()
    {
        return encodingType;
    }

    /**
     * Stores the encoding and logs which one is now in effect; it performs no host call.
     */
    public void setEncodingType(EncodingType encodingType) throws IOException
    {
        this.encodingType = encodingType;

        switch (encodingType)
        {
            case EBCDIC:
                logger.log(tag, ILogger.Severity.VERBOSE, "Data is written in EBCDIC encoding to the host");
                break;
            case UTF8:
                logger.log(tag, ILogger.Severity.VERBOSE, "Data is written in UTF8 encoding to the host");
                break;
            case UTF16:
                logger.log(tag, ILogger.Severity.VERBOSE, "Data is written in UTF16 encoding to the host");
                break;
        }
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Saves the connection settings, including the environment that connect reads for the code
     * page, and then connects with them, so the environment chosen here decides the code page
     * used.
     */
    @Override
    public void initiate(String userId, String password, String serverAddress, int port, int timeout, IEnvironment environment, IEnvironment.SocketType socketType, ILogger logger, String tag,  String certificate) throws IOException
    {
        this.userId = userId;
        this.password = password;
        this.serverAddress = serverAddress;
        this.port = port;
        this.timeout = timeout;
        this.environment = environment;
        this.logger = logger;
        this.tag = tag;
        this.socketType = socketType;
        this.certificate = certificate;

        connect(this.userId, this.password, this.serverAddress, this.port, this.socketType, this.timeout, this.certificate);
    }

    /**
     * Fetches the JES service handle lazily on first use and keeps it; connect also fills this
     * field, so after a successful connect the stored handle is returned directly.
     */
    public IHciJesServices getJesService() throws IOException {
        if (hciJesService == null) {
            try {
                hciJesService = HciServices.getHciJesServices();
            } catch (HciServicesException e) {
                logger.log(tag, "Error getting HciServices.getHciResourceServicesUSSFiles(): "+e.getMessage(), ILogger.Severity.ERROR);
                throw new IOException(e);
            }
        }
        return hciJesService;
    }

    public HciConnectionToken getConnectionToken() {
            return connectionToken;
    }

    /**
     * Relies on the dataset handle and token set by connect; before connect the handle field is
     * null.
     */
    @Override
    public boolean datasetExists(String datasetName) throws HciServicesException
    {
        return hciResourceServicesDatasets.datasetExists(connectionToken, datasetName);
    }

    @Override
    public void deleteDataset(String datasetName) throws HciServicesException
    {
        hciResourceServicesDatasets.deleteDataset(connectionToken, datasetName);
    }

    /**
     * In hex mode the raw bytes are encoded by commons-codec as two lowercase hex digits per byte,
     * for example the bytes 0x0A 0xFF become "0aff"; otherwise the text content is returned as
     * delivered by the service.
     */
    @Override
    public String readDataset(String datasetName, boolean asHex) throws HciServicesException
    {
        if (asHex)
        {
            HciServicesContent datasetContentAsText = hciResourceServicesDatasets.getDatasetContentAsBinary(connectionToken, datasetName);
            return Hex.encodeHexString(datasetContentAsText.getBinaryContent());
        }
        else {
            HciServicesContent datasetContentAsText = hciResourceServicesDatasets.getDatasetContentAsText(connectionToken, datasetName);
            return datasetContentAsText.getStringContent();
        }
    }

    /**
     * Numeric settings arrive as strings and are parsed with Integer.parseInt, so a non-numeric or
     * null LRECL, block size, primary or secondary value throws NumberFormatException before any
     * host call; the record format is upper-cased, so "fb" is sent as "FB".
     */
    @Override
    public void createDataset(String datasetName, String content, Settings settings) throws HciServicesException
    {
        HciServicesAllocate allocateRequest = new HciServicesAllocate();
        allocateRequest.setUserDSN(datasetName);
        allocateRequest.setDSType("");
        allocateRequest.setLRecL(Integer.parseInt(settings.getLrecl()));
        allocateRequest.setBlkSize(Integer.parseInt(settings.getBlksize()));
        allocateRequest.setRecFM(settings.getRecfm().toUpperCase());
        allocateRequest.setPrimary(Integer.parseInt(settings.getPri()));
        allocateRequest.setSecondary(Integer.parseInt(settings.getSec()));
        allocateRequest.setSpace(settings.getSpace());

        hciResourceServicesDatasets.createDataset(connectionToken, allocateRequest, content);
    }


    /**
     * A relative path such as "u/abc/x.txt" is turned into "/u/abc/x.txt" before the lookup; an
     * already absolute path is left unchanged.
     */
    @Override
    public boolean fileExists(String filepath) throws HciServicesException
    {
        if(!StringUtils.startsWith(filepath, "/")) { filepath = "/" + filepath; }
        return hciResourceServicesUSS.fileExists(connectionToken, filepath);
    }

    @Override
    public void deleteFile(String filepath) throws HciServicesException
    {
        if(!StringUtils.startsWith(filepath, "/")) { filepath = "/" + filepath; }
        hciResourceServicesUSS.deleteFile(connectionToken, filepath);
    }

    /**
     * Maps the local encoding enum onto the HCI one, falling back to EBCDIC for any other value,
     * then makes the path absolute.
     */
    @Override
    public void createFile(String filepath, String content, EncodingType encodingType) throws HciServicesException
    {
        HciServicesUSSFileEncodingType hciServicesUSSFileEncodingType = null;
        switch (encodingType) {
            case EBCDIC:
                hciServicesUSSFileEncodingType = HciServicesUSSFileEncodingType.EBCDIC;
                break;
            case UTF8:
                hciServicesUSSFileEncodingType = HciServicesUSSFileEncodingType.UTF8;
                break;
            case UTF16:
                hciServicesUSSFileEncodingType = HciServicesUSSFileEncodingType.UTF16;
                break;
            default:
                hciServicesUSSFileEncodingType = HciServicesUSSFileEncodingType.EBCDIC;
                break;
        }
        if(!StringUtils.startsWith(filepath, "/")) { filepath = "/" + filepath; }
        // Null or empty content takes the content-free create call, so no encoding is sent for an
        // empty file.
        if (content != null && content.length() > 0)
        {
            hciResourceServicesUSS.createFile(connectionToken, filepath, content, hciServicesUSSFileEncodingType);
        }
        else {
            hciResourceServicesUSS.createFile(connectionToken, filepath);
        }
    }

    /**
     * Normalises the path to be absolute and to have no trailing slash, then applies the change; a
     * path that does not exist is silently accepted, while other failures propagate to the caller.
     */
    @Override
    public void changePermissions(String fileOrDirectoryPath, String permissions) throws HciServicesException
    {
        if(!StringUtils.startsWith(fileOrDirectoryPath, "/")) { fileOrDirectoryPath = "/" + fileOrDirectoryPath; }
        // Only one trailing slash is stripped, for example "u/abc/" becomes "/u/abc/" and then
        // "/u/abc".
        if(StringUtils.endsWith(fileOrDirectoryPath, "/")) { fileOrDirectoryPath = StringUtils.substringBeforeLast(fileOrDirectoryPath, "/"); }
        try
        {
            // Grants read, write and execute to owner, group and other in one call.
            hciResourceServicesUSS.changePermissions(connectionToken, fileOrDirectoryPath, "rwx", "rwx", "rwx");
        }
        catch (HciServicesPathNotFoundException e)
        {
            // exception can be ignored
        }
        catch (Exception e) {
            // exception has someone else to log
            throw e;
        }
    }

    /**
     * Converts the encoding the same way as createFile, defaulting to EBCDIC, and returns null
     * when the file does not exist, so callers must distinguish null from an empty string.
     */
    @Override
    public String retrieveFile(String filePath, EncodingType encodingType) throws HciServicesException
    {
        HciServicesUSSFileEncodingType hciServicesUSSFileEncodingType = null;
        switch (encodingType) {
            case EBCDIC:
                hciServicesUSSFileEncodingType = HciServicesUSSFileEncodingType.EBCDIC;
                break;
            case UTF8:
                hciServicesUSSFileEncodingType = HciServicesUSSFileEncodingType.UTF8;
                break;
            case UTF16:
                hciServicesUSSFileEncodingType = HciServicesUSSFileEncodingType.UTF16;
                break;
            default:
                hciServicesUSSFileEncodingType = HciServicesUSSFileEncodingType.EBCDIC;
                break;
        }
        if(!StringUtils.startsWith(filePath, "/")) { filePath = "/" + filePath; }
        try {
            return hciResourceServicesUSS.getFileContentAsString(connectionToken, filePath, hciServicesUSSFileEncodingType);
        }
        catch (HciServicesPathNotFoundException notfoundException) {
            return null;
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Splits the path at its last slash into a parent and a name, for example "/u/abc/job1" gives
     * parent "/u/abc" and name "job1"; a directory that already exists is treated as success,
     * other failures are rethrown.
     */
    @Override
    public void createDirectory(String directory) throws HciServicesException
    {
        String parentPath = StringUtils.substringBeforeLast(directory, "/");
        String directoryName = StringUtils.substringAfterLast(directory, "/");
        // A path without a leading slash, such as "u/abc/job1", gets parent "/u/abc" after this
        // step.
        if(!StringUtils.startsWith(parentPath, "/")) { parentPath = "/" + parentPath; }
        try {
            hciResourceServicesUSS.createDirectory(connectionToken, parentPath, directoryName);
        }
        catch (HciServicesDirectoryExistsException existsException) {
            // we can ignore this
        }
        catch (Exception e) {
            //  someone else will log
            throw e;
        }
    }

    /**
     * Uses the same parent and name split as createDirectory; deleting a directory that is not
     * found is treated as success.
     */
    @Override
    public void deleteDirectory(String directory) throws HciServicesException
    {
        String parentPath = StringUtils.substringBeforeLast(directory, "/");
        String directoryName = StringUtils.substringAfterLast(directory, "/");
        if(!StringUtils.startsWith(parentPath, "/")) { parentPath = "/" + parentPath; }
        try {
            hciResourceServicesUSS.deleteDirectory(connectionToken, parentPath, directoryName);
        }
        catch (HciServicesPathNotFoundException notfoundException) {
            // we can ignore this
        }
        catch (Exception e) {
            //  someone else will log
            throw e;
        }
    }

    /**
     * Returns null, not an empty list, when the path does not exist; other service failures
     * propagate.
     */
    @Override
    public List<File> listDirectoriesAndFiles(String path) throws HciServicesException {
        if(!StringUtils.startsWith(path, "/")) { path = "/" + path; }
        try {
            return hciResourceServicesUSS.listPath(connectionToken, path);
        }
        catch (HciServicesPathNotFoundException notfoundException) {
            return null;
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Chooses one of three connection calls, then fetches the dataset, USS and JES handles; any
     * HCI failure is logged and rethrown as IOException, so a partial connect leaves some handles
     * unset.
     */
    @Override
    public void connect(String userId, String password, String serverAddress, int port, IEnvironment.SocketType socketType, int timeout, String certificate) throws IOException {
        boolean havePassword = password != null;

        try
        {
            String codepage = null;

            // The environment field is set by initiate; when connect is called directly without
            // initiate it is still null and the default code page is used.
            if ( environment == null) {
                // code page is required so lets use the default
                codepage = "1047";
                logger.log(tag, ILogger.Severity.VERBOSE, "Creating HciHostServices instance with Default Codepage :" + codepage);
            } else {
                codepage = CodePageUtil.getCodepageNumber(environment.getCodepage());
                logger.log(tag, ILogger.Severity.VERBOSE, "Creating HciHostServices instance with Codepage :" + codepage);
            }
            hciHostServices = HciServices.getHciHostServices();


            // A certificate counts as absent when it is null, empty, or the literal text "null" in
            // any letter case; with no password as well, only address and port are sent.
            if (!havePassword && ( certificate == null || certificate.equalsIgnoreCase("null") || certificate.isEmpty())) {
                // without password or certificate (workbench) only the address and port are needed
                logger.log(tag, ILogger.Severity.VERBOSE, "Connecting in workbench to HCI");
                connectionToken = hciHostServices.connect(serverAddress, port);

            }
            else
            {
                // the certificate should be passed into the connect method with the user name. If you know the
                // password and the certificate you can pass both but the certificate will take precedence.
                switch (socketType) {
                    case HCI:
                        logger.log(tag, ILogger.Severity.VERBOSE, "Connecting outside workbench to HCI");
                        // With the plain HCI socket a usable certificate wins over the password,
                        // so a caller passing both connects by certificate; the password path is
                        // taken only when the certificate is absent.
                        if ( certificate != null && !certificate.equalsIgnoreCase("null") && !certificate.isEmpty() ) {
                            connectionToken = hciHostServices.connect(userId, serverAddress, port, certificate, codepage);
                        } else {
                            connectionToken = hciHostServices.connect(serverAddress, port, userId, password, codepage);
                        }

                        logger.log(tag, ILogger.Severity.VERBOSE_E, "ConnectionToken=", connectionToken.getConnectionKey());


                        break;
                    case HCI_ENC:
                        logger.log(tag, ILogger.Severity.VERBOSE, "Connecting outside workbench to HCI Encrypted");
                        // The encrypted socket always uses user and password with the AUTO
                        // protocol and ignores any certificate.
                        connectionToken = hciHostServices.connect(serverAddress, port, userId, password, codepage, HciConnectionProtocol.AUTO);

                        break;
                    default:
                        throw new UnsupportedOperationException("SocketType is not supported:" + socketType);
                }
            }
        }
        catch (HciServicesException e) {
            logger.log(tag, "Error connecting to HCI: "+e.getMessage(), ILogger.Severity.ERROR);
            throw new IOException(e);
        }
        // These lookups run only after the connection step succeeded, because an exception above
        // leaves the method before reaching them.
        try
        {
            hciResourceServicesDatasets = HciServices.getHciResourceServicesDatasets();
        }
        catch (HciServicesException e)
        {
            logger.log(tag, "Error getting HciServices.getHciResourceServicesDatasets(): "+e.getMessage(), ILogger.Severity.ERROR);
            throw new IOException(e);
        }

        try {
            hciResourceServicesUSS = HciServices.getHciResourceServicesUSSFiles();
        } catch (HciServicesException e) {
            logger.log(tag, "Error getting HciServices.getHciResourceServicesUSSFiles(): "+e.getMessage(), ILogger.Severity.ERROR);
            throw new IOException(e);
        }

        try {
            hciJesService = HciServices.getHciJesServices();
        } catch (HciServicesException e) {
            logger.log(tag, "Error getting HciServices.getHciResourceServicesUSSFiles(): "+e.getMessage(), ILogger.Severity.ERROR);
            throw new IOException(e);
        }

    }

    /**
     * Disconnects only when both a token and the host handle exist, so a second call or a call
     * before connect does nothing.
     */
    @Override
    public void disconnect() throws IOException {
        if ( connectionToken != null && hciHostServices != null) {
            try
            {
                logger.log(tag, ILogger.Severity.VERBOSE, "Disconnecting HCI");
                logger.log(tag, ILogger.Severity.VERBOSE_E, "Disconnecting ConnectionToken=", connectionToken.getConnectionKey());
                hciHostServices.disconnect(connectionToken);
                connectionToken = null;
            }
            catch (Exception e)
            {
                logger.log(tag, ILogger.Severity.VERBOSE_E, "Error disconnecting HCI: ", e.getMessage());
                // The token is cleared even when disconnect fails, and the error is only logged,
                // so this method does not throw for host-side failures.
                connectionToken = null;
            }
        }
    }

    /**
     * Sends one serialized request with a UTF-8 XML declaration prefixed, parses the reply, logs
     * any job id, and throws when the response code is not accepted; library failures become
     * CommunicationException.
     */
    @Override
    public HostResponseMessage executeAsync(IHostRequestMessage request, boolean closeClient) throws IOException, CommunicationException,  ServerResponseException
    {
        try
        {
            logger.log(tag, ILogger.Severity.VERBOSE, "Sending request to HCI");
            HostResponseMessage response;

            String utf8Header =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

            String requestMessage = request.serialize();

            // The logged form uses serialize(false) while the sent form uses serialize(), so the
            // log line and the transmitted text can differ.
            logger.log(tag, ILogger.Severity.LOG, "Request to host: ", utf8Header+request.serialize(false));
            String responceTxt = hciHostServices.execute(connectionToken, utf8Header+requestMessage);
            if ( responceTxt.length() < 0 ) {
                throw new CommunicationException("Handling of request was unsuccessful. Host closed the connection of unknown reasons");
            }

            logger.log(tag, ILogger.Severity.LOG, "Response from host: ", responceTxt);

            response = HostResponseMessage.parse(responceTxt);
            logger.log(tag, ILogger.Severity.LOG, "Response received from Host. Message:", response.getResponseMessage(), " JobId:", response.getJobId());
            if ( !Strings.isNullOrEmpty(response.getJobId())) {
                logger.log(tag, ILogger.Severity.INFO, "Job has been started at host with JobId:", response.getJobId());
            }
            // Code "0008" is mapped to InvalidCredentialsException and every other rejected code
            // to ServerResponseException, both carrying the host message and code.
            if (!isOK(response)) {
                if ("0008".equals(response.getResponseCode())) {
                    throw new InvalidCredentialsException(response.getResponseMessage(), response.getResponseCode());
                }
                else {
                    throw new ServerResponseException(response.getResponseMessage(), response.getResponseCode());
                }
            }
            return response;

        }
        catch (HciServicesException e)
        {
            throw new CommunicationException("HCI connect request was unsuccessful. Reasons: "+e.getMessage());
        }
    }

    /**
     * The code is parsed as a decimal integer, so "0004" becomes 4 and is accepted with the
     * defaults, while "0008" becomes 8 and is rejected; a non-numeric or null code throws
     * NumberFormatException.
     */
    private boolean isOK(HostResponseMessage response) {
        int responseCode = Integer.parseInt(response.getResponseCode());
        for (int returnCode : this.okReturnCodes) {
            if ( returnCode == responseCode ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the whole accepted set; passing an empty array makes every response fail isOK.
     */
    public void setOkReturnCodes(int[] okReturnCodes) {
        this.okReturnCodes = okReturnCodes;
    }

    /**
     * Sets both timeouts from seconds, then, when both directory names are given, creates the user
     * directory if missing and always creates the job directory beneath it, opening permissions on
     * each; any failure becomes an IOException.
     */
    protected void initiateDirs(String hostUserDir,String jobDirectory, int timeoutSeconds, IEnvironment.SocketType socketType) throws IOException, HciServicesException {

        // Seconds are converted to milliseconds, for example 30 seconds gives 30000.
        setConnectTimeout(timeoutSeconds*1000);
        setReadTimeout(timeoutSeconds*1000);
        // Re-applies the current encoding only so that it is logged again.
        setEncodingType(this.encodingType);

        // When either name is null no directory work is done and the method returns after setting
        // the timeouts.
        if (hostUserDir != null && jobDirectory != null)
        {
            logger.log(tag, new StringBuilder().append("Check if ").append(hostUserDir).append(" exist").toString(), ILogger.Severity.VERBOSE);
            // Permissions on the user directory are changed only when it was just created here, so
            // an existing user directory keeps its permissions.
            if (!fileExists(hostUserDir))
            {
                try
                {
                    logger.log(tag, ILogger.Severity.INFO, "User directory ", hostUserDir, " does not exist. Now trying to create it");
                    createDirectory(hostUserDir);
                }
                catch (Exception e) {
                    throw new IOException("Unable to create user directory: " + hostUserDir +" " + e.getMessage() );
                }
                try
                {
                    logger.log(tag, StringUtils.join(new String[] { "Change permission user directory ", hostUserDir }), ILogger.Severity.VERBOSE);
                    changePermissions(hostUserDir, "777");
                }
                catch (Exception e) {
                    throw new IOException("Unable to change permission user directory: " + hostUserDir );
                }
            }
            // The job path is built by plain concatenation, so "/u/abc" and "job1" give
            // "/u/abc/job1"; createDirectory accepts an existing job directory without error.
            String jobpath = hostUserDir + "/" + jobDirectory;
            try
            {
                logger.log(tag, StringUtils.join(new String[] { "Creating job directory ", jobpath }), ILogger.Severity.INFO);
                this.createDirectory(jobpath);
            }
            catch (Exception e) {
                throw new IOException("Unable to create job directory: " + jobpath +" " + e.getMessage() );
            }
            try
            {
                logger.log(tag, StringUtils.join(new String[] { "Change permission job directory ", jobpath }), ILogger.Severity.VERBOSE);
                changePermissions(jobpath, "777");
            }
            catch (Exception e) {
                throw new IOException("Unable to change permission job directory: " + jobpath );
            }
        }
    }
}
