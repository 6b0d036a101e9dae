/*
 * Plays the engine's part for KafkaTableSpecCreator by supplying JSON decoding formats, a scan
 * context that only hands out the SourceRecord type, and helpers that push a Kafka record through
 * a spec's decoder and flatten what comes out. main wires a creator for topic "users" with a key
 * field k_id and a value field name. It then feeds two JSON values, the second carrying an extra
 * property, and prints the path, schema and values of each output. The tests reuse these formats,
 * the context and the helpers.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.api.common.serialization.AbstractDeserializationSchema;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.format.DecodingFormat;
import org.apache.flink.table.connector.format.SupportsEvolvingDecodingFormat;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.util.function.SerializableFunction;
import org.apache.kafka.clients.consumer.ConsumerRecord;

/** Does the engine's part: a JSON format, a scan context, and feeding Kafka records to a spec. */
public class KafkaTableSpecCreatorExample {

    /**
     * Shared by every decoder that json builds.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A JSON format that reads the requested fields of an object as strings. */
    static class JsonFormat implements DecodingFormat<DeserializationSchema<RowData>> {

        @Override
        public DeserializationSchema<RowData> createRuntimeDecoder(DynamicTableSource.Context context, DataType physicalDataType) {
            // The physical type's field names decide which JSON properties are read and in what
            // order.
            List<String> names = DataType.getFieldNames(physicalDataType);
            return json(TypeInformation.of(RowData.class), node -> row(node, names));
        }

        @Override
        public ChangelogMode getChangelogMode() {
            return ChangelogMode.insertOnly();
        }
    }

    /** Reads every field of a value, so the schema follows the data. */
    static class EvolvingJsonFormat extends JsonFormat implements SupportsEvolvingDecodingFormat {

        @Override
        public DeserializationSchema<SourceRecord> createEvolvingRuntimeDecodingFormat(DynamicTableSource.Context context, DataType physicalDataType) {
            // Unlike the parent, this ignores physicalDataType and reads every property of each
            // object in document order, typing each as STRING; e.g. an object with name and email
            // gives schema (name, email). The table path is left null and is filled in when the
            // Kafka schema wraps the value.
            return json(TypeInformation.of(SourceRecord.class), node -> {
                List<String> names = new ArrayList<>();
                node.fieldNames().forEachRemaining(names::add);
                RowType schema = new RowType(names.stream().map(n -> new RowType.RowField(n, VarCharType.STRING_TYPE)).collect(Collectors.toList()));
                return new SourceRecord(null, schema, row(node, names));
            });
        }
    }

    private static RowData row(JsonNode node, List<String> names) {
        // path gives a missing node for an absent property, and asText(null) turns missing or JSON
        // null properties into null fields.
        return GenericRowData.of(names.stream().map(n -> StringData.fromString(node.path(n).asText(null))).toArray());
    }

    /**
     * The reader must be serializable because it is captured inside the returned
     * DeserializationSchema.
     */
    private static <T> DeserializationSchema<T> json(TypeInformation<T> type, SerializableFunction<JsonNode, T> reader) {
        return new AbstractDeserializationSchema<T>(type) {
            @Override
            public T deserialize(byte[] message) throws IOException {
                // Parse failures from readTree reach the caller as IOException.
                return reader.apply(MAPPER.readTree(message));
            }
        };
    }

    /** Hands out the evolving record type; the formats need nothing else. */
    static class ExampleScanContext implements ScanTableSource.ScanContext {

        @Override
        public TypeInformation<SourceRecord> getEvolvingSourceTypeInfo() {
            // The only method here that returns a value; the other three throw.
            return TypeInformation.of(SourceRecord.class);
        }

        @Override
        public <T> TypeInformation<T> createTypeInformation(DataType producedDataType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> TypeInformation<T> createTypeInformation(LogicalType producedLogicalType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public DynamicTableSource.DataStructureConverter createDataStructureConverter(DataType producedDataType) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Calls deserialize without open, which works because the json decoders need no opening, and
     * returns the emitted records in order.
     */
    static List<SourceRecord> feed(KafkaTableSpec spec, ConsumerRecord<byte[], byte[]> record) throws IOException {
        List<SourceRecord> out = new ArrayList<>();
        spec.getDeserializationSchema().deserialize(record, new ListCollector<>(out));
        return out;
    }

    static ConsumerRecord<byte[], byte[]> record(long offset, String key, String value) {
        // Always topic "users" and partition 0; a null key leaves the key bytes null, which sends
        // deserialize down its empty-key branch.
        return new ConsumerRecord<>("users", 0, offset, key == null ? null : key.getBytes(StandardCharsets.UTF_8),
                value.getBytes(StandardCharsets.UTF_8));
    }

    static List<Object> values(SourceRecord record) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < record.getSchema().getFieldCount(); i++) {
            // Each field is read with a getter built from the record's own schema, so the list
            // follows that schema, e.g. [1, ann, users, 7].
            values.add(RowData.createFieldGetter(record.getSchema().getTypeAt(i), i).getFieldOrNull(record.getRow()));
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        DataTypes.Field id = DataTypes.FIELD("k_id", DataTypes.STRING());
        DataTypes.Field name = DataTypes.FIELD("name", DataTypes.STRING());
        // The produced row lists the key field, the value field, then the metadata columns topic
        // and offset.
        DataType produced = DataTypes.ROW(id, name, DataTypes.FIELD("topic", DataTypes.STRING()), DataTypes.FIELD("offset", DataTypes.BIGINT()));
        EvolvingJsonFormat format = new EvolvingJsonFormat();
        // Uses the test helper's argument order, with the same evolving format for key and value,
        // key index {0}, value index {1}, key prefix "k_" and a null value prefix.
        KafkaTableSpecCreator creator = new KafkaTableSpecCreator(new ObjectPath("db", "users"), null, List.of("users"),
                List.of("topic", "offset"), DataTypes.ROW(id, name), produced, format, format, new int[] {0}, new int[] {1}, "k_", null);

        KafkaTableSpec spec = creator.create(new ExampleScanContext());
        String[] values = {"{\"name\":\"ann\"}", "{\"name\":\"bob\",\"email\":\"bob@example.org\"}"};
        for (int i = 0; i < values.length; i++) {
            // Offset i also becomes the key's id, so outputs show ids 0 then 1, and the second
            // value's extra property widens its schema.
            for (SourceRecord r : feed(spec, record(i, "{\"id\":\"" + i + "\"}", values[i]))) {
                System.out.println(r.getTablePath() + " " + r.getSchema() + " " + values(r));
            }
        }
    }
}
