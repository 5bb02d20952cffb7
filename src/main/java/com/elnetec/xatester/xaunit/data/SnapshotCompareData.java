/*
 * Snapshot compare step between an expected and an actual dataset, optionally naming a compare
 * module, a load library and a list of compare rules. The rules constructor copies the given rules
 * into this object's own list and sorts them by start position. Because equals compares rules
 * position by position, rules given in a different order still compare equal. The other
 * constructors leave the rules empty, and the no-argument constructor leaves every dataset and
 * module field null.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ISnapshotData;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SnapshotCompareData implements ISnapshotData
{

    public static enum CompareType {
        EQUALS, COMPONENT
    }

    private String expectedDataset;
    private String actualDataset;

    private String compareModuleName;
    private String compareLoadLib;

    private final CompareType compareType = CompareType.EQUALS;

    /**
     * Never null. getCompareRules returns this list itself, so changes made through it affect
     * equals and hashCode.
     */
    private final List<CompareRule> compareRules = new ArrayList<>();

    public SnapshotCompareData(String expectedDataset, String actualDataset)
    {
        this.expectedDataset = expectedDataset;
        this.actualDataset = actualDataset;
    }

    public SnapshotCompareData(final String expectedDataset, final String actualDataset, final List<CompareRule> compareRules)
    {
        this.expectedDataset = expectedDataset;
        this.actualDataset = actualDataset;
        this.compareRules.addAll(compareRules);
        // Orders the rules by ascending getStart, so rules starting at 40, 1 and 12 end up as 1,
        // 12, 40.
        Collections.sort(this.compareRules, new Comparator<CompareRule>() {

            @Override
            public int compare(CompareRule o1, CompareRule o2)
            {
                return o1.getStart() - o2.getStart();
            }
        });
    }

    public SnapshotCompareData(String expectedDataset, String actualDataset, String compareModuleName, String compareLoadLib)
    {
        // The rules list stays empty on this path.
        this(expectedDataset, actualDataset);
        this.compareModuleName = compareModuleName;
        this.compareLoadLib = compareLoadLib;
    }

    public SnapshotCompareData(){}
    public String getExpectedDataset()
    {
        return expectedDataset;
    }

    public String getActualDataset()
    {
        return actualDataset;
    }

    @Override
    public Type getType()
    {
        return Type.COMPARE;
    }

    public String getCompareModuleName()
    {
        return compareModuleName;
    }

    public String getCompareLoadLib()
    {
        return compareLoadLib;
    }

    public List<CompareRule> getCompareRules()
    {
        return compareRules;
    }

    public CompareType getCompareType() {
        return compareType;
    }
    
    @Override
    public int hashCode()
    {
        final List<Object> list = Lists.newArrayList();
        list.add(expectedDataset);
        list.add(actualDataset);
        // A null load library or module name is left out of the list rather than added as null.
        // Equal objects still hash alike, since equals requires both sides to be null or both to
        // be equal.
        if(compareLoadLib != null)
            list.add(compareLoadLib);
        if(compareModuleName != null)
            list.add(compareModuleName);
        list.addAll(compareRules);
        return Objects.hashCode(list.toArray());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof SnapshotCompareData))
            return false;
        SnapshotCompareData that = (SnapshotCompareData) obj;
        if(!Objects.equal(expectedDataset, that.expectedDataset))
            return false;
        if(!Objects.equal(actualDataset, that.actualDataset))
            return false;
        // These three checks give null-aware equality: both null matches, and exactly one null
        // does not.
        if(compareLoadLib != null && that.compareLoadLib == null)
            return false;
        if(compareLoadLib == null && that.compareLoadLib != null)
            return false;
        if(compareLoadLib != null && !compareLoadLib.equals(that.compareLoadLib))
            return false;
        if(compareModuleName != null && that.compareModuleName == null)
            return false;
        if(compareModuleName == null && that.compareModuleName != null)
            return false;
        if(compareModuleName != null && !compareModuleName.equals(that.compareModuleName))
            return false;
        // Rule lists must match in size and in order, which relies on the sort done at
        // construction.
        if(compareRules.size() != that.compareRules.size())
            return false;
        for(int i = 0; i < compareRules.size(); i++) {
            if(!compareRules.get(i).equals(that.compareRules.get(i)))
                return false;
        }
        return true;
    }
    
    
}
