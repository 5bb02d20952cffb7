package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.google.common.base.Strings;

import java.util.Stack;

/**
 * This class is used to construct data path and sub paths for {@link IDataItem} and {@link MData}
 */
public class DataPathConstructor {

	public static DataPath constructPath(MData mData) {
		Stack<String> stack = new Stack<String>();
		updateStack(mData, stack);
		return constructPath(stack);
	}


	private static void updateStack(MData mData, Stack<String> stack) {
		// Do not include MDataContainer names in the resulting path
		if (mData instanceof MDataContainer) {
			return;
		}

		stack.add(mData.getName());
		if (mData.getParent() instanceof MData) {
			updateStack((MData) mData.getParent(), stack);
		}
	}

	public static DataPath constructPath(IDataItem item) {
		return constructPath(null, item);
	}
	
	public static DataPath constructPath(String id, IDataItem item) {
		Stack<String> stack = new Stack<String>();
		updateStack(item, stack);
		// The id is pushed last, so it is popped first and becomes the leading segment.
		if (!Strings.isNullOrEmpty(id)) {
			stack.push(id);
		}
		return constructPath(stack);
	}

	private static DataPath constructPath(Stack<String> stack) {
		StringBuilder b = new StringBuilder();
		while (!stack.isEmpty()) {
			String path = stack.pop();
			// Every segment gets a leading slash, so an empty stack gives "" and an empty path.
			b.append("/").append(path);
		}
		return DataPath.create(b.toString());
	}

	/**
	 * 
	 * @param item the data item to construct path for
	 * @return a path that can be used in the JS e.g.
	 * 
	 * .InputDataCustomers.InputData[1].LastName
	 * segments containing a '-' use bracket notation, e.g. ['Last-Name']
	 *  
	 */
	public static String constructJSPath(IDataItem item) {
		return constructJSPath(null, item);
	}
	/**
	 * 
	 * @param id the - optional - id to prepend to the path
	 * @param item the data item to construct path for
	 * @return a path that can be used in the JS e.g.
	 * 
	 * top.InputDataCustomers.InputData[1].LastName
	 * segments containing a '-' use bracket notation, e.g. top.InputData['Last-Name']
	 *  
	 */
	public static String constructJSPath(String id, IDataItem item) {
		Stack<String> stack = new Stack<String>();
		updateStack(item, stack);
		StringBuilder b = new StringBuilder();
		if (!Strings.isNullOrEmpty(id)) {
			b.append(id);
		}
		
		while (!stack.isEmpty()) {
			String segment = stack.pop();

			// A segment with a hyphen is not a valid JS identifier, so bracket notation is used.
			if (segment.contains("-")) {
				// An array index stays outside the quoted key, e.g. ['Last-Name'][1]
				String index = segment.matches(".*\\[\\d+\\]") ? segment.substring(segment.lastIndexOf('[')) : "";
				b.append("['").append(segment, 0, segment.length() - index.length()).append("']").append(index);
			} else {
				b.append(".").append(segment);
			}
			
		}
		return b.toString();
	}
	
	private static void updateStack(IDataItem item, Stack<String> stack) {
		// A container is left out of the path unless its parent is also a container.
		if (item instanceof IDataContainer && !(item.getParent() instanceof IDataContainer)) {
			return;
		}

		// Simple items add no segment, so the path of a value names its enclosing structure.
		if(!item.isSimple()) {
			if (item.getName().isPresent()) {
	
				if (item.getParent() instanceof IDataItem) {
					IDataItem parent = (IDataItem) item.getParent();
					int c = 0; // count children with same name
					int index = 0;
					// check for array position.
					for (IDataItem child : parent.getDataChildren()) {
						if (child.getName().isPresent() && child.getName().get().equals(item.getName().get())) {
							if (child == item) {
								index = c;
							}
							c++;
						}
					}
					// The index is added only when more than one sibling has the name. Unlike
					// getChildArrayPosition, it counts every sibling with that name, not only the
					// first contiguous run.
					if (c > 1) {
						stack.add(item.getName().get() + "[" + index + "]");
					} else {
						stack.add(item.getName().get());
					}
				} else {
					stack.add(item.getName().get());
				}
			} else {
				// unnamed item
				stack.add("");
			}
		}
		if (item.getParent() instanceof IDataItem) {
			updateStack((IDataItem) item.getParent(), stack);
		}
	}
	
	/**
	 * Constructs the complete full path as a single identifier, with the segments joined by underscores.
	 * @param item the data item to construct the path for
	 * @return the plain full path
	 */
	public static String constructPlainFullPath(IDataItem item) {
		Stack<String> stack = new Stack<String>();
		updateStack(item, stack);
		StringBuilder b = new StringBuilder();
		while (!stack.isEmpty()) {
			String path = stack.pop();
			
			// keep only letters, digits and underscores; blank segments become "unnamed"
			if ( Strings.isNullOrEmpty(path) || path.trim().length() <= 0 ) {
				path = "unnamed";
			} else {
				// Characters are removed, not replaced, so "Data[1]" becomes "Data1" and
				// "Last-Name" becomes "LastName".
				path = path.replaceAll("[^A-Za-z0-9_]", "");
			}

			b.append(path).append("_");
		}
		// Removes the last underscore. An empty stack leaves an empty builder, so this throws.
		return b.substring(0, b.length() - 1);
	}
}
