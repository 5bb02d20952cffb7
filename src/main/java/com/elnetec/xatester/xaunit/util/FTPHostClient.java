package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.FTPType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.jdom2.JDOMException;

public class FTPHostClient {

	/**
	 * Name of the system variable (System.getProperty) that can be used to
	 * disable the use of local passive mode in the underlying FTP client
	 */
	public static final String SYSTEM_PROPERTY_LOCALPASSIVEMODE_DISABLED = "ftp.localpassivemode.disabled";

	/**
	 * Type of encoding that is possible to use on Output Producers
	 */
	public static enum EncodingType {
		/**
		 * EBCDIC encoding (optionally using the configured codepage)
		 */
		EBCDIC,
		/**
		 * UTF8 encoding - not supported as transfer type in FTP.
		 */
		UTF8,
		/**
		 * UTF16 unicode encoding (UCS2). (works for UTF8 data encoding as
		 * well).
		 */
		UTF16;

		/**
		 * Returns EBCDIC for null or illegal values
		 * 
		 * @param value
		 *            String representation. Not case-sensitive
		 * @return the matching encoding type
		 */
		public static EncodingType fromString(String value) {
			// Null or any unknown name maps to EBCDIC rather than failing. Matching ignores case,
			// so "utf16" gives UTF16.
			if (value == null) {
				return EBCDIC;
			}
			for (EncodingType type : values()) {
				if (type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
			return EBCDIC;
		}
	}

	private final FTPClient ftpClient;

	private String codepage;
	private String encoding;
	private EncodingType encodingType = EncodingType.EBCDIC;

	private ILogger logger;

	private boolean hasSetHFSQuote = false;
	private boolean hasSetMultiBytes = false;

	/**
	 * Sets the connection timeout - 0 means infinite timeout
	 */
	private int connectTimeout = 10000;

	/**
	 * Sets the read timeout - 0 means infinite timeout
	 */
	private int readTimeout = 30000;

	/**
	 * SITE command for allocate as HFS blocked dataset of 80 LRECL
	 */
	private static String QUOTE_SITE_80 = "quote recfm=fb lrecl=80 blksize=3120 pri=15 sec=5";

	/**
	 * The given client is used as is. Its connection state is handled by connect and close.
	 */
	public FTPHostClient(FTPClient ftpClient) {
		Preconditions.checkNotNull(ftpClient,
				"Argument ftpClient cannot be null when creating the FTPHostClient");
		this.ftpClient = ftpClient;
	}

	public FTPHostClient(FTPType ftpType) {
		Preconditions.checkNotNull(ftpType,
				"Argument ftpType cannot be null when creating the FTPHostClient");
		this.ftpClient = createFTPClient(ftpType);
	}

	public void setCodepage(String codepage, String encoding) {
		this.codepage = codepage;
		this.encoding = encoding;
	}

	/**
	 * Set the encoding type
	 * 
	 * @param writeType
	 *            if null the default encoding is used
	 */
	public void setEncodingType(EncodingType writeType) {
		// The check comes before the null handling, so null is accepted.
		Preconditions
				.checkArgument(
						writeType != EncodingType.UTF8,
						"UTF8 is not yet supported as transfer type in FTP. Use UTF16 instead which will work even for UTF8 fields");
		// UTF8 is rejected above. Null is stored as EBCDIC, and the new value takes effect at the
		// next connect, or when setupEncoding is called directly.
		this.encodingType = writeType == null ? EncodingType.EBCDIC : writeType;
	}

	/**
	 * Set the connect timeout for a communication with the IBM FTP Server.
	 * 
	 * @param connectTimeout
	 *            value in ms where 0 is an infinite timeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Set the read timeout for a communication with the IBM FTP Server.
	 * 
	 * @param readTimeout
	 *            value in ms where 0 is an infinite timeout
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public static FTPClient createFTPClient(FTPType ftpType) {
		switch (ftpType) {
		case FTP:
			return new FTPClient();
		case FTPS_TLS:
			return new FTPSClient("TLS");
		case FTPS_TLS_IMPLICIT:
			return new FTPSClient("TLS", true);
		default:
			throw new IllegalArgumentException("FTP type not supported:"
					+ ftpType);
		}
	}

	/**
	 * The logger must not be null. It is stored here and later used by setupEncoding and
	 * removeDirectory, so those need connect to have run first.
	 */
	public void connect(String ip, int port, String userid, String password,
			final ILogger logger, String tag) throws SocketException,
			IOException {
		// add listener only in verbose mode
		if (logger.isLogging(Severity.VERBOSE)) {

			ftpClient.addProtocolCommandListener(new ProtocolCommandListener() {
				@Override
				public void protocolReplyReceived(ProtocolCommandEvent event) {
					logger.log("FTP Reply", Severity.VERBOSE,
							Strings.nullToEmpty(event.getMessage()).trim());
				}

				@Override
				public void protocolCommandSent(ProtocolCommandEvent event) {
					String message = Strings.nullToEmpty(event.getMessage())
							.trim();
					// mask the password in the log
					if (message.startsWith("PASS ")) {
						logger.log("FTP Cmd", Severity.VERBOSE, "PASS ********");
					} else {
						logger.log("FTP Cmd", Severity.VERBOSE, message);
					}
				}
			});
		}

		this.logger = logger;
		ftpClient.setConnectTimeout(connectTimeout);

		logger.log(tag, Severity.VERBOSE, "Connecting to FTP server ", ip,
				"...");
		// connect
		ftpClient.connect(ip, port);
		logger.log(tag, Severity.VERBOSE, "Connected to FTP server");
		// set the read timeout
		ftpClient.setSoTimeout(readTimeout);

		// enter local passive mode unless disabled by the system property
		if ("true".equals(System
				.getProperty(SYSTEM_PROPERTY_LOCALPASSIVEMODE_DISABLED))) {
			logger.log(tag, Severity.INFO, "System property ",
					SYSTEM_PROPERTY_LOCALPASSIVEMODE_DISABLED,
					" was set to true and the localPassiveMode is not used");
		} else {
			logger.log(tag, Severity.VERBOSE_E,
					"Entering FTP LocalPassiveMode");
			ftpClient.enterLocalPassiveMode();
		}

		// PBSZ 0 and PROT P must come before the first data transfer so that the data channel is
		// encrypted too. They are sent here, before login.
		if (ftpClient instanceof FTPSClient) {
			logger.log(tag,
					"FTP server uses FTPS, now we request encryption of data channel",
					Severity.LOG);

			((FTPSClient) ftpClient).execPBSZ(0);
			((FTPSClient) ftpClient).execPROT("P");

		}

		// login
		boolean loggedIn = ftpClient.login(userid, password);
		if (!loggedIn) {
			String reply = ftpClient.getReplyString();
			throw new IOException("Unable to login the user :" + userid
					+ " at the FTP server. " + reply);
		}
		logger.log(tag, Severity.VERBOSE, "Logged in to FTP server as ", userid);

		// set as ASCII file type
		ftpClient.setFileType(FTP.ASCII_FILE_TYPE);

		// set up the encoding used for writing on the server
		setupEncoding(encodingType);
	}

	/**
	 * Send a command to the FTP server (using site command)
	 * 
	 * @param cmd
	 *            site command that should be sent
	 * @param tag
	 *            currently not used
	 * @throws IOException
	 *             if the command could not be successfully sent to the FTP
	 *             server for execution.
	 */
	public void sendCommand(String cmd, String tag) throws IOException {
		if (!ftpClient.sendSiteCommand(cmd)) {
			throw new IOException("Unable use FTP command: " + cmd);
		}
	}

	/**
	 * Get the used FTPClient
	 * 
	 * @return the FTP client
	 */
	public FTPClient getFtpClient() {
		return ftpClient;
	}

	/**
	 * Closes the connection identified with the received ftp client
	 */
	public void close() {
		try {
			ftpClient.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Method for deleting a dataset
	 * 
	 * @param name
	 *            name of the dataset. It must contain at least one .
	 *            delimiter. Nothing is done if the dataset does not exist.
	 * @throws IOException
	 */
	public void deleteDataset(String name) throws IOException {

		Preconditions.checkArgument(
				name.indexOf(".") != -1,
				StringUtils.join(new String[] { "Dataset ", name,
						" cannot be deleted. It must at least contain one . delimiter" }));

		// For "HLQ.A.B" the container is "HLQ.A" and the member name is "B". Only the last
		// qualifier is treated as the file.
		String dir = StringUtils.substringBeforeLast(name, ".");
		String theName = StringUtils.substringAfterLast(name, ".");

		// capture current directory and change back later
		String currentDir = ftpClient.printWorkingDirectory();
		// change directory to HFS
		if (!ftpClient.changeWorkingDirectory("''")) {
			throw new IOException(
					"Dataset could not be deleted. It was not possible to change working directory from USS to HFS.");
		}

		try {

			// change directory to the container (hlq.to.something.)
			if (!ftpClient.changeWorkingDirectory(dir)) {
				throw new IOException(StringUtils.join(new String[] {
						"Dataset could not be deleted. It was not possible to change working directory to ",
						dir }));
			}

			// A dataset that does not exist is not an error; nothing is deleted in that case.
			if (fileExists(theName)) {
				// delete the dataset
				if (!ftpClient.deleteFile(theName)) {
					throw new IOException(StringUtils.join(new String[] {
							"Dataset could not be deleted.",
							ftpClient.getReplyString() }));
				}
			}

		} finally {
			// change directory back to original
			if (!ftpClient.changeWorkingDirectory(currentDir)) {
				throw new IOException(
						"Unable to change back to original directory");
			}
		}
	}

	public String readFile(final String absoluteFilePath, final boolean asHex)
			throws Exception {

		// Both forms are accepted: a dataset name such as "A.B" with no '/', or an absolute USS
		// path starting with '/'. A relative path containing '/' is rejected.
		Preconditions
				.checkArgument(
						absoluteFilePath.contains(".")
								&& !absoluteFilePath.contains("/")
								|| absoluteFilePath.startsWith("/"),
						StringUtils
								.join(new String[] {
										"File path ",
										absoluteFilePath,
										" cannot be read. It must be a valid dataset name with  at least one . delimiter or an absolute filepath starting with a /" }));

		final String dir;
		final String theName;

		// capture current directory and change back later
		String currentDir = ftpClient.printWorkingDirectory();

		// absolute USS file
		if (absoluteFilePath.startsWith("/")) {

			IPath path = new Path(absoluteFilePath);
			dir = path.removeLastSegments(1).toString();
			theName = path.lastSegment();
		} else {

			dir = StringUtils.substringBeforeLast(absoluteFilePath, ".");
			theName = StringUtils.substringAfterLast(absoluteFilePath, ".");
			// change directory to HFS
			if (!ftpClient.changeWorkingDirectory("''")) {
				throw new IOException(
						"Dataset could not be read. It was not possible to change working directory from USS to HFS.");
			}
		}
		try {
			// change directory to the container
			if (!ftpClient.changeWorkingDirectory(dir)) {
				throw new IOException(
						StringUtils
								.join(new String[] {
										"File/Dataset could not be read. It was not possible to change working directory to ",
										dir }));
			}

			return retrieveFile(theName, new FileRetriever<String>() {
				@Override
				public String handle(InputStream is) throws IOException {
					if (asHex) {
						byte[] bytes = IOUtils.toByteArray(is);
						return Hex.encodeHexString(bytes);
					} else {
						// Text is decoded with the configured encoding, while asHex returns the
						// raw bytes as lowercase hex.
						return IOUtils.toString(is, encoding);
					}
				}
			});

		} finally {
			// change directory back to original
			if (!ftpClient.changeWorkingDirectory(currentDir)) {
				throw new IOException(
						"Unable to change back to original directory");
			}
		}

	}

	public void deleteFile(String fileName) throws IOException {
		// A delete that fails is only an error if the file is still listed afterwards, so deleting
		// a missing file passes silently.
		boolean done = ftpClient.deleteFile(fileName);
		// if unable to delete and the file does exist, something is wrong
		if (!done && fileExists(fileName)) {
			throw new IOException("Unable to delete the file " + fileName);
		}
	}

	public void changeDirectory(String path) throws IOException {
		boolean changed = getFtpClient().changeWorkingDirectory(path);
		if (!changed) {
			String message = StringUtils.join(new String[] {
					"Unable to change directory to ", path, " ",
					getFtpClient().getReplyString() });
			throw new IOException(message);
		}
	}

	public void changeToParentDirectory() throws IOException {
		boolean changed = getFtpClient().changeToParentDirectory();
		if (!changed) {
			String message = StringUtils.join(new String[] {
					"Unable to change to parent directory",
					getFtpClient().getReplyString() });
			throw new IOException(message);
		}
	}

	public void makeDirectory(String directoryName) throws IOException {
		boolean changed = getFtpClient().makeDirectory(directoryName);
		if (!changed) {
			String message = StringUtils.join(new String[] {
					"Unable to make directory ", directoryName, ". ",
					getFtpClient().getReplyString() });
			throw new IOException(message);
		}
	}

	public List<FTPFile> listDirectories() throws IOException {
		FTPFile[] files = getFtpClient().listDirectories();
		if (files == null || files.length == 0) {
			return Collections.emptyList();
		}
		return Lists.newArrayList(files);
	}

	public List<FTPFile> listDirectoriesAndFiles() throws IOException {
		FTPFile[] files = getFtpClient().listFiles();
		if (files == null || files.length == 0) {
			return Collections.emptyList();
		}
		return Lists.newArrayList(files);
	}

	/**
	 * Check if a dataset exists
	 * 
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public boolean datasetExists(String name) throws IOException {

		Preconditions
				.checkArgument(
						name.indexOf(".") != -1,
						StringUtils
								.join(new String[] { "Dataset is invalid. It must at least contain one . delimiter" }));

		String dir = StringUtils.substringBeforeLast(name, ".");

		// capture current directory and change back later
		String currentDir = ftpClient.printWorkingDirectory();
		String theName = StringUtils.substringAfterLast(name, ".");

		// change directory to HFS
		if (!ftpClient.changeWorkingDirectory("''")) {
			throw new IOException(
					"Dataset could not be tested. It was not possible to change working directory from USS to HFS.");
		}

		try {

			// change directory to the container
			if (!ftpClient.changeWorkingDirectory(dir)) {
				throw new IOException(StringUtils.join(new String[] {
						"Dataset could not be deleted. It was not possible to change working directory to ",
						dir }));
			}
			return fileExists(theName);
		} finally {
			// change directory back to original
			if (!ftpClient.changeWorkingDirectory(currentDir)) {
				throw new IOException(
						"Unable to change back to original directory");
			}
		}

	}

	public boolean fileExists(String fileName) throws IOException {

        // listNames returns null or an empty array when nothing matches, and both are read as
        // "does not exist".
        String[] names = ftpClient.listNames(fileName);

        if (names != null && names.length > 0) {
            return true;
        }

        return false;
	}

	/**
	 * Upload a dataset content to the owner directory
	 * 
	 * @param name
	 *            of the dataset. This must contain at least two qualifiers
	 *            separated with ., e.g. user.text
	 * @param content
	 *            of the dataset that should be uploaded
	 * @throws IOException
	 */
	public void uploadDataset(final String name,
			final String content) throws IOException {

		// capture current directory and change back later
		String currentDir = ftpClient.printWorkingDirectory();
		
		// the site command is sent once on this connection before the first
		// dataset is uploaded
		if (!hasSetHFSQuote) {
			boolean ok = ftpClient.sendSiteCommand(QUOTE_SITE_80);
			if (!ok) {
				throw new IOException(
						"Unable to send quote  site command to FTP server to change to write HFS dataset. "
								+ ftpClient.getReplyString());
			}
			hasSetHFSQuote = true;
		}

		
		Preconditions.checkArgument(name.indexOf(".") != -1,
				StringUtils.join(new String[] { "Dataset ", name,
						" cannot be created. It must at least contain one . delimiter" }));

		// change directory to HFS
		if (!ftpClient.changeWorkingDirectory("''")) {
			throw new IOException(
					"Dataset could not be created. It was not possible to change working directory from USS to HFS.");
		}

		try {
			uploadFile(name, content);
		} finally {
			// change directory back to original
			if (!ftpClient.changeWorkingDirectory(currentDir)) {
				throw new IOException(
						"Unable to change back to original directory");
			}
		}

	}

	/**
	 * Upload content to a file located in the current working directory.
	 * UTF8/UTF16 content that does not end with a line break is sent in
	 * several transfers of at most 40000 characters each.
	 * 
	 * @param fileName
	 * @param content
	 * @throws IOException
	 */
	public void uploadFile(String fileName,
			String content) throws IOException {

		OutputStream outputStream = ftpClient.storeFileStream(fileName);
		if (outputStream == null) {
			throw new IOException(
					"The file cannot be created in the current directory:"
							+ ftpClient.printWorkingDirectory());
		}
		try {
			// Multi-byte content that does not end in a line break is sent as "\n"-terminated
			// chunks. Each chunk after the first is appended by a separate STOR/APPE transfer, and
			// each transfer has to be completed before the next is opened.
			if ((encodingType == EncodingType.UTF16 ||
					encodingType == EncodingType.UTF8) && !content.endsWith("\n")) {
				int maxLenPerSend = 40000;
				int curPos = 0, endPos = 0, fence = content.length();

				while (endPos < fence) {
					endPos += maxLenPerSend;
					if (endPos >= fence) {
						IOUtils.write(content.substring(curPos) + "\n",
								outputStream, "UTF8");
					} else {
						// end the chunk between the last "><" pair so that
						// tags are not split across line breaks
						final int lastSpot = content.substring(curPos, endPos)
								.lastIndexOf("><");
						if (lastSpot != -1) {
							endPos = lastSpot + curPos + 1;
						}

						IOUtils.write(content.substring(curPos, endPos) + "\n",
								outputStream, "UTF8");
						// complete this transfer and continue by appending
						outputStream.close();
						boolean ftpResp = ftpClient.completePendingCommand();
						if (!ftpResp) {
							String error = ftpClient.getReplyString();
							throw new IOException(
									"FTP upload was unsuccessful. File " + fileName + " was not uploaded. " + error);
						}
						// The next chunk is written to the stream opened here, and the finally
						// block closes the last stream opened.
						outputStream = ftpClient.appendFileStream(fileName);
						curPos = endPos;
					}
				}
			} else {
				// This uses the codepage encoding set by setCodepage. A null encoding falls back
				// to the platform default in IOUtils.
				IOUtils.write(content, outputStream, encoding);
			}
		} finally {
			outputStream.close();
		}
		// This runs after the stream is closed to read the final transfer reply. A false result
		// means the server rejected the upload.
		boolean done = ftpClient.completePendingCommand();
		if (!done) {
			String error = ftpClient.getReplyString();
			throw new IOException("FTP upload was unsuccessful. File " + fileName + " was not uploaded. " + error);
		}
	}

	/**
	 * Callback interface that is used for handling the retrieved input stream
	 * 
	 */
	public static interface FileRetriever<U> {

		/**
		 * Handles the input stream of the downloaded file.
		 * Note that the input stream will be closed by calling methods afterwards.
		 * 
		 * @param inputStream
		 *            the input stream of the file
		 * @return generic object value 
		 * @throws JDOMException
		 * @throws IOException
		 * @throws ParseException
		 */
		public U handle(InputStream inputStream) throws JDOMException,
				IOException, ParseException;

	}

	/**
	 * Fetches a file from the FTP server and returns the value produced by
	 * the callback. The callback handles the input stream and can convert it
	 * e.g. to a String or to a Document
	 * 
	 * @param fileName
	 *            the name of the file that should be fetched
	 * @param retriever
	 *            the callback handler that will receive the input stream
	 * @return the resulting(parsed) value within the file
	 * @throws JDOMException
	 * @throws IOException
	 * @throws ParseException
	 */
	public <U> U retrieveFile(String fileName,
			FileRetriever<U> retriever)
			throws JDOMException, IOException,
			ParseException {

		InputStream inputStream = ftpClient.retrieveFileStream(fileName);

		// A 550 reply means the file is missing even if a stream object came back, so it is
		// reported as not found as well.
		if (inputStream == null || ftpClient.getReplyCode() == 550) {
			throw new FileNotFoundException("The file " + fileName
					+ " does not exist at the server");
		}
		try {
			return retriever.handle(inputStream);

		} finally {
			// closing of input stream has to be done explicitly
			inputStream.close();
			boolean complete = ftpClient.completePendingCommand();
			if (!complete) {
				throw new IOException(
						"Unable to complete the FTP request for retrieving ExecutionResult"
								.concat(new StringBuilder(
										"Latest FTP reply:").append(
										ftpClient.getReplyString())
										.toString()));
			}

		}
	}

	/**
	 * Setup the site command for specifying how data should be written (for
	 * example encoding in UTF8 or using codepage for writing)
	 * 
	 * @param encodingType
	 *            specifies which type of encoding should be used for writing to
	 *            the FTP data
	 * @throws IOException
	 *             if encoding setup could not be made
	 */
	public void setupEncoding(EncodingType encodingType) throws IOException {
		final String tag = "FTP";
		switch (encodingType) {
		case EBCDIC:
			logger.log(tag, Severity.VERBOSE,
					"Data is written in EBCDIC encoding to the host");
			// Switching back from a multi-byte mode requires resetting to single-byte encoding
			// first. Otherwise the earlier encoding=m or mbcs setting would remain in force.
			if (hasSetMultiBytes) {
				sendCommand("quote encoding=s", "");
			}
			// set translation for the specified codepage
			if (!Strings.isNullOrEmpty(codepage)
					&& !Strings.isNullOrEmpty(encoding)) {
				// quote sbdataconn (IBM850,(P37,8859-1))
				String cmd = StringUtils.join(new String[] { "quote sbdataconn=(",
						codepage, ",", encoding, ")" });
				sendCommand(cmd, "FTP");

			} else {
				logger.log(tag, Severity.VERBOSE,
						"Codepage has not been specified so no setup is made");
			}
			break;
		case UTF8:
			logger.log(tag, Severity.VERBOSE,
					"Data is written in UTF8 encoding to the host");
			// quote encoding=m
			sendCommand("quote encoding=m", "FTP");

			hasSetMultiBytes = true;

			sendCommand("quote mbdataconn=(UTF-8,UTF-8)", "FTP");

			break;
		case UTF16:
			logger.log(tag, Severity.VERBOSE,
					"Data is written in UTF16 encoding to the host");
			// quote encoding=mbcs
			sendCommand("quote encoding=mbcs", "FTP");

			hasSetMultiBytes = true;

			// UTF16 uses UTF8 on server
			sendCommand("quote mbdataconn=(UTF-16,UTF-8)", "FTP");


			// Quote dbsub for double byte data fields.
			sendCommand("quote dbsub", "FTP");

			break;
		default:
			break;
		}

	}

	/**
	 * Remove a directory together with its content.
	 * 
	 * @param directoryName
	 *            name/path of directory that should be removed, relative to
	 *            the current working directory
	 * @throws IOException
	 *             if the directory could not be removed
	 */
	public void removeDirectory(String directoryName) throws IOException {

		// An empty name is rejected, because it would make the recursion remove the working
		// directory itself.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(directoryName),
				"Parameter directoryName cannot be null or empty");

		String currentDir = ftpClient.printWorkingDirectory();

		removeDirectory(currentDir, directoryName);
	}

	/**
	 * This works recursively: files are deleted, subdirectories are removed depth-first, and then
	 * the emptied directory itself is removed. An empty currentDir means parentDir is the
	 * directory being cleared.
	 */
	private void removeDirectory(String parentDir, String currentDir)
			throws IOException {

		String dirToList = parentDir;
		if (!currentDir.isEmpty()) {
			dirToList += "/" + currentDir;
		}
		FTPFile[] subFiles = ftpClient.listFiles(dirToList);

		if (subFiles != null && subFiles.length > 0) {
			for (FTPFile aFile : subFiles) {
				String currentFileName = aFile.getName();
				// Some servers list "." and "..". Recursing into them would loop or delete the
				// parent.
				if (currentFileName.equals(".") || currentFileName.equals("..")) {
					// skip parent directory and directory itself
					continue;
				}
				String filePath = parentDir + "/" + currentDir + "/"
						+ currentFileName;

				// Without this, an empty currentDir would produce a double slash in the path.
				if (currentDir.isEmpty()) {
					filePath = parentDir + "/" + currentFileName;
				}

				if (aFile.isDirectory()) {
					// remove the sub directory
					removeDirectory(dirToList, currentFileName);
					logger.log("Deleted the directory: {}", filePath);
				} else {
					// delete the file
					boolean deleted = ftpClient.deleteFile(filePath);
					if (!deleted) {
						throw new IOException(
								"Directory could not be removed. One of its files could not be deleted. File: "
										+ filePath
										+ ". Latest reply:"
										+ ftpClient.getReplyString());
					}

					logger.log("Deleted the file: {}", filePath);
				}

			}

			// delete the now empty directory
			boolean removed = ftpClient.removeDirectory(dirToList);
			if (!removed) {
				throw new IOException(StringUtils.join(new String[] {
						"Directory ", parentDir, "/", currentDir,
						" could not be removed. Latest reply:",
						ftpClient.getReplyString() }));
			}
		} else {
			// delete the now empty directory
			boolean removed = ftpClient.removeDirectory(dirToList);
			if (!removed) {
				throw new IOException(StringUtils.join(new String[] {
						"Directory ", parentDir, "/", currentDir,
						" could not be removed. Latest reply:",
						ftpClient.getReplyString() }));
			}
		}
	}

}
