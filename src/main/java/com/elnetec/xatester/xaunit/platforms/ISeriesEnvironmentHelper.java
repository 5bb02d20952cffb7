/*
 * Holds static helpers for IBM i hosts through the AS400 toolbox. executeISeries reads the
 * component's extension data from the execution context and hands the program run to
 * ISeriesExecutor. getJobs and getJobInfo each open their own AS400 connection, list jobs for user
 * QUSER and disconnect in a finally block.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataConformingException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.iseries.ISeriesExecutor;
import com.google.common.base.Optional;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobList;
import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.ObjectDoesNotExistException;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ISeriesEnvironmentHelper {

	/**
	 * The context checks run before any connection is made. Missing extension data for the
	 * component, or a missing loadlibrary value, raises InvalidContextDataException.
	 */
	public static IDataContainer executeISeries(String systemName, String clientCodePage, IExecutionContext context,
			IComponent component, MComponentData componentData, IDataContainer inputContainer, String tag, IProgressMonitor monitor) throws CommunicationException, ComponentMetadataConformingException, InvalidContextDataException {
		final ILogger logger = context.getLogger();
		logger.log(tag, ILogger.Severity.INFO, "Executing component:", component.getComponentName());
			
		Optional<ExtensionData> oExtensionData = context.getExtensionData(component.getComponentName());
		if (!oExtensionData.isPresent()) {
			throw new InvalidContextDataException("No runtime data is available in the execution context for the component: " + component.getComponentName());
		}
		
		Optional<String> oLoadlibrary = oExtensionData.get().getValue("loadlibrary");
		if (!oLoadlibrary.isPresent()) {
			throw new InvalidContextDataException("The loadlibrary runtime parameter is not present in the execution context");
		}
		
		// librarylists is optional; when it is absent, the executor gets an empty list.
		Optional<List<String>> oLibraryLists = oExtensionData.get().getListValue("librarylists");
		try {
			ISeriesExecutor executor = new ISeriesExecutor(systemName, clientCodePage, context.getUserId(), 
					context.getPassword(), context.getLogger());
			
			// The MDataContainer optional is read with get() inside the try, so if it is absent,
			// that failure also ends up wrapped in the CommunicationException below.
			return executor.execute(oLoadlibrary.get(), component.getComponentName(), (oLibraryLists.isPresent() ? oLibraryLists.get() : Collections.emptyList()), 
					inputContainer, componentData.getMDataContainer().get(), context.getExecutionCache());
			
		} catch (Exception e) {
			// Any failure from building the executor or running the program is rethrown as
			// CommunicationException, with the original exception kept as its cause.
			throw new CommunicationException("Unable to execute program at ISeries", e);
		}
		
	}
	
	public static List<String> getJobs(String zHostName, String zUser, String zPassword)
			throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException,
			IOException, ObjectDoesNotExistException, PropertyVetoException {
		// A new AS400 object is created on every call, so connections are never reused between
		// calls.
		final AS400 as400 = new AS400(zHostName, zUser, zPassword);
		final JobList jobList = new JobList(as400);
		try {
			// Clears the attributes to retrieve before the selection criteria are added; only the
			// job number is read from each result.
			jobList.clearJobAttributesToRetrieve();
			// criterion 2: user name
			jobList.addJobSelectionCriteria(2, "QUSER");
			final Enumeration<?> list = jobList.getJobs();
			final List<String> jobs = new ArrayList<String>();
			// Collects job numbers in the order the enumeration returns them; if no job matches,
			// the list is empty.
			while (list.hasMoreElements()) {
				final Job job = (Job) list.nextElement();
				jobs.add(job.getNumber());
			}
			return jobs;
		} finally {
			// Runs on both return and exception, so host services are released even if the query
			// fails.
			as400.disconnectAllServices();
		}
	}
	
	/**
	 * Selects jobs by number and by user QUSER, and uses only the first match. It returns a text
	 * report of the job's number, name and job log messages.
	 */
	public static String getJobInfo(final String zHostName, final String zUser, final String zPassword,
			final String jobNumber) throws PropertyVetoException, AS400SecurityException,
			ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException {

		final AS400 as400 = new AS400(zHostName, zUser, zPassword);
		final JobList jobList = new JobList(as400);
		
		try {
			jobList.clearJobAttributesToRetrieve();
			// criterion 3: job number, criterion 2: user name
			jobList.addJobSelectionCriteria(3, jobNumber);
			jobList.addJobSelectionCriteria(2, "QUSER");
			final Enumeration<?> list = jobList.getJobs();

			if (list.hasMoreElements()) {
				final Job job = (Job) list.nextElement();
				// The job log is looked up by the matched job's name, user and number, and load()
				// has to run before getMessages is read.
				final JobLog jlog = new JobLog(as400, job.getName(), job.getUser(), job.getNumber());

				jlog.load();
				
				// The report is built as a banner, the number and name lines, a banner, a
				// "Messages" heading, a banner, one line per message from toString(), and a
				// closing banner.
				StringBuilder b = new StringBuilder();
				b.append("*****************").append(IOUtils.LINE_SEPARATOR);
				b.append("Job number: ").append(job.getNumber()).append(IOUtils.LINE_SEPARATOR);
				b.append("Job name: ").append(job.getName()).append(IOUtils.LINE_SEPARATOR);
				b.append("*****************").append(IOUtils.LINE_SEPARATOR);

				b.append("Messages");
				b.append("*****************").append(IOUtils.LINE_SEPARATOR);
				Enumeration<?> messageList = jlog.getMessages();
				while (messageList.hasMoreElements()) {
					AS400Message message = (AS400Message)messageList.nextElement();
					b.append(message.toString()).append(IOUtils.LINE_SEPARATOR);
				}
				
				b.append("*****************").append(IOUtils.LINE_SEPARATOR);
				return b.toString();
			}
				
			// Thrown inside the try, so the finally block still disconnects when no job matches.
			throw new IllegalArgumentException("Job number does not exist: " +
					jobNumber);
		} finally {
			as400.disconnectAllServices();
		}
	}
}
