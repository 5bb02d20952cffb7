/*
 * Snapshot step of type DBCOPY naming a table to copy from one schema into a schema of a target
 * database.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ISnapshotData;

public class SnapshotCopyTablesData implements ISnapshotData
{
    private final String fromSchema;
    private final String toSchema;
    private final String toDatabase;
    private final String table;

    /**
     * No argument is checked, so any of the four values may be null or empty, and the getters
     * return them as given.
     */
    public SnapshotCopyTablesData(String fromSchema, String toSchema, String toDatabase, String table)
    {
        this.fromSchema = fromSchema;
        this.toSchema = toSchema;
        this.toDatabase = toDatabase;
        this.table = table;
    }

    @Override
    public Type getType()
    {
        return Type.DBCOPY;
    }

    public String getFromSchema()
    {
        return fromSchema;
    }

    public String getToSchema()
    {
        return toSchema;
    }

    public String getToDatabase()
    {
        return toDatabase;
    }

    public String getTable()
    {
        return table;
    }

}
