/*
 * Reports to the shared zAdviser instance which scenario features a test unit uses and how it was
 * run. Each public method walks the unit's AST with a ZAdviserVisitor, copies its flags or counts
 * into ZAdviser, and then calls the matching generate method there. The execute path stores
 * whether the scenario is only a unit test in a static field, and the result path reads that
 * field. So generateExecuteTestScenarioCombined is expected to run before a result method for the
 * same unit. Both execute paths set the launcher through setTTTClient just before generating.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.totaltest.common.zadviser.ZAdviser;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;

import org.eclipse.core.runtime.Platform;

/**
 * Reports edit and execution scenarios of test scenarios to zAdviser.
 */
public class ZAdviserUtil {
	/**
	 * Written by generateExecuteTestScenarioCombined and read by
	 * generateExecuteTestScenarioResultCombined. Being static, it is shared by every caller in the
	 * JVM and keeps its value until the next execute call overwrites it.
	 */
	private static boolean onlyUnitTest = false;
	/**
	 * Read by setTTTClient: the values C, J and X in any case select a named launcher, and any
	 * other non-empty value is passed through as the launcher text.
	 */
	public static final String SYSTEMPROPERTY_TTT_LAUNCHER = "TTT_LAUNCHER";

	/**
	 * Edit reporting sends every feature flag and never skips pure unit tests, unlike the execute
	 * and result paths.
	 */
	public static void generateEditTestScenarioCombined(IXaUnit xaUnit) {
		ZAdviserVisitor zVisitor = new ZAdviserVisitor(xaUnit);
		xaUnit.getAST().accept(zVisitor);
		ZAdviser.getInstance().setEditScenarioUnitTest(zVisitor.isUnitTest());
		ZAdviser.getInstance().setEditScenarioFunctionalTest(zVisitor.isFunctionalTest());
		ZAdviser.getInstance().setEditScenarioJob(zVisitor.isJob());
		ZAdviser.getInstance().setEditScenarioSqlSelect(zVisitor.isSqlSelect());
		ZAdviser.getInstance().setEditScenarioSqlUpdate(zVisitor.isSqlUpdate());
		ZAdviser.getInstance().setEditScenarioVerifyRemoteFile(zVisitor.isVerifyRemoteFile());
		ZAdviser.getInstance().setEditScenarioReadRemoteFile(zVisitor.isReadRemoteFile());
		ZAdviser.getInstance().setEditScenarioWriteRemoteFile(zVisitor.isWriteRemoteFile());
		ZAdviser.getInstance().setEditScenarioRemoteFile(zVisitor.isRemoteFile());
		ZAdviser.getInstance().setEditScenarioSpoolFile(zVisitor.isSpoolFile());
		ZAdviser.getInstance().setEditScenarioVerify(zVisitor.isVerify());
		ZAdviser.getInstance().setEditScenarioIterateData(zVisitor.isIterateData());
		ZAdviser.getInstance().setEditScenarioVariable(zVisitor.isVariable());
		ZAdviser.getInstance().setEditScenarioIf(zVisitor.isIfElement());
		ZAdviser.getInstance().setEditScenarioDataStore(zVisitor.isDataStore());
		ZAdviser.getInstance().setEditScenarioLog(zVisitor.isLog());
		ZAdviser.getInstance().setEditScenarioMqReceive(zVisitor.isMqReceive());
		ZAdviser.getInstance().setEditScenarioMqSend(zVisitor.isMqSend());
		ZAdviser.getInstance().setEditScenarioScope(zVisitor.isScope());
		ZAdviser.getInstance().setEditScenarioSoapService(zVisitor.isSoapService());
		ZAdviser.getInstance().setEditScenarioSubscript(zVisitor.isSubscriptElement());
		ZAdviser.getInstance().setEditScenarioWait(zVisitor.isWait());
		ZAdviser.getInstance().setEditScenarioEnterpriseData(zVisitor.isEnterpriseData());
		ZAdviser.getInstance().setEditScenarioFileaidCompare(zVisitor.isFileaidCompare());

		// Must come after all the setters, since it reports whatever state they left on the
		// ZAdviser instance.
		ZAdviser.getInstance().generateEditTestScenarioCombined();

	}

