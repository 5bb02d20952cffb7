package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;

/**
 * Class used to navigate a MDataContainer with a specific MDataPath and find
 * the MData items by name and return them as a list.
 * Example:
 * <pre>
 * /Filter/Headinfo/FilterId
 * FilterId [1]
 * </pre>
 * (Of course with a matrix that have data <br>
 * Filter <br>
 * &nbsp;Headinfo <br>
 * &nbsp;&nbsp;FilterId
 * 
 * 
 * 
 *
 */
public class MDataPathNavigator {
	MDataContainer container;
	DataPath path;
	int startPos;
	int endPos;
	
	/**
	 * Represents a position of a MData item in a MDataContainer
	 *  in byte number.
	 * The byte number start at 0
	 *
	 */
	public static class Position {
		private int start;
		private int length;
		private int toplevelIndex = -1;
		private int topLevelStart;
		private MData mData;

		public int getStart() {
			return start;
		}
		public int getLength() {
			return length;
		}
		public int getEnd() {
			return start+length-1;
		}
		/**
		 * The index of current item in the top level structure
		 * @return -1 if element was not found. (Index is based from 0)
		 */
		public int getToplevelIndex() {
			return toplevelIndex;
		}
		/**
		 * Start position of the current top level structure.
		 * @return
		 */
		public int getTopLevelStart() {
			return topLevelStart;
		}
		/**
		 * The data instance corresponding to path
		 * @return
		 */
		public MData getmData() {
			return mData;
		}
	}
	
	/**
	 * Visitor used to find the start and stop position for a specific MData item,
	 * together with the start of its top level structure.
	 *
	 */
	public static class MDataVisitor implements IVisitor {
		MData toFind;
		MData topLevelData;
		int start = 0;
		int topLevelStart = -1;
		int length = 0;
		boolean found = false;
		private final DataPath path;
		
		
		public MDataVisitor(MData toFind) {
			this.toFind = toFind;
		
			// The top-level ancestor is the one whose parent is the container; findPosition uses
			// it to compute the top-level index.
			topLevelData = getTopLevel(toFind);
			path = DataPathConstructor.constructPath(toFind);
			length = toFind.getByteLength();
		}
		
		/**
		 * Returns the highest level of mdata element until it reaches
		 * a mData having a parent of type MDataContainer.
		 * @param mData
		 * @return
		 */
		private MData getTopLevel(MData mData) {
			if(mData.getParent() instanceof MDataContainer)
				return mData;
			else if(mData.getParent() instanceof MData)
				return getTopLevel((MData) mData.getParent());
			else
				return mData;
		}
		
		@Override
		public void visit(IASTNode node) {
			MData mData = (MData)node ;
			// topLevelStart becomes 0 when the walk reaches the top-level ancestor and counts up
			// from there, so it is the target's offset inside that top-level structure; it stays
			// -1 if the ancestor is never visited.
			if(mData == topLevelData) 
				topLevelStart = 0;
			DataPath dataPath = DataPathConstructor.constructPath(mData);
			// Items are matched by their constructed path rather than by identity, so the first
			// item with an equal path ends the counting.
			if(path.equals(dataPath)) {
				found = true;
			}
			// Only non-structure items add bytes, so a structure's size is counted once through
			// its leaf children and never twice; once the target is found, counting stops and
			// start holds its offset.
			if(!found && mData.getType().getType() != MDataType.Type.Structure) {
				start += mData.getByteLength();
				if(topLevelStart != -1)
					topLevelStart += mData.getByteLength();
			}
		}

		/**
		 * Start position of the MData
		 * @return
		 */
		public int getStart() {
			return start;
		}

		/**
		 * The byte length of the MData
		 * @return
		 */
		public int getLength() {
			return length;
		}

		public int getTopLevelStart() {
			return topLevelStart;
		}

		

		
	}
	
	/**
	 * Creates a navigator
	 * @param container
	 * @param path
	 */
	public static MDataPathNavigator createWithMDataPath(MDataContainer container, DataPath path) {
		return new MDataPathNavigator(container, path);
	}
	
	
	private MDataPathNavigator(MDataContainer container, DataPath path) {
		super();
		this.container = container;
		this.path = path;
	}

	/**
	 * Calculates the position of the single item matching the path
	 * @return the position of the matching element
	 * @throws InvalidDataPathException
	 */
	public Position findPosition() throws InvalidDataPathException {
		List<MData> items = navigate();
		// Only a path that resolves to exactly one item has a position; zero or several matches
		// fail here with IllegalArgumentException.
		Preconditions.checkArgument(items.size()==1, "Cannot calculate position from the data path:" + path.toString() + ". Exactly one MData element must be found while there was found " + items.size());
		MData item = items.get(0);
		MDataVisitor visitor = new MDataVisitor(item);
		container.accept(visitor);
		Position pos = new Position();
		pos.start = visitor.getStart();
		pos.length = visitor.getLength();
		pos.topLevelStart = visitor.getTopLevelStart();
		// indexOf gives -1 when the top-level ancestor is not a direct child of the container,
		// which matches the -1 "not found" value of Position.
		pos.toplevelIndex = container.getChildren().indexOf(visitor.topLevelData);
		pos.mData = item;
		return pos;
	}
	
