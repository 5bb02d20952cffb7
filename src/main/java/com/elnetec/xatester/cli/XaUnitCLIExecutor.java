package com.elnetec.xatester.cli;

import com.elnetec.totaltest.common.constants.Constants;
import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;
import com.elnetec.xatester.clientapi.ConfigEnvironment;
import com.elnetec.xatester.clientapi.Connection;
import com.elnetec.xatester.clientapi.Environment;
import com.elnetec.xatester.clientapi.IComponentDataService;
import com.elnetec.xatester.clientapi.IElnetecEnterpriseServices;
import com.elnetec.xatester.clientapi.IElnetecEnterpriseServices.ElnetecEnterpriseServices;
import com.elnetec.xatester.clientapi.ILicenseServerService;
import com.elnetec.xatester.clientapi.ILicenseServerService.ServerToken;
import com.elnetec.xatester.clientapi.LocalRepository;
import com.elnetec.xatester.clientapi.Program;
import com.elnetec.xatester.clientapi.XaExecutor;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ExecutionContext;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.elnetec.xatester.xaunit.parsers.ExecutionContextParser;
import com.elnetec.xatester.xaunit.parsers.XaSuiteSerializer;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.OSType;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.SocketType;
import com.elnetec.xatester.xaunit.suite.IXaSuite;
import com.elnetec.xatester.xaunit.suite.IXaSuiteResult;
import com.elnetec.xatester.xaunit.suite.XaSuite;
import com.elnetec.xatester.xaunit.util.SSLHelper;
import com.elnetec.xatester.xaunit.util.SonarTestOutputGenerator;
import com.elnetec.xatester.xaunit.util.SonarTestOutputGenerator.Version;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.jdom2.JDOMException;

import retrofit2.Response;

/**
 * The XaUnit Executor is the main interface between this CLI and the XaUnit unit testing capability.
 * It takes the input to the CLI and creates the XaExecutor.
 *
 */
public class XaUnitCLIExecutor {
	private static final String QUESTION = "?";
	private static final String ASTERISK = "*";
	private static final String DOT = ".";
	private static final String DOT_ASTERISK = ".*";
	private static final String BACKSLASH_DOT = "\\.";
	private static final String SUITE_SUFFIX = ".cli.suite";

	private static final TotalTestLogger logger = TotalTestLoggerFactory.getLogger(XaUnitCLIExecutor.class);

	boolean allowInvalidCertificates = false;
	private String token;
	private String authtoken;
	private ILicenseServerService service;
	private IComponentDataService componentService;
	private IElnetecEnterpriseServices cesService;
	private IEnvironment environment;
	private final String url;
	private String environmentId;
	private final IPath rootPath;
	private final boolean uploadResult;
	private final boolean recursive;
	private final boolean haltAtFailure;
	private final boolean copyReportsToResultFolder;
	private final boolean useXaUnitFiles;
	private final String userId;
	private final String password;
	private final IPath sourceCodeFolderPath;
	private final Version sonarVersion;
	private XaExecutor executor;
	private final Optional<IContext> context;
	private final String accountingInformation;
	private final String datasetHQLInfo;
	private final boolean useRepository;
	private final boolean compareJUnits;
	private final String launcher;
	private final Optional<List<String>> programNames;
	private final Optional<IPath> programNamesFilePath;
	private final boolean noReport;
	private final boolean noResult;
	private final boolean noJunit;
	private final boolean noSonar;
	private final Optional<String> ccRepository;
	private final Optional<String> ccSystem;
	private final Optional<String> ccTestid;
	private final boolean ccClearstats;
	private final Optional<Severity> logLevel;
	private final Optional<IPath> cfgPath;
	private final String cesURL;
	private final String cesUserId;
	private final String cesPassword;
	private final String siteid;
	private final String customerid;
	private final String fileAidServiceIp;
	private final String fileAidServicePort;
	private final String fileAidWorkspace;
	private final Map<String,String> contextVariables;
	private final Optional<IPath> runnerJcl;
	private final Optional<String> host;
	private final Optional<String> port;
	private final Optional<String> datasetHlq;
	private final Optional<String> codePage;
	private final Optional<String> encryptionProtocol;
	private final Optional<String> ccProgramType;
	private final String keystore;
	private final String keystorePassword;
	private final String certificate;
	private final String certificateAlias;
	private boolean passticket;

	/**
	 * Builder for the XaUnitCLIExecutor
	 */
	public static class Builder {
		private String url;
		private String environmentId;
		private IPath rootPath;
		private boolean uploadResult = true;
		private boolean recursive = true;
		private boolean haltAtFailure;
		private boolean useXaUnitFiles = false;
		private String userId;
		private String password;
		private IPath sourceCodeFolderPath = new Path("cobol");
		private Version sonarVersion = SonarTestOutputGenerator.Version.V6;
		private String accountingInformation;
		private String datasetHQLInfo;
		private boolean useRepository = true;
		private boolean compareJUnits;
		private String launcher;
		private Optional<List<String>> programNames = Optional.absent();
		private Optional<IPath> programNamesFilePath = Optional.absent();
		private boolean noReport;
		private boolean noResult;
		private boolean noJunit;
		private boolean noSonar;
		private Optional<String> ccRepository = Optional.absent();
		private Optional<String> ccSystem = Optional.absent();
		private Optional<String> ccTestid = Optional.absent();
		private boolean ccClearstats;
		private Optional<Severity> logLevel = Optional.absent();
		private Optional<IPath> cfgPath = Optional.absent();
		private String cesURL;
		private String cesUserId;
		private String cesPassword;
		private String siteid;
		private String customerid;
		private String fileAidServiceIp;
		private String fileAidServicePort;
		private String fileAidWorkspace;
		private Map<String, String> contextVariables = new HashMap<>();
		private Optional<IPath> runnerJcl = Optional.absent();
		private Optional<String> host = Optional.absent();
		private Optional<String> port = Optional.absent();
		private Optional<String> datasetHlq = Optional.absent();
		private Optional<String> codePage = Optional.absent();
		private Optional<String> encryptionProtocol = Optional.absent();
		private Optional<String> ccProgramType = Optional.absent();
		private String keystore;
		private String keystorePassword;
		private String certificate;
		private String certificateAlias;
		private boolean passticket;
		private boolean copyReportsToResultFolder;
		private Optional<IContext> context = Optional.absent();

		/**
		 * sets context
		 * @param context context
		 * @return builder
		 */
		public Builder setContext(IContext context) {
			this.context = Optional.fromNullable(context);
			return this;
		}

		/**
		 * sets context variables
		 * @param contextVariablesMap context variables
		 * @return builder
		 */
		public Builder setContextVariables(Map<String, String> contextVariablesMap) {
			// The values are merged into the existing map rather than replacing it, so repeated
			// calls accumulate, and a later key overwrites an earlier one.
			this.contextVariables.putAll(contextVariablesMap);
			return this;
		}

		/**
		 * sets runner jcl
		 * @param runnerJcl optional value
		 * @return builder
		 */
		public Builder setRunnerJclPath(Optional<IPath> runnerJcl) {
			this.runnerJcl = runnerJcl;
			return this;
		}

		/**
		 * sets host
		 * @param host optional value
		 * @return builder
		 */
		public Builder setHost(Optional<String> host) {
			this.host = host;
			return this;
		}

		/**
		 * sets port
		 * @param port optional value
		 * @return builder
		 */
		public Builder setPort(Optional<String> port) {
			this.port = port;
			return this;
		}

