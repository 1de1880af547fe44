/*
 * Exercises KafkaHelper and the KafkaWriter program against a live broker on localhost. helper
 * builds a KafkaHelper whose consumer group is named after the test topic and starts at the
 * earliest offset. readBack subscribes a fresh consumer and polls until it holds the wanted count
 * or thirty seconds pass. eventually retries a condition so topic creation and deletion can be
 * checked once the broker reports them.
 */
package com.dorrovia.edh.test_utils

import java.time.Duration
import java.util.{Collections, Properties}

import org.apache.avro.generic.GenericRecord
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.io.Source

/**
 * Needs the broker on localhost:9092 (broker/kafka.sh start).
 */
class KafkaTest {
  /**
   * JUnit makes a new instance for each test, so every test method gets its own topic, and with it
   * its own consumer group.
   */
  private val topic = s"kafka-test-${System.nanoTime}"
  private val rows = MockDataReader().readJson("mockdata/mock.json")

  private def helper(servers: String = "localhost:9092"): KafkaHelper = {
    val properties = new Properties()
    properties.setProperty("bootstrap.servers", servers)
    properties.setProperty("group.id", topic)
    properties.setProperty("auto.offset.reset", "earliest")
    KafkaHelper(properties)
  }

  private def readBack(count: Int): Seq[(GenericRecord, GenericRecord)] = {
    val consumer = helper().consumer
    consumer.subscribe(Collections.singleton(topic))
    val read = ArrayBuffer[(GenericRecord, GenericRecord)]()
    // readBack stops as soon as count records arrive; after 30000 ms it returns whatever it has,
    // and the caller's equality check then fails.
    val deadline = System.currentTimeMillis + 30000
    while (read.size < count && System.currentTimeMillis < deadline)
      consumer.poll(Duration.ofMillis(500)).asScala.foreach(record => read += ((record.key, record.value)))
    consumer.close()
    read
  }

  private def eventually(condition: => Boolean): Boolean =
    (1 to 40).exists { _ => condition || { Thread.sleep(250); false } }

  @Test def waitsForKafkaAndCreatesListsAndDeletesTopics(): Unit = {
    val kafka = helper()
    assertTrue(kafka.waitForKafka())
    // Nothing listens on port 1, so waiting with a 1000 ms limit must give false.
    assertFalse(helper("localhost:1").waitForKafka(1000))
    kafka.createTopic(topic)
    assertTrue(eventually(kafka.listTopics().contains(topic)))
    kafka.deleteTopic(topic)
    assertTrue(eventually(!kafka.listTopics().contains(topic)))
  }

  @Test def writeAvroSendsKeysAndValuesThatAConsumerReadsBack(): Unit = {
    helper().writeAvro(topic, rows)
    assertEquals(rows.map(row => (row.toAvroKey, row.toAvroValue)), readBack(rows.size))
  }

  @Test def kafkaWriterChecksItsArgumentsThenWritesTheFileToTheTopic(): Unit = {
    // Runs KafkaWriter in a separate JVM on the test's classpath, with stderr merged into stdout;
    // output is read to the end before waitFor gives the exit code.
    def run(args: String*): (Int, String) = {
      val command = Seq(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "com.dorrovia.edh.test_utils.KafkaWriter") ++ args
      val process = new ProcessBuilder(command.asJava).redirectErrorStream(true).start()
      val output = Source.fromInputStream(process.getInputStream).mkString
      (process.waitFor(), output)
    }
    // With only one argument, KafkaWriter must exit with 101 and print its usage line.
    val (usageCode, usage) = run("kafka.properties")
    assertEquals(101, usageCode)
    assertTrue(usage, usage.contains("KafkaWriter <kafka.properties> <topic> <source.json>"))
    val (code, output) = run("kafka.properties", topic, "src/main/resources/mockdata/mock.json")
    assertEquals(output, 0, code)
    assertTrue(output, output.contains(s"Wrote 3 records to $topic"))
    // Only values are compared, since the consumer reads back what KafkaWriter sent from the
    // three-row file.
    assertEquals(rows.map(_.toAvroValue), readBack(3).map(_._2))
  }
}
