package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;

/**
 * Takes a {@link IDataItem} and a {@link DataPath} and iterates until one or many {@link IDataItem} are found.
 *
 */
public class DataPathNavigator {
	/**
	 * A position struct that points to a position
	 */
	public static class Position {
		/**
		 * Positions count from 0; start and length are in the type's length units, startInBytes
		 * and byteLength in bytes.
		 */
		private int start;
		private int startInBytes;
		private int length;
		private int byteLength;
		/**
		 * Stays -1 when the search started from a single item rather than an IDataContainer.
		 */
		private int toplevelIndex=-1;
		private int topLevelStart;
		private IDataItem dataItem;
		
		/**
		 * 
		 * @return the start position
		 */
		public int getStart() {
			return start;
		}
		/**
		 * 
		 * @return the length
		 */
		public int getLength() {
			return length;
		}
		public int getEnd() {
			// Last position covered, inclusive: start 10 with length 5 gives an end of 14.
			return start + length -1;
		}

		/**
		 * 
		 * @return the index inside the current dataItem where the {@link IDataItem} was found
		 */
		public int getToplevelIndex() {
			return toplevelIndex;
		}
		/**
		 * 
		 * @return the start position from the top-level IDataItem
		 */
		public int getTopLevelStart() {
			return topLevelStart;
		}
		/**
		 * 
		 * @return the {@link IDataItem} that was found
		 */
		public IDataItem getDataItem() {
			return dataItem;
		}
		/**
		 * 
		 * @return the start position in bytes
		 */
		public int getStartInBytes() {
			return startInBytes;
		}
		/**
		 * 
		 * @return the length int bytes
		 */
		public int getByteLength() {
			return byteLength;
		}
		
		
	}

	/**
	 * Walks the tree in visit order and adds up the lengths of every non-structure item seen
	 * before the target, which gives the target's offset.
	 */
	private static class DataVisitor implements IVisitor {
		IDataItem toFind; //can be either a simple or a leaf-dataitem
		MData topLevelData;
		int start=0;
		int startInBytes = 0;
		/**
		 * -1 means the top-level ancestor of the target has not been visited yet; from then on it
		 * counts offsets relative to that ancestor.
		 */
		int topLevelStart=-1;
		int length=0;
		int byteLength=0;
		boolean found = false;
		private final DataPath path;

		public DataVisitor(IDataItem toFind) {
			this.toFind = toFind;
			this.topLevelData = getTopLevel(toFind.getMData().get());
			path = DataPathConstructor.constructPath(toFind);
			// Length and byte length come from the target's own type, so a structure reports its
			// full size.
			length = toFind.getMData().get().getType().getLength();
			byteLength = toFind.getMData().get().getType().getBytes();
		}

		/**
		 * Climbs parents until the next parent is a container or not an MData; the item returned
		 * is the direct child of the container.
		 */
		private MData getTopLevel(MData mData) {
			if (mData.getParent() instanceof MDataContainer) {
				return mData;
			}
			if (!(mData.getParent() instanceof MData)) {
				return mData;
			}
				
			return getTopLevel( (MData) mData.getParent());
		}

		@Override
		public void visit(IASTNode node) {
			IDataItem data = (IDataItem) node;
			if (data.isSimple()) {
				//We only deal with leaf data items
				return;
			}
			MData mData = data.getMData().get();
			// Starts the top-level offset at 0 only once, the first time the top-level item is
			// visited.
			if (mData==topLevelData && topLevelStart ==-1) {
				topLevelStart = 0;
			}

			if (data == toFind) {
				 found = true;
			}
			// Structures are skipped because their size is already covered by their children; once
			// found, nothing more is added, so later siblings do not move the offset.
			if (!found && mData.getType().getType() != MDataType.Type.Structure) {
				start += mData.getType().getLength();
				startInBytes += mData.getType().getBytes();
				if (topLevelStart != -1) {
					topLevelStart += mData.getType().getLength();
				}
			}

		}

	}
	private final DataPath path;
	private final IDataItem dataitem;

	/**
	 *
	 * @param dataitem The {@link IDataItem} the path will search in. Cannot be null.
	 * @param path The path to use to navigate. Cannot be null.
	 */
	public DataPathNavigator(IDataItem dataitem, DataPath path) {
		Preconditions.checkNotNull(path, "The path parameter cannot be null");
		Preconditions.checkArgument(dataitem!=null, "The dataitem parameter cannot be null");
		this.path = path;
		this.dataitem = dataitem;
	}