	/**
	 * Searches for the one for the {@link DataPath} in the <code>MDataContainer</code>.
	 * @return The item matching the path
	 * @throws InvalidDataPathException
	 */
	public MData navigateOne() throws InvalidDataPathException {
		List<MData> list = navigate();
		Preconditions.checkArgument(list.size()==1, "Cannot calculate position from the data path:" + path.toString() + ". Exactly one MData element must be found while there was found " + list.size());
		return list.get(0);
	}

	/**
	 * Find and return the MData items
	 * @return
	 * @throws InvalidDataPathException
	 */
	public List<MData> navigate() throws InvalidDataPathException {
		// Wildcards and descendant steps are rejected before splitting; with them excluded, any
		// empty segment comes from a leading or trailing slash.
		Preconditions.checkArgument(!path.getPath().contains("*"), "* is not allowed when navigating MDataContainer");
		Preconditions.checkArgument(!path.getPath().contains("//"), "// is not allowed when navigating MDataContainer");
	    
		// An empty path means the container itself, returned as a one-item list.
		if (path.getPath().length()==0)
			return Lists.newArrayList((MData)container);
		// A leading slash makes the first segment empty, and findItems skips empty segments.
		List<String> namesList = Lists.newArrayList(path.getPath().split("/"));
		List<MData> dataChildren = new ArrayList<MData>();
		dataChildren.addAll(container.getChildren());
		return findItems(dataChildren,namesList);
	}

	private static List<MData> findItems(List<MData> dataItems, List<String> names)
			throws InvalidDataPathException {
		// An empty name list gives an empty result, so a path made only of slashes matches
		// nothing.
		if (names.size()==0)
			return Collections.emptyList();
		String nextName = names.get(0);
		if (nextName.isEmpty()) {
			// This can occur when there is for example /filter//DFHER/listItem, it could also occur for a path that ends with /
			// right now we just skip to next item.
			return findItems(dataItems,names.subList(1, names.size()));
		}
		// An indexed segment selects at most one item at this level; a plain name collects every
		// match, case-insensitively.
		if (nextName.contains("[") || nextName.contains("]")) {
			// This is only find items that are at this level.
			MData item = getSpecificChild(nextName, dataItems);
			if (names.size()==1)
				return Lists.newArrayList(item);
			else
				return findItems(item.getChildren(), names.subList(1, names.size()));
		}
		List<MData> items = new ArrayList<MData>();
		for (int i=0;i<dataItems.size();i++) {
			MData item = dataItems.get(i);
			if (nextName.equalsIgnoreCase(item.getName())) {
				if (names.size()==1)
					items.add(item);
				else
					items.addAll(findItems(item.getChildren(), names.subList(1, names.size())));
			}
		}
		return items;
	}
	
	private static MData getSpecificChild(String nextName, List<MData> dataItems) throws InvalidDataPathException {
		int start = nextName.indexOf("[");
		int end = nextName.indexOf("]");
		// For "FilterId[1]" the name is "FilterId" and the index text is "1".
		String nextNameReal = StringUtils.substringBefore(nextName, "[");
		if (start < 0 || end < 0 || end < start) {
			// Both must exist and be in right sequence
			throw new InvalidDataPathException("The [ and ] brackets must both be present and be in correct sequence");
		}
		String numberStr = StringUtils.substringBetween(nextName, "[", "]");
		if (!IntegerValidator.getInstance().isValid(numberStr)) {
			throw new InvalidDataPathException("The value between brackets [ and ] must be a valid integer");
		}
		int number = Integer.parseInt(numberStr);
		// The index is checked against the number of siblings, not against the count of items with
		// this name, so an in-range index can still end in the "no dataitem" exception below.
		// Example: with 5 siblings of which 2 are named A, A[3] passes this check and then fails.
		if (number < 0 || number >= dataItems.size()) {
			throw new InvalidDataPathException("The number between brackets [ and ] must be larger than 0 and less than the number of childs. It is currently:" + number + " while number of childs are:" + dataItems.size());
		}
		int count = 0;
		for (MData item : dataItems) {
			// Indexed matching compares names case-sensitively, unlike plain segments, and the
			// index is zero-based among items with the same name.
			if (item.getName().equals(nextNameReal)) {
				if (count == number)
					return item;
				count++;
			}
		}
		throw new InvalidDataPathException("No dataitem with name:" + nextNameReal + " was found with count number " + number);
	}
}