		/**
		 * sets use XaUnit files flag
		 * @param useXaUnitFiles flag
		 * @return builder
		 */
		public Builder setUseXaUnitFiles(boolean useXaUnitFiles) {
			this.useXaUnitFiles = useXaUnitFiles;
			return this;
		}

		/**
		 * sets Sonar version
		 * @param sonarVersion version
		 * @return builder
		 */
		public Builder setSonarVersion(Version sonarVersion) {
			this.sonarVersion = sonarVersion;
			return this;
		}

		/**
		 * sets source code folder path
		 * @param sourceCodeFolderPath source code folder path
		 * @return builder
		 */
		public Builder setSourceCodeFolderPath(IPath sourceCodeFolderPath) {
			this.sourceCodeFolderPath = sourceCodeFolderPath;
			return this;
		}

		/**
		 * sets copy reports to result folder flag
		 * @param copyReportsToResultFolder flag
		 * @return builder
		 */
		public Builder setCopyReportsToResultFolder(boolean copyReportsToResultFolder) {
			this.copyReportsToResultFolder = copyReportsToResultFolder;
			return this;
		}

		/**
		 * set user ID
		 * @param userId user ID
		 * @return builder
		 */
		public Builder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		/**
		 * set password
		 * @param password password
		 * @return builder
		 */
		public Builder setPassword(String password) {
			this.password = password;
			return this;
		}

		/**
		 * set server URL
		 * @param url URL
		 * @return builder
		 */
		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		/**
		 * set environment ID
		 * @param environmentId environment ID
		 * @return builder
		 */
		public Builder setEnvironmentId(String environmentId) {
			this.environmentId = environmentId;
			return this;
		}

		/**
		 * set root path
		 * @param rootPath root path
		 * @return builder
		 */
		public Builder setRootPath(IPath rootPath) {
			this.rootPath = rootPath;
			return this;
		}

		/**
		 * set upload result flag
		 * @param uploadResult flag
		 * @return builder
		 */
		public Builder setUploadResult(boolean uploadResult) {
			this.uploadResult = uploadResult;
			return this;
		}

		/**
		 * set recursive flag
		 * @param recursive flag
		 * @return builder
		 */
		public Builder setRecursive(boolean recursive) {
			this.recursive = recursive;
			return this;
		}

		/**
		 * set halt at failure flag
		 * @param haltAtFailure flag
		 * @return builder
		 */
		public Builder setHaltAtFailure(boolean haltAtFailure) {
			this.haltAtFailure = haltAtFailure;
			return this;
		}

		/**
		 * set account information
		 * @param accountingInformation account information
		 * @return builder
		 */
		public Builder setAccountingInformation(String accountingInformation) {
			this.accountingInformation = accountingInformation;
			return this;
		}

		/**
		 * set dataset HQL
		 * @param datasetHQLInfo dataset HQL
		 * @return builder
		 */
		public Builder setDatasetHQLInfo(String datasetHQLInfo) {
			this.datasetHQLInfo = datasetHQLInfo;
			return this;
		}

		/**
		 * set use repository flag
		 * @param useRepository flag
		 * @return builder
		 */
		public Builder setUseRepository(boolean useRepository) {
			this.useRepository = useRepository;
			return this;
		}

		/**
		 * set compare JUnits flag
		 * @param compareJUnits flag
		 * @return builder
		 */
		public Builder setCompareJUnits(boolean compareJUnits) {
			this.compareJUnits = compareJUnits;
			return this;
		}

		/**
		 * set launcher
		 * @param launcher launcher
		 * @return builder
		 */
		public Builder setLauncher(String launcher) {
			this.launcher = launcher;
			return this;
		}

		/**
		 * set program names
		 * @param programNames program names
		 * @return builder
		 */
		public Builder setProgramNames(Optional<List<String>> programNames) {
			this.programNames = programNames;
			return this;
		}

		/**
		 * set program names file path
		 * @param programNamesFilePath program names file path
		 * @return builder
		 */
		public Builder setProgramNamesFilePath(Optional<IPath> programNamesFilePath) {
			this.programNamesFilePath = programNamesFilePath;
			return this;
		}

		/**
		 * set no report flag
		 * @param noReport flag
		 * @return builder
		 */
		public Builder setNoReport(boolean noReport) {
			this.noReport = noReport;
			return this;
		}

		/**
		 * set no result flag
		 * @param noResult flag
		 * @return builder
		 */
		public Builder setNoResult(boolean noResult) {
			this.noResult = noResult;
			return this;
		}

		/**
		 * set no JUnit flag
		 * @param noJunit flag
		 * @return builder
		 */
		public Builder setNoJunit(boolean noJunit) {
			this.noJunit = noJunit;
			return this;
		}

		/**
		 * set no Sonar flag
		 * @param noSonar flag
		 * @return builder
		 */
		public Builder setNoSonar(boolean noSonar) {
			this.noSonar = noSonar;
			return this;
		}

		/**
		 * set cli flag
		 * @param cli flag
		 * @return builder
		 */
		public Builder setCli(boolean cli) {
			// ignore the value, we are running from a CLI
			if (!cli) {
				logger.debug("Attempting to set CLI to false when running from CLI.");
			}
			return this;
		}

		/**
		 * set CC repository
		 * @param ccRepository
		 * @return builder
		 */
		public Builder setCcRepository(Optional<String> ccRepository) {
			this.ccRepository = ccRepository;
			return this;
		}

		/**
		 * set CC system
		 * @param ccSystem
		 * @return builder
		 */
		public Builder setCcSystem(Optional<String> ccSystem) {
			this.ccSystem = ccSystem;
			return this;
		}

		/**
		 * set CC test ID
		 * @param ccTestid
		 * @return builder
		 */
		public Builder setCcTestid(Optional<String> ccTestid) {
			this.ccTestid = ccTestid;
			return this;
		}

		/**
		 * set CC clear stats flag
		 * @param ccClearstats flag
		 * @return builder
		 */
		public Builder setCcClearstats(boolean ccClearstats) {
			this.ccClearstats = ccClearstats;
			return this;
		}

		/**
		 * set log level
		 * @param logLevel logLevel
		 * @return builder
		 */
		public Builder setLogLevel(Optional<Severity> logLevel) {
			this.logLevel = logLevel;
			return this;
		}

		/**
		 * set configuration path
		 * @param cfgPath configuration path
		 * @return builder
		 */
		public Builder setCfgPath(Optional<IPath> cfgPath) {
			this.cfgPath = cfgPath;
			return this;
		}

		/**
		 * set CES server URL
		 * @param cesURL server URL
		 * @return builder
		 */
		public Builder setCesURL(String cesURL) {
			this.cesURL = cesURL;
			return this;
		}

		/**
		 * set CES user ID
		 * @param cesUserId user ID
		 * @return builder
		 */
		public Builder setCesUserId(String cesUserId) {
			this.cesUserId = cesUserId;
			return this;
		}

		 /**
		 * set CES password
		 * @param cesPassword password
		 * @return builder
		 */
		public Builder setCesPassword(String cesPassword) {
			this.cesPassword = cesPassword;
			return this;
		}

		/**
		 * set site ID
		 * @param siteid site ID
		 * @return builder
		 */
		public Builder setSiteid(String siteid) {
			this.siteid = siteid;
			return this;
		}

		/**
		 * set customer ID
		 * @param customerid customer ID
		 * @return builder
		 */
		public Builder setCustomerid(String customerid) {
			this.customerid = customerid;
			return this;
		}

		/**
		 * set FileAid service IP
		 * @param fileAidServiceIp IP
		 * @return builder
		 */
		public Builder setFileAidServiceIp(String fileAidServiceIp) {
			this.fileAidServiceIp = fileAidServiceIp;
			return this;
		}

