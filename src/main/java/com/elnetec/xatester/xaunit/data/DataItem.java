/*
 * A named node in the data-item tree. It holds an ordered list of children, each parented to it,
 * plus optional expected value, verify expression, verify message and MData link, and hexed and
 * deactive flags. Simple factories wrap a value in one StringDataItem child, while complex
 * factories take the given children. Every constructor rejects a null or empty name. getValue
 * joins the children when all of them are unnamed values. equals compares the name first, then
 * that joined value, or else the children one by one.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ASTNode;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class DataItem extends ASTNode implements IDataItem {

	/**
	 * The same list is returned by getDataChildren and getChildren, so edits through either one
	 * change this node.
	 */
	private final List<IDataItem> children = new ArrayList<>();
	
	private Optional<String> name = Optional.absent();
	private Optional<MData> mData = Optional.absent();
	private Optional<String> expected = Optional.absent();
	private Optional<String> verifyExpression = Optional.absent();
	private Optional<String> verifyMessage = Optional.absent();
	
	private boolean hexed = false;
	private boolean deactive = false;
	
	/**
	 * The value is stored as an unnamed StringDataItem child, so getValue returns it joined from
	 * that single child.
	 */
	private DataItem(final String name, final String value, boolean hexed) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name),"Name must not be null or empty.  Instead use StringDataItem if a simple value is needed");
		
		StringDataItem item = new StringDataItem(value);
		item.setParent(this);
		this.children.add(item);
		this.name = Optional.of(name);
		this.hexed = hexed;
	}

	/**
	 * Optional.of makes a null expectedValue throw NullPointerException.
	 */
	private DataItem(final String name, final String value, final String expectedValue, boolean hexed) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name),"Name must not be null or empty.  Instead use StringDataItem if a simple value is needed");
		
		StringDataItem item = new StringDataItem(value);
		item.setParent(this);
		this.children.add(item);
		this.name = Optional.of(name);
		this.hexed = hexed;
		this.expected = Optional.of(expectedValue);
	}
	
	protected DataItem(final String name, final List<IDataItem> children) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name),"Name must not be null or empty.  Instead use StringDataItem if a simple value is needed");

		
		this.name = Optional.of(name);
		for (IDataItem iDataItem : children) {
			iDataItem.setParent(this);
			this.children.add(iDataItem);
		}
	}

	/**
	 * The verifiedFalse argument is stored as verifyMessage and returned by getVerifiedFalse.
	 */
	protected DataItem(final String name, final List<IDataItem> children, final Optional<String> expected, final Optional<String> expectedExpression,Optional<String> verifiedFalse, boolean hexed, boolean deactive) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name),"Name must not be null or empty.  Instead use StringDataItem if a simple value is needed");

		this.name = Optional.of(name);
		this.expected = expected;
		this.verifyExpression = expectedExpression;
		this.verifyMessage = verifiedFalse;
		this.hexed = hexed;
		this.deactive = deactive;
		for (IDataItem iDataItem : children) {
			iDataItem.setParent(this);
			this.children.add(iDataItem);
		}
	}
	
	public static DataItem createSimple(final String name, final String value){
		return new DataItem(name, value,false);
	}
	
	public static DataItem createSimpleHexed(final String name, final String value){
		return new DataItem(name, value,true);
	}
	
	public static DataItem createSimple(final String name, final String value, final String expectedValue, final boolean hexed){
		return new DataItem(name, value,expectedValue,hexed);
	}
	
	public static DataItem createComplex(final String name, final List<IDataItem> children){
		return new DataItem(name, children);
	}
	
	/**
	 * This overload always creates an item that is not deactive.
	 */
	public static DataItem createComplex(final String name, final List<IDataItem> children, 
			final Optional<String> expected, Optional<String> expectedExpression,Optional<String> verifiedFalse, boolean hexed){
		return new DataItem(name, children,expected,expectedExpression, verifiedFalse,hexed,false);
	}
	
	public static DataItem createComplex(final String name, final List<IDataItem> children, 
			final Optional<String> expected, Optional<String> expectedExpression,Optional<String> verifiedFalse, boolean hexed, boolean deactive){
		return new DataItem(name, children,expected,expectedExpression, verifiedFalse,hexed,deactive);
	}
	
	public static DataItem createComplex(final String name, final IDataItem firstChild, final IDataItem... childs){
		List<IDataItem> children = new ArrayList<>();
		children.add(firstChild);
		for (IDataItem child : childs) {
			children.add(child);
		}
		return new DataItem(name, children);
	}
	
	@Override
	public Optional<String> getValue() {
		// With no children there is no value, not an empty string.
		if(getDataChildren().size() == 0){
			return Optional.absent();
		}
		// Only unnamed children that carry a value can be joined into a single value
		for (IDataItem item : getDataChildren()) {
			if(!item.getValue().isPresent() || item.getName().isPresent()){
				return Optional.absent();
			}
		}
		
		// For example, unnamed children "12" and "AB" give "12AB".
		StringBuilder b = new StringBuilder();
		for (IDataItem item : getDataChildren()) {
			b.append(item.getValue().get());
		}
		return Optional.of(b.toString());
		
	}

	@Override
	public Optional<String> getName() {
		return name;
	}

	@Override
	public List<IDataItem> getDataChildren() {
		return children;
	}

	@Override
	public boolean isSimple() {
		return false;
	}
	
	@Override
	public boolean isHexed(){
		return hexed;
	}
	
	@Override
	public boolean isDeactive(){
		return this.deactive;
	}

	@Override
	public Optional<String> getExpected() {
		return expected;
	}
	
	@Override
	public Optional<String> getVerifyExpression() {
		return verifyExpression;
	}
	
	@Override
	public String toString(){
		 // Null name and value entries are left out, and each child's text follows as an unnamed
		 // value.
		 MoreObjects.ToStringHelper helper = MoreObjects
				.toStringHelper(this)
				.add("name", getName().isPresent() ? getName().get()  : null)
				.add("getValue()", getValue().isPresent() ? getValue().get() : null)
				.omitNullValues();
		for(IDataItem child : getDataChildren()){
			helper.addValue(child.toString());
		}
		return helper.toString();
	}
	
	/**
	 * Uses only the name, since equals may treat items with different children as equal; children,
	 * expected, verifyExpression, flags, MData and the verify message do not affect the hash.
	 */
	@Override
	public int hashCode(){
		List<Object> list = Lists.newArrayList();
		// With no name the hash comes from an empty array, so all nameless items share one hash.
		if(name.isPresent()){
			list.add(name.get());
		}
			
		return Objects.hashCode(list.toArray());
	}
	
	@Override
	public boolean equals(final Object obj){
		if(this == obj){
			return true;
		}
		if(obj == null){
			return false;
		}
		if(!(obj instanceof DataItem)){
			return false;
		}
		DataItem that = (DataItem) obj;
		
		if(this.getName().isPresent() != that.getName().isPresent()){
			return false;
		}
		if(this.getName().isPresent() && !this.getName().get().equals(that.getName().get())){
			return false;
		}
		// When both sides have a joined value, only that value counts. For example, children
		// "1","2" equal a single child "12" with the same name.
		if(this.getValue().isPresent() && that.getValue().isPresent()){
			return this.getValue().get().equals(that.getValue().get());
		}
		// Without comparable values, the children must match pairwise in order.
		if(that.getChildren().size() != this.getChildren().size()){
			return false;
		}
		for(int i = 0; i < this.getChildren().size(); i++){
			if(!this.getChildren().get(i).equals(that.getChildren().get(i))){
				return false;
			}
		}
		return true;
	}

	@Override
	public void addChild(final IDataItem item) {
		item.getParent();

		// A lone empty StringDataItem, such as the empty value placed by createSample, is removed,
		// so the new child replaces that placeholder instead of joining it.
		if(getChildren().size() == 1 && getChildren().get(0) instanceof StringDataItem){
			StringDataItem sItem = (StringDataItem) getChildren().get(0);
			if(Strings.isNullOrEmpty(sItem.getValue().get())){
				this.deleteChild(sItem);
			}
		}
		
		getChildren().add(item);
		item.setParent(this);
	}

	@Override
	public void addChild(final int index, final IDataItem item) {
		Preconditions.checkPositionIndex(index,getChildren().size() + 1);
		item.getParent();

		// Unlike addChild(item), this does not remove an empty placeholder child.
		getChildren().add(index,item);
		item.setParent(this);
		
	}

	@Override
	public void deleteChild(final IDataItem item) {
		// Matches by identity and removes only the first occurrence. The removed item's parent is
		// not changed.
		for(int i = 0; i < getDataChildren().size(); i++){
			if(getDataChildren().get(i) == item){
				 getDataChildren().remove(i);
				 break;
			}
		}
	}

	@Override
	public IDataItem setMData(MData mData) {
		// Passing null clears the link back to absent.
		this.mData = Optional.fromNullable(mData);
		return this;
	}

	@Override
	public Optional<MData> getMData() {
		return this.mData;
	}

	@Override
	public Optional<String> getVerifiedFalse() {
		return verifyMessage;
	}
	
	@Override
	public void setVerifedFalse(final String verifyMessage) {
		// Optional.of makes a null message throw NullPointerException.
		this.verifyMessage = Optional.of(verifyMessage);
	}

	@Override
	public List<IDataItem> getChildren() {
		return this.getDataChildren();
	}
}
