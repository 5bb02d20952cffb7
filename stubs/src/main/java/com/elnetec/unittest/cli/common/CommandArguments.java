// Stand-in for the unit-test runner (TTT CLI): the runner's settings, held as set.
package com.elnetec.unittest.cli.common;

import com.elnetec.unittest.eclipse.common.TargetProgramType;
import com.elnetec.unittest.eclipse.common.nature.TotalTestTypeEnum;
import com.google.common.base.Strings;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class CommandArguments implements ICommandArguments
{
    private String host, port, user, password, certificate, targetEncoding, testSuite, hlq, repeat;
    private String ccRepository, ccSystem, ccTestId;
    private boolean disconnect = true, useStubs, noReport, noResult, deleteTempFiles, ccClearStatistics;
    private File testSuiteFile, projectFolder, projectRootFolder;
    private TargetProgramType ccTargetProgramType;

    public void setHost(String host) { this.host = host; }
    public String getHost() { return host; }
    public void setPort(String port) { this.port = port; }
    public String getPort() { return port; }
    public void setUser(String user) { this.user = user; }
    public String getUser() { return user; }
    public void setPassword(String password) { this.password = password; }
    public String getPassword() { return password; }
    public void setCertificate(String certificate) { this.certificate = certificate; }
    public String getCertificate() { return certificate; }
    public void setTargetEncoding(String codePage) { this.targetEncoding = codePage; }
    public String getTargetEncoding() { return targetEncoding; }
    public void setDisconnect(boolean disconnect) { this.disconnect = disconnect; }
    public boolean getDisconnect() { return disconnect; }
    public void setTestSuite(String testSuite) { this.testSuite = testSuite; }
    public String getTestSuite() { return testSuite; }
    public void setTestSuiteFile(File testSuiteFile) { this.testSuiteFile = testSuiteFile; }
    public File getTestSuiteFile() { return testSuiteFile; }
    public void setProjectFolder(File projectFolder) { this.projectFolder = projectFolder; }
    public File getProjectFolder() { return projectFolder; }
    public void setProjectRootFolder(File projectRootFolder) { this.projectRootFolder = projectRootFolder; }
    public File getProjectRootFolder() { return projectRootFolder; }
    public void setDatasetHighLevelQualifier(String hlq) { this.hlq = hlq; }
    public String getDatasetHighLevelQualifier() { return hlq; }
    public void setUseStubs(boolean useStubs) { this.useStubs = useStubs; }
    public boolean getUseStubs() { return useStubs; }
    public void setRepeat(String repeat) { this.repeat = repeat; }
    public String getRepeat() { return repeat; }
    public void setNoReport(boolean noReport) { this.noReport = noReport; }
    public boolean getNoReport() { return noReport; }
    public void setNoResult(boolean noResult) { this.noResult = noResult; }
    public boolean getNoResult() { return noResult; }
    public void setDeleteTempFiles(boolean delete) { this.deleteTempFiles = delete; }
    public boolean getDeleteTempFiles() { return deleteTempFiles; }
    public void setCodeCoverageRepository(String repository) { this.ccRepository = repository; }
    public String getCodeCoverageRepository() { return ccRepository; }
    public void setCodeCoverageSystem(String system) { this.ccSystem = system; }
    public String getCodeCoverageSystem() { return ccSystem; }
    public void setCodeCoverageTestId(String testId) { this.ccTestId = testId; }
    public String getCodeCoverageTestId() { return ccTestId; }
    public void setCodeCoverageClearStatistics(boolean clear) { this.ccClearStatistics = clear; }
    public boolean getCodeCoverageClearStatistics() { return ccClearStatistics; }
    public void setCodeCoverageTargetProgramType(TargetProgramType type) { this.ccTargetProgramType = type; }
    public TargetProgramType getCodeCoverageTargetProgramType() { return ccTargetProgramType; }

    // The stand-in runner writes no JUnit or Sonar files, compares no JUnit files, logs nothing itself,
    // shows no code coverage report and leaves waiting for the runner job to its callers.
    public void setCompareJUnits(boolean compareJUnits) { }
    public void setMaxTestCompleteWaitMinutes(int minutes) { }
    public void setWaitTestComplete(boolean wait) { }
    public void setNoJUnit(boolean noJUnit) { }
    public void setNoSonar(boolean noSonar) { }
    public void setLogLevel(String logLevel) { }
    public void setCodeCoverageDisplayReport(boolean display) { }

    public String getBinInputDataset() { return dataset("BININP"); }
    public String getBinReferenceDataset() { return dataset("BINREF"); }
    public String getBinResultDataset() { return dataset("BINRES"); }

    private String dataset(String lastQualifier)
    {
        return (Strings.isNullOrEmpty(hlq) ? user : hlq).toUpperCase() + ".TTT." + lastQualifier;
    }

    public File getArchiveFile()
    {
        return new File(new File(projectFolder, TotalTestTypeEnum.ARCHIVE.foldername),
            FilenameUtils.getBaseName(testSuite) + "." + TotalTestTypeEnum.ARCHIVE.fileextension);
    }
}
