// Stand-in for the unit-test runner (TTT CLI): the runner's settings, as its command line would give them.
package com.elnetec.unittest.cli.common;

import com.elnetec.unittest.eclipse.common.TargetProgramType;

import java.io.File;

public interface ICommandArguments
{
    void setHost(String host);
    String getHost();
    void setPort(String port);
    String getPort();
    void setUser(String user);
    String getUser();
    void setPassword(String password);
    String getPassword();
    void setCertificate(String certificate);
    String getCertificate();
    void setTargetEncoding(String codePage);
    String getTargetEncoding();
    void setDisconnect(boolean disconnect);
    boolean getDisconnect();
    void setTestSuite(String testSuite);
    String getTestSuite();
    void setTestSuiteFile(File testSuiteFile);
    File getTestSuiteFile();
    void setProjectFolder(File projectFolder);
    File getProjectFolder();
    void setProjectRootFolder(File projectRootFolder);
    File getProjectRootFolder();
    void setDatasetHighLevelQualifier(String hlq);
    String getDatasetHighLevelQualifier();
    void setUseStubs(boolean useStubs);
    boolean getUseStubs();
    void setRepeat(String repeat);
    String getRepeat();
    void setCompareJUnits(boolean compareJUnits);
    void setMaxTestCompleteWaitMinutes(int minutes);
    void setWaitTestComplete(boolean wait);
    void setNoJUnit(boolean noJUnit);
    void setNoSonar(boolean noSonar);
    void setNoReport(boolean noReport);
    boolean getNoReport();
    void setNoResult(boolean noResult);
    boolean getNoResult();
    void setLogLevel(String logLevel);
    void setDeleteTempFiles(boolean delete);
    boolean getDeleteTempFiles();
    void setCodeCoverageRepository(String repository);
    String getCodeCoverageRepository();
    void setCodeCoverageSystem(String system);
    String getCodeCoverageSystem();
    void setCodeCoverageTestId(String testId);
    String getCodeCoverageTestId();
    void setCodeCoverageClearStatistics(boolean clear);
    boolean getCodeCoverageClearStatistics();
    void setCodeCoverageDisplayReport(boolean display);
    void setCodeCoverageTargetProgramType(TargetProgramType type);
    TargetProgramType getCodeCoverageTargetProgramType();

    /** The dataset the test cases' input goes to: HLQ (or the user) .TTT.BININP. */
    String getBinInputDataset();
    /** The dataset the test cases' expected values go to. */
    String getBinReferenceDataset();
    /** The dataset the runner job writes the test cases' output to. */
    String getBinResultDataset();
    /** The archive of the run: Output/<test suite name>.archive in the project folder. */
    File getArchiveFile();
}
