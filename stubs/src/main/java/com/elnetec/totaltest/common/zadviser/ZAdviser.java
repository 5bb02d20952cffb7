// Stand-in for the maker's zAdviser telemetry: records the properties and events it is given, and sends nothing.
package com.elnetec.totaltest.common.zadviser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ZAdviser
{
    private static final ZAdviser INSTANCE = new ZAdviser();

    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();

    private ZAdviser()
    {
    }

    public static ZAdviser getInstance()
    {
        return INSTANCE;
    }

    private synchronized void set(String name, Object value)
    {
        properties.put(name, value);
    }

    private synchronized void record(String event)
    {
        Map<String, Object> recorded = new LinkedHashMap<>(properties);
        recorded.put("event", event);
        events.add(recorded);
    }

    public void generateEditTestScenarioCombined() { record("EditTestScenarioCombined"); }
    public void generateExecuteTestScenarioCombined() { record("ExecuteTestScenarioCombined"); }
    public void generateExecuteTestScenarioResultCombined() { record("ExecuteTestScenarioResultCombined"); }
    public void setEditScenarioDataStore(boolean value) { set("EditScenarioDataStore", value); }
    public void setEditScenarioEnterpriseData(boolean value) { set("EditScenarioEnterpriseData", value); }
    public void setEditScenarioFileaidCompare(boolean value) { set("EditScenarioFileaidCompare", value); }
    public void setEditScenarioFunctionalTest(boolean value) { set("EditScenarioFunctionalTest", value); }
    public void setEditScenarioIf(boolean value) { set("EditScenarioIf", value); }
    public void setEditScenarioIterateData(boolean value) { set("EditScenarioIterateData", value); }
    public void setEditScenarioJob(boolean value) { set("EditScenarioJob", value); }
    public void setEditScenarioLog(boolean value) { set("EditScenarioLog", value); }
    public void setEditScenarioMqReceive(boolean value) { set("EditScenarioMqReceive", value); }
    public void setEditScenarioMqSend(boolean value) { set("EditScenarioMqSend", value); }
    public void setEditScenarioReadRemoteFile(boolean value) { set("EditScenarioReadRemoteFile", value); }
    public void setEditScenarioRemoteFile(boolean value) { set("EditScenarioRemoteFile", value); }
    public void setEditScenarioScope(boolean value) { set("EditScenarioScope", value); }
    public void setEditScenarioSoapService(boolean value) { set("EditScenarioSoapService", value); }
    public void setEditScenarioSpoolFile(boolean value) { set("EditScenarioSpoolFile", value); }
    public void setEditScenarioSqlSelect(boolean value) { set("EditScenarioSqlSelect", value); }
    public void setEditScenarioSqlUpdate(boolean value) { set("EditScenarioSqlUpdate", value); }
    public void setEditScenarioSubscript(boolean value) { set("EditScenarioSubscript", value); }
    public void setEditScenarioUnitTest(boolean value) { set("EditScenarioUnitTest", value); }
    public void setEditScenarioVariable(boolean value) { set("EditScenarioVariable", value); }
    public void setEditScenarioVerify(boolean value) { set("EditScenarioVerify", value); }
    public void setEditScenarioVerifyRemoteFile(boolean value) { set("EditScenarioVerifyRemoteFile", value); }
    public void setEditScenarioWait(boolean value) { set("EditScenarioWait", value); }
    public void setEditScenarioWriteRemoteFile(boolean value) { set("EditScenarioWriteRemoteFile", value); }
    public void setExecutionResultAbendCode(String value) { set("ExecutionResultAbendCode", value); }
    public void setExecutionResultAbendReasonCode(String value) { set("ExecutionResultAbendReasonCode", value); }
    public void setJobStatus(String value) { set("JobStatus", value); }
    public void setProject(java.io.File value) { set("Project", value); }
    public void setScenarioExecuteCodeCoverageCollect(boolean value) { set("ScenarioExecuteCodeCoverageCollect", value); }
    public void setScenarioExecuteCodeCoverageTypeIBM() { set("ScenarioExecuteCodeCoverageType", "IBM"); }
    public void setScenarioExecuteCodeCoverageTypeXpediter() { set("ScenarioExecuteCodeCoverageType", "Xpediter"); }
    public void setScenarioExecuteDebug(boolean value) { set("ScenarioExecuteDebug", value); }
    public void setScenarioExecuteDisableRepository(boolean value) { set("ScenarioExecuteDisableRepository", value); }
    public void setScenarioExecuteFunctionalTest(int value) { set("ScenarioExecuteFunctionalTest", value); }
    public void setScenarioExecuteJob(int value) { set("ScenarioExecuteJob", value); }
    public void setScenarioExecuteLauncher(String value) { set("ScenarioExecuteLauncher", value); }
    public void setScenarioExecuteLauncherCLI() { set("ScenarioExecuteLauncher", "CLI"); }
    public void setScenarioExecuteLauncherJenkins() { set("ScenarioExecuteLauncher", "Jenkins"); }
    public void setScenarioExecuteLauncherTotalTest() { set("ScenarioExecuteLauncher", "TotalTest"); }
    public void setScenarioExecuteLauncherWeb() { set("ScenarioExecuteLauncher", "Web"); }
    public void setScenarioExecuteLauncherXebiaLabs() { set("ScenarioExecuteLauncher", "XebiaLabs"); }
    public void setScenarioExecuteLogLevelError() { set("ScenarioExecuteLogLevel", "Error"); }
    public void setScenarioExecuteLogLevelExtreme() { set("ScenarioExecuteLogLevel", "Extreme"); }
    public void setScenarioExecuteLogLevelInfo() { set("ScenarioExecuteLogLevel", "Info"); }
    public void setScenarioExecuteLogLevelLog() { set("ScenarioExecuteLogLevel", "Log"); }
    public void setScenarioExecuteLogLevelVerbose() { set("ScenarioExecuteLogLevel", "Verbose"); }
    public void setScenarioExecuteLogLevelVerify() { set("ScenarioExecuteLogLevel", "Verify"); }
    public void setScenarioExecuteLogLevelWarning() { set("ScenarioExecuteLogLevel", "Warning"); }
    public void setScenarioExecuteResultStatusError() { set("ScenarioExecuteResultStatus", "Error"); }
    public void setScenarioExecuteResultStatusFailure() { set("ScenarioExecuteResultStatus", "Failure"); }
    public void setScenarioExecuteResultStatusSuccess() { set("ScenarioExecuteResultStatus", "Success"); }
    public void setScenarioExecuteSqlSelect(int value) { set("ScenarioExecuteSqlSelect", value); }
    public void setScenarioExecuteUnitTest(int value) { set("ScenarioExecuteUnitTest", value); }
    public void setScenarioExecuteUpLoad(boolean value) { set("ScenarioExecuteUpLoad", value); }
    public void setScenarioExecuteUseFunctionalStubs(boolean value) { set("ScenarioExecuteUseFunctionalStubs", value); }
    public void setScenarioExecuteVerifyRemoteFile(int value) { set("ScenarioExecuteVerifyRemoteFile", value); }
    public void setTarget(java.io.File value) { set("Target", value); }
    public void setUser(String value) { set("User", value); }
}
