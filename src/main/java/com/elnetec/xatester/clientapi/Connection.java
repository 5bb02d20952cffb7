/*
 * Plain bean for one host connection, made of fields with getters, some with setters, and no logic
 * or checks. Numbers start at 0, booleans at false and most references at null. The exceptions are
 * the FTP type, MQ provider and job-info strategy, which start at FTP, WMQ and Z_OS_AGENT, and the
 * two skeleton maps, which start empty. The map getters hand out the live maps, so a change a
 * caller makes is seen by every later reader of the same object.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.MQProviderType;

import java.util.HashMap;
import java.util.Map;

/**
 * POJO used to read/write Connection (host) data to/from the XaTester Repository Server
 */
public class Connection {

	/**
	 * How job information is read from JES.
	 */
	public enum JESStrategyType { JES2, JES1_NOTITLE_NOOWNER_NOCLASS, Z_OS_AGENT }

	private String id;
	private String label;
	private String description;
	private String ipaddress;
	/**
	 * A plain int, so an unset port reads as 0 rather than null, and a caller cannot tell an unset
	 * port from port 0.
	 */
	private int port;
	private int ftpPort;
	private int mqPort;
	/**
	 * No default: it stays null until setSocketType is called, unlike the FTP and MQ types below.
	 */
	private IEnvironment.SocketType socketType;
	private IEnvironment.FTPType ftpType = IEnvironment.FTPType.FTP;
	private MQProviderType mqType = MQProviderType.WMQ;
	private IEnvironment.OSType os;
	private String version;
	private String userhomeRoot;
	private String codepage;
	private String encoding;
	private String databaseUri;
	private String databaseDriver;
	private String databaseName;
	private boolean useFtpServiceAccount;
	private String hostUserId;
	private String password;
	private String collectorIpaddress;
	private int collectorPort;
	private String collectorFileRoot;
	private IEnvironment.AccessType collectorAccessType;
	private String collectorAccessURL;
	private int maxRequestLength;
	private String datasetHighLevelQualifier;
	/**
	 * Holds Z_OS_AGENT unless setJobInfoStrategy replaces it, and that setter also accepts null.
	 */
	private JESStrategyType jobInfoStrategy = JESStrategyType.Z_OS_AGENT;
	private String skeletonDir;
	/**
	 * Starts empty and has no setter, so entries are added through the map that
	 * getSkeletonProperties returns.
	 */
	private Map<String, String> skeletonProperties = new HashMap<String, String>();
	/**
	 * Keyed by skeleton type and starts empty, but setSkeletons swaps in whatever map it is given,
	 * including null, and getSkeletons then returns that same object.
	 */
	private Map<IEnvironment.SkeletonType, String> skeletons = new HashMap<IEnvironment.SkeletonType, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * This member has no setter, and neither do the other members that are only read here: the MQ
	 * port, the FTP and MQ types, the service-account flag, the user id, the password and the
	 * collector and request-length values. Code going through this class can read them but never
	 * change them.
	 */
	public int getFtpPort() {
		return ftpPort;
	}

	public int getMqPort() {
		return mqPort;
	}

	public IEnvironment.SocketType getSocketType() {
		return socketType;
	}

	public void setSocketType(IEnvironment.SocketType socketType) {
		this.socketType = socketType;
	}

	public IEnvironment.FTPType getFtpType() {
		return ftpType;
	}

	public MQProviderType getMqType() {
		return mqType;
	}

	public IEnvironment.OSType getOs() {
		return os;
	}

	public void setOs(IEnvironment.OSType os) {
		this.os = os;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUserhomeRoot() {
		return userhomeRoot;
	}

	public void setUserhomeRoot(String userhomeRoot) {
		this.userhomeRoot = userhomeRoot;
	}

	public String getCodepage() {
		return codepage;
	}

	public void setCodepage(String codepage) {
		this.codepage = codepage;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getDatabaseUri() {
		return databaseUri;
	}

	public void setDatabaseUri(String databaseUri) {
		this.databaseUri = databaseUri;
	}

	public String getDatabaseDriver() {
		return databaseDriver;
	}

	public void setDatabaseDriver(String databaseDriver) {
		this.databaseDriver = databaseDriver;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public boolean isUseFtpServiceAccount() {
		return useFtpServiceAccount;
	}

	public String getHostUserId() {
		return hostUserId;
	}

	public String getPassword() {
		return password;
	}

	public String getCollectorIpaddress() {
		return collectorIpaddress;
	}

	public int getCollectorPort() {
		return collectorPort;
	}

	public String getCollectorFileRoot() {
		return collectorFileRoot;
	}

	public IEnvironment.AccessType getCollectorAccessType() {
		return collectorAccessType;
	}

	public String getCollectorAccessURL() {
		return collectorAccessURL;
	}

	public int getMaxRequestLength() {
		return maxRequestLength;
	}

	public String getDatasetHighLevelQualifier() {
		return datasetHighLevelQualifier;
	}

	public void setDatasetHighLevelQualifier(String datasetHighLevelQualifier) {
		this.datasetHighLevelQualifier = datasetHighLevelQualifier;
	}

	public JESStrategyType getJobInfoStrategy() {
		return jobInfoStrategy;
	}

	public void setJobInfoStrategy(JESStrategyType jobInfoStrategy) {
		this.jobInfoStrategy = jobInfoStrategy;
	}

	public String getSkeletonDir() {
		return skeletonDir;
	}

	public void setSkeletonDir(String skeletonDir) {
		this.skeletonDir = skeletonDir;
	}

	public Map<String, String> getSkeletonProperties() {
		return skeletonProperties;
	}

	public Map<IEnvironment.SkeletonType, String> getSkeletons() {
		return skeletons;
	}

	/**
	 * Keeps the caller's map itself rather than a copy, so later changes to it show through
	 * getSkeletons.
	 */
	public void setSkeletons(Map<IEnvironment.SkeletonType, String> skeletons) {
		this.skeletons = skeletons;
	}
}
