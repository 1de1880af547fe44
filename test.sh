#!/usr/bin/env bash
# Builds everything and runs all tests, with the project's Kafka broker started for them and
# stopped afterwards.
set -eu
cd "$(dirname "$0")"
trap 'broker/kafka.sh stop' EXIT
broker/kafka.sh start
SPARK_LOCAL_IP=127.0.0.1 mvn -B -ntp verify
