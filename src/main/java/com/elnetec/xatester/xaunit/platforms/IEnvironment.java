package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ComponentDoesNotExistException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataConformingException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataMissingException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.platforms.jobs.IJESStrategy;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IEnvironment {
	public enum OSType {
		WINDOWS,
		UNIX,
		ISERIES,
		ZOS,
		UNKNOWN
	}
	
	public enum FTPType {
		FTP, // regular, unencrypted ftp connection
		FTPS_TLS, // encrypted ftp connection using TLS protocol
		FTPS_TLS_IMPLICIT // implicit encrypted ftp connection using TLS protocol
	}
	
	public enum SocketType {
		SOCKET,
		TLS,
		TLS_PROXY,
		HCI,
		HCI_ENC;

		/**
		 * True for both HCI and HCI_ENC.
		 */
		public boolean isHCI() {
			return this == HCI || this == SocketType.HCI_ENC;
		}
	}
	
	public enum SkeletonType {
		TTTRUNNER,
		EXECJCL,
		EXECCICS,
		JobCard
	}
	
	public enum AccessType {
		FTP,
		HTTP;
		
		/**
		 * Matching ignores case, and any value that does not match, null included, falls back to
		 * FTP.
		 */
		public static AccessType fromString(final String valueStr) {
			for (AccessType value : AccessType.values()) {
				if (value.name().equalsIgnoreCase(valueStr)) {
					return value;
				}
			}
			// FTP is the default value for AccessType if the string can't be mapped to an enum value
			return FTP;
		}
	}
	
	public enum Version {
		NEWEST,
		V141,
		NOT_SUPPORTED;
		
		/**
		 * Maps the string to the version of the same name, ignoring case. An empty or null
		 * value maps to V141 and an unknown value to NOT_SUPPORTED.
		 * 
		 * @param value The version string identifier.
		 * @return The version enum instance.
		 */
		public static Version fromString(final String value) {
			// Null and empty map to V141, while any other name that does not match maps to
			// NOT_SUPPORTED.
			if (Strings.isNullOrEmpty(value)) {
				// a missing version is treated as V141
				return V141;
			} 
			for (Version version : Version.values()) {
				if (version.name().equalsIgnoreCase(value)) {
					return version;
				}
			}
			return NOT_SUPPORTED;
		}
	}
	
	/**
	 * Returns the version which defines the protocol used when interacting with the zOS agent
	 * @return
	 */
	Version getVersion();
	

	/**
	 * Returns the customizable skeleton of the given type which is injected in the JCL when required.
	 * 
	 * @param type defines the type of skeleton to get.
	 * 
	 * @return An optional with the value set if the skeleton is defined and present or missing if none is found.
	 */
	Optional<String> getSkeleton(SkeletonType type);
	
	Map<String, String> getSkeletonProperties();
	
	/**
	 * @return the type of operating system of the host.
	 */
	OSType getOSType();
	
	FTPType getFTPType();
	
	/**
	 * @return FTP port at the supporting host.
	 */
	int getFTPPort();
	
	Optional<String> getUserHomePath(final String userName);
	
	/**
	 * @return The envrionment Type specific data to be used when executing.
	 */
	IEnvironmentType getEnvironmentType();
	
	/**
	 * @return Default database name.
	 */
	String getDefaultDatabase();
	
	/**
	 * JDBC driver name
	 * @return
	 */
	String getDriverName();
	
	/**
	 * JDBC driver location
	 * @return
	 */
	String getDriverURL();
	
	/**
	 * @return Zos Agent socket port
	 */
	int getServerSocketPort();
	
	/**
	 * @return the communication type used on the socket when collaborating with the zosagent.
	 */
	SocketType getServerSocketType();
	
	/**
	 * @return MQ Provider type to be used by the zos Agent.
	 */
	MQProviderType getMQProviderType();
	
	int getMQPort();
	
	/**
	 * @return The zOS mainframe high level qualifier for dataset allocations 
	 */
	String getDatasetHighLevelQualifier();
	
	/**
	 * @return Address of the host where the zOS Agent is located.
	 */
	String getServerAddress();
	
	/**
	 * @return IP address for the Collector process.
	 */
	String getCollectorIPaddress();
	
	/**
	 * @return the port number used by the collector process.
	 */
	int getCollectorPort();
	
	String getCollectorFileRoot();
	
	AccessType getCollectorAccessType();
	String getCollectorAccessURL();
	String getCCJarDir();
	
	IJESStrategy getJESStrategy();
	
	String getCodepage();
	
	String getEncoding();
	
	/**
	 * 0 means no limit; the validators skip the length check for 0.
	 */
	int getMaxRequestLength();
	
	Connection getDatabaseConnection(String databaseName, String driverURL, String driverName) throws Exception;
	
	/**
	 * @return Returns a collection of all data that can be used to resolve variables.
	 */
	Map<String, List<String>> getDataValues();
	
	/**
	 * @return Returns this environment's id.
	 */
	String getId();

	/**
	 * @return Returns this environment's label.
	 */
	String getLabel();
	
	Optional<String> getSystemUserId();
	Optional<String> getSystemPassword();
	
	/**
	 * Extracts a file from a remote host into a local file
	 * 
	 * @param remotePath the path in the remote host of the file to be copied
	 * @param assumeFixedWidth indicates that the file should be processed line by line where each line has a fixed length
	 * @param localPath the path to where the file will be copied to
	 * @param fileNamePrefix the prefix to be localy used to identify the file
	 * @param logger a logger to help log debug information and errors
	 * @return The path to the local file once it is created.
	 * 
	 * @throws Exception
	 */
	String extractFile(final String remotePath, final boolean assumeFixedWidth, final String localPath, final String fileNamePrefix,
			final ILogger logger, String receivedEncoding) throws Exception;
	
	String extractSpoolFile(final IExecutionContext context, final String jobName, final String jobId, final String stepName, 
			final String procStepName, final String ddName, final String fileNamePrefi, final ILogger logger, String receivedEncoding) throws Exception;
	
	/**
	 * @param compareData The data object that defines what needs to be compared.
	 * @return The comparison result.
	 */
	List<RemoteCompareResult> compareFiles(final IExecutionContext context, final SnapshotCompareData compareData) throws CommunicationException, IOException;
	
	MComponentData getComponentMetadata(String componentName, String programName, String componentType, List<String> libraries, List<String> copybooks, boolean includeData, boolean includeStubs,
			String tccompilePath, String componentVersion, ILogger logger, IProgressMonitor monitor) throws CommunicationException;
	
	/**
	 * Executes a test script.
	 * 
	 * @param context The execution context.
	 * @param monitor Used to monitor the job execution process.
	 * @return The results of the execution.
	 */
	IExecutionResult executeScript(final IExecutionContext context, final IProgressMonitor monitor);
	
	/**
	 * @param component A reference to the data used in the execution resides here.
	 * @param resolvedData The data that will be used to execute the component.
	 * @param monitor An instance to be used to notify progress.
	 * @return The results.
	 * 
	 * @throws ComponentMetadataMissingException In case the meta data for the component is not yet available.
	 * @throws ComponentDoesNotExistException In case the component is not found in its store location.
	 * @throws ComponentMetadataConformingException In case the stored component data does not conform with that registered with Utilities.
	 * @throws InvalidContextDataException In case some data is not valid.
	 * @throws CommunicationException In case something goes wrong while invoking the respective enterprise action.
	 * @throws InterruptedException In case someone cancels the operation.
	 */
	IComponentResponse executeComponent(final IExecutionContext context, final IComponent component, 
			final IDataContainer resolvedData, final IProgressMonitor monitor)
					throws ComponentMetadataMissingException, ComponentDoesNotExistException,
						ComponentMetadataConformingException, InvalidContextDataException,
						CommunicationException, InterruptedException;
	
	String executeJob(IExecutionContext context, String jobName, final JobComponent.JobLocation jobLocation, Optional<String> jclContents, boolean waitForCompletion, IProgressMonitor monitor) throws CommunicationException, TimeoutException;

}
