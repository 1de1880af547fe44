/*
 * Turns a mock row into two Avro generic records: a key holding only the ID and a value holding
 * all six fields. Both schemas are read from classpath resources and parsed once, when the
 * companion object first loads.
 */
package com.dorrovia.edh.test_utils

import org.apache.avro.Schema
import org.apache.avro.generic.{GenericData, GenericRecord}

import scala.io.Source

case class MockRow(ID: Int,
                   FIRST_NAME: String,
                   LAST_NAME: String,
                   EMAIL: String,
                   AMOUNT: Double,
                   CARD: String) extends AvroSerializable {
  /**
   * Each field name given to put must exist in the record's schema, or Avro rejects the call.
   */
  override def toAvroKey: GenericRecord = {
    val record = new GenericData.Record(MockRow.keySchema)
    record.put("ID", ID)
    record
  }

  override def toAvroValue: GenericRecord = {
    val record = new GenericData.Record(MockRow.valueSchema)
    record.put("ID", ID)
    record.put("FIRST_NAME", FIRST_NAME)
    record.put("LAST_NAME", LAST_NAME)
    record.put("EMAIL", EMAIL)
    record.put("AMOUNT", AMOUNT)
    record.put("CARD", CARD)
    record
  }
}

object MockRow {
  private val keyAvroSchema =
    Source.fromInputStream(getClass.getClassLoader.getResourceAsStream("mockdata/mock.key.avsc"))
      .mkString
  private val valueAvroSchema =
    Source.fromInputStream(getClass.getClassLoader.getResourceAsStream("mockdata/mock.value.avsc"))
      .mkString

  /**
   * Parsing runs when the companion object is initialized, so a missing or malformed schema
   * resource fails on the first conversion.
   */
  private val keySchema = new Schema.Parser().parse(keyAvroSchema)
  private val valueSchema = new Schema.Parser().parse(valueAvroSchema)
}