		 /**
		 * set FileAid service port
		 * @param fileAidServicePort port
		 * @return builder
		 */
		public Builder setFileAidServicePort(String fileAidServicePort) {
			this.fileAidServicePort = fileAidServicePort;
			return this;
		}

		 /**
		 * set FileAid workspace
		 * @param fileAidWorkspace workspace
		 * @return builder
		 */
		public Builder setFileAidWorkspace(String fileAidWorkspace) {
			this.fileAidWorkspace = fileAidWorkspace;
			return this;
		}

		/**
		 * set dataset high level qualifier
		 * @param datasetHlq qualifier
		 * @return builder
		 */
		public Builder setDatasetHlq(Optional<String> datasetHlq) {
			this.datasetHlq = datasetHlq;
			return this;
		}

		/**
		 * set code page
		 * @param codePage code page
		 * @return builder
		 */
		public Builder setCodePage(Optional<String> codePage) {
			this.codePage = codePage;
			return this;
		}

		/**
		 * set encryption protocol
		 * @param encryptionProtocol protocol
		 * @return builder
		 */
		public Builder setEncryptionProtocol(Optional<String> encryptionProtocol) {
			this.encryptionProtocol = encryptionProtocol;
			return this;
		}

		/**
		 * set CC program type
		 * @param ccProgramType program type
		 * @return builder
		 */
		public Builder setCCProgramType(Optional<String> ccProgramType) {
			this.ccProgramType = ccProgramType;
			return this;
		}

		 /**
		 * set keystore
		 * @param keystore keystore
		 * @return builder
		 */
		public Builder setKeystore(String keystore) {
			this.keystore = keystore;
			return this;
		}

		 /**
		 * set keystore password
		 * @param keystorePassword password
		 * @return builder
		 */
		public Builder setKeystorepassword(String keystorePassword) {
			this.keystorePassword = keystorePassword;
			return this;
		}

		 /**
		 * set certificate
		 * @param certificate certificate
		 * @return builder
		 */
		public Builder setCertificate(String certificate) {
			this.certificate = certificate;
			return this;
		}

		 /**
		 * set certificate alias
		 * @param certificateAlias alias
		 * @return builder
		 */
		public Builder setCertificateAlias(String certificateAlias) {
			this.certificateAlias = certificateAlias;
			return this;
		}

		 /**
		 * set pass ticket flag
		 * @param passticket flag
		 * @return builder
		 */
		public Builder setPassticket(boolean passticket) {
			this.passticket = passticket;
			return this;
		}

		/**
		 * Builds this
		 * @return this
		 */
		public XaUnitCLIExecutor build() {
			Preconditions.checkArgument(rootPath != null, "root path must be set");
			// This requires either an environment id or both host and port, because
			// getEnvironment() resolves the environment from one of them.
			Preconditions.checkArgument(environmentId != null || (host.isPresent() && port.isPresent()), "environmentId or host+port must be set");
			// The repository setting is derived from the URL and overrides setUseRepository(). Any
			// non-empty URL means server mode.
			useRepository = !Strings.isNullOrEmpty(url);
			return new XaUnitCLIExecutor(this);
		}
	}

	private XaUnitCLIExecutor(Builder b) {
		this.url = b.url;
		this.environmentId = b.environmentId;
		this.rootPath = b.rootPath;
		this.recursive = b.recursive;
		this.uploadResult = b.uploadResult;
		this.haltAtFailure = b.haltAtFailure;
		this.userId = b.userId;
		this.password = b.password;
		this.copyReportsToResultFolder = b.copyReportsToResultFolder;
		this.sourceCodeFolderPath = b.sourceCodeFolderPath;
		this.sonarVersion = b.sonarVersion;
		this.useXaUnitFiles = b.useXaUnitFiles;
		this.context = b.context;
		this.accountingInformation = b.accountingInformation;
		this.datasetHQLInfo = b.datasetHQLInfo;
		this.useRepository = b.useRepository;
		this.compareJUnits = b.compareJUnits;
		this.launcher = b.launcher;
		this.programNames = b.programNames;
		this.programNamesFilePath = b.programNamesFilePath;
		this.noReport = b.noReport;
		this.noResult = b.noResult;
		this.noJunit = b.noJunit;
		this.noSonar = b.noSonar;
		this.ccRepository = b.ccRepository;
		this.ccSystem = b.ccSystem;
		this.ccTestid = b.ccTestid;
		this.ccClearstats = b.ccClearstats;
		this.logLevel = b.logLevel;
		this.cfgPath = b.cfgPath;
		this.cesURL = b.cesURL;
		this.cesUserId = b.cesUserId;
		this.cesPassword = b.cesPassword;
		this.siteid = b.siteid;
		this.customerid = b.customerid;
		this.fileAidServiceIp = b.fileAidServiceIp;
		this.fileAidServicePort = b.fileAidServicePort;
		this.fileAidWorkspace = b.fileAidWorkspace;
		this.contextVariables = b.contextVariables;
		this.runnerJcl = b.runnerJcl;
		this.host = b.host;
		this.port = b.port;
		this.datasetHlq = b.datasetHlq;
		this.codePage = b.codePage;
		this.encryptionProtocol = b.encryptionProtocol;
		this.ccProgramType = b.ccProgramType;
		this.keystore = b.keystore;
		this.keystorePassword = b.keystorePassword;
		this.certificate = b.certificate;
		this.certificateAlias = b.certificateAlias;
		this.passticket = b.passticket;
	}

	private void initiate() throws IOException, JDOMException {
		// No need to run twice.
		if (this.environment == null) {
			if (useRepository) {
				logger.info("Initiating connection to server by getting token and environment information");
				// invalid certificates are never allowed when a certificate is set
				if (certificate !=null && !certificate.isEmpty()) {
					allowInvalidCertificates = false;
				}
				service = createService(url, allowInvalidCertificates);
				componentService = createComponentService(url, allowInvalidCertificates);
				cesService = createCESService(url, allowInvalidCertificates);
				// Check if CES is new enough to support new header format which is used for security mode check and basic auth
				if(isUpdatedCESVersion()) {
					StringBuilder cred64 = new StringBuilder();
					if (isSecurityEnabled()) {
						// security is turned on, both basic auth and x509 are available
						if ((cesUserId != null) && (cesPassword != null)) {
							cred64.append("Basic ");
							// Assemble the basic auth. header
							cred64.append(Base64.encodeBase64String((new StringBuilder().append(cesUserId).append(":").append(cesPassword)).toString().getBytes()));
							token = cred64.toString();
							authtoken = cred64.toString();
						} else if ((certificate !=null)&&(!certificate.isEmpty())){
							// if user ID/PW not specified, x509 authentication is used
							cred64.append("X509 ");
							cred64.append(certificate);
							// For X509 only authtoken carries the certificate. The token is a
							// fixed client name.
							token = "TotalTestCLI";
							authtoken = cred64.toString();
						}
					} else {
						// security is turned off, an empty basic auth header is used
						cred64.append("Basic ");
						token = cred64.toString();
						authtoken = cred64.toString();
					}
				} else {
				// CES is at an older version, only the old service can be used to maintain backwards compatibility
					token = getToken();
					authtoken= getToken();
				}
			}
			// Used to match host and port to environment ID
			environment = getEnvironment();
			// environmentId is overwritten with the resolved environment's id, including the
			// host:port-derived id, which later filtering in processSelectedContextFiles compares
			// against.
			environmentId = environment.getId();

			// The final/full executor
			executor = XaExecutor
					.createBuilder()
					.setComponentService(componentService)
					.setEnvironment(environment)
					.setService(service)
					.setHaltAtFailure(haltAtFailure)
					.setRootPath(rootPath)
					.setToken(token)
					.setAuthorizationToken(authtoken)
					.setUploadResult(uploadResult)
					.setUserId(userId)
					.setPassword(password)
					.setCopyReportsToResultFolder(copyReportsToResultFolder)
					.setSourceCodeFolder(sourceCodeFolderPath)
					.setSonarVersion(sonarVersion)
					.setContext(context)
					.setAccountInformation(accountingInformation)
					.setDatasetHQLInfo(datasetHQLInfo)
					.setUseRepository(useRepository)
					.setCompareJUnits(compareJUnits)
					.setLauncher(launcher)
					.setNoReport(noReport)
					.setNoResult(noResult)
					.setNoJunit(noJunit)
					.setNoSonar(noSonar)
					.setCli(true)
					.setCcRepository(ccRepository)
					.setCcSystem(ccSystem)
					.setCcTestid(ccTestid)
					.setCcProgramType(ccProgramType)
					.setCcClearstats(ccClearstats)
					.setLogLevel(logLevel)
					.setCesURL(cesURL)
					.setCesUserId(cesUserId)
					.setCesPassword(cesPassword)
					.setSiteid(siteid)
					.setCustomerid(customerid)
					.setFileAidServiceIp(fileAidServiceIp)
					.setFileAidServicePort(fileAidServicePort)
					.setFileAidWorkspace(fileAidWorkspace)
					.setContextVariables(this.contextVariables)
					.setKeystore(keystore)
					.setKeystorePassword(keystorePassword)
					.setCertificate(certificate)
					.setCertificateAlias(certificateAlias)
					.setRunnerJclPath(runnerJcl)
					.setPassticket(passticket)
					.build();
		}
	}

