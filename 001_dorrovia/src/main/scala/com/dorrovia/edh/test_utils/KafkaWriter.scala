/*
 * Command-line entry point that loads Kafka properties from a file, reads records from a JSON file
 * with MockDataReader, writes them to the named topic and prints the count.
 */
package com.dorrovia.edh.test_utils

import java.io.FileInputStream

import scala.io.Source

/**
  * Writes a dataset to a Kafka topic
  *
  */
object KafkaWriter extends App {
  val USAGE = s"KafkaWriter <kafka.properties> <topic> <source.json>"

  if (args.length != 3) {
    println(USAGE)
    System.exit(101)
  }

  val kafkaPropertiesInput = new FileInputStream(args(0))
  val topic = args(1)

  val kafkaHelper = KafkaHelper(kafkaPropertiesInput)
  val mockReader = MockDataReader()
  val records = mockReader.readJson(Source.fromInputStream(new FileInputStream(args(2))))
  kafkaHelper.writeAvro(topic, records)
  println(s"Wrote ${records.length} records to $topic")
}
