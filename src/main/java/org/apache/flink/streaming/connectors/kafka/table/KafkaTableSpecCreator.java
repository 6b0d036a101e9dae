/*
 * Builds the Kafka source specification for a table whose value format can evolve its schema. The
 * constructor fixes the topics or topic pattern, the key and value formats, projections, prefixes,
 * metadata keys and the produced type. create turns these into a KafkaTableSpec for one scan
 * context. It builds an optional key decoder, a required evolving value decoder, metadata
 * converters, and the key and metadata row types, then wraps them in a
 * DynamicEvolvingKafkaDeserializationSchema. copy swaps only the metadata keys and produced type,
 * and equals and hashCode compare the whole configuration.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.connector.Projection;
import org.apache.flink.table.connector.format.DecodingFormat;
import org.apache.flink.table.connector.format.SupportsEvolvingDecodingFormat;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.utils.DataTypeUtils;
import org.apache.flink.util.Preconditions;

public class KafkaTableSpecCreator {

    private final ObjectPath tablePathInFlink;
    private final @Nullable Pattern topicPattern;
    private final @Nullable List<String> topics;
    private final DataType physicalDataType;
    // Key-value Format
    private final transient @Nullable DecodingFormat<DeserializationSchema<RowData>> keyDecodingFormat;
    /**
     * Must implement SupportsEvolvingDecodingFormat, but that is only checked when create runs,
     * not in the constructor.
     */
    private final transient DecodingFormat<DeserializationSchema<RowData>> valueDecodingFormat;
    // Projection
    private final int[] keyProjection;
    /**
     * Indices into the fields of physicalDataType that the value format decodes.
     */
    private final int[] valueProjection;
    // Prefix
    private final @Nullable String keyPrefix;
    private final @Nullable String valuePrefix;
    // Mutated part
    private final List<String> metadataKeys;
    /**
     * Holds the physical fields first, followed by one field per metadata key; getMetadataType
     * depends on this order.
     */
    private final DataType producedDataType;

    public KafkaTableSpecCreator(ObjectPath tablePathInFlink,
                                 @Nullable Pattern topicPattern,
                                 @Nullable List<String> topics,
                                 List<String> metadataKeys,
                                 DataType physicalDataType,
                                 DataType producedDataType,
                                 @Nullable DecodingFormat<DeserializationSchema<RowData>> keyDecodingFormat,
                                 DecodingFormat<DeserializationSchema<RowData>> valueDecodingFormat,
                                 int[] keyProjection,
                                 int[] valueProjection,
                                 @Nullable String keyPrefix,
                                 @Nullable String valuePrefix) {
        // Exactly one of topics and topicPattern may be non-null; setting both or neither throws
        // IllegalArgumentException.
        Preconditions.checkArgument((topics != null && topicPattern == null)
                        || (topics == null && topicPattern != null),
                "Either Topic or Topic Pattern must be set for source.");

        this.tablePathInFlink = tablePathInFlink;
        this.topicPattern = topicPattern;
        this.topics = topics;
        this.metadataKeys = metadataKeys;
        this.physicalDataType = physicalDataType;
        this.producedDataType = producedDataType;
        this.keyDecodingFormat = keyDecodingFormat;
        this.valueDecodingFormat = valueDecodingFormat;
        this.keyProjection = keyProjection;
        this.valueProjection = valueProjection;
        this.keyPrefix = keyPrefix;
        this.valuePrefix = valuePrefix;
    }

    /**
     * Called per scan context, so the decoders are created from the current context rather than
     * stored. The value step throws if the value format cannot evolve, and the metadata step
     * throws on an unknown metadata key.
     */
    public KafkaTableSpec create(ScanTableSource.ScanContext context) {
        final DeserializationSchema<RowData> keyDeserialization =
                createDeserialization(context, physicalDataType, keyDecodingFormat, keyProjection, keyPrefix);

        final DeserializationSchema<SourceRecord> valueDeserialization =
                createEvolvingDeserialization(context, physicalDataType, valueDecodingFormat, valueProjection, valuePrefix);

        // The converters follow the order of metadataKeys, which matches the order of the metadata
        // fields returned by getMetadataType.
        final DynamicKafkaDeserializationSchema.MetadataConverter[] metadataConverters =
                getMetadataConverters(metadataKeys);

        final DynamicEvolvingKafkaDeserializationSchema dynamicEvolvingKafkaDeserializationSchema =
                new DynamicEvolvingKafkaDeserializationSchema(
                        keyDeserialization,
                        valueDeserialization,
                        metadataConverters,
                        tablePathInFlink,
                        getKeyType(physicalDataType, keyProjection),
                        getMetadataType(physicalDataType, producedDataType),
                        valuePrefix,
                        context.getEvolvingSourceTypeInfo());


        return new KafkaTableSpec(
                topicPattern,
                topics,
                dynamicEvolvingKafkaDeserializationSchema);
    }

    private @Nullable DeserializationSchema<RowData> createDeserialization(
            DynamicTableSource.Context context,
            DataType physicalDataType,
            @Nullable DecodingFormat<DeserializationSchema<RowData>> format,
            int[] projection,
            @Nullable String prefix) {
        // A null key format gives a null key decoder, which create passes on unchanged.
        if (format == null) {
            return null;
        }
        // Example: projection [0, 2] on ROW<k_id, name, k_ts> yields ROW<k_id, k_ts>. With prefix
        // "k_", that becomes ROW<id, ts>, so the format sees its own field names.
        DataType physicalFormatDataType = Projection.of(projection).project(physicalDataType);
        if (prefix != null) {
            physicalFormatDataType = DataTypeUtils.stripRowPrefix(physicalFormatDataType, prefix);
        }
        return format.createRuntimeDecoder(context, physicalFormatDataType);
    }

    private DeserializationSchema<SourceRecord> createEvolvingDeserialization(
            DynamicTableSource.Context context,
            DataType physicalDataType,
            DecodingFormat<DeserializationSchema<RowData>> format,
            int[] projection,
            @Nullable String prefix) {
        DataType physicalFormatDataType = Projection.of(projection).project(physicalDataType);
        // Fails with IllegalArgumentException naming the format class. The message is built before
        // the check, so a null format throws NullPointerException here instead.
        Preconditions.checkArgument(format instanceof SupportsEvolvingDecodingFormat,
                String.format("The specified value format %s doesn't support to evolve the schema.",
                        format.getClass().getName()));
        if (prefix != null) {
            physicalFormatDataType = DataTypeUtils.stripRowPrefix(physicalFormatDataType, prefix);
        }
        // Uses the same project-then-strip steps as createDeserialization, but returns a decoder
        // that produces SourceRecord instead of RowData.
        return ((SupportsEvolvingDecodingFormat) format).createEvolvingRuntimeDecodingFormat(context, physicalFormatDataType);
    }

    public @Nullable List<String> getTopics() {
        // Callers get a read-only view of the list; a null list is returned as null.
        return topics != null ? Collections.unmodifiableList(topics) : topics;
    }

    public ObjectPath getTablePathInFlink() {
        return tablePathInFlink;
    }

    /**
     * The new instance shares the other fields, including the projection arrays and format
     * objects, with this one.
     */
    public KafkaTableSpecCreator copy(
            List<String> metadataKeys,
            DataType producedDataType) {
        return new KafkaTableSpecCreator(
                tablePathInFlink,
                topicPattern,
                topics,
                metadataKeys,
                physicalDataType,
                producedDataType,
                keyDecodingFormat,
                valueDecodingFormat,
                keyProjection,
                valueProjection,
                keyPrefix,
                valuePrefix
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KafkaTableSpecCreator)) {
            return false;
        }
        KafkaTableSpecCreator that = (KafkaTableSpecCreator) o;
        return getTablePathInFlink().equals(that.getTablePathInFlink()) &&
                Objects.equals(String.valueOf(topicPattern), String.valueOf(that.topicPattern)) &&
                Objects.equals(topics, that.topics) &&
                physicalDataType.equals(that.physicalDataType) &&
                Objects.equals(keyDecodingFormat, that.keyDecodingFormat) &&
                valueDecodingFormat.equals(that.valueDecodingFormat) &&
                Arrays.equals(keyProjection, that.keyProjection) &&
                Arrays.equals(valueProjection, that.valueProjection) &&
                Objects.equals(keyPrefix, that.keyPrefix) &&
                Objects.equals(valuePrefix, that.valuePrefix) &&
                metadataKeys.equals(that.metadataKeys) &&
                producedDataType.equals(that.producedDataType);
    }

    @Override
    public int hashCode() {
        // The arrays are left out of Objects.hash and mixed in with Arrays.hashCode, so equal
        // contents give equal hashes, matching Arrays.equals in equals.
        int result =
                Objects.hash(
                        getTablePathInFlink(),
                        String.valueOf(topicPattern),
                        topics,
                        physicalDataType,
                        keyDecodingFormat,
                        valueDecodingFormat,
                        keyPrefix,
                        valuePrefix,
                        metadataKeys,
                        producedDataType);
        result = 31 * result + Arrays.hashCode(keyProjection);
        result = 31 * result + Arrays.hashCode(valueProjection);
        return result;
    }

    private RowType getKeyType(
            DataType physicalDataType,
            int[] keyProjection) {
        // Uses the same projection as the key decoder but keeps the prefixed field names, because
        // no prefix is stripped here.
        return (RowType) Projection.of(keyProjection).project(physicalDataType).getLogicalType();
    }

    private RowType getMetadataType(
            DataType physicalDataType,
            DataType producedDataType) {
        // Selects the fields after the physical ones. Example: 3 physical fields and 5 produced
        // fields give indices [3, 4]. If the produced type adds no fields, the result is an empty
        // row.
        final DataType metadataType =
                Projection.of(IntStream.range(physicalDataType.getChildren().size(), producedDataType.getChildren().size()).toArray())
                        .project(producedDataType);
        return (RowType) metadataType.getLogicalType();
    }

    private DynamicKafkaDeserializationSchema.MetadataConverter[] getMetadataConverters(List<String> metadataKeys) {
        // Each key is matched by a linear scan over ReadableMetadata. A key with no match throws
        // IllegalStateException with no message.
        return metadataKeys.stream()
                .map(
                        k ->
                                Stream.of(KafkaDynamicSource.ReadableMetadata.values())
                                        .filter(rm -> rm.key.equals(k))
                                        .findFirst()
                                        .orElseThrow(IllegalStateException::new))
                .map(m -> m.converter)
                .toArray(DynamicKafkaDeserializationSchema.MetadataConverter[]::new);
    }
}
