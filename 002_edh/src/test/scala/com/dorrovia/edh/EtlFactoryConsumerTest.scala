/*
 * End-to-end test of EtlFactoryConsumer against a local broker and Spark's local Hive. The
 * companion object builds one job lazily, shared by both tests: it sends the mock rows to a
 * customers topic and one record to a hyphenated points topic, then points the job at a rewritten
 * copy of edh.properties. The landing test runs the consume loop on its own thread and waits for
 * the Hive tables, stored schema, landed files and committed offsets. It then stops the loop
 * through wakeup.
 */
package com.dorrovia.edh

import java.io.{File, PrintWriter}
import java.util.Properties

import com.dorrovia.edh.test_utils.{KafkaHelper, MockDataReader}
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.Try

object EtlFactoryConsumerTest {
  /**
   * The timestamp makes the pattern, topics, group, tables and directories new on each run; both
   * topics contain the pattern, so the job picks them.
   */
  val pattern = s"edhtest${System.currentTimeMillis}"
  val topic = s"$pattern.customers"
  val table = s"default.${pattern}_customers"
  val work = new File(s"target/$pattern").getAbsolutePath

  /**
   * The job as JobRunner creates it, from edh.properties with this run's own pattern, group and
   * directories. Needs the broker on localhost:9092 (broker/kafka.sh start).
   */
  lazy val job: EtlFactoryConsumer = {
    // Set before the job is built, because SparkUtils takes the master from spark.master.
    System.setProperty("spark.master", "local[2]")
    val config = new Properties()
    config.load(Source.fromFile("edh.properties").reader())
    config.setProperty("KafkaTopicPattern", pattern)
    config.setProperty("consumerGroup", pattern)
    // Poll timeout of 1000 ms.
    config.setProperty("pullInterval", "1000")
    config.setProperty("landingDir", s"$work/landing/")
    config.setProperty("SchemaDir", s"$work/schemas/")
    new File(work).mkdirs()
    val writer = new PrintWriter(s"$work/edh.properties")
    config.store(writer, null)
    writer.close()
    val kafka = new Properties()
    kafka.setProperty("bootstrap.servers", "localhost:9092")
    val helper = KafkaHelper(kafka)
    helper.writeAvro(topic, MockDataReader().readJson("mockdata/mock.json"))
    // A hyphen in the topic name and "int" inside a field name.
    val points = new GenericData.Record(new Schema.Parser().parse(
      """{"type":"record","name":"Points","fields":[{"name":"points","type":"int"}]}"""))
    points.put("points", 7)
    // get blocks until the broker acknowledges, so the record exists before the job starts; its
    // table comes out as default.pattern_points.
    helper.producer.send(new ProducerRecord(s"$pattern-points", points, points)).get()
    new EtlFactoryConsumer(s"$work/edh.properties")
  }
}

class EtlFactoryConsumerTest {
  import EtlFactoryConsumerTest._

  /**
   * Up to 240 tries 500 ms apart, about two minutes; a thrown exception, such as a query on a
   * table not yet created, counts as false.
   */
  private def eventually(condition: => Boolean): Boolean =
    (1 to 240).exists { _ => Try(condition).getOrElse(false) || { Thread.sleep(500); false } }

  @Test def landsMatchingTopicsAsAvroFilesAndHiveTablesAndCommits(): Unit = {
    val loop = new Thread(() => job.createConsumer())
    loop.start()
    assertTrue(eventually(job.hsc.sql(s"SELECT ID FROM $table").count() == 3))
    val ids = job.hsc.sql(s"SELECT ID, FIRST_NAME FROM $table ORDER BY ID").collect().map(row => (row.getLong(0), row.getString(1)))
    assertEquals(Seq((1L, "Ada"), (2L, "Alan"), (3L, "Grace")), ids.toSeq)
    val schema = Source.fromFile(s"$work/schemas/${pattern}_customers.avsc").mkString
    // The stored schema must hold long and no int, matching the getLong reads above.
    assertTrue(schema, schema.contains("\"long\"") && !schema.contains("\"int\""))
    assertTrue(new File(s"$work/landing/$topic").list().exists(_.endsWith(".avro")))
    assertTrue(eventually(job.hsc.sql(s"SELECT points FROM default.${pattern}_points").collect().map(_.getLong(0)).toSeq == Seq(7L)))

    // A consumer in the job's group only reads the committed offset; 3 on partition 0 means all
    // three rows were committed.
    val committed = new KafkaConsumer[Object, Object](job.props)
    val partition = new TopicPartition(topic, 0)
    assertTrue(eventually(committed.committed(Set(partition).asJava).get(partition).offset == 3))
    committed.close()
    // The test relies on wakeup to end createConsumer, so that join returns.
    job.consumer.wakeup()
    loop.join()
  }

  @Test def picksTheBrokersTopicsThatContainThePattern(): Unit = {
    assertTrue(job.totalTopicList().contains(topic))
    // Topics containing the pattern are kept in input order; an empty pattern or an empty list
    // gives null.
    assertEquals(List("a.mock.b", "mock"), job.pickSourceTopics("mock", List("a.mock.b", "other", "mock")))
    assertNull(job.pickSourceTopics("", List("mock")))
    assertNull(job.pickSourceTopics("mock", Nil))
  }
}
