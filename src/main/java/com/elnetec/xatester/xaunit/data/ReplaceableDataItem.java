/*
 * Wraps one replaceable component as a data item so that it can sit in a data item tree. As a data
 * item it is simple and childless: value, name, expected value, verify expression and MData all
 * stay absent, adding or deleting data children throws UnsupportedOperationException, and setMData
 * does nothing. As an AST node its only child is the component.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ASTNode;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaReplaceable;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ReplaceableDataItem extends ASTNode implements IDataItem {
    private final IXaReplaceable component;

    public static ReplaceableDataItem create(IXaReplaceable component) {
        // Rejects null with a NullPointerException; the public constructor has no such check and
        // would fail at setParent instead.
        Preconditions.checkNotNull(component, "Parameter component must not be null");
        return new ReplaceableDataItem(component);
    }

    public ReplaceableDataItem(IXaReplaceable component) {
        this.component = component;
        // Registers this wrapper as the component's parent, matching getChildren, which returns
        // the component.
        component.setParent(this);
    }

    public IXaReplaceable getComponent() {
        return component;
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
    public Optional<String> getValue() {
        return Optional.absent();
    }

    @Override
    public List<IDataItem> getDataChildren() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends IASTNode> getChildren() {
        // Builds a new one-element list on each call, so changes callers make to it do not reach
        // this node.
        return Lists.newArrayList(component);
    }

    @Override
    public Optional<String> getName() {
        return Optional.absent();
    }

    @Override
    public void addChild(IDataItem item) {
        throw new UnsupportedOperationException("Not supported for ReplaceableDataItem");
    }

    @Override
    public void addChild(int index, IDataItem item) {
        throw new UnsupportedOperationException("Not supported for ReplaceableDataItem");
    }

    @Override
    public void deleteChild(IDataItem item) {
        throw new UnsupportedOperationException("Not supported for ReplaceableDataItem");
    }

    @Override
    public Optional<MData> getMData() {
        return Optional.absent();
    }

    @Override
    public IDataItem setMData(MData mData) {
        // Ignores the argument and returns this, so getMData stays absent.
        return this;
    }

    @Override
    public Optional<String> getVerifiedFalse() {
        return Optional.absent();
    }

    @Override
    public void setVerifedFalse(String verifyMessage) {
        // Unlike the child operations, this throws IllegalArgumentException.
        throw new IllegalArgumentException("Not supported for this implementation");
    }

    @Override
    public boolean isHexed() {
        return false;
    }

    @Override
    public boolean isDeactive() {
        return false;
    }
}