	/**
	 * Convenience method for searching using an {@link IDataContainer}
	 *
	 * @param dataitem The container to search in
	 * @param path The path to search for
	 * @return the found {@link IDataItem}s
	 * @see DataPathNavigator#navigate
	 * @throws InvalidDataPathException
	 */
	public static List<IDataItem> navigate(IDataContainer dataitem, DataPath path) throws InvalidDataPathException {
		return new DataPathNavigator(dataitem, path).navigate();
	}

	/**
	 * Convenience method for searching for one {@link IDataItem}
	 *
	 * @param dataitem The {@link IDataItem} to search in
	 * @param path The path to search for
	 * @return the first found {@link IDataItem} or absent if none was found
	 * @see #navigate
	 * @throws InvalidDataPathException
	 */
	public static Optional<IDataItem> navigateOne(IDataItem dataitem, DataPath path) throws InvalidDataPathException {
		List<IDataItem> found = new DataPathNavigator(dataitem, path).navigate();
		return found.size()>0? Optional.of(found.get(0)) : Optional.<IDataItem>absent();
	}

	/**
	 * Convenience method for search using an {@link IDataItem}. If dataitem is an IDataContainer this one will be used directly.
	 * @param dataitem The dataitem to search in. This can either be a IDataContainer or a regular IDataItem
	 * @param path The path to search for
	 * @return the found {@link IDataItem}s
	 * @see #navigate
	 * @throws InvalidDataPathException
	 */
	public static List<IDataItem> navigate(IDataItem dataitem, DataPath path) throws InvalidDataPathException {
		if (dataitem instanceof IDataContainer) {
			return navigate((IDataContainer)dataitem, path);
		}
		return new DataPathNavigator(dataitem, path).navigate();
	}

	/**
	 * Finds the one and only one {@link IDataItem} identified by this {@link DataPath} and calculates it position.
	 * It will naturally only work for path that identifies exactly one {@link IDataItem}
	 *
	 * @return a position structure identifying the position of that one {@link IDataItem}
	 * @throws InvalidDataPathException
	 */
	public Position findPosition() throws InvalidDataPathException {
		List<IDataItem> found = navigate();
		// An empty result or an ambiguous path throws IllegalArgumentException here, not
		// InvalidDataPathException.
		Preconditions.checkArgument(found.size()==1, "Cannot calculate position from the data path:"+path.toString()+". Exactly one data item must be found while there was found "+found.size());
		IDataItem foundItem = found.get(0);
		return findPosition(dataitem, foundItem);
	}

	/**
	 * Find the position of a certain {@link IDataItem} in an {@link IDataContainer}
	 * @param dataContainer The dataContainer where the item is located
	 * @param itemToFind The item to find the position of
	 * @return The found position
	 * @throws InvalidDataPathException
	 */
	public static Position findPosition(IASTNode dataContainer, IDataItem itemToFind) throws InvalidDataPathException {
		DataVisitor v = new DataVisitor(itemToFind);
		dataContainer.accept(v);
		Position pos = new Position();
		pos.start = v.start;
		pos.startInBytes = v.startInBytes;
		pos.length = v.length;
		pos.byteLength = v.byteLength;
		pos.topLevelStart = v.topLevelStart;
		if (dataContainer instanceof IDataContainer) {
			// Index of the target's top-level ancestor among the container's children, or -1 if it
			// is not a direct child.
			pos.toplevelIndex = ((IDataContainer)dataContainer).getMDataContainer().get().getChildren().indexOf(v.topLevelData);
		} else {
			pos.toplevelIndex = -1; //We have the top-level item
		}
		pos.dataItem = itemToFind;
		return pos;

	}

	/**
	 *
	 * @return The found {@link IDataItem}s. Never returns null but can return an empty list
	 * @throws InvalidDataPathException
	 */
	public List<IDataItem> navigate() throws InvalidDataPathException {
		// An empty path returns the direct data children of the item rather than the item itself.
		if (path.getPath().length()==0) {
			return dataitem.getDataChildren();
		}
		List<String> namesList = Lists.newArrayList(path.getPath().split("/")); //The different names in the path separated by /
		List<IDataItem> dataChildren = new ArrayList<IDataItem>();
		// A leading "//" searches all descendants by the first name; "//A/B" splits to ["", "",
		// "A", "B"].
		if (path.getPath().startsWith("//")) {
			String firstName = namesList.get(2); //[0] and [1] will always contain empty string when path starts with // or even ///
			//We remove the two leading empty strings
			namesList.remove(0);
			// "A" stays at the head of the list and is matched again against the collected items,
			// which keeps them because their names are equal.
			namesList.remove(0);
			DataItemVisitor vst = new DataItemVisitor(firstName);
			dataitem.accept(vst); //this will get all children recursively with the name
			dataChildren.addAll(vst.getItems());
		} else {
			dataChildren.addAll(dataitem.getDataChildren());
		}
		return findItems(dataChildren, namesList);
	}