	/**
	 * Returns true if security is enabled on CES (i.e. if the value of the security mode is "LDAP", "INTERNAL", or "X509")
	 * @return true if security
	 */
	private boolean isSecurityEnabled() {
		boolean isSecurityEnabled = false;
		try {
			Response<ElnetecEnterpriseServices> response = cesService.getSecurityMode().execute();
			if (response.isSuccessful()) {
				String authenticationMode = response.body().getSecurityMode().getAuthenticationMode();
				// The security mode is matched ignoring case. Any other mode, a failed response or
				// an exception counts as security off.
				if (authenticationMode.equalsIgnoreCase("LDAP") || authenticationMode.equalsIgnoreCase("INTERNAL") || authenticationMode.equalsIgnoreCase("X509")){
					isSecurityEnabled = true;
				} else {
					isSecurityEnabled = false;
				}
			}
		} catch (Exception e) {
			logger.warn("Exception encountered in determining CES security for URL :" + this.url);
		}
		return (isSecurityEnabled);
	}

	/**
	 * Returns true if the new version of CES is in use (i.e. 20.05 or newer).
	 * If an exception is reached, for example because the version API can not be called,
	 * this returns false.
	 * @return true if updated
	 */
	private boolean isUpdatedCESVersion() {
		boolean isUpdatedCESVersion = false;
		try {
			Response<ElnetecEnterpriseServices> response = cesService.getVersion().execute();
			if (response.isSuccessful()) {
				String version = response.body().getCesVersionResponse().getProductVersion().getVersion();
				String[] version2Parts = StringUtils.split(version,'.');
				int cesMajor = Integer.parseInt(version2Parts[0]);
				int cesMinor = Integer.parseInt(version2Parts[1]);				
				// Versions 20.5 or newer count as updated. Example: "20.05.01" gives major 20 and
				// minor 5, which is true, while "20.04" is false. A version with fewer than two
				// parts throws, is caught, and gives false.
				if ((cesMajor >= 21 || (cesMajor == 20 && cesMinor >= 5))){
					isUpdatedCESVersion = true;
				} else {
					isUpdatedCESVersion = false;
				}
			}
		} catch (Exception e) {
			logger.warn("Exception encountered in determining the CES version for URL:" + this.url);
		}
		return isUpdatedCESVersion;
	}

	/**
	 * Creates the Elnetec Enterprise Services service
	 *
	 * @param baseServerUrl the base server URL, maybe with "totaltestapi" at the end, so it must be trimmed
	 * @param allowInvalidCertificates true if invalid certificates are accepted
	 * @return the service
	 */
	private static IElnetecEnterpriseServices createCESService(String baseServerUrl, boolean allowInvalidCertificates) {
		String url = baseServerUrl;
		// trim the URL so it is the base server URL
		int pathBegin = url.lastIndexOf("/totaltestapi");
		String serverUrl = url;
		if (pathBegin > -1){
			serverUrl = url.substring(0, pathBegin);
		}
		// create retrofit service object for Elnetec Enterprise Services
		logger.info("CES Service created from URL :" + serverUrl);
		// The same timeouts, 10 and 300, are used for all three services. Their units are defined
		// by SSLHelper.
		return SSLHelper.createRetrofitBuilder(serverUrl, 10, 300, allowInvalidCertificates)
				.build()
				.create(IElnetecEnterpriseServices.class);
	}

	/**
	 * Creates the license server service
	 *
	 * @param serverUrl the base server URL
	 * @param allowInvalidCertificates true if invalid certificates are accepted
	 * @return the service
	 */
	private static ILicenseServerService createService(String serverUrl, boolean allowInvalidCertificates) {
		return SSLHelper.createRetrofitBuilder(serverUrl, 10, 300, allowInvalidCertificates)
				.build()
				.create(ILicenseServerService.class);
	}

	/**
	 * Creates the component data service
	 *
	 * @param serverUrl the base server URL
	 * @param allowInvalidCertificates true if invalid certificates are accepted
	 * @return the component service
	 */
	private static IComponentDataService createComponentService(String serverUrl, boolean allowInvalidCertificates) {
		return SSLHelper.createRetrofitBuilder(serverUrl, 10, 300, allowInvalidCertificates)
				.build()
				.create(IComponentDataService.class);
	}

	/**
	 * This gets the token to be used in the other REST calls.
	 * @return the token
	 * @throws IOException
	 */
	private String getToken() throws IOException {
		logger.info("Getting token from server");
		Response<ServerToken> response = service.authenticate().execute();
		if (!response.isSuccessful()) {
			logger.error("Uable to get a token from server. " + response.message());
			logger.error(response.toString());
			logger.error(response.errorBody().string());
			throw new IOException("Unable authenticate at server. " + response.message());
		}
		return response.body().getToken();
	}

