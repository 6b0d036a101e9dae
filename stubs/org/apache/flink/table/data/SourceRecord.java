package org.apache.flink.table.data;

import javax.annotation.Nullable;

import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.types.logical.RowType;

/** Stand-in for the engine's SourceRecord: a row of an evolving source with the schema it was read with. */
public class SourceRecord {

    private final @Nullable ObjectPath tablePath;
    private final RowType schema;
    private final RowData row;

    public SourceRecord(@Nullable ObjectPath tablePath, RowType schema, RowData row) {
        this.tablePath = tablePath;
        this.schema = schema;
        this.row = row;
    }

    public @Nullable ObjectPath getTablePath() {
        return tablePath;
    }

    public RowType getSchema() {
        return schema;
    }

    public RowData getRow() {
        return row;
    }
}
