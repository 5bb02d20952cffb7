/*
 * Checks that DataPathNavigator selects items from a container by name, index, wildcard and
 * descendant path, and that data item equality compares joined values before it compares children
 * in order.
 */
package com.elnetec.xatester.xaunit.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Data paths as DataReference, IterateData, DataStore and ${v.a.b} use them, and data item equality used by Verify. */
class DataPathNavigatorTest {

	/**
	 * Joins the found values with commas; an item without its own value shows as "{}", so the
	 * output stays the same length per item.
	 */
	static String find(IDataContainer c, String path) throws InvalidDataPathException {
		List<IDataItem> found = DataPathNavigator.navigate(c, DataPath.create(path));
		return found.stream().map(i -> i.getValue().or("{}")).collect(Collectors.joining(","));
	}

	@Test
	void pathsSelectByNameIndexWildcardAndDescendant() throws Exception {
		// Two records with the same name, so a path without an index matches both of them.
		IDataContainer c = DataContainer.create(DataFactory.create("rec", DataFactory.create("key", "K1"), DataFactory.create("amt", "1")),
				DataFactory.create("rec", DataFactory.create("key", "K2"), DataFactory.create("amt", "2")));
		assertEquals("K1,K2", find(c, "/rec/key"));
		// Names match regardless of case, and a path without a leading slash gives the same
		// result.
		assertEquals("K1,K2", find(c, "REC/KEY"));
		assertEquals("K2", find(c, "rec[1]/key"));
		// The wildcard returns every child of every rec, in document order.
		assertEquals("K1,1,K2,2", find(c, "rec/*"));
		assertEquals("1,2", find(c, "//amt"));
		// A name with no match gives an empty list, not an exception.
		assertEquals("", find(c, "rec/none"));
		// With 2 records, index 2 is out of range because indexes start at 0; a non-numeric index
		// is refused as well.
		assertTrue(assertThrows(InvalidDataPathException.class, () -> find(c, "rec[2]")).getMessage().contains("less than the number of childs"));
		assertTrue(assertThrows(InvalidDataPathException.class, () -> find(c, "rec[x]")).getMessage().contains("valid integer"));
	}

	@Test
	void itemsWithEqualJoinedValuesAreEqualOtherwiseChildrenCompareInOrder() {
		// Equal because both join to "123", even though the children are split differently.
		assertEquals(DataFactory.create("a", DataFactory.create("12"), DataFactory.create("3")),
				DataFactory.create("a", DataFactory.create("1"), DataFactory.create("23")));
		assertNotEquals(DataFactory.create("a", "1"), DataFactory.create("b", "1"));
		assertEquals(DataFactory.create("r", DataFactory.create("x", "1"), DataFactory.create("y", "2")),
				DataFactory.create("r", DataFactory.create("x", "1"), DataFactory.create("y", "2")));
		// Same children in a different order are not equal.
		assertNotEquals(DataFactory.create("r", DataFactory.create("x", "1"), DataFactory.create("y", "2")),
				DataFactory.create("r", DataFactory.create("y", "2"), DataFactory.create("x", "1")));
	}
}