	/**
	 * Gets the environment from the server, from the local folder repository or from host and port
	 * @return the environment, only one
	 * @throws IOException
	 * @throws JDOMException
	 */
	private IEnvironment getEnvironment() throws IOException, JDOMException {
		if (useRepository) {
			Environment env = null;
			Connection conn = null;
			if (this.host.isPresent()) {
				logger.debug("Getting all environments from server to match host+port and find environmentId");
				Response<List<Environment>> environmentResponse = service.getEnvironments(token, authtoken).execute();
				if (!environmentResponse.isSuccessful()) {
					logger.error("Uable to get Environments from server. " + environmentResponse.message());
					if (environmentResponse.message().contains("Unauthorized")) {
						logger.error("If CES requires authentication, validate the CES credential in the CLI arguments");
					}
					logger.error(environmentResponse.toString());
					logger.error(environmentResponse.errorBody().string());
					throw new IOException("Unable to get environments from server. " + environmentResponse.message());
				}
				Response<List<Connection>> connectionResponse = service.getConnections(token, authtoken).execute();
				if (!connectionResponse.isSuccessful()) {
					logger.error("Uable to get Connections from server. {}", connectionResponse.message());
					logger.error(connectionResponse.toString());
					logger.error(connectionResponse.errorBody().string());
					throw new IOException("Unable to get connections from server. " + connectionResponse.message());
				}
				// Host and connection addresses are both resolved to an IP before comparing, so a
				// hostname and its IP count as a match. The first matching connection wins.
				String hostIp = LocalRepository.getIpAddress(this.host.get());
				logger.trace("Found ip address for host:{}, ip:{}", this.host.get(), hostIp);
				int portInt = Integer.parseInt(this.port.get());
				for (Connection connection : connectionResponse.body()) {
					String conIp = LocalRepository.getIpAddress(connection.getIpaddress());
					logger.trace("Checking if defined host+port matches connection: {}, connectionId:{}, ip:{}, port:{}", connection.getIpaddress(), connection.getId(), conIp,
							connection.getPort());
					if (hostIp.equals(conIp) && portInt == connection.getPort()) {
						logger.trace("Found connection with matching ip+port with connectionId: {}", connection.getId());
						conn = connection;
						break;
					}
				}
				if (conn == null) {
					logger.error("No connections/environments found at the server that match the host:{} and port:{}", this.host.get(), this.port.get());
					throw new IllegalArgumentException("No connections/environent found for the provided host and port");
				}
				// get the environment ID
				for (Environment environment : environmentResponse.body()) {
					logger.trace("Checking if environment matches connectionId.  Label:{}, environmentId:{} connectionId:{}",environment.getLabel(),environment.getId(), environment.getConnectionId());
					// Only an environment of BATCH type bound to the matched connection is
					// accepted. The first one found is used.
					if (environment.getEnvironmentTypeId().equalsIgnoreCase(HostRequestMessage.RuntimeType.BATCH.name()) &&  environment.getConnectionId().equalsIgnoreCase(conn.getId())) {
						env = environment;
						environmentId = env.getId();

						logger.trace("Found environment which matches the connectionId.  Label:{}, environmentId:{} ",environment.getLabel(),environment.getId());
						break;
					}
				}
				if (env == null) {
					logger.error("No BATCH environments found at the server that match the host:{} and port:{}", this.host.get(), this.port.get());
					throw new IllegalArgumentException("No environent found for the provided host and port");
				}
				logger.debug("Environment with id:{} found from host:{} and port:{}", environmentId, this.host.get(), this.port.get());

			} else {
				// get environment
				logger.debug("Getting Environment from server from environmentId: {}", environmentId);
				Response<Environment> environmentResponse = service.getEnvironment(environmentId, token, authtoken).execute();
				if (!environmentResponse.isSuccessful()) {
					logger.error("Uable to get Environment from server. " + environmentResponse.message());
					logger.error(environmentResponse.toString());
					if (environmentResponse.message().contains("Unauthorized")) {
						logger.error("If CES requires authentication, validate the CES credential in the CLI arguments");
					}
					logger.error(environmentResponse.errorBody().string());
					throw new IOException("Unable to get environment from server. " + environmentResponse.message());
				}
				env = environmentResponse.body();

				// get connection
				logger.debug("Getting Connection from server from connectionId: {}", env.getConnectionId());
				Response<Connection> connectionResponse = service.getConnection(env.getConnectionId(), token, authtoken).execute();
				if (!connectionResponse.isSuccessful()) {
					logger.error("Uable to get Connection from server. " + connectionResponse.message());
					logger.error(connectionResponse.toString());
					logger.error(connectionResponse.errorBody().string());
					throw new IOException("Unable to get connection from server. " + connectionResponse.message());
				}
				conn = connectionResponse.body();
				logger.debug("conn with id:{} found from Environment:{}", conn.getId(), environmentId);
			}
			return new ConfigEnvironment(env, conn);
		}
		// Without a server URL, a configuration path selects the local repository.
		if (cfgPath.isPresent()) {
			// local repos
			IPath repoPath = rootPath.append("TotalTestConfiguration");
			if (cfgPath.isPresent()) {
				repoPath = cfgPath.get();
			}
			logger.debug("Getting Environment from local folder repository: {}", repoPath.toString());
			Preconditions.checkArgument(repoPath.toFile().exists(),
					"The directory for the local folder repository does not exist. Either create a local file based repository or use a remote repository server with the server option");

			LocalRepository localRepository = new LocalRepository();
			localRepository.load(repoPath);
			logger.debug("Number of environments from local repository: {}", localRepository.getEnvironments().size());

			// If cfgdir and (host and port) are specified, check if the one in the local configuration matches, otherwise error
			if (this.host.isPresent() && this.port.isPresent()) {
				if (!localRepository.getEnvironment(this.host.get(), this.port.get()).isPresent()) {
					logger.error("The connection with host: {}  port: {} does not exist in the local folder repository", this.host.get(), this.port.get());
					throw new IllegalArgumentException(
							"The connection with host: " + this.host.get() + "  port: " + this.port.get() + " does not exist in the local folder repository");
				} else {
					Environment cfgEnvironment = localRepository.getEnvironment(this.host.get(), this.port.get()).get();
					environmentId = cfgEnvironment.getId();
					Connection connection = localRepository.getConnection(localRepository.getEnvironment(this.host.get(), this.port.get()).get().getConnectionId()).get();
					// Any protocol other than "NONE", compared ignoring case, switches the socket
					// to encrypted. Otherwise the stored socket type is kept.
					if ((encryptionProtocol.isPresent()) && (!encryptionProtocol.get().equalsIgnoreCase("NONE"))){
						// If encryption type is not null and it is not "NONE", then this is going to be HCI_ENC
						connection.setSocketType(SocketType.HCI_ENC);
					} // otherwise the socket type of the connection is kept
					logger.info("Environment with id:{} found from host:{} and port:{}", environmentId, this.host.get(), this.port.get());
					return new ConfigEnvironment(cfgEnvironment, connection);
				}
			}
			// if just the environment ID is not in configuration, error
			if (!environmentId.isEmpty() && !localRepository.getEnvironment(environmentId).isPresent()) {
				logger.error("The environment with id: {} does not exist in the local folder repository", environmentId);
				throw new IllegalArgumentException("The environment with id: " + environmentId + " does not exist in the local folder repository");
			} else {
				return new ConfigEnvironment(localRepository.getEnvironment(environmentId).get(), localRepository.getConnection(localRepository.getEnvironment(environmentId).get().getConnectionId()).get());
			}

		} else if(host.isPresent() && port.isPresent()) {
			// if the environment ID is not at the server nor in the local configuration AND the host and port is specified, create in memory and do not error
			// Create a environment and connection to represent environment in this configuration
			Connection connection = new Connection();
			// The host:port string serves as the connection id, the environment id and the link
			// between the two. Example: "mvs1:16196".
			connection.setId(String.format("%s:%s", host.get(), port.get()));
			connection.setLabel(String.format("%s:%s", host.get(), port.get()));
			connection.setDescription(String.format("%s-%s", host.get(), port.get()));
			connection.setPort(Integer.parseInt(port.get()));
			connection.setIpaddress(host.get());
			if (codePage.isPresent()) {
				connection.setCodepage(codePage.get());
			} else {
				// When no code page is given, the code page defaults to "1047".
				connection.setCodepage("1047");
			}
			connection.setOs(OSType.ZOS);
			connection.setVersion("NEWEST");
			connection.setSocketType(SocketType.HCI);

			if(encryptionProtocol.isPresent()) {
				String protocol = encryptionProtocol.get();
				if (!protocol.equalsIgnoreCase("NONE")){
						// If encryption type is not null and it is not "NONE", then this is going to be HCI_ENC
						connection.setSocketType(SocketType.HCI_ENC);
				}
			}
			if (datasetHlq.isPresent()) {
				// An explicitly set datasetHQLInfo takes precedence over datasetHlq, but it is
				// only applied when datasetHlq is present.
				connection.setDatasetHighLevelQualifier(this.datasetHQLInfo != null ? this.datasetHQLInfo : this.datasetHlq.get());
			}
			// return simplified environment
			Environment cfgEnvironment = new Environment();
			cfgEnvironment.setEnvironmentTypeId(EnvironmentType.BatchEnvironmentType.getId());
			cfgEnvironment.setConnectionId(String.format("%s:%s", host.get(), port.get()));
			cfgEnvironment.setId(String.format("%s:%s", host.get(), port.get()));
			cfgEnvironment.setDescription(String.format("%s-%s", host.get(), port.get()));
			cfgEnvironment.setLabel(String.format("%s-%s", host.get(), port.get()));
			return new ConfigEnvironment(cfgEnvironment, connection);
		} else  {
			throw new IllegalArgumentException("The host and port must be specified when not using a repositiory or local configuration.");
		}
	}