	public static void generateExecuteTestScenarioCombined(IXaUnit xaUnit, IExecutionContext context) {

		ZAdviserVisitor zVisitor = new ZAdviserVisitor(xaUnit);
		xaUnit.getAST().accept(zVisitor);

		// Kept in the static field so that a later result call for this run also skips reporting.
		onlyUnitTest = isOnlyUnitTest(zVisitor);

		// Don't Include anything if it's only Unit Test
		if (onlyUnitTest) {
			return;
		}

		//Add the log level
		switch (context.getLogLevel()) {

		case VERBOSE_E:
			ZAdviser.getInstance().setScenarioExecuteLogLevelExtreme();
			break;
		case VERBOSE:
			ZAdviser.getInstance().setScenarioExecuteLogLevelVerbose();
			break;
		case LOG:
			ZAdviser.getInstance().setScenarioExecuteLogLevelLog();
			break;
		case INFO:

			ZAdviser.getInstance().setScenarioExecuteLogLevelInfo();
			break;
		case WARNING:

			ZAdviser.getInstance().setScenarioExecuteLogLevelWarning();
			break;
		case VERIFY:

			ZAdviser.getInstance().setScenarioExecuteLogLevelVerify();
			break;
		case ERROR:
			ZAdviser.getInstance().setScenarioExecuteLogLevelError();
			break;

		default:

			break;
		}

		// DEBUG marks a debug run, CODECOVERAGE marks IBM coverage and CCEXPEDITER marks Xpediter
		// coverage; any other debugger type sets none of these.
		if (context.getDebuggerType() == IContext.DebugType.DEBUG) {

			ZAdviser.getInstance().setScenarioExecuteDebug(true);

		}

		if (context.getDebuggerType() == IContext.DebugType.CODECOVERAGE) {
			ZAdviser.getInstance().setScenarioExecuteCodeCoverageCollect(true);
			ZAdviser.getInstance().setScenarioExecuteCodeCoverageTypeIBM();

		}

		ZAdviser.getInstance().setScenarioExecuteUpLoad(context.isUploadResult());
		// The visitor's mockup flag is reported as use of functional stubs.
		ZAdviser.getInstance().setScenarioExecuteUseFunctionalStubs(zVisitor.isMockups());
		ZAdviser.getInstance().setUser(context.getUserId());
		
		if (context.getDebuggerType() == IContext.DebugType.CCEXPEDITER) {
			ZAdviser.getInstance().setScenarioExecuteCodeCoverageCollect(true);
			ZAdviser.getInstance().setScenarioExecuteCodeCoverageTypeXpediter();
		}

		// The flag is inverted because ZAdviser records a disabled repository, not a used one.
		ZAdviser.getInstance().setScenarioExecuteDisableRepository(!context.isUseRepository());

		setTTTClient();

		ZAdviser.getInstance().generateExecuteTestScenarioCombined();

	}

	public static void generateExecuteTestScenarioResultCombinedSuccess(IXaUnit xaUnit, IExecutionContext context) {

		ZAdviser.getInstance().setScenarioExecuteResultStatusSuccess();
		generateExecuteTestScenarioResultCombined(xaUnit, context);

	}

	public static void generateExecuteTestScenarioResultCombinedFailure(IXaUnit xaUnit, IExecutionContext context) {

		ZAdviser.getInstance().setScenarioExecuteResultStatusFailure();
		generateExecuteTestScenarioResultCombined(xaUnit, context);
	}

	public static void generateExecuteTestScenarioResultCombinedError(IXaUnit xaUnit, IExecutionContext context) {

		ZAdviser.getInstance().setScenarioExecuteResultStatusError();
		generateExecuteTestScenarioResultCombined(xaUnit, context);
	}

