/*
 * Models a named container of data items on top of DataItem, built only through static factories
 * because the constructor is private. Each factory picks the name ("Container" unless given),
 * whether the container is simulated, and an optional parent that supplies the line number when
 * the container has none of its own. Equality walks the children in order, and metadata is
 * restricted to MDataContainer through setMData.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * This class can represent a list of IDataItems.
 * global static instance EMPTY can be used in a comparison with IDataItem.isEmpty()
 * 
 */
public class DataContainer extends DataItem implements IDataContainer
{

    /**
     * Its child list is unmodifiable; createEmpty returns a fresh instance instead, so an empty
     * container is recognised through isEmpty rather than by identity with this one.
     */
    public static DataContainer EMPTY = new DataContainer("Container", Collections.unmodifiableList(Collections.<IDataItem> emptyList()), false, null);

    public static IDataContainer createEmpty()
    {
        return new DataContainer("Container", Collections.<IDataItem> emptyList(), false, null);
    }

    private boolean              simulated = false;

    private DataContainer(final String name, final List<IDataItem> dataItems, final boolean simulated, IXaComponent parent)
    {
        super(name, dataItems);
        this.simulated = simulated;
        setParent(parent);
    }

    public static IDataContainer create(final IDataItem... item)
    {
        // The varargs are copied into a new ArrayList, so later changes to the caller's array
        // don't reach the container; the List overloads pass the given list straight to the
        // superclass constructor.
        return new DataContainer("Container", Lists.newArrayList(item), false, null);
    }

    public static IDataContainer create(final List<IDataItem> items)
    {
        return new DataContainer("Container", items, false, null);
    }

    public static IDataContainer create(final String containerName, final List<IDataItem> items)
    {
        return new DataContainer(containerName, items, false, null);
    }
    
    public static IDataContainer create(final List<IDataItem> items, IXaComponent parent)
    {
        return new DataContainer("Container", items, false, parent);
    }

    public static IDataContainer createSimulation(final IDataItem... items)
    {
        return new DataContainer("Container", Lists.newArrayList(items), true, null);
    }

    public static IDataContainer createSimulation(final List<IDataItem> items)
    {
        return new DataContainer("Container", items, true, null);
    }

    public static IDataContainer createSimulation(final List<IDataItem> items, IXaComponent parent)
    {
        return new DataContainer("Container", items, true, parent);
    }

    @Override
    public int getLineNumber()
    {
        if (super.getLineNumber() == -1 && getParent() != null)
        {
            return getParent().getLineNumber();
        }
        return super.getLineNumber();
    }

    @Override
    public boolean isSimulated()
    {
        return this.simulated;
    }

    @Override
    public boolean isEmpty()
    {
        if (getDataChildren().size() == 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        for (IDataItem child : getDataChildren())
        {
            helper.addValue(child.toString());
        }
        return helper.toString();
    }

    @Override
    public int hashCode()
    {
        // Sum of child hashes on a fixed base, so the result does not depend on order: children
        // hashing to 5 and 7 give 9983 either way. Overflow simply wraps.
        int res = 9971;
        for (IDataItem item : getDataChildren())
        {
            res += item.hashCode();
        }
        return res;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof DataContainer)) return false;

        DataContainer that = (DataContainer) obj;

        // Only the children are compared, position by position; the name and the simulated flag do
        // not affect equality.
        if (that.getChildren().size() != getChildren().size()) return false;

        for (int i = 0; i < getChildren().size(); i++)
        {
            if (!getChildren().get(i).equals(that.getChildren().get(i))) return false;
        }

        return true;
    }

    @Override
    public IDataItem setMData(MData mData)
    {
        // null also fails the instanceof test, so any value that is not an MDataContainer throws
        // IllegalArgumentException before anything is stored.
        Preconditions.checkArgument(mData instanceof MDataContainer, "MData must be instanceof MDataContainer");
        super.setMData(mData);
        return this;
    }

    @Override
    public void setMDataContainer(MDataContainer mDataContainer)
    {
        setMData(mDataContainer);
    }

    @Override
    public Optional<MDataContainer> getMDataContainer()
    {
        if (getMData().isPresent())
        {
            // The cast relies on setMData having let through only MDataContainer values.
            return Optional.of((MDataContainer) getMData().get());
        }
        else
        {
            return Optional.absent();
        }
    }
}
