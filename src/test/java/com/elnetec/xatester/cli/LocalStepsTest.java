/*
 * Writes a scenario folder into a temporary directory, including an Excel workbook built with
 * Apache POI, then runs it through Cli.onHost and reads back what lands in T1/Output. The first
 * test puts many local steps into one scenario whose closing Verify passes only if every earlier
 * step produced its value. The same folder run also covers a failing validation and a scenario
 * that references missing data. The second test checks that a small decimal read from Excel keeps
 * its plain digits.
 */
package com.elnetec.xatester.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStepsTest {

	@TempDir
	Path dir;

	@Test
	void localStepsRunAndValidationAndMissingDataAreReported() throws Exception {
		// Both tests use the T1/Scenarios layout, and the run writes its results to the sibling
		// T1/Output folder.
		Path scenarios = dir.resolve("T1/Scenarios");
		Files.createDirectories(scenarios);
		// Column 0 holds the row key and row 0 holds the column titles from column 1 on, so the
		// Verify reads these cells as x.r1.NAME and x.r1.AMOUNT.
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(scenarios.resolve("d.xlsx"))) {
			Sheet sheet = wb.createSheet("d");
			Row title = sheet.createRow(0);
			title.createCell(1).setCellValue("NAME");
			title.createCell(2).setCellValue("AMOUNT");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("r1");
			row.createCell(1).setCellValue("Alice");
			// A formula cell: 4*2.5 evaluates to 10, and the Verify compares it with the string
			// '10', so the value read must carry no trailing .0.
			row.createCell(2).setCellFormula("4*2.5");
			wb.write(out);
		}
		// local.scenario reaches this file through its SubScript step, using a path relative to
		// the scenario folder; subv.from = sub is what lets the If step run.
		Cli.write(scenarios, "sub/sub.scenario", Cli.scenario("<Variable id=\"subv\"><from>sub</from></Variable>"));
		// The IterateData loop runs the Scope once per row of rows: acc.t starts as '-', becomes
		// '-A0' with row A at index 0, then '-A0B1' with row B at index 1. c.s is 21 * 2 = 42 and
		// d.y is a four-character year; the final Verify checks all of these together with the
		// Excel values.
		Cli.write(scenarios, "local.scenario", Cli.scenario("<Log>Hello</Log>"
				+ "<Variable id=\"v\"><name>abc</name></Variable><Variable id=\"x\" filePath=\"d.xlsx\"/>"
				+ "<Variable id=\"d\"><y><data:Replaceable><Date format=\"yyyy\"/></data:Replaceable></y></Variable>"
				+ "<Variable id=\"c\"><r><data:Replaceable><DataReference referencedId=\"v\" path=\"name\"/></data:Replaceable></r>"
				+ "<s><data:Replaceable><Expression><Statement>a * 2</Statement><Parameter key=\"a\">21</Parameter></Expression>"
				+ "</data:Replaceable></s></Variable><Variable id=\"rows\"><row>A</row><row>B</row></Variable>"
				+ "<Variable id=\"acc\"><t>-</t></Variable>"
				+ "<IterateData id=\"it\" referencedId=\"rows\" dataPath=\"row\"><Scope name=\"sc\"><Wait milliseconds=\"10\"/>"
				+ "<Variable id=\"acc\"><t><data:Replaceable><Expression><Statement>acc.t + it.row + itIndex</Statement>"
				+ "</Expression></data:Replaceable></t></Variable></Scope></IterateData>"
				+ "<DataStore referencedId=\"v\" filePath=\"v.xml\"/><SubScript filePath=\"sub/sub.scenario\"/>"
				+ "<If name=\"if1\" expression=\"subv.from == 'sub'\"><Variable id=\"f\"><ok>yes</ok></Variable></If>"
				+ "<Verify name=\"chk\"><Statement>x.r1.NAME == 'Alice' &amp;&amp; x.r1.AMOUNT == '10' &amp;&amp; c.r.name == 'abc'"
				+ " &amp;&amp; c.s == 42 &amp;&amp; d.y.length == 4 &amp;&amp; acc.t == '-A0B1' &amp;&amp; f.ok == 'yes'</Statement></Verify>"));
		Cli.write(scenarios, "val.scenario", Cli.scenario("<Variable id=\"a\"><k>1</k><m>3</m></Variable>"));
		// The validation beside val.scenario expects m to be 4 while the scenario sets 3, which
		// the suite result reports as a mismatch.
		Cli.write(scenarios, "val.validation", "<Validation><Result><XaUnit " + Cli.NS + "><Test>"
				+ "<Variable id=\"a\"><k>1</k><m>4</m></Variable></Test></XaUnit></Result>"
				+ "<ExcludedComponents/><ExcludedDataItems/></Validation>");
		// The referenced id nothere is defined by no step, so the loop body never logs and the run
		// reports the missing data.
		Cli.write(scenarios, "bad.scenario", Cli.scenario(
				"<IterateData id=\"it\" referencedId=\"nothere\" dataPath=\"row\"><Log>never</Log></IterateData>"));

		// With -U the folder run takes in the .scenario files. Exit code 0 is expected even though
		// val and bad fail; their failures are read from the suite result instead.
		Cli cli = Cli.onHost(dir, "-f", scenarios.toString(), "-U");
		assertEquals(0, cli.exitCode, cli.output);
		String suite = Files.readString(dir.resolve("T1/Output/Scenarios.cli.suiteresult"));
		// local.scenario passes only as a whole, so a failure in any of its steps shows up in this
		// check.
		assertTrue(suite.contains("xaUnitPath=\"../Scenarios/local.scenario\" resultPath=\"local.result\" containsSimulation=\"false\" "
				+ "resultType=\"SUCCESS\""), suite);
		assertTrue(suite.contains("Values are not equal. Actual:3 Expected:4"), suite);
		assertTrue(suite.contains("The referenced data with id:nothere does not exist."), suite);
		// The DataStore step wrote variable v to v.xml, resolved next to the scenario.
		assertTrue(Files.readString(scenarios.resolve("v.xml")).contains("<name>abc</name>"));
	}

	@Test
	void smallExcelNumbersKeepTheirDigits() throws Exception {
		Path scenarios = dir.resolve("T1/Scenarios");
		Files.createDirectories(scenarios);
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(scenarios.resolve("d.xlsx"))) {
			Sheet sheet = wb.createSheet("d");
			sheet.createRow(0).createCell(1).setCellValue("RATE");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("r1");
			// Java's Double.toString would render 0.00025 as 2.5E-4, but the Verify requires the
			// plain digits '0.00025'.
			row.createCell(1).setCellValue(0.00025);
			wb.write(out);
		}
		Path scenario = Cli.write(scenarios, "x.scenario", Cli.scenario("<Variable id=\"x\" filePath=\"d.xlsx\"/>"
				+ "<Verify name=\"chk\"><Statement>x.r1.RATE == '0.00025'</Statement></Verify>"));
		Cli cli = Cli.onHost(dir, "-f", scenario.toString());
		assertEquals(0, cli.exitCode, cli.output);
		// The result file is named after the scenario, x.result.
		assertTrue(Files.readString(dir.resolve("T1/Output/x.result")).contains("resultType=\"SUCCESS\""), cli.output);
	}
}