	private static List<IDataItem> findItems(List<IDataItem> dataItems, List<String> names) throws InvalidDataPathException {
		// An empty name list gives an empty result, so a path made only of slashes finds nothing.
		if (names.size()==0) {
			return Collections.emptyList();
		}
		String nextName = names.get(0);
		//First check if we have empty string and remove that one
		if (nextName.length()==0) {
			// Empty segments from repeated or trailing slashes are skipped.
			return findItems(dataItems, names.subList(1, names.size()));
		}
		//We just want the name of all children
		if ("*".equalsIgnoreCase(nextName)) {
			// A trailing "*" returns the current level as it is.
			if (names.size()==1) {
				return dataItems;
			}
			//We recursively collect the dataitems
			List<IDataItem> foundItems = new ArrayList<IDataItem>();
			for (IDataItem next : dataItems) {
				List<IDataItem> nextItem = findItems(next.getDataChildren(), names.subList(1, names.size()));
				foundItems.addAll(nextItem);
			}
			return foundItems;
		}

		// A segment with a bracket selects exactly one child; a missing child throws instead of
		// returning an empty list.
		if (nextName.contains("[") || nextName.contains("]")) {
			//We use the [ ...] construct and must find the specific child with the name and number
			IDataItem specificChild = getSpecificChild(nextName, dataItems);

			if (names.size()==1) {
				return Lists.newArrayList(specificChild);
			}
			return findItems(specificChild.getDataChildren(), names.subList(1, names.size()));
		} else {
			List<IDataItem> foundItems = new ArrayList<IDataItem>();
			for (int i=0;i<dataItems.size();i++) {
				IDataItem item = dataItems.get(i);
				// Plain names match without regard to case, unlike the bracket form and the "//"
				// search, which compare exactly.
				if (item.getName().isPresent() && nextName.equalsIgnoreCase(item.getName().get())) {
					if (names.size()==1) {
						foundItems.add(item);
					} else {
						List<IDataItem> nextItem = findItems(item.getDataChildren(), names.subList(1, names.size()));
						foundItems.addAll(nextItem);
					}
				}
			}

			return foundItems;
		}
	}

	/**
	 * "NAME[n]" picks the n-th child, counted from 0, among the children whose name equals NAME
	 * exactly.
	 */
	private static IDataItem getSpecificChild(String nextName, List<IDataItem> dataItems) throws InvalidDataPathException {
		int start = nextName.indexOf("[");
		int end = nextName.indexOf("]");
		String nextNameReal = StringUtils.substringBefore(nextName, "[");
		if (start >= 0 && end >= 0 && end >= start) {
			String numberStr = StringUtils.substringBetween(nextName, "[", "]");
			if (!IntegerValidator.getInstance().isValid(numberStr)) {
				throw new InvalidDataPathException("The value between brackets [ and ] must be a valid integer");
			}
			int number = Integer.parseInt(numberStr);
			// The bound check uses the total number of children, not the number with the matching
			// name; a larger index still fails further down.
			if (number < 0 || number >= dataItems.size()) {
				throw new InvalidDataPathException("The number between brackets [ and ] must be larger than 0 and less than the number of childs. It is currently:"+number+" while number of childs are:"+dataItems.size());
			}
			int count=0;
			for (IDataItem item : dataItems) {
				if (item.getName().isPresent()) {
					if (item.getName().get().equals(nextNameReal)) {
						if (count == number) {
							return item;
						}
						count++;
					}
				}
			}
			throw new InvalidDataPathException("No dataitem with name:"+nextNameReal+" was found with count number "+number);
		}
		throw new InvalidDataPathException("The [ and ] brackets must both be present and be in correct sequence");
	}

	/**
	 * Collects every visited node whose name matches exactly, in visit order.
	 */
	private static class DataItemVisitor implements IVisitor {
		List<IDataItem> items = new ArrayList<IDataItem>();
		private final String name;

		public DataItemVisitor(String name) {
			this.name = name;
		}

		@Override
		public void visit(IASTNode node) {
			IDataItem item = (IDataItem) node;
			if (item.getName().isPresent() && item.getName().get().equals(name)) {
				items.add(item);
			}

		}

		public List<IDataItem> getItems() {
			return items;
		}


	}
}
