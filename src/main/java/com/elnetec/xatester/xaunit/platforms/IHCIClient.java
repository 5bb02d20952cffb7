/*
 * Declares the client contract for a remote host service: dataset and file-system operations,
 * connection handling and asynchronous request execution. Callers either call initiate with the
 * full connection setup, or call connect, then executeAsync, then disconnect. Most dataset and
 * file operations declare HciServicesException, while the connection methods declare IOException
 * or CommunicationException. The nested JobInfo and Settings classes are plain value holders for
 * job results and dataset allocation attributes.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface IHCIClient {
	public static enum EncodingType {
		EBCDIC,
		UTF8,
		UTF16;
		
		/**
		 * Matches the enum constant name ignoring case, so "utf8" gives UTF8, while "UTF-8"
		 * matches nothing and, like null, falls back to EBCDIC.
		 */
		public static EncodingType fromString(final String value) {
			if (value == null) {
				return EBCDIC;
			}
			for (final EncodingType type : values()) {
				if (type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
			return EBCDIC;
		}
	}
	
	/**
	 * Receives the same host, credential, port, timeout and code page values as connect, plus the
	 * environment, logger and tag, but declares only IOException.
	 */
	void initiate(String hostName, String zUserid, String zPassword, int portNumber, int timeOut, IEnvironment environment, IEnvironment.SocketType socketProtocol, ILogger logger, String clientCodePage, String tag) throws IOException;
	boolean datasetExists(String datasetName) throws HciServicesException;
	void deleteDataset(String datasetName) throws HciServicesException;
	void createDataset(final String datasetName, String zOSVolume, Settings datasetSettings) throws HciServicesException;
	boolean fileExists(String filePath) throws HciServicesException;
	void deleteFile(String filePath) throws HciServicesException;
	void createFile(String zOSDirectory, String fileName, EncodingType encoding) throws HciServicesException;
	void changePermissions(String directory, String permissions) throws HciServicesException;
	String retrieveFile(String fileAndPath, EncodingType requiredEncoding) throws HciServicesException;
	String readDataset(final String datasetHLQ, boolean expectedPassword) throws HciServicesException;
	void createDirectory(String zOSDirectory) throws HciServicesException;
	void deleteDirectory(String zOSDirectory) throws HciServicesException;
	List<File> listDirectoriesAndFiles(String directoryName) throws HciServicesException;
	
	void connect(String zHostname, String zUserid, String zPassword, int port,
		IEnvironment.SocketType socketType, int timeout,
		String codePage) throws IOException, CommunicationException;
	void disconnect() throws IOException;
	/**
	 * The boolean is passed through unchanged with the request, and the result is a
	 * HostResponseMessage, not a future.
	 */
	HostResponseMessage executeAsync(IHostRequestMessage requestMessage, boolean savesPassword)
		throws IOException, CommunicationException, ServerResponseException;
	
	/**
	 * This nested JobInfo is a separate type from the top-level JobInfo in this package, whose
	 * enums also have CANCELED, so values of one cannot be assigned to the other.
	 */
	public static class JobInfo {

		public static enum ResultType {
			RC, ABEND, JCLERROR, UNKNOWN;
		}

		public static enum StateType {
			NONE, JOBNOTFOUND, ACTIVE, COMPLETED, JCLERROR, UNKNOWN, INPUT
		}

		public static class Step {
			public String id;
			public String stepName;
			public String procStep;
			public String className;
			public String ddName;
			public String datasetName;
			public String byteCount;
			public int lineCount;
			public int recordLength;
		}

		public boolean exists;
		public String jobName;
		public String jobId;
		public String owner;
		public String status;
		public String jobClass;
		public String returnCode;
		/**
		 * Stays UNKNOWN until code sets it from a job result.
		 */
		public ResultType resultType = ResultType.UNKNOWN;
		/**
		 * Final, so the list reference never changes; callers fill it in place with add.
		 */
		public final List<Step> steps = new ArrayList<Step>();
	}
	
	/**
	 * Nested classes in an interface are implicitly public and static. Every attribute is kept as
	 * an unvalidated String.
	 */
	static class Settings {

		public String getRecfm() { return recfm; }
		public void setRecfm(String recfm) { this.recfm = recfm; }

		public String getLrecl() { return lrecl; }
		public void setLrecl(String lrecl) { this.lrecl = lrecl; }

		public String getBlksize() { return blksize; }
		public void setBlksize(String blksize) { this.blksize = blksize; }

		public String getPri() { return pri; }
		public void setPri(String pri) { this.pri = pri; }

		public String getSec() { return sec; }
		public void setSec(String sec) { this.sec = sec; }
		
		public String getSpace() { return space; }
		public void setSpace(String space) { this.space = space; }

		/**
		 * These fields are package-private, so code in the same package can read or change them
		 * without the accessors.
		 */
		String recfm;
		String lrecl;
		String blksize;
		String pri;
		String sec;
		String space;
		
		/**
		 * All six parameters are Strings, so passing them in the wrong order still compiles; the
		 * order is recfm, lrecl, blksize, pri, sec, space.
		 */
		public Settings(String recfm, String lrecl, String blksize, String pri, String sec, String space) {
			this.recfm = recfm;
			this.lrecl = lrecl;
			this.blksize = blksize;
			this.pri = pri;
			this.sec = sec;
			this.space = space;
		}
	}
}
