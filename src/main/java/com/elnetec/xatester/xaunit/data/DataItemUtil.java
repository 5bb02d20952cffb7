package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for dealing with {@link IDataItem}s
 */
public class DataItemUtil {

	private DataItemUtil() {
		// hide utility constructor 
	}
	
	/**
	 * Returns the reference name of the variable pointed to by a pointer data item.
	 * @param mData the MData of the pointer data item.
	 * @param data the pointer data item
	 * @return the name of the referenced variable of this pointer
	 */
	public static String getPointerReference(MData mData, IDataItem data) {
		String value = data.getValue().get();
		if (Strings.isNullOrEmpty(value)) {
			// no value set: fall back to the default reference of the pointer type
			MPointerDataType type = (MPointerDataType) mData.getType();
			return type.getReference();	
		}
		
		// Compared ignoring case, so "$null" or "$Null" also mean a pointer that references
		// nothing.
		if ("$NULL".equalsIgnoreCase(value)) {
			return "";
		}
		
		return value;
	}
	
	/**
	 * Takes input and expected list of attributes and returns a new list
	 * with the data type definition of the expected data items and 
	 * the values from the result data attributes.
	 * 
	 * @param input a list of input data values
	 * @param result a list of result data values
	 * @return a hybrid representation from input and result lists.
	 */
	public static List<IDataItem> mapAttributesToOutput(List<IDataItem> input, List<IDataItem> result) {
		List<IDataItem> list = new ArrayList<IDataItem>();
		// Pairs items by position and stops at the shorter list; extra input items are dropped.
		for (int i = 0; i < input.size() && i < result.size(); i++) {
			IDataItem in = input.get(i);
			IDataItem res = result.get(i);
			// Simple results are taken as they are, without the expected value or flags of the
			// input item.
			if (res.isSimple()) {
				list.add(res);
			} else {
				List<IDataItem> newChildren = mapAttributesToOutput(in.getDataChildren(), res.getDataChildren());
				// The rebuilt node keeps the result's name but takes expected value, verify
				// expression, hex and deactivation flags from the input item.
				IDataItem newRoot = DataFactory
						.createBuilder()
						.setName(res.getName().get())
						.setExpected(in.getExpected())
						.setVerifyExpression(in.getVerifyExpression())
						.setHexed(in.isHexed())
						.setDeactive(in.isDeactive())
						.addDataItems(newChildren).build();
				list.add(newRoot);
			}
		}
		// Result items past the end of the input list are appended unchanged, so the output is
		// never shorter than the result list.
		if (result.size() > input.size()) {
			for (int i = input.size(); i < result.size(); i++) {
				list.add(result.get(i));
			}
			return list;
		}
		return list;
	}
	