	/**
	 * This method executes a Total Test context file
	 * @param ctxPath the context file to execute
	 * @return the result
	 * @throws IOException
	 * @throws ParseException
	 * @throws JDOMException
	 */
	public IXaSuiteResult executeTestCase(IPath ctxPath) throws IOException, ParseException, JDOMException {
		return executeTestCase(ctxPath,Optional.absent(),Optional.absent(),false);
	}

	/**
	 * This method executes a Total Test context file
	 * @param ctxPath
	 * @param suiteId
	 * @param suiteResultId
	 * @param last
	 * @return the result
	 * @throws IOException
	 * @throws ParseException
	 * @throws JDOMException
	 */
	public IXaSuiteResult executeTestCase(IPath ctxPath, Optional<String> suiteId, Optional<String> suiteResultId, boolean last) throws IOException, ParseException, JDOMException {
		logger.info("Executing file:{}", ctxPath.toString());
		// validate file
		if (!rootPath.isPrefixOf(ctxPath)) {
			throw new IOException("The file path to execute must be below the root path: " + rootPath.toString());
		}
		List<File> selectedFiles = new ArrayList<>();
		// .testscenario and .testsuite files are run through a sibling .context file with the same
		// base name. Example: "a/b.testscenario" uses "a/b.context".
		if (("testscenario".equalsIgnoreCase(ctxPath.getFileExtension())) || ("testsuite".equalsIgnoreCase(ctxPath.getFileExtension()))) {
			// if runner JCL is not given, check for the .context file. if neither exists, then dont execute it
			IPath unitContextFile = ctxPath.removeLastSegments(1).append(ctxPath.removeFileExtension().lastSegment()).addFileExtension("context");
			// Without a runner JCL and without an existing context file, the scenario is only
			// logged. The suite is still generated and executed with no context files.
			if ((!runnerJcl.isPresent()) && (!unitContextFile.toFile().exists())) {
				logger.error("Unable to execute unit test scenario file: {}, it will be excluded. The runner JCL has not been specified and there is no context file available", ctxPath);
			} else {
				if (runnerJcl.isPresent()) {
					// if runner JCL is present then the .context file is created here
					logger.debug("Runner JCL is present for the unit test scenario, the context file: {} is now being created", unitContextFile);
					initiate();
					UnitTestHelper.createContextFile(unitContextFile, ctxPath, runnerJcl.get(), getEnvironment());
				}
				selectedFiles.add(unitContextFile.toFile());
			}
		} else {
			selectedFiles.add(ctxPath.toFile());
		}
		// default folder for suites
		IPath folderPath = ctxPath.removeLastSegments(1);
		// When the file is in a "Scenarios" folder, the Suites folder is created next to it rather
		// than inside it.
		if (folderPath.lastSegment() != null && folderPath.lastSegment().equalsIgnoreCase("Scenarios")) {
			folderPath = folderPath.removeLastSegments(1);
		}
		IPath suitePath = folderPath.append("Suites");
		File suitesFolder = suitePath.toFile();
		if (!suitesFolder.exists()) {
			Files.createDirectory(suitesFolder.toPath());
		}
		String scenarioName = ctxPath.lastSegment();
		// Everything from the first dot onwards is dropped. Example: "x.y.context" gives "x", so
		// the suite file is "x.cli.suite". A name with no dot makes indexOf return -1, and
		// substring throws.
		scenarioName = scenarioName.substring(0,scenarioName.indexOf("."));
		suitePath = suitePath.append(scenarioName.concat(SUITE_SUFFIX));

		// initiate() also runs before the context file is written. This matters because
		// createContextFile above calls getEnvironment() itself, which with a repository needs the
		// service and token that initiate() sets. A second call does nothing.
		initiate();

		logger.info("Generating and saving suite file in: {}", suitePath.toString());
		IXaSuite xaSuite = XaSuite.createBuilder().setName("Generated suite for folder: " + folderPath.makeRelativeTo(rootPath))
				.setDescription("Generated suite by Topaz for Total Test CLI for folder on server: " + folderPath.toString()).addContextFiles(selectedFiles).build();

		XaSuiteSerializer.serialize(folderPath.append("Suites"), xaSuite, suitePath);
		return executor.executeSuite(suitePath, new NullProgressMonitor());
	}

	/**
	 * Executes a suite file
	 * @param suitePath the suite file to execute
	 * @return the result
	 * @throws IOException
	 * @throws JDOMException
	 * @throws ParseException
	 */
	public IXaSuiteResult executeSuite(IPath suitePath) throws IOException, JDOMException, ParseException {
		initiate();
		return executor.executeSuite(suitePath, new NullProgressMonitor());
	}

	/**
	 * returns external reference
	 *
	 * @param path    the path to the scenario
	 * @param rootPath the root path
	 * @return the external reference
	 */
	public static String getExternalReference(IPath path, IPath rootPath) {
		// An empty relative path, meaning path equals rootPath, falls back to the last segment of
		// the path.
		String externalReference = path.makeRelativeTo(rootPath).removeFileExtension().toString();
		if (externalReference.length() == 0) {
			// only file name
			externalReference = path.lastSegment();
		}
		return externalReference;
	}

