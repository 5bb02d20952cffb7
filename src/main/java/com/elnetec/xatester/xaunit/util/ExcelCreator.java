/*
 * Turns a data container into a spreadsheet. A DataItemsFinderVisitor walks the first child to
 * find the column paths, and the items at those paths name the header columns. The same paths are
 * then followed in every child to fill one row of string values each, and the finished table is
 * handed to ExcelReader.create to be written to the file.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.DataItemsFinderVisitor;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.DataPathNavigator;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExcelCreator {
	
	public static void createTable(File file, IDataContainer container) throws IOException, InvalidDataPathException {
		// An empty container is rejected because the column layout comes only from its first
		// child.
		Preconditions.checkArgument(container.getDataChildren().size() > 0, "There must be at least one data item in the container that is being saved");
		final IDataItem firstRow = container.getDataChildren().get(0);
		List<String> labels = new ArrayList<>();
		
		
		DataItemsFinderVisitor visitor = new DataItemsFinderVisitor(firstRow);
		firstRow.accept(visitor);
		
		for(DataPath path: visitor.getColumnPaths()){
			Optional<IDataItem> colItem = DataPathNavigator.navigateOne(firstRow, path);
			
			labels.add(colItem.get().getName().get());
		}
			
		
		List<List<String>> rows = new ArrayList<>();
		
		for(IDataItem rowItem : container.getDataChildren()){
			List<String> row = new ArrayList<>();
			rows.add(row);
			for(DataPath path: visitor.getColumnPaths()){
				Optional<IDataItem> colItem = DataPathNavigator.navigateOne(rowItem, path);
				// A path that finds no item, or finds an item with no value, gives an empty cell,
				// so every row keeps the same column count as the header.
				if(colItem.isPresent() && colItem.get().getValue().isPresent()){
					row.add(colItem.get().getValue().get());
				}
				else{
					row.add("");
				}
			}
		}
		
		ExcelReader.create(file, labels, rows);
	}

}
