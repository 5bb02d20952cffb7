/*
 * Runs one unit test scenario as a step of a larger execution and turns its assertion outcomes
 * into verification results. interprete resolves the scenario and runner JCL paths from the
 * execution context, gets a z/OS host through getIZosHostEx and builds a TestRunner through
 * initTestRunner. It then settles the runner load library, either from configuration, from a
 * linklist search or from static JCL. Next it hands the run to ExecuteSkeletonsOnZ or
 * ExecuteSkeletonsLocal, depending on whether a JCL skeleton was chosen. The result file is parsed
 * through UnittestComponentFactory, and the results are registered against a fresh copy of the
 * component made by Builder. getTestcases reads the scenario through the workspace on its own path
 * and needs setScenarioFile to have been called first.
 */
package com.elnetec.xatester.unittest.extensions;

import com.elnetec.frameworks.hostservices.client.HostServicesException;
import com.elnetec.frameworks.hostservices.client.extended.api.hostresources.zos.ZosLinklistAssociation;
import com.elnetec.frameworks.hostservices.client.extended.api.hosts.IZOSHostEx;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;
import com.elnetec.totaltest.common.zadviser.ZAdviser;
import com.elnetec.unittest.cli.common.ICommandArguments;
import com.elnetec.unittest.cli.run.TestRunner;
import com.elnetec.unittest.eclipse.common.TargetProgramType;
import com.elnetec.unittest.eclipse.common.nature.TotalTestTypeEnum;
import com.elnetec.unittest.eclipse.common.util.TestFolderUtilities;
import com.elnetec.unittest.eclipse.common.util.editing.EditingUtility;
import com.elnetec.unittest.eclipse.core.model.xml.testcase.Testcase;
import com.elnetec.unittest.eclipse.core.model.xml.testscenario.Testscenario;
import com.elnetec.unittest.eclipse.hostservices.HostUtilities;
import com.elnetec.unittest.eclipse.hostservices.ResourceUtilities;
import com.elnetec.xatester.clientapi.XaExecutor;
import com.elnetec.xatester.unittest.extensions.factories.UnittestComponentFactory;
import com.elnetec.xatester.xaunit.ast.ASTNode;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.exceptions.DynamicJCLException;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.AbstractXaExecutable;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.util.CertificateUtils;
import com.elnetec.xatester.xaunit.util.CodePageUtil;
import com.elnetec.xatester.xaunit.util.JCLUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Executable step whose module name, description and scenario path are fixed at construction by
 * Builder; scenarioFile is the only field that changes afterwards, through setScenarioFile.
 */
public class UnittestComponent extends AbstractXaExecutable implements IXaVerifyable {
  /**
   * Module name searched in the host linklist when the skeleton properties give no usable runner
   * load library.
   */
  private static final String TTT_RUNNER_MODULE = "TTTRUNNR";
  /**
   * Workspace project that initTestRunner creates if it does not exist and opens if it is closed,
   * before every run.
   */
  public static final String HOST_EXPLORER_PROJECT_NAME = ".com.elnetec.hostexplorer";
  /**
   * Used both as the log source for every message here and as the language type id this element
   * reports.
   */
  public static final String COMPONENT_ID = "Unittest";

  /**
   * Resolved relative to the folder of the xaunit file in interprete, but relative to the folder
   * of scenarioFile in getTestcases.
   */
  private String testScenarioPath;
  private String moduleName;
  /**
   * Anchor for getTestcases, which dereferences it, so it must be set through setScenarioFile
   * before that method is called; Builder does not carry it.
   */
  private IFile scenarioFile;

  public String getTestScenarioPath() {
    return testScenarioPath;
  }

  /**
   * Creates the Unittest object builder.
   * 
   * @return the Unittest object builder.
   */
  public static Builder createBuilder() {
    return new Builder();
  }

