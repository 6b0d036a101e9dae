/*
 * Adapts Kafka consumer records into SourceRecords whose schema is rebuilt for every decoded
 * value. Key columns come from a fixed key type, then the value's own fields as carried by its
 * SourceRecord, then fixed metadata columns. The value decoder may emit zero or more records per
 * Kafka record, and each becomes one output sharing the same key and metadata rows. The
 * constructor only stores its inputs, and open must run before deserialize so the inner decoders
 * are ready.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.connector.kafka.source.reader.deserializer.KafkaRecordDeserializationSchema;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.data.utils.JoinedRowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.kafka.clients.consumer.ConsumerRecord;

/** Turns a Kafka record into SourceRecords of key, value (with the schema read off the record) and metadata columns. */
public class DynamicEvolvingKafkaDeserializationSchema implements KafkaRecordDeserializationSchema<SourceRecord> {

    /**
     * Null when the table has no key format; keys then come out as an all-null row as wide as
     * keyType.
     */
    private final @Nullable DeserializationSchema<RowData> keyDeserialization;
    private final DeserializationSchema<SourceRecord> valueDeserialization;
    /**
     * Converter i fills position i of the metadata row, so the order must match metadataType's
     * fields.
     */
    private final DynamicKafkaDeserializationSchema.MetadataConverter[] metadataConverters;
    private final ObjectPath tablePath;
    private final RowType keyType;
    private final RowType metadataType;
    /**
     * When not null it is prepended to every value field name, e.g. prefix "v_" turns "name" into
     * "v_name".
     */
    private final @Nullable String valuePrefix;
    private final TypeInformation<SourceRecord> producedTypeInfo;

    public DynamicEvolvingKafkaDeserializationSchema(
            @Nullable DeserializationSchema<RowData> keyDeserialization,
            DeserializationSchema<SourceRecord> valueDeserialization,
            DynamicKafkaDeserializationSchema.MetadataConverter[] metadataConverters,
            ObjectPath tablePath,
            RowType keyType,
            RowType metadataType,
            @Nullable String valuePrefix,
            TypeInformation<SourceRecord> producedTypeInfo) {
        this.keyDeserialization = keyDeserialization;
        this.valueDeserialization = valueDeserialization;
        this.metadataConverters = metadataConverters;
        this.tablePath = tablePath;
        this.keyType = keyType;
        this.metadataType = metadataType;
        this.valuePrefix = valuePrefix;
        this.producedTypeInfo = producedTypeInfo;
    }

    @Override
    public void open(DeserializationSchema.InitializationContext context) throws Exception {
        // Opened only when present, matching the null check in deserialize.
        if (keyDeserialization != null) {
            keyDeserialization.open(context);
        }
        valueDeserialization.open(context);
    }

    @Override
    public void deserialize(ConsumerRecord<byte[], byte[]> record, Collector<SourceRecord> out) throws IOException {
        // A missing key decoder and a record without key bytes both yield a row of
        // keyType.getFieldCount() null fields, so the joined row keeps the width the schema
        // declares.
        final RowData keyRow = keyDeserialization == null || record.key() == null
                ? new GenericRowData(keyType.getFieldCount())
                : keyDeserialization.deserialize(record.key());
        // Metadata is read once per Kafka record and shared by every value decoded from it.
        final GenericRowData metadataRow = new GenericRowData(metadataConverters.length);
        for (int i = 0; i < metadataConverters.length; i++) {
            metadataRow.setField(i, metadataConverters[i].read(record));
        }
        final List<SourceRecord> values = new ArrayList<>();
        // Values are gathered first so a schema can be built per value; an empty list yields no
        // output at all.
        valueDeserialization.deserialize(record.value(), new ListCollector<>(values));
        for (SourceRecord value : values) {
            // Columns run key, value, metadata, the same order in which the rows are joined below.
            final List<RowType.RowField> fields = new ArrayList<>(keyType.getFields());
            for (RowType.RowField field : value.getSchema().getFields()) {
                String name = valuePrefix == null ? field.getName() : valuePrefix + field.getName();
                fields.add(new RowType.RowField(name, field.getType(), field.getDescription().orElse(null)));
            }
            fields.addAll(metadataType.getFields());
            // The output's row kind is taken from the value row, not the key row.
            final RowData valueRow = value.getRow();
            // The nested joins lay the rows side by side, e.g. 1 key, 2 value and 2 metadata
            // fields give a 5-field row at positions 0, 1-2 and 3-4.
            out.collect(new SourceRecord(tablePath, new RowType(fields),
                    new JoinedRowData(valueRow.getRowKind(), keyRow, new JoinedRowData(valueRow, metadataRow))));
        }
    }

    @Override
    public TypeInformation<SourceRecord> getProducedType() {
        // Returns the type info given to the constructor unchanged.
        return producedTypeInfo;
    }
}
