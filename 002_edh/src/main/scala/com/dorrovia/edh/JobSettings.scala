package com.dorrovia.edh

import java.io.FileInputStream
import java.util.Properties

import io.confluent.kafka.serializers.KafkaAvroDeserializer
import org.apache.kafka.clients.consumer.ConsumerConfig

/**
  * Settings of the job, loaded from the properties file at configFilePath.
  *
  * @param configFilePath path of the configuration file
  */
class JobSettings(configFilePath: String) {
  private val config = new Properties()
  private val input = new FileInputStream(configFilePath)
  try config.load(input) finally input.close()

  val metaDataBrokerList: String = config.getProperty("metaDataBrokerList")
  val consumerGroup: String = config.getProperty("consumerGroup")
  val KafkaTopicPattern: String = config.getProperty("KafkaTopicPattern")
  // Poll timeout in milliseconds
  val pullInterval: Long = config.getProperty("pullInterval").toLong
  val landingDir: String = config.getProperty("landingDir")
  val SchemaDir: String = config.getProperty("SchemaDir")
  val schemaDB: String = config.getProperty("schemaDB")
  // The log4j.* keys of the same file configure logging
  val log4jprops: Properties = config

  /**
   * Offsets are committed by the job after landing, and a new group starts from the earliest
   * offset.
   */
  val props = new Properties()
  props.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, metaDataBrokerList)
  props.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerGroup)
  props.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, classOf[KafkaAvroDeserializer].getName)
  props.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, classOf[KafkaAvroDeserializer].getName)
  props.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
  props.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
}
