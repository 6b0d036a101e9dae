package org.apache.flink.table.connector.source;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.data.SourceRecord;

/** Stand-in for the engine's ScanTableSource, whose scan context hands out the evolving record type. */
public interface ScanTableSource extends DynamicTableSource {

    /** The context of a scan. */
    interface ScanContext extends DynamicTableSource.Context {
        TypeInformation<SourceRecord> getEvolvingSourceTypeInfo();
    }
}