	/**
	 * Returns the first children element with the 
	 * provided name for the given parent data item. 
	 * @param parent the parent data item
	 * @param childName the name of the child
	 * 
	 * @return an optional {@link IDataItem} if found, absent otherwise.
	 */
	public static Optional<IDataItem> getFirstChild(IDataItem parent, String childName) {
		for (IDataItem item : parent.getDataChildren()) {
			if (item.getName().isPresent() && item.getName().get().equals(childName)) {
				return Optional.of(item);
			}
		}
		
		return Optional.absent();
	}
	/**
	 * Returns the first children element with the 
	 * provided name for the given data container. 
	 * @param dataContainer the parent data item
	 * @param childName the name of the child
	 * 
	 * @return an optional {@link IDataItem} if found, absent otherwise.
	 */
	public static Optional<IDataItem> getFirstChild(IDataContainer dataContainer, String childName) {
		for (IDataItem item : dataContainer.getDataChildren()) {
			if (item.getName().isPresent() && item.getName().get().equals(childName)) {
				return Optional.of(item);
			}
		}
		
		return Optional.absent();
	}
	/**
	 * Returns the children elements with the 
	 * provided name under the given parent data item. 
	 * @param parent the parent data item
	 * @param childName the name of the child items (same as parent)
	 * 
	 * @return a list of {@link IDataItem}s. A list of length zero (0)
	 * will be returned if no items were found.
	 */
	public static List<IDataItem> getChildrenWithSameName(IDataItem parent, String childName) {
		List<IDataItem> list = new ArrayList<IDataItem>();
		for (IDataItem item : parent.getDataChildren()) {
			if (item.getName().isPresent() && item.getName().get().equals(childName)) {
				list.add(item);
			} else {
				// break here if other items already match.
				if (list.size() > 0) {
					break;
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns the array position of the specified child within the parent.
	 * If the element is not part of an array, -1 will be returned. 
	 * 
	 * @param cItem the child to search for the array position. 
	 * @return the array index of the provided child item, -1 if not part of an array. 
	 */
	public static int getChildArrayPosition(IDataItem cItem) {
		// The parent must be an IDataItem, and the child must have a name, or the get() fails.
		List<IDataItem> children = getChildrenWithSameName((IDataItem) cItem.getParent(), cItem.getName().get());
		// loop through children to find position of provided item.
		for (int i = 0; i < children.size(); i++) {
			// Identity comparison, so an equal but distinct item is not found.
			if (children.get(i) == cItem) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Replaces an existing {@link IDataItem} with a new one.
	 * This function will check for the parent of it and replace 
	 * the item with the same position.
	 * 
	 * @param existingItem the data item that needs to be replace
	 * @param newItem the data item that replaces the old one.
	 */
	public static void replaceChild(IDataItem existingItem, IDataItem newItem) {
		if (existingItem.getMData().isPresent()) {
			// copy mdata to the new item.
			newItem.setMData(existingItem.getMData().get());
		}
		IDataItem parent = (IDataItem) existingItem.getParent();
		// The list is read again on each pass, so the item put in at index i is the one checked
		// next time round; it is not the existing item, so it is not replaced twice.
		for (int i = 0; i < parent.getDataChildren().size(); i++) {
			if (parent.getDataChildren().get(i) == existingItem) {
				parent.deleteChild(existingItem);
				parent.addChild(i, newItem);
			}
		}
	}
	
	/**
	 * Checks if the specified MData item has a
	 * REDEFINES variable in the same parent container
	 * that redefines it. 
	 * 
	 * @param mData the mData to test.
	 * @return true a redefines exists, false if not.
	 */
	public static boolean hasRedefines(MData mData) {
		if (mData.getParent() instanceof MData) {
			MData parent = (MData) mData.getParent();
			for (MData mSibling : parent.getChildren()) {
				// do not compare to self
				if (mSibling != mData) {
					if (!Strings.isNullOrEmpty(mSibling.getRedefines())) {
						// Names are matched ignoring case, as on the REDEFINES side in
						// getRedefinedMData.
						if (mSibling.getRedefines().equalsIgnoreCase(mData.getName())) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a list of {@link MData} of fields that 
	 * are redefines of the provided MData. The 
	 * redefines fields are siblings of the given MData.
	 * 
	 * @param mData the MData item to find redefines for. 
	 * @return a list of {@link MData}s, or an empty list, if no redefines are found.
	 */
	public static List<MData> getRedefines(MData mData) {
		List<MData> list = new ArrayList<MData>();
		if (mData.getParent() instanceof MData) {
			MData parent = (MData) mData.getParent();
			for (MData mSibling : parent.getChildren()) {
				// do not compare to self
				if (mSibling != mData) {
					if (!Strings.isNullOrEmpty(mSibling.getRedefines())) {
						// Only siblings that redefine the given field are collected.
						if (mSibling.getRedefines().equalsIgnoreCase(mData.getName())) {
							list.add(mSibling);
						}
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Returns a {@link MData} of a field that 
	 * is being redefined by the given MData.
	 * The redefined field is a sibling of the 
	 * given MData.
	 * 
	 * @param mData the MData item to find the redefined field for. 
	 * @return an optional redefined {@link MData} item, or an absent optional, if not redefined field is found.
	 */
	public static Optional<MData> getRedefinedMData(MData mData) {
		if (!Strings.isNullOrEmpty(mData.getRedefines()) && (mData.getParent() instanceof MData)) {
			MData parent = (MData) mData.getParent();
			for (MData mSibling : parent.getChildren()) {
				// do not compare to self
				if (mSibling != mData) {
					if (mData.getRedefines().equalsIgnoreCase(mSibling.getName())) {
						return Optional.of(mSibling);
					}
				}
			}
		}
		return Optional.absent();
	}
	
	/**
	 * Activates the given data item in the data context. Any other REDEFINES variable active in the same context 
	 * will be de-activated.</br>
	 * 
	 * If multiple redefines variable exist in the same context and all are active, only the provided data field is set as active.
	 * Any other redefines fields will all be de-activated.
	 * 
	 * @param item the data item to make active.
	 * @throws IllegalArgumentException if the parent of the provided data item is not an {@link IDataItem} or is null
	 * @throws IllegalArgumentException if the provided data item does not have has {@link MData} associated.
	 */
	public static void activateRedefine(IDataItem item) {
		// Checked before MData so that a top-level item fails with the parent message.
		if (!(item.getParent() instanceof IDataItem)) {
			throw new IllegalArgumentException("DataItem must have a parent that is also an IDataItem");
		}
		if (!item.getMData().isPresent()) {
			throw new IllegalArgumentException("DataItem must have MData defined");
		}
		
		// context item
		Optional<IDataItem> contextItemOpt = DataItemUtil.getDeactivatedItem(item);
		if (!contextItemOpt.isPresent()) {
			// already active, nothing to do.
			return;
		}
		IDataItem contextItem = contextItemOpt.get();
		IDataItem parent = (IDataItem) contextItem.getParent();
		MData contextMData = contextItem.getMData().get();

		// update the siblings of the context item; iterate over a copy since children get replaced
		List<IDataItem> children = Lists.newArrayList(parent.getDataChildren());
		Iterator<IDataItem> iterator = children.iterator();
		while (iterator.hasNext()) {
			IDataItem child = iterator.next();
			if (!child.getMData().isPresent()) {
				// skip if no mdata present
				continue;
			}
			MData mData = child.getMData().get();
			// If the context item is itself a REDEFINES, the field it redefines and every other
			// REDEFINES of that field are deactivated; otherwise every field that redefines it is
			// deactivated.
			if (!Strings.isNullOrEmpty(contextMData.getRedefines())) {
				// de-activate the item redefined by the context item and its other redefines
				if (mData != contextMData && (contextMData.getRedefines().equalsIgnoreCase(mData.getName()) 
						|| contextMData.getRedefines().equalsIgnoreCase(mData.getRedefines()))) {
					// replace with a de-activated copy.
					// do not change if already de-activated
					if (!child.isDeactive()) {
						IDataItem newChild = DataFactory.createBuilder().fromExisting(child).setDeactive(true).build();
						replaceChild(child, newChild);
					}
				}
				// otherwise de-activate all items that redefine the context item
			} else if (contextMData.getName().equalsIgnoreCase(mData.getRedefines())) {
				// do not change if already de-activated
				if (!child.isDeactive()) {
					IDataItem newChild = DataFactory.createBuilder().fromExisting(child).setDeactive(true).build();
					replaceChild(child, newChild);
				}
			}
			// activate all other items that have the same mdata as the context item
			if (mData == contextMData && contextItem != child) {
				// only activate when item is de-active
				if (child.isDeactive()) {
					IDataItem newChild = DataFactory.createBuilder().fromExisting(child).setDeactive(false).build();
					replaceChild(child, newChild);
				}
			}
		}
		// The context item is replaced last, after its siblings, and is set active even when none
		// of its siblings changed.
		IDataItem newChild = DataFactory.createBuilder().fromExisting(contextItem).setDeactive(false).build();
		replaceChild(contextItem, newChild);
	}
	/**
	 * 
	 * @param container the data container to set the value for
	 * @param path the data path to the item for which to set a value
	 * @param value the value to set
	 * 
	 * @throws InvalidDataPathException in case the specified path is not valid
	 */
	public static void setValue(IDataContainer container, DataPath path, String value) throws InvalidDataPathException {
		// get() assumes the path resolves; an absent result fails here rather than raising
		// InvalidDataPathException.
		IDataItem item = DataPathNavigator.navigateOne(container, path).get();
		if (item.isSimple()) {
			// The new simple item takes over the MData of the old one through replaceChild.
			replaceChild(item, DataFactory.create(value));
		} else {
			throw new IllegalArgumentException("The data path must point to a simple value");
		}
	}
	
	public static String toString(List<IDataItem> items) {
		StringBuilder b = new StringBuilder();
		b.append("[");
		for (IDataItem item : items) {
			b.append(item.toString());
			// A comma follows every item, including the last, e.g. "[a,b,]".
			b.append(",");
		}
		b.append("]");
		return b.toString();
	}
	
	public static Optional<IXaReferencable> getContainingReferenceable(IDataItem item) {
		IASTNode parent = item.getParent();
		while (parent != null) {
			if (parent instanceof IXaReferencable) {
				return Optional.of((IXaReferencable) parent);
			}
			parent = parent.getParent();
		}

		return Optional.absent();
	}
	
	public static <T extends IXaComponent> Optional<T> getContainingParent(IDataItem item,
			Class<T> clazz) {
		IASTNode parent = item.getParent();
		while (parent != null) {
			if (clazz.isInstance(parent)) {
				@SuppressWarnings("unchecked")
				T result = (T) parent;
				return Optional.of(result);
			}
			parent = parent.getParent();
		}

		return Optional.absent();
	}
	
	/**
	 * Checks if the IDataItem is de-active.
	 * 
	 * @return true iff the DataItem or any of its XAParents is de-active.
	 * @see IDataItem#isDeactive()
	 * @see DataItemUtil#getDeactivatedItem(IDataItem)
	 */
	public static boolean isDeactive(IDataItem item) {
		return getDeactivatedItem(item).isPresent();
	}
	
	/**
	 * Returns de-active item in the hierarchy of this item's ancestors
	 * 
	 * @return de-active item if the DataItem or any of its XAParents is de-active.
	 * @see IDataItem#isDeactive()
	 */
	public static Optional<IDataItem> getDeactivatedItem(IDataItem item) {
		// Recurses up through IDataItem parents only; the first deactivated item, nearest first,
		// is returned.
		if(item.isDeactive())
			return Optional.of(item);
		else {
			if (item.getParent() instanceof IDataItem) {
				IDataItem parent = (IDataItem) item.getParent();
				return getDeactivatedItem(parent);
			}
			else {
				return Optional.absent();
			}
		}
	}
}
