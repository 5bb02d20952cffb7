/*
 * Feeds File-AID execution events to ApiExecutionStatusHandler and checks that its completed and
 * successful flags follow the latest event, while the event messages collect across all events.
 */
package com.elnetec.xatester.enterprisedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.fileaid.common.api.execution.events.ExecutionEventType;
import com.elnetec.fileaid.common.api.execution.events.IExecutionEvent;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.MemoryLogger;

import org.junit.jupiter.api.Test;

/** The EnterpriseData step waits until the latest File-AID event completes the run; errors and user stops fail it. */
class ApiExecutionStatusHandlerTest {

	/**
	 * Anonymous event with a fixed job id, job name and execution id; only the type and the
	 * message vary.
	 */
	private static IExecutionEvent event(ExecutionEventType type, String message) {
		return new IExecutionEvent() {
			public ExecutionEventType getEventType() { return type; }
			public String getJobId() { return "JOB00001"; }
			public String getJobName() { return "FAJOB"; }
			public String getExecutionId() { return "E1"; }
			public String getMessage() { return message; }
		};
	}

	@Test
	void theLatestEventDecidesCompletionAndSuccess() {
		// VERBOSE_E is the level at which the logged job id is checked below.
		MemoryLogger log = new MemoryLogger(Severity.VERBOSE_E);
		ApiExecutionStatusHandler handler = new ApiExecutionStatusHandler("EnterpriseData", log);
		assertFalse(handler.isCompleted());
		handler.onEvent(event(ExecutionEventType.EXECUTION_STARTED, null));
		// The message is kept as given, so "50% " with its trailing space joins "w1" into "50%
		// w1"; the start event's null message adds nothing.
		handler.onEvent(event(ExecutionEventType.EXECUTION_PERIODIC_UPDATE, "50% "));
		assertFalse(handler.isCompleted());
		// Completing with a warning still counts as successful.
		handler.onEvent(event(ExecutionEventType.EXECUTION_COMPLETED_WITH_WARNING, "w1"));
		assertTrue(handler.isCompleted() && handler.isSuccessful());
		assertEquals("50% w1", handler.getMsglines().toString());
		assertTrue(log.getLog().contains("Job ID = JOB00001"), log.getLog());

		// Later events replace the earlier outcome: error and user stop fail the run, and a plain
		// completion makes it successful again.
		handler.onEvent(event(ExecutionEventType.EXECUTION_COMPLETED_WITH_ERROR, "bad"));
		assertTrue(handler.isCompleted() && !handler.isSuccessful());
		handler.onEvent(event(ExecutionEventType.EXECUTION_STOPPED_BY_USER, null));
		assertTrue(handler.isCompleted() && !handler.isSuccessful());
		handler.onEvent(event(ExecutionEventType.EXECUTION_COMPLETED, null));
		assertTrue(handler.isCompleted() && handler.isSuccessful());
	}
}
