/*
 * Checks KafkaTableSpecCreator end to end by building specs from topics or a pattern, feeding JSON
 * records through their decoders and checking column names and values, including schemas that grow
 * with the data. It also covers copy with new metadata, equality and hash codes, an unmodifiable
 * topic list, and the settings that construction or create refuses. Formats, the scan context and
 * the record helpers come from KafkaTableSpecCreatorExample.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.flink.streaming.connectors.kafka.table.KafkaTableSpecCreatorExample.EvolvingJsonFormat;
import org.apache.flink.streaming.connectors.kafka.table.KafkaTableSpecCreatorExample.ExampleScanContext;
import org.apache.flink.streaming.connectors.kafka.table.KafkaTableSpecCreatorExample.JsonFormat;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.types.DataType;
import org.junit.jupiter.api.Test;

import static org.apache.flink.streaming.connectors.kafka.table.KafkaTableSpecCreatorExample.feed;
import static org.apache.flink.streaming.connectors.kafka.table.KafkaTableSpecCreatorExample.record;
import static org.apache.flink.streaming.connectors.kafka.table.KafkaTableSpecCreatorExample.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KafkaTableSpecCreatorTest {

    private static final ObjectPath PATH = new ObjectPath("db", "users");
    private static final EvolvingJsonFormat FORMAT = new EvolvingJsonFormat();
    private static final ExampleScanContext CONTEXT = new ExampleScanContext();
    /**
     * Has only k_id and v_name; the produced types add metadata columns on top of it.
     */
    private static final DataType PHYSICAL = produced();

    /** Columns k_id, v_name, then a metadata column m0, m1, ... of each type. */
    private static DataType produced(DataType... metadata) {
        // The names carry the "k_" and "v_" prefixes that the creator helper passes, so they line
        // up with the key and value columns.
        List<DataTypes.Field> fields = new ArrayList<>(List.of(DataTypes.FIELD("k_id", DataTypes.STRING()), DataTypes.FIELD("v_name", DataTypes.STRING())));
        for (int i = 0; i < metadata.length; i++) {
            fields.add(DataTypes.FIELD("m" + i, metadata[i]));
        }
        return DataTypes.ROW(fields.toArray(new DataTypes.Field[0]));
    }

    /**
     * Fixes the path, the physical type, the evolving key format, key index 0, value index 1 and
     * both prefixes; callers vary topics, pattern, metadata keys, the produced type and the value
     * format.
     */
    private static KafkaTableSpecCreator creator(Pattern pattern, List<String> topics, List<String> metadataKeys, DataType produced, JsonFormat valueFormat) {
        return new KafkaTableSpecCreator(PATH, pattern, topics, metadataKeys, PHYSICAL, produced,
                FORMAT, valueFormat, new int[] {0}, new int[] {1}, "k_", "v_");
    }

    @Test
    void createWithTopicsDecodesKeyValueAndMetadataWithTheRecordsSchema() throws IOException {
        KafkaTableSpec spec = creator(null, List.of("users"), List.of("topic", "offset"), produced(DataTypes.STRING(), DataTypes.BIGINT()), FORMAT)
                .create(CONTEXT);
        assertEquals(List.of("users"), spec.getTopics());
        assertNull(spec.getTopicPattern());

        // The key {"id":"1"} gives k_id 1 and the value gives ann, while metadata gives topic
        // users and offset 7, taken from record(7, ...).
        SourceRecord first = feed(spec, record(7, "{\"id\":\"1\"}", "{\"name\":\"ann\"}")).get(0);
        assertEquals(PATH, first.getTablePath());
        assertEquals(List.of("k_id", "v_name", "m0", "m1"), first.getSchema().getFieldNames());
        assertEquals("[1, ann, users, 7]", values(first).toString());

        // The extra mail property appears as v_mail between the value and metadata columns, with
        // the same spec, because the schema comes from each record.
        SourceRecord second = feed(spec, record(8, "{\"id\":\"2\"}", "{\"name\":\"bob\",\"mail\":\"b@x\"}")).get(0);
        assertEquals(List.of("k_id", "v_name", "v_mail", "m0", "m1"), second.getSchema().getFieldNames());
    }

    @Test
    void createWithPatternAndNoKeyFormatDecodesNoKeyColumns() throws IOException {
        // A null key format, an empty key index array and a null key prefix; the Kafka key bytes
        // are present but not decoded.
        KafkaTableSpec spec = new KafkaTableSpecCreator(PATH, Pattern.compile("user.*"), null, List.of("topic"),
                PHYSICAL, produced(DataTypes.STRING()), null, FORMAT, new int[0], new int[] {1}, null, "v_").create(CONTEXT);
        assertEquals("user.*", spec.getTopicPattern().pattern());
        assertNull(spec.getTopics());

        SourceRecord record = feed(spec, record(0, "{\"id\":\"1\"}", "{\"name\":\"ann\"}")).get(0);
        // The output has no key column, only v_name and the single metadata column.
        assertEquals(List.of("v_name", "m0"), record.getSchema().getFieldNames());
        assertEquals("[ann, users]", values(record).toString());
    }

    @Test
    void copyChangesTheMetadataAndEqualityFollowsContent() throws IOException {
        // A mutable list is passed so the final assertion shows that getTopics still refuses
        // changes.
        KafkaTableSpecCreator original = creator(null, new ArrayList<>(List.of("users")), List.of("topic"), produced(DataTypes.STRING()), FORMAT);
        DataType produced = produced(DataTypes.BIGINT(), DataTypes.INT());
        // Each get builds a fresh copy, so equality is checked between distinct instances.
        Supplier<KafkaTableSpecCreator> copy = () -> original.copy(List.of("offset", "partition"), produced);
        assertNotEquals(original, copy.get());
        assertEquals(copy.get(), copy.get());
        assertEquals(copy.get().hashCode(), copy.get().hashCode());
        // The null key gives a null k_id, and the new keys give offset 5 from the record and
        // partition 0, the fixed partition of record.
        SourceRecord record = feed(copy.get().create(CONTEXT), record(5, null, "{\"name\":\"ann\"}")).get(0);
        assertEquals("[null, ann, 5, 0]", values(record).toString());

        // Each call compiles a new Pattern, and Pattern does not override equals, so these
        // assertions need an equality that does not rest on Pattern identity.
        Supplier<KafkaTableSpecCreator> byPattern = () -> creator(Pattern.compile("u.*"), null, List.of(), PHYSICAL, FORMAT);
        assertEquals(byPattern.get(), byPattern.get());
        assertEquals(byPattern.get().hashCode(), byPattern.get().hashCode());

        // The list from the getter must reject changes even though the caller passed a mutable
        // one.
        assertThrows(UnsupportedOperationException.class, () -> original.getTopics().add("other"));
    }

    @Test
    void invalidSettingsAreRefused() {
        // Setting both a pattern and topics is refused at construction, and so is setting neither.
        assertThrows(IllegalArgumentException.class, () -> creator(Pattern.compile("u.*"), List.of("users"), List.of(), PHYSICAL, FORMAT));
        assertThrows(IllegalArgumentException.class, () -> creator(null, null, List.of(), PHYSICAL, FORMAT));

        // A value format without SupportsEvolvingDecodingFormat is refused only when create runs,
        // and the message names the format's class.
        IllegalArgumentException notEvolving = assertThrows(IllegalArgumentException.class,
                () -> creator(null, List.of("users"), List.of(), PHYSICAL, new JsonFormat()).create(CONTEXT));
        assertTrue(notEvolving.getMessage().contains(JsonFormat.class.getName()));

        // An unknown metadata key also fails only on create, with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> creator(null, List.of("users"), List.of("no-such-key"), produced(DataTypes.STRING()), FORMAT).create(CONTEXT));
    }
}
