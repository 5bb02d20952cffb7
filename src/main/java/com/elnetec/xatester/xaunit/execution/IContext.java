package com.elnetec.xatester.xaunit.execution;

import com.elnetec.frameworks.hostservices.common.api.AuthenticationType;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.data.JobDefinition;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * This interface is intend to provide access to external context. Different
 * external sources can be used to create instance of this interface, while we
 * use a unique interface.
 * 
 *
 */
public interface IContext {

	public enum DebugType {

		NONE, 
		CODECOVERAGE, 
		DEBUG, 
		RECORD_OUTPUT, 
		CCEXPEDITER; 

		/**
		 * Matching ignores case; an unknown or null value falls back to NONE rather than null.
		 */
		public static DebugType fromString(String value) {
			for (DebugType type : values()) {
				if (type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
			return DebugType.NONE;

		}
	}
	
	/**
	 * Returns the file aid service ip address
	 * 
	 * @return
	 */
	public Optional<String> getFileAidServiceIp();

	/**
	 * Kept as a string and absent when not configured.
	 */
	public Optional<String> getFileAidServicePort();

	public Optional<String> getFileAidWorkspace();
	
	/**
	 * 
	 * @return can be false even though code coverage level might be defined
	 */
	public boolean showCodeCoverageReport();
	
	/**
	 * 
	 * @return program type used for code coverage.
	 */
	public Optional<String> getCCProgramType();
		
	
	/**
	 * The flags below are read by the execution framework; their defaults are set by the
	 * implementing context.
	 */
	public boolean isUseRepository();

	public boolean isUploadResult();

	public boolean isRemote();

	public ILogger.Severity getLogLevel();

	public IEnvironment getEnvironment();

	public ILogger getLogger();

	public ExtensionData getExtensionData();

	public Optional<ExtensionData> getExtensionData(String key);

	/**
	 * returns list of data that are referencing component with given name.
	 * 
	 * @param componentName
	 * @return
	 */
	public List<IReference> getComponentReferences(String componentName);

	/**
	 * returns list of data that are referencing component with given name.
	 * These data must be used in JCL before the real output data
	 * 
	 * @param componentName
	 * @return
	 */
	public List<IReference> getComponentPreReferences(String componentName);

	public Map<String, ExtensionData> getComponentExtensionDatas();

	public Map<String, List<IReference>> getComponentReferences();

	public Map<String, List<IReference>> getComponentPreReferences();

	/**
	 * Returns Map with component ids. key of the map is componentName the value
	 * is component id
	 * 
	 * @return
	 */
	public Map<String, String> getComponentIds();

	public Optional<String> getComponentId(String componentName);

	/**
	 * Returns simulation for give reference Id
	 * 
	 * @param componentName
	 * @return
	 */
	public Optional<ISimulation> getMockup(String componentName);

	public Optional<JobDefinition> getJobDefinition(String name);

	public Optional<IPath> getPath();

	public String getUserId();

	public String getPassword();

	/**
	 * returns the password for the logged in user for the parameter system name
	 * @return
	 */
	public String getPassword(String system, String dataset);
	
	public List<EndpointCredentials> getEndpointCredentials();

	/**
	 * Units are left to the implementation.
	 */
	public int getTimeout();

	public int getReadTimeout();

	public int getJobInfoInterval();

	public boolean isUseSimulations();

	/**
	 * Never null for values built via DebugType.fromString, which defaults to NONE.
	 */
	DebugType getDebuggerType();

	CCLevelType getCodeCoverageLevel();
		
	String getCodeCoverageTag();
	
	public Optional<String> getCodeCoverageIP();
	
	public int getCodeCoveragePort();
	
	public IEnvironment.AccessType getCodeCoverageAccessType();

	/**
	 * returns the id of the execution
	 * 
	 * @return
	 */
	String getExecutionId();

	/**
	 * 
	 * @return		repository id of the xaunit file
	 */
	public Optional<String> getRepositoryId();

	Optional<String> getAccountInfo();

	Optional<String> getDatasetHQL();

	Optional<String> getCCRepository();

	Optional<String> getCCSystem();

	Optional<String> getCCTestID();

	boolean isResetCodeCoverage();
	
	Optional<String> getSkeletonDirectoryPath();

	/**
	 * May read from storage, hence IOException; absent means no skeleton is available for the
	 * type.
	 */
	Optional<String> getSkeleton(IEnvironment.SkeletonType skeletonType) throws IOException;

	boolean isNoReport();

	boolean isNoResult();

	boolean isNoJunit();
	
	boolean isNoSonar();

	boolean isCLI();

	Optional<String> getCesURL();

	Optional<String> getCesUserId();
	
	Optional<String> getCesPassword();
	
	Optional<String> getCustomerid();
	
	Optional<String> getSiteid();
	
	Optional<String> getKeystore();
	
	Optional<String> getKeystorePassword();
	
	Optional<String> getCertificate();
	
	Optional<String> getCertificateAlias();
	
	/**
	 * Tells whether a passticket is used for authentication.
	 */
	boolean getPassticket();
	
	AuthenticationType getAuthenticationType();
}
