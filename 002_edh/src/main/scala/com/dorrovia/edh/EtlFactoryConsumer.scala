/*
 * Kafka messages from topics matching a configured pattern are polled in a loop, buffered as
 * topic/JSON pairs, and landed per topic as Avro files under a landing directory with an external
 * Hive table over each topic. Each non-empty poll runs in the same order: fill both buffers, build
 * a DataFrame, write each topic's schema file and table, save the data, commit offsets, then clear
 * the buffers. The Kafka consumer, the Spark and Hive contexts and the two buffers are fields
 * shared by every method.
 */
package com.dorrovia.edh

import java.io.{IOException, PrintWriter}
import java.net.ConnectException
import java.util.Properties

import com.databricks.spark.avro._
import com.dorrovia.edh.utils.SparkUtils
import org.apache.avro.Schema
import org.apache.avro.generic.IndexedRecord
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.hive.ql.metadata.HiveException
import org.apache.kafka.clients.consumer.{CommitFailedException, KafkaConsumer}
import org.apache.kafka.common.KafkaException
import org.apache.log4j.{Level, LogManager}
import org.apache.log4j.PropertyConfigurator
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.streaming.{Seconds, StreamingContext}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
  *
  * @param configFilePath path of the configuration file
  */
class EtlFactoryConsumer(configFilePath: String)extends JobSettings(configFilePath) {

  val sc = SparkUtils.getSparkContext("Spark Streaming-Kafka")
  val hsc: HiveContext = SparkUtils.getHQLContext(sc)
  val ssc = new StreamingContext(sc, Seconds(pullInterval))
  var consumer: KafkaConsumer[Object, Object] = null
  /**
   * Pairs of topic and message text gathered in one poll cycle; it is cleared only after the
   * offsets are committed.
   */
  val dataBuffer = new ArrayBuffer[(String, String)]()
  /**
   * Pairs of topic and Avro schema from the same cycle, cleared right after the Hive tables are
   * created.
   */
  val schemaBuffer = new ArrayBuffer[(String, Schema)]()
  // The consumer exists from construction, so totalTopicList can list topics before anything is
  // subscribed.
  consumer = new KafkaConsumer[Object, Object](props)

  /**
   * The poll loop never ends by itself. Any Throwable that stops it is logged and rethrown.
   */
  def createConsumer(): StreamingContext = {

    val sourceTopicList = pickSourceTopics(KafkaTopicPattern, totalTopicList)
    loggingPlease(s"streaminglog -> Count of Topics consumer going to subscribe to : ${sourceTopicList.length}", log4jprops)
    try {
      consumer.subscribe(sourceTopicList)
      // Counts consecutive empty polls, so the connection banner is logged only on the first cycle
      // and after a cycle that had records.
      var timeouts = 0
      while (true) {
        if (timeouts < 1)
          loggingPlease(s"\n\n streaminglog -> ***___***___***Connection established to Kafka ${metaDataBrokerList} as consumer group- ${consumerGroup} with pullInterval- ${pullInterval}ms  Consumer running,Waiting for Messages! ***___***___***\n\n", log4jprops)
        loggingPlease(s"streaminglog -> polling started", log4jprops)
        val records = consumer.poll(pullInterval)
        loggingPlease(s"streaminglog -> polling ends", log4jprops)
        val totalRecords = records.count()
        if (totalRecords == 0) {
          timeouts += 1
        }
        else {
          timeouts = 0
          loggingPlease(s"streaminglog -> records in current cycle :$totalRecords", log4jprops)

          val iter = records.iterator()
          while (iter.hasNext()) {
            val record = iter.next()
            dataBuffer += ((record.topic, record.value.toString))
            // Each value is cast to IndexedRecord, so a message whose value is not an Avro record
            // throws here.
            schemaBuffer += ((record.topic, record.value.asInstanceOf[IndexedRecord].getSchema))
          }
          val data_df = arrayBufferToDataFrame(dataBuffer)

          // Tables are created before the data is written.
          hiveTableCreation(schemaBuffer)
          schemaBuffer.clear()
          loggingPlease(s"streaminglog -> schemaBuffer cleared and current size is ${schemaBuffer.size}", log4jprops)

          saveToDirectories(data_df)
          loggingPlease(s"streaminglog -> Dataframe records in current cycle :${data_df.count()}", log4jprops)

          // Offsets are committed only after every topic in the cycle has been written; if a step
          // before this throws, those offsets stay uncommitted.
          consumer.commitSync()
          loggingPlease(s"streaminglog -> Data landed in HDFS and clearning Arrray buffer${dataBuffer.size}", log4jprops)
          dataBuffer.clear()

          loggingPlease(s"streaminglog -> Arrraybuffer cleared and current size is ${dataBuffer.size}", log4jprops)
        }
      }
    }
    catch {
      case ex1: ConnectException =>
        loggingPlease(s"streamingException -> Got ConnectException ${ex1.getMessage}", log4jprops)
        throw ex1

      case ex2: HiveException =>
        loggingPlease(s"streamingException -> Got exception while connecting to Hive metastore ${ex2.getMessage}", log4jprops)
        throw ex2

      case ex4: IOException =>
        loggingPlease(s"streamingException -> Got Java IO exception ${ex4.getMessage}", log4jprops)
        throw ex4

      case ex5: CommitFailedException =>
        loggingPlease(s"streamingException -> failed to commit to kafka: ${ex5.getMessage}", log4jprops)
        throw ex5

      case ex6: KafkaException =>
        loggingPlease(s"streamingException -> failed to commit to kafka: ${ex6.getMessage}", log4jprops)
        throw ex6

      case ex: Throwable =>
        loggingPlease(s"streamingException -> exception while consuming data and escalated : ${ex.getMessage}", log4jprops)

        throw ex
    }

    ssc
  }

