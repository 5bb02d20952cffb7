/*
 * Builds trees of data items. The static helpers pass their arguments on to the DataItem,
 * StringDataItem and ReplaceableDataItem factories. The createSample methods turn an MData
 * description into sample items, one named item per occurrence, and recurse into structure
 * children. Builder collects children, flags and optional verify values, and build() turns them
 * into a named DataItem. createSample and createSampleWithData wrap the generated list in a
 * DataContainer, but only createSample links that container back to its MDataContainer. The
 * withData flag controls whether filler text or digits are generated when an MData has no default
 * value.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaReplaceable;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class DataFactory {
	
	public static Builder createBuilder(){
		return new Builder();
	}
	
	public static Builder createBuilder(final  String name){
		return new Builder().setName(name);
	}
	
	public static IDataItem create(final String name, final String value){
		return DataItem.createSimple(name, value);
	}

	public static IDataItem create(final String name, final String value, boolean hexed){
		return hexed ? DataItem.createSimpleHexed(name, value) :  DataItem.createSimple(name, value);
	}
	
	public static IDataItem create(final String name, final String value, final String expected, final boolean hexed){
		return DataItem.createSimple(name, value, expected, hexed);
	}
	
	public static IDataItem createHexed(final String name, final String value){
		return DataItem.createSimpleHexed(name, value);
	}

	/**
	 * A null value becomes an empty string, so the resulting StringDataItem never holds null.
	 */
	public static IDataItem create(final String value){
		// The name is a null string as this is acting as a value without a name
		return new StringDataItem(Strings.nullToEmpty(value));
	}
	
	/**
	 * The separate firstChild parameter makes sure the complex item gets at least one child, and
	 * the varargs children follow it in order.
	 */
	public static DataItem create(final String name, final IDataItem firstChild, final IDataItem... childs){
		return DataItem.createComplex(name, firstChild,childs);
	}
	
	public static DataItem create(final String name, final List<IDataItem> children){
		return DataItem.createComplex(name, children);
	}
	
	public static IDataItem createReplaceable(final IXaReplaceable component){
		return ReplaceableDataItem.create(component);
	}
	
	public static IDataContainer createSample(final MDataContainer mDataContainer){
		IDataContainer dataContainer = DataContainer.create(  createSample(mDataContainer.getChildren(),false));
		dataContainer.setMDataContainer(mDataContainer);
		return dataContainer;
	}
	
	/**
	 * Unlike createSample, this fills empty fields with placeholder data and does not link the
	 * container to its MDataContainer.
	 */
	public static IDataContainer createSampleWithData(final MDataContainer mDataContainer){
		return DataContainer.create(  createSample(mDataContainer.getChildren(),true));
	}

	/**
	 * Flattens the results: one MData can produce several items, one for each repetition, so each
	 * result list is appended whole.
	 */
	private static  List<IDataItem> createSample(final List<MData> mDatas,  boolean withData){
		List<IDataItem> list = Lists.newArrayList();
		for (MData mData : mDatas) {
			list.addAll(createSample(mData,withData));
		}
		return list;
	}
		
	public static List<IDataItem> createSample(final MData mData,final boolean withData) {
		return createSample(mData, mData.getCount(), withData);
	}
	
	public static List<IDataItem> createSample(final MData mData, final int count,final boolean withData) {

		final List<IDataItem> list = Lists.newArrayList();
		// When a single input field is used, only one item is produced whatever the count. For
		// example, a count of 3 with one input field gives 1 item.
		final int maxCount = mData.isUseOneInputField() ? 1 : count;
		
		// Every item generated for an MData that has a redefined MData is marked deactive.
		final boolean deactive = DataItemUtil.getRedefinedMData(mData).isPresent();
		
		for (int j = 0; j < maxCount; j++) {
			switch (mData.getType().getType()) {
			case Character: {
				
				StringBuilder text = new StringBuilder();
				// A default value wins over generated data. Otherwise withData gives up to five
				// "x" characters: length 8 gives "xxxxx", and length 3 gives "xxx". Without data
				// the value stays empty.
				if(!Strings.isNullOrEmpty( mData.getDefaultValue())){
					text.append(mData.getDefaultValue());
				}else if(withData){
					for(int i = 0; i < Math.min(5, mData.getType().getLength()); i++){
						text.append("x");
					}
				}
				// Each generated item is a Builder item named after the MData, with one unnamed
				// string child, and is linked back to its MData.
				list.add(createBuilder().setName(mData.getName()).addDataItem(create(text.toString())).setDeactive(deactive).build().setMData(mData));
				
				break;
			}
			case NumericBinary:
			case NumericPacked:
			case NumericDisplay:
			case NumericEdited:
			case Ordinal:
				// Every numeric kind listed above is expected to carry an MNumericDataType; any
				// other type object here throws ClassCastException.
				MNumericDataType numType = (MNumericDataType) mData.getType();
				// Integer digits are the length minus the decimals. For example, length 5, 2
				// decimals and signed with data gives "+111.11".
				int first = numType.getLength()
						- numType.getDecimals();
				StringBuilder digits = new StringBuilder();
				if (!Strings.isNullOrEmpty(mData.getDefaultValue())) {
					digits.append(mData.getDefaultValue());
				} else {
					if(withData) {
						if (numType.isSigned()) {
							digits.append("+");
						}
						for (int i = 0; i < first; i++) {
							digits.append(1);
						}
						if (numType.getDecimals() > 0) {
							digits.append(".");
							for (int i = 0; i < numType.getDecimals(); i++) {
								digits.append(1);
							}
						}
					}
				}						
				list.add(createBuilder().setName(mData.getName()).addDataItem(create(digits.toString())).setDeactive(deactive).build().setMData(mData));
				break;
			case Structure:
				// A structure with one input field gets a single empty value instead of its
				// children. Otherwise the children are generated recursively with the same
				// withData setting.
				if (mData.isUseOneInputField()) {
					list.add(createBuilder().setName(mData.getName()).addDataItem(create("")).setDeactive(deactive).build().setMData(mData));
				} else {
					list.add(createBuilder().setName(mData.getName()).addDataItems(createSample(mData.getChildren(),withData)).setDeactive(deactive).build().setMData(mData));
				}
				
				break;
			case Pointer:{
				list.add(createBuilder().setName(mData.getName()).addDataItem(create("")).setDeactive(deactive).build().setMData(mData));
				break;
			}
			case Hex:{
				StringBuilder hexText = new StringBuilder();
				// Hex fields are always filled with "F" across the full type length, ignoring both
				// the default value and withData. For example, length 3 gives "FFF".
				for(int i = 0; i < mData.getType().getLength(); i++){
					hexText.append("F");
				}
				list.add(createBuilder().setName(mData.getName()).addDataItem(create(hexText.toString())).setDeactive(deactive).build().setMData(mData));
				break;
			}
			case Bit:{
				list.add(createBuilder().setName(mData.getName()).addDataItem(create("")).setDeactive(deactive).build().setMData(mData));
				break;
			}
			default:
				// Any type kind not handled above stops the whole sample generation.
				throw new UnsupportedOperationException("Type not supported:" + mData.getType().getType());
			}
		}
		
		
		return list;
	}
	
	/**
	 * Starts not hexed and not deactive, with absent expected and verify values. Children build up
	 * in the order they are added.
	 */
	public static class Builder {
		private String name;
		private boolean hexed = false;
		private boolean deactive = false;
		private Optional<String> expected = Optional.absent();
		private Optional<String> verifyExpression = Optional.absent();
		private Optional<String> verifiedFalse = Optional.absent();
		
		private final List<IDataItem> dataItems = new ArrayList<>();
		
		public Builder setExpected(final Optional<String> expected){
			this.expected = expected;
			return this;
		}
		
		public Builder setVerifyExpression(final Optional<String> verifyExpression){
			this.verifyExpression = verifyExpression;
			return this;
		}
		
		public Builder setVerifiedFalse(final Optional<String> verifiedFalse){
			this.verifiedFalse = verifiedFalse;
			return this;
		}
		
		public Builder addDataItem(final IDataItem dataItem){
			this.dataItems.add(dataItem);	
			return this;
		}
		
		public Builder addDataItems(final List<IDataItem> dataItems){
			this.dataItems.addAll(dataItems);
			return this;
		}
		
		/**
		 * Returns the live list, so changes made by a caller affect what build() uses.
		 */
		public List<IDataItem> getDataItems(){
			return dataItems;
		}
		
		public Builder setHexed(final boolean hexed){
			this.hexed = hexed;
			return this;
		}
		
		public Builder setDeactive(final boolean deactive){
			this.deactive = deactive;
			return this;
		}
		
		/**
		 * Adds a named simple DataItem child, not an unnamed string value.
		 */
		public Builder addDataItem(final String name, final String value){
			this.dataItems.add(create(name,value));
			return this;
		}
		
		public Builder addDataItem(final String name, final IXaReplaceable component){
			// Resolves to the complex create overload, so the replaceable ends up as the only
			// child of a new named item.
			this.dataItems.add(create(name,ReplaceableDataItem.create(component)));
			return this;
		}
		
		/**
		 * Throws away every child collected so far and leaves a single unnamed value.
		 */
		public Builder setValue(final String value){
			this.dataItems.clear();
			this.dataItems.add(create(value));
			return this;
		}
		
		public Builder addReplaceable(final IXaReplaceable component){
			this.dataItems.add(ReplaceableDataItem.create(component));
			return this;
		}
		
		public Builder setName(final String name){
			this.name = name;
			return this;
		}
		
		/**
		 * The source item's child objects are appended after any existing children, and build()
		 * then re-parents them to the new item. The name is copied only when present, so a
		 * nameless source keeps the builder's current name.
		 */
		public Builder fromExisting(final IDataItem item){
			this.addDataItems(item.getDataChildren())
				.setExpected(item.getExpected())
				.setHexed(item.isHexed())
				.setDeactive(item.isDeactive())
				.setVerifiedFalse(item.getVerifiedFalse())
				.setVerifyExpression(item.getVerifyExpression());
			if(item.getName().isPresent()){
				this.setName(item.getName().get());
			}
			return this;
		}
		
		public IDataItem build(){
			// A null or empty name throws IllegalArgumentException.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Name must be set and must not be empty");
			return DataItem.createComplex(name, dataItems, expected, verifyExpression, verifiedFalse, hexed, deactive);
		}
	}
}
