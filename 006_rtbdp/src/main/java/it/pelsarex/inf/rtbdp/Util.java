package it.pelsarex.inf.rtbdp;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.common.TopicPartition;

/**
 * Kafka helpers of the adapter: topic setup, shutdown and start positions.
 */
class Util {

    /**
     * Creates the topic with the given partitions and replication unless it already exists.
     */
    static void setupTopic(String topic, String bootstrapServers, int numPartitions, int replicationFactor)
            throws ExecutionException, InterruptedException {
        Properties adminConfig = new Properties();
        adminConfig.setProperty("bootstrap.servers", bootstrapServers);
        try (Admin admin = Admin.create(adminConfig)) {
            if (!admin.listTopics().names().get().contains(topic)) {
                NewTopic newTopic = new NewTopic(topic, numPartitions, (short) replicationFactor);
                admin.createTopics(Collections.singleton(newTopic)).all().get();
            }
        }
    }

    /**
     * At shutdown wakes the consumer, so its blocking poll throws WakeupException, and waits for
     * the calling thread to finish closing.
     */
    static void wakeupAtShutdownAndAwait(Consumer<?, ?> consumer) {
        Thread mainThread = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            consumer.wakeup();
            try {
                mainThread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }));
    }

    /**
     * A rebalance listener that runs the action whenever partitions are assigned.
     */
    static ConsumerRebalanceListener onAssign(Runnable action) {
        return new ConsumerRebalanceListener() {
            @Override
            public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
            }

            @Override
            public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                action.run();
            }
        };
    }

    /**
     * Positions every assigned partition n records after its beginning, no further than its end.
     */
    static void seekAfterStart(Consumer<?, ?> consumer, long n) {
        Set<TopicPartition> partitions = consumer.assignment();
        Map<TopicPartition, Long> beginnings = consumer.beginningOffsets(partitions);
        Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);
        for (TopicPartition partition : partitions) {
            consumer.seek(partition, Math.min(beginnings.get(partition) + n, ends.get(partition)));
        }
    }
}