  /**
    * This function will take ArrayBuffer as a parameter and converts to data frame
    *
    * @param buffer buffer will get data from kafka topic
    * @return Dataframe with two column as Topic and Data
    **/

  def arrayBufferToDataFrame(buffer: ArrayBuffer[(String, String)]): DataFrame = {

    // The whole buffer becomes a single RDD element, and the flatMap on the next line expands it
    // back into one row per pair.
    val recBuffer = ssc.sparkContext.parallelize(Seq(buffer))
    val pairs = recBuffer.flatMap(par => par)
    import hsc.implicits._
    pairs.toDF("Topic", "Data")
  }

  /**
    * writes the avro schema of each distinct topic to the schema directory if it is missing
    * and creates an external Hive table over the topic's landing directory
    *
    * @param buffer - ArrayBuffer of topic and its schema
    */

  def hiveTableCreation(buffer: ArrayBuffer[(String, Schema)]) = {
    loggingPlease(s"streaminglog -> schemaBuffer size in current cycle${buffer.size}", log4jprops)

    // The set removes identical topic and schema pairs. A topic seen with two different schemas
    // stays twice, and only the first one handled writes the .avsc file.
    val schemaSet = buffer.toSet

    loggingPlease(s"streaminglog -> schemaBufferSet size in current cycle after set operation ${schemaSet.size}", log4jprops)

    schemaSet.foreach { x =>

      val topicName = x._1
      val topicNameReplace = x._1.replace(".", "_").replace("-", "_")
      // Rewrites the schema text: VARCHAR becomes STRING, and the int type becomes long, as the
      // landed data's numbers are read back from JSON as long. A name "int" stays.
      val finalSchema = x._2.toString.replace("VARCHAR", "STRING").replace("varchar", "string").replaceAll("(?<!\"name\":)\"int\"", "\"long\"")

      val fs = FileSystem.get(hsc.sparkContext.hadoopConfiguration)
      val schemaPath = SchemaDir + topicNameReplace + ".avsc"
      // An existing schema file is never overwritten, so a schema change for a known topic does
      // not reach the table.
      if (!fs.exists(new Path(schemaPath))) {
        val output = fs.create(new Path(schemaPath))
        val writer = new PrintWriter(output)
        writer.write(finalSchema)
        writer.close()
      }

      // The table's LOCATION is the same landingDir + topic path that saveToDirectories appends
      // to, and it reads the schema file written just above.
      hsc.sql(s"CREATE EXTERNAL TABLE IF NOT EXISTS $schemaDB.$topicNameReplace " +
        "STORED AS AVRO " +
        s"LOCATION '$landingDir$topicName' " +
        s"TBLPROPERTIES ('avro.schema.url'='$SchemaDir$topicNameReplace.avsc')"
      )
    }
  }

  /**
    * Get list of kafka topics using broker list provided
    *
    * @return list of topics
    */

  def totalTopicList(): List[String] = {
    consumer.listTopics().keySet().toList
  }

  /**
    * Select topics containing the pattern defined in config
    *
    * @return topics containing the pattern, or null if the pattern or the topic list is empty
    */

  def pickSourceTopics(source: String, topics: List[String]): List[String] = {
    // Returns null, not an empty list, when the pattern or the topic list is empty.
    if (source.nonEmpty && topics.nonEmpty) {
      topics.filter(x => x.contains(source))
    }
    else
      null
  }

  /**
    * re-read json and make it as structured data frame according to its own schema
    * repartition it to 1 and save it to corresponding directories
    *
    * @param inputDF - dataframe with two columns as Topic and Data
    */

  def saveToDirectories(inputDF: DataFrame) = {
    // Distinct topic names are collected to the driver, and one filtered write runs per topic.
    val topics = inputDF.select("Topic").rdd.map(r => r.getString(0)).collect.toList.distinct
    topics.foreach(element => {
      val dataDF = inputDF.filter(inputDF("Topic").equalTo(element)).drop("Topic")
      // After Topic is dropped, each row holds only Data, so mkString("") yields that message's
      // text for JSON parsing.
      val jsonRDD = dataDF.rdd.map(row => row.mkString(""))
      // repartition(1) writes one Avro file per topic per cycle, appended under landingDir +
      // topic.
      hsc.read.json(jsonRDD).repartition(1).write.mode(SaveMode.Append).avro(landingDir + element)

    })
  }

  /**
   * Every call resets log4j and reapplies the properties before logging at WARN.
   */
  def loggingPlease(someMessage: String, properties: Properties): Unit = {

    LogManager.resetConfiguration()
    val log = LogManager.getRootLogger
    log.setLevel(Level.WARN)
    PropertyConfigurator.configure(properties)

    log.warn(someMessage)

  }

  def run() = {
    // getActiveOrCreate calls createConsumer only when no context is active, and start is reached
    // only after that call returns.
    val ssc = StreamingContext.getActiveOrCreate(createConsumer)
    ssc.start()
    ssc.awaitTermination()

  }

}
