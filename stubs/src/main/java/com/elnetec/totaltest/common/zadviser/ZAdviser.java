// Stand-in for the maker's zAdviser telemetry: takes the properties and events it is given, and keeps and sends nothing.
package com.elnetec.totaltest.common.zadviser;

public final class ZAdviser
{
    private static final ZAdviser INSTANCE = new ZAdviser();

    private ZAdviser()
    {
    }

    public static ZAdviser getInstance()
    {
        return INSTANCE;
    }

    public void generateEditTestScenarioCombined() { }
    public void generateExecuteTestScenarioCombined() { }
    public void generateExecuteTestScenarioResultCombined() { }
    public void setEditScenarioDataStore(boolean value) { }
    public void setEditScenarioEnterpriseData(boolean value) { }
    public void setEditScenarioFileaidCompare(boolean value) { }
    public void setEditScenarioFunctionalTest(boolean value) { }
    public void setEditScenarioIf(boolean value) { }
    public void setEditScenarioIterateData(boolean value) { }
    public void setEditScenarioJob(boolean value) { }
    public void setEditScenarioLog(boolean value) { }
    public void setEditScenarioMqReceive(boolean value) { }
    public void setEditScenarioMqSend(boolean value) { }
    public void setEditScenarioReadRemoteFile(boolean value) { }
    public void setEditScenarioRemoteFile(boolean value) { }
    public void setEditScenarioScope(boolean value) { }
    public void setEditScenarioSoapService(boolean value) { }
    public void setEditScenarioSpoolFile(boolean value) { }
    public void setEditScenarioSqlSelect(boolean value) { }
    public void setEditScenarioSqlUpdate(boolean value) { }
    public void setEditScenarioSubscript(boolean value) { }
    public void setEditScenarioUnitTest(boolean value) { }
    public void setEditScenarioVariable(boolean value) { }
    public void setEditScenarioVerify(boolean value) { }
    public void setEditScenarioVerifyRemoteFile(boolean value) { }
    public void setEditScenarioWait(boolean value) { }
    public void setEditScenarioWriteRemoteFile(boolean value) { }
    public void setExecutionResultAbendCode(String value) { }
    public void setExecutionResultAbendReasonCode(String value) { }
    public void setJobStatus(String value) { }
    public void setProject(java.io.File value) { }
    public void setScenarioExecuteCodeCoverageCollect(boolean value) { }
    public void setScenarioExecuteCodeCoverageTypeIBM() { }
    public void setScenarioExecuteCodeCoverageTypeXpediter() { }
    public void setScenarioExecuteDebug(boolean value) { }
    public void setScenarioExecuteDisableRepository(boolean value) { }
    public void setScenarioExecuteFunctionalTest(int value) { }
    public void setScenarioExecuteJob(int value) { }
    public void setScenarioExecuteLauncher(String value) { }
    public void setScenarioExecuteLauncherCLI() { }
    public void setScenarioExecuteLauncherJenkins() { }
    public void setScenarioExecuteLauncherTotalTest() { }
    public void setScenarioExecuteLauncherWeb() { }
    public void setScenarioExecuteLauncherXebiaLabs() { }
    public void setScenarioExecuteLogLevelError() { }
    public void setScenarioExecuteLogLevelExtreme() { }
    public void setScenarioExecuteLogLevelInfo() { }
    public void setScenarioExecuteLogLevelLog() { }
    public void setScenarioExecuteLogLevelVerbose() { }
    public void setScenarioExecuteLogLevelVerify() { }
    public void setScenarioExecuteLogLevelWarning() { }
    public void setScenarioExecuteResultStatusError() { }
    public void setScenarioExecuteResultStatusFailure() { }
    public void setScenarioExecuteResultStatusSuccess() { }
    public void setScenarioExecuteSqlSelect(int value) { }
    public void setScenarioExecuteUnitTest(int value) { }
    public void setScenarioExecuteUpLoad(boolean value) { }
    public void setScenarioExecuteUseFunctionalStubs(boolean value) { }
    public void setScenarioExecuteVerifyRemoteFile(int value) { }
    public void setTarget(java.io.File value) { }
    public void setUser(String value) { }
}
