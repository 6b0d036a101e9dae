/*
 * Holds what a Kafka table source needs in order to read: a topic pattern or a topic list, plus
 * the decoder that turns records into SourceRecords. The class only stores and returns these
 * values. Both topic fields are nullable, and the creator tests build specs with one of them set
 * and the other null.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/** What the source that reads a Kafka table needs: the topics or topic pattern, and the deserializer. */
public class KafkaTableSpec {

    private final @Nullable Pattern topicPattern;
    private final @Nullable List<String> topics;
    private final DynamicEvolvingKafkaDeserializationSchema deserializationSchema;

    public KafkaTableSpec(@Nullable Pattern topicPattern,
                          @Nullable List<String> topics,
                          DynamicEvolvingKafkaDeserializationSchema deserializationSchema) {
        this.topicPattern = topicPattern;
        this.topics = topics;
        this.deserializationSchema = deserializationSchema;
    }

    public @Nullable Pattern getTopicPattern() {
        return topicPattern;
    }

    public @Nullable List<String> getTopics() {
        return topics;
    }

    public DynamicEvolvingKafkaDeserializationSchema getDeserializationSchema() {
        return deserializationSchema;
    }
}
