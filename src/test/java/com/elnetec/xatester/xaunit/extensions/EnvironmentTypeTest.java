package com.elnetec.xatester.xaunit.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Environment type ids from the config (e.g. Batch, CICS) pick the runtime data a Component step requires. */
class EnvironmentTypeTest {

	@Test
	void idsMatchIgnoringCaseAndUnknownIsAbsent() {
		assertEquals(EnvironmentType.BatchEnvironmentType, EnvironmentType.fromId("batch").get());
		assertEquals(EnvironmentType.CicsEnvironmentType, EnvironmentType.fromId("CICS").get());
		assertEquals(EnvironmentType.ISeriesEnvironmentType, EnvironmentType.fromId("ISeries").get());
		// An unknown id or null gives absent rather than an exception.
		assertFalse(EnvironmentType.fromId("IMS").isPresent() || EnvironmentType.fromId(null).isPresent());
		// Batch needs the load library and the batch call interface, in this order.
		assertEquals("[loadlibrary, callinterface_batch]", EnvironmentType.BatchEnvironmentType.getRequiredRuntimeDataExtensionIds().toString());
	}
}
