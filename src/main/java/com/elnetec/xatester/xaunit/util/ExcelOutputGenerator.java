/*
 * Writes a one-sheet workbook that summarises a test execution. Row 0 holds the scenario title,
 * taken from the output file's name, and the overall result type. Row 1 is left empty. Row 2 gets
 * one cell per verifiable element, collected by walking the executed unit's AST with a
 * VerifyResultVisitor, and each cell is coloured by whether its element collected any verification
 * results. The workbook is written over the given file.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.VerifyResultVisitor;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.execution.ExecutionResult;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.core.runtime.IPath;

public class ExcelOutputGenerator {

	public static void generate(File file, IPath resultFilePath, IExecutionResult result) throws IOException {

		Workbook wb = new XSSFWorkbook();
		Font font = wb.createFont();

		// bold 20 point title font
		font.setFontName("Ariel");
		font.setBold(true);
		font.setFontHeightInPoints((short) 20);
		
		// Red background
		CellStyle errorStyle = wb.createCellStyle();
		errorStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
		errorStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		// Dark Green background
		CellStyle successStyle = wb.createCellStyle();
		successStyle.setFillBackgroundColor(IndexedColors.DARK_GREEN.getIndex());
		successStyle.setFillPattern(FillPatternType.BIG_SPOTS);
		

		// Create a new sheet for result data
		Sheet sh = wb.createSheet("Result data");

		// Create a row and put head with title and status
		CellStyle headerCenterStyle = wb.createCellStyle();
		headerCenterStyle.setFont(font);
		headerCenterStyle.setBorderBottom(BorderStyle.THICK);

		Row row = sh.createRow(0);
		Cell cell = row.createCell(0);
		cell.setCellValue("Test Scenario: " + file.getName());
		// The title cell is merged across columns 0 to 5, leaving column 6 as a gap before the
		// result cell.
		sh.addMergedRegion(new org.apache.poi.ss.util.CellRangeAddress(0, 0, 0, 5));
		cell.setCellStyle(headerCenterStyle);

		// The result type name goes in column 7, which is merged with column 8.
		Cell resultCell = row.createCell(7);
		resultCell.setCellValue(result.getResultType().name());
		sh.addMergedRegion(new org.apache.poi.ss.util.CellRangeAddress(0, 0, 7, 8));
		// formatting result header style
		switch (result.getResultType()) {
		// DYNAMIC_JCL_FAILURE and any type not listed keep the default style; only FAILURE and
		// VERIFICATION_ERROR get the red style, and only SUCCESS gets the success style.
		case DYNAMIC_JCL_FAILURE:
			
			break;
		case FAILURE:
			resultCell.setCellStyle(errorStyle);
			break;
		case SUCCESS:
			resultCell.setCellStyle(successStyle);
			break;
		case VERIFICATION_ERROR:
			resultCell.setCellStyle(errorStyle);
			break;
		default:
			break;
		}

		int rowCount = 1;
		int columnCount = 0;

		// Row 1 is created empty as a spacer, so the verify cells land in row 2.
		sh.createRow(rowCount);
		rowCount++;

		// Get Actual/Expected results data for the verify element.
		VerifyResultVisitor visitor = new VerifyResultVisitor(resultFilePath, result);
		result.getResultXaUnit().getAST().accept(visitor);
		// Print all verify data to the table.
		Row r1 = sh.createRow(rowCount);
		for (Map.Entry<IXaVerifyable, List<IVerificationResult>> entry : visitor.getMap().entrySet()) {
			IXaVerifyable c = entry.getKey();
			// The cell label comes from the factory registered for the element's language type id.
			IXaComponentFactory<IXaComponent> f = XaComponentRegistry.getInstance().getFactory(c.getLangTypeId())
					.get();
			String testname = f.getLabel(c);
			Cell cell1 = r1.createCell(columnCount);
			cell1.setCellValue(testname);
			// An element with an empty result list counts as passed; any entry at all marks its
			// cell with the error style.
			if (entry.getValue().isEmpty()) {
				cell1.setCellStyle(successStyle);
			} else {
				cell1.setCellStyle(errorStyle);
			}

			columnCount++;
		}
		// Write the output to a file
		FileOutputStream fileOut = new FileOutputStream(file);
		wb.write(fileOut);
		fileOut.close();
		wb.close();

	}

}
