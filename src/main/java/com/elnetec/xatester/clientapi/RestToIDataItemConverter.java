/*
 * Converts REST DataItem trees into IDataItem values. A named item becomes a built data item
 * holding either its value or its recursively converted children, plus optional verification
 * settings. An unnamed item must carry a plain value. Any item that breaks these rules aborts the
 * whole conversion with IllegalArgumentException.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.StringDataItem;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class RestToIDataItemConverter {
	public static List<IDataItem> convert(List<DataItem> items) {
		List<IDataItem> converted = new ArrayList<>();
		for (DataItem item : items) {
			if (item.getName() != null) {
				DataFactory.Builder b = DataFactory.createBuilder().setName(item.getName());
				// A value wins over children: an item with both keeps only the value.
				if (item.getValue() != null) {
					b.addDataItem(new StringDataItem(item.getValue()));
				} else if (item.getChildren().size() > 0) {
					b.addDataItems(convert(item.getChildren()));
				} else {
					throw new IllegalArgumentException("The dataitem with name:" + item.getName()
					+ " does neither contain a value nor children. This is not a value dataitem");
				}
				// Empty expected and verify strings are treated as absent; verifiedFalse only
				// needs to be non-null, so false is kept.
				if (!Strings.isNullOrEmpty(item.getExpected())) {
					b.setExpected(Optional.of(item.getExpected()));
				}
				if (!Strings.isNullOrEmpty(item.getVerifyExpression())) {
					b.setVerifyExpression(Optional.of(item.getVerifyExpression()));
				}
				if (item.getVerifiedFalse() != null) {
					b.setVerifiedFalse(Optional.of(item.getVerifiedFalse()));
				}
				b.setHexed(item.isHexed());
				IDataItem data = b.build();
				converted.add(data);
			} else if (item.getValue() != null){

				// An unnamed item becomes a bare string item, and any expectations it carries are
				// dropped.
				converted.add(new StringDataItem(item.getValue()));
			} else {
				throw new IllegalArgumentException("The dataitem does not have a name nor a value.");
			}
		}
		return converted;
	}

}
