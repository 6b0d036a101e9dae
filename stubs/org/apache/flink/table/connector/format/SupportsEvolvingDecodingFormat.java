package org.apache.flink.table.connector.format;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.types.DataType;

/** Stand-in for the engine's interface of a value format that reads each record's schema off the record. */
public interface SupportsEvolvingDecodingFormat {

    DeserializationSchema<SourceRecord> createEvolvingRuntimeDecodingFormat(
            DynamicTableSource.Context context, DataType physicalDataType);
}
