package com.elnetec.xatester.xaunit.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Whether a JCL already starts with a job card (else the context's job card is put in front). */
class JCLUtilTest {

	@Test
	void jobCardIsAFirstLineNameThenJOB() {
		// The first line is "//" plus a name, then JOB and operands: a job card is present.
		assertFalse(JCLUtil.hasNoJobcard("//XATJOB1 JOB (ACCT),'X',CLASS=A\n//S1 EXEC PGM=IEFBR14"));
		// A JOB statement on a later line does not count.
		assertTrue(JCLUtil.hasNoJobcard("//S1 EXEC PGM=IEFBR14\n//XATJOB1 JOB (ACCT)"));
		// the first word is "//" plus a job name of at least one character
		assertFalse(JCLUtil.hasNoJobcard("//X JOB (ACCT)"));
		// "//" with no name is not a job card.
		assertTrue(JCLUtil.hasNoJobcard("// JOB (ACCT)"));
		// JOB with nothing after it is not taken as a job card.
		assertTrue(JCLUtil.hasNoJobcard("//XATJOB1 JOB"));
		// null counts as having no job card.
		assertTrue(JCLUtil.hasNoJobcard(null));
	}
}
