/*
 * Runs the RSS adapter's main loop on a background thread, then feeds Kafka topic "rss" three
 * malformed records followed by one valid record wrapped in a schema/payload envelope. It then
 * reads topic "news" until the record carrying this run's link appears or 60 seconds pass. It
 * checks that the record is keyed by the feed's category and that its JSON value holds the cleaned
 * and stemmed title and description. The only state the test shares with the adapter is the
 * broker.
 */
package it.pelsarex.inf.rtbdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;

/**
 * Needs the broker of kafka.sh on localhost:29092.
 */
class RssAdapterTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void recordOnRssComesOutOnNewsAsSmartNewsKeyedByCategory() throws Exception {
        // The random UUID gives each run its own link, so records left on "news" by earlier runs
        // are never mistaken for this one.
        String link = "https://news.example/sport/" + UUID.randomUUID();
        String rss = "{\"schema\":{\"type\":\"struct\",\"optional\":false,\"fields\":[]},\"payload\":{"
                + "\"feed\":{\"title\":\"Example News Sport\",\"url\":\"https://news.example/sport/rss.xml\"},"
                + "\"title\":\"La <b>squadra</b> vince la partita della città\","
                + "\"content\":\"<p>Una partita combattuta: i giocatori hanno segnato tre gol nel secondo tempo.</p>\","
                + "\"link\":\"" + link + "\",\"date\":\"2026-12-17T10:00:00Z\"}}";
        // The adapter runs until the JVM ends, when its shutdown hook stops it.
        Thread adapter = new Thread(() -> {
            // main throws the checked IOException, which a Runnable cannot throw, so it is
            // wrapped. Such a failure ends only this thread, and the test then fails at
            // assertNotNull once the deadline passes.
            try {
                RssAdapter.main(new String[0]);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
        // A daemon thread does not keep the JVM alive, so the test run can end even though the
        // adapter never returns by itself.
        adapter.setDaemon(true);
        adapter.start();

        Properties config = new Properties();
        config.setProperty("bootstrap.servers", "localhost:29092");
        config.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        config.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        config.setProperty("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        config.setProperty("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        // A fresh group has no committed offsets, so "earliest" makes the consumer read "news"
        // from its start and still see a record that was written before subscribe was called.
        config.setProperty("group.id", "test-" + UUID.randomUUID());
        config.setProperty("auto.offset.reset", "earliest");
        ConsumerRecord<String, String> news = null;
        // Both clients share one Properties object; each ignores the keys that belong only to the
        // other.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(config);
             KafkaConsumer<String, String> consumer = new KafkaConsumer<>(config)) {
            // Not JSON, not an object, a feed title of one word: each is skipped, the adapter goes on
            for (String bad : List.of("{\"payload\":", "[]", rss.replace("Example News Sport", "Sport"))) {
                // get() blocks until the broker acknowledges the send, so a failed send surfaces
                // here as an ExecutionException and fails the test.
                producer.send(new ProducerRecord<>("rss", bad)).get();
            }
            producer.send(new ProducerRecord<>("rss", rss)).get();
            consumer.subscribe(List.of("news"));
            long deadline = System.currentTimeMillis() + 60_000;
            while (news == null && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    // path("url") yields a missing node, and so an empty string, for records
                    // without a url field. Non-JSON values on "news" make readTree throw and fail
                    // the test.
                    if (MAPPER.readTree(record.value()).path("url").asText().equals(link)) {
                        news = record;
                    }
                }
            }
        }
        assertNotNull(news, "no record on news for " + link);
        // "Example News Sport" has "Sport" as its third word, and that word is expected as the
        // key.
        assertEquals("Sport", news.key());
        // Comparing JSON trees ignores field order. Tags are gone from the original title,
        // stopwords such as "La" and "della" are gone from the plain texts, and the stems cut
        // words down, e.g. "vince" to "vinc". The date is copied unchanged.
        assertEquals(MAPPER.readTree("{\"category\":\"Sport\","
                + "\"originalTitle\":\"La squadra vince la partita della città\","
                + "\"plainTitle\":\"squadra vince partita città\",\"stemTitle\":\"squadr vinc part citt\","
                + "\"plainDescription\":\"partita combattuta giocatori segnato tre gol secondo tempo\","
                + "\"stemDescription\":\"part combatt giocator segn tre gol second temp\","
                + "\"url\":\"" + link + "\",\"publicationDate\":\"2026-12-17T10:00:00Z\"}"),
                MAPPER.readTree(news.value()));
    }
}
