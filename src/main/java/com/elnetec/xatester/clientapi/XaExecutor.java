/*
 * Runs test scenarios and suites from files below a fixed root folder: it turns each file into an
 * execution context, interprets it, validates and reports the result, and can upload it to a
 * repository service. A Builder gathers the settings, and build() checks the paths before the
 * private constructor copies them into final fields. executeSuite parses a suite and, when
 * uploading with the repository, first uploads a suite record. It then calls executeTestCase for
 * each listed path in order, passing the suite ids and a last flag, and folds the outcomes into a
 * suite result and report files. executeTestCase resolves the scenario and context files, asks
 * createContext to layer the executor's settings onto the context builder, runs the interpreter,
 * and writes result, log and report files beside the test. State shared across calls is the
 * componentsMap lookup cache and the statsCleared flag, which the suite loop sets after a scenario
 * completes so that a stats reset is requested only once.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.totaltest.common.constants.Constants;
import com.elnetec.totaltest.common.junit.CompareJUnits;
import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;
import com.elnetec.totaltest.common.platform.util.CommonUtil;
import com.elnetec.totaltest.common.utils.XmlFileUtil;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnit;
import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.exceptions.ComponentDoesNotExistException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.DefaultLogger;
import com.elnetec.xatester.xaunit.execution.ExecutionContext;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IValidationContent;
import com.elnetec.xatester.xaunit.execution.XaUnitInterpreter;
import com.elnetec.xatester.xaunit.parsers.ASTValidator;
import com.elnetec.xatester.xaunit.parsers.ExecutionContextParser;
import com.elnetec.xatester.xaunit.parsers.ExecutionContextSerializer;
import com.elnetec.xatester.xaunit.parsers.ExecutionResultSerializer;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.parsers.ValidationParser;
import com.elnetec.xatester.xaunit.parsers.XaSuiteParser;
import com.elnetec.xatester.xaunit.parsers.XaSuiteResultSerializer;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.suite.IXaSuite;
import com.elnetec.xatester.xaunit.suite.IXaSuiteResult;
import com.elnetec.xatester.xaunit.suite.TestCaseResult;
import com.elnetec.xatester.xaunit.suite.XaSuiteResult;
import com.elnetec.xatester.xaunit.util.JUnitOutputGenerator;
import com.elnetec.xatester.xaunit.util.ReportGenerator;
import com.elnetec.xatester.xaunit.util.SonarCodeCoverageOutputGenerator;
import com.elnetec.xatester.xaunit.util.SonarTestOutputGenerator;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.jdom2.Element;
import org.jdom2.JDOMException;

import retrofit2.Response;

public class XaExecutor {
	/**
	 * Each pattern's %s is filled with a file's base name, without its extension. For a suite file
	 * nightly.suite the test name is nightly, so the suite JUnit report is
	 * nightly.suite.junit.xml. For a scenario a.scenario the per-scenario JUnit report is
	 * a.junit.xml.
	 */
	public static final String SONAR_SUITE_REPORT_FILENAME_PATTERN = "%s.suite.sonar.xml";
	public static final String SONAR_REPORT_FILENAME_PATTERN = "%s.sonar.xml";
	public static final String SONAR_CODE_COVERAGE_REPORT_FILENAME_PATTERN = "%s.sonar.codecoverage.xml";
	public static final String JUNIT_SUITE_REPORT_FILENAME_PATTERN = "%s.suite.junit.xml";
	public static final String JUNIT_REPORT_FILENAME_PATTERN = "%s.junit.xml";
	/**
	 * compareJUnits checks whether the workspace directory path ends with this folder name. When
	 * it does, the JUnit copies go to that folder's parent instead.
	 */
	public static final String JENKINS_TOTAL_TEST_WORKSPACE_DIR = "TopazCliWkspc";
	/**
	 * The JUnit and sonar folder names are created under rootPath, and under the workspace for
	 * compare copies, to collect copies of the report files.
	 */
	public static final String TOTAL_TEST_JUNIT_DIR = "TTTUnit";
	public static final String TOTAL_TEST_SONAR_DIR = "TTTSonar";
	/**
	 * isJenkins compares this prefix with the upper-cased launcher.
	 */
	public static final String JENKINS_LAUNCHER = "J";

	private static final TotalTestLogger logger = TotalTestLoggerFactory
			.getLogger(XaExecutor.class);

	private final IPath rootPath;
	private final boolean uploadResult;
	/**
	 * service receives both scenario results and the initial suite record in upload calls.
	 * componentService is only handed to RepositoryHelper when contexts are created.
	 */
	private final ILicenseServerService service;
	private final IComponentDataService componentService;
	private final IEnvironment environment;
	/**
	 * Caches component lookups for every scenario this executor runs. It is passed to
	 * RepositoryHelper on each createContext call when useRepository is set, so a whole suite
	 * shares one cache.
	 */
	private final Map<String, ComponentData> componentsMap = new HashMap<>();
	private final boolean haltAtFailure;
	/**
	 * token and authtoken accompany every upload call. token also goes to the HTTP code coverage
	 * fetch.
	 */
	private final String token;
	private final String authtoken;
	private final String userId;
	private final Optional<String> password;
	private final String sourceCodeFileExtension;
	private final IPath sourceCodeFolder;
	private final SonarTestOutputGenerator.Version sonarVersion;
	/**
	 * The general context is applied to each scenario's builder before its files are parsed. In
	 * the scenario branch it is applied a second time, after the scenario's own context file is
	 * parsed.
	 */
	private final Optional<IContext> context;
	private final Optional<String> accountingInformation;
	private final Optional<String> datasetHQLInfo;
	private final boolean useRepository;
	private final boolean compareJUnits;
	private final String launcher;
	private final boolean noReport;
	private final boolean noResult;
	private final boolean noJunit;
	private final boolean noSonar;
	private final boolean cli;
	private final Optional<String> ccRepository;
	private final Optional<String> ccSystem;
	private final Optional<String> ccTestid;
	private final boolean ccClearstats;
	private final Optional<ILogger.Severity> logLevel;
	private final Optional<String> cesURL;
	private final Optional<String> cesUserId;
	private final Optional<String> cesPassword;
	private final Optional<String> siteid;
	private final Optional<String> customerid;
	private final Optional<String> fileAidServiceIp;
	private final Optional<String> fileAidServicePort;
	private final Optional<String> fileAidWorkspace;
	/**
	 * Every entry becomes extension data on every context built. This is the same map instance the
	 * Builder filled, not a copy.
	 */
	private Map<String, String> contextVariables;
	/**
	 * Starts false and is set true by executeSuite after each scenario that does not stop the
	 * loop. createContext asks for a code coverage reset only while it is false and ccClearstats
	 * is set. Within a suite, that means only the first completed scenario resets.
	 */
	boolean statsCleared = false;
	private final Optional<String> ccProgramType;
	private final Optional<String> keystore;
	private final Optional<String> keystorePassword;
	private final Optional<String> certificate;
	private final Optional<String> certificateAlias;
	private final Optional<IPath> runnerJcl;
	private boolean passticket = false;

	// copies the produced reports and compare results to the report folders
	private final boolean copyReportsToResultFolder;

	public static Builder createBuilder() {
		return new Builder();
	}

	/**
	 * Mutable collector of settings. Each setter returns this for chaining, and defaults live in
	 * the field initializers. build() validates the paths and then hands the whole builder to the
	 * private constructor.
	 */
	public static class Builder {

		private IPath rootPath;
		private boolean uploadResult;
		private ILicenseServerService service;
		private IComponentDataService componentService;
		private IEnvironment environment;
		private boolean haltAtFailure;
		private String token;
		private String authtoken;
		private String userId;
		private Optional<String> password;
		private Optional<IPath> resultFolder = Optional.absent();
		/**
		 * Default source extension and relative source folder, handed to the code coverage report
		 * generator in executeSuite. A null folder disables that report.
		 */
		private String sourceCodeFileExtension = "CBL";
		private IPath sourceCodeFolder = new org.eclipse.core.runtime.Path("cobol");
		private SonarTestOutputGenerator.Version sonarVersion = SonarTestOutputGenerator.Version.V6;
		/**
		 * Unlike most Optional fields here, accountingInformation and datasetHQLInfo have no
		 * initializer. They stay null until their setters run, which is why createContext
		 * null-checks them.
		 */
		private Optional<String> accountingInformation;
		private Optional<String> datasetHQLInfo;
		private boolean useRepository;
		private boolean compareJUnits;
		/**
		 * The default launcher CLI does not start with J, so isJenkins is false unless setLauncher
		 * changes it.
		 */
		private String launcher = "CLI";
		private boolean noReport;
		private boolean noResult;
		private boolean noJunit;
		private boolean noSonar;
		private boolean cli = false;
		private Optional<String> ccRepository = Optional.absent();
		private Optional<String> ccSystem = Optional.absent();
		private Optional<String> ccTestid = Optional.absent();
		private boolean ccClearstats;
		private Optional<ILogger.Severity> logLevel = Optional.absent();
		private Optional<String> cesURL = Optional.absent();
		private Optional<String> cesUserId = Optional.absent();
		private Optional<String> cesPassword = Optional.absent();
		private Optional<String> siteid = Optional.absent();
		private Optional<String> customerid = Optional.absent();
		private Optional<String> fileAidServiceIp = Optional.absent();
		private Optional<String> fileAidServicePort = Optional.absent();
		private Optional<String> fileAidWorkspace = Optional.absent();
		private Map<String, String> contextVariables = new HashMap<String, String>();
		private Optional<String> ccProgramType = Optional.absent();
		private Optional<String> keystore = Optional.absent();
		private Optional<String> keystorePassword = Optional.absent();
		private Optional<String> certificate = Optional.absent();
		private Optional<String> certificateAlias = Optional.absent();
		private Optional<IPath> runnerJcl = Optional.absent();
		private boolean passticket = false;

		// copies the produced reports and compare results to the report folders
		private boolean copyReportsToResultFolder;

		private Optional<IContext> context = Optional.absent();

		/**
		 * An absent Optional is passed on as null. That clears the context but leaves userId,
		 * password, uploadResult and environment as earlier calls set them.
		 */
		public Builder setContext(Optional<IContext> context) {
			return setContext(context.isPresent() ? context.get() : null);
		}

		/**
		 * Copies userId, password and uploadResult from the context, and its environment only when
		 * that is non-null. These are the same fields that setUserId, setPassword, setUploadResult
		 * and setEnvironment write, so whichever call comes last wins.
		 */
		public Builder setContext(IContext context) {
			this.context = Optional.fromNullable(context);
			if (this.context.isPresent()) {
				this.userId = context.getUserId();
				this.password = Optional.fromNullable(context.getPassword());
				this.uploadResult = context.isUploadResult();
				if (context.getEnvironment() != null) {
					this.environment = context.getEnvironment();
				}
			}
			return this;
		}

		/**
		 * Merges into the existing map, so repeated calls accumulate and a repeated key takes the
		 * later value. A null argument fails inside putAll.
		 */
		public Builder setContextVariables(Map<String, String> contextVariablesMap) {
			this.contextVariables.putAll(contextVariablesMap);
			return this;
		}

		public Builder setSonarVersion(SonarTestOutputGenerator.Version sonarVersion) {
			this.sonarVersion = sonarVersion;
			return this;
		}

		public Builder setCopyReportsToResultFolder(boolean copyReportsToResultFolder) {
			this.copyReportsToResultFolder = copyReportsToResultFolder;
			return this;
		}

		public Builder setSourceCodeFolder(IPath sourceCodeFolder) {
			this.sourceCodeFolder = sourceCodeFolder;
			return this;
		}

		public Builder setSourceCodeFileExtension(String sourceCodeFileExtension) {
			this.sourceCodeFileExtension = sourceCodeFileExtension;
			return this;
		}

		public Builder setResultFolder(IPath resultFolder) {
			this.resultFolder = Optional.fromNullable(resultFolder);
			return this;
		}

		public Builder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		public Builder setPassword(String password) {
			this.password = Optional.fromNullable(password);
			return this;
		}

		public Builder setRootPath(IPath rootPath) {
			this.rootPath = rootPath;
			return this;
		}

		public Builder setUploadResult(boolean uploadResult) {
			this.uploadResult = uploadResult;
			return this;
		}

		public Builder setService(ILicenseServerService service) {
			this.service = service;
			return this;
		}

		public Builder setComponentService(IComponentDataService componentService) {
			this.componentService = componentService;
			return this;
		}

		public Builder setEnvironment(IEnvironment environment) {
			this.environment = environment;
			return this;
		}

		public Builder setHaltAtFailure(boolean haltAtFailure) {
			this.haltAtFailure = haltAtFailure;
			return this;
		}

		public Builder setToken(String token) {
			this.token = token;
			return this;
		}

		public Builder setAuthorizationToken(String authtoken) {
			this.authtoken = authtoken;
			return this;
		}

		public Builder setAccountInformation(String accountInformation) {
			this.accountingInformation = Optional.fromNullable(accountInformation);
			return this;
		}

		public Builder setDatasetHQLInfo(String datasetHQLInfo) {
			this.datasetHQLInfo = Optional.fromNullable(datasetHQLInfo);
			return this;
		}

		public Builder setUseRepository(boolean useRepository) {
			this.useRepository = useRepository;
			return this;
		}

		public Builder setCompareJUnits(boolean compareJUnits) {
			this.compareJUnits = compareJUnits;
			return this;
		}

		public Builder setLauncher(String launcher) {
			this.launcher = launcher;
			return this;
		}

		public Builder setNoReport(boolean noReport) {
			this.noReport = noReport;
			return this;
		}

		public Builder setNoResult(boolean noResult) {
			this.noResult = noResult;
			return this;
		}

		public Builder setNoJunit(boolean noJunit) {
			this.noJunit = noJunit;
			return this;
		}

		public Builder setNoSonar(boolean noSonar) {
			this.noSonar = noSonar;
			return this;
		}

		public Builder setCli(boolean cli) {
			this.cli = cli;
			return this;
		}

		public Builder setCcRepository(Optional<String> ccRepository) {
			this.ccRepository = ccRepository;
			return this;
		}

		public Builder setCcSystem(Optional<String> ccSystem) {
			this.ccSystem = ccSystem;
			return this;
		}

		public Builder setCcTestid(Optional<String> ccTestid) {
			this.ccTestid = ccTestid;
			return this;
		}

		public Builder setCcClearstats(boolean ccClearstats) {
			this.ccClearstats = ccClearstats;
			return this;
		}

		public Builder setLogLevel(Optional<ILogger.Severity> logLevel) {
			this.logLevel = logLevel;
			return this;
		}

		public Builder setCesURL(String cesURL) {
			this.cesURL = Optional.fromNullable(cesURL);
			return this;
		}

		public Builder setCesUserId(String cesUserId) {
			this.cesUserId = Optional.fromNullable(cesUserId);
			return this;
		}

		public Builder setCesPassword(String cesPassword) {
			this.cesPassword = Optional.fromNullable(cesPassword);
			return this;
		}

		public Builder setSiteid(String siteid) {
			this.siteid = Optional.fromNullable(siteid);
			return this;
		}

		public Builder setCustomerid(String customerid) {
			this.customerid = Optional.fromNullable(customerid);
			return this;
		}

		public Builder setFileAidServiceIp(String fileAidServiceIp) {
			this.fileAidServiceIp = Optional.fromNullable(fileAidServiceIp);
			return this;
		}

		public Builder setFileAidServicePort(String fileAidServicePort) {
			this.fileAidServicePort = Optional.fromNullable(fileAidServicePort);
			return this;
		}

		public Builder setFileAidWorkspace(String fileAidWorkspace) {
			this.fileAidWorkspace = Optional.fromNullable(fileAidWorkspace);
			return this;
		}

		public Builder setCcProgramType(Optional<String> ccProgramType) {
			this.ccProgramType = ccProgramType;
			return this;
		}

		public Builder setKeystore(String keystore) {
			this.keystore = Optional.fromNullable(keystore);
			return this;
		}

		public Builder setKeystorePassword(String keystorePassword) {
			this.keystorePassword = Optional.fromNullable(keystorePassword);
			return this;
		}

		public Builder setCertificate(String certificate) {
			this.certificate = Optional.fromNullable(certificate);
			return this;
		}

		public Builder setCertificateAlias(String certificateAlias) {
			this.certificateAlias = Optional.fromNullable(certificateAlias);
			return this;
		}

		public Builder setRunnerJclPath(Optional<IPath> runnerJcl) {
			this.runnerJcl = runnerJcl;
			return this;
		}

		public Builder setPassticket(boolean passticket) {
			this.passticket = passticket;
			return this;
		}

		/**
		 * Requires resultFolder to be absolute when set, rootPath to be absolute, and a non-null
		 * sourceCodeFolder to be relative, each failing with IllegalArgumentException. A null
		 * sourceCodeFolder passes the check, and executeSuite then skips the code coverage report.
		 */
		public XaExecutor build() {
			if (resultFolder.isPresent()) {
				Preconditions.checkArgument(resultFolder.get().isAbsolute(), "Result folder must be absolute");
			}
			Preconditions.checkArgument(rootPath.isAbsolute(), "Root path must be absolute");
			if (sourceCodeFolder != null)
				Preconditions.checkArgument(!sourceCodeFolder.isAbsolute(), "Source folder name/path must be relative");
			return new XaExecutor(this);
		}

	}

	/**
	 * Copies every builder field into the instance. Only contextVariables ends up shared by
	 * reference with the builder.
	 */
	private XaExecutor(Builder b) {
		rootPath = b.rootPath;
		componentService = b.componentService;
		environment = b.environment;
		haltAtFailure = b.haltAtFailure;
		token = b.token;
		authtoken = b.authtoken;
		service = b.service;
		sourceCodeFileExtension = b.sourceCodeFileExtension;
		sourceCodeFolder = b.sourceCodeFolder;
		copyReportsToResultFolder = b.copyReportsToResultFolder;
		sonarVersion = b.sonarVersion;
		context = b.context;
		uploadResult = b.uploadResult;
		userId = b.userId;
		password = b.password;
		accountingInformation = b.accountingInformation;
		datasetHQLInfo = b.datasetHQLInfo;
		useRepository = b.useRepository;
		compareJUnits = b.compareJUnits;
		launcher = b.launcher;
		noReport = b.noReport;
		noResult = b.noResult;
		noJunit = b.noJunit;
		noSonar = b.noSonar;
		cli = b.cli;
		ccRepository = b.ccRepository;
		ccSystem = b.ccSystem;
		ccTestid = b.ccTestid;
		ccClearstats = b.ccClearstats;
		logLevel = b.logLevel;
		cesURL = b.cesURL;
		cesUserId = b.cesUserId;
		cesPassword = b.cesPassword;
		siteid = b.siteid;
		customerid = b.customerid;
		fileAidServiceIp = b.fileAidServiceIp;
		fileAidServicePort = b.fileAidServicePort;
		fileAidWorkspace = b.fileAidWorkspace;
		contextVariables = b.contextVariables;
		ccProgramType = b.ccProgramType;
		keystore = b.keystore;
		keystorePassword = b.keystorePassword;
		certificate = b.certificate;
		certificateAlias = b.certificateAlias;
		runnerJcl = b.runnerJcl;
		passticket = b.passticket;

	}

	/**
	 * Runs one file outside a suite: no suite ids, and last set to false.
	 */
	public IExecutionResult executeTestCase(IPath ctxPath) throws IOException, ParseException {
		return executeTestCase(ctxPath, Optional.<String>absent(), Optional.<String>absent(), false);
	}

	/**
	 * Places derived files in an Output folder beside the test, stepping over a parent folder
	 * named Scenarios or Suites in any case. With extension result, /r/app/Scenarios/a.context
	 * gives /r/app/Output/a.result, while /r/app/tests/a.context gives
	 * /r/app/tests/Output/a.result. Only the last extension is swapped, so a.b.scenario gives
	 * a.b.result.
	 */
	public static IPath getResultFilePath(IPath ctxPath, String extension) {
		IPath sourceFolderPath = ctxPath.removeLastSegments(1);
		if (sourceFolderPath.lastSegment().equalsIgnoreCase("Scenarios")
				|| sourceFolderPath.lastSegment().equalsIgnoreCase("Suites")) {
			return sourceFolderPath.removeLastSegments(1).append("Output").append(ctxPath.lastSegment())
					.removeFileExtension().addFileExtension(extension);
		} else {
			return sourceFolderPath.append("Output").append(ctxPath.lastSegment()).removeFileExtension()
					.addFileExtension(extension);
		}
	}

	/**
	 * Builds a failure result for cases where no parsed context exists yet. It uses a bare context
	 * that holds only the two paths and the executor's environment, built without credentials.
	 */
	private IExecutionResult createErrorResult(IPath xaUnitPath, IPath ctxPath, String message, Throwable e) {
		return createErrorResult(message,
				ExecutionContext.createBuilder().setPath(ctxPath).setEnvironment(environment)
						.setXaUnit(XaUnit.createBuilder().setPath(xaUnitPath).build()).buildWithoutCredentials(),
				e);
	}

	/**
	 * Logs the message with its cause and returns a FAILURE result whose start and end are both
	 * now and whose XaUnit is empty. Callers therefore get a result object to count and report
	 * instead of an exception.
	 */
	private IExecutionResult createErrorResult(String message, IExecutionContext context, Throwable e) {
		logger.error(message, e);
		return new com.elnetec.xatester.xaunit.execution.ExecutionResult.Builder().setStarted(new Date())
				.setEnded(new Date())
				.setResultType(com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.FAILURE)
				.setResult(XaUnit.createBuilder().build()).setContext(context).setMessage(message).build();
	}

	/**
	 * Runs one test file and returns its result; parse, context and interpretation failures come
	 * back as FAILURE results rather than exceptions. suiteId, suiteResultId and last only affect
	 * the upload, tying the result to a suite record and marking the final upload of a run.
	 */
	public IExecutionResult executeTestCase(IPath filePath, Optional<String> suiteId, Optional<String> suiteResultId,
			boolean last) {
		logger.info("********** Executing file:{} **********", filePath.toString());
		// A path outside rootPath throws IllegalArgumentException here instead of producing a
		// failure result. The upload below relies on this when it makes ctxPath relative to
		// rootPath.
		Preconditions.checkArgument(rootPath.isPrefixOf(filePath),
				"The file path to execute must be below the root path: %s", rootPath.toString());
		IPath ctxPath = null;
		IPath xaUnitPath = null;
		// A missing file still yields a result, paired with a sibling path. A context file gets a
		// .scenario partner and any other file a .context partner, so the failure result carries
		// both paths.
		if (!filePath.toFile().exists()) {
			if (Constants.isContextFile(filePath.getFileExtension())) {
				return createErrorResult(filePath.removeFileExtension().addFileExtension("scenario"),
						filePath, "The file " + filePath.toString() + " does not exist", null);
			} else {
				return createErrorResult(filePath, filePath.removeFileExtension().addFileExtension("context"),
						"The file " + filePath.toString() + " does not exist", null);
			}
		}
		ExecutionContext.Builder builder = ExecutionContext.createBuilder();
		// The general context goes into the builder before any file content is parsed into the
		// same builder.
		if (context.isPresent()) {
			builder.fromContext(context.get());
		}

		// Three file kinds are chosen by extension: a context file that names its scenario, a
		// scenario file that reuses or creates a context, and a unit test scenario file. Any other
		// extension returns a failure result.
		if (Constants.isContextFile(filePath.getFileExtension())) {
			ctxPath = filePath;
			try {
				ExecutionContextParser.parseToBulder(builder, ctxPath.toFile());
				// The parsed context must name its scenario file. xaUnitPath then drives the
				// validation, result and log paths below.
				xaUnitPath = builder.getXaUnit().getFilePath().get();
			} catch (JDOMException | IOException | ParseException e) {
				return createErrorResult(ctxPath.removeFileExtension().addFileExtension("scenario"),
						ctxPath, "Unable to parse context file. " + e.getMessage(), e);
			}

		} else if (Constants.isScenarioFile(filePath.getFileExtension())) // if a
																			// scenario
																			// file
		{
			// A context with the scenario's base name is looked for first with extension xactx,
			// then with context. For a.scenario that means a.xactx, then a.context.
			ctxPath = filePath.removeFileExtension().addFileExtension("xactx");

			IPath alternativeCtxPath = filePath.removeFileExtension().addFileExtension("context");
			xaUnitPath = filePath;
			if (!ctxPath.toFile().exists()) {
				ctxPath = alternativeCtxPath;
			}
			// in case an existing context file available then cloned this
			if (ctxPath.toFile().exists()) {
				logger.info(
						"File is a Total Test Scenario file, and existing context file with same name will be used but changed to the selected environment and other parameters defined for the execution, path:{} ",
						ctxPath.toString());
				try {
					ExecutionContextParser.parseToBulder(builder, ctxPath.toFile());
				} catch (JDOMException | IOException | ParseException e) {
					return createErrorResult(
							ctxPath.removeFileExtension().addFileExtension("scenario"), ctxPath,
							"Unable to parse context file. " + e.getMessage(), e);
				}
			}

			// Applied after the existing context file is parsed, so the general context is layered
			// on top of what the file stored.
			if (this.context.isPresent()) {
				logger.info(
						"General context is available, the specific context file is updated with the runtime information.");
				builder.fromContext(context.get());
			}

			try {
				// The scenario file is always parsed, even when the context file named one. Its
				// XaUnit, the context path and the executor's environment are set last, so these
				// setters overwrite what the context file held.
				IXaUnit xaUnit = XaUnitParser.parse(new FileInputStream(filePath.toFile()), Optional.of(filePath));
				builder.setPath(ctxPath).setEnvironment(environment).setXaUnit(xaUnit);
			} catch (JDOMException | IOException | ParseException e) {
				return createErrorResult(xaUnitPath, ctxPath,
						"Unable to parse the xaunit file. " + e.getMessage(), e);
			}
			// no context file exists yet, therefore it is created
			if (!ctxPath.toFile().exists()) {
				logger.info(
						"File is a Total Test Scenario file, now a new context file is generated for the defined environment, path:{} ",
						ctxPath.toString());
				try {
					FileUtils.write(ctxPath.toFile(),
							ExecutionContextSerializer.serialize(builder.buildWithoutCredentials(), false), "UTF-8");
				} catch (IOException | JDOMException e) {
					return createErrorResult(xaUnitPath, ctxPath,
							"Unable to create context file. " + e.getMessage(), e);
				}
			}

		}
		// unittest file
		else if (Constants.isUnitTestScenarioFile(filePath.getFileExtension())) {
			// Only a .context sibling is considered here. An existing one contributes its XaUnit
			// alone; its other settings are not taken over.
			ctxPath = filePath.removeFileExtension().addFileExtension("context");
			xaUnitPath = filePath;
			// in case an existing context file available then cloned this
			if (ctxPath.toFile().exists()) {
				try {
					builder.setXaUnit(ExecutionContextParser.parse(ctxPath.toFile()).getXaUnit());
					builder.setPath(ctxPath);
				} catch (JDOMException | IOException | ParseException e) {
					return createErrorResult(filePath, ctxPath,
							"Unable to parse the context file: " + ctxPath.toString(), e);
				}
			} else {
				// Without a context file, an ExecutionContext XML tree is built in memory and
				// parsed as if it had been read from ctxPath. It has environment dummy and a
				// Unittest element naming the scenario file. The module name is the context file
				// name before the first underscore: PGM1_case.context gives PGM1, while
				// PGM1.context, which has no underscore, is kept whole.
				ExecutionContext.Builder ctxbuilder = ExecutionContext.createBuilder();
				String moduleName = StringUtils.substringBefore(ctxPath.lastSegment(), "_");

				Element root = new Element("ExecutionContext", ParserContants.DEFAULT_NAMESPACE);
				root.setAttribute("environment", "dummy");
				Element xa = new Element("XaUnit", ParserContants.DEFAULT_NAMESPACE);
				Element testElement = new Element("Test", ParserContants.DEFAULT_NAMESPACE);
				Element child = new Element("Unittest", ParserContants.DEFAULT_NAMESPACE);
				child.setAttribute("testscenariopath", filePath.lastSegment().toString());
				child.setAttribute("moduleName", moduleName);

				testElement.addContent(child);
				xa.addContent(testElement);
				root.addContent(xa);
				Optional<IPath> path = Optional.fromNullable(ctxPath);
				try {
					ExecutionContextParser.parseToBulder(ctxbuilder, root, path);
					builder.setXaUnit(ctxbuilder.getXaUnit());
					builder.setPath(ctxPath);

				} catch (JDOMException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} // end unittest

		else {
			return createErrorResult(filePath, filePath,
					"The file must either have file extension .scenario or .testscenario", null);
		}
		File logFile = null;
		File resultFile = null;

		// The validation file sits beside the scenario with extension validation, falling back to
		// xaval. If neither exists, the fallback path is kept and validation is skipped later.
		IPath validationFilePath = xaUnitPath.removeFileExtension().addFileExtension("validation");
		if (!validationFilePath.toFile().exists()) {

			validationFilePath = xaUnitPath.removeFileExtension().addFileExtension("xaval");
		}

		// The result and log files share a base name in the Output folder, for example
		// Output/a.result and Output/a.log. The folder is created and stale files are deleted so
		// nothing from an earlier run is read back.
		IPath resultFilePath = getResultFilePath(xaUnitPath, "result");

		IPath logFilePath = resultFilePath.removeFileExtension().addFileExtension("log");
		resultFile = resultFilePath.toFile();
		resultFile.getParentFile().mkdirs();

		logFile = logFilePath.toFile();

		if (resultFile.exists()) {
			logger.debug("Result file already exists, now its being deleted");
			resultFile.delete();
		}
		if (logFile.exists()) {
			logger.debug("Log file already exists, now its being deleted");
			logFile.delete();
		}

		// createContext can throw IOException or ComponentDoesNotExistException; either one
		// becomes a failure result carrying both paths.
		IExecutionContext context = null;
		try {
			context = createContext(builder, logFile);
		} catch (IOException | ComponentDoesNotExistException e) {
			return createErrorResult(xaUnitPath, ctxPath, "Unable to create context. " + e.getMessage(), e);
		}

		IExecutionResult result;

		try {

			logger.info("Interpreting test scenario");
			result = XaUnitInterpreter.interpret(context, resultFile, new NullProgressMonitor());
			logger.info("Successfully parsed and executed ExecutionContext. Result state: {}",
					result.getResultType().name());
			logger.info("To see the execution log, look into the file: {}", logFilePath.toString());

			// Coverage data is fetched only for the CODECOVERAGE debugger type. It comes over HTTP
			// with the token, or over FTP with the context's user credentials, depending on the
			// environment's collector access type. An IOException during the fetch is logged, and
			// the run continues without that data.
			if(context.getDebuggerType() == IContext.DebugType.CODECOVERAGE) {
				// merge the code coverage information from the server
				try {
					if (context.getEnvironment().getCollectorAccessType() == IEnvironment.AccessType.HTTP) {
						logger.info("Extracting code coverage files from server through HTTP");
						List<CodeCoverageData> cc = CodeCoverageDataAccessor.extractCCTroughHTTP(context,
								context.getExecutionId(), token, new NullProgressMonitor());
						logger.info("Number of code coverage data extracted: " + cc.size());
						logger.info("Code coverage information merged and added to result");
						result.getCodeCoverage().addAll(cc);
					} else {
						logger.info("Extracting code coverage files from server through FTP");
						List<CodeCoverageData> cc = CodeCoverageDataAccessor.extractCCTroughFTP(context,
								context.getExecutionId(), context.getUserId(), context.getPassword(),
								new NullProgressMonitor());
						logger.info("Number of code coverage data extracted: " + cc.size());
						logger.info("Code coverage information merged and added to result");
						result.getCodeCoverage().addAll(cc);
					}
				} catch (IOException e) {
					logger.error("Unable to get code coverage files from server", e, false);
				}
			}

			// Validation runs only when a validation file exists and the run has not already
			// failed. ASTValidator returns a new result, which replaces the interpreter's.
			if (validationFilePath.toFile().exists()) {
				logger.info("Validation file exists, now comparing with result");
				if (result.getResultType() != com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.FAILURE) {
					IValidationContent validationContent = ValidationParser
							.parse(new FileInputStream(validationFilePath.toFile()));
					result = ASTValidator.validate(result, validationContent);
					logger.info("Validation file comparison completed. Final Result state: {}",
							result.getResultType().name());
				}
			}
		} catch (JDOMException | IOException | ParseException e) {
			logger.error("Unable to create result file. " + e.getMessage(), e);
			return createErrorResult("Unable to create result file. " + e.getMessage(), context, e);
		}

		// Generate reports if the XaUnit exists
		if (context.getXaUnitPath().isPresent()) {
			logger.debug("Generating JUnit and SonarQube reports");
			ReportGenerator.generateReports(resultFilePath, result, false);
		}

		// Uploading needs both uploadResult and useRepository. This upload is flagged as the last
		// result when the caller says so, or when haltAtFailure is on and the run did not succeed,
		// because the suite loop may stop after it.
		if (uploadResult && useRepository) {
			try {
				boolean lastResult = last || (haltAtFailure && result.getResultType()
						!= com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.SUCCESS);
				logger.info("Uploading execution result to server");

				// The external reference is the context path relative to rootPath, without its
				// extension. Under root /r, /r/app/Scenarios/a.context gives app/Scenarios/a.
				String externalReference = ctxPath.makeRelativeTo(rootPath).removeFileExtension().toString();
				ExecutionResultUpload toUpload = new ExecutionResultUpload();
				toUpload.setEnvironmentId(environment.getId());
				toUpload.setExternalReference(externalReference);
				toUpload.setReport(ExecutionResultSerializer.serialize(result));
				toUpload.setType(ExecutionResultUpload.ResultType.TEST);
				toUpload.setLastResult(lastResult);
				if (result.getContext().getRepositoryId().isPresent()) {
					logger.info("ExecutionContext has already a repositoryId: {}, it will be used in the upload",
							result.getContext().getRepositoryId().get());

					toUpload.setContextId(result.getContext().getRepositoryId().get());
				}
				if (logFile != null) {
					if (logFile.exists()) {
						toUpload.setLog(FileUtils.readFileToString(logFile, "UTF-8"));
					}
				}
				if (suiteId.isPresent()) {
					toUpload.setSuiteId(suiteId.get());
				}
				if (suiteResultId.isPresent()) {
					toUpload.setSuiteResultId(suiteResultId.get());
				}

				// The upload is a blocking call. A non-successful response is only logged, and the
				// local result is returned without a repository id.
				Response<ExecutionResultUpload> response = service.upload(toUpload, token, authtoken).execute();
				if (response.isSuccessful()) {
					ExecutionResultUpload uploaded = response.body();
					logger.info("Execution result uploaded. Result id:{}", uploaded.getId());
					// ExecutionContext needs to be updated
					boolean updateId = false;
					if (result.getContext().getRepositoryId().isPresent()
							&& !context.getRepositoryId().get().equals(uploaded.getContextId())) {
						logger.warn(
								"The repository Id of the test scenario in the context file was not found. Instead the test scenario and its result has been uploaded with a new id:{}, and the context file has been updated",
								uploaded.getContextId());
						updateId = true;
					} else if (!result.getContext().getRepositoryId().isPresent()
							&& !Strings.isNullOrEmpty(uploaded.getContextId())) {
						logger.info(
								"Execution context file does not have a repository id. Now setting it from response to {} and saving the file",
								response.body().getContextId());
						updateId = true;
					}
					if (updateId) {
						context = ExecutionContext.createBuilder().fromContext(context)
								.setRepositoryId(response.body().getContextId()).buildWithoutCredentials();
						FileUtils.write(ctxPath.toFile(), ExecutionContextSerializer.serialize(context, false),
								"UTF-8");
						result = new com.elnetec.xatester.xaunit.execution.ExecutionResult.Builder()
								.fromExisting(result).setContext(context).build();
					}

					// The result is rebuilt with the uploaded result id and serialized over the
					// result file written during interpretation, so the file on disk carries the
					// repository id.
					logger.info("Updating execution result with result repository id:{}", uploaded.getId());
					result = new com.elnetec.xatester.xaunit.execution.ExecutionResult.Builder().fromExisting(result)
							.setRepositoryId(uploaded.getId()).build();

					ExecutionResultSerializer.serialize(resultFile, result);
				} else {
					logger.error("Unable to upload execution result");
					logger.error(response.toString());
					logger.error(response.errorBody().string());
				}
			} catch (JDOMException | IOException e) {
				logger.error("Unable to serialise result, therefore also unable to upload to server", e);
			}
		} else {
			logger.info("Result has been chosen not to be uploaded");
		}

		logger.info("*********** End of Test scenario execution ************\n");

		return result;
	}

	/**
	 * Layers the executor-wide settings onto the scenario builder and builds the final context.
	 * Order matters: credentials, environment and a logger writing to logFile at the builder's
	 * current level come first, then repository data. An explicit logLevel, when present, replaces
	 * both the level and the logger.
	 */
	private IExecutionContext createContext(ExecutionContext.Builder builder, File logFile)
			throws IOException, ComponentDoesNotExistException {
		builder.setUserId(userId).setPassword(password).setEnvironment(environment)
				.setLogger(new DefaultLogger(logFile, builder.getLogLevel())).setUploadResult(uploadResult);

		// Repository ids are resolved on a separate builder; its extension data is merged into the
		// real builder, which also takes over its mockups and job definitions. componentsMap caches
		// component lookups across scenarios.
		if (useRepository) {
			ExecutionContext.Builder repoBuilder = ExecutionContext.createBuilder();
			repoBuilder.setEnvironment(environment).setXaUnit(builder.getXaUnit());
			RepositoryHelper.updateRepositoryIds(repoBuilder, componentService, componentsMap, token, authtoken);

			mergeExtensionData(builder, repoBuilder);
			builder.addMockupsAndJobDefinitions(repoBuilder);
		}

		// The null checks cover the two Builder fields that have no default value.
		if (accountingInformation != null && accountingInformation.isPresent()) {
			builder.setAccountInfo(accountingInformation.get());
		}
		if (datasetHQLInfo != null && datasetHQLInfo.isPresent()) {
			builder.setDatasetHQL(datasetHQLInfo.get());
		}
		if (logLevel.isPresent()) {
			builder.setLogLevel(logLevel.get()).setLogger(new DefaultLogger(logFile, logLevel.get()));
		}
		// Setting a cc repository switches the debugger type to CCEXPEDITER. The cc system, test
		// id and program type are only applied together with it.
		if (ccRepository.isPresent()) {
			builder.setCCRepository(ccRepository.get());
			builder.setDebuggerType(IContext.DebugType.CCEXPEDITER);
			if (ccSystem.isPresent()) {
				builder.setCCSystem(ccSystem.get());
			}
			if (ccTestid.isPresent()) {
				builder.setCCTestID(ccTestid.get());
			}
			// The reset is requested only for contexts built while statsCleared is still false.
			// With ccClearstats on, a suite's first scenario resets and the later ones do not.
			if (!statsCleared && ccClearstats) {
				builder.setresetCodeCoverage(true);
			} else {
				builder.setresetCodeCoverage(false);
			}
			if (ccProgramType.isPresent()) {
				builder.setCCProgramType(ccProgramType.get());
			}

		}
		// command line params output suppress
		builder.setNoReport(noReport);
		builder.setNoResult(noResult);
		builder.setNoJunit(noJunit);
		builder.setNoSonar(noSonar);
		builder.setCli(cli);

		// Unlike the settings above, these setters take the Optional itself rather than its value.
		if (cesURL.isPresent()) {
			builder.setCesURL(cesURL);
		}
		if (cesUserId.isPresent()) {
			builder.setCESUserId(cesUserId);
		}
		if (cesPassword.isPresent()) {
			builder.setCESPassword(cesPassword);
		}
		if (customerid.isPresent()) {
			builder.setCustomerid(customerid);
		}
		if (siteid.isPresent()) {
			builder.setSiteid(siteid);
		}

		if (fileAidServiceIp.isPresent()) {
			builder.setFileAidServiceIp(fileAidServiceIp);
		}

		if (fileAidServicePort.isPresent()) {
			builder.setFileAidServicePort(fileAidServicePort);
		}

		if (fileAidWorkspace.isPresent()) {
			builder.setFileAidWorkspace(fileAidWorkspace);
		}

		// All context variables are added as extension data
		for (Map.Entry<String, String> entry : contextVariables.entrySet()) {
			builder.addExtensionData(entry.getKey(), entry.getValue());
		}
		// Keystore information for certificate
		if (keystore.isPresent()) {
			builder.setKeystore(keystore.get());
		}
		if (keystorePassword.isPresent()) {
			builder.setKeystorePassword(keystorePassword.get());
		}
		if (certificate.isPresent()) {
			builder.setCertificate(certificate.get());
		}
		if (certificateAlias.isPresent()) {
			builder.setCertificateAlias(certificateAlias.get());
		}
		// runner jcl for unittest framework, passed on as a string
		if (runnerJcl.isPresent()) {
			builder.getExtensionDataBuilder().addValue("unittest.staticjcl", runnerJcl.get().toString());
		}
		if (passticket) {
			builder.setPassticket(passticket);
		}
		return builder.build();
	}

	/**
	 * Runs every scenario a suite file lists, in order, and writes the suite result plus JUnit,
	 * sonar and code coverage reports into the suite's Output folder. Listed paths are resolved
	 * against the suite file's folder. That folder must lie under rootPath, or an IOException is
	 * thrown.
	 */
	public IXaSuiteResult executeSuite(IPath suitePath, IProgressMonitor pmonitor)
			throws IOException, JDOMException, ParseException {
		Preconditions.checkArgument(suitePath.isAbsolute(), "Suite path must be absolute");

		IXaSuite suite = XaSuiteParser.parse(new FileInputStream(suitePath.toFile()));

		// one unit of work per test case, plus one for the initial suite upload
		SubMonitor monitor = SubMonitor.convert(pmonitor, suite.getContextPaths().size() + (uploadResult ? 1 : 0));

		IPath folderPath = suitePath.removeLastSegments(1);
		if (!rootPath.isPrefixOf(folderPath))
			throw new IOException("The folder path to execute must be below the root path: " + rootPath.toString());

		// For /r/app/Suites/s.suite the suite result is /r/app/Output/s.suiteresult, and
		// /r/app/Output is the folder handled below.
		IPath resultPath = getResultFilePath(suitePath, "suiteresult");
		IPath suiteResultFolderPath = resultPath.removeLastSegments(1);

		// delete the result folder and recreate before the run
		if (!suiteResultFolderPath.isPrefixOf(suitePath) && suiteResultFolderPath.toFile().exists()) {
			logger.debug("Deleting result directory for which the suite result will be saved, path: {}",
					suiteResultFolderPath.toString());
			FileUtils.deleteDirectory(suiteResultFolderPath.toFile());
		}
		suiteResultFolderPath.toFile().mkdirs();

		Optional<String> suiteId = Optional.absent();
		Optional<String> suiteResultId = Optional.absent();

		// The initial suite record supplies the suite id and suite result id that every scenario
		// upload carries. A failed upload throws an IOException before any scenario runs.
		if (uploadResult && useRepository) {
			monitor.setTaskName("Uploading initial suite");
			ExecutionResultUpload suiteResult = new ExecutionResultUpload();
			String externalReference = getExternalReference(suitePath, rootPath);
			logger.info("External reference for tst suite is: {}", externalReference);
			suiteResult.setEnvironmentId(environment.getId());
			suiteResult.setExternalReference(externalReference);
			suiteResult.setType(ExecutionResultUpload.ResultType.SUITE);
			suiteResult.setName(suite.getName());
			suiteResult.setDescription(suite.getDescription());

			Response<ExecutionResultUpload> response = service.upload(suiteResult, token, authtoken).execute();
			if (!response.isSuccessful()) {
				logger.error(response.raw().toString());
				String errorContent = ResponseErrorHandler
						.getErrorMessageFromResponse("Unable to upload initial test suite result. ", response);
				logger.error(errorContent);
				throw new IOException(errorContent);
			}

			suiteId = Optional.of(response.body().getSuiteId());
			suiteResultId = Optional.of(response.body().getId());
			monitor.worked(1);
		}

		XaSuiteResult.Builder resultBuilder = new XaSuiteResult.Builder();
		resultBuilder.setStarted(new Date());
		int failed = 0;
		for (IPath contextPath : suite.getContextPaths()) {
			monitor.setTaskName("Executing test scenario : " + contextPath.toString());
			IPath filePath = folderPath.append(contextPath);
			// indexOf returns the first position, so a path listed more than once is never flagged
			// as last.
			boolean last = suite.getContextPaths().indexOf(contextPath) == suite.getContextPaths().size() - 1;
			IExecutionResult result = executeTestCase(filePath, suiteId, suiteResultId, last);

			// Coverage from each scenario is collected into the suite result whatever the
			// scenario's outcome.
			resultBuilder.addCodeCoverage(result.getCodeCoverage());

			// -100 marks that no comparison was made. compareJUnits returns -1 when it finds no
			// baseline, otherwise the mismatch count from CompareJUnits. Any negative value falls
			// through to the normal result handling below; 0 records a success and a positive
			// count records a failure.
			int compareResults = -100;
			if (compareJUnits) {
				compareResults = compareJUnits(folderPath, contextPath, resultPath, result);

				if (compareResults == 0) {
					// put in suite report that junit files match
					IPath xaUnitPath = result.getContext().getXaUnit().getFilePath().get();
					IPath testResultPath = getResultFilePath(xaUnitPath, "result");

					String message = "Compare of Baseline JUnit and Last Execution JUnit found no mismatches";
					// The duration is ended minus started in milliseconds, or 0 when the run has
					// no end time. All paths are made relative to the suite result folder.
					TestCaseResult testResult = new TestCaseResult(
							com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.SUCCESS, message, "",
							result.getEnded() == null ? 0 : result.getEnded().getTime() - result.getStarted().getTime(),
							result.isContainsSimulation(), result.getContext().getPath().get()
									.makeRelativeTo(resultPath.removeLastSegments(1)),
							result.getContext().getXaUnitPath().get()
									.makeRelativeTo(resultPath.removeLastSegments(1)),
							testResultPath.makeRelativeTo(resultPath.removeLastSegments(1)),
							result.getCodeCoverage(),
							result.getSourceXaUnit().getComponentNameUnderTest());

					resultBuilder.addTestCaseResult(testResult);
				} else if (compareResults > 0) {
					// put in suite report that there were differences
					IPath xaUnitPath = result.getContext().getXaUnit().getFilePath().get();
					IPath testResultPath = getResultFilePath(xaUnitPath, "result");

					String message = "Compare of Baseline JUnit and Last Execution JUnit found mis-matches. Check baseline compare JUnit for errors.";
					TestCaseResult testResult = new TestCaseResult(
							com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.FAILURE, message, "",
							result.getEnded() == null ? 0 : result.getEnded().getTime() - result.getStarted().getTime(),
							result.isContainsSimulation(), result.getContext().getPath().get()
									.makeRelativeTo(resultPath.removeLastSegments(1)),
							result.getContext().getXaUnitPath().get()
									.makeRelativeTo(resultPath.removeLastSegments(1)),
							testResultPath.makeRelativeTo(resultPath.removeLastSegments(1)),
							result.getCodeCoverage(),
							result.getSourceXaUnit().getComponentNameUnderTest());

					resultBuilder.addTestCaseResult(testResult);
					failed++;
				}
			}

			// The suite's result type takes the first non-success outcome and stays FAILURE once
			// set. Other non-success types can be replaced by a later scenario's type.
			if (compareResults < 0) {
				if (result.getResultType() != com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.SUCCESS) {
					if (resultBuilder.getResultType()
							!= com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.FAILURE) {
						resultBuilder.setResultType(result.getResultType());
					}
					failed++;
				}

				IPath xaUnitPath = result.getContext().getXaUnit().getFilePath().get();
				IPath testResultPath = getResultFilePath(xaUnitPath, "result");
				// A failed scenario carries its log text, read from the log beside its result
				// file, or a placeholder when no log was written.
				if (result.getResultType() == com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.FAILURE) {
					IPath logPath = testResultPath.removeFileExtension().addFileExtension("log");
					String logContent = logPath.toFile().exists()
							? FileUtils.readFileToString(logPath.toFile(), "UTF8")
							: "No log information";

					resultBuilder
							.addTestCaseResult(TestCaseResult.fromExecutionResult(result, testResultPath, resultPath, logContent));
				} else {
					resultBuilder.addTestCaseResult(TestCaseResult.fromExecutionResult(result, testResultPath, resultPath));
				}

			}
			// Each scenario's JUnit and sonar reports are copied under rootPath after it runs,
			// independent of copyReportsToResultFolder.
			copySuiteReportFilesToFolder(result.getContext().getXaUnit().getFilePath().get());

			// With haltAtFailure the loop stops at the first counted failure, before
			// monitor.worked and before statsCleared is set.
			if (failed > 0 && haltAtFailure) {
				logger.info(
						"It has set to halt execution at failure, and the current test scenario failed. Therefore the execution is stopped.");
				break;
			}
			monitor.worked(1);
			statsCleared = true;
		}

		// The message uses the full list size even after a halt. With five scenarios and a halt
		// after the second one failed, it reads Total 1 tests failed out of 5 tests.
		resultBuilder
				.setMessage(failed == 0 ? "Total " + suite.getContextPaths().size()
						+ " test scenarios were successfully executed"
						: "Total " + failed + " tests failed out of " + suite.getContextPaths().size() + " tests.");
		resultBuilder.setEnded(new Date());

		IXaSuiteResult finalSuiteResult = resultBuilder.build();

		logger.info("Saving Test Suite result in file : " + resultPath.toString());
		XaSuiteResultSerializer.serialize(resultPath, finalSuiteResult);

		String testName = suitePath.removeFileExtension().lastSegment();

		// The report files go into the same Output folder as the suite result and are named from
		// the suite file's base name.
		IPath reportFolder = getResultFilePath(suitePath, "xml").removeLastSegments(1);

		String ccName = String.format(SONAR_CODE_COVERAGE_REPORT_FILENAME_PATTERN, testName);
		File ccFile = new File(reportFolder.toFile(), ccName);

		if (!noSonar) {
			if (sourceCodeFolder != null) {
				String ccReport = SonarCodeCoverageOutputGenerator.generate(sourceCodeFolder, sourceCodeFileExtension,
						finalSuiteResult);
				logger.info("Sonar code coverage report content:\n{}", ccReport);

				logger.info("Writing Code Coverage report to file: {}", ccFile.getPath());
				FileUtils.write(ccFile, ccReport, "UTF-8");
			} else {
				logger.info("No source code folder was provided so no Sonar code coverage report will be generated");
			}
		}

		String junitName = String.format(JUNIT_SUITE_REPORT_FILENAME_PATTERN, testName);
		File junitFile = new File(reportFolder.toFile(), junitName);

		// The JUnit and sonar suite reports are built from the in-memory suite result, with paths
		// relative to the result folder.
		if (!noJunit) {
			IPath jUnitPath = resultPath.removeLastSegments(1);
			Element jUnitReport = JUnitOutputGenerator.generate(jUnitPath, finalSuiteResult);
			logger.info("JUnit output result content:\n{}", jUnitReport);
			logger.info("Saving JUnit output result file : {}", junitFile.getAbsolutePath());
			XmlFileUtil.writeXmlFile(junitFile, jUnitReport);
		}

		String sonarName = String.format(SONAR_SUITE_REPORT_FILENAME_PATTERN, testName);
		File sonarFile = new File(reportFolder.toFile(), sonarName);

		if (!noSonar) {
			IPath sonarPath = resultPath.removeLastSegments(1);
			Element sonarReport = SonarTestOutputGenerator.generate(sonarPath, finalSuiteResult, sonarVersion);
			logger.info("Sonar test report content:\n{}", sonarReport);

			logger.info("Writing Test report to file: {}", sonarFile.getAbsolutePath());
			XmlFileUtil.writeXmlFile(sonarFile, sonarReport);
		}

		// Copies to rootPath/TTTSonar and rootPath/TTTUnit happen only when JUnit comparison is
		// off. mkdir creates only the one level below rootPath. The coverage file is copied only
		// if it was written, while the suite report files were just written above.
		if (!compareJUnits && copyReportsToResultFolder) {

			if (!noSonar) {
				rootPath.append(TOTAL_TEST_SONAR_DIR).toFile().mkdir();
				logger.info("Copying sonar report files to root folder in " + TOTAL_TEST_SONAR_DIR + " folder");
				// copy code coverage and sonar files
				if (ccFile.exists()) {
					FileUtils.copyFileToDirectory(ccFile, rootPath.append(TOTAL_TEST_SONAR_DIR).toFile());
				}

				FileUtils.copyFile(sonarFile,
						rootPath.append(TOTAL_TEST_SONAR_DIR).append(sonarFile.getName()).toFile());
			}

			if (!noJunit) {
				rootPath.append(TOTAL_TEST_JUNIT_DIR).toFile().mkdir();
				logger.info("Copying junit report files to root folder in " + TOTAL_TEST_JUNIT_DIR + " folder");

				FileUtils.copyFile(junitFile,
						rootPath.append(TOTAL_TEST_JUNIT_DIR).append(junitFile.getName()).toFile());
			}
		}

		return finalSuiteResult;
	}

	/**
	 * Copies one scenario's JUnit and sonar reports from its Output folder into TTTUnit and
	 * TTTSonar under rootPath. The target keeps the scenario's path below the root minus its last
	 * two segments. For root /r and /r/app/Scenarios/a.scenario, /r/app/Output/a.junit.xml goes to
	 * /r/TTTUnit/app/a.junit.xml, and FileUtils.copyFile creates the missing parent folders.
	 */
	private void copySuiteReportFilesToFolder(IPath contextPath) throws IOException {
		String contextTestName = contextPath.removeFileExtension().lastSegment();
		IPath resultFilePath = getResultFilePath(contextPath, "result").removeLastSegments(1);

		// handle junit result
		String contextjunitName = String.format(JUNIT_REPORT_FILENAME_PATTERN, contextTestName);
		File contextjunitFile = new File(resultFilePath.toString(), contextjunitName);
		IPath subFolder = contextPath.makeRelativeTo(rootPath).removeLastSegments(2);

		if (contextjunitFile.exists() && !noJunit) {
			FileUtils.copyFile(contextjunitFile,
					rootPath.append(TOTAL_TEST_JUNIT_DIR).append(subFolder).append(contextjunitFile.getName()).toFile());
		}

		// handle SonarQube test result
		String contextSonarName = String.format(SONAR_REPORT_FILENAME_PATTERN, contextTestName);
		File contextSonarFile = new File(resultFilePath.toString(), contextSonarName);

		if (contextSonarFile.exists() && !noSonar) {
			FileUtils.copyFile(contextSonarFile,
					rootPath.append(TOTAL_TEST_SONAR_DIR).append(subFolder).append(contextSonarFile.getName()).toFile());
		}

	}

	/**
	 * Returns path relative to rootPath, or the last segment when that relative path is empty, as
	 * when the two paths are equal. Under /r, /r/app/s.suite gives app/s.suite.
	 */
	public static String getExternalReference(IPath path, IPath rootPath) {
		String externalReference = path.makeRelativeTo(rootPath).toString();
		if (externalReference.length() == 0) {
			externalReference = path.lastSegment();
		}
		return externalReference;
	}

	/**
	 * Writes the scenario's JUnit report into its Output folder, compares it with a baseline when
	 * one exists, and may copy either the comparison or the report to the workspace's TTTUnit
	 * folder. Returns -1 when there is no baseline, otherwise the count CompareJUnits returns.
	 */
	private int compareJUnits(IPath suiteFolderPath, IPath contextPath, IPath resultFilePath,
			IExecutionResult result) throws IOException {

		int failedTests = -1;
		String testName = contextPath.removeFileExtension().lastSegment();
		// contextPath is relative to the suite's own folder (e.g. ../Scenarios/a.context), so it is resolved there.
		File rootDirPath = suiteFolderPath.toFile().getAbsoluteFile();

		File contextDirPath = contextPath.removeLastSegments(1).toFile();
		File testDirPath = null;
		// For ../Scenarios/a.context the test folder steps over Scenarios to .., so the report is
		// written to ../Output/a.junit.xml under the suite folder.
		if (contextDirPath.getName().equalsIgnoreCase("Scenarios")) {
			testDirPath = contextDirPath.getParentFile();
		} else {
			testDirPath = contextDirPath;
		}

		File junitDirectory = new File(rootDirPath, testDirPath + File.separator + "Output");

		// createDirectory creates only the Output level itself, so its parent folder must already
		// exist.
		if (!junitDirectory.exists()) {
			Files.createDirectory(junitDirectory.toPath());
		}

		String junitName = String.format(JUNIT_REPORT_FILENAME_PATTERN, testName);
		File junitFile = new File(junitDirectory, junitName);
		Element junit = JUnitOutputGenerator.generate(testName, resultFilePath, result);
		logger.info("JUnit output result content:\n{}", junit);
		logger.info("Saving JUnit output result file : {}", junitFile.toString());
		XmlFileUtil.writeXmlFile(junitFile, junit);

		File baselineFile = null;
		File compareFile = null;
		// The baseline is looked for first under the test folder and then under the context's own
		// folder, both in Baseline/JUnit. The comparison output goes alongside, named
		// BaselineCompare_ plus the report name. For ../Scenarios/a.context the two candidates are
		// ../Baseline/JUnit/a.junit.xml and ../Scenarios/Baseline/JUnit/a.junit.xml.
		if (compareJUnits) {

			boolean baseLineExists = false;
			// search at scenario level
			baselineFile = new File(rootDirPath, testDirPath.toString() + "/Baseline/JUnit/" + junitName);
			if (baselineFile.exists()) {
				compareFile = new File(rootDirPath,
						testDirPath.toString() + "/Baseline/JUnit/BaselineCompare_" + junitName);
				baseLineExists = true;
			} else {
				// search at the directory level
				baselineFile = new File(rootDirPath, contextDirPath.toString() + "/Baseline/JUnit/" + junitName);
				if (baselineFile.exists()) {
					compareFile = new File(rootDirPath,
							contextDirPath.toString() + "/Baseline/JUnit/BaselineCompare_" + junitName);
					baseLineExists = true;
				}
			}

			if (baseLineExists) {
				logger.info("Comparing JUnit files: {} and {}", baselineFile.getAbsolutePath(),
						junitFile.getAbsolutePath());
				failedTests = CompareJUnits.getInstance().compare(baselineFile, junitFile, compareFile);
			} else {
				baselineFile = null;
				compareFile = null;
			}
		}

		File workspaceFile = CommonUtil.getWorkspaceDirectory();
		// The workspace copy is made only when a workspace directory exists and either
		// copyReportsToResultFolder is set or the launcher starts with J.
		if (workspaceFile != null && (copyReportsToResultFolder || isJenkins())) {
			// use the parent folder when the workspace is the CLI workspace folder
			String workspaceFileName = workspaceFile.getAbsolutePath();
			if (workspaceFileName.endsWith(JENKINS_TOTAL_TEST_WORKSPACE_DIR)) {
				workspaceFile = workspaceFile.getParentFile();
			}

			File junitCopyDir = null;

			try {
				junitCopyDir = new File(workspaceFile, TOTAL_TEST_JUNIT_DIR);

				if (!junitCopyDir.exists()) {
					Files.createDirectory(junitCopyDir.toPath());
				}

				Path junitFilePath = null;
				Path copyFilePath = null;

				// The comparison file is preferred, and its copy is named from the flattened
				// context path: ../Scenarios/a becomes BaselineCompare_.._Scenarios_a.junit.xml.
				// Otherwise the plain report is copied under its own name. Both copies replace any
				// earlier file.
				if (compareFile != null && compareFile.exists()) {
					junitFilePath = compareFile.toPath();
					String contextSegemnts = contextPath.removeFileExtension().toString();
					contextSegemnts = contextSegemnts.replace(File.pathSeparator, "_");
					contextSegemnts = contextSegemnts.replace('/', '_');
					File copyTarget = new File(junitCopyDir,
							String.format("BaselineCompare_%s.%s", contextSegemnts, "junit.xml"));
					copyFilePath = copyTarget.toPath();
				} else if (junitFile != null && junitFile.exists()) {
					junitFilePath = junitFile.toPath();
					Path junitCopyDirPath = junitCopyDir.toPath();
					copyFilePath = junitCopyDirPath.resolve(junitFilePath.getFileName());
				}

				Files.copy(junitFilePath, copyFilePath, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
				logger.info("Copied JUnit file '{}' to directory '{}'", junitFilePath.toFile().getAbsolutePath(),
						junitCopyDir.getAbsolutePath());
			} catch (IOException e) {
				logger.error("Unable to copy JUnit file '" + "{}" + "' to directory '" + "{}" + "' Exception: "
						+ e.toString(), junitFile.getAbsolutePath(), junitCopyDir.getAbsolutePath());
			}
		}

		return failedTests;
	}

	/**
	 * The check ignores case: a launcher jcli upper-cases to JCLI, which starts with J, while the
	 * default CLI does not.
	 */
	private boolean isJenkins() {
		// a launcher name starting with J denotes Jenkins
		if (launcher != null && launcher.toUpperCase().startsWith(JENKINS_LAUNCHER)) {
			return true;
		}

		return false;
	}

	/**
	 * Folds the extension data resolved on the repository builder into the context builder, per
	 * component. Only components the context builder already holds are touched; repository-only
	 * components are ignored. For a shared key the values become the context's followed by the
	 * repository's, in a new list, so {k:[a]} and {k:[b], m:[c]} give {k:[a,b], m:[c]}. A new key
	 * takes the repository's list object itself.
	 */
	private void mergeExtensionData(final ExecutionContext.Builder contextExtenstionBuilder,
			ExecutionContext.Builder repositoryExtenstionBuilder) {
		Map<String, ExtensionData.Builder> actualExtensionMap = contextExtenstionBuilder
				.getComponentExtensionDataBuilderMap();
		Map<String, ExtensionData.Builder> repoExtensionMap = repositoryExtenstionBuilder
				.getComponentExtensionDataBuilderMap();

		Iterator<Map.Entry<String, ExtensionData.Builder>> itr = repoExtensionMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, ExtensionData.Builder> pair = itr.next();
			String component = pair.getKey();
			if (actualExtensionMap.containsKey(component)) {
				ExtensionData.Builder componentExtensionBuilder = actualExtensionMap.get(component);
				ExtensionData.Builder repositoryExtensionBuilder = pair.getValue();

				if (componentExtensionBuilder != null && repositoryExtensionBuilder != null) {
					Map<String, List<String>> componmentMap = componentExtensionBuilder.getMap();
					Map<String, List<String>> repoMap = repositoryExtensionBuilder.getMap();
					if (componmentMap != null && repoMap != null) {
						for (Map.Entry<String, List<String>> repoMapEntry : repoMap.entrySet()) {
							String repoMapKey = repoMapEntry.getKey();

							/*
							 * if key already exist, merge the values i.e:
							 * componmentValues + repoValues Otherwise add the
							 * key,value pair to the componment value
							 */
							if (componmentMap.containsKey(repoMapKey)) {

								List<String> list = componmentMap.get(repoMapKey);
								List<String> newList = Lists.newArrayList(list);
								newList.addAll(repoMapEntry.getValue());

								componmentMap.put(repoMapKey, newList);
							} else {
								componmentMap.put(repoMapKey, repoMapEntry.getValue());
							}
						}
					} else if (componmentMap == null && repoMap != null) {
						componentExtensionBuilder.addValues(repoMap);
					}

				}
				// the componentExtensionBuilder is null, but it exists in the
				// repository
				else if (componentExtensionBuilder == null & repositoryExtensionBuilder != null) {
					// simply add the data from repository to the context
					actualExtensionMap.put(component, repositoryExtensionBuilder);
				}
			}
		}

	}

}
