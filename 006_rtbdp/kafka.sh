#!/usr/bin/env bash
# Kafka broker for the adapter: Kafka from Maven Central, KRaft mode, broker on localhost:29092 and
# controller on localhost:29093, data and log in target/kafka, classpath (console tools too) in
# target/kafka/cp.txt. Usage: ./kafka.sh start|stop
set -e
mkdir -p "$(dirname "$0")/target/kafka"
cd "$(dirname "$0")/target/kafka"
case "$1" in
start)
    if [ ! -s cp.txt ] || [ ../../kafka.sh -nt cp.txt ]; then
        cat > pom.xml <<'EOF'
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>it.pelsarex</groupId>
  <artifactId>kafka-broker</artifactId>
  <version>1</version>
  <dependencies>
    <dependency>
      <groupId>org.apache.kafka</groupId>
      <artifactId>kafka_2.13</artifactId>
      <version>4.4.0</version>
    </dependency>
    <dependency>
      <groupId>org.apache.kafka</groupId>
      <artifactId>kafka-tools</artifactId>
      <version>4.4.0</version>
    </dependency>
    <dependency>
      <groupId>org.slf4j</groupId>
      <artifactId>slf4j-simple</artifactId>
      <version>1.7.36</version>
    </dependency>
  </dependencies>
</project>
EOF
        mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=cp.txt
    fi
    CP=$(cat cp.txt)
    cat > server.properties <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.bootstrap.servers=localhost:29093
listeners=PLAINTEXT://localhost:29092,CONTROLLER://localhost:29093
advertised.listeners=PLAINTEXT://localhost:29092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$PWD/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
group.initial.rebalance.delay.ms=0
EOF
    if [ ! -f data/meta.properties ]; then
        java -cp "$CP" kafka.tools.StorageTool format --standalone -c server.properties \
            -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" > format.log 2>&1 \
            || { cat format.log >&2; exit 1; }
    fi
    nohup java -Xmx1g -cp "$CP" kafka.Kafka server.properties > broker.log 2>&1 < /dev/null &
    echo $! > broker.pid
    for _ in $(seq 60); do
        if grep -q "Kafka Server started" broker.log; then
            echo "Kafka broker started on localhost:29092 (pid $(cat broker.pid), log $PWD/broker.log)"
            exit 0
        fi
        sleep 1
    done
    echo "Kafka broker did not start, see $PWD/broker.log" >&2
    exit 1
    ;;
stop)
    if [ -f broker.pid ]; then
        kill "$(cat broker.pid)" 2>/dev/null || true
        while kill -0 "$(cat broker.pid)" 2>/dev/null; do sleep 1; done
        rm broker.pid
        echo "Kafka broker stopped"
    fi
    ;;
*)
    echo "Usage: $0 start|stop" >&2
    exit 1
    ;;
esac
