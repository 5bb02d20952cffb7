/*
 * Snapshot step of type COPY that copies one dataset to another, named by source and target DSN.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ISnapshotData;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class SnapshotCopyData implements ISnapshotData
{

    private final String fromDSN;
    private final String toDSN;

    public SnapshotCopyData(String fromDSN, String toDSN)
    {
        // Both names must be non-null and non-empty; otherwise IllegalArgumentException is thrown
        // before any field is set.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(fromDSN), "fromDSN cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(toDSN), "toDSN cannot be null or empty");

        this.fromDSN = fromDSN;
        this.toDSN = toDSN;
    }

    @Override
    public Type getType()
    {
        return Type.COPY;
    }

    public String getFromDSN()
    {
        return fromDSN;
    }

    public String getToDSN()
    {
        return toDSN;
    }

}