  /**
   * Private, so instances come only from Builder.build, which copies the builder's three values in
   * here.
   */
  private UnittestComponent(Builder builder) {
    super(Optional.<String> absent());
    this.moduleName = builder.moduleName;
    this.description = builder.description;
    this.testScenarioPath = builder.testScenarioPath;
  }

  /**
   * Returns a new component rather than this one, and the verification results are cached against
   * that new instance. Failures during the run step are rethrown as ExecutionStoppedException,
   * while setup checks before the try block throw their own exceptions directly.
   */
  @Override
  public UnittestComponent interprete(IExecutionContext context, IProgressMonitor pmonitor)
      throws ExecutionStoppedException {
    ILogger logger = context.getLogger();
    logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.INFO,
        "Interpreting Unittest of module: ", moduleName, " testscenario path: ", testScenarioPath);
    // The scenario path is taken relative to the xaunit file's folder: xaunit
    // /ws/p/Tests/run.xaunit with scenario Scenarios/a.testscenario gives
    // /ws/p/Tests/Scenarios/a.testscenario.
    IPath testsecnarioIFile =
        context.getXaUnitPath().get().removeLastSegments(1).append(getTestScenarioPath());
    // Default template two levels up from the scenario file: from
    // /ws/p/Tests/Scenarios/a.testscenario this becomes /ws/p/Tests/JCL/TTTRUNNER.jcl, since
    // name() of the enum constant is TTTRUNNER.
    IPath optionalLocalJCLTemplate = testsecnarioIFile.removeLastSegments(2).append("JCL")
        .append(IEnvironment.SkeletonType.TTTRUNNER.name()).addFileExtension("jcl"); // default
                                                                                      // location
    // Static JCL may be supplied instead of runtime generated JCL
    boolean staticJCL = context.getExtensionData().getValue("unittest.staticjcl").isPresent();
    // Static mode depends only on the key being present, so any value switches it on and replaces
    // the default template path.
    if (staticJCL) {
      IPath relPath = new Path(context.getExtensionData().getValue("unittest.staticjcl").get());
      // Relative values resolve against the execution context file's folder: context
      // /ws/p/run.context with jcl/my.jcl gives /ws/p/jcl/my.jcl.
      if (relPath.isAbsolute())
        optionalLocalJCLTemplate = relPath;
      else
        optionalLocalJCLTemplate = context.getPath().get().removeLastSegments(1).append(relPath);
      // Checked on the local file system through toFile, so a missing static file stops the run
      // before any host connection is tried.
      if (!optionalLocalJCLTemplate.toFile().exists())
        throw new ExecutionStoppedException(
            "The chosen file with static JCL does not exist: " + optionalLocalJCLTemplate.toString());
    }
    List<String> loadLibraries = new ArrayList<String>();
    // Only dynamic generation needs load libraries; an absent or empty list stops it here, while
    // static JCL may go on without any.
    if (!staticJCL) { // normal dynamic JCL generation
      Optional<List<String>> loads = context.getExtensionData().getListValue("unittest.loadlibraries");
      if (!loads.isPresent() || loads.get().isEmpty())
        throw new ExecutionStoppedException(
            "No loadlibraries have been defined for unit test elements in the execution context, so JCL cannot be generated");
    }
    // Read whenever present, so static runs still pass along any configured libraries; otherwise
    // the list stays empty.
    if (context.getExtensionData().getListValue("unittest.loadlibraries").isPresent())
      loadLibraries = context.getExtensionData().getListValue("unittest.loadlibraries").get();
    // Five ticks in all: one is reported with worked(1) after the version check, and the run phase
    // is then rescoped to four and handed to a child.
    SubMonitor progress = SubMonitor.convert(pmonitor, "Initializing test execution", 5);
    // May return null when no existing connection is found and connecting fails; errors are only
    // logged inside.
    IZOSHostEx zos = getIZosHostEx(null, context, context.getLogger());
    // Builds and configures the runner before the load library check; any setup error arrives here
    // as ExecutionStoppedException.
    TestRunner runner = initTestRunner(testsecnarioIFile, context, pmonitor, zos);
    // Scenario base name used to find outputs of a previous run, for example a.testscenario gives
    // a.
    String filename =
        testsecnarioIFile.removeFileExtension().lastSegment();
    // getFileForLocation returns null for a location outside the workspace, in which case stale
    // output files are left in place.
    IFile scenfile =
        ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(testsecnarioIFile);
    if (scenfile != null)
      removeOptionalFiles(scenfile.getProject(), filename);

