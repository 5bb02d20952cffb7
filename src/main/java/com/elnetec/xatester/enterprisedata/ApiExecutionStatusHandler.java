/*
 * Receives execution events, logs each one under the component id with a severity that matches the
 * event, and remembers the type of the last event seen. The messages of periodic updates, errors
 * and warnings are appended to one buffer that getMsglines exposes. isCompleted and isSuccessful
 * read only that last event type, so each answer reflects whatever onEvent most recently received.
 */
package com.elnetec.xatester.enterprisedata;

import com.elnetec.fileaid.common.api.execution.events.ExecutionEventType;
import com.elnetec.fileaid.common.api.execution.events.IExecutionEvent;
import com.elnetec.fileaid.common.api.execution.events.IExecutionEventHandler;
import com.elnetec.xatester.xaunit.execution.ILogger;

public class ApiExecutionStatusHandler implements IExecutionEventHandler {

	/**
	 * Type of the most recent event given to onEvent. It is null until the first event, and both
	 * status queries then report false.
	 */
	ExecutionEventType executionEventType;
	/**
	 * Collects the messages of periodic update, error and warning events back to back, with no
	 * separator added between them.
	 */
	final StringBuffer msglines;
	final String COMPONENT_ID;
	final ILogger logger;
	
	public ApiExecutionStatusHandler(String COMPONENT_ID, ILogger logger) {
		this.COMPONENT_ID = COMPONENT_ID;
		this.logger = logger;
		msglines = new StringBuffer();
	}
	
	@Override
	public void onEvent(IExecutionEvent executionEvent) {

		// Recorded before the switch, so an event type with no case below, such as a user stop,
		// still updates the completion status without being logged.
		executionEventType = executionEvent.getEventType();

		switch (executionEvent.getEventType()) {
		case EXECUTION_STARTED:
			logger.log(COMPONENT_ID, ILogger.Severity.INFO,
					"Enterprise Data Specification execution started");
			logger.log(COMPONENT_ID, ILogger.Severity.INFO,
					"Job ID = " + executionEvent.getJobId());
			logger.log(COMPONENT_ID, ILogger.Severity.INFO,
					"Job name = " + executionEvent.getJobName());
			logger.log(COMPONENT_ID, ILogger.Severity.INFO,
					"Executed ID = " + executionEvent.getExecutionId());

			break;
		case EXECUTION_PERIODIC_UPDATE:
			logger.log(COMPONENT_ID, ILogger.Severity.INFO,
					executionEvent.getMessage());
			msglines.append(executionEvent.getMessage());

			break;
		case EXECUTION_COMPLETED:
			logger.log(COMPONENT_ID, ILogger.Severity.INFO,
					"Enterprise Data Specification was successfully executed");

			break;
		case EXECUTION_COMPLETED_WITH_ERROR:
			logger.log(COMPONENT_ID, ILogger.Severity.ERROR,
					"Error executing Enterprise Data Specification");
			logger.log(COMPONENT_ID, ILogger.Severity.ERROR,
					executionEvent.getMessage());

			msglines.append(executionEvent.getMessage());

			break;
		case EXECUTION_COMPLETED_WITH_WARNING:
			logger.log(COMPONENT_ID, ILogger.Severity.WARNING,
					"Warning executing Enterprise Data Specification");
			logger.log(COMPONENT_ID, ILogger.Severity.WARNING,
					executionEvent.getMessage());
			msglines.append(executionEvent.getMessage());
			break;
		}
	}

	/**
	 * True only when the last event is one of the three completion types or a user stop. It is
	 * false before any event, after a start, or after a periodic update.
	 */
	public boolean isCompleted() {
		if (executionEventType != null) {
			switch (executionEventType) {
			case EXECUTION_STARTED:
			case EXECUTION_PERIODIC_UPDATE:
				return false;
			case EXECUTION_COMPLETED:
			case EXECUTION_COMPLETED_WITH_ERROR:
			case EXECUTION_COMPLETED_WITH_WARNING:
			case EXECUTION_STOPPED_BY_USER:
				return true;
			}
		}
		// Reached when no event has arrived yet or for any enum value not listed above.
		return false;
	}

	/**
	 * A completion with warning counts as success; a completion with error or a user stop does
	 * not.
	 */
	public boolean isSuccessful() {
		if (executionEventType != null
				&& (executionEventType == ExecutionEventType.EXECUTION_COMPLETED || executionEventType == ExecutionEventType.EXECUTION_COMPLETED_WITH_WARNING)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the live buffer rather than a copy, so events that arrive later still append to what
	 * the caller holds.
	 */
	public StringBuffer getMsglines() {
		return msglines;
	}

}
