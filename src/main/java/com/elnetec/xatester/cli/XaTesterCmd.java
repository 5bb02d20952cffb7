/*
 * Parses the command-line options for a test run, checks them and turns them into a configured
 * executor. It then runs a folder, a single test-case file or a suite, depending on what the file
 * path points to. main creates an instance and calls parseArguments, then reads the
 * absoluteFilePath and recursive fields that parsing left on that instance, so parsing must finish
 * before dispatch. verifyAuthentication sets the passticket field, which parseArguments reads
 * later, so it must run first. Argument problems surface as IllegalArgumentException or
 * ParseException and end the process with exit code -1; a successful run ends with 0 after
 * optional event publishing and a workspace cleanup.
 */
package com.elnetec.xatester.cli;

import com.elnetec.api.hostservices.passticket.IPassTicketUserProvider;
import com.elnetec.api.hostservices.passticket.extdef.PassTicketExtensionRegistrar;
import com.elnetec.totaltest.common.constants.Constants;
import com.elnetec.totaltest.common.logging.LogLevel;
import com.elnetec.totaltest.common.logging.TotalTestLogLevel;
import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;
import com.elnetec.totaltest.common.platform.util.CommonUtil;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.util.CertificateUtils;
import com.elnetec.xatester.xaunit.util.LoggerConverterUtil;
import com.elnetec.xatester.xaunit.util.SonarTestOutputGenerator;
import com.elnetec.zadviser.communications.api.IZAdviserCommunicationServices;
import com.elnetec.zadviser.communications.api.ZAdviserCommunicationServicesProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class XaTesterCmd {

	/**
	 * Public and static, so main, the instance methods and the static helper share one logger; its
	 * level is set globally through TotalTestLogLevel while the options are parsed.
	 */
	public static final TotalTestLogger logger = TotalTestLoggerFactory.getLogger(XaTesterCmd.class);

	/**
	 * Assigned only by parseArguments, after the path has been made absolute (resolved against the
	 * root path when given relative) and confirmed to exist on disk; main reads it to choose
	 * folder, test-case or suite execution.
	 */
	private IPath absoluteFilePath;
	/**
	 * Copy of the recursive flag kept for main, which passes it to executeFolder; it only matters
	 * when the file path is a directory.
	 */
	private boolean recursive;
    /**
     * Starts false and becomes true only inside verifyAuthentication when the passticket option is
     * present; parseArguments then swaps in the provider's user id and forwards the flag to the
     * builder.
     */
    private boolean passticket;

	/**
	 * Runs one whole execution: parse, dispatch on the path type, publish pending events, clean up
	 * and exit. Every failure path ends in System.exit(-1), so callers see a non-zero process
	 * status rather than an exception.
	 */
	public static void main(String[] args) {
		XaTesterCmd cmd = new XaTesterCmd();
		try {
			XaUnitCLIExecutor cmdExecutor = null;
			// The inner try separates argument problems from failures during execution, which fall
			// through to the outer catch. IllegalArgumentException is logged without a stack trace
			// and ParseException with one.
			try {
				cmdExecutor = cmd.parseArguments(args);
			} catch (IllegalArgumentException e) {
				logger.error(e.getMessage() );
				logger.error("CLI was unable to execute and is exiting now");
				System.exit(-1);
			} catch (ParseException e) {
				logger.error("It was not possible to parse the input data from user. " + e.getMessage(), e);
				logger.error("CLI was unable to execute and is exiting now");
				System.exit(-1);
			}

			// Read from the instance after parsing, because parseArguments stores the checked path
			// in this field instead of returning it.
			IPath absoluteFilePath = cmd.absoluteFilePath;

			// The directory test comes first, so a folder whose name ends in a test-file extension
			// is still run as a folder.
			if (absoluteFilePath.toFile().isDirectory()) {
				cmdExecutor.executeFolder(absoluteFilePath, cmd.recursive);
				logger.error("CLI finished execution of folder and stops now");
			} else if (Constants.isScenarioFile(absoluteFilePath.getFileExtension()) || Constants.isContextFile(absoluteFilePath.getFileExtension()) || Constants.isUnitTestScenarioFile(absoluteFilePath.getFileExtension()) || Constants.isUnitTestSuiteFile(absoluteFilePath.getFileExtension())) {
				cmdExecutor.executeTestCase(absoluteFilePath, Optional.<String>absent(), Optional.<String>absent() , false);
				logger.error("CLI finished execution of test scenario and stops now");
			} else if (Constants.isSuiteFile(absoluteFilePath.getFileExtension())) {
				cmdExecutor.executeSuite(absoluteFilePath);
				logger.error("CLI finished execution of suite and stops now");
			} else {
				// Unknown extensions fail here even though parseArguments has already built an
				// executor for them.
				logger.error("File type is not support. The file path has to be a directory, a context file, a scenario file or a suite file");
				logger.error("CLI was unable to execute and is exiting now");
				System.exit(-1);
			}
			// Publishing is skipped when no communication service is registered; otherwise it runs
			// after the test execution and before the cleanup and exit below.
			if (ZAdviserCommunicationServicesProvider.hasZAdviserCommunicationServices()) {
				IZAdviserCommunicationServices zAdviserCommServices = ZAdviserCommunicationServicesProvider.getZAdviserCommunicationServices();
				zAdviserCommServices.publishEventsSyncExec();
			}
		} catch (Exception e) {
			// The message goes out at error level, while the full stack trace is only visible at
			// trace level.
			logger.error("CLI was unable to execute and is exiting now due to error : " + e.getMessage());
			logger.trace("It was not possible to parse the input data from user. " + e.getMessage(), e);
			System.exit(-1);
		} finally {
			// System.exit never returns, so the exits inside the try and catch stop the JVM before
			// this block can run. The cleanup therefore happens when the try completes normally,
			// just before exit code 0, or when an Error that the catch does not handle propagates.
			CommonUtil.cleanHostServicesDirectory(CommonUtil.getWorkspaceDirectory());
		}
		System.exit(0);
	}

	/**
	 * Builds the option table, parses args, checks option combinations and paths, and returns a
	 * configured XaUnitCLIExecutor, or null when only usage was printed. Along the way it sets the
	 * global log level, the TTT_LAUNCHER system property and the absoluteFilePath, recursive and
	 * passticket fields. Rule violations are thrown as IllegalArgumentException; the parser
	 * reports unknown options or a missing option value as ParseException.
	 */
	protected XaUnitCLIExecutor parseArguments(String[] args) throws ParseException {
		// Each option pairs a short name with a long name, and later lookups use either form:
		// hasOption("f") and getOptionValue("file") refer to the same option.
		Options options = new Options();
		options.addOption("f", "file", true,
				"File or folder path to the Total Test .xactx file(s) to execute. Can be absolute or relative to the root-folder");
		options.addOption(
				"r",
				"root-folder",
				true,
				"Optional path to the folder containing the root of all source. Is used to name test scenarios with correct file paths from the file structure. If not defined, it will be set to the same value as the file parameter");
		options.addOption(
				"g",
				"report-folder",
				true,
				"Optional file path to a folder has been deprecated in 20.4.1 and will not be used.");
		options.addOption(
				"S",
				"source-folder",
				true,
				"Optional file path to a folder that contains source code of tested programs. Default value is 'cobol'. Is only used to set the source path in code coverage reports.");
		options.addOption("s", "server", true, "Address to the CES Server, e.g. https://ces.example/totaltestapi/. Can be left out which will result in no repository usage");
		options.addOption("v", "sonar-version", true, "Sonar Qube version - either 5 or 6. Default value is 6");
		options.addOption("e", "environment", true, "Environment in which to execute test scenarios");
		options.addOption("u", "userid", true, "tso userid");
		options.addOption("p", "password", true, "tso password");
		// This option has no long form, and "-h" belongs to halt-at-failure, not to help.
		options.addOption("help", false, "print this message");
		options.addOption("x", "upload-result", false, "Upload result to server");
		options.addOption("R", "recursive", false, "Recursively find all relevant test scenarios");
		options.addOption("h", "halt-at-failure", false, "Halt the execution when first test scenario fails");
		options.addOption("G", "copy-reports-to-report-folder", false, "Copy sonar qube reports to the report folder root.");
		options.addOption("U", "use-scenario-files", false,
				"Find scenario files instead of context files and auto generate a context file for the selected environment for each scenario found");
		options.addOption("a", "accounting-info", true, "Optional job accounting information. Use the accounting information parameter to enter an account number and any other accounting information "
				+ "that your installation requires.");
		options.addOption("l", "launcher", true, "Optional Launcher where the CLI is called from. Used for creating corrrect zAdviser events. C=CLI (Default), J=Jenkins,"
				+ " X=XebiaLabs");
		options.addOption("cju", "compare-junits", false, "Optional Indicates that JUnit from this execution should be compared to the baseline JUnit");
		options.addOption("pn", "program-names", true, "Comma separated list of program names to be tested. Program list must be surrounded with double quotes."
				+ " Will only include test scenarios that have component under test defined as one of these");
		options.addOption("pnf", "program-names-file", true, "Path to a json file containing the program names to be tested. Will only include test scenarios that have component under test defined in this json file");
		options.addOption("norep", "noreport", false, "If specified, no report file will be created for Unit Test.");
		options.addOption("nores", "noresult", false, "If specified, no result file will be created.");
		options.addOption("noju", "nojunit", false, "If specified, no JUnit file will be created.");
		options.addOption("nosq", "nosonar", false, "If specified, no Sonarqube file will be created.");
		options.addOption("ccrepo", "ccrepository", true, "The name of the Code Coverage repository dataset. Must be specified to enable Code Coverage.");
		options.addOption("ccsys", "ccsystem", true, "Code Coverage system. Must be specified to enable Code Coverage.");
		options.addOption("cctid", "cctestid", true, "Code Coverage test id. Must be specified to enable Code Coverage.");
		options.addOption("cctype", "ccpgmtype", true, "Code Coverage type. Must be specified to enable Code Coverage. Valid values are: TOTALTEST, DB2, IMS");
		options.addOption("ccclear", "ccclearstats", true, "Specifies whether the Code Coverage repository statistics should be cleared before running the test. Valid values are 'true' or 'false'. The default value is 'true'.");
		options.addOption("log", "loglevel", true, "The logging level. Must be ERROR, WARNING, INFO, DEBUG, TRACE or ALL. The default is INFO.");
		options.addOption("cfgdir", "configuration-directory", true, "Path to the configuration directory containing JCL skeletons and properties. Only used when the server option is not used (running without repository server)");
		options.addOption("ces", "ces-url", true, "CES server URL used for license check");
		options.addOption("cesu", "ces-userid", true, "CES server userid");
		options.addOption("cesp", "ces-password", true, "CES server password");
		options.addOption("sid", "siteid", true, "Site Id used for cloud license check");
		options.addOption("cid", "customerid", true, "Customer Id used for cloud license check");
		options.addOption("faip", "file-aid-service-ip", true, "File-AID service Host/IP address");
		options.addOption("fap", "file-aid-service-port", true, "File-AID service port");
		options.addOption("faw", "file-aid-workspace", true, "File-AID service workspace");
		options.addOption("ctxvars", "context-variables", true, "Context variables as ID/value pairs in the form \"id1=value1,id2=value2\" ");
		options.addOption("j", "runner-jcl", true, "Unit test runner jcl location. Only used when the -f parameter points to a .testscenario file that should be run with hardcoded JCL");
		options.addOption("host", "host", true, "Host for connection");
		options.addOption("port", "port", true, "Port for connection");
		options.addOption("hlq", "dsn-hlq", true, "Dataset high level qualifier.");
		options.addOption("cp", "code-page", true, "Code page.");
		options.addOption("encrypt", "encryption-protocol", true, "Encryption Protocol. Must be: NONE, AUTO, SSLv3, TLS, TLSv1, TLSv1.1, TLSv1.2");
		options.addOption("keystore", "keystore", true, "Keystore location");
		options.addOption("keystorePassword", "keystorePassword", true, "Keystore password");
		options.addOption("certificate", "certificate", true, "Certificate");
		options.addOption("certificateAlias", "certificateAlias", true, "CertificateAlias");
		// Only a flag here; the provider lookup happens later, after verifyAuthentication has set
		// the passticket field.
		options.addOption("passticket", "passticket", false, "Indicates passket is being used for login");

		CommandLineParser parser = new DefaultParser();
		// DefaultParser throws ParseException for unknown options and for value-taking options
		// given without a value; main reports both as a parse failure.
		CommandLine line = parser.parse(options, args);

		// A command line with no recognised options at all, such as an empty argument list, also
		// prints usage; returning null skips building an executor.
		if (line.hasOption("help") || line.getOptions().length == 0) {
			final String footer = "\nExample of executing all test scenarios in current dir: ./TotalTestFTCLI.sh -e simulator -f . -s https://ces.example/totaltestapi/ -u XATUSER -p 123456 --upload-result --recursive";
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("TotalTestFTCLI", "", options, footer);
			return null;
		}

		// INFO is set before the option is inspected, so logLevel_opt is always present afterwards
		// and every banner prints a log-level line.
		String logLevel = line.getOptionValue("loglevel");
		Optional<ILogger.Severity> logLevel_opt = Optional.<ILogger.Severity> absent();
		logLevel_opt = Optional.of(ILogger.Severity.INFO);
		TotalTestLogLevel.setLogLevel(LogLevel.INFO);

		// Matching is case-insensitive against the six LogLevel names: "debug" is accepted, while
		// "verbose" only logs a warning and keeps INFO instead of failing.
		if (!Strings.isNullOrEmpty(logLevel)) {
			if (!(logLevel.equalsIgnoreCase(LogLevel.ERROR.toString())) && !(logLevel.equalsIgnoreCase(LogLevel.WARNING.toString()))
					&& !(logLevel.equalsIgnoreCase(LogLevel.INFO.toString())) && !(logLevel.equalsIgnoreCase(LogLevel.DEBUG.toString()))
					&& !(logLevel.equalsIgnoreCase(LogLevel.TRACE.toString())) && !(logLevel.equalsIgnoreCase(LogLevel.ALL.toString()))) {
				logger.warn("Log level parameter not valid : {}. Default value INFO selected", logLevel);
				logLevel_opt = Optional.of(ILogger.Severity.INFO);
				TotalTestLogLevel.setLogLevel(LogLevel.INFO);
			} else {
				TotalTestLogLevel.setLogLevel(logLevel);
				// The executor's severity is derived from the level just stored, so it follows
				// whatever TotalTestLogLevel resolved the string to.
				ILogger.Severity severity = LoggerConverterUtil.convertToILogger(TotalTestLogLevel.getLogLevel());
				logLevel_opt = Optional.of(ILogger.Severity.valueOf(severity.toString()));
			}
		}

		// Checked before any other rule, so a missing file path is reported first.
		if (!line.hasOption("f")) {
			throw new IllegalArgumentException("File path must be set with -file option");
		}

		// This early test needs only one of -e or -host; the exact either/or rule, including
		// -port, is enforced after the paths are resolved.
		if (!line.hasOption("e") && !line.hasOption("host")) {
			throw new IllegalArgumentException("Connection must be set with either -environment option or host/port");
		}
		// Must stay before the passticket block further down, which reads the field this call
		// sets.
		verifyAuthentication(line);

		// Both options present fails, even when one of their values is empty.
		if (line.hasOption("s") && line.hasOption("cfgdir")) { 
			throw new IllegalArgumentException("The --server and the --configuration-directory options cannot both be specified. They are mutually exclusive.");		
		}
		
		//Deprecated parameter. Warn user
		if (line.hasOption("g")) {
			logger.warn("Optional file path to a folder has been deprecated in 20.4.1 and will not be used.");
		}

		String filePath = line.getOptionValue("file");
		String sourceFolderName = line.getOptionValue("source-folder");
		String serverUrl = line.getOptionValue("server");
		String environment = line.getOptionValue("environment");
		String userId = line.getOptionValue("userid");
		String password = line.getOptionValue("password");
		String sonarVersionTxt = line.getOptionValue("sonar-version");
		boolean recursive = line.hasOption("recursive");
		boolean upload = line.hasOption("upload-result");
		boolean haltAtFailure = line.hasOption("halt-at-failure");
		boolean copyReports = line.hasOption("copy-reports-to-report-folder");
		boolean useXaUnitFiles = line.hasOption("use-scenario-files");
		String accountingInformation = line.getOptionValue("accounting-info");
		String launcher = line.getOptionValue("launcher");
		boolean compareJUnits = line.hasOption("compare-junits");
		String programNamesStr = line.getOptionValue("program-names");
		String programNamesFile = line.getOptionValue("program-names-file");
		boolean noReport = line.hasOption("noreport");
		boolean noResult = line.hasOption("noresult");
		boolean noJunit = line.hasOption("nojunit");
		boolean noSonar = line.hasOption("nosonar");
		// Always true here and used only in the banners.
		boolean cli = true;
		String ccRepository = line.getOptionValue("ccrepository");
		String ccSystem = line.getOptionValue("ccsystem");
		String ccTestid = line.getOptionValue("cctestid");
		String ccType = line.getOptionValue("ccpgmtype");
		String ccClearstats = line.getOptionValue("ccclearstats");
		String cfgdir = line.getOptionValue("configuration-directory");
		String cesURL = line.getOptionValue("ces-url");
		String cesUserId = line.getOptionValue("ces-userid");
		String cesPassword = line.getOptionValue("ces-password");
		String siteid = line.getOptionValue("siteid");
		String customerid = line.getOptionValue("customerid");
		String fileAidServiceIp = line.getOptionValue("file-aid-service-ip");
		String fileAidServicePort = line.getOptionValue("file-aid-service-port");
		String fileAidWorkspace = line.getOptionValue("file-aid-workspace");
		String contextVariables = line.getOptionValue("context-variables");
		String runnerJCL = line.getOptionValue("runner-jcl");
		String host = line.getOptionValue("host");
		String port = line.getOptionValue("port");
		String datasetHlq = line.getOptionValue("dsn-hlq");
		String codePage = line.getOptionValue("code-page");
		String encryptionProtocol = line.getOptionValue("encryption-protocol");
		String keystore = line.getOptionValue("keystore");
		String keystorePassword = line.getOptionValue("keystorePassword");
		String certificate = line.getOptionValue("certificate");
		if (certificate != null) {
			// The regex escapes match real line-break characters, so a certificate pasted over
			// several lines becomes one unbroken string.
			certificate = certificate.replaceAll("\\n", "");
			certificate = certificate.replaceAll("\\r", "");
		}
		String certificateAlias = line.getOptionValue("certificateAlias");

		Optional<List<String>> programNames = Optional.<List<String>> absent();
		// Names are split on commas, trimmed and upper-cased: " abc , Def" gives [ABC, DEF].
		// String.split drops trailing empty items but keeps inner ones, so "A,,B" adds an empty
		// name; an empty -pn value leaves the Optional absent.
		if (!Strings.isNullOrEmpty(programNamesStr)) {
			programNames = Optional.<List<String>> of(new ArrayList<String>());
			for (String programName : programNamesStr.split(",")) {
				programNames.get().add(programName.trim().toUpperCase());
			}
		}

		// Only the exact strings "5" and "6" are accepted; no value means V6, and " 6" with a
		// space fails.
		SonarTestOutputGenerator.Version sonarVersion = SonarTestOutputGenerator.Version.V6;
		if (!Strings.isNullOrEmpty(sonarVersionTxt)) {
			if (sonarVersionTxt.equals("5")) {
				sonarVersion = SonarTestOutputGenerator.Version.V5;
			} else if (sonarVersionTxt.equals("6")) {
				sonarVersion = SonarTestOutputGenerator.Version.V6;
			} else {
				throw new IllegalArgumentException("Sonar version must be 5 or 6");
			}
		}
		IPath filePath1 = new Path(filePath);
		IPath rootPath;
		// Without -r the root is derived. A relative file path takes the working directory; an
		// absolute one uses itself if it is a directory, otherwise its parent. Example: the file
		// /work/proj/Scenarios/t1 gives parent /work/proj/Scenarios, and since its last segment is
		// "Scenarios" the root becomes /work/proj.
		if (!line.hasOption("r")) {
			if (!filePath1.isAbsolute()) {
				String currentDir = System.getProperty("user.dir");
				logger.info("No root path was given and the file path was relative, we use current dir from where cmd is executed: {}", currentDir);
				rootPath = new Path(currentDir);
			} else {
				rootPath = filePath1.toFile().isDirectory() ? filePath1 : filePath1.removeLastSegments(1);
				// The comparison is case-sensitive, so a folder named "scenarios" stays as the
				// root.
				if (rootPath.lastSegment().equals("Scenarios") || rootPath.lastSegment().equals("Suites")) {
					rootPath = rootPath.removeLastSegments(1);
				}
				logger.info("No root path was given, it is being set to same directory as the file/folder path: {}", rootPath);

			}
		} else {
			// An explicit -r is used exactly as given and must itself be absolute, which is
			// checked just below.
			rootPath = new Path(line.getOptionValue("r"));
		}
		// The derived roots come from the working directory or an absolute file path, so in
		// practice only a relative -r value fails here.
		if (!rootPath.isAbsolute()) {
			throw new IllegalArgumentException("Root path must be absolute");
		}

		// A relative -f resolves against the root, not the working directory: -r /work/proj -f
		// Scenarios becomes /work/proj/Scenarios. Without -r the root is the working directory, so
		// the result matches an ordinary relative path.
		if (!(filePath1.isAbsolute())) {
			filePath1 = rootPath.append(filePath1);
			logger.info("File path is not absolute, it is instead calculated from the root path to : {}", filePath1.toString());
		}

		// Existence is checked after resolution, so the error message shows the resolved absolute
		// path.
		if (!filePath1.toFile().exists()) {
			throw new IllegalArgumentException("Test scenario file or directory does not exist: " + filePath1.toString());
		}
		// These are the fields main reads once parsing returns.
		absoluteFilePath = filePath1;
		this.recursive = recursive;
		IPath sourceFolder = null;
		// An absent or empty source folder reaches the builder as null.
		if (!Strings.isNullOrEmpty(sourceFolderName)) {
			sourceFolder = new Path(sourceFolderName);
		}

		// 52 characters is the inclusive limit: a value of length 52 passes and one of 53 fails.
		if (!Strings.isNullOrEmpty(accountingInformation) && accountingInformation.length() > 52) {
			throw new IllegalArgumentException("Accounting Information can not be greater than 52 characters. Account Info: " + " " + accountingInformation);
		}

		// The property is set before the banner reads it back. Values are upper-cased ("j" becomes
		// "J") unless empty, and a missing option stores "C"; the builder later receives the raw
		// option value, not this property.
		if (line.hasOption("l")) {
			String slauncher = launcher;

			if(!launcher.isEmpty()) {
				slauncher = launcher.toUpperCase();
			}

			System.setProperty("TTT_LAUNCHER", slauncher);
		} else {
			System.setProperty("TTT_LAUNCHER", "C");
		}

		// This relies on programNames, which is present only for a non-empty -pn, so an empty -pn
		// combined with -pnf is accepted.
		if (!Strings.isNullOrEmpty(programNamesFile) && programNames.isPresent()) {
			throw new IllegalArgumentException("Both program-names and program-names-file parameters are provided. These are mutually exclusive. Please remove one of these.");
		}

		Optional<IPath> programNamesfilePath = Optional.<IPath> absent();
		// Relative paths for the program names file, the configuration directory and the runner
		// JCL all resolve against rootPath, the same way as -f.
		if (!Strings.isNullOrEmpty(programNamesFile)) {
			programNamesfilePath = Optional.<IPath> of(new Path(programNamesFile));
			if (!programNamesfilePath.get().isAbsolute()) {
				programNamesfilePath = Optional.<IPath> of(rootPath.append(programNamesfilePath.get()));
				logger.info("Program names file path is not absolute, it is instead calculated from the root path to : {}", programNamesfilePath.get());
			}
			// The path must be an existing regular file; a directory with that name fails.
			if (!programNamesfilePath.get().toFile().exists() || !programNamesfilePath.get().toFile().isFile()) {
				throw new IllegalArgumentException("Program names file does not exist: " + programNamesfilePath.get().toString());
			}
		}
		Optional<IPath> cfgPath = Optional.<IPath> absent();
		if (!Strings.isNullOrEmpty(cfgdir)) {
			cfgPath = Optional.<IPath> of(new Path(cfgdir));
			if (!cfgPath.get().isAbsolute()) {
				cfgPath = Optional.<IPath> of(rootPath.append(cfgPath.get()));
				logger.info("Configuration directory path is not absolute, it is instead calculated from the root path to : {}", cfgPath.get());
			}
			// Unlike the program names file, this path must exist and be a directory.
			if (!cfgPath.get().toFile().exists() || !cfgPath.get().toFile().isDirectory()) {
				throw new IllegalArgumentException("Configuration directory does not exist: " + cfgPath.get().toString());
			}
		}

		// Empty code coverage values count as missing and give absent Optionals.
		Optional<String> ccRepository_opt = Optional.<String> absent();
		if (!(Strings.isNullOrEmpty(ccRepository))) {
			ccRepository_opt = Optional.of(ccRepository);
		}

		Optional<String> ccSystem_opt = Optional.<String> absent();
		if (!(Strings.isNullOrEmpty(ccSystem))) {
			ccSystem_opt = Optional.of(ccSystem);
		}

		Optional<String> ccTestid_opt = Optional.<String> absent();
		if (!(Strings.isNullOrEmpty(ccTestid))) {
			ccTestid_opt = Optional.of(ccTestid);
		}
		Optional<String> ccType_opt = Optional.<String> absent();
		if (!(Strings.isNullOrEmpty(ccType))) {
			ccType_opt = Optional.of(ccType);
		}
		// Clearing defaults to true; only a case-insensitive "false" turns it off, so "no" or "0"
		// still clear.
		boolean ccClearstats_val = true;
		if (!(Strings.isNullOrEmpty(ccClearstats))) {
			if (ccClearstats.equalsIgnoreCase("false")) {
				ccClearstats_val = false;
			}
		}

		// A malformed value throws IllegalArgumentException; a missing option gives an empty map.
		Map<String, String> contextVariablesMap = parseContextVariables(contextVariables);

		Optional<IPath> runnerJCLPath = Optional.<IPath> absent();
		if (!(Strings.isNullOrEmpty(runnerJCL))) {
			runnerJCLPath = Optional.<IPath> of(new Path(runnerJCL));
			// When isUnitNamePattern matches the program names, a relative runner JCL path is kept
			// exactly as given and its existence is not checked; otherwise it resolves against the
			// root and must exist.
			if (!runnerJCLPath.get().isAbsolute() && !isUnitNamePattern(programNames)) {
				runnerJCLPath = Optional.<IPath> of(rootPath.append(runnerJCL));
				logger.info("Runner JCL path is not absolute, it is instead calculated from the root path to : {}", runnerJCLPath.get());
			}
			if (!runnerJCLPath.get().toFile().exists() && !isUnitNamePattern(programNames)) {
				throw new IllegalArgumentException("Runner JCL path does not exist: " + runnerJCLPath.get().toString());
			}
		}

		// emptyToNull makes an empty -host, -port or -e count as absent in the connection rules
		// below.
		Optional<String> host_opt = Optional.<String> fromNullable(Strings.emptyToNull(host));
		Optional<String> port_opt = Optional.<String> fromNullable(Strings.emptyToNull(port));
		Optional<String> env_opt = Optional.<String> fromNullable(Strings.emptyToNull(environment));

		// Exactly one connection style is allowed: -e alone, or both -host and -port. For example,
		// -e with -host fails the first test, and -host without -port and without -e fails the
		// second.
		if ((host_opt.isPresent() || port_opt.isPresent()) && env_opt.isPresent()) {
			throw new IllegalArgumentException("Connection must be set with either -environment option or host/port, not both");
		} else if (!(env_opt.isPresent()) && !(host_opt.isPresent() && port_opt.isPresent())) {
			throw new IllegalArgumentException("Connection must be set with either -environment option or host/port");
		} else {
			// The port must parse as a Java int: "8080" passes, while "80a" or "99999999999"
			// fails; no other range check is made.
			if (port_opt.isPresent()) {
				try {
					Integer.parseInt(port);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("-port parameter is not numeric");
				}
			}

			Optional<String> datasetHlq_opt = Optional.<String> absent();
			if (!(Strings.isNullOrEmpty(datasetHlq))) {
				datasetHlq_opt = Optional.of(datasetHlq);
			}
			Optional<String> codePage_opt = Optional.<String> absent();
			if (!(Strings.isNullOrEmpty(codePage))) {
				codePage_opt = Optional.of(codePage);
			}
			Optional<String> encryptionProtocol_opt = Optional.<String> absent();
			if (!(Strings.isNullOrEmpty(encryptionProtocol))) {
				encryptionProtocol_opt = Optional.of(encryptionProtocol);
			}
			// verifyAuthentication rejects -certificate together with -keystore, so certificate is
			// null on entry here and only becomes non-null if loading succeeds. A load exception
			// is printed and swallowed, which leaves it null and leads to "Certificate could not
			// be loaded".
			if (keystore != null) {
				try {
					// The check is case-insensitive, so "windows-my" also looks the certificate up
					// by alias in the Windows store instead of reading a keystore file.
					if (keystore.equalsIgnoreCase("Windows-MY")) {
						certificate = CertificateUtils.getWindowsKeystore(certificateAlias);
					} else {
						certificate = CertificateUtils.getCertificateFromFile(keystore, keystorePassword, certificateAlias);
					}
				} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
					e.printStackTrace();
				}
				if (certificate == null) {
					throw new IllegalArgumentException("Certificate could not be loaded");
				}
			} else if (certificate != null) {
				CertificateUtils.setSecurityProperties("Windows-MY", null, null);
			}

			// The field was set by verifyAuthentication, and the provider's user replaces any -u
			// value. Every failure, including the missing-provider exception thrown just inside
			// this try, is caught and rethrown with the "Unable to locate" message, so the first
			// message reaches callers only as its reason.
			if (passticket){
				try {
					IPassTicketUserProvider userProvider = PassTicketExtensionRegistrar.getPassTicketUserProvider();
					if (userProvider==null){
						String message = "No passtocket generator found.";
						logger.error(message);
						throw new IllegalArgumentException(message);
					}
					userId = userProvider.getUser();
				}
				catch(Exception e){
					String message = String.format("Unable to locate passticket generator. : Reason: %s", e.getMessage());
					logger.error(message);
					throw new IllegalArgumentException(message) ;
						
				}
			}
		
			// The banner only logs. Its branch tests mirror main's dispatch, but unit test suite
			// files are not in the scenario condition below, so they fall through to the suite
			// test next.
			if (filePath1.toFile().isDirectory()) {
				logger.info("********************************************");
				logger.info("* Executing scenarios in folder");
				logger.info("*------------------------------------------*");
				logger.info("* Root folder        : {}", rootPath.toString() );
				logger.info("* Test folder        : {}", absoluteFilePath.toString() );
				logger.info("* Repository server  : {} ", Strings.isNullOrEmpty(serverUrl) ? "None" : serverUrl);
				logger.info("* Copy reports       : {}", Boolean.valueOf(copyReports) );
				logger.info("* Source code folder : {} ", Strings.nullToEmpty(sourceFolderName));
				logger.info("* EnvironmentId      : {} ", Strings.nullToEmpty(environment));
				logger.info("* Host               : {} ", Strings.nullToEmpty(host));
				logger.info("* Port               : {} ", Strings.nullToEmpty(port));
				// The logged user id is the value after any passticket replacement; no password
				// value appears in any banner.
				logger.info("* UserId             : {}", userId);
				logger.info("* Upload result      : {}", Boolean.valueOf(upload) );
				logger.info("* External reference : {}", XaUnitCLIExecutor.getExternalReference(absoluteFilePath, rootPath));
				logger.info("* Recursive          : {}", Boolean.valueOf(recursive) );
				logger.info("* Use scenario files : {}", Boolean.valueOf(useXaUnitFiles) );
				// Program name filters are shown only for folder runs; the single-file and suite
				// banners warn that they are ignored.
				if (programNames.isPresent()) {
					logger.info("* Program names      : {}", String.join(",",programNames.get()));
				}
				if (programNamesfilePath.isPresent()) {
					logger.info("* Program names file : {}", programNamesfilePath.get().toString());
				}
				logger.info("* Halt at failure    : {}", Boolean.valueOf(haltAtFailure) );
				logger.info("* Sonar version      : {}", sonarVersion.name() );
				logger.info("* Account Information: {}", Strings.nullToEmpty(accountingInformation) );
				logger.info("* Launcher           : {}", System.getProperty("TTT_LAUNCHER"));
				if (noReport) {
					logger.info("* No report          : {}", Boolean.valueOf(noReport));
				}
				if (noResult) {
					logger.info("* No result          : {}", Boolean.valueOf(noResult) );
				}
				if (noSonar) {
					logger.info("* No sonar           : {}", Boolean.valueOf(noSonar) );
				}
				if (noJunit) {
					logger.info("* No JUnit           : {}", Boolean.valueOf(noJunit) );
				}
				logger.info("* CLI                : {}", Boolean.valueOf(cli) );
				if (ccRepository_opt.isPresent()) {
					logger.info("* CC Repository      : {}", ccRepository_opt.get() );
				}
				if (ccSystem_opt.isPresent()) {
					logger.info("* CC System          : {}", ccSystem_opt.get() );
				}
				if (ccTestid_opt.isPresent()) {
					logger.info("* CC TestId          : {}", ccTestid_opt.get() );
				}
				if (logLevel_opt.isPresent()) {
					logger.info("* Loglevel           : {}", TotalTestLogLevel.getLogLevel().toString()  );
				}
				if (cfgPath.isPresent()) {
					logger.info("* Configuration dir  : {}", cfgPath.get().toString());
				}
				if (!contextVariablesMap.isEmpty()) {
					logger.info("* Context variables  : {}", contextVariables);
				}
				// These four settings are logged at warn level, so they still appear when the
				// level is WARNING.
				if (runnerJCLPath.isPresent()) {
					logger.warn("* Runner JCL         : {} ", runnerJCLPath.get());
				}
				if (datasetHlq_opt.isPresent()) {
					logger.warn("* Dataset HLQ        : {} ", datasetHlq_opt.get());
				}
				if (codePage_opt.isPresent()) {
					logger.warn("* Code Page          : {} ", codePage_opt.get());
				}
				if (encryptionProtocol_opt.isPresent()) {
					logger.warn("* Encryption Protocol: {} ", encryptionProtocol_opt.get());
				}

				logger.info("********************************************");
			} else if (Constants.isScenarioFile(absoluteFilePath.getFileExtension()) || Constants.isContextFile(absoluteFilePath.getFileExtension())
					|| Constants.isUnitTestScenarioFile(absoluteFilePath.getFileExtension()) ) {
				logger.info("********************************************");
				logger.info("* Executing test scenario");
				logger.info("*------------------------------------------*");
				logger.info("* File               : {}", absoluteFilePath.toString() );
				logger.info("* EnvironmentId      : {} ", Strings.nullToEmpty(environment));
				logger.info("* Host               : {} ", Strings.nullToEmpty(host));
				logger.info("* Port               : {} ", Strings.nullToEmpty(port));
				logger.info("* UserId             : {}", userId);
				logger.info("* Upload result      : {}", Boolean.valueOf(upload) );
				logger.info("* External reference : {}", XaUnitCLIExecutor.getExternalReference(absoluteFilePath, rootPath));
				logger.info("* Account Information: {}", Strings.nullToEmpty(accountingInformation) );
				logger.info("* Launcher           : {}", System.getProperty("TTT_LAUNCHER"));
				if (programNames.isPresent()) {
					logger.warn("* Program names      : Ignored when runnig a scenario file");
				}
				if (programNamesfilePath.isPresent()) {
					logger.warn("* Program names file : Ignored when runnig a scenario file");
				}
				if (noReport) {
					logger.info("* No report          : {}", Boolean.valueOf(noReport));
				}
				if (noResult) {
					logger.info("* No result          : {}", Boolean.valueOf(noResult) );
				}
				if (noSonar) {
					logger.info("* No sonar           : {}", Boolean.valueOf(noSonar) );
				}
				if (noJunit) {
					logger.info("* No JUnit           : {}", Boolean.valueOf(noJunit) );
				}
				logger.info("* CLI                : {}", Boolean.valueOf(cli) );
				if (ccRepository_opt.isPresent()) {
					logger.info("* CC Repository      : {}", ccRepository_opt.get() );
				}
				if (ccSystem_opt.isPresent()) {
					logger.info("* CC System          : {}", ccSystem_opt.get() );
				}
				if (ccTestid_opt.isPresent()) {
					logger.info("* CC TestId          : {}", ccTestid_opt.get() );
				}
				if (logLevel_opt.isPresent()) {
					logger.info("* Loglevel           : {}", TotalTestLogLevel.getLogLevel().toString()  );
				}
				if (cfgPath.isPresent()) {
					logger.info("* Configuration dir  : {}", cfgPath.get().toString());
				}
				if (!contextVariablesMap.isEmpty()) {
					logger.info("* Context variables  : {}", contextVariables);
				}
				if (runnerJCLPath.isPresent()) {
					logger.warn("* Runner JCL         : {} ", runnerJCLPath.get());
				}
				if (datasetHlq_opt.isPresent()) {
					logger.warn("* Dataset HLQ        : {} ", datasetHlq_opt.get());
				}
				if (codePage_opt.isPresent()) {
					logger.warn("* Code Page          : {} ", codePage_opt.get());
				}
				if (encryptionProtocol_opt.isPresent()) {
					logger.warn("* Encryption Protocol: {} ", encryptionProtocol_opt.get());
				}

				logger.info("********************************************");

			} else if (Constants.isSuiteFile(absoluteFilePath.getFileExtension())) {
				logger.info("********************************************");
				logger.info("* Executing test suite ");
				logger.info("*------------------------------------------*");
				logger.info("* File               : {}", absoluteFilePath.toString() );
				logger.info("* Repository server  : {} ", Strings.isNullOrEmpty(serverUrl) ? "None" : serverUrl);
				logger.info("* Copy reports       : {}", Boolean.valueOf(copyReports) );
				logger.info("* Source code folder : {} ", Strings.nullToEmpty(sourceFolderName));
				logger.info("* EnvironmentId      : {} ", Strings.nullToEmpty(environment));
				logger.info("* Host               : {} ", Strings.nullToEmpty(host));
				logger.info("* Port               : {} ", Strings.nullToEmpty(port));
				logger.info("* UserId             : {}", userId);
				logger.info("* Upload result      : {}", Boolean.valueOf(upload) );
				logger.info("* External reference : {}", XaUnitCLIExecutor.getExternalReference(absoluteFilePath, rootPath));
				logger.info("* Sonar version      : {}", sonarVersion.name() );
				logger.info("* Account Information: {}", Strings.nullToEmpty(accountingInformation) );
				logger.info("* Launcher           : {}", System.getProperty("TTT_LAUNCHER"));
				if (programNames.isPresent()) {
					logger.warn("* Program names      : Ignored when runnig a suite");
				}
				if (programNamesfilePath.isPresent()) {
					logger.warn("* Program names file : Ignored when runnig a suite");
				}
				if (noReport) {
					logger.info("* No report          : {}", Boolean.valueOf(noReport));
				}
				if (noResult) {
					logger.info("* No result          : {}", Boolean.valueOf(noResult) );
				}
				if (noSonar) {
					logger.info("* No sonar           : {}", Boolean.valueOf(noSonar) );
				}
				if (noJunit) {
					logger.info("* No JUnit           : {}", Boolean.valueOf(noJunit) );
				}
				if (ccRepository_opt.isPresent()) {
					logger.info("* CC Repository      : {}", ccRepository_opt.get() );
				}
				if (ccSystem_opt.isPresent()) {
					logger.info("* CC System          : {}", ccSystem_opt.get() );
				}
				if (ccTestid_opt.isPresent()) {
					logger.info("* CC TestId          : {}", ccTestid_opt.get() );
				}
				if (logLevel_opt.isPresent()) {
					logger.info("* Loglevel           : {}", TotalTestLogLevel.getLogLevel().toString()  );
				}
				if (cfgPath.isPresent()) {
					logger.info("* Configuration dir  : {}", cfgPath.get().toString());
				}
				if (!contextVariablesMap.isEmpty()) {
					logger.info("* Context variables  : {}", contextVariables);
				}
				if (runnerJCLPath.isPresent()) {
					logger.warn("* Runner JCL         : {} ", runnerJCLPath.get());
				}
				if (datasetHlq_opt.isPresent()) {
					logger.warn("* Dataset HLQ        : {} ", datasetHlq_opt.get());
				}
				if (codePage_opt.isPresent()) {
					logger.warn("* Code Page          : {} ", codePage_opt.get());
				}
				if (encryptionProtocol_opt.isPresent()) {
					logger.warn("* Encryption Protocol: {} ", encryptionProtocol_opt.get());
				}

				logger.info("********************************************");

			} else {
				// An unrecognised type is only logged here; the executor is still built, and main
				// rejects the type afterwards.
				logger.error("File type is not support. The file path has to be a directory, a context file, a scenario file or a suite file");
			}

			// Some builder inputs differ from the raw flags: copying reports is always passed as
			// true (the -G flag only reaches the banners), the launcher is the unmodified option
			// value, userId may come from the passticket provider, and sourceFolder may be null.
			return new XaUnitCLIExecutor.Builder().setUrl(serverUrl).setEnvironmentId(environment).setRootPath(rootPath).setRecursive(recursive).setHaltAtFailure(haltAtFailure)
					.setUploadResult(upload).setUserId(userId).setPassword(password).setCopyReportsToResultFolder(true).setSourceCodeFolderPath(sourceFolder)
					.setSonarVersion(sonarVersion).setUseXaUnitFiles(useXaUnitFiles).setAccountingInformation(accountingInformation).setCompareJUnits(compareJUnits)
					.setLauncher(launcher).setProgramNames(programNames).setProgramNamesFilePath(programNamesfilePath)
					.setNoReport(noReport).setNoResult(noResult).setNoJunit(noJunit).setNoSonar(noSonar)
					.setCcRepository(ccRepository_opt).setCcSystem(ccSystem_opt).setCcTestid(ccTestid_opt).setCcClearstats(ccClearstats_val)
					.setLogLevel(logLevel_opt).setCfgPath(cfgPath).setCesURL(cesURL).setCesUserId(cesUserId).setCesPassword(cesPassword)
					.setSiteid(siteid).setCustomerid(customerid).setFileAidServiceIp(fileAidServiceIp).setFileAidServicePort(fileAidServicePort)
					.setFileAidWorkspace(fileAidWorkspace).setContextVariables(contextVariablesMap).setRunnerJclPath(runnerJCLPath).setHost(host_opt).setPort(port_opt)
					.setDatasetHlq(datasetHlq_opt).setCodePage(codePage_opt).setEncryptionProtocol(encryptionProtocol_opt)
					.setCCProgramType(ccType_opt).setKeystore(keystore).setKeystorepassword(keystorePassword).setCertificate(certificate)
					.setCertificateAlias(certificateAlias).setPassticket(passticket).build();
		} 
	}
	
	/**
	 * Verify that an authentication method is set and that conflicting
	 * authentication options are not combined.
	 *
	 * @param line
	 * @throws IllegalArgumentException
	 */
	private void verifyAuthentication(final CommandLine line)
	        throws IllegalArgumentException
	    {
	        // Each accepted method sets this flag, so any command line that passes every block
	        // below without setting it is rejected at the end.
	        boolean authentication = false;
	        // -p requires -u and excludes the certificate and keystore options, so "-u x -p y
	        // -keystore k" fails in this block with the userid/password message.
	        if (line.hasOption("p")) {
	            if (line.hasOption("u")) {
	                if (line.hasOption("certificate") || line.hasOption("certificateAlias"))
	                    throw new IllegalArgumentException("Other authentication options specified besides userid/password");
	                if (line.hasOption("keystore") || line.hasOption("keystorePassword")) {
	                    throw new IllegalArgumentException("Other authentication options specified besides userid/password");
	                }
	                authentication = true;
	            } else {
	                throw new IllegalArgumentException("tso userid must be set with -userid option");
	            }
	        }
	        // A direct certificate excludes the alias and keystore options. It may still be
	        // combined with -u alone, because only -p enters the first block.
	        if (line.hasOption("certificate")) {
	            if (line.hasOption("certificateAlias") || line.hasOption("keystore") || line.hasOption("keystorePassword")) {
	                throw new IllegalArgumentException("Other authentication options specified besides certificate");
	            }
	            authentication = true;
	        }
	        // A keystore needs -certificateAlias, while -keystorePassword stays optional.
	        if (line.hasOption("keystore")) {
	            if (line.hasOption("p")) {
	                throw new IllegalArgumentException("Userid/password options should not be specified with keystore");
	            }
	            if (!line.hasOption("certificateAlias")) {
	                throw new IllegalArgumentException("Certificate alias option required with keystore");
	            }
	            authentication = true;
	        }
	        
	        // Passticket accepts -u but not -p, and this is the only place the passticket field
	        // becomes true.
	        if (line.hasOption("passticket")) {
	            if (line.hasOption("p")) {
	                throw new IllegalArgumentException("Password option should not be specified with passticket.");
	            }
	            authentication = true;
	            passticket = true;
	        }
	        
	        // For example, -u on its own, with no password, certificate, keystore or passticket,
	        // ends here.
	        if (!authentication) {
	            throw new IllegalArgumentException("No authentication method specified.");
	        }
	    }

	/**
	 * Splits the value on commas, then splits each item at its first "=" and trims both sides:
	 * "a=1, b = 2" gives {a=1, b=2}. StringUtils.split skips empty items, so "a=1,,b=2" is
	 * accepted, but values cannot contain commas or "=". A repeated id keeps its last value, and
	 * null or empty input returns an empty map.
	 */
	protected static Map<String, String> parseContextVariables(String contextVariables) {
		Map<String, String> contextVariablesMap = new HashMap<String, String>();
		if (!Strings.isNullOrEmpty(contextVariables)) {
			String[] vars = StringUtils.split(contextVariables, ",");
			for (int i = 0; i < vars.length; i++) {
				// An item without "=", such as "a", fails the whole option.
				if (!vars[i].contains("=")) {
					throw new IllegalArgumentException(
							"value to the context-variables option is invalid, it has to be in the form id1=value1,id2=value2. The value was " + contextVariables);
				}
				// The key may end up empty: "=x" stores an empty id mapped to "x".
				String key = StringUtils.substringBefore(vars[i], "=").trim();
				String value = StringUtils.substringAfter(vars[i], "=").trim();
				// Only the value needs testing for a second "=", since the key ends at the first
				// one: "a=1=2" fails.
				if (value.contains("=")) {
					throw new IllegalArgumentException(
							"value to the context-variables option is invalid, it has to be in the form id1=value1,id2=value2. The value was " + contextVariables);
				}
				contextVariablesMap.put(key, value);
			}
		}
		return contextVariablesMap;
	}	

	/**
	 * Used only for the -pn list: names were upper-cased while parsing, so lower-case input such
	 * as "abc.testscenario" still matches.
	 */
	private boolean isUnitNamePattern(Optional<List<String>> programNames) {
		//If the program names contain a unit test name pattern that is resolved
		//later at runtime, the runner JCL file does not have to exist yet.
		boolean isUnitTestRecursion = false;
		if(programNames.isPresent()) {
			// A List's toString gives text such as "[A, B.TESTSUITE]", so a single substring test
			// covers every name at once and a match inside any name counts.
			String nameList = programNames.get().toString();
			if (nameList.contains(".TESTSCENARIO") || nameList.contains(".TESTSUITE") || nameList.contains("AUTO_SELECT")) {
				isUnitTestRecursion = true;
			}
		}
		return isUnitTestRecursion;
	}
}