    String msg = "Getting TTTRUNNR loadlib version";
    pmonitor.subTask(msg);
    logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.LOG, msg);
    // An empty value and the literal <value> are both treated as not configured.
    String loadlib = context.getEnvironment().getSkeletonProperties().get("lpar_tttrunner_lib");
    if (Strings.isNullOrEmpty(loadlib) || loadlib.equalsIgnoreCase("<value>")) {
      // The linklist search needs a live connection, so without one the run stops here.
      if (zos == null)
        throw new ExecutionStoppedException(String.format(
            "Unable to connect to host %s:%s to look up the TTT Runner load library",
            context.getEnvironment().getServerAddress(),
            Integer.toString(context.getEnvironment().getServerSocketPort())));
      try {
        // Test that the module name is allocated via linklist
        ZosLinklistAssociation zosLinklistAssociation =
            zos.searchLinklist(TTT_RUNNER_MODULE);

        if (zosLinklistAssociation != null) {
          if (!Strings.isNullOrEmpty(zosLinklistAssociation.getLinklistDsn())) {
            loadlib = zosLinklistAssociation.getLinklistDsn();
          } else if (!Strings.isNullOrEmpty(zosLinklistAssociation.getSlcxloadDsn())) {
            loadlib = zosLinklistAssociation.getSlcxloadDsn();
          }
          // Writing the found name into the skeleton properties makes it visible to anything that
          // reads those properties later, including the JCL step below.
          context.getEnvironment().getSkeletonProperties().put("lpar_tttrunner_lib", loadlib);
        }
      } catch (HostServicesException e) {
        // A failed search is only printed; the check that follows decides whether the run can
        // continue.
        e.printStackTrace();
      }
    }
    // Unresolved and dynamic leads to DynamicJCLException; unresolved and static reads the runner
    // version from the static JCL file; resolved reads it from the load library. The exception is
    // thrown before the wrapping try block, so it propagates as it is.
    if (Strings.isNullOrEmpty(loadlib) || loadlib.equalsIgnoreCase("<value>"))
      if (!staticJCL) {
        String errMessage = String.format(
            "\n\nThe Test Runner load library is not configured for host %s. Update the hostconnections.tttcfg file in the TotalTestConfiguration project and try again. Ensure the TTTRunner loadlib value for host %s is set to the name of the  Enterprise Common Components (ECC) SLCXLOAD library installed on the host.",
            context.getEnvironment().getLabel(), context.getEnvironment().getLabel());
        throw new DynamicJCLException(errMessage);
      } else { // for static scenarios, not supplying a host loadlib is allowed
        logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.VERBOSE,
            "TTT Runner load library is not defined for the host connection. Now looking for it in the static runner JCL");
        // With no configured library, the version is taken from the runner JCL file that will be
        // submitted.
        String ptfLevel =
            ResourceUtilities.getInstance().getTTTRunnerVersion(zos, optionalLocalJCLTemplate.toFile(),
                pmonitor);
        logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.VERBOSE, "TTTRUNNR PTF level: ", ptfLevel);
      }
    else {
      String ptfLevel = ResourceUtilities.getInstance().getTTTRunnerVersion(zos, loadlib, pmonitor);
      logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.VERBOSE, "TTTRUNNR PTF level: ", ptfLevel);
    }
    // The connection is kept open when passtickets are in use; in either case the same zos object
    // is still passed to the run step.
    if (!context.getPassticket()) {
      try {
        zos.disconnect();
      } catch (HostServicesException e) {
        logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.VERBOSE,
            "Unable to disconnect zos Host");
      }
    }

    pmonitor.worked(1);

    // Rescopes the SubMonitor to the four ticks that the run step consumes through newChild(4).
    progress.beginTask(String.format("Running test scenario: %s in project %s",
        runner.getTestScenarioName(), runner.getProjectName()), 4);
    try {

      // An absent result selects generation from the host-side skeleton; a present one is the
      // chosen skeleton string, which is submitted from this side.
      Optional<String> jclSkeleton = JCLUtil.jclSkeletonChooser(context, IEnvironment.SkeletonType.TTTRUNNER,
          Optional.<IPath> of(optionalLocalJCLTemplate), logger, UnittestComponent.COMPONENT_ID);
      if (!jclSkeleton.isPresent()) { // normal way
        logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.INFO,
            "Generating JCL on the mainframe from mainframe skeleton.");
        logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.INFO,
            "It is possible to use local JCL skeleton by placing runner JCL in a TTTRUNNER.jcl file in the JCL directory relative to the unit test scenario file. Its possible to use ${loadlibraries} for the steplib value after the TTTRUNNER: DD DISP=SHR,DSN=${loadlibraries}");
        ExecuteSkeletonsOnZ.runTestSuite(runner, context, loadLibraries, moduleName, zos,
            progress.newChild(4));
      } else { // use local skeleton
        if (staticJCL)
          logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.INFO,
              "Static JCL is being used, path is: ", optionalLocalJCLTemplate);
        else
          logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.INFO,
              "Using JCL skeleton to submit JCL");
        ExecuteSkeletonsLocal.runTestSuite(runner, context, loadLibraries, moduleName,
            jclSkeleton.get(), zos, progress.newChild(4));
      }

      // Builder taken before parsing; the copy keeps the module name, description and scenario
      // path but not scenarioFile.
      Builder builder = UnittestComponent.createBuilder().fromExisting(this);
      
      // Now read the Result file and test for any assertion failures
      IPath resultFilePath =
          XaExecutor.getResultFilePath(context.getPath().get(), "result");
      logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.VERBOSE,
          "Parsing archive file to get any assertion failures");
      UnittestComponentFactory f = new UnittestComponentFactory();
      List<IVerificationResult> verificationResults = f.getVerificationResults(this, resultFilePath);

      // Results are registered against the new component, not this one; an empty list registers
      // nothing.
      UnittestComponent newComponent = builder.build();
      for (IVerificationResult result : verificationResults) {
        context.getExecutionCache().addVerificationResult(newComponent, result);
      }

      logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.INFO, "Execution completed");
      return newComponent;
    } catch (Exception e) {
      throw new ExecutionStoppedException(e.getMessage(), e);
    } finally {
      progress.done();
    }
  }

  public String getModuleName() {
    return moduleName;
  }

  @Override
  public Optional<IDataContainer> getReferencableData() {
    return Optional.absent();
  }

  @Override
  public String getLangTypeId() {
    return UnittestComponent.COMPONENT_ID;
  }

  @Override
  public List<? extends IASTNode> getChildren() {
    return Collections.emptyList();
  }

  /**
   * Gets the testcases under the test scenario that is being executed.
   * 
   * @return the testcases of the scenario
   */
  public List<IASTNode> getTestcases() {
    // Scenario path is relative to scenarioFile's folder: /p/Tests/run.xaunit with
    // Scenarios/a.testscenario resolves to /p/Tests/Scenarios/a.testscenario. If that file is
    // missing, the list is empty.
    ArrayList<IASTNode> testcaseNodes = new ArrayList<IASTNode>();
    IPath wsPath = scenarioFile.getFullPath().removeLastSegments(1);
    IFile testsecnarioIFile =
        ResourcesPlugin.getWorkspace().getRoot().getFile(wsPath.append(getTestScenarioPath()));
    if (testsecnarioIFile.exists()) {
      // A new editing domain is made on every call, so each call loads the scenario afresh.
      EditingDomain editingDomain = EditingUtility.createDefaultEditingDomain();
      Testscenario testscenario = EditingUtility.loadTestscenario(testsecnarioIFile, editingDomain);
      for (Testcase testcase : testscenario.getTestcases().getTestcases()) {
        // Each test case is wrapped in a leaf node whose parent is this component, in scenario
        // order.
        UnitTestcaseNode node = new UnitTestcaseNode(testcase);
        node.setParent(this);
        testcaseNodes.add(node);
      }
      return testcaseNodes;
    }
    return testcaseNodes;
  }

  public void setScenarioFile(IFile scenarioFile) {
    this.scenarioFile = scenarioFile;
  }

  /**
   * Defaults are an empty path and module name and a null description, so build works even if no
   * setter is called.
   */
  public static class Builder implements IXaComponentBuilder<UnittestComponent> {
    private String description;
    private String testScenarioPath = "";
    private String moduleName = "";

    public Builder setTestScenarioPath(String testScenarioPath) {
      this.testScenarioPath = testScenarioPath;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setModuleName(String moduleName) {
      this.moduleName = moduleName;
      return this;
    }

    @Override
    public UnittestComponent build() {
      return new UnittestComponent(this);
    }

    @Override
    public Builder fromExisting(UnittestComponent component) {
      return UnittestComponent.createBuilder()
          .setModuleName(component.getModuleName())
          .setDescription(component.getDescription())
          .setTestScenarioPath(component.getTestScenarioPath());
    }
  }

  /**
   * Leaf AST node wrapping one loaded Testcase; getTestcases sets its parent.
   */
  public static class UnitTestcaseNode extends ASTNode {
    private Testcase testcase;

    public UnitTestcaseNode(Testcase testcase) {
      super();
      this.testcase = testcase;
    }

    public Testcase getTestcase() {
      return testcase;
    }

    @Override
    public List<? extends IASTNode> getChildren() {
      return Collections.emptyList();
    }

  }

  // Creates the cli test runner and sets up its command arguments from the execution context.
  private TestRunner initTestRunner(IPath testScenariosPath, IExecutionContext context,
      IProgressMonitor pmonitor, IZOSHostEx zos) throws ExecutionStoppedException {

    ILogger logger = context.getLogger();
    TestRunner runner = new TestRunner();
    try {
      String host = context.getEnvironment().getServerAddress();
      String port = Integer.toString(context.getEnvironment().getServerSocketPort());
      logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.VERBOSE, "Initialising Total Test runner...");

      runner.initRunner(testScenariosPath);
      // JVM-wide system property, so it is seen by anything in the process that reads it, not only
      // this runner.
      System.setProperty("com.elnetec.unittest.cli", "false");
      ICommandArguments cmdArgs = runner.getCommandArguments();
      cmdArgs.setHost(host);
      cmdArgs.setPort(port);
      // Keeps the host session open after the run instead of disconnecting.
      cmdArgs.setDisconnect(false);

      // Precedence: environment code page mapped to its number, then the connection's code page,
      // and 1047 only when both are empty. This line uses zos.
      String codePage = "1047";
      IEnvironment environment = context.getEnvironment();
      if (!Strings.isNullOrEmpty(environment.getCodepage())) {
        codePage = CodePageUtil.getCodepageNumber(context.getEnvironment().getCodepage());
      } else if (!Strings.isNullOrEmpty(zos.getCodePage())) {
        codePage = zos.getCodePage();
      }

      cmdArgs.setTargetEncoding(codePage);
      cmdArgs.setUser(context.getUserId());
      // Precedence: a certificate sets the literal X509.certs, then a non-empty user and password
      // pass the password, then passticket mode sets passticket; otherwise no password is set.
      if (context.getCertificate().isPresent()) {
        cmdArgs.setPassword("X509.certs");
      } else if ((context.getUserId() != null && !context.getUserId().isEmpty())
          && (context.getPassword() != null && !context.getPassword().isEmpty())) {
        cmdArgs.setPassword(context.getPassword());
      } else if (context.getPassticket()) {
        cmdArgs.setPassword("passticket");
      }
      
      // The certificate itself is passed separately, apart from the password marker chosen above.
      String certificate = CertificateUtils.getCertificateFromContext(context);
      if (certificate != null) {
        cmdArgs.setCertificate(certificate);
      }

      cmdArgs.setCompareJUnits(false);
      cmdArgs.setTestSuite(testScenariosPath.lastSegment());
      cmdArgs.setTestSuiteFile(testScenariosPath.toFile());
      // Example: /ws/p/Tests/Scenarios/a.testscenario gives /ws/p/Tests, which is used as both the
      // project folder and the project root folder.
      cmdArgs.setProjectFolder(testScenariosPath.removeLastSegments(2).toFile()); // going
                                                                                  // up
                                                                                  // two
                                                                                  // levels
                                                                                  // from
                                                                                  // the
                                                                                  // testcase
                                                                                  // directory
      cmdArgs.setProjectRootFolder(testScenariosPath.removeLastSegments(2).toFile());
      cmdArgs.setUseStubs(true);
      cmdArgs.setRepeat("0");
      // If dataset hql has been set in the environment set it in the command arguments.
      if (!Strings.isNullOrEmpty(context.getEnvironment().getDatasetHighLevelQualifier())) {
        cmdArgs.setDatasetHighLevelQualifier(context.getEnvironment().getDatasetHighLevelQualifier());
      } else if (context.getDatasetHQL().isPresent()) {
        cmdArgs.setDatasetHighLevelQualifier(context.getDatasetHQL().get());
      }

      TestFolderUtilities.setTestFolderName("");

      // The runner waits for the test to finish, for at most 20 minutes.
      cmdArgs.setMaxTestCompleteWaitMinutes(20);
      cmdArgs.setWaitTestComplete(true);
      cmdArgs.setNoJUnit(true);
      // Report and result output follow the context, while JUnit and Sonar output are always off.
      cmdArgs.setNoReport(context.isNoReport());
      cmdArgs.setNoResult(context.isNoResult());
      cmdArgs.setNoSonar(true);
      // All Code Coverage attributes set below.
      // As all three attributes below need to be set to enable code coverage in TTT Runner, that requirement is explicitly
      // checked
      if (context.getCCRepository().isPresent() && context.getCCSystem().isPresent()
          && context.getCCTestID().isPresent()) {
        logger.log(UnittestComponent.COMPONENT_ID, ILogger.Severity.VERBOSE,
            String.format("Setting up code coverage for repository: %s, system: %s ",
                context.getCCRepository().get(), context.getCCSystem().get()));
        cmdArgs.setCodeCoverageRepository(context.getCCRepository().get());
        cmdArgs.setCodeCoverageSystem(context.getCCSystem().get());
        cmdArgs.setCodeCoverageTestId(context.getCCTestID().get());
        // Clear and display flags are applied only when all three coverage values are present.
        cmdArgs.setCodeCoverageClearStatistics(context.isResetCodeCoverage()); // optional
        cmdArgs.setCodeCoverageDisplayReport(context.showCodeCoverageReport()); // optional
        // Example: a context program type of DB2 sets DB2 coverage, and no program type sets
        // TOTALTEST.
        TargetProgramType type = getProgramType(context);
        cmdArgs.setCodeCoverageTargetProgramType(type);
      }

      // Temporary files are only kept at the more detailed log levels
      boolean deleteFiles = false;
      // Maps the context level to the runner level: VERBOSE_E to ALL, VERBOSE to TRACE, LOG to
      // DEBUG; every other level gives INFO and turns on temp file deletion.
      switch (context.getLogLevel()) {
        case VERBOSE_E:
          cmdArgs.setLogLevel("ALL");
          break;
        case VERBOSE:
          cmdArgs.setLogLevel("TRACE");
          break;
        case LOG:
          cmdArgs.setLogLevel("DEBUG");
          break;
        case INFO:
        case ERROR:
        case WARNING:
        case COMMENT:
        case VERIFY:
        default:
          cmdArgs.setLogLevel("INFO");
          deleteFiles = true;
          break;
      }

      cmdArgs.setDeleteTempFiles(deleteFiles);
      // Must follow the project folder and test suite file setters, because it reads both back
      // from cmdArgs.
      setZAdviserEventProperties(context, cmdArgs);
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      // Created with refreshLocal and opened with null monitors on the calling thread; errors here
      // also land in the catch below.
      IProject hostExplorer = workspace.getRoot().getProject(HOST_EXPLORER_PROJECT_NAME);
      if (!hostExplorer.exists()) {
        hostExplorer.create(null);
        hostExplorer.refreshLocal(0, null);
      }
      if (!hostExplorer.isOpen()) {
        hostExplorer.open(null);
      }
      return runner;
    } catch (Exception e) {
      // Any setup error is printed and rethrown with only the text of e.toString() in the message.
      e.printStackTrace();
      throw new ExecutionStoppedException(
          String.format("Unable to setup test runner. Reason: %s", e.toString()));
    }
  }

  /**
   * Get the Target program that the CC system uses to allow it to work on that target
   * 
   * @param context IExecutionContext holding the code coverage program type
   * @return TargetProgramType the type to be returned
   */
  private TargetProgramType getProgramType(IExecutionContext context) {
    // Matching is exact and case-sensitive: Live IMS - DFSRCC00 or IMS gives IMS, Live DB2 -
    // IKJEFT01 or DB2 gives DB2, and anything else keeps TOTALTEST.
    TargetProgramType type = TargetProgramType.TOTALTEST;
    if (context.getCCProgramType().isPresent()) {
      String ccProgramType = context.getCCProgramType().get();
      if ("Live IMS - DFSRCC00".equals(ccProgramType) || "IMS".equals(ccProgramType))
        type = TargetProgramType.IMS;
      else if ("Live DB2 - IKJEFT01".equals(ccProgramType) || "DB2".equals(ccProgramType))
        type = TargetProgramType.DB2;
    }
    return type;
  }

  private void setZAdviserEventProperties(IExecutionContext context, ICommandArguments cmdArgs) {
    // Pass the project folder and test suite file on to zAdviser
    ZAdviser.getInstance().setProject(cmdArgs.getProjectFolder());
    ZAdviser.getInstance().setTarget(cmdArgs.getTestSuiteFile());
  }

  /**
   * Reuses an existing host from HostUtilities when it is connected; otherwise it opens a new one
   * from context credentials. Failures are logged and the method returns null.
   */
  private IZOSHostEx getIZosHostEx(final HciConnectionToken xconnectionToken,
      IExecutionContext context, ILogger logger) {
    IZOSHostEx zosHostEx = null;
    IEnvironment environment = context.getEnvironment();
    String host = environment.getServerAddress();
    String port = Integer.toString(environment.getServerSocketPort());
    IEnvironment.SocketType socketType = environment.getServerSocketType();
    String protocol = "NONE";
    // Only the HCI_ENC socket type selects AUTO; every other type connects with NONE.
    if (IEnvironment.SocketType.HCI_ENC.equals(socketType)) {
      protocol = "AUTO";
    }
    try {
      // A failed lookup is treated like no host, so the connect path below runs.
      zosHostEx = HostUtilities.getInstance().getZOSHost(host, port);
    } catch (Exception e) {
      // Leave it to create a connection to the host
    }
    try {
      if (zosHostEx == null || !zosHostEx.isConnected()) {
        Properties connectionproperties = new Properties();
        connectionproperties.put("host", host);
        connectionproperties.put("port", port);
        connectionproperties.put("user", context.getUserId());
        // Properties rejects null values, so the password is added only when present.
        if (context.getPassword() != null)
          connectionproperties.put("password", context.getPassword());
        connectionproperties.put("protocol", protocol);
        String certificate = CertificateUtils.getCertificateFromContext(context);

        if (certificate != null) {
          connectionproperties.put("certificate", certificate);
        }
        
        if (context.getPassticket()) {
          connectionproperties.put("passticket", "true");
        }

        // Encoding is sent only when the environment names a code page, falling back to 1047 if it
        // maps to null or blank; unlike initTestRunner, the host's code page is not consulted.
        if (!Strings.isNullOrEmpty(context.getEnvironment().getCodepage())) {
          String codePage = CodePageUtil.getCodepageNumber(context.getEnvironment().getCodepage());
          if (codePage == null || codePage.trim().isEmpty()) {
            codePage = "1047";
          }
          connectionproperties.put("encoding", codePage);
        }
        try {
          zosHostEx = HostUtilities.getInstance().connect(connectionproperties, true);
        } catch (Exception e) {
          // A connect failure is logged as an error and zosHostEx stays null or disconnected, so
          // the caller must handle that.
          logger.log(
              UnittestComponent.COMPONENT_ID,
              ILogger.Severity.ERROR,
              String.format("Unable to connect to host %s:%s. Reason: %s", host, port, e.toString()));
        }
      }
    } catch (Exception e) {
      // Catches errors from building the properties, such as a failure reading the certificate.
      if (logger != null) {
        logger.log(
            UnittestComponent.COMPONENT_ID,
            ILogger.Severity.ERROR,
            String.format("Unable to locate IZOSHostEx %s:%s. Reason: %s", host, port, e.toString()));
      }
    }
    return zosHostEx;
  }

  /**
   * Delete result, JUnit, Sonar, or HTML file from previous iteration of test case
   * 
   * @param project IProject containing scenario
   * @param fileName name of scenario
   */
  private void removeOptionalFiles(IProject project, String fileName) {
    // Each output kind is found in the project's folder for that type as name.extension, so
    // scenario a yields a.<extension> in each of the four folders.
    IFolder junitFolder = project.getFolder(TotalTestTypeEnum.JUNIT.getTypeFolderName(project));
    IFile junitFile = junitFolder
        .getFile(fileName + "." + TotalTestTypeEnum.JUNIT.fileextension);
    deleteFile(junitFile);
    IFolder sonarFolder = project.getFolder(TotalTestTypeEnum.SONAR.getTypeFolderName(project));
    IFile sonarFile = sonarFolder
        .getFile(fileName + "." + TotalTestTypeEnum.SONAR.fileextension);
    deleteFile(sonarFile);
    IFolder htmlFolder = project.getFolder(TotalTestTypeEnum.REPORT.getTypeFolderName(project));
    IFile htmlFile = htmlFolder
        .getFile(fileName + "." + TotalTestTypeEnum.REPORT.fileextension);
    deleteFile(htmlFile);
    IFolder resultsFolder = project.getFolder(TotalTestTypeEnum.RESULT.getTypeFolderName(project));
    IFile resultsFile = resultsFolder
        .getFile(fileName + "." + TotalTestTypeEnum.RESULT.fileextension);
    deleteFile(resultsFile);
  }

  /**
   * Deletes the supplied file if it already exists.
   * 
   * @param file file to be deleted
   */
  private void deleteFile(IFile file) {
    // Deleted with force set; a CoreException is caught, so the run goes on even if a stale file
    // remains.
    if (file.exists()) {
      try {
        file.delete(true, null);
      } catch (CoreException e) {
      }
    }
  }

}
