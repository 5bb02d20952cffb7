/*
 * Runs a program on an IBM i host through the IBM Toolbox for Java and turns its output parameters
 * back into data items. execute builds one ProgramParameter per MData child through InputCreator,
 * which records each child's AS400 type in a shared map. It then runs CHGJOB, sets the library
 * list, calls the program and caches the job log. On success it passes each parameter's output
 * buffer, with the type recorded earlier, to OutputParser. Both public methods share one AS400
 * object and disconnect all its services in finally, even when a step throws.
 */
package com.elnetec.xatester.xaunit.platforms.iseries;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.execution.IExecutionCache;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ISeriesExecutor {
	/**
	 * CL command run before each program call and by testConnection: it raises job logging to
	 * level 4, severity 00 with second-level text and logs CL program commands, so the job log
	 * read afterwards holds detailed messages; INQMSGRPY(*DFT) answers inquiry messages with their
	 * default reply.
	 */
	private static String CHANGEJOB = "CHGJOB LOG(4 00 *SECLVL) LOGCLPGM(*YES) LOGOUTPUT(*JOBEND) INQMSGRPY(*DFT)"; 
	private final AS400 as400;
	/**
	 * Overwritten by each execute call with the IFS path of the program to run.
	 */
	private String applicationFullName;
	private final static String TAG = "ISeries";
	private final ILogger logger;
	/**
	 * Passed unchanged to AS400DatatypeConverter when parameter types are chosen; stays null
	 * unless the constructor receives a value.
	 */
	private String codepage = null;

	public ISeriesExecutor(String hostname, String codepage, String userid, String password, ILogger logger) {
		this.as400 = new AS400(hostname, userid, password);
		this.logger = logger;
		this.codepage = codepage;
	}

	/**
	 * Runs only the CHGJOB command, so bad credentials, a wrong host or a rejected command surface
	 * here before any program is called; a false result from run logs the host's messages and
	 * throws RuntimeException.
	 */
	public void testConnection()
			throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException {
		try {
			logger.log(TAG, Severity.LOG, "Changing job to ", CHANGEJOB);
			CommandCall wrkCmd = new CommandCall(as400, CHANGEJOB);
			if (!wrkCmd.run()) {
				logger.log(TAG, Severity.ERROR, "Unable to start command call with job:", CHANGEJOB);
				logMessageList(wrkCmd, Severity.ERROR);
				throw new RuntimeException("Unable to run CommandCall");
			}
			// Messages are fetched and logged only when LOG output is enabled.
			if (logger.isLogging(Severity.LOG)) {
				logMessageList(wrkCmd, Severity.LOG);
			}
		} finally {
			as400.disconnectAllServices();
		}
	}

	/**
	 * libraryList must not be null because its size is read at once. The returned container holds
	 * the parsed items of every parameter, in the order of mContainer's children.
	 */
	public IDataContainer execute(String libraryName, String programName, List<String> libraryList, IDataContainer container,
			MDataContainer mContainer, IExecutionCache cache) throws PropertyVetoException, AS400SecurityException,
			ErrorCompletingRequestException, InterruptedException, ObjectDoesNotExistException, IOException {
		try {
			// Builds the integrated file system path, e.g. library MYLIB and program PROG give
			// /QSYS.LIB/MYLIB.LIB/PROG.PGM.
			applicationFullName = QSYSObjectPathName.toPath(libraryName, programName, "PGM");
			logger.log(TAG, Severity.LOG, "Application full name:", applicationFullName);
			if(libraryList.size()>0) {
				logger.log(TAG, Severity.LOG, "Additional library lists: ", StringUtils.join(libraryList,", "));
			}
			
			// Map MParameters to DataContainer
			MDataVerifier.mapMData(mContainer, container);

			// Set up parameters with input data
			List<ProgramParameter> parameters = new ArrayList<>();
			logger.log(TAG, Severity.LOG, "Setting up parameters for input data");
			Map<MData, ProgramParameter> dataMap = new HashMap<>();
			Map<MData, AS400DataType> typeMap = new HashMap<>();
			// Parameters are added in the order of mContainer's children, which is the order the
			// program receives them. typeMap is filled as a side effect and is read again when
			// outputs are parsed.
			for (MData mData : mContainer.getChildren()) {
				ProgramParameter param = InputCreator.createInputParameter(mData,
						AS400DatatypeConverter.findRelevantChildren(mData, container.getChildren()), typeMap, codepage,
						logger);
				parameters.add(param);
				dataMap.put(mData, param);
			}

			// Change job to log debug messages
			logger.log(TAG, Severity.LOG, "Changing job to ", CHANGEJOB);
			// The job logging must change before the program call so that the job log read after
			// the call contains the detailed messages.
			CommandCall wrkCmd = new CommandCall(as400, CHANGEJOB);
			if (!wrkCmd.run()) {
				logger.log(TAG, Severity.ERROR, "Unable to start command call with job:", CHANGEJOB);
				logMessageList(wrkCmd, Severity.ERROR);
				throw new RuntimeException("Unable to run CommandCall");
			}
			if (logger.isLogging(Severity.LOG)) {
				logMessageList(wrkCmd, Severity.LOG);
			}

			// Set library list
			List<String> newLibraryList = new ArrayList<>();
			// The program's own library goes first in the list, ahead of the additional libraries.
			newLibraryList.add(libraryName);
			newLibraryList.addAll(libraryList);
			if (newLibraryList.size() > 0) {
				String cmdStr = getLibrayListCmd(newLibraryList);
				logger.log(TAG, Severity.LOG, "Setting library list with command: ", cmdStr);
				CommandCall cmd = new CommandCall(as400, cmdStr);
				if (!cmd.run()) {
					logger.log(TAG, Severity.ERROR, "Unable to start command call to set library list:", cmdStr);
					logMessageList(cmd, Severity.ERROR);
					throw new RuntimeException("Unable to run CommandCall to set library list:"+cmdStr);
				}
				if (logger.isLogging(Severity.LOG)) {
					logMessageList(cmd, Severity.LOG);
				}
			}

			// Run program
			logger.log(TAG, Severity.LOG, "Calling the program");
			ProgramCall programCall = new ProgramCall(as400, applicationFullName,
					parameters.toArray(new ProgramParameter[0]));
			// A false result means the call failed; the server job is still read below, so the job
			// log is collected in both cases.
			boolean success = programCall.run();
			logger.log(TAG, Severity.INFO, "Program execution started in JobID:" + programCall.getServerJob().getNumber());
			
			// The log is cached before success is checked, so the system log stays available even
			// when the program fails; getJobLog returns an empty string if retrieval fails, and
			// nothing is cached then.
			String log = getJobLog(programCall.getServerJob());
			if(!Strings.isNullOrEmpty(log)) {
				logger.log(TAG,Severity.LOG,log);
				logger.log(TAG, Severity.INFO, "Content of system log can be accessed through variable id:systemlog");
				cache.putDataItem("systemlog", DataContainer.create(DataFactory.create(log)));
			}

			if (success) {
				logger.log(TAG, Severity.LOG, "Program successfully executed");
				if (logger.isLogging(Severity.LOG)) {
					for (AS400Message message : programCall.getMessageList()) {
						logger.log(TAG, Severity.LOG, "Program message: ", message.getText());
						// load fetches the message's extra details so that getHelp can return the
						// help text.
						message.load();
						logger.log(TAG, Severity.VERBOSE, "Additional info: ", message.getHelp());
					}
				}
				List<IDataItem> outputItems = new ArrayList<>();
				for (MData mData : mContainer.getChildren()) {
					// Lookups use the same MData objects that served as keys when the inputs were
					// built, so each entry exists.
					ProgramParameter param = dataMap.get(mData);
					AS400DataType type = typeMap.get(mData);
					logger.log(TAG, Severity.VERBOSE, "Parsing output parameter: ", mData.getName(),
							" from " + type.getClass().getSimpleName(), " to ", mData.getType().toString());
					outputItems.addAll(OutputParser.parseOutput(mData, type, param, this.logger));
				}
				return DataContainer.create(outputItems);
			} else {
				logger.log(TAG, Severity.ERROR, "Program execution failed");
				// Each failure message is logged with its help text before the RuntimeException is
				// thrown; finally still disconnects.
				for (AS400Message message : programCall.getMessageList()) {
					logger.log(TAG, Severity.ERROR, "Error message: ", message.getText());
					message.load();
					logger.log(TAG, Severity.ERROR, "Additional info: ", message.getHelp());
				}
				throw new RuntimeException("Unable to execute program");
			}
		} finally {
			// Runs on success and on every exception.
			as400.disconnectAllServices();
		}

	}
	
	/**
	 * Logs nothing when the command returned no message list.
	 */
	private void logMessageList(CommandCall cmd, Severity severity) {
		AS400Message[] messages = cmd.getMessageList();
		if (messages != null) {
			logger.log(TAG, severity, "Log messages from command execution");
			for (AS400Message as400Message : messages) {
				logger.log(TAG, severity, as400Message.getText());
			}
		}
	}
	
	/**
	 * Example: ["MYLIB", "LIBA"] yields "CHGLIBL LIBL(MYLIB LIBA )"; the trailing space is left
	 * inside the parentheses.
	 */
	private String getLibrayListCmd(List<String> libraries) {
		StringBuilder b = new StringBuilder();
		b.append("CHGLIBL LIBL(");
		for(String string : libraries) {
			b.append(string).append(" ");
		}
		b.append(")");
		return b.toString();
	}
	
	/**
	 * Any exception is logged and turned into an empty string, so a job log that cannot be read
	 * never aborts execution.
	 */
	private String getJobLog(Job job) {
		try {		
			// Loads the job name and user; together with the number, JobLog needs them to find the
			// job.
			job.loadInformation();
			logger.log(TAG, Severity.LOG, "Getting Job log from job:");
			JobLog jlog = new JobLog(as400, job.getName(), job.getUser(), job.getNumber());
			jlog.load();
			Enumeration<?> messageList = jlog.getMessages();
			StringBuilder b = new StringBuilder();
			while (messageList.hasMoreElements()) {
				AS400Message message = (AS400Message)messageList.nextElement();
				b.append(cleanString(message.toString())).append(IOUtils.LINE_SEPARATOR);
				// Help text is fetched only at VERBOSE level, because each message needs its own
				// load call.
				if (logger.isLogging(Severity.VERBOSE)) {
					message.load();
					String additional = message.getHelp();
					if(!Strings.isNullOrEmpty(additional)) {
						b.append("  ").append(cleanString(additional)).append(IOUtils.LINE_SEPARATOR);
					}
				}
			}
			return b.toString();
		}
		catch (Exception e) {
			logger.log(TAG, Severity.ERROR, "Unable to get joblog", e);
		}
		return "";
	}
	
	/**
	 * Removes every ISO control character but reports only the position of the first. Example:
	 * "AB\nC" warns at position 2 and returns "ABC".
	 */
	private String cleanString(String res) {
		int cindex = CharMatcher.JAVA_ISO_CONTROL.indexIn(res);
		if(cindex!=-1) {
			logger.log(TAG, Severity.WARNING, "ISeries job log contained control character at position ", cindex, ", but it was removed automatically");
			return CharMatcher.JAVA_ISO_CONTROL.removeFrom(res);
		}
		return res;
	}
	
}
