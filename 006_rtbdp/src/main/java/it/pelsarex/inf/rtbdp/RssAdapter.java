/*
 * Moves RSS items from one Kafka topic to another: each input value is JSON, is parsed into a
 * SmartNews value, and is republished as a flat JSON string keyed by its category. main builds the
 * producer and consumer settings and calls Util to prepare the output topic. It then hands both
 * clients to process, which polls without end. The loop ends only through an exception: a
 * WakeupException from poll is logged as a normal stop, anything else as a failure. The consumer's
 * try block is nested inside the producer's, so the producer outlives the consumer.
 */
package it.pelsarex.inf.rtbdp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RssAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RssAdapter.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {

        // Connection and topic settings are fixed here, and the group id is what Kafka uses to
        // track this consumer's committed offsets across restarts.
        final String bootstrapServers = "localhost:29092";
        final String groupId = "parser";
        final String inputTopic = "rss";
        final String outputTopic = "news";
        final int numPartitions = 1;
        final int replicationFactor = 1;

        Properties prodConfig = new Properties();
        prodConfig.setProperty("bootstrap.servers", bootstrapServers);
        prodConfig.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        prodConfig.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");

        // gzip compresses each batch before it is sent, and acks=1 counts a send as done once the
        // partition leader has written it, without waiting for replicas.
        prodConfig.setProperty("compression.type", "gzip");
        prodConfig.setProperty("acks", "1");

        // kafka consume config
        Properties consConfig = new Properties();
        consConfig.setProperty("bootstrap.servers", bootstrapServers);
        // Input keys are never read, so they are deserialized as Void and only the string value is
        // parsed.
        consConfig.setProperty("key.deserializer", "org.apache.kafka.common.serialization.VoidDeserializer");
        consConfig.setProperty("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        consConfig.setProperty("group.id", groupId);

        // The nested try-with-resources closes the consumer first and the producer last, so the
        // producer is still open for every send made inside process.
        try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(prodConfig)) {
            // make sure the target topic exists
            Util.setupTopic(
                    outputTopic,
                    bootstrapServers,
                    numPartitions,
                    replicationFactor
            );
            try (KafkaConsumer<Void, String> consumer = new KafkaConsumer<Void, String>(consConfig)) {
                // This is called before subscribing, and the WakeupException caught below is what
                // poll throws when consumer.wakeup() interrupts it.
                Util.wakeupAtShutdownAndAwait(consumer);
                // Kafka runs the assignment callback built by Util.onAssign during a later poll,
                // once partitions are assigned, not inside subscribe itself.
                consumer.subscribe(Arrays.asList(inputTopic), Util.onAssign(() -> Util.seekAfterStart(consumer, 0)));
                LOGGER.info("Started");
                process(consumer, producer, outputTopic);
            } catch (WakeupException ex) {
                LOGGER.info("Stopped");
            }
        } catch (Throwable ex) {
            LOGGER.info("Execution failed", ex);
        }
    }

    /**
     * Consume messages from rss topic,
     * convert them as SmartNews class instances,
     * save them into a json format and produce to news topic
     * @param consumer Kafka consumer object
     * @param producer Kafka producer object
     * @param outputTopic name target topic
     * @throws JsonProcessingException
     */
    private static void process(KafkaConsumer<Void, String> consumer, KafkaProducer<String, String> producer,
                                String outputTopic) throws JsonProcessingException {
        // consume messages
        while (true) {
            // get messages
            ConsumerRecords<Void, String> rssMessages = consumer.poll(Duration.of(100, ChronoUnit.MILLIS));
            // cast messages to SmartNews classes
            for (ConsumerRecord<Void, String> rssMessage: rssMessages) {
                String jsonString = rssMessage.value();
                // Malformed JSON, a value that is not a JSON object, or a feed title with fewer
                // than three words throws here or in the constructor, and such a record is
                // logged and skipped.
                SmartNews smartNews;
                try {
                    ObjectNode jsonMessage = (ObjectNode) MAPPER.readTree(jsonString);
                    smartNews = new SmartNews(jsonMessage);
                } catch (JsonProcessingException | RuntimeException ex) {
                    LOGGER.warn("Message Skipped\nvalue: {}", jsonString, ex);
                    continue;
                }
                // With the category as key, all news of one category goes to the same partition
                // and keeps its relative order, which holds trivially while the topic has one
                // partition.
                String key = smartNews.getCategory();
                String value = smartNews.toJsonString();
                ProducerRecord<String, String> outMsg = new ProducerRecord<>(
                        outputTopic,
                        key,
                        value
                );
                // send only queues the record and returns a Future that is not awaited, so the log
                // line below follows queuing, not delivery.
                producer.send(outMsg);
                LOGGER.info("Message Sent\nkey: {}\nvalue: {}", key, value);
            }
        }
    }
}
