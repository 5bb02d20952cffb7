/*
 * Writes messages at several severities to a MemoryLogger set to WARNING and checks which lines
 * are kept, their layout, and how a severity name is parsed.
 */
package com.elnetec.xatester.xaunit.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.execution.ILogger.Severity;

import org.junit.jupiter.api.Test;

/** The context's logLevel filters messages: a message shows when its severity is at least the level. */
class MemoryLoggerTest {

	@Test
	void messagesBelowTheLogLevelAreDropped() {
		MemoryLogger log = new MemoryLogger(Severity.WARNING);
		log.log("T", Severity.VERBOSE, "v");
		log.log("T", "plain log line");
		log.log("T", "info", Severity.INFO);
		log.log("T", "warn", Severity.WARNING);
		log.log("T", Severity.VERIFY, "ver", "ify");
		log.log("T", "err", Severity.ERROR);
		// Of six messages, only warn, verify and err are at WARNING or above; the VERBOSE, INFO
		// and plain log calls are dropped.
		assertEquals(3, log.getLines().size());
		assertTrue(log.getLines().get(0).contains("WARNING   T                warn"));
		// The two text parts of the VERIFY call are joined without a separator into "verify".
		assertTrue(log.getLines().get(1).endsWith("verify") && log.getLines().get(2).contains("ERROR"));
		assertTrue(new MemoryLogger(Severity.VERBOSE_E).isLogging(Severity.VERBOSE_E));
		// The name "info" parses to LOG, not INFO.
		assertEquals(Severity.LOG, Severity.fromString("info"));
	}
}