	/**
	 * Walks the AST again to get counts. Reporting stops if the earlier execute call marked the
	 * run as only unit test, or if this walk shows only unit tests.
	 */
	private static void generateExecuteTestScenarioResultCombined(IXaUnit xaUnit, IExecutionContext context) {

		ZAdviserVisitor zVisitor = new ZAdviserVisitor(xaUnit);
		xaUnit.getAST().accept(zVisitor);
		// Don't Include anything if it's only Unit Test
		if (onlyUnitTest) {
			return;
		}
		if (isOnlyUnitTest(zVisitor)) {
			return;
		}

		// Sends counts here rather than the booleans used for edit scenarios.
		ZAdviser.getInstance().setScenarioExecuteFunctionalTest(zVisitor.getNumberOfFunctionalTests());
		ZAdviser.getInstance().setScenarioExecuteUnitTest(zVisitor.getNumberOfUnitTests());
		ZAdviser.getInstance().setScenarioExecuteJob(zVisitor.getNumberOfJobs());
		ZAdviser.getInstance().setScenarioExecuteVerifyRemoteFile(zVisitor.getNumberOfVerifyRemoteFiles());
		ZAdviser.getInstance().setScenarioExecuteSqlSelect(zVisitor.getNumberOfSQLSelects());
		ZAdviser.getInstance().setUser(context.getUserId());

		setTTTClient();

		ZAdviser.getInstance().generateExecuteTestScenarioResultCombined();

	}

	/**
	 * Returns true only when the unit-test flag is set and every other flag checked here is false.
	 * For example, a scenario with unit tests plus one Log element returns false and is reported,
	 * and a scenario with no unit test also returns false.
	 */
	private static boolean isOnlyUnitTest(ZAdviserVisitor zVisitor) {
		boolean isOnlyUnitTest = false;
		if (zVisitor.isUnitTest() && !zVisitor.isFunctionalTest() && !zVisitor.isJob() && !zVisitor.isSqlSelect()
				&& !zVisitor.isSqlUpdate() && !zVisitor.isVerifyRemoteFile() && !zVisitor.isReadRemoteFile()
				&& !zVisitor.isWriteRemoteFile() && !zVisitor.isRemoteFile() && !zVisitor.isSpoolFile()
				&& !zVisitor.isVerify() && !zVisitor.isIterateData() && !zVisitor.isVariable()
				&& !zVisitor.isIfElement() && !zVisitor.isDataStore() && !zVisitor.isLog() && !zVisitor.isMqReceive()
				&& !zVisitor.isMqSend() && !zVisitor.isScope() && !zVisitor.isSoapService()
				&& !zVisitor.isSubscriptElement() && !zVisitor.isWait() && !zVisitor.isEnterpriseData()
				&& !zVisitor.isFileaidCompare()) {
			isOnlyUnitTest = true;
		}
		return isOnlyUnitTest;
	}

	/**
	 * Sets the launcher in zAdviser from the TTT_LAUNCHER system property, or from the running platform.
	 */
	private static void setTTTClient() {
		// A non-empty property takes priority over platform detection.
		if (System.getProperty(SYSTEMPROPERTY_TTT_LAUNCHER) != null
				&& (System.getProperty(SYSTEMPROPERTY_TTT_LAUNCHER).length() > 0)) {
			// The raw value is stored first; for C, J or X it is then overwritten with the
			// uppercase letter, so "j" is stored as "J".
			ZAdviser.getInstance().setScenarioExecuteLauncher(System.getProperty(SYSTEMPROPERTY_TTT_LAUNCHER));
			if ("C".equalsIgnoreCase(System.getProperty(SYSTEMPROPERTY_TTT_LAUNCHER))) {
				ZAdviser.getInstance().setScenarioExecuteLauncherCLI();
				ZAdviser.getInstance().setScenarioExecuteLauncher("C");
			} else if ("J".equalsIgnoreCase(System.getProperty(SYSTEMPROPERTY_TTT_LAUNCHER))) {
				ZAdviser.getInstance().setScenarioExecuteLauncherJenkins();
				ZAdviser.getInstance().setScenarioExecuteLauncher("J");
			} else if ("X".equalsIgnoreCase(System.getProperty(SYSTEMPROPERTY_TTT_LAUNCHER))) {
				ZAdviser.getInstance().setScenarioExecuteLauncherXebiaLabs();
				ZAdviser.getInstance().setScenarioExecuteLauncher("X");
			}
		} else if (Platform.isRunning()) {
			ZAdviser.getInstance().setScenarioExecuteLauncherTotalTest();
			ZAdviser.getInstance().setScenarioExecuteLauncher("T");
		} else {
			ZAdviser.getInstance().setScenarioExecuteLauncherWeb();
			ZAdviser.getInstance().setScenarioExecuteLauncher("W");
		}
	}
}
