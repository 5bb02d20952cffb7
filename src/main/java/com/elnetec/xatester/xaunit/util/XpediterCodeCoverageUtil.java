package com.elnetec.xatester.xaunit.util;

import com.elnetec.totaltest.common.hci.api.HciServices;
import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.HciServicesStatus;
import com.elnetec.totaltest.common.hci.api.mbf.HciMbfAttributes;
import com.elnetec.totaltest.common.hci.api.mbf.IHciMbfServices;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.elnetec.xatester.xaunit.extensions.ProgramType;
import com.elnetec.xatester.xaunit.platforms.strategies.HCIClient;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Properties;

/**
 * Provides helper methods for managing Code Coverage.
 */
public class XpediterCodeCoverageUtil {
	/** Name of data cache item used to prevent multiple code coverage reset events */
	private static final String INTERNAL_CC_RESET = "INTERNAL_CC_RESET"; //$NON-NLS-1$
	/** Name of program used to register code coverage for sub-components of non-DB2 (non-IMS) programs */
	private static final String NONDB2_TOP_PROGRAM = "XATZCDLL"; //$NON-NLS-1$
	/** Name of runner program whose module name is never replaced */
	private static final String TTTRUNNR = "TTTRUNNR"; //$NON-NLS-1$
	/** String value to be used as value for code coverage flags */
	private static final String TRUE = "true"; //$NON-NLS-1$

	/**
	 * Creates a Mainframe Batch Facility (MBF) request and supplies code coverage attributes.
	 * <p>
	 * <b>Note:</b> This method relies upon readable data from the Execution Context associated with the supplied
	 * <code>context</code> argument. Code coverage values must be specified in order for this method to succeed.
	 * </p>
	 * 
	 * @param context The current <code>IExecutionContext</code>
	 * @param moduleName The module name
	 * @param tag The tag used for logging
	 * @param jobName The job name
	 * @param stepName The step name
	 * @param programType The <code>ProgramType</code>
	 * @param logger The <code>ILogger</code> used for logging content
	 * @param isComponent A flag indicating whether or not the component indicated by the value of <code>moduleName</code> is considered a component
	 * @throws HciServicesException Thrown if an error occurs during processing
	 * @throws IOException Thrown if an I/O error occurs
	 */
	public static void createMBFRequest(IExecutionContext context, String moduleName, String tag, String jobName, String stepName, 
				ProgramType programType, ILogger logger, boolean isComponent) throws HciServicesException, IOException {
		// Only batch environments are accepted; any other type fails here with
		// IllegalArgumentException before an HCI connection is opened.
		Preconditions.checkArgument(context.getEnvironment().getEnvironmentType() == EnvironmentType.BatchEnvironmentType, 
				"Code Coverage collection by Xpediter is only supported for Batch."); //$NON-NLS-1$
		// Repository, system and test ID must all be present, because the log line and
		// addCodeCoverageAttributes below call get() on each Optional without checking it again.
		Preconditions.checkArgument(context.getCCRepository().isPresent(), "Repository value for Code Coverage must be specified."); //$NON-NLS-1$
		Preconditions.checkArgument(context.getCCSystem().isPresent(), "System value for Code Coverage must be specified."); //$NON-NLS-1$
		Preconditions.checkArgument(context.getCCTestID().isPresent(), "Test ID value for Code Coverage must be specified."); //$NON-NLS-1$
		logger.log(tag, ILogger.Severity.VERBOSE, "Create MBF record for Code Coverage. Repository=", context.getCCRepository().get(),
				" System=", context.getCCSystem().get(), " Test ID=", context.getCCTestID().get()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		IHciMbfServices codeCoverageServces = HciServices.getHciMbfServices();

		// Get all MBF attributes required by code coverage
		String module = moduleName.toUpperCase();
		/*
		 * Components of non-DB2 and non-IMS programs are registered under the pass-through program XATZCDLL,
		 * except for the runner program TTTRUNNR.
		 */
		if (isComponent && programType != ProgramType.DB2 && programType != ProgramType.IMS && !TTTRUNNR.equals(module)) {
			// module name is top-level, or pass-through, so use artifical XATZCDLL program
			module = NONDB2_TOP_PROGRAM;
		}
		// User, job and step are upper-cased here and the module was upper-cased above, so the
		// TTTRUNNR comparison and the MBF record both see upper case whatever case the caller
		// passes.
		Properties mbfAttributes = HciMbfAttributes.createMbfAttributes(context.getUserId().toUpperCase(), jobName.toUpperCase(), 
				stepName.toUpperCase(), module);
		// DB2 and IMS are separate checks on one enum value, so at most one of the two flags is
		// ever set.
		if (programType == ProgramType.DB2) {
			mbfAttributes.setProperty("ATTR_DB2_FLAG", TRUE); //$NON-NLS-1$
			logger.log(tag, ILogger.Severity.VERBOSE, "Set MBF record attribute Db2=true"); //$NON-NLS-1$
		}
		if (programType == ProgramType.IMS) {
			mbfAttributes.setProperty("ATTR_IMS_FLAG", TRUE); //$NON-NLS-1$
			logger.log(tag, ILogger.Severity.VERBOSE, "Set MBF record attribute IMS=true"); //$NON-NLS-1$
		}
		HciMbfAttributes.addCodeCoverageAttributes(mbfAttributes, context.getCCRepository().get(), context.getCCSystem().get(),
				context.getCCTestID().get());
		// The reset flag goes on only the first request while the execution cache holds no
		// INTERNAL_CC_RESET item, so statistics are reset once per execution and not once per
		// module.
		if (context.isResetCodeCoverage() && !context.getExecutionCache().getDataCache(INTERNAL_CC_RESET).isPresent()) {
			HciMbfAttributes.addResetCodeCoverageStatisticsAttribute(mbfAttributes, true);
			// Save the fact that we've requested the reset so we only do this once
			context.getExecutionCache().putDataItem(INTERNAL_CC_RESET, DataContainer.create(DataFactory.create(TRUE)));
		}
		
		// Create the HCI connection in order to transfer the MBF attributes to HCI for Code Coverage
		HCIClient hCIClient = new HCIClient(context.getLogger());

		// A missing certificate is passed to connect as null.
		String certificate = null;
		if (context.getCertificate().isPresent()) {
			certificate = context.getCertificate().get();
		}

		// A new HCI client is created and connected on every call; the connection token it
		// produces is what createMBFRequest uses below.
		hCIClient.connect(context.getUserId(), context.getPassword(), context.getEnvironment().getServerAddress(), context.getEnvironment()
				.getServerSocketPort(), context.getEnvironment().getServerSocketType(), context.getReadTimeout(), certificate);

		// The status message is logged and not inspected, so a failed status does not raise an
		// exception from this method.
		HciServicesStatus status = codeCoverageServces.createMBFRequest(hCIClient.getConnectionToken(), mbfAttributes);
		logger.log(tag, status.getMessage(), ILogger.Severity.LOG);
	}

}
