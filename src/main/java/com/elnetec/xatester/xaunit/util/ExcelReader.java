/*
 * Reads and writes the test-data sheet layout used by this package. Row 0 holds column names from
 * column 1 onward, and each later row has a row name in column 0 followed by one value per named
 * column. read turns the first sheet into a data container of named row items, converting every
 * cell to a string through a formula evaluator. create writes the same layout but puts the text
 * testcase in column 0 of each data row, so a file made by create reads back with rows named
 * testcase.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {

	/**
	 * Set by read before any cell is converted; getCellValueAsString depends on it, so it can only
	 * be used during or after a read call.
	 */
	private FormulaEvaluator evaluator;

	private String getCellValueAsString(Cell cell) {
		if (cell == null) {
			return "";
		}
		// Formula cells are evaluated so their computed result is returned rather than the formula
		// text; a plain cell evaluates to its own value.
		CellValue cellValue = evaluator.evaluate(cell);
		if (cellValue == null || cellValue.getCellTypeEnum() == null) {
			return "";
		}
		switch (cellValue.getCellTypeEnum()) {
		case BOOLEAN:
			return Boolean.toString(cellValue.getBooleanValue());

		case NUMERIC:
			// A whole number loses its trailing .0: 12.0 becomes 12, while 12.5 stays 12.5.
			String str = Double.toString(cellValue.getNumberValue());
			// Double.toString uses scientific notation for large or small magnitudes, so
			// DecimalFormat writes the number out in plain digits. DecimalFormat is set to keep
			// all fraction digits.
			if(str.contains("E")){
				// Example: 1.0E10 contains an E, and this format, with no grouping, writes it as
				// 10000000000.
				final DecimalFormat decFormat = new DecimalFormat();
				decFormat.setGroupingUsed(false);
				decFormat.setMaximumFractionDigits(Integer.MAX_VALUE);

				final String decString = decFormat.format(cellValue.getNumberValue());
				return StringUtils.removeEnd(decString, ".0");
			}
			else{
				return StringUtils.removeEnd(str, ".0");
			}
		case STRING:
			return cellValue.getStringValue();
		case BLANK:
			return "";
		case ERROR:
			return "ERROR!";
		case FORMULA:
			return "";
		default:
			return "";
		}
	}

	/**
	 * Reads an excel file as a data container
	 * @param excelFileInputStream the input stream for the Excel File
	 * @return data container
	 * @throws IOException errors reading excel file
	 */
	public IDataContainer read(InputStream excelFileInputStream) throws IOException {
		Workbook wb;
		try {
			wb = WorkbookFactory.create(excelFileInputStream);
		} catch (EncryptedDocumentException | InvalidFormatException e) {
			throw new IOException(e);
		}
		Sheet sheet = wb.getSheetAt(0);

		Row titleRow = sheet.getRow(0);

		evaluator = wb.getCreationHelper().createFormulaEvaluator();

		List<String> names = new ArrayList<>();

		// Column names are read from column 1 up to the first missing or empty title cell,
		// stopping at column 9999 at most; column 0 of the title row is not read.
		for (int i = 1; i < 10000; i++) {
			Cell cell = titleRow.getCell(i);
			if (cell == null || Strings.isNullOrEmpty(cell.getStringCellValue())) {
				break;
			}

			names.add(cell.getStringCellValue());
		}
		
		int count =1;
		List<IDataItem> rows = new ArrayList<>();
		// Data rows start at row 1 and end at the first missing row, at the first row whose value
		// cells are all empty, or at row 20000.
		while(count < 20000){
			Row row = sheet.getRow(count);
			if(row == null){
				break;
			}
			String rowName = getCellValueAsString(row.getCell(0));
		// A row with no name in column 0 is given the name Row.
		DataFactory.Builder rowItemBuilder = DataFactory.createBuilder(Strings.isNullOrEmpty(rowName)  ? "Row" : rowName);
			
			boolean allEmpty = true;
			for(int i = 0; i<names.size(); i++){
				Cell cell = row.getCell(i + 1);
				// Empty or missing cells still add an item with an empty value, so every row item
				// has one child per column name.
				if(cell == null || Strings.isNullOrEmpty(getCellValueAsString(cell))){
					rowItemBuilder.addDataItem(DataFactory.create(names.get(i), ""));
					continue;
				}
				rowItemBuilder.addDataItem(DataFactory.create(names.get(i), getCellValueAsString(cell)));
				allEmpty = false;

			}
			if(allEmpty){
				break;
			}
			else{
				rows.add(rowItemBuilder.build());
			}
			count++;
		}
		
		return DataContainer.create(rows);
	}

	/**
	 * Create an Excel file with the given column names and rows. When no rows
	 * are given, three placeholder rows of zeros are written.
	 * @param file the file to save
	 * @param columnNames the names of the columns
	 * @param rows the row values (may be null)
	 * @throws IOException errors writing the file
	 */
	public static void create(File file, List<String> columnNames, List<List<String>> rows) throws IOException {
		Workbook wb = new XSSFWorkbook();
		Font bold = wb.createFont();
		bold.setFontName("Ariel");
		bold.setBold(true);
		CellStyle headerCenterStyle = wb.createCellStyle();
		headerCenterStyle.setBorderBottom(BorderStyle.THICK);
		headerCenterStyle.setFont(bold);

		Sheet sh = wb.createSheet("Test data");

		createRow(sh, 0, headerCenterStyle, columnNames);
		
		// Example with three column names: repeat gives 000, and splitting before each character
		// except the first gives three strings of 0. Rows 1 to 3 therefore each hold testcase
		// followed by three zeros.
		if( rows == null || rows.size() == 0){
			for(int i =1; i<4; i++){
				createRow(sh, i, null, Lists.newArrayList(StringUtils.repeat("0", columnNames.size()).split("(?!^)")));
			}
		}
		else{
			for(int i =0; i<rows.size(); i++){
				List<String> values = rows.get(i);
				createRow(sh, i+1, null, values);
			}
		}

		
		// Write the output to a file
		FileOutputStream fileOut = new FileOutputStream(file);
		wb.write(fileOut);
		fileOut.close();
		wb.close();

	}

	private static Row createRow(Sheet sh, int rowNumber, CellStyle headerCenterStyle, List<String> columnValues) {
		Row titleRow = sh.createRow(rowNumber);
		// Only the title row gets the header style and an empty first cell; every other row starts
		// with testcase.
		if(rowNumber == 0){
			createCell(titleRow, 0, "", headerCenterStyle);
		}
		else{
			createCell(titleRow, 0, "testcase", null);
		}
		for (int i = 0; i < columnValues.size(); i++) {
			createCell(titleRow, i + 1, columnValues.get(i), null);
		}
		return titleRow;
	}

	private static Cell createCell(Row titleRow, int colNumber, String colValue, CellStyle style) {
		Cell cell = titleRow.createCell(colNumber);
		cell.setCellValue(colValue);
		if(style != null){
			cell.setCellStyle(style);
		}
		return cell;
	}

	/**
	 * Writes the header plus the three placeholder rows of zeros.
	 */
	public static void create(File file, List<String> columnNames) throws IOException {
		create(file, columnNames, null);
		
	}

}
