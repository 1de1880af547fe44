/*
 * Manages topics through a Kafka admin client and writes Avro records, all from one set of client
 * properties. The admin client is built in the constructor. The producer and consumer are built on
 * first access and then reused, each from a copy of the properties with Avro serializer or
 * deserializer classes added. Admin calls block on their futures for at most three seconds, so
 * broker errors and timeouts reach the caller as exceptions.
 */
package com.dorrovia.edh.test_utils

import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.{Collections, Properties}

import io.confluent.kafka.serializers.{KafkaAvroDeserializer, KafkaAvroSerializer}
import org.apache.avro.generic.GenericRecord
import org.apache.kafka.clients.admin.{AdminClient, NewTopic}
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.util.Try

class KafkaHelper(val properties: Properties) {
  private val TIMEOUT_MS = 3000
  private val admin: AdminClient = AdminClient.create(properties)
  private var kafkaProducer: KafkaProducer[GenericRecord, GenericRecord] = _
  private var kafkaConsumer: KafkaConsumer[GenericRecord, GenericRecord] = _

  /**
   * Any failure, or a listing slower than timeoutMs, gives false instead of an exception, so
   * callers can poll until the broker answers.
   */
  def waitForKafka(timeoutMs : Int = 30000): Boolean = Try(admin.listTopics().names().get(timeoutMs, TimeUnit.MILLISECONDS)).isSuccess

  def listTopics(): Set[String] = admin
    .listTopics()
    .names()
    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
    .asScala
    .toSet

  /**
   * The get rethrows a broker-side failure wrapped in an ExecutionException, or throws a
   * TimeoutException after TIMEOUT_MS.
   */
  def deleteTopic(topic: String): Unit = admin
    .deleteTopics(Collections.singleton(topic))
    .all()
    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS)

  /**
   * The defaults give one partition with one replica; if the topic already exists, get throws
   * instead of returning.
   */
  def createTopic(topic: String, partitions: Int = 1, replicas: Short = 1): Unit = admin
    .createTopics(Collections.singleton(new NewTopic(topic, partitions, replicas)))
    .all()
    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS)

  def producer: KafkaProducer[GenericRecord, GenericRecord] = {
    if (kafkaProducer == null) {
      val props = new Properties
      properties.asScala.foreach { case (k, v) => props.setProperty(k.toString, v.toString) }
      // Set after the copy, so these classes replace any serializer entries loaded from the
      // properties.
      props.setProperty("key.serializer", classOf[KafkaAvroSerializer].getName)
      props.setProperty("value.serializer", classOf[KafkaAvroSerializer].getName)
      kafkaProducer = new KafkaProducer[GenericRecord, GenericRecord](props)
    }
    kafkaProducer
  }

  def consumer: KafkaConsumer[GenericRecord, GenericRecord] = {
    // Built once and cached; nothing here subscribes it, so callers must subscribe or assign
    // topics before polling.
    if (kafkaConsumer == null) {
      val props = new Properties
      properties.asScala.foreach { case (k, v) => props.setProperty(k.toString, v.toString) }
      props.setProperty("key.deserializer", classOf[KafkaAvroDeserializer].getName)
      props.setProperty("value.deserializer", classOf[KafkaAvroDeserializer].getName)
      kafkaConsumer = new KafkaConsumer[GenericRecord, GenericRecord](props)
    }
    kafkaConsumer
  }

  def writeAvro(topic: String, records: List[AvroSerializable]): Unit = {
    // send is asynchronous; the flush afterwards blocks until every queued record completes, and
    // get throws the first failed send's error.
    val sends = records.map(r => producer.send(new ProducerRecord(topic, r.toAvroKey, r.toAvroValue)))
    producer.flush()
    sends.foreach(_.get())
  }
}

object KafkaHelper {
  def apply(properties: Properties): KafkaHelper = new KafkaHelper(properties)

  /**
   * Reads key=value lines from the stream; Properties.load leaves the stream open.
   */
  def apply(inputStream: InputStream): KafkaHelper = {
    val properties = new Properties()
    properties.load(inputStream)
    new KafkaHelper(properties)
  }
}
