/*
 * Stand-in for Confluent's KafkaAvroSerializer and KafkaAvroDeserializer, which no registry here
 * serves. There is no schema registry, so each message carries its writer's schema: the schema's
 * JSON text, then the record in Avro binary encoding. The deserializer gives back a GenericRecord.
 */
package io.confluent.kafka.serializers

import java.io.ByteArrayOutputStream

import org.apache.avro.Schema
import org.apache.avro.generic.{GenericDatumReader, GenericDatumWriter, GenericRecord, IndexedRecord}
import org.apache.avro.io.{DecoderFactory, EncoderFactory}
import org.apache.kafka.common.serialization.{Deserializer, Serializer}

class KafkaAvroSerializer extends Serializer[IndexedRecord] {
  override def serialize(topic: String, record: IndexedRecord): Array[Byte] =
    if (record == null) null
    else {
      val out = new ByteArrayOutputStream()
      val encoder = EncoderFactory.get().binaryEncoder(out, null)
      encoder.writeString(record.getSchema.toString)
      new GenericDatumWriter[IndexedRecord](record.getSchema).write(record, encoder)
      encoder.flush()
      out.toByteArray
    }
}

class KafkaAvroDeserializer extends Deserializer[GenericRecord] {
  override def deserialize(topic: String, bytes: Array[Byte]): GenericRecord =
    if (bytes == null) null
    else {
      val decoder = DecoderFactory.get().binaryDecoder(bytes, null)
      val schema = new Schema.Parser().parse(decoder.readString())
      new GenericDatumReader[GenericRecord](schema).read(null, decoder)
    }
}