	/**
	 * Finds all Total Test context files in a folder, generates a suite and executes it
	 *
	 * @param folderPath  the folder with the files.
	 * @param recursively true if recursive
	 * @return the final results
	 * @throws IOException    if the file has problems.
	 * @throws JDOMException
	 * @throws ParseException
	 */
	public IXaSuiteResult executeFolder(IPath folderPath, boolean recursively) throws IOException, JDOMException, ParseException {
		// Create a suite with all context file under the folder and execute
		// store the suite in the Suites folder, named <foldername>.cli.suite
		// look for suffix context as all of those are to be executed
		String fileName = useXaUnitFiles?"test scenarios (.scenario)":"context (.context)";
		logger.info("Finding {} files for directory:{}",fileName,folderPath.toString());
		if (programNames.isPresent()) {
			logger.info("Looking for test scenarios that have any on the program name(s) {} defined as Component under test", StringUtils.join(programNames.get(), ","));
		}
		// validate file
		if (!rootPath.isPrefixOf(folderPath)) {
			throw new IOException("The folder path to execute must be below the root path: " + rootPath.toString());
		}
		initiate();
		File folder = folderPath.toFile();
		if (!folder.exists()) {
			logger.error("The folder: {} does not exist",folderPath.toString());
			throw new FileNotFoundException("The folder does not exist");
		}
		// find all files under folder
		List<File> selectedFiles = findContextOrUnitFiles(folder);
		logger.info("Following files where found to match environment/program name criterias and will be added to suite that will be generated");
		logger.info("**************************************************");
		for (File file : selectedFiles){
			logger.info("* {}",file.getAbsolutePath());
		}
		logger.info("**************************************************");
		// default folder for suites
		IPath suitePath = null;
		// Like executeTestCase, a folder named "Scenarios" places its Suites folder at the sibling
		// level. lastSegment() is null for a root path, and this line would then throw.
		if (folderPath.lastSegment().equalsIgnoreCase("Scenarios")) {
			suitePath = folderPath.removeLastSegments(1).append("Suites");
		} else {
			suitePath = folderPath.append("Suites");
		}
		File suitesFolder = suitePath.toFile();
		if (!suitesFolder.exists()) {
			Files.createDirectory(suitesFolder.toPath());
		}
		suitePath = suitePath.append(folder.getName().concat(SUITE_SUFFIX));

		logger.info("Generating and saving suite file in: {}", suitePath.toString());
		IXaSuite xaSuite = XaSuite.createBuilder().setName("Generated suite for folder: " + folderPath.makeRelativeTo(rootPath))
				.setDescription("Generated suite by Topaz for Total Test CLI for folder on server: " + folderPath.toString()).addContextFiles(selectedFiles).build();

		XaSuiteSerializer.serialize(suitePath.removeLastSegments(1), xaSuite, suitePath);

		// An empty selection is only warned about. The empty suite is still executed and its
		// result returned.
		if (selectedFiles.size()==0) {
			logger.warn("No {} files were found that match the selected environment and/or programs names. We therefore end the test execution and return with a successful result",fileName);
		}
		return executor.executeSuite(suitePath, new NullProgressMonitor());
	}

	protected List<File> findContextOrUnitFiles(File folder) throws FileNotFoundException, IOException, JDOMException, ParseException {
		boolean findUnitTest = false;
		if(programNames.isPresent()){
			String nameList = programNames.get().toString();
			// The check runs against the List.toString() form, so a marker found anywhere in any
			// name switches on unit-test discovery. Examples are "X.TESTSCENARIO" or a name
			// containing "AUTO_SELECT". The check is case sensitive.
			if(nameList.contains(".TESTSCENARIO") || nameList.contains(".TESTSUITE") || nameList.contains("AUTO_SELECT")){
				findUnitTest = true;
			}
		}
		Iterator<File> allFiles = null;
		//runner jcl specified means we will run all test scenarios - no AUTO_SELECT and no context files if provided.
		if(runnerJcl.isPresent()){
			logger.debug("runner JCL was provided as parameter, we therefore look for .testscenario files only in the folder(s)");
			allFiles = FileUtils.iterateFiles(folder, new String[] {"testscenario"}, recursive);
			List<File> selectedFiles = new ArrayList<>();
			while (allFiles.hasNext()) {
				File file = allFiles.next();
				File unitContextFile = createUnitTestContext(file);
				selectedFiles.add(unitContextFile);
			}
			return processSelectedContextFiles(selectedFiles.iterator());
		} else if (! findUnitTest){
			allFiles = FileUtils.iterateFiles(folder, useXaUnitFiles ? Constants.FILE_EXTS_SCENARIO : Constants.FILE_EXTS_CONTEXT, recursive);
			return processSelectedContextFiles(allFiles);
		} else {
			//find the unit test files first then find a unique list of the context file
			String nameList = programNames.get().toString();
			if(! nameList.contains("AUTO_SELECT")) {		//specific names and types
				allFiles = FileUtils.iterateFiles(folder, Constants.FILE_EXTS_UNITTEST, recursive);
				List<File> selectedFiles = new ArrayList<>();
				while (allFiles.hasNext()) {
					File file = allFiles.next();
					logger.debug("Checking file: {} against program names pattern",file.getPath());
					if(isProgramUnderTest(file, programNames.get())) {
						logger.debug("Selected file: {} matchs program names pattern.",file.getPath());
						File unitContextFile = createUnitTestContext(file);
						selectedFiles.add(unitContextFile);
					}
				}
				// Files are selected by file-name pattern only. No environment or
				// component-under-test filter is applied on this path.
				return selectedFiles;
			} else {					//AUTO_SELECT
				// The TreeSet orders the selected tests by path and drops duplicates. A context
				// file generated twice for the same base name is kept only once.
				Set<File> selectedTests = new TreeSet<>();
				Set<File> suiteTestFolders = new HashSet<>();

				Collection<File> testSuites = FileUtils.listFiles(folder,new String[] {"testsuite"}, recursive);
				if(testSuites != null && !testSuites.isEmpty()){
					for (File testsuite : testSuites) {
						logger.debug("Selected unit test suit file: {}", testsuite.getPath());
						File unitContextFile = createUnitTestContext(testsuite);
						selectedTests.add(unitContextFile);

						//save scenario folder for test suite
						IPath suitePath = new Path(testsuite.getAbsolutePath());
						// Two segments are removed to get the test folder, for example
						// "T/Suites/x.testsuite" gives "T". Scenarios whose grandparent folder is
						// already covered by a suite are skipped, so they do not run twice.
						IPath suiteTestFolderPath = suitePath.removeLastSegments(2);
						suiteTestFolders.add(suiteTestFolderPath.toFile());
					}

					Collection<File> testScenarios = FileUtils.listFiles(folder,new String[] {"testscenario"}, recursive);
					for (File testscenario : testScenarios){
						//discover testscenario that are in separate folders from any testsuites
						IPath scenarioPath = new Path(testscenario.getAbsolutePath());
						IPath scenarioTestFolderPath = scenarioPath.removeLastSegments(2);
						if (!suiteTestFolders.contains(scenarioTestFolderPath.toFile())) {
							logger.debug("Selected unit test scenario file: {}", testscenario.getPath());
							File unitContextFile = createUnitTestContext(testscenario);
							selectedTests.add(unitContextFile);
						}
					}
				} else {
					Collection<File> testScenarios = FileUtils.listFiles(folder,new String[] {"testscenario"}, recursive);
					// With no test suites present, each .testscenario file is added through its
					// context file.
					for (File testscenario : testScenarios){
						selectedTests.add(createUnitTestContext(testscenario));
					}
				}
				return new ArrayList<File>(selectedTests);
			}
		}
	}

	protected File createUnitTestContext(File file) throws IOException, JDOMException{
		IPath filePath = new Path(file.getPath());
		IPath unitContextFile = filePath.removeLastSegments(1).append(filePath.removeFileExtension().lastSegment()).addFileExtension("context");
		if (runnerJcl.isPresent()) {
			// if JCL is absolute, we can use it directly. A relative path is prefixed with "../"
			if(runnerJcl.get().isAbsolute()){
				UnitTestHelper.createContextFile(unitContextFile, filePath, runnerJcl.get(), getEnvironment());
			} else {
				// A relative JCL path is prefixed with "../", which makes it relative to one level
				// above the file's folder. Example: "jcl/run.jcl" becomes "../jcl/run.jcl".
				IPath jclPath = new Path("../" + runnerJcl.get());
				UnitTestHelper.createContextFile(unitContextFile, filePath, jclPath, getEnvironment());
			}
			logger.debug("Created/Updated context file {}", unitContextFile.toString());
		} else if (cfgPath.isPresent()) {
			// Simplified lookup as it is assumed that the file for each scenario is made up in advance
			if (!unitContextFile.toFile().exists()) {
				String errorText = String.format("-cfgdir specified, but context file does %s not exist",unitContextFile.toString());
				logger.error(errorText);
				unitContextFile = null;
				throw new FileNotFoundException(errorText); // CLI stops here with appropriate error message
			}
			logger.debug("Using context file {}", unitContextFile.toString());
		}
		// When neither a runner JCL nor a configuration path is set, the derived .context path is
		// returned whether or not that file exists.
		return unitContextFile.toFile();
	}

