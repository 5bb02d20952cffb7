/*
 * Represents a leaf data value in the data tree: a non-null string with no name, expected value,
 * verify expression, metadata or children. Read accessors return absent Optionals or empty lists,
 * while adding or deleting children and marking the item as verified-false throw, so callers must
 * check isSimple or the concrete type before editing. Only isHexed looks beyond the node itself.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ASTNode;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Special case for abstract syntax tree (AST) node in the context of data.
 */
public class StringDataItem extends ASTNode implements IDataItem {
	private final String value;

	public StringDataItem(String value) {
		// Null is rejected here because getValue wraps the value with Optional.of, which throws on
		// null.
		if (value == null) {
			throw new IllegalArgumentException("Value cannot be null");
		}
		this.value = value;
	}

	@Override
	public Optional<String> getValue() {
		return Optional.of(value);
	}

	@Override
	public Optional<String> getName() {
		return Optional.absent();
	}

	@Override
	public boolean isSimple() {
		return true;
	}

	@Override
	public Optional<String> getExpected() {
		return Optional.absent();
	}

	@Override
	public Optional<String> getVerifyExpression() {
		return Optional.absent();
	}

	@Override
	public List<IDataItem> getDataChildren() {
		return Collections.emptyList();
	}

	@Override
	public List<IDataItem> getChildren() {
		return Collections.emptyList();
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("value", getValue().get())
			.omitNullValues()
			.toString();
	}

	@Override
	public int hashCode() {
		// Boxing the int and hashing it again gives the same number as value.hashCode(), which
		// matches equals comparing the strings.
		return Objects.hashCode(value.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof StringDataItem)) {
			return false;
		}
		StringDataItem that = (StringDataItem) obj;
		return this.getValue().get().equals(that.getValue().get());
	}

	@Override
	public void addChild(IDataItem item) {
		throw new UnsupportedOperationException("Not supported for StringDataItem");
	}

	@Override
	public void addChild(int index, IDataItem item) {
		throw new UnsupportedOperationException("Not supported for StringDataItem");
	}

	@Override
	public void deleteChild(IDataItem item) {
		throw new UnsupportedOperationException("Not supported for StringDataItem");
	}

	@Override
	public Optional<MData> getMData() {
		return Optional.absent();
	}

	/**
	 * The argument is ignored and the same instance is returned, so chained calls still work while
	 * getMData stays absent.
	 */
	@Override
	public IDataItem setMData(MData mData) {
		return this;
	}

	@Override
	public Optional<String> getVerifiedFalse() {
		return Optional.absent();
	}

	@Override
	public void setVerifedFalse(String verifyMessage) {
		throw new IllegalArgumentException("Not supported for this implementation");
	}
	
	@Override
	public boolean isHexed() {
		// A string item has no hex flag of its own; under a DataItem parent it reports that
		// parent's setting, otherwise false.
		if (this.getParent() instanceof DataItem) {
			return ((DataItem) this.getParent()).isHexed();
		}
		return false;
	}
	
	@Override
	public boolean isDeactive() {
		return false;
	}

}
