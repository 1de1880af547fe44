/*
 * Lets a record supply the Avro key and value that KafkaHelper.writeAvro sends as one Kafka
 * message.
 */
package com.dorrovia.edh.test_utils

import org.apache.avro.generic.GenericRecord

abstract class AvroSerializable {
  def toAvroKey: GenericRecord
  def toAvroValue: GenericRecord
}
