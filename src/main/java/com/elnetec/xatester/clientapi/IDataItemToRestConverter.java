/*
 * Copies a tree of parsed IDataItem nodes into REST DataItem objects, keeping the input order.
 * Child items are converted by recursion, and metadata is handed to MDataToRestConverter.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class IDataItemToRestConverter
{
	
	/**
	 * Each optional that is absent leaves the matching field on the new item unset. A present but
	 * empty verify expression is stored as null through Strings.emptyToNull; an empty expected or
	 * verifiedFalse string is copied as is. A null list throws NullPointerException in the
	 * for-each loop.
	 */
	public static List<com.elnetec.xatester.clientapi.DataItem> convert(List<IDataItem> dataItems)
	{
		List<com.elnetec.xatester.clientapi.DataItem> dataItemList = new ArrayList<>();
		for (IDataItem dataItem : dataItems)
		{
			com.elnetec.xatester.clientapi.DataItem ddl = new com.elnetec.xatester.clientapi.DataItem();
			ddl.setHexed(dataItem.isHexed());
			if (dataItem.getName().isPresent())
				ddl.setName(dataItem.getName().get());
			if (dataItem.getExpected().isPresent())
			{
				String expected = dataItem.getExpected().get();
				ddl.setExpected(expected);
			}
			if (dataItem.getVerifyExpression().isPresent())
				ddl.setVerifyExpression(Strings.emptyToNull(dataItem.getVerifyExpression().get()));
			if (dataItem.getVerifiedFalse().isPresent())
			{
				String verifiedFalse = dataItem.getVerifiedFalse().get();
				ddl.setVerifiedFalse(verifiedFalse);
			}
	
			// Value and children exclude each other: a present value wins, and the children are
			// not converted even when the item has some.
			if (dataItem.getValue().isPresent())
			{
				String value = dataItem.getValue().get();
				ddl.setValue(value);
			}
			else if (dataItem.getDataChildren().size() > 0)
			{
				// Recursion goes one call deeper per tree level, so the stack depth equals the
				// tree depth.
				ddl.setChildren(convert(dataItem.getDataChildren()));
			}
			
			dataItemList.add(ddl);
			// Metadata is set after the item is added; the list holds the same object, so the
			// order does not change the result.
			if (dataItem.getMData().isPresent())
				ddl.setmData(MDataToRestConverter.convert(dataItem.getMData().get()));
		}
		return dataItemList;
	}
	
}