	protected List<File> processSelectedContextFiles(Iterator<File> allFiles) throws FileNotFoundException, IOException, JDOMException, ParseException {
		List<File> selectedFiles = new ArrayList<>();
		List<Program> programs = new ArrayList<>();
		if (programNamesFilePath.isPresent()) {
			ProgramListUtil plUtil = new ProgramListUtil(programNamesFilePath.get());
			programs = plUtil.getRealPrograms();
			logger.info("Looking for test scenarios that have any on the program name(s) {} defined as Component under test", StringUtils.join(plUtil.getProgramNames(), ","));
		}
		while (allFiles.hasNext()) {
			File file = allFiles.next();
			logger.debug("Found file: {}", file.getPath());
			// scenario files are filtered by program names, context files also by their environment
			if (Constants.isScenarioFile(FilenameUtils.getExtension(file.getName()))) {
				// any scenario
				if (this.programNames.isPresent()) {
					// If the program names has been explicitly given as command line parameter, check if this scenario test any of the programs we search for
					IXaUnit xaUnit = XaUnitParser.parse(new FileInputStream(file), Optional.of(new Path(file.getPath())));
					if (hasProgramUnderTest(xaUnit)) {
						selectedFiles.add(file);
					} else {
						logger.debug(
								"The scenario does not test any of the programs to be tested. It is therefore skipped. Name has to be defined in the Component under test property");
					}
				} else if (this.programNamesFilePath.isPresent()) {
					// If the program names has been given with a file, check if this scenario test any of the programs we search for
					IXaUnit xaUnit = XaUnitParser.parse(new FileInputStream(file), Optional.of(new Path(file.getPath())));
					if (hasProgramUnderTest(xaUnit, programs)) {
						selectedFiles.add(file);
					} else {
						logger.debug(
								"The scenario does not test any of the programs to be tested. It is therefore skipped. Name has to be defined in the Component under test property");
					}
				} else {
					selectedFiles.add(file);
				}
			} else {
				// context
				try {
					ExecutionContext context = ExecutionContextParser.parseToBulder(FileUtils.readFileToString(file), Optional.of(new Path(file.getPath())))
							.setCli(true).buildWithoutCredentials();
					// Context files are only selected when their environment matches
					// environmentId. initiate() must therefore have resolved environmentId before
					// this point, which executeFolder does.
					if (environmentId.equalsIgnoreCase(context.getEnvironment().getId())) {
						// environment id is correct for file
						if (this.programNames.isPresent()) {
							// If the program names has been explicitly given as command line parameter, check if this scenario test
							// any of the programs we search for
							if (hasProgramUnderTest(context.getXaUnit())) {
								logger.debug("Context file contains correct environment, and the scenario tests the program {} which it in the list of programs to be tested", context.getXaUnit().getComponentNameUnderTest().get());
								selectedFiles.add(file);
							} else {
								logger.debug("Context file contains correct environment, but the scenario does not test any of the programs to be tested."
										+ " It is therefore skipped. Name has to be defined in the Component under test property of the scenario file");
							}

						} else if (this.programNamesFilePath.isPresent()) {
							// If the program names has been given with a file, check if this scenario test any of the programs we search for
							if (hasProgramUnderTest(context.getXaUnit(), programs)) {
								logger.debug("Context file contains correct environment, and the scenario tests the program {} which it in the list of programs to be tested", context.getXaUnit().getComponentNameUnderTest().get());
								selectedFiles.add(file);
							} else {
								logger.debug("Context file contains correct environment, but the scenario does not test any of the programs to be tested. "
										+ "It is therefore skipped. Name has to be defined in the Component under test property of the scenario file");
							}
						} else {
							logger.debug("Context file contains correct environment, it will be executed");
							selectedFiles.add(file);
						}
					} else {
						logger.debug("Environment id {} does not match the environment id that is to be executed, file is skipped", context.getEnvironment().getId());
					}
				} catch (JDOMException | ParseException e) {
					// skip files that can not be parsed
					logger.error("Unable to parse context file: {}, skipping it. Error: {}",file.getPath(), e.getMessage());
					logger.debug("Error details",e);
				}
			}
		}
		return selectedFiles;
	}

	/**
	 * Checks if the component under test is one of the program names.
	 *
	 * @param xaUnit the object with the test
	 * @return true if the program is under test
	 */
	protected boolean hasProgramUnderTest(IXaUnit xaUnit) {
		if (xaUnit.getComponentNameUnderTest().isPresent()) {
			// This overload only works when programNames is present. The callers only invoke it
			// after checking that.
			for (String programName : this.programNames.get()) {
				if (programName.trim().equalsIgnoreCase(xaUnit.getComponentNameUnderTest().get().trim())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if the component under test is one of the given programs.
	 *
	 * @param xaUnit the object with the test
	 * @param programs the programs to be tested
	 * @return true if the program is under test
	 */
	protected boolean hasProgramUnderTest(IXaUnit xaUnit, List<Program> programs) {
		// An empty program list never matches, so a program-names file with no entries selects no
		// scenarios.
		if (xaUnit.getComponentNameUnderTest().isPresent() && !programs.isEmpty()) {
			for (Program program : programs) {
				if (program.getProgramName().trim().equalsIgnoreCase(xaUnit.getComponentNameUnderTest().get().trim())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true for file pattern matching
	 * @param file the file
	 * @param namePatternList the name patterns, "?" and "*" are wildcards
	 * @return true if the file name matches any of the patterns
	 */
	private boolean isProgramUnderTest(File file, List<String> namePatternList) {
		String fileName = file.getName();
		for (String namePattern : namePatternList){
			namePattern = namePattern.trim();
			if(namePattern.contains(QUESTION) || namePattern.contains(ASTERISK)){

				//Create a regular expression from the full file name pattern
				String regexPattern = namePattern.replace(DOT,BACKSLASH_DOT);
				// Dots are escaped before "*" becomes ".*", so the dot that "*" introduces stays a
				// wildcard. Reversing these two replacements would escape that dot and turn "*"
				// into a literal "\." followed by "*". Example: "AB*.TESTSCENARIO" becomes
				// "AB.*\.TESTSCENARIO".
				regexPattern  = regexPattern.replace(ASTERISK, DOT_ASTERISK);
				// "?" is replaced last, so the single-character wildcard it produces is not
				// escaped by the dot step. Other regex metacharacters in a pattern, such as "+" or
				// "(", are passed through unescaped.
				regexPattern  = regexPattern.replace(QUESTION, DOT);

				Pattern compliedNamelePattern = Pattern.compile(regexPattern,Pattern.CASE_INSENSITIVE);
				Matcher matcher = compliedNamelePattern.matcher(fileName); //match the file name against regex pattern

				// the whole file name has to match
				if (matcher.matches()){
					logger.trace(new StringBuilder("File: '").append(fileName).append("' matched regex  pattern: ").append(regexPattern).toString());
					return true;
				}
			} else if(namePattern.equalsIgnoreCase(fileName)){
				return true;
			}
		}
		return false;
	}
}
