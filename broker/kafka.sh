#!/usr/bin/env bash
# Starts or stops the project's Kafka broker on localhost:9092 (KRaft, controller on 9093).
# Its data, log and pid file stay in broker/target.
set -eu
cd "$(dirname "$0")"
case "${1:-}" in
  start)
    mkdir -p target
    [ -s target/classpath ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$PWD/target/classpath"
    CP=$(cat target/classpath)
    [ -f target/data/meta.properties ] || java -cp "$CP" kafka.tools.StorageTool format --standalone \
      -c server.properties -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" > target/format.log
    nohup java -cp "$CP" kafka.Kafka server.properties > target/broker.log 2>&1 &
    echo $! > target/broker.pid
    for _ in $(seq 60); do
      kill -0 "$(cat target/broker.pid)" 2>/dev/null || break
      if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then echo "Kafka broker up on localhost:9092"; exit 0; fi
      sleep 1
    done
    echo "Kafka broker did not start; see broker/target/broker.log" >&2
    exit 1 ;;
  stop)
    if [ -f target/broker.pid ]; then
      PID=$(cat target/broker.pid)
      kill "$PID" 2>/dev/null || true
      while kill -0 "$PID" 2>/dev/null; do sleep 1; done
      rm target/broker.pid
      echo "Kafka broker stopped"
    fi ;;
  *)
    echo "usage: broker/kafka.sh start|stop" >&2
    exit 2 ;;
esac
