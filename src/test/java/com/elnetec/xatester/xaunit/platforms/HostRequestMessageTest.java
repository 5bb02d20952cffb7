/*
 * Checks that snapshot data survives a serialize-then-parse round trip in both the V33
 * compare-dataset request and the module-execute request. Each request is made by its builder,
 * turned to text with serialize, and read back with the class's static parse. The compare entry
 * must come back equal, and the table copy must keep its four names.
 */
package com.elnetec.xatester.xaunit.platforms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnetec.xatester.xaunit.ast.ISnapshotData;
import com.elnetec.xatester.xaunit.data.CompareRule;
import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.data.SnapshotCopyTablesData;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A request read back from its XATZREQ text keeps its dataset compares, their excluded columns, and its table copies. */
class HostRequestMessageTest {

	/**
	 * Two exclude rules, the second with equal ends, so the equality checks below fail if either
	 * rule or its bounds change in the text form.
	 */
	static final SnapshotCompareData COMPARE = new SnapshotCompareData("OLD.DSN", "NEW.DSN", List.of(new CompareRule(4, 9), new CompareRule(20, 20)));

	@Test
	void compareExcludeRulesAndTableCopiesSurviveParsing() throws Exception {
		// The V33 request carries only compares, so the whole parsed list must equal a one-element
		// list.
		HostRequestMessageV33 v33 = new HostRequestMessageV33.CompareDSNBuilder().addCompare(COMPARE).setUserId("U").setPassword("P").build();
		assertEquals(List.of(COMPARE), HostRequestMessageV33.parse(v33.serialize()).getSnapshotData());

		// The compare is added before the table copy, and the assertions below read them back by
		// position 0 and 1, so parse must keep the order they were added in.
		HostRequestMessage request = new HostRequestMessage.ModuleExecuteBuilder().addSnapshotData(COMPARE)
				.addSnapshotData(new SnapshotCopyTablesData("S1", "S2", "DB2A", "T1")).setMemberName("PGM1").setMainLoadLibrary("U.LOAD")
				.setRuntime(HostRequestMessage.RuntimeType.BATCH).setInputFilePath("i.xml").setOutputFilePath("o.xml").setUserId("U").setPassword("P").build();
		List<ISnapshotData> parsed = HostRequestMessage.parse(request.serialize()).getSnapshotData();
		assertEquals(COMPARE, parsed.get(0));
		SnapshotCopyTablesData tables = (SnapshotCopyTablesData) parsed.get(1);
		// The four names are joined with spaces into one string so a single assertion checks them
		// all; this relies on none of them holding a space.
		assertEquals("S1 S2 DB2A T1", String.join(" ", tables.getFromSchema(), tables.getToSchema(), tables.getToDatabase(), tables.getTable()));
	}
}
